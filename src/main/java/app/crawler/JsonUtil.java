package app.crawler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON through Gson; an anonymous subclass fixes the type that {@link #fromJson(String)} reads.
 */
public abstract class JsonUtil<T> {

    public T fromJson(String json) {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return new Gson().fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return new Gson().toJson(obj);
    }

    public static String toJson(Object obj, GsonBuilder builder) {
        return builder.create().toJson(obj);
    }
}
