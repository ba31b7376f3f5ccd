/*
 * Contract for deleting, creating, listing and restoring backups; the two listing methods return
 * their results as strings.
 */
package app.crawler;

/**
 * Backup and restore of sites.
 */
public interface BackupOperations {

    boolean deleteBackup(Long backupId);

    String createBackup(BackupRequest request);

    String listBackups(Long backupId);

    String listBackupsByIds(Long userId, Long[] backupIds);

    boolean restoreBackup(Long backupId, String fileName);
}
