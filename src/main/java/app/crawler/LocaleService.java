package app.crawler;

/**
 * Keeps the time zone and language of the installation in the settings.
 */
public class LocaleService {
    private final AppContext context;

    public LocaleService(AppContext context) {
        this.context = context;
    }

    public LocaleService getLocaleStore() {
        return this;
    }

    public void setLocale(String timeZoneId, String language) {
        context.getConfig().setProperty("system.property.timezone", timeZoneId);
        context.getConfig().setProperty("system.property.language", language);
    }
}
