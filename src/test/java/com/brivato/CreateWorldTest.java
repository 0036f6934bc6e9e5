/*
 * Drives the world-creation screen end to end against the backend reached through Backend.call.
 * Each test signs in, builds the CreateWorld activity, fills the name, description and tag fields,
 * can supply a photo through the camera and crop activities, and then presses Next. The outcome is
 * checked in up to three places: the intent the screen starts or returns, the local database, and
 * what the backend or the image host holds afterwards. Activity results never travel between
 * activities by themselves here, so each launched intent is captured first and its result is then
 * handed back with receiveResult.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.model.World;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.CreateWorld;
import com.brivato.screens.InviteToWorldActivity;
import com.brivato.simplecropimage.CropImage;
import com.brivato.utils.ContactsCompletionView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

public class CreateWorldTest extends AppTestCase {

    /**
     * Signs in before the activity is built, so the screen loads as that account. The wait reads
     * the private availableTags list by reflection, because pickTag can only match suggestions
     * once that list has been filled. Focus goes to the tag field last, so typing lands in the
     * field that owns the suggestions.
     */
    private CreateWorld open(Intent intent) throws Exception {
        signIn(Backend.account("Ada", "Lovelace"));
        // windowFocusChanged(true) gives the activity window focus, as on a device, before any
        // view asks for focus.
        CreateWorld screen = Robolectric.buildActivity(CreateWorld.class, intent).setup().windowFocusChanged(true).get();
        waitFor(() -> !((List<?>) ReflectionHelpers.getField(screen, "availableTags")).isEmpty());
        screen.findViewById(R.id.questionTags).requestFocus();
        return screen;
    }

    /** Types into the tag field and clicks the first suggestion of its drop-down once it matches. */
    static void pickTag(ContactsCompletionView tags, String typed) {
        tags.append(typed);
        // Only the adapter item is lowercased, so the typed prefix must be lowercase. For example,
        // "ga" matches a first item "Gaming" as "gaming", but "Ga" would keep this condition
        // false.
        waitFor(() -> tags.getAdapter().getCount() > 0 && tags.getAdapter().getItem(0).toString().toLowerCase().startsWith(typed));
        tags.showDropDown();
        // The popup is read from the widget's private mPopup field so the shadow can click row 0.
        // That click goes through the completion view's normal item-click path.
        ListPopupWindow popup = ReflectionHelpers.getField(tags, "mPopup");
        shadowOf(popup.getListView()).performItemClick(0);
    }

    /** Takes a 320x240 photo with the camera and saves its crop. */
    private static void cameraPicture(CreateWorld screen) throws Exception {
        screen.findViewById(R.id.changeWorldProfilePic).performClick();
        // Item 0 of the picture-source dialog is taken as the camera. The assertion below checks
        // for an image-capture intent, so a reordered dialog fails here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes the photo where the output URI points (InternalStorageContentProvider).
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs, so the test writes a 320x240 PNG itself. It goes into the app files
        // directory under the output URI's last path segment, which is where the screen later
        // reads the photo.
        try (FileOutputStream out = new FileOutputStream(new File(screen.getFilesDir(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with no data is enough because the photo is already on disk. The screen
        // answers by starting the crop activity, whose intent is captured next.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen).getNextStartedActivity();
        // The crop activity is built from the screen's own intent, and its save button is pressed
        // with the default crop area. Its result code and intent are then returned to the screen
        // as a finished crop.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(R.id.bCropSave).performClick();
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String tagsCount(Activity screen) {
        // The tests expect this counter in the form "n/3 tags".
        return ((TextView) screen.findViewById(R.id.tagsCount)).getText().toString();
    }

    private static World invitedWorld(Activity screen) {
        // This both checks that the next screen is the invite screen and returns the World the
        // create flow put in its "world" extra.
        Intent invite = shadowOf(screen).getNextStartedActivity();
        assertEquals(InviteToWorldActivity.class.getName(), invite.getComponent().getClassName());
        return (World) invite.getSerializableExtra("world");
    }

    @Test
    public void createsAWorldWithATagAndACameraPictureCroppedTo16by9() throws Exception {
        CreateWorld screen = open(new Intent());
        type(screen, R.id.world_name, "Chess club");
        type(screen, R.id.world_description, "Openings and endgames");
        pickTag((ContactsCompletionView) screen.findViewById(R.id.questionTags), "ga");
        // After one pick the counter reads "1/3 tags". The created world's tag is asserted below
        // as Gaming.
        assertEquals("1/3 tags", tagsCount(screen));

        cameraPicture(screen);
        Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.worldProfileImage)).getDrawable()).getBitmap();
        // The preview is an 80-pixel-wide scaled copy. The uploaded file checked below keeps the
        // full width of 320 and is cut to a height of 180, since 320 * 9 / 16 = 180 for a 16:9
        // crop of the 320x240 photo.
        assertEquals(80, preview.getWidth());

        screen.findViewById(R.id.worldNext).performClick();
        // The create call does not complete synchronously, so the test waits for the activity to
        // finish before it reads the result and the started intent.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        World world = invitedWorld(screen);
        assertEquals("Chess club", world.name);
        assertEquals("Gaming", world.tags.get(0).name);
        assertTrue(DatabaseHelper.getInstance(screen).hasWorld(world.id));
        // The image is fetched from the URL that the cloudinary client builds from the world's
        // imageFile id. This measures the real uploaded file, not the preview.
        BufferedImage uploaded = ImageIO.read(new URL(BrivatoApplication.cloudinary.url().generate(world.imageFile)));
        assertEquals(320, uploaded.getWidth());
        assertEquals(180, uploaded.getHeight());
    }

    @Test
    public void emptyFieldsAreRefusedARepeatedTagIsNotSentAndAFourthCannotBeTyped() throws Exception {
        CreateWorld screen = open(new Intent());
        ContactsCompletionView tags = screen.findViewById(R.id.questionTags);
        // Validation runs in a fixed order: name, then description, then at least one tag. Each
        // refusal shows a toast, and filling one field moves the refusal to the next check.
        screen.findViewById(R.id.worldNext).performClick();
        assertEquals(screen.getString(R.string.worldName_cant_be_empty), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.world_name, "Chess club");
        screen.findViewById(R.id.worldNext).performClick();
        assertEquals(screen.getString(R.string.worldDesc_cant_be_empty), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.world_description, "Openings");
        screen.findViewById(R.id.worldNext).performClick();
        assertEquals(screen.getString(R.string.world_tag_atleast), ShadowToast.getTextOfLatestToast());

        pickTag(tags, "ga");
        // Picking the same tag a second time raises the duplicate-tag alert and leaves the count
        // at one.
        pickTag(tags, "ga");
        assertEquals(screen.getString(R.string.duplicate_tag), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("1/3 tags", tagsCount(screen));
        pickTag(tags, "mu");
        pickTag(tags, "bo");
        assertEquals("3/3 tags", tagsCount(screen));
        String full = tags.getText().toString();
        // At three tags the field takes no more input, so appending "ar" leaves the text
        // unchanged.
        tags.append("ar");
        assertEquals(full, tags.getText().toString());

        // No picture: the screen offers Set Image or Skip; Skip creates the world without one.
        screen.findViewById(R.id.worldNext).performClick();
        // BUTTON_NEGATIVE is the Skip choice of the no-picture dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(screen::isFinishing);
        World world = invitedWorld(screen);
        assertEquals(3, world.tags.size());
        assertEquals("", world.imageFile);
    }

    @Test
    public void editFillsTheFormAndDoneReturnsTheUpdatedWorld() throws Exception {
        Backend.Account owner = Backend.account("Ada", "Lovelace");
        // The world is created directly on the backend and parsed into the model. This gives the
        // edit screen a World with a real id and the single tag Art.
        World world = JsonUtils.fromJson(Backend.call(owner, "POST", "/api/world/create", "name", "Chess",
                "description", "Openings", "tags", "[\"Art\"]").get("data").toString(), World.class);
        signIn(owner);
        // With isEdit and the world extra, the screen fills the form from that world. On Next it
        // returns the updated world in its result intent instead of starting the invite screen.
        CreateWorld screen = Robolectric.buildActivity(CreateWorld.class, new Intent().putExtra("isEdit", true)
                .putExtra("world", world)).setup().windowFocusChanged(true).get();
        waitFor(() -> "1/3 tags".equals(tagsCount(screen)));
        assertEquals("Chess", ((EditText) screen.findViewById(R.id.world_name)).getText().toString());
        assertEquals("Openings", ((EditText) screen.findViewById(R.id.world_description)).getText().toString());
        type(screen, R.id.world_name, "Chess club");
        // Focus is requested by hand because this path does not go through open.
        screen.findViewById(R.id.questionTags).requestFocus();
        pickTag((ContactsCompletionView) screen.findViewById(R.id.questionTags), "mu");

        screen.findViewById(R.id.worldNext).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        World updated = (World) shadowOf(screen).getResultIntent().getSerializableExtra("world");
        assertEquals(world.id, updated.id);
        assertEquals("Chess club", updated.name);
        // Two tags: the existing Art plus the one picked with "mu".
        assertEquals(2, updated.tags.size());
        assertEquals("Chess club", Backend.call(owner, "GET", "/api/world?worldId=" + world.id)
                .getAsJsonObject("data").get("name").getAsString());
    }

    @Test
    public void aNewPictureThatFailsToUploadOnEditSubmitsNothing() throws Exception {
        Backend.Account owner = Backend.account("Ada", "Lovelace");
        // The world starts with imageFile "old", so it already has a picture before a new camera
        // photo replaces it.
        World world = JsonUtils.fromJson(Backend.call(owner, "POST", "/api/world/create", "name", "Chess",
                "description", "Openings", "imageFile", "old", "tags", "[\"Art\"]").get("data").toString(), World.class);
        signIn(owner);
        CreateWorld screen = Robolectric.buildActivity(CreateWorld.class, new Intent().putExtra("isEdit", true)
                .putExtra("world", world)).setup().windowFocusChanged(true).get();
        waitFor(() -> "1/3 tags".equals(tagsCount(screen)));
        cameraPicture(screen);
        type(screen, R.id.world_name, "Chess club");
        BrivatoApplication.cloudinary.config.uploadPrefix = "http://127.0.0.1:1"; // the network is down
        screen.findViewById(R.id.worldNext).performClick();
        // The closed progress dialog marks the end of the upload attempt. The sleep and the
        // main-looper idle then let any late callback run, so a submit made after the failure
        // would show up as a finished screen or a renamed world.
        waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        // The name still reads "Chess" on the backend, which confirms that no update was sent.
        assertEquals("Chess", Backend.call(owner, "GET", "/api/world?worldId=" + world.id)
                .getAsJsonObject("data").get("name").getAsString());
    }
}
