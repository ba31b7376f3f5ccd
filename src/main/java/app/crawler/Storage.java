/*
 * Reads, writes and deletes byte files under one directory, taken from system.property.storage.dir
 * or, when that is empty, data/storage against the working directory, and created at construction.
 * Every name goes through resolve, which keeps the final path inside that directory. I/O errors
 * are rethrown as UncheckedIOException.
 */
package app.crawler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

/**
 * File storage in a local directory (setting system.property.storage.dir).
 */
public class Storage {
    private final Path dir;

    public Storage(AppContext context) {
        String path = context.getConfig().getProperty("system.property.storage.dir");
        // Absolute and normalized, so the startsWith check in resolve compares paths of the same
        // form.
        dir = Paths.get(StringUtils.defaultIfEmpty(path, "data/storage")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveFile(String name, byte[] data) {
        Path file = resolve(name);
        try {
            // Names may contain subdirectories, e.g. a/b.txt, whose parent directories are created
            // first.
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public StoredFile getFile(String name) {
        if (name == null) {
            return null;
        }
        Path file = resolve(name);
        // A missing file or a directory gives null instead of an error.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return new StoredFile(name, Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void deleteFile(String name) {
        if (name == null) {
            return;
        }
        Path file = resolve(name);
        try {
            if (Files.isRegularFile(file)) {
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String name) {
        Path file = dir.resolve(name).normalize();
        // Rejects names that normalize outside the directory, e.g. ../x, and names that resolve to
        // the directory itself, e.g. "." or a/.. .
        if (!file.startsWith(dir) || file.equals(dir)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return file;
    }
}
