/*
 * Robolectric base class for the app's tests. Before each test it clears the app's static
 * singletons, the DAOs and the client token through reflection, so that nothing carries over from
 * the previous test. waitFor drives the main looper until a condition holds or 15 seconds pass,
 * and signIn stores an account's session the way a real sign-in would.
 */
package com.brivato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.UserData;
import com.brivato.screens.BrivatoApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test starts with the app's singletons unset (they keep the
 * Context of the test that made them), and can wait for the backend's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{UserPreferences.class, DialogHelper.class, DatabaseHelper.class}) {
            // The field is private, so it is reached by reflection. If it is renamed,
            // getDeclaredField throws and every test fails in setup.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The null receiver works because the field is static.
            instance.set(null, null);
        }
        // DatabaseHelper keeps its DAOs in static fields too; they'd reach the last test's database.
        for (String dao : new String[]{"tagDetailDao", "notificationDao", "worldDao"}) {
            Field field = DatabaseHelper.class.getDeclaredField(dao);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clears any token left behind by an earlier signIn.
        AppConstants.clientToken = "";
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks queued on the main looper, which is where results posted from
            // background threads are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a result arriving at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stores the account's session as a sign-in does. */
    protected static void signIn(Backend.Account account) {
        UserPreferences preferences = UserPreferences.getInstance(BrivatoApplication.getInstance());
        preferences.setAccessToken(account.token);
        preferences.setUserData(new UserData(account.id, account.fName, account.lName, account.email, ""));
        // The token is set both in the preferences and in AppConstants, since the test clears
        // both.
        AppConstants.clientToken = account.token;
    }
}
