/*
 * Retrofit error hook that treats a 401 from any endpoint other than login as an ended session. It
 * wipes stored preferences and cached tables, then sends the user to SignIn. Every other error is
 * passed back unchanged.
 */
package com.brivato.helpers;

import android.content.Intent;

import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.SignIn;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError error) {
        Throwable result = error;
        Response response = error.getResponse();
        // A network failure carries no response, so getUrl throws here; the catch keeps that from
        // stopping the handler.
        try {
            AppConstants.logDebug("Url", response.getUrl());
        } catch (Exception e){
            e.printStackTrace();
        }
        // The login URL is excluded so that wrong credentials give a normal error instead of a
        // logout. The match needs the exact string baseUrl + "/api/login".
        if (response != null && response.getStatus() == 401 && !response.getUrl().equals(ApiClient.baseUrl+"/api/login")) {
            // Unauthorised: clear the session and go back to sign in
            AppConstants.logDebug("App", "Unauthorised Access");
            UserPreferences.getInstance(BrivatoApplication.getInstance()).clear();
            DatabaseHelper.getInstance(BrivatoApplication.getInstance()).clearAllTables();
            Intent intent = new Intent(BrivatoApplication.getInstance(), SignIn.class);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK drops the existing back stack so signed-in screens can't be returned to.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            BrivatoApplication.getInstance().startActivity(intent);
            // Wraps the original error, so it stays reachable as the cause.
            result = new Throwable(error);
        }

        return result;
    }
}
