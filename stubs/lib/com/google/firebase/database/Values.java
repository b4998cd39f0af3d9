package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Part of the Firebase Realtime Database stand-in: turns objects into the tree's plain values and back. */
final class Values {

    private static final Gson GSON = new Gson();

    private Values() {
    }

    /** Objects become maps of strings, Longs, Doubles and Booleans, as Firebase stores them. */
    static Object toPlain(Object value) {
        if (value == null) return null;
        return fromJson(GSON.toJsonTree(value));
    }

    static <T> T toClass(Object plain, Class<T> type) {
        if (plain == null) return null;
        return GSON.fromJson(GSON.toJsonTree(plain), type);
    }

    /** A deep copy, so that a snapshot never changes after it was taken. */
    static Object copy(Object plain) {
        return plain == null ? null : fromJson(GSON.toJsonTree(plain));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) list.add(fromJson(item));
            return list;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            if (number == Math.rint(number) && !Double.isInfinite(number)) return primitive.getAsLong();
            return number;
        }
        return primitive.getAsString();
    }
}
