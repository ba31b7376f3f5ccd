/*
 * JDO entity holding the mail settings of an alert notice: recipients, subject and body templates,
 * and an attach-body flag. It is detachable, so loaded copies can be read and edited outside the
 * persistence manager.
 */
package app.crawler;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * Mail notice of a deploy: recipients and the subject and body templates.
 */
@PersistenceCapable(detachable = "true")
public class AlertNotifyConfig {
    /**
     * The key comes from the database identity column on insert, so it stays null until the object
     * is persisted.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private String recipients;
    private String subjectTemplate;
    /**
     * The body template is mapped to a CLOB column, so it is not held to an ordinary string column
     * length.
     */
    @Column(jdbcType = "CLOB")
    private String bodyTemplate;
    private boolean attachBody;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the recipients, separated by ";"
     */
    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }

    public String getBodyTemplate() {
        return bodyTemplate;
    }

    public void setBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
    }

    public boolean isAttachBody() {
        return attachBody;
    }

    public void setAttachBody(boolean attachBody) {
        this.attachBody = attachBody;
    }
}
