/*
 * Looks up a key in the messages bundle for the current request's language and formats it with any
 * arguments. It returns the key itself when the bundle has no entry.
 */
package app.crawler;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Localized messages of messages.properties, in the language of the current request.
 */
public final class Messages {
    private Messages() {
    }

    public static String get(String key, Object... args) {
        String language = WebContext.current().getLanguage();
        // ROOT is kept when the language is empty or is not a valid locale name, so the base
        // bundle is used.
        Locale locale = Locale.ROOT;
        try {
            if (StringUtils.isNotEmpty(language)) {
                locale = LocaleUtils.toLocale(language);
            }
        } catch (IllegalArgumentException e) {
            AppLog.warn("Unknown language " + language);
        }
        try {
            String text = ResourceBundle.getBundle("messages", locale).getString(key);
            // With no arguments the text is returned raw, so quotes and braces in it are not
            // processed by MessageFormat.
            return args.length == 0 ? text : MessageFormat.format(text, args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
