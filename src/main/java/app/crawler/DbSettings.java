/*
 * Plain bean of deploy settings from the task form, which DeployService.saveDeploy takes as input.
 * It holds database connection values (type, host, port, db, user, password, charset, table), a
 * source type, an image upload flag, a deploy url with its parameters, image labels, a message, an
 * HTTP request name, an RSS export flag, site and rules ids, and a list of publish maps. Flags and
 * the port are stored as text, so whoever reads them must parse them. Accessors neither check nor
 * copy their values.
 */
package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * Deploy settings of a crawl task, as the task form sends them.
 */
public class DbSettings {
    private String dbType;
    private String host;
    /**
     * The port is text, so it may be empty or not a number until the caller parses it.
     */
    private String port;
    private String db;
    private String user;
    /**
     * The password is held as plain text and getPassword returns it unchanged.
     */
    private String password;
    private String charset;
    private String table;
    private String sourceType;
    /**
     * The upload and RSS flags are strings rather than booleans, so their meaning depends on the
     * text the form sends.
     */
    private String isUploadImage;
    private String deployUrl;
    private String deployParams;
    private String imageLabels;
    private String message;
    private String httpRequestName;
    private String export2Rss;
    /**
     * Three site-related ids are kept apart: siteId, rulesVerId and siteIdByURL, which has its own
     * label in labelByURL.
     */
    private Long siteId;
    private Long rulesVerId;
    private Long siteIdByURL;
    private String labelByURL;
    /**
     * Each publish entry is a string map; the list is null until setPublishList is called.
     */
    private List<Map<String, String>> publishList;

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getIsUploadImage() {
        return isUploadImage;
    }

    public void setIsUploadImage(String isUploadImage) {
        this.isUploadImage = isUploadImage;
    }

    public String getDeployUrl() {
        return deployUrl;
    }

    public void setDeployUrl(String deployUrl) {
        this.deployUrl = deployUrl;
    }

    public String getDeployParams() {
        return deployParams;
    }

    public void setDeployParams(String deployParams) {
        this.deployParams = deployParams;
    }

    public String getImageLabels() {
        return imageLabels;
    }

    public void setImageLabels(String imageLabels) {
        this.imageLabels = imageLabels;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHttpRequestName() {
        return httpRequestName;
    }

    public void setHttpRequestName(String httpRequestName) {
        this.httpRequestName = httpRequestName;
    }

    public String getExport2Rss() {
        return export2Rss;
    }

    public void setExport2Rss(String export2Rss) {
        this.export2Rss = export2Rss;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public Long getSiteIdByURL() {
        return siteIdByURL;
    }

    public void setSiteIdByURL(Long siteIdByURL) {
        this.siteIdByURL = siteIdByURL;
    }

    public String getLabelByURL() {
        return labelByURL;
    }

    public void setLabelByURL(String labelByURL) {
        this.labelByURL = labelByURL;
    }

    public List<Map<String, String>> getPublishList() {
        return publishList;
    }

    /**
     * Stores the caller's list without copying it, so later changes the caller makes show through
     * getPublishList.
     */
    public void setPublishList(List<Map<String, String>> publishList) {
        this.publishList = publishList;
    }
}
