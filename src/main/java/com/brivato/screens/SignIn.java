package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivato.R;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.Login;
import com.brivato.model.UserData;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sign-in screen, the app's launcher. A successful login stores the session: the access token
 * and the user in UserPreferences, and the same token in AppConstants.clientToken, then goes on.
 * A stored session skips the form. Links lead to sign-up, password reset, the verification
 * email, and the terms and privacy pages.
 */
public class SignIn extends AppCompatActivity {

    EditText emailField;
    EditText passwordField;
    Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        emailField = (EditText) findViewById(R.id.emailSignIn);
        passwordField = (EditText) findViewById(R.id.passwordSignIn);
        signInButton = (Button) findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        link(R.id.signUpLink, new Intent(this, SignUp.class));
        link(R.id.forgotPasswordLink, new Intent(this, ForgotPassword.class));
        link(R.id.resendEmailLink, new Intent(this, EmailVerification.class));
        link(R.id.termsLink, new Intent(this, TncPrivacy.class).putExtra("Terms", true));
        link(R.id.privacyLink, new Intent(this, TncPrivacy.class).putExtra("Terms", false));

        // A stored session goes on at once, with its token for the image loads as well.
        String token = UserPreferences.getInstance(getApplicationContext()).getAccessToken();
        if (!token.isEmpty()) {
            AppConstants.clientToken = token;
            goOn();
        }
    }

    private void link(int id, final Intent intent) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    /**
     * Leaves the signed-in user on the profile form (first-sign-in mode) while a name is missing,
     * else on the home screen; the help tour comes on top until it has been shown.
     */
    void goOn() {
        UserPreferences preferences = UserPreferences.getInstance(getApplicationContext());
        UserData user = preferences.getUserData();
        if (TextUtils.isEmpty(user.fName) || TextUtils.isEmpty(user.lName)) {
            startActivity(new Intent(this, MyProfileEdit.class).putExtra("firstSignIn", true));
        } else {
            startActivity(new Intent(this, HomeScreen.class));
        }
        if (!preferences.isHelpShown()) {
            startActivity(new Intent(this, HelpScreenFragmentActivity.class));
        }
        finish();
    }

    /**
     * Shows the first failing check's message and marks its field; true when all pass.
     */
    boolean validateInputs() {
        String email = emailField.getText().toString().trim();
        EditText invalid = null;
        if (email.length() == 0) {
            new DialogHelper().showInfoDialog(getString(R.string.empty_email), this);
            invalid = emailField;
        } else if (!ResponseReader.isValidEmail(email)) {
            new DialogHelper().showInfoDialog(getString(R.string.invalid_email), this);
            invalid = emailField;
        } else if (passwordField.getText().toString().trim().length() == 0) {
            new DialogHelper().showInfoDialog(getString(R.string.empty_password), this);
            invalid = passwordField;
        }
        emailField.setBackgroundResource(invalid == emailField ? R.drawable.my_edit_text_error : R.drawable.my_edit_text);
        passwordField.setBackgroundResource(invalid == passwordField ? R.drawable.my_edit_text_error : R.drawable.my_edit_text);
        if (invalid != null) {
            invalid.requestFocus();
        }
        return invalid == null;
    }

    void signIn() {
        if (!validateInputs()) {
            return;
        }
        final String email = emailField.getText().toString().trim();
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
        ApiClient.getApiService().login(email, passwordField.getText().toString().trim(), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                progressDialog.dismiss();
                Login login = JsonUtils.fromJson(ResponseReader.readBody(response), Login.class);
                if (login == null || login.access_token == null) {
                    new DialogHelper().showInfoDialog(getString(R.string.failed_login), SignIn.this);
                    return;
                }
                UserPreferences preferences = UserPreferences.getInstance(getApplicationContext());
                preferences.setAccessToken(login.access_token);
                preferences.setUserData(new UserData(login.id, login.fName, login.lName, email, login.description));
                AppConstants.clientToken = login.access_token;
                goOn();
            }

            @Override
            public void failure(RetrofitError error) {
                // The server answers 401 to a wrong password and to an unverified account.
                progressDialog.dismiss();
                new DialogHelper().showInfoDialog(getString(R.string.failed_login), SignIn.this);
            }
        });
    }
}
