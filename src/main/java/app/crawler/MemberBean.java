/*
 * Serializable bean holding one member's id, user name, language, region and token, set and read
 * through plain accessors. MemberStore keeps these beans by user name.
 */
package app.crawler;

import java.io.Serializable;

/**
 * A signed-in member as the sign-in service describes it.
 */
public class MemberBean implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized copies read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String username;
    private String language;
    private String region;
    /**
     * A plain String field, so it is serialized along with the other instance fields.
     */
    private String token;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
