/*
 * Sends a password reset request for an email typed into a single field. The retrieve button runs
 * validateEmail, which blocks blank or malformed addresses with a dialog and error styling. A
 * valid address goes to resetPassword, which shows a non-cancelable progress dialog and calls the
 * API. A "success" status shows an OK dialog that closes the screen, any other parsed response
 * shows a toast, and a transport failure shows an info dialog. Lifecycle hooks start a Branch
 * session in onStart, replace the intent in onNewIntent, and run analytics and usage tracking
 * between onResume and onPause.
 */
package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.GeneralResponse;

import io.branch.referral.BranchError;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 *
 * Activity of ForgotPassword Screen.
 *
 */
public class ForgotPassword extends AppCompatActivity {

    private Button backButton;
    private Button retrieveButton;

    private EditText emailField;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        // The layout has its own back button, so the action bar is hidden; there is no null check,
        // so this relies on the theme supplying an action bar.
        actionBar.hide();
        setContentView(R.layout.forgot_password);



        emailField = (EditText)findViewById(R.id.emailforgotPass);

        backButton = (Button)findViewById(R.id.backForgotPass);
        retrieveButton = (Button)findViewById(R.id.forgotPassRetrieve);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        retrieveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

    }

    /**
     * Returns true only for a trimmed, non-empty address that ResponseReader.isValidEmail accepts;
     * a blank entry is tested first, and either failure shows a dialog, sets the error background
     * and focuses the field.
     */
    boolean validateEmail(){
        boolean valid=false;

        if(emailField.getText().toString().trim().length()==0)
        {
            new DialogHelper().showInfoDialog(getString(R.string.empty_email), ForgotPassword.this);
            emailField.setBackgroundResource(R.drawable.my_edit_text_error);
            emailField.requestFocus();
        }
        else if(!ResponseReader.isValidEmail(emailField.getText().toString().trim())) {
            new DialogHelper().showInfoDialog(getString(R.string.invalid_email), ForgotPassword.this);
            emailField.setBackgroundResource(R.drawable.my_edit_text_error);
            emailField.requestFocus();
        }
        else{
            valid=true;
            // Clears the error styling left by an earlier failed attempt.
            emailField.setBackgroundResource(R.drawable.my_edit_text);
        }
        return valid;
    }

    /**
     * Nothing is sent when validation fails; otherwise every callback path dismisses the progress
     * dialog.
     */
    void resetPassword() {
        if(validateEmail()) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            ApiClient.getApiService().resetPassword(emailField.getText().toString().trim(), new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // Cast so that handleSuccess can read the raw JSON body through
                    // ResponseReader.
                    handleSuccess((Response) o, response);
                }

                public void handleSuccess(Response response, Response response2) {
                    // A null parse result or a status other than "success" goes to the else
                    // branch.
                    GeneralResponse generalResponse = JsonUtils.fromJson(ResponseReader.readBody(response), GeneralResponse.class);
                    progressDialog.dismiss();
                    // On success the screen closes once the user taps OK.
                    if (generalResponse != null && generalResponse.status != null && generalResponse.status.equals("success")) {//success
                        new DialogHelper().showOkDialog(getString(R.string.password_reset_link_sent), ForgotPassword.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ForgotPassword.this.finish();
                                    }
                                });
                    } else {
                        // an unreadable response has no error reason to show
                        DialogHelper.getInstance().showToast(generalResponse != null
                                ? generalResponse.errorReason
                                : getString(R.string.password_reset_link_not_sent));
                    }
                }

                // Network and HTTP errors show the generic not-sent message in an info dialog, and
                // the screen stays open for another try.
                @Override
                public void failure(RetrofitError retrofitError) {
                    progressDialog.dismiss();
                    new DialogHelper().showInfoDialog(getString(R.string.password_reset_link_not_sent), ForgotPassword.this);
                }
            });
        }
    }

    /**
     * Starts a Branch session for the data URI of the current intent; the listener only logs
     * either the referring parameters or the error.
     */
    @Override
    public void onStart() {
        super.onStart();

        AppConstants.logDebug("Branch", "before");
        // Branch init
        io.branch.referral.Branch.getInstance(this.getApplicationContext()).initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    AppConstants.logDebug("BranchConfigTest", "(FP) deep link data: " + referringParams.toString());
                } else {
                    AppConstants.logDebug("MyApp", "(FP) deep link error: " + error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
        AppConstants.logDebug("Branch", "after");

    }


    /**
     * Every resume opens a Localytics session, tags this screen, uploads queued events, then
     * starts usage tracking and registers the crash manager.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Localytics.openSession();
        Localytics.tagScreen("Forgot Password");
        Localytics.upload();

        Tracking.startUsage(this);
        setupHockeyApp();
    }

    /**
     * Stops usage tracking before the superclass pause, pairing with startUsage in onResume.
     */
    @Override
    protected void onPause() {
        Tracking.stopUsage(this);
        super.onPause();
    }

    /**
     * Called from onResume, so registration repeats on every return to the foreground.
     */
    private void setupHockeyApp(){
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    /**
     * Replaces the stored intent so that the next onStart hands the new data URI to Branch.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        AppConstants.logMessage("onNewIntent (FP) ", "before");
        setIntent(newIntent);
        AppConstants.logMessage("onNewIntent (FP) ", "after");
    }
}
