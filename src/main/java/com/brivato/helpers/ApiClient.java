/*
 * Builds two Retrofit REST adapters once, in a static initializer that runs the first time the
 * class is used, and keeps the resulting API proxies in static fields. The app's own service sends
 * a Bearer token read from UserPreferences on every request. The analytics service sends Basic
 * credentials built from string resources. Both use the same timeout client and ApiErrorHandler,
 * and both need BrivatoApplication.getInstance() to be ready before this class loads.
 */
package com.brivato.helpers;

import android.util.Base64;

import com.brivato.R;
import com.brivato.screens.BrivatoApplication;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class ApiClient {
    private static API apiService;
    private static API localyticsService;
    /**
     * Read once, at class load. The adapter keeps the endpoint it was built with, while
     * ApiErrorHandler compares against this field's current value, so reassigning the field later
     * changes only that comparison.
     */
    public static String baseUrl = System.getProperty("brivato.baseUrl", "http://api.example:8080/app");
    public static String localyticsUrl = "https://api.localytics.com/v1";

    static {
        // Both adapters are built here, before any getter can return.
        initApiService();
        initLocalyticsService();
    }

    public static API getApiService() {
        return apiService;
    }

    private static void initApiService() {
        // Turns off HTTP keep-alive for every HttpURLConnection in the process, not only for these
        // adapters.
        System.setProperty("http.keepAlive", "false");
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        AppConstants.logDebug("Token", "Constants (BrivatoClient): " + AppConstants.clientToken);
                        // The token is read at request time, so a new login takes effect without
                        // rebuilding the adapter. With no stored token the header is "Bearer "
                        // followed by an empty string.
                        request.addHeader("Authorization", "Bearer " + UserPreferences.getInstance(BrivatoApplication.getInstance()).getAccessToken());
                    }
                })
                .setClient(new TimeoutUrlConnectionClient()) //Set connection timeouts
                .setErrorHandler(new ApiErrorHandler())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        apiService = restAdapter.create(API.class);
    }

    private static void initLocalyticsService() {
        System.setProperty("http.keepAlive", "false");
        // Joined as key:secret, the form Basic authentication expects before Base64 encoding.
        final String encodedAuth = BrivatoApplication.getInstance().getString(R.string.localytics_analytics_api_key) +
                ":" +
                BrivatoApplication.getInstance().getString(R.string.localytics_analytics_api_secret);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(localyticsUrl)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        AppConstants.logDebug("Token", "Constants (BrivatoClient): " + AppConstants.clientToken);
                        // NO_WRAP keeps the Base64 output on one line, since a header value can't
                        // carry line breaks.
                        request.addHeader("Authorization", "Basic " +
                                Base64.encodeToString(encodedAuth.getBytes(), Base64.NO_WRAP));
                    }
                })
                .setClient(new TimeoutUrlConnectionClient()) //Set connection timeouts
                .setErrorHandler(new ApiErrorHandler())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        localyticsService = restAdapter.create(API.class);
    }
}
