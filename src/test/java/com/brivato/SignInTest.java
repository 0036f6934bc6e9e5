package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.brivato.helpers.AppConstants;
import com.brivato.helpers.UserPreferences;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTestCase {

    private SignIn open() {
        Intent launcher = BrivatoApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.brivato");
        assertEquals(SignIn.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SignIn.class, launcher).setup().get();
    }

    private void signIn(SignIn screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.emailSignIn)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordSignIn)).setText(password);
        screen.findViewById(R.id.signInButton).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    @Test
    public void verifiedAccountSignsInAndTheSessionIsStored() throws Exception {
        String email = Backend.newEmail();
        Backend.register(email, "pass1234");
        Backend.verify(email);
        SignIn screen = open();
        signIn(screen, email, "pass1234");
        UserPreferences preferences = UserPreferences.getInstance(screen);
        waitFor(() -> !preferences.getAccessToken().isEmpty());
        assertEquals(email, preferences.getUserData().email);
        assertEquals(preferences.getAccessToken(), AppConstants.clientToken);
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStoresNothing() throws Exception {
        String email = Backend.newEmail();
        Backend.register(email, "pass1234");
        Backend.verify(email);
        SignIn screen = open();
        signIn(screen, email, "wrong");
        waitFor(() -> screen.getString(R.string.failed_login).equals(dialogMessage()));
        assertEquals("", UserPreferences.getInstance(screen).getAccessToken());
        assertNull(UserPreferences.getInstance(screen).getUserData());
    }

    @Test
    public void emptyEmailShowsItsMessage() {
        SignIn screen = open();
        signIn(screen, "", "pass1234");
        assertEquals(screen.getString(R.string.empty_email), dialogMessage());
        assertTrue(screen.findViewById(R.id.emailSignIn).hasFocus());
    }
}
