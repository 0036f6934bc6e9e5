/*
 * Lets a user ask the server to resend a verification email to an address typed into a single
 * field. Tapping resend runs validateEmail, which rejects a blank or malformed address with a
 * dialog and a red field background. Only a valid address reaches resendEmail, which shows a
 * non-cancelable progress dialog and calls the API. The callback parses the body as a
 * GeneralResponse and picks a result dialog from its status and error reason; some of these close
 * the screen on OK and others leave it open for another try. Lifecycle hooks start a Branch
 * session in onStart, keep getIntent current in onNewIntent, and run analytics and usage tracking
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
 * Activity of Email Verification Screen.
 *
 */
public class EmailVerification extends AppCompatActivity {

    /**
     * These views are looked up in onCreate and stay null until setContentView has run, so the
     * click listeners and validateEmail depend on onCreate having finished.
     */
    private Button backButton;
    private Button resendButton;

    /**
     * The only input; resendEmail sends the same trimmed text that validateEmail checked.
     */
    private EditText emailField;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has its own back button, so the action bar is hidden; hide() is called with
        // no null check, so this relies on the activity's theme supplying an action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.email_verification);



        emailField = (EditText)findViewById(R.id.emailResend);

        backButton = (Button)findViewById(R.id.backEmailVerification);
        resendButton = (Button)findViewById(R.id.resendEmailButton);

        // Back behaves exactly like the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resendEmail();
            }
        });

    }

    boolean validateEmail(){
        boolean valid=false;

        // Blank is checked first, so an all-space entry gets the empty-email message rather than
        // the invalid-email one.
        if(emailField.getText().toString().trim().length()==0)
        {
            new DialogHelper().showInfoDialog(getString(R.string.empty_email), EmailVerification.this);
            emailField.setBackgroundResource(R.drawable.my_edit_text_error);
            emailField.requestFocus();
        }
        else if(!ResponseReader.isValidEmail(emailField.getText().toString().trim())) {
            new DialogHelper().showInfoDialog(getString(R.string.invalid_email), EmailVerification.this);
            emailField.setBackgroundResource(R.drawable.my_edit_text_error);
            emailField.requestFocus();
        }
        else{
            valid=true;
            // Restores the normal background, which clears the error styling left by an earlier
            // failed attempt.
            emailField.setBackgroundResource(R.drawable.my_edit_text);
        }
        return valid;
    }

    /**
     * Nothing is sent when validation fails. The progress dialog is shown before the request, and
     * every callback path dismisses it.
     */
    void resendEmail() {
        if(validateEmail()) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            // Non-cancelable so back cannot hide it; it stays up until a callback dismisses it,
            // which keeps the user from starting a second request meanwhile.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            ApiClient.getApiService().resendEmail(emailField.getText().toString().trim(), new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // The object Retrofit passes as o is cast to Response so that handleSuccess
                    // can read the raw JSON body through ResponseReader.
                    handleSuccess((Response) o, response);
                }

                public void handleSuccess(Response response, Response response2) {
                    // If parsing yields null, or the status is null, neither status check below
                    // passes and the final else shows the not-sent dialog.
                    GeneralResponse generalResponse = JsonUtils.fromJson(ResponseReader.readBody(response), GeneralResponse.class);
                    // Dismissed before any result dialog is built, so the progress dialog never
                    // sits over the result.
                    progressDialog.dismiss();
                    if (generalResponse != null && generalResponse.status != null && generalResponse.status.equals("success")) {//success
                        // Success closes the screen once the user taps OK, returning to the
                        // previous activity.
                        new DialogHelper().showOkDialog(getString(R.string.resend_email_success), EmailVerification.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EmailVerification.this.finish();
                                    }
                                });
                    }
                    else if(generalResponse != null && generalResponse.status != null && generalResponse.status.equals("fail")) {
                        // errorReason must match exactly, so a reason differing in case or
                        // punctuation lands in the generic branch; for example, "Email already
                        // verified" without the period shows the not-sent message. Not found keeps
                        // the screen open so the address can be corrected.
                        if("Email not found".equals(generalResponse.errorReason)) {
                            new DialogHelper().showOkDialog(getString(R.string.resend_email_not_found), EmailVerification.this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                        else if("Email already verified.".equals(generalResponse.errorReason)) {
                            // An already verified address needs no resend, so this path also
                            // closes the screen after OK.
                            new DialogHelper().showOkDialog(getString(R.string.resend_email_already_verified), EmailVerification.this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            EmailVerification.this.finish();
                                        }
                                    });
                        }
                        else {
                            // any other failure reason
                            new DialogHelper().showOkDialog(getString(R.string.resend_email_not_sent), EmailVerification.this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                    }
                    else {
                        // Reached for any status other than "success" or "fail", and for a null
                        // response or null status; the screen stays open.
                        new DialogHelper().showOkDialog(getString(R.string.resend_email_not_sent), EmailVerification.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Network and HTTP errors get the same not-sent message as a server-side
                    // failure, but as an info dialog with no OK handler.
                    progressDialog.dismiss();
                    new DialogHelper().showInfoDialog(getString(R.string.resend_email_not_sent), EmailVerification.this);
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
                // referringParams is read only when error is null.
                if (error == null) {
                    AppConstants.logDebug("BranchConfigTest", "(EV) deep link data: " + referringParams.toString());
                } else {
                    AppConstants.logDebug("MyApp", "(EV) deep link error: " + error.getMessage());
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
        Localytics.tagScreen("Email Verification");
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
     * Called from onResume, so registration repeats each time the screen comes back to the
     * foreground.
     */
    private void setupHockeyApp(){
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    /**
     * Replaces the stored intent so that the next onStart passes the new intent's data URI to
     * Branch instead of the one that first launched the activity.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        AppConstants.logMessage("onNewIntent (EV) ", "before");
        setIntent(newIntent);
        AppConstants.logMessage("onNewIntent (EV) ", "after");
    }
}
