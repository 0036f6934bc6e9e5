/*
 * Shared Gson instance with thin wrappers for reading any class from JSON and for writing user and
 * notification objects.
 */
package com.brivato.helpers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivato.model.NotificationData;
import com.brivato.model.UserData;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonUtils {

    public static Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> clss) {
        // Gson returns null for an empty string, which is what UserPreferences.getUserData passes
        // when nothing was stored.
        return gson.fromJson(json, clss);
    }

    static Type mapType = new TypeToken<Map<String, String>>() {}.getType();

    public static String toJson(UserData user) {
        return gson.toJson(user);
    }
    public static String toJson(NotificationData notification) {
        return gson.toJson(notification);
    }
}
