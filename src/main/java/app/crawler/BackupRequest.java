/*
 * Immutable holder of one backup request: the site ids and names, the requesting user name and a
 * remark. The arrays are kept as passed, so a caller who changes them afterwards also changes the
 * request.
 */
package app.crawler;

/**
 * A request to back up sites (ids null means all sites).
 */
public class BackupRequest {
    private final Long[] ids;
    private final String[] names;
    private final String userName;
    private final String remark;

    public BackupRequest(Long[] ids, String[] names, String userName, String remark) {
        this.ids = ids;
        this.names = names;
        this.userName = userName;
        this.remark = remark;
    }

    public Long[] getIds() {
        return ids;
    }

    public String[] getNames() {
        return names;
    }

    public String getUserName() {
        return userName;
    }

    public String getRemark() {
        return remark;
    }
}
