package com.brivato.helpers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivato.model.NotificationData;
import com.brivato.model.UserData;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonUtils {

    public static Gson gson = new Gson();

    public static Object fromJson(String json, Class<?> clss) {
        return gson.fromJson(json, clss);
    }

    static Type mapType = new TypeToken<Map<String, String>>() {}.b();

    public static String toJson(UserData user) {
        return gson.b(user);
    }
    public static String toJson(NotificationData notification) {
        return gson.b(notification);
    }
}
