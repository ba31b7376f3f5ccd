/*
 * Holds a mail attachment's content type, file name and bytes, each set once in the constructor.
 */
package app.crawler;

/**
 * A file attached to a mail.
 */
public class MailAttachment {
    private final String contentType;
    private final String fileName;
    private final byte[] data;

    public MailAttachment(String contentType, String fileName, byte[] data) {
        this.contentType = contentType;
        this.fileName = fileName;
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show through.
     */
    public byte[] getData() {
        return data;
    }
}
