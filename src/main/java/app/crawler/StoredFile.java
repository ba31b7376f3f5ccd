/*
 * Name and bytes of a file read by Storage.getFile; the array is kept as given and getBytes
 * returns it directly, so changes made to it show through.
 */
package app.crawler;

/**
 * A file read from the file storage.
 */
public class StoredFile {
    private final String name;
    private final byte[] bytes;

    public StoredFile(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
