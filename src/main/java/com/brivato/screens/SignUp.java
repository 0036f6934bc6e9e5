/*
 * Collects an email address and a password typed twice, checks them on the device, and sends a
 * registration request through the shared API service. Pressing submit runs validateInputs, which
 * stops at the first failing check, showing an info dialog and marking the field. Only when every
 * check passes does attemptSignUp block the screen with a progress dialog and post the request
 * with the stored token and the label "ANDROID". A "success" status opens a dialog whose button
 * replaces the whole task with SignIn. onStart starts a Branch session, onResume starts Localytics
 * and HockeyApp tracking, and onPause stops the HockeyApp usage tracking.
 */
package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.Register;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The view fields are bound in onCreate and read by validateInputs, attemptSignUp and the click
 * handlers, so none of those may run before onCreate has called setContentView and findViewById.
 */
public class SignUp extends AppCompatActivity {

    EditText emailField;
    EditText passwordField;
    EditText rePasswordField;
    Button backButton;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar or this line throws.
        getSupportActionBar().hide();
        setContentView(R.layout.sign_up);

        // Each field gets the default typeface, and both password fields get a
        // PasswordTransformationMethod, which shows dots in place of the typed characters.
        passwordField = (EditText) findViewById(R.id.passwordSignUp);
        passwordField.setTypeface(Typeface.DEFAULT);
        emailField = (EditText) findViewById(R.id.emailSignUp);
        emailField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        rePasswordField = (EditText) findViewById(R.id.rePasswordSignUp);
        rePasswordField.setTypeface(Typeface.DEFAULT);
        rePasswordField.setTransformationMethod(new PasswordTransformationMethod());

        backButton = (Button) findViewById(R.id.backSignUp);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the normal back behaviour, which by default finishes this activity.
                SignUp.this.onBackPressed();
            }
        });

        submitButton = (Button) findViewById(R.id.submitSignUp);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });
    }

    /**
     * Nothing is sent when validation fails. The progress dialog cannot be cancelled, so it covers
     * the screen until one of the callback paths below dismisses it.
     */
    void attemptSignUp() {
        if (validateInputs()) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            // The email and password are trimmed here as well as in validation, so leading and
            // trailing spaces never reach the server. The three empty strings fill positional
            // parameters of register.
            ApiClient.getApiService().register(emailField.getText().toString().trim(), "", "", "", passwordField.getText().toString().trim(), UserPreferences.getInstance(getApplicationContext()).getToken(), "ANDROID", new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // The raw Callback passes an Object, which is cast to Response and read as the
                    // raw body, so the API method must deliver a Response or the cast throws.
                    onRegisterResponse((Response)o, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    progressDialog.dismiss();
                    // Network and HTTP errors arrive here: the progress dialog is closed and the
                    // error's message is shown as a toast.
                    DialogHelper.getInstance().showToast(error.getMessage());
                }

                // Parses the body into Register. A status of "success" opens the verification
                // dialog, and error code "201" shows the server's errorReason in an info dialog.
                // Any other result only closes the progress dialog.
                public void onRegisterResponse(Response response, Response response2) {
                    Register register = JsonUtils.fromJson(ResponseReader.readBody(response), Register.class);
                    progressDialog.dismiss();
                    if (register.status.equals("success")) {
                        showVerificationSentDialog();
                    } else if (register.errorCode.equals("201")) {
                        new DialogHelper().showInfoDialog(register.errorReason, SignUp.this);
                    }
                }
            });
        }
    }

    void showVerificationSentDialog() {
        // The dialog's click listener is the only way forward from here to the sign-in screen.
        new DialogHelper().showTitledDialog(getString(R.string.alert_title_success), getString(R.string.verification_code_sent), SignUp.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                Intent in = new Intent(SignUp.this, SignIn.class);
                // NEW_TASK together with CLEAR_TASK empties the current task before SignIn starts,
                // so SignIn becomes the root and Back cannot return to this form.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty email, badly formed email,
     * empty password, empty confirmation, then mismatch. Each failure shows its message, gives the
     * offending field the error background and the others the normal one, moves focus there and
     * returns false. On success all three backgrounds are reset.
     */
    boolean validateInputs() {
        // View.setBackground only exists from API 16 (Jelly Bean), so older devices take the else
        // branch, which runs the same checks with setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (emailField.getText().toString().trim().length() == 0) {
                new DialogHelper().showInfoDialog(getString(R.string.empty_email), SignUp.this);
                emailField.setBackground(getResources().getDrawable(R.drawable.my_edit_text_error));
                passwordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                emailField.requestFocus();
                return false;
            } else if (!ResponseReader.isValidEmail(emailField.getText().toString().trim())) {
                new DialogHelper().showInfoDialog(getString(R.string.invalid_email), SignUp.this);
                emailField.setBackground(getResources().getDrawable(R.drawable.my_edit_text_error));
                passwordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                emailField.requestFocus();
                return false;
            } else if (passwordField.getText().toString().trim().length() == 0) {
                new DialogHelper().showInfoDialog(getString(R.string.empty_password), SignUp.this);
                emailField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text_error));
                rePasswordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.requestFocus();
                return false;
            } else if (rePasswordField.getText().toString().trim().length() == 0) {
                new DialogHelper().showInfoDialog(getString(R.string.empty_confirm_password), SignUp.this);
                emailField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text_error));
                rePasswordField.requestFocus();
                return false;
            } else if (!passwordField.getText().toString().trim().equals(rePasswordField.getText().toString().trim())) {
                new DialogHelper().showInfoDialog(getString(R.string.mismatch_password), SignUp.this);
                emailField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text_error));
                rePasswordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text_error));
                passwordField.requestFocus();
                return false;
            } else {
                // Clears any error background left by an earlier failed attempt.
                emailField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackground(getResources().getDrawable(R.drawable.my_edit_text));
            }

        } else{
            // Same five checks in the same order as above, so a change to one branch must be made
            // in both.
            if (emailField.getText().toString().trim().length() == 0) {
                new DialogHelper().showInfoDialog(getString(R.string.empty_email), SignUp.this);
                emailField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text_error));
                passwordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                emailField.requestFocus();
                return false;
            } else if (!ResponseReader.isValidEmail(emailField.getText().toString().trim())) {
                new DialogHelper().showInfoDialog(getString(R.string.invalid_email), SignUp.this);
                emailField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text_error));
                passwordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                emailField.requestFocus();
                return false;
            } else if (passwordField.getText().toString().trim().length() == 0) {
                new DialogHelper().showInfoDialog(getString(R.string.empty_password), SignUp.this);
                emailField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text_error));
                rePasswordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.requestFocus();
                return false;
            } else if (rePasswordField.getText().toString().trim().length() == 0) {
                new DialogHelper().showInfoDialog(getString(R.string.empty_confirm_password), SignUp.this);
                emailField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text_error));
                rePasswordField.requestFocus();
                return false;
            } else if (!passwordField.getText().toString().trim().equals(rePasswordField.getText().toString().trim())) {
                new DialogHelper().showInfoDialog(getString(R.string.mismatch_password), SignUp.this);
                emailField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text_error));
                rePasswordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text_error));
                passwordField.requestFocus();
                return false;
            } else {
                emailField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                passwordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
                rePasswordField.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_edit_text));
            }

        }
        return true;
    }

    // Hides the soft keyboard when a touch ends outside the focused text field.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch so the keyboard logic only runs when a text field held
        // focus at the start of the touch.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText) {
            // Focus is read again after dispatch because the touch may have moved it to another
            // view.
            View view = getCurrentFocus();
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the focused view's parent coordinates, the
            // same space as getLeft and getTop. For example, with the view at left 20 in its
            // parent and 50 on screen, a touch at raw x 40 gives 40 + 20 - 50 = 10, which is left
            // of 20 and so counts as outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];
            // Only the lift of a finger (ACTION_UP) counts, so dragging or pressing outside the
            // field does not close the keyboard until the touch ends.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom()))
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getCurrentFocus().getWindowToken()), 0);
        }
        // Returns whatever normal dispatch decided, so hiding the keyboard never consumes or
        // blocks the touch.
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();

        AppConstants.logDebug("Branch", "before");
        // Starts a Branch session on each start, passing the intent's data URI. The listener only
        // logs the referring parameters, or the error, so deep-link data does not change this
        // screen.
        Branch.getInstance(this.getApplicationContext()).initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    AppConstants.logDebug("BranchConfigTest", "(SU) deep link data: " + referringParams.toString());
                } else {
                    AppConstants.logDebug("MyApp", "(SU) deep link error: " + error.getMessage());
                }
            }
        }, getIntent().getData(), this);
        AppConstants.logDebug("Branch", "after");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens a Localytics session, tags this screen as "SignUp" and asks for queued data to be
        // uploaded, on every return to the foreground.
        Localytics.openSession();
        Localytics.tagScreen("SignUp");
        Localytics.upload();
        // Paired with Tracking.stopUsage(this) in onPause.
        Tracking.startUsage(this);
        // The crash manager is registered again on every resume as well, not only once at
        // creation.
        initHockeyApp();
    }

    @Override
    protected void onPause() {
        // Called before super.onPause, mirroring Tracking.startUsage(this) in onResume.
        Tracking.stopUsage(this);
        super.onPause();
    }

    private void initHockeyApp() {
        // Registers the HockeyApp crash manager for this activity with the app identifier given as
        // a literal string.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppConstants.logMessage("onNewIntent (SU) ", "before");
        // Replaces the stored intent so that the next onStart passes the new intent's data URI to
        // Branch instead of the one that first launched the activity.
        this.setIntent(intent);
        AppConstants.logMessage("onNewIntent (SU) ", "after");
    }


}
