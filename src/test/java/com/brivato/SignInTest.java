/*
 * Drives the sign-in, sign-up, password reset, verification resend, terms, help tour and
 * session-expiry flows under Robolectric, mostly entering through the launcher activity. Helpers
 * build SignIn from the package's launch intent, click a link and build the activity it started
 * from the recorded intent, fill EditTexts and read the latest showing AlertDialog. Tests that
 * reach a server use Backend for fresh emails and accounts and waitFor to poll until the reply
 * shows up as a dialog, a toast, a finishing activity or a started intent. getNextStartedActivity
 * consumes intents in launch order, so each test reads them in the order the screen starts them.
 */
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

    /**
     * Builds SignIn from the launcher intent rather than the bare class, so if the manifest ever
     * names another launcher this assertion fails first; setup runs create, start and resume.
     */
    private SignIn open() {
        Intent launcher = BrivatoApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.brivato");
        assertEquals(SignIn.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SignIn.class, launcher).setup().get();
    }

    /** Clicks the link on SignIn and opens the screen it starts. */
    private <T extends Activity> T follow(int link, Class<T> type) {
        SignIn signIn = open();
        signIn.findViewById(link).performClick();
        // Takes the first intent the click recorded; if the click started nothing, intent is null
        // and the next line throws instead of failing an assertion.
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building the target from the recorded intent hands it whatever extras the link put
        // there.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Sets the text directly, so no key events or editor actions fire; only text watchers see the
     * change.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private void signIn(SignIn screen, String email, String password) {
        // Both fields are filled before the click so validation sees the complete form.
        type(screen, R.id.emailSignIn, email);
        type(screen, R.id.passwordSignIn, password);
        screen.findViewById(R.id.signInButton).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one was dismissed, so a closed
        // dialog is told apart from one with other text; String.valueOf turns the CharSequence
        // message into a comparable String.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void waitForDialog(String message) {
        // message sits on the left of equals, so a null from dialogMessage is just false and the
        // polling goes on.
        waitFor(() -> message.equals(dialogMessage()));
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static String started(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Each call consumes one started intent, so two calls in a row read the first and second
        // launches; null means nothing more was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void signUpRegistersAndLeadsToSignIn() throws Exception {
        SignUp screen = follow(R.id.signUpLink, SignUp.class);
        String email = Backend.newEmail();
        type(screen, R.id.emailSignUp, email);
        type(screen, R.id.passwordSignUp, "pass1234");
        type(screen, R.id.rePasswordSignUp, "pass1234");
        screen.findViewById(R.id.submitSignUp).performClick();
        // Registration answers asynchronously, so the test waits for the confirmation dialog
        // rather than asserting at once.
        waitForDialog(screen.getString(R.string.verification_code_sent));
        clickOk();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        // The clear-task flag means SignIn replaces the task and back cannot return to the filled
        // sign-up form.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());

        // A fresh SignUp is needed because the first one is finishing; the same email with another
        // password must be refused, and the server's text is shown verbatim.
        screen = Robolectric.buildActivity(SignUp.class).setup().get();
        type(screen, R.id.emailSignUp, email);
        type(screen, R.id.passwordSignUp, "other");
        type(screen, R.id.rePasswordSignUp, "other");
        screen.findViewById(R.id.submitSignUp).performClick();
        waitForDialog("This email is already registered");
    }

    @Test
    public void signUpChecksItsFields() {
        SignUp screen = Robolectric.buildActivity(SignUp.class).setup().get();
        // Each row is email, password, confirmation and the name of the expected string resource;
        // each row fails exactly one check, e.g. row three has a valid email and a single-space
        // password, so whitespace must count as empty.
        String[][] cases = {
                {"", "a", "a", "empty_email"},
                {"user@", "a", "a", "invalid_email"},
                {"user@example.com", " ", "a", "empty_password"},
                {"user@example.com", "a", "", "empty_confirm_password"},
                {"user@example.com", "a", "b", "mismatch_password"}};
        // marked[i] is the field that must hold focus after row i fails; a mismatch sends focus
        // back to the first password field, not the confirmation.
        int[] marked = {R.id.emailSignUp, R.id.emailSignUp, R.id.passwordSignUp, R.id.rePasswordSignUp, R.id.passwordSignUp};
        for (int i = 0; i < cases.length; i++) {
            type(screen, R.id.emailSignUp, cases[i][0]);
            type(screen, R.id.passwordSignUp, cases[i][1]);
            type(screen, R.id.rePasswordSignUp, cases[i][2]);
            screen.findViewById(R.id.submitSignUp).performClick();
            // Resolves the message by name at run time so the table can hold names; an unknown
            // name gives 0 and getString(0) then throws.
            int message = screen.getResources().getIdentifier(cases[i][3], "string", "com.brivato");
            // No waiting here: these checks are expected to show their dialog during the click,
            // before any request.
            assertEquals(screen.getString(message), dialogMessage());
            assertTrue(cases[i][3], screen.findViewById(marked[i]).hasFocus());
        }
    }

    @Test
    public void verifiedAccountSignsInAndGoesOnToTheProfileAndTheHelpTour() throws Exception {
        String email = Backend.newEmail();
        Backend.register(email, "pass1234");
        SignIn screen = open();
        signIn(screen, email, "pass1234");
        // This first attempt comes before verification, so the server refuses and the stored
        // access token stays empty.
        waitForDialog(screen.getString(R.string.failed_login));
        assertEquals("", UserPreferences.getInstance(screen).getAccessToken());

        Backend.verify(email);
        signIn(screen, email, "pass1234");
        UserPreferences preferences = UserPreferences.getInstance(screen);
        // Finishing is the sign that login succeeded, so the wait ends there.
        waitFor(screen::isFinishing);
        assertEquals(email, preferences.getUserData().email);
        // The token saved in preferences and the static AppConstants.clientToken must match after
        // sign-in.
        assertEquals(preferences.getAccessToken(), AppConstants.clientToken);
        // The help tour must be started before the profile editor; started consumes the first
        // intent and the next line takes the second.
        assertEquals(HelpScreenFragmentActivity.class.getName(), started(screen));
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyProfileEdit.class.getName(), profile.getComponent().getClassName());

        MyProfileEdit edit = Robolectric.buildActivity(MyProfileEdit.class, profile).setup().get();
        type(edit, R.id.my_profile_fname, "Ada");
        type(edit, R.id.my_profile_lname, "Lovelace");
        edit.findViewById(R.id.bSave).performClick();
        // Saving with both names filled is expected to finish the editor and then open HomeScreen.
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
        // On failure nothing is stored and SignIn stays open for another try.
        assertEquals("", UserPreferences.getInstance(screen).getAccessToken());
        assertNull(UserPreferences.getInstance(screen).getUserData());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptyEmailShowsItsMessage() {
        SignIn screen = open();
        signIn(screen, "", "pass1234");
        // An empty email fails without a request, so the dialog is already there and focus has
        // moved to the email field.
        assertEquals(screen.getString(R.string.empty_email), dialogMessage());
        assertTrue(screen.findViewById(R.id.emailSignIn).hasFocus());
    }

    @Test
    public void storedSessionOfANamedUserSkipsTheFormToHome() throws Exception {
        Backend.Account account = Backend.account("Ada", "Lovelace");
        UserPreferences preferences = UserPreferences.getInstance(BrivatoApplication.getInstance());
        // A stored token, user data with first and last name, and the help-shown flag together are
        // the state under which SignIn skips its form.
        preferences.setAccessToken(account.token);
        preferences.setUserData(new UserData(account.id, "Ada", "Lovelace", account.email, ""));
        preferences.setHelpShown(true);
        SignIn screen = open();
        // SignIn finishes during setup itself, with no click.
        assertTrue(screen.isFinishing());
        assertEquals(account.token, AppConstants.clientToken);
        assertEquals(HomeScreen.class.getName(), started(screen));
        // The second call returns null, proving HomeScreen was the only screen started, neither
        // the tour nor the profile editor.
        assertNull(started(screen));
    }

    @Test
    public void forgotPasswordSendsTheResetLink() throws Exception {
        String email = Backend.newEmail();
        Backend.register(email, "pass1234");
        ForgotPassword screen = follow(R.id.forgotPasswordLink, ForgotPassword.class);
        // Empty and then malformed addresses are rejected before any request, each with its own
        // message.
        type(screen, R.id.emailforgotPass, "");
        screen.findViewById(R.id.forgotPassRetrieve).performClick();
        assertEquals(screen.getString(R.string.empty_email), dialogMessage());
        type(screen, R.id.emailforgotPass, "nobody");
        screen.findViewById(R.id.forgotPassRetrieve).performClick();
        assertEquals(screen.getString(R.string.invalid_email), dialogMessage());

        // A fresh, unregistered email gets a toast rather than a dialog, and the screen stays
        // open.
        type(screen, R.id.emailforgotPass, Backend.newEmail());
        screen.findViewById(R.id.forgotPassRetrieve).performClick();
        waitFor(() -> "Email not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        type(screen, R.id.emailforgotPass, email);
        screen.findViewById(R.id.forgotPassRetrieve).performClick();
        waitForDialog(screen.getString(R.string.password_reset_link_sent));
        // Only after OK on the success dialog does the screen finish.
        clickOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resendingTheVerificationEmailAnswersEachCase() throws Exception {
        String unverified = Backend.newEmail();
        Backend.register(unverified, "pass1234");
        String verified = Backend.newEmail();
        Backend.register(verified, "pass1234");
        Backend.verify(verified);
        EmailVerification screen = follow(R.id.resendEmailLink, EmailVerification.class);
        // Rows pair an email with the expected dialog text, in the order unknown, unverified,
        // already verified.
        String[][] cases = {
                {Backend.newEmail(), screen.getString(R.string.resend_email_not_found)},
                {unverified, screen.getString(R.string.resend_email_success)},
                {verified, screen.getString(R.string.resend_email_already_verified)}};
        for (String[] c : cases) {
            type(screen, R.id.emailResend, c[0]);
            screen.findViewById(R.id.resendEmailButton).performClick();
            waitForDialog(c[1]);
            clickOk();
            // Only the unknown-email row leaves the screen open after OK; c != cases[0] compares
            // references, so it is true for rows two and three.
            assertEquals(c != cases[0], screen.isFinishing());
            // A new EmailVerification is built each round because the old one may be finishing;
            // the one built after the last row goes unused.
            screen = Robolectric.buildActivity(EmailVerification.class).setup().get();
        }
    }

    @Test
    public void termsAndPrivacyLoadTheirPages() throws Exception {
        int[] links = {R.id.termsLink, R.id.privacyLink};
        int[] titles = {R.string.termsOfUse, R.string.privacyPolicy};
        // i indexes links and titles together: 0 is terms, 1 is privacy.
        for (int i = 0; i < 2; i++) {
            AppCompatActivity screen = follow(links[i], TncPrivacy.class);
            assertEquals(screen.getString(titles[i]), screen.getSupportActionBar().getTitle());
            // The shadow WebView only records the URL it was asked to load, so the page is fetched
            // directly below.
            String url = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(Backend.url() + "/"));
            // page[0] holds the status code as a string and page[1] the body, as the next
            // assertions read them.
            String[] page = Backend.send("GET", url, null);
            assertEquals("200", page[0]);
            assertTrue(page[1].contains(i == 0 ? "Terms of use" : "Privacy policy"));
        }
    }

    @Test
    public void helpTourPagesThroughToGotIt() {
        HelpScreenFragmentActivity screen = Robolectric.buildActivity(HelpScreenFragmentActivity.class).setup().get();
        ViewPager pager = screen.findViewById(R.id.pager);
        View indicator = screen.findViewById(R.id.indicator);
        View gotIt = screen.findViewById(R.id.bGotIt);
        TextView title = screen.findViewById(R.id.tvHelpTitle);
        // One indicator child per page, five pages in all.
        assertEquals(5, ((ViewGroup) indicator).getChildCount());
        int[] titles = {R.string.help3_title1, R.string.help3_title2, R.string.help3_title3, R.string.help3_title4, R.string.help3_title5};
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page);
            assertEquals(screen.getString(titles[page]), title.getText().toString());
            assertTrue(((ViewGroup) indicator).getChildAt(page).isSelected());
            // Got it shows only on the last page, index 4, where the indicator is gone instead.
            assertEquals(page == 4, gotIt.getVisibility() == View.VISIBLE);
            assertEquals(page == 4, indicator.getVisibility() == View.GONE);
        }
        // Back must not close the tour; only Got it does, after setting the help-shown flag.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        gotIt.performClick();
        assertTrue(UserPreferences.getInstance(screen).isHelpShown());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anExpiredSessionClearsTheStoreAndOpensSignIn() throws Exception {
        Backend.Account account = Backend.account("Ada", "Lovelace");
        // The token is replaced by one the server will not accept before the session is stored.
        account.token = "expired";
        signIn(account);
        DatabaseHelper database = DatabaseHelper.getInstance(BrivatoApplication.getInstance());
        // One tag and one notification are seeded so the test can see the store emptied.
        database.saveTagDetail(new TagDetail("t1", "Gaming", "", 1));
        NotificationData notification = new NotificationData();
        notification.id = "n1";
        database.saveNotification(notification);
        // Opening BlockedUsersActivity with the refused token is what the test expects to trigger
        // the sign-out.
        Robolectric.buildActivity(BlockedUsersActivity.class).setup();
        waitFor(() -> {
            // The start is looked up on the application's shadow, not on the activity that was
            // opened.
            Intent next = shadowOf(BrivatoApplication.getInstance()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(SignIn.class.getName());
        });
        // Sign-out must empty the token and both tables.
        assertEquals("", UserPreferences.getInstance(BrivatoApplication.getInstance()).getAccessToken());
        assertTrue(database.getAllTags().isEmpty());
        assertTrue(database.getNotifications().isEmpty());
    }

    @Test
    public void theLocalStoreKeepsNoPlainPasswordAndOpensAgainOnceClosed() {
        UserPreferences.getInstance(BrivatoApplication.getInstance()).setUserPassword("secret1");
        // Reads the shared preferences file and key directly, past UserPreferences, to see what
        // was actually written.
        String stored = BrivatoApplication.getInstance().getSharedPreferences("CreDentials", Activity.MODE_PRIVATE).getString("user_password", "");
        // Passes only if something was stored and it does not contain the typed text.
        assertFalse(stored.isEmpty() || stored.contains("secret1"));
        // After close, getInstance must still hand back a store that can write and read; saving
        // one tag and reading index 0 checks that.
        DatabaseHelper.getInstance(BrivatoApplication.getInstance()).close();
        DatabaseHelper.getInstance(BrivatoApplication.getInstance()).saveTagDetail(new TagDetail("t1", "Gaming", "", 1));
        assertEquals("Gaming", DatabaseHelper.getInstance(BrivatoApplication.getInstance()).getAllTags().get(0).name);
    }
}
