/*
 * Declares the backup operations: saving backups of site ids, restoring an uploaded file by id,
 * and listing backups by site or by ids.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_BackupTable;

import java.util.List;

/**
 * Backup rows and uploaded backup files.
 */
public interface BackupApi {

    Long saveBackup(Long backupId, Long[] ids, String name, String status, String remark);

    String restoreUpload(String filename, byte[] filedata, Long id);

    List<Crawler_BackupTable> listBackups(Long siteId);

    List<Crawler_BackupTable> listBackupsByIds(List<Long> ids);
}
