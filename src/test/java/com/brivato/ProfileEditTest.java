/*
 * Tests MyProfileEdit: saving names, a description and a new picture, and the first-sign-in mode
 * where both names are required before leaving. pickAndCrop replays the whole picture flow by
 * hand: tap the picture, choose camera or gallery in the dialog, grant permissions, answer the
 * picker, then build CropImage from the intent the screen started and pass its result back.
 * writePhoto supplies a non-square PNG so cropping can be seen. shownWidth reports when a loaded
 * picture has replaced the placeholder, and dialogMessage reads a showing alert's message.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivato.helpers.UserPreferences;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MyProfile;
import com.brivato.screens.MyProfileEdit;
import com.brivato.simplecropimage.CropImage;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Edit profile: names, description and picture; the first-sign-in mode. */
public class ProfileEditTest extends AppTestCase {

    private static void writePhoto(OutputStream out) throws Exception {
        // try-with-resources closes the stream it was handed, so callers pass a freshly opened
        // stream and never close it themselves.
        try (OutputStream photo = out) {
            // A 400×300 image is non-square, so a square preview after saving the crop proves the
            // crop ran.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
    }

    /** Hands the camera's or gallery's answer to the screen, then crops as CropImage does. */
    private static void pickAndCrop(MyProfileEdit screen, int source, Intent answer) throws Exception {
        screen.findViewById(R.id.ivProfileImage).performClick();
        // Item 0 is the camera and item 1 the gallery, as the source == 0 branch and the tests'
        // calls show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // A grant result of 0 is PERMISSION_GRANTED; three grants are passed, one for each
        // permission in the request.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        if (source == 0) {
            // The camera writes where EXTRA_OUTPUT points: the provider's file in the files folder.
            Uri output = picker.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The photo file is named after the output URI's last path segment inside getFilesDir,
            // so the screen finds it when the camera result arrives.
            writePhoto(new FileOutputStream(new File(screen.getFilesDir(), output.getLastPathSegment())));
        }
        // The camera answer is null because the photo sits at EXTRA_OUTPUT; the gallery answer
        // carries the file URI as its data.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The real cropper runs on the screen's crop intent; its result code and intent are passed
        // back as the crop result.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(R.id.bCropSave).performClick();
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The width of the picture a screen shows, once Ion (which loads when drawn) has it. */
    static int shownWidth(ImageView picture) {
        // Each pass draws the view, because loading starts on draw. The wait ends once the
        // drawable's width differs from the placeholder icon's.
        int placeholder = picture.getResources().getDrawable(R.drawable.my_profile_defaut_icon2, null).getIntrinsicWidth();
        waitFor(() -> {
            picture.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
            return picture.getDrawable().getIntrinsicWidth() != placeholder;
        });
        return picture.getDrawable().getIntrinsicWidth();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when the latest dialog is not showing, so an assertion can tell a missing
        // dialog from a wrong message.
        return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    @Test
    public void editFromMyProfileSavesNamesAndACameraPicture() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
        int defaultPicture = shownWidth(profile.findViewById(R.id.ivProfileImage));
        // The second element of the response is kept so the picture after saving can be compared
        // with it.
        String picture = Backend.send("GET", "/api/profile/image", me.token)[1];
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        // The edit screen is started for result with request code 222.
        assertEquals(222, edit.requestCode);
        MyProfileEdit screen = Robolectric.buildActivity(MyProfileEdit.class, edit.intent).setup().get();
        ((EditText) screen.findViewById(R.id.my_profile_fname)).setText("Augusta");
        ((EditText) screen.findViewById(R.id.my_profile_desc)).setText("Notes on the engine");
        pickAndCrop(screen, 0, null);
        Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivProfileImage)).getDrawable()).getBitmap();
        // The preview must be square after cropping the 400×300 photo.
        assertEquals(preview.getWidth(), preview.getHeight());
        screen.findViewById(R.id.bSave).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Augusta", UserPreferences.getInstance(screen).getUserData().fName);
        // Saving also pushes the full name, first and last joined, to Intercom's user attributes.
        assertEquals("Augusta Lovelace", Intercom.client().userAttributes.get("name"));
        assertNotEquals(picture, Backend.send("GET", "/api/profile/image", me.token)[1]);

        // Passing RESULT_OK back makes the open profile show the new name and description.
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals("Augusta Lovelace", ((TextView) profile.findViewById(R.id.my_profile_name)).getText().toString());
        assertEquals("Notes on the engine", ((TextView) profile.findViewById(R.id.my_profile_desc)).getText().toString());
        MyProfile reopened = Robolectric.buildActivity(MyProfile.class).setup().get();
        // A freshly opened profile loads the uploaded picture, whose width differs from the
        // default one measured earlier.
        assertNotEquals(defaultPicture, shownWidth(reopened.findViewById(R.id.ivProfileImage)));
    }

    @Test
    public void firstSignInNeedsBothNamesThenOpensHome() throws Exception {
        // An account with no names stands in for a brand-new user.
        Backend.Account me = Backend.account(null, null);
        signIn(me);
        MyProfileEdit screen = Robolectric.buildActivity(MyProfileEdit.class, new Intent().putExtra("firstSignIn", true)).setup().get();
        // In first-sign-in mode, back and Up are both ignored and the screen stays open.
        screen.onBackPressed();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.bSave).performClick();
        // Save checks the first name before the last name and shows each missing one as a dialog
        // message.
        assertEquals(screen.getString(R.string.empty_fname), dialogMessage());
        ((EditText) screen.findViewById(R.id.my_profile_fname)).setText("Ada");
        screen.findViewById(R.id.bSave).performClick();
        assertEquals(screen.getString(R.string.empty_lname), dialogMessage());
        ((EditText) screen.findViewById(R.id.my_profile_lname)).setText("Lovelace");

        // The gallery photo is a PNG in the cache dir, handed over as a file URI.
        File photo = new File(screen.getCacheDir(), "gallery.png");
        writePhoto(new FileOutputStream(photo));
        pickAndCrop(screen, 1, new Intent().setData(Uri.fromFile(photo)));
        screen.findViewById(R.id.bSave).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // On first sign-in, a successful save also starts HomeScreen.
        assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
