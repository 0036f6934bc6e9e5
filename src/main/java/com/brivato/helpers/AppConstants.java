/*
 * Process-wide mutable settings shared through public static fields, plus logging entry points and
 * a dp-to-pixel helper. The logging methods have empty bodies, so calls to them produce no output.
 */
package com.brivato.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

public class AppConstants {

    public static int requestCode = 0;

    public static int maxRetries = 0;
    public static int pageSize = 0;

    public static boolean debugEnabled = false;

    public static String deviceToken = "";
    public static String userEmail = "";
    public static String userName = "";
    public static String clientToken = "";
    public static boolean logEnabled = true;
    public static String appVersion = "";
    public static boolean testMode = false;
    public static String videoExtension = ".mp4";

    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";

    public static String shownScreens = "";

    public static final void logEvent(String tag, String message) {
    }
    public static final void logDebug(String tag, String message) {
    }
    public static final void logException(String tag, String message, Exception ex) {
    }
    public static final void logMessage(String tag, String message) {
    }

    /**
     * Scales by display density and truncates. With density 1.5, 5 dp gives 7.5 and returns 7;
     * with density 2.0, 16 dp returns 32.
     */
    public static int dpToPx(Context context, int value){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.density * value);
    }
}
