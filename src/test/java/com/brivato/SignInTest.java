package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.NotificationData;
import com.brivato.model.TagDetail;
import com.brivato.model.UserData;
import com.brivato.screens.BlockedUsersActivity;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.EmailVerification;
import com.brivato.screens.ForgotPassword;
import com.brivato.screens.HelpScreenFragmentActivity;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MyProfileEdit;
import com.brivato.screens.SignIn;
import com.brivato.screens.SignUp;
import com.brivato.screens.TncPrivacy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each started from the launcher, SignIn. */
public class SignInTest extends AppTestCase {

    private SignIn open() {
        Intent launcher = BrivatoApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.brivato");
        assertEquals(SignIn.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SignIn.class, launcher).setup().get();
    }

    /** Clicks the link on SignIn and opens the screen it starts. */
    private <T extends Activity> T follow(int link, Class<T> type) {
        SignIn signIn = open();
        signIn.findViewById(link).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private void signIn(SignIn screen, String email, String password) {
        type(screen, R.id.emailSignIn, email);
        type(screen, R.id.passwordSignIn, password);
        screen.findViewById(R.id.signInButton).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void waitForDialog(String message) {
        waitFor(() -> message.equals(dialogMessage()));
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static String started(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void verifiedAccountSignsInAndGoesOnToTheProfileAndTheHelpTour() throws Exception {
        String email = Backend.newEmail();
        Backend.register(email, "pass1234");
        SignIn screen = open();
        signIn(screen, email, "pass1234");
        waitForDialog(screen.getString(R.string.failed_login));
        assertEquals("", UserPreferences.getInstance(screen).getAccessToken());

        Backend.verify(email);
        signIn(screen, email, "pass1234");
        UserPreferences preferences = UserPreferences.getInstance(screen);
        waitFor(screen::isFinishing);
        assertEquals(email, preferences.getUserData().email);
        assertEquals(preferences.getAccessToken(), AppConstants.clientToken);
        assertEquals(HelpScreenFragmentActivity.class.getName(), started(screen));
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyProfileEdit.class.getName(), profile.getComponent().getClassName());

        MyProfileEdit edit = Robolectric.buildActivity(MyProfileEdit.class, profile).setup().get();
        type(edit, R.id.my_profile_fname, "Ada");
        type(edit, R.id.my_profile_lname, "Lovelace");
        edit.findViewById(R.id.bSave).performClick();
        waitFor(edit::isFinishing);
        assertEquals(HomeScreen.class.getName(), started(edit));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStoresNothing() throws Exception {
        String email = Backend.newEmail();
        Backend.register(email, "pass1234");
        Backend.verify(email);
        SignIn screen = open();
        signIn(screen, email, "wrong");
        waitForDialog(screen.getString(R.string.failed_login));
        assertEquals("", UserPreferences.getInstance(screen).getAccessToken());
        assertNull(UserPreferences.getInstance(screen).getUserData());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptyEmailShowsItsMessage() {
        SignIn screen = open();
        signIn(screen, "", "pass1234");
        assertEquals(screen.getString(R.string.empty_email), dialogMessage());
        assertTrue(screen.findViewById(R.id.emailSignIn).hasFocus());
    }

    @Test
    public void storedSessionOfANamedUserSkipsTheFormToHome() throws Exception {
        Backend.Account account = Backend.account("Ada", "Lovelace");
        UserPreferences preferences = UserPreferences.getInstance(BrivatoApplication.getInstance());
        preferences.setAccessToken(account.token);
        preferences.setUserData(new UserData(account.id, "Ada", "Lovelace", account.email, ""));
        preferences.setHelpShown(true);
        SignIn screen = open();
        assertTrue(screen.isFinishing());
        assertEquals(account.token, AppConstants.clientToken);
        assertEquals(HomeScreen.class.getName(), started(screen));
        assertNull(started(screen));
    }

}
