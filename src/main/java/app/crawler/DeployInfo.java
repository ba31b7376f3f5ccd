/*
 * Holds one deploy record as a plain mutable bean. Setters are named after the stored fields,
 * while most getters expose the same values under the names the deploy runner uses, such as the
 * deploy type read from where and the deploy key read from labelByURL. Only the filter flag is
 * derived; every other getter returns its field unchanged, null included.
 */
package app.crawler;

/**
 * A deploy record as the deploy runner reads it.
 */
public class DeployInfo {
    private Long id;
    private String name;
    private String deployUrl;
    private String deployParams;
    private Long deployPluginId;
    private Long emailNoticeId;
    private String where;
    private Long fileSavePluginId;
    private String imageLabels;
    private String message;
    private String when;
    private Long siteIdByURL;
    private String labelByURL;
    private String fileSaveSubDir;
    private String fileSavePluginRegex;
    private String updateStatus;
    private Long siteId;
    private Long rulesVerId;
    private HttpRequestInfo httpRequestInfo;
    private String conditionRules;
    /**
     * Boxed, so it can be null as well as true or false; isFilterEnabled treats null like false.
     */
    private Boolean isUpdateUrlStatus;
    private Integer urlStatus;
    private String attrName;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeployUrl(String deployUrl) {
        this.deployUrl = deployUrl;
    }

    public void setDeployParams(String deployParams) {
        this.deployParams = deployParams;
    }

    public void setDeployPluginId(Long deployPluginId) {
        this.deployPluginId = deployPluginId;
    }

    public void setEmailNoticeId(Long emailNoticeId) {
        this.emailNoticeId = emailNoticeId;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public void setFileSavePluginId(Long fileSavePluginId) {
        this.fileSavePluginId = fileSavePluginId;
    }

    public void setImageLabels(String imageLabels) {
        this.imageLabels = imageLabels;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public void setSiteIdByURL(Long siteIdByURL) {
        this.siteIdByURL = siteIdByURL;
    }

    public void setLabelByURL(String labelByURL) {
        this.labelByURL = labelByURL;
    }

    public void setFileSaveSubDir(String fileSaveSubDir) {
        this.fileSaveSubDir = fileSaveSubDir;
    }

    public void setFileSavePluginRegex(String fileSavePluginRegex) {
        this.fileSavePluginRegex = fileSavePluginRegex;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public void setHttpRequestInfo(HttpRequestInfo httpRequestInfo) {
        this.httpRequestInfo = httpRequestInfo;
    }

    public void setConditionRules(String conditionRules) {
        this.conditionRules = conditionRules;
    }

    public void setIsUpdateUrlStatus(Boolean isUpdateUrlStatus) {
        this.isUpdateUrlStatus = isUpdateUrlStatus;
    }

    public void setUrlStatus(Integer urlStatus) {
        this.urlStatus = urlStatus;
    }

    public Long getSiteId() {
        return siteId;
    }

    /**
     * Filtering is on only when the flag holds Boolean.TRUE. A null or false flag both give false,
     * and comparing this way avoids unboxing a null.
     */
    public boolean isFilterEnabled() {
        return Boolean.TRUE.equals(isUpdateUrlStatus);
    }

    /**
     * The filter expression is the conditionRules text, so setConditionRules and this getter work
     * on the same value.
     */
    public String getFilterExpr() {
        return conditionRules;
    }

    public Integer getUrlStatus() {
        return urlStatus;
    }

    /**
     * The deploy type is the where value; no separate type field exists.
     */
    public String getDeployType() {
        return where;
    }

    public Long getSiteIdByURL() {
        return siteIdByURL;
    }

    /**
     * The deploy key is the labelByURL value.
     */
    public String getDeployKey() {
        return labelByURL;
    }

    public String getUrl() {
        return deployUrl;
    }

    public String getParamsText() {
        return deployParams;
    }

    /**
     * Returns the held HttpRequestInfo itself, so changes made through it show in this record.
     */
    public HttpRequestInfo getHttpInfo() {
        return httpRequestInfo;
    }

    /**
     * The alert id is the emailNoticeId value.
     */
    public Long getAlertId() {
        return emailNoticeId;
    }

    public Long getDeployPluginId() {
        return deployPluginId;
    }

    /**
     * The expected result is the message text.
     */
    public String getExpectedResult() {
        return message;
    }

    /**
     * The parameter rule id comes from fileSavePluginId, the same id that setFileSavePluginId
     * stores.
     */
    public Long getParamRuleId() {
        return fileSavePluginId;
    }

    /**
     * The source template is the imageLabels text, and the target template below is the
     * fileSaveSubDir text.
     */
    public String getSourceTemplate() {
        return imageLabels;
    }

    public String getTargetTemplate() {
        return fileSaveSubDir;
    }

    public String getFileSavePluginRegex() {
        return fileSavePluginRegex;
    }

    public String getAttrName() {
        return attrName;
    }
}
