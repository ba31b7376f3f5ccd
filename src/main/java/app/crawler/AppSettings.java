/*
 * Looks up each setting first in an in-memory map filled while the service runs, then in the
 * Environment singleton, so runtime values override the environment. The typed getters parse these
 * strings and supply defaults.
 */
package app.crawler;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * System settings: the environment's values, and the values set while the service runs.
 */
public class AppSettings {
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    public String getProperty(String key) {
        String value = values.get(key);
        return value != null ? value : Environment.getInstance().getProperty(key);
    }

    /**
     * A null value removes the override, because the concurrent map accepts no nulls; the key then
     * falls back to the environment.
     */
    public void setProperty(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        // The empty check is needed because isNumeric accepts an empty string. "-5" is not numeric
        // and yields the default, while a digit string beyond int range makes parseInt throw.
        return StringUtils.isNumeric(value) && StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
    }

    public TimeZone getTimeZone() {
        // An unknown zone id falls back to GMT inside TimeZone.getTimeZone.
        return TimeZone.getTimeZone(StringUtils.defaultIfEmpty(getProperty("system.property.timezone"), "UTC"));
    }

    public String getDateFormat() {
        return StringUtils.defaultIfEmpty(getProperty("system.property.date.format"), "yyyy-MM-dd HH:mm:ss");
    }
}
