/*
 * Collects static helpers used around API calls: building profile picture URLs from
 * ApiClient.baseUrl, reading a Retrofit response body into a string, checking email text, and
 * turning server timestamps into relative time. The two URL strings are computed once, when the
 * class loads; everything else keeps no state.
 */
package com.brivato.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.client.Response;

/**
 * Reads API responses and builds the URLs and texts derived from them.
 */
public class ResponseReader {

    /** The picture of any user: one %s, the user's id. */
    public static String profileImageUrlFormat = ApiClient.baseUrl + "/api/profile/image/%s";
    /** The signed-in user's own picture. */
    public static String ownProfileImageUrl = ApiClient.baseUrl + getPath(ApiEndpoint.GET_MY_PROFILE_IMAGE);

    /**
     * Returns the path unchanged; callers prefix it with the base URL themselves.
     */
    public static String getPath(ApiEndpoint endpoint) {
        return endpoint.path;
    }

    /**
     * The body as UTF-8 text, or null when there is none or it can't be read.
     */
    public static String readBody(Response response) {
        if (response == null || response.getBody() == null) {
            return null;
        }
        try {
            // The stream is read in 4 KB chunks until read returns -1 and is decoded only once, so
            // a multibyte character split across chunks stays whole.
            InputStream in = response.getBody().in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            AppConstants.logException("ResponseReader", "readBody", e);
            return null;
        }
    }

    public static boolean isValidEmail(String email) {
        // Null or empty text is rejected before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A server time (ISO 8601, UTC) as a time span relative to now, such as "5 minutes ago";
     * the text as it came when it can't be parsed.
     */
    public static String formatTime(Context context, String time) {
        if (time == null) {
            return "";
        }
        // A new format is built on each call. Only the exact form ending in a literal Z parses, so
        // fractional seconds or an offset such as +02:00 fail and the text comes back unchanged.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // MINUTE_IN_MILLIS is the finest unit shown, so spans are given in whole minutes at
            // the least.
            return DateUtils.getRelativeTimeSpanString(format.parse(time).getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return time;
        }
    }
}
