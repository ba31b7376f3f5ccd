/*
 * Gson serializer that writes each Date as a JSON string in the SimpleDateFormat pattern it was
 * built with.
 */
package app.crawler;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Writes dates as text of a SimpleDateFormat pattern.
 */
public class DateAdapter implements JsonSerializer<Date> {
    private final String pattern;

    public DateAdapter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        // A new SimpleDateFormat is made on each call, because that class is not thread-safe; it
        // uses the JVM's default time zone and locale.
        return new JsonPrimitive(new SimpleDateFormat(pattern).format(date));
    }
}
