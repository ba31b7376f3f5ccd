package app.crawler;

/**
 * Refills the module permissions from the settings when the caches are filled.
 */
public class CacheRefreshListener {

    private final AppContext context;

    public CacheRefreshListener(AppContext context) {
        this.context = context;
    }

    public void onRefresh() {
        new LoginService(context).loadModules();
    }
}
