/*
 * Runs as a scheduled task that reports spider failures. It also looks up stored alert
 * configurations and sends multipart mail. execute only writes warnings; mail goes out only when a
 * caller invokes sendMail. sendMail builds the SMTP session from settings on each call, adds the
 * recipients, a UTF-8 text part and any attachments, then sends.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;

/**
 * Alarms: the spider check job and mail notices.
 */
public class AlarmService extends ScheduledTask {

    private AppContext context;

    public AlarmService(AppContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Each entry of the failure map becomes one warning line made of its key and value; an empty
     * map logs nothing.
     */
    @Override
    public void execute(ScheduleBean bean) {
        Map<String, String> failures = context.getSpiders().getFailures();
        for (Map.Entry<String, String> failure : failures.entrySet()) {
            AppLog.warn("Spider " + failure.getKey() + " failed: " + failure.getValue());
        }
    }

    /**
     * A null id returns null without touching persistence; otherwise the result of loadOneOrNull
     * is returned as is.
     */
    public AlertNotifyConfig findAlertConfig(Long id) {
        if (id == null) {
            return null;
        }
        return context.getPersistence().loadOneOrNull(AlertNotifyConfig.class, id);
    }

    public void sendMail(String body, String subject, String[] cc, String[] bcc, String[] to,
        List<MailAttachment> attachments) throws Exception {
        AppSettings settings = context.getConfig();
        Properties properties = new Properties();
        // Host and sender fall back to defaults when their setting is empty. The port goes through
        // getInt, so a missing or non-numeric value gives 25.
        properties.put("mail.smtp.host",
            StringUtils.defaultIfEmpty(settings.getProperty("system.property.mail.smtp.host"), "127.0.0.1"));
        properties.put("mail.smtp.port", String.valueOf(settings.getInt("system.property.mail.smtp.port", 25)));
        // A fresh Session is built on every call from these properties, so a changed setting
        // applies to the next mail.
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(
            StringUtils.defaultIfEmpty(settings.getProperty("system.property.mail.from"), "crawler@localhost")));
        addRecipients(message, Message.RecipientType.TO, to);
        addRecipients(message, Message.RecipientType.CC, cc);
        addRecipients(message, Message.RecipientType.BCC, bcc);
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // A null body is sent as an empty text part, which always comes first in the multipart,
        // before the attachments.
        text.setText(body == null ? "" : body, "UTF-8");
        multipart.addBodyPart(text);
        if (attachments != null) {
            for (MailAttachment attachment : attachments) {
                // An attachment without a content type is sent as application/octet-stream; each
                // attachment gets its own part, named by its file name.
                String type = attachment.getContentType() == null ? "application/octet-stream"
                    : attachment.getContentType();
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getData(), type)));
                part.setFileName(attachment.getFileName());
                multipart.addBodyPart(part);
            }
        }
        message.setContent(multipart);
        // Any send failure propagates to the caller as an exception; nothing here retries.
        Transport.send(message);
    }

    /**
     * Skips a null array and blank entries, trims the rest and adds them one by one; an address
     * that cannot be parsed throws, and the message is not sent.
     */
    private static void addRecipients(MimeMessage message, Message.RecipientType type, String[] addresses)
        throws Exception {
        if (addresses == null) {
            return;
        }
        for (String address : addresses) {
            if (StringUtils.isNotBlank(address)) {
                message.addRecipient(type, new InternetAddress(address.trim()));
            }
        }
    }
}
