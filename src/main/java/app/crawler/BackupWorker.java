/*
 * Turns queued backup tasks into zip files in storage, and restores sites from such files. A
 * backup reads site rows through persistence, serializes them to JSON with a shared Gson setup and
 * zips that text as one entry. It then saves the file and records the file name and status on the
 * backup row. A restore reads the file back, extracts that same entry, parses the rows with the
 * same Gson setup and hands them to the site importer. Both paths log their errors rather than
 * throwing them.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_BackupTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Runs the tasks of the backup queues: writes a backup zip, or restores sites from one.
 */
public class BackupWorker {
    /**
     * Name of the single zip entry; zip and unzip must agree on it, or a restore finds no data.
     */
    private static final String SITES_ENTRY = "Crawler_SiteTable.json";

    private final AppContext context;

    public BackupWorker(AppContext context) {
        this.context = context;
    }

    public void run(BackupTask task) {
        // Only a type equal to BACKUP backs up; every other value, null included, runs a restore.
        if (MessageType.BACKUP.name().equals(task.getType())) {
            backup(task);
        } else {
            restore(task);
        }
    }

    private void backup(BackupTask task) {
        try {
            PersistenceGateway persistence = context.getPersistence();
            String query = "select from " + Crawler_SiteTable.class.getName();
            List<Crawler_SiteTable> sites;
            // Null ids means all sites. Otherwise the query keeps only rows whose id is in the
            // given list, bound as parameter p.
            if (task.getIds() == null) {
                sites = persistence.listQuery(query);
            } else {
                sites = persistence.listQueryWithIds(query + " where :p.contains(id)", Arrays.asList(task.getIds()));
            }
            // Example: task 7 at time 1234 gives backup-7-1234.zip. The time part keeps repeated
            // runs of one task from writing the same name.
            String filename = "backup-" + task.getId() + "-" + System.currentTimeMillis() + ".zip";
            context.getStorage().saveFile(filename, zip(gson().toJson(sites)));
            // The row is marked "1" only after the file is saved, so a failed save never reaches
            // this status.
            finish(task.getId(), filename, "1");
            AppLog.info("Backup " + task.getId() + " written to " + filename);
        } catch (Exception e) {
            ErrorLog.logError("Backup " + task.getId() + " failed", e);
            // Marking "2" has its own try, so a failure while marking is logged and not thrown out
            // of the worker.
            try {
                finish(task.getId(), null, "2");
            } catch (Exception ex) {
                ErrorLog.logError(ex);
            }
        }
    }

    /**
     * A missing backup row is skipped silently. A null filename keeps the filename the row already
     * has, so the failure path changes only the status.
     */
    private void finish(Long backupId, String filename, String status) {
        PersistenceGateway persistence = context.getPersistence();
        Crawler_BackupTable backup = persistence.loadOneOrNull(Crawler_BackupTable.class, backupId);
        if (backup == null) {
            return;
        }
        if (filename != null) {
            backup.setFilename(filename);
        }
        backup.setStatus(status);
        persistence.mergeObject(backup);
    }

    private void restore(BackupTask task) {
        try {
            StoredFile file = context.getStorage().getFile(task.getFilename());
            // A missing file or a missing entry is logged as a warning and ends the restore before
            // any site is touched.
            if (file == null) {
                AppLog.warn("Restore file not found: " + task.getFilename());
                return;
            }
            String json = unzip(file.getBytes(), SITES_ENTRY);
            if (json == null) {
                AppLog.warn("No " + SITES_ENTRY + " in " + task.getFilename());
                return;
            }
            List<Crawler_SiteTable> rows = gson().fromJson(json, new TypeToken<List<Crawler_SiteTable>>() {
            }.getType());
            new SiteTableDao().importSites(new SiteImportContext(rows), null, null, true);
            AppLog.info("Restored " + rows.size() + " sites from " + task.getFilename());
        } catch (Exception e) {
            ErrorLog.logError(Messages.get("restoreTask.data.failure"), e);
        }
    }

    /**
     * A new Gson is built on each call with a fixed date format, so dates written by a backup
     * parse back on restore. Fields whose names start with "dn" are left out in both directions.
     */
    private static Gson gson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes field) {
                        return field.getName().startsWith("dn");
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                }).create();
    }

    /**
     * Closing the zip stream writes the end of the archive, so the bytes are taken only after
     * close.
     */
    private static byte[] zip(String json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(SITES_ENTRY));
        zip.write(json.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    /**
     * Returns the whole text of the first entry whose name matches, decoded as UTF-8, or null when
     * no entry matches. The stream is closed in every case.
     */
    private static String unzip(byte[] data, String entryName) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entryName.equals(entry.getName())) {
                    return IOUtils.toString(zip, StandardCharsets.UTF_8);
                }
            }
            return null;
        } finally {
            zip.close();
        }
    }
}
