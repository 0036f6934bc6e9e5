/*
 * Persists session data and app flags in a private SharedPreferences file through one shared
 * instance. Each value is written with commit, so it is on disk when the setter returns. Sign-in
 * state lives here: the access token, user JSON and a salted password hash. ApiClient reads the
 * token for each request, and ApiErrorHandler calls clear on a 401. Tutorial progress is kept in a
 * separate file, so clear leaves it untouched.
 */
package com.brivato.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.brivato.model.UserData;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserPreferences {

    /**
     * Name of the file holding every key except the tutorial state.
     */
    private static String prefsName = "CreDentials";
    Context context;
    private static UserPreferences instance = null;

    public UserPreferences(Context context) {
        this.context = context;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Initialize User Preferences
    ///////////////////////////////////////////////////////////////////////////
    public final static synchronized UserPreferences getInstance(Context context) {
        // Synchronized, so concurrent first calls still make one instance. The first context
        // passed is kept for the life of the process; ApiClient and ApiErrorHandler pass the
        // application instance.
        if (instance == null)
            instance = new UserPreferences(context);
        return instance;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Help shown flag
    ///////////////////////////////////////////////////////////////////////////
    public void setHelpShown(boolean helpShown) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("p3_help", helpShown);
        edit.commit();
    }

    public boolean isHelpShown() {
        SharedPreferences app_prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to false, so help counts as not shown on a fresh install or after clear.
        return app_prefs.getBoolean("p3_help", false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Remember the User Password, as a salted PBKDF2 hash ("salt:hash" in Base64)
    ///////////////////////////////////////////////////////////////////////////
    public void setUserPassword(String password) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // 16 random salt bytes mean the same password hashes differently each time it is saved.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            // 10000 PBKDF2 iterations with a 256-bit key length give 32 bytes of hash.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // Stored as salt:hash. 16 bytes encode to 24 Base64 characters and 32 bytes to 44, so
            // the stored value is 69 characters long.
            edit.putString("user_password", Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // If the key factory is unavailable nothing is put, and the commit below leaves any
            // earlier hash in place.
            e.printStackTrace();
        }
        edit.commit();
    }
    ///////////////////////////////////////////////////////////////////////////
    // Remember the user data
    ///////////////////////////////////////////////////////////////////////////
    public void setUserData(UserData data) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        // Stored as JSON text and parsed back by getUserData.
        String json = JsonUtils.toJson(data);
        AppConstants.logDebug("UserData", json);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user_data", json);
        edit.commit();
    }
    public UserData getUserData() {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        // With nothing stored the default is an empty string, which Gson parses to null.
        return JsonUtils.fromJson(prefs.getString("user_data", ""), UserData.class);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Terms and Conditions accepted flag
    ///////////////////////////////////////////////////////////////////////////
    public void setTncAccepted(boolean accepted) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("p2_tnc_accepted", accepted);
        edit.commit();
    }

    public boolean isTncAccepted() {
        SharedPreferences app_prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to false, so terms count as not accepted until set.
        return app_prefs.getBoolean("p2_tnc_accepted", false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Set Access Token
    ///////////////////////////////////////////////////////////////////////////
    public void setAccessToken(String access_token) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Read back by getAccessToken, which ApiClient calls for every request.
        edit.putString("access_token", access_token);
        edit.commit();
    }

    public void setNotificationsEnabled(boolean notification) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("notification", notification);
            edit.commit();
    }

    public boolean isNotificationsEnabled() {
        SharedPreferences app_prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to false, so notifications count as off until set.
        return app_prefs.getBoolean("notification", false);
    }

    public String getAccessToken() {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        // Empty string when no token has been saved, or after clear.
        return prefs.getString("access_token", "");
    }

    public void clear(){
        // Removes every key in the credentials file in one commit. The tutorial_shown file is
        // separate and survives.
        context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE).edit().clear().commit();
    }

    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        // Kept under its own key, separate from access_token.
        return prefs.getString("token", "");
    }

    public void setToken(String token) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("token", token);
        edit.commit();
    }

    public void setScreensShown() {
        // Copies the current AppConstants.shownScreens into the tutorial file, so that field must
        // be updated before calling.
        context.getSharedPreferences("tutorial_shown", Activity.MODE_PRIVATE).edit().putString("screens_shown", AppConstants.shownScreens).commit();
    }

    public String getScreensShown() {
        // Empty string until setScreensShown has run.
        return context.getSharedPreferences("tutorial_shown", Activity.MODE_PRIVATE).getString("screens_shown", "");
    }


}
