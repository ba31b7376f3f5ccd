package app.crawler;

/**
 * Version of a cache entry, used for compare-and-set writes.
 */
public class VersionToken {

    private Object version;

    private Listener changeListener;

    public Object getVersion() {
        return version;
    }

    public void setVersion(Object version) {
        this.version = version;
    }

    public void setChangeListener(Listener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Told when the entry changes.
     */
    public interface Listener {
        void onChange(String key, Object object);
    }
}
