/*
 * Keeps backup records in the persistence gateway and passes uploaded restore files to storage and
 * the restore task queue. saveBackup either changes the status of an existing record or saves a
 * new one. The two list methods return records sorted by creation date, filtered by site or by a
 * list of ids.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_BackupTable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class BackupApiImpl implements BackupApi {

    private AppContext context;

    public BackupApiImpl(final AppContext context) {
        this.context = context;
    }

    /**
     * If backupId is given, the record is loaded, ObjectNotFoundException is thrown when it is
     * missing, and only its status is changed. If backupId is null, a new record is built and
     * saved. The site id is set only when exactly one id is passed: {7} gives siteId 7, while {7,
     * 8} leaves it unset.
     */
    @Override
    public Long saveBackup(final Long backupId, final Long[] ids, final String name, final String status, final String remark) {
        PersistenceGateway persistence = context.getPersistence();
        Crawler_BackupTable backup = null;
        if (backupId != null) {
            backup = persistence.loadOneOrNull(Crawler_BackupTable.class, backupId);
            if (backup == null) {
                throw new ObjectNotFoundException("Object with id \"" + backupId + "\" not found ! ");
            }

            backup.setStatus(status);
            persistence.mergeObject(backup);
        } else {
            backup = new Crawler_BackupTable();
            backup.setId(backupId);
            backup.setRemark(remark);
            if( ids != null && ids.length == 1) {
                backup.setSiteId(ids[0]);
            }
            backup.setCreateDate(new Date());
            backup.setFilename(name);
            backup.setStatus(status);
            persistence.save(backup);
        }
        return backup.getId();
    }

    @Override
    public String restoreUpload(final String filename, final byte[] filedata, final Long id) {
        // The file is written to storage before the restore task that carries its filename is
        // queued. The task gets an empty params map.
        context.getStorage().saveFile(filename, filedata);
        HashMap params = new HashMap<>();
        context.getTaskManager().getRestoreQueue().submit(new BackupTask.Builder().id(id).params(params).filename(filename).build());
        return Messages.get("file.upload.restore");
    }

    @Override
    public List<Crawler_BackupTable> listBackups(final Long siteId) {
        String q = "select from " + Crawler_BackupTable.class.getName();
        // A null siteId adds no filter, so backups for all sites are listed, newest first.
        if (siteId != null) {
            q += " where siteId==" + siteId;
        }
        q += " order by createDate desc";
        return (List<Crawler_BackupTable>) context.getPersistence().listQuery(q);
    }

    @Override
    public List<Crawler_BackupTable> listBackupsByIds(final List<Long> ids) {
        // Returns null, not an empty list, when ids is null or empty. The :p parameter is bound to
        // the ids list.
        if (ids != null && !ids.isEmpty()) {
            String q = "select from " + Crawler_BackupTable.class.getName() + " where :p.contains(id) order by createDate asc";
            List<Crawler_BackupTable> list = (List<Crawler_BackupTable>) context.getPersistence().listQueryWithIds(q, ids);
            return list;
        }
        return null;
    }
}
