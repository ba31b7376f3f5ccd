package app.crawler;

import java.util.Map;

import com.google.gson.Gson;

/**
 * Decodes a JSON object into a Map.
 */
public final class JsonDecoder {
    private JsonDecoder() {
    }

    public static Object decode(String json) {
        return new Gson().fromJson(json, Map.class);
    }
}
