package app.crawler;

/**
 * Holder of the small stores the URL refresh uses.
 */
public class Daos {

    private final SiteLogs siteLogs;

    public Daos(AppContext context) {
        siteLogs = new SiteLogs(context);
    }

    public SiteLogs getSiteLogs() {
        return siteLogs;
    }
}
