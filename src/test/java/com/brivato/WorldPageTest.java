/*
 * Drives the world page and the world profile through Robolectric against the test backend:
 * accounts, worlds and questions are made with Backend calls, a user is signed in, then the
 * screens are opened and their views, menus, dialogs, toasts, started intents and results are
 * checked. The static helpers read texts, pick popup options, confirm dialogs and open a world
 * page only once its first load has finished. Results are handed back to HomeScreen by hand with
 * receiveResult, since the activities are built separately.
 */
package com.brivato;

import static com.brivato.HomeWorldsTest.laidOut;
import static com.brivato.HomeWorldsTest.row;
import static com.brivato.HomeWorldsTest.world;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivato.helpers.JsonUtils;
import com.brivato.model.UserData;
import com.brivato.model.World;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.SingleWorldActivity;
import com.brivato.screens.WorldProfile;
import com.cloudinary.utils.ObjectUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The world page (SingleWorldActivity) and the world profile. */
public class WorldPageTest extends AppTestCase {

    static String text(Activity screen, int id) {
        // Looks the id up anywhere in the activity's window through HomeWorldsTest.text.
        return HomeWorldsTest.text(screen.getWindow().getDecorView(), id);
    }

    /** Picks the option with that title in the popup shown last; returns the titles offered. */
    static List<String> pick(String title) {
        // Takes the popup shown last anywhere in the app, so the click that opens it must come
        // right before; its content view is expected to be a ViewGroup whose TextView children are
        // the options, other children being ignored.
        ViewGroup items = (ViewGroup) shadowOf(BrivatoApplication.getInstance()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<String>();
        View picked = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView) {
                titles.add(((TextView) items.getChildAt(i)).getText().toString());
                // When several options share the title, the last one is picked; when none does,
                // picked stays null and the click below throws a NullPointerException, which fails
                // the test.
                picked = titles.get(titles.size() - 1).equals(title) ? items.getChildAt(i) : picked;
            }
        }
        picked.performClick();
        // All titles come back in screen order, whichever was picked, so a caller can count the
        // options, as the member and owner menus are counted below.
        return titles;
    }

    static List<String> menu(SingleWorldActivity page, int option) {
        // Clicking the world menu action opens the popup that pick then reads.
        shadowOf(page).clickMenuItem(R.id.action_world_menu);
        return pick(page.getString(option));
    }

    static void yes() {
        // Confirms the alert dialog shown last by clicking its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static SingleWorldActivity open(Intent intent) {
        SingleWorldActivity page = Robolectric.buildActivity(SingleWorldActivity.class, intent).setup().get();
        // The page counts as loaded once its swipe refresh has stopped, so callers see the fetched
        // world and its questions.
        waitFor(() -> !((SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return page;
    }

    static String question(Backend.Account asker, String text, String worldId) throws Exception {
        // Tags are sent as a JSON array inside a string; the new question's id is read from
        // data.id of the reply.
        return Backend.call(asker, "POST", "/api/question/create", "questionText", text, "tags", "[\"Gaming\"]", "worldId", worldId)
                .getAsJsonObject("data").get("id").getAsString();
    }

    @Test
    public void worldOpenedFromDiscoverShowsItsRiffstreamsAndJoiningReloadsDiscoverFromTheTop() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        // Eleven fillers made before the page world give twelve worlds, so discover must go past
        // its first ten entries before the wait below passes, and the page world, made last, sits
        // at row 0.
        for (int i = 0; i < 11; i++) {
            world(owner, "Filler " + i);
        }
        question(owner, "First move?", world(owner, "Page world").get("id").getAsString());
        HomeScreen home = HomeWorldsTest.home(Backend.account("Pia", "Page"));
        View list = home.findViewById(R.id.listViewWorld);
        row(list, 9);
        waitFor(() -> HomeWorldsTest.discover(home).size() > 10);
        row(list, 0).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Discover starts the world page for a result with request code 101; the same intent opens
        // the page and later carries the result back.
        assertEquals(101, started.requestCode);

        SingleWorldActivity page = open(started.intent);
        assertEquals("Page world", page.getSupportActionBar().getTitle().toString());
        assertEquals("About Page world", text(page, R.id.tvSingleWorldDescription));
        assertEquals(page.getString(R.string.single_world_members, 1), text(page, R.id.tvSingleWorldMembers));
        assertEquals(page.getString(R.string.single_world_riffstreams, 1), text(page, R.id.tvSingleWorldRiffstreams));
        // Pia has not joined yet, so the ask button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.bAskInWorld).getVisibility());
        View question = row(page.findViewById(R.id.rvWorldQuestions), 0);
        assertEquals("First move?", HomeWorldsTest.text(question, R.id.tvQuestion));
        // Inside a world page the question row hides flWorldProfile.
        assertEquals(View.GONE, question.findViewById(R.id.flWorldProfile).getVisibility());

        // A non-member's menu offers join as its only option; after joining, the member count goes
        // from 1 to 2 and the ask button starts an activity carrying the world.
        assertEquals(List.of(page.getString(R.string.join_world)), menu(page, R.string.join_world));
        waitFor(() -> page.getString(R.string.success_join_world).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page.getString(R.string.single_world_members, 2), text(page, R.id.tvSingleWorldMembers));
        page.findViewById(R.id.bAskInWorld).performClick();
        assertEquals("Page world", ((World) shadowOf(page).getNextStartedActivity().getSerializableExtra("world")).name);

        page.onBackPressed();
        // Going back after joining returns RESULT_OK with no data; passing that to home makes
        // discover reload from the top without the joined world, so Filler 10, the newest one
        // left, heads it.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNull(shadowOf(page).getResultIntent());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> !HomeWorldsTest.discover(home).contains("Page world"));
        assertEquals("Filler 10", HomeWorldsTest.discover(home).get(0));
    }

    @Test
    public void aMemberLeavesAndTheOwnerEditsAndDeletes() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        World world = JsonUtils.fromJson(world(owner, "Own page").toString(), World.class);
        Backend.Account member = Backend.account("Max", "Member");
        // Max joins through the API before the page opens, so it starts at two members.
        Backend.call(member, "POST", "/api/world/join", "worldId", world.id);

        signIn(member);
        // The world comes in the intent with toGetWorldFirstTime set; the owner's page below is
        // opened without it.
        SingleWorldActivity page = open(new Intent().putExtra("world", world).putExtra("toGetWorldFirstTime", true));
        assertEquals(page.getString(R.string.single_world_members, 2), text(page, R.id.tvSingleWorldMembers));
        // A member sees three options; leaving hides the ask button again.
        assertEquals(3, menu(page, R.string.leave_world).size());
        waitFor(() -> page.getString(R.string.single_world_left).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, page.findViewById(R.id.bAskInWorld).getVisibility());

        signIn(owner);
        SingleWorldActivity own = open(new Intent().putExtra("world", world));
        // The owner sees four options; edit starts CreateWorld with isEdit true.
        assertEquals(4, menu(own, R.string.edit_world).size());
        Intent edit = shadowOf(own).getNextStartedActivity();
        assertTrue(edit.getComponent().getClassName().endsWith("CreateWorld") && edit.getBooleanExtra("isEdit", false));
        menu(own, R.string.delete_world);
        // Deleting asks first; after the confirmation the page finishes with RESULT_OK.
        yes();
        waitFor(own::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
    }

    @Test
    public void deletingARiffstreamFetchesTheWorldWhichGoesBackToMyWorlds() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        question(owner, "Gone?", world(owner, "Counted").get("id").getAsString());
        HomeScreen home = HomeWorldsTest.home(owner);
        // Tab 1 holds listViewMyWorld, where Olga's single world is the only row.
        HomeWorldsTest.tab(home, 1);
        View my = home.findViewById(R.id.listViewMyWorld);
        waitFor(() -> laidOut(my).getAdapter().getItemCount() == 1);
        row(my, 0).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();

        SingleWorldActivity page = open(started.intent);
        // linearMore on the question row opens the popup holding the delete option, and yes
        // confirms it.
        row(page.findViewById(R.id.rvWorldQuestions), 0).findViewById(R.id.linearMore).performClick();
        pick(page.getString(R.string.flag_delete));
        yes();
        // Both the count falling to 0 and the empty message appearing are awaited, since they
        // follow the delete reply.
        waitFor(() -> page.getString(R.string.single_world_riffstreams, 0).equals(text(page, R.id.tvSingleWorldRiffstreams))
                && page.findViewById(R.id.tvNoRiffstreams).getVisibility() == View.VISIBLE);

        page.onBackPressed();
        // Unlike the back after joining, the page hands back a result intent here, and home
        // updates the row from it at once: the count of 0 is asserted without waiting.
        Intent result = shadowOf(page).getResultIntent();
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("0", HomeWorldsTest.text(row(my, 0), R.id.noOfRiffs));
    }

    @Test
    public void aPostedRiffRefreshesTheWorldPageAndHomeOnResume() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        World world = JsonUtils.fromJson(world(owner, "Resumed").toString(), World.class);
        signIn(owner);
        ActivityController<SingleWorldActivity> page = Robolectric.buildActivity(SingleWorldActivity.class,
                new Intent().putExtra("world", world)).setup();
        question(owner, "New?", world.id);
        // The question is made after the page loaded, so only a reload on resume can show one
        // riffstream; the static flag must be set before the pause and resume that trigger it.
        SingleWorldActivity.refreshOnResume = true;
        page.pause().resume();
        waitFor(() -> page.get().getString(R.string.single_world_riffstreams, 1).equals(text(page.get(), R.id.tvSingleWorldRiffstreams)));

        signIn(Backend.account("Hal", "Home"));
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        waitFor(() -> HomeWorldsTest.discover(home.get()).contains("Resumed"));
        world(owner, "Appeared");
        // The same flag on HomeScreen makes its resume reload discover, where Appeared, made after
        // the first load, then shows.
        HomeScreen.refreshOnResume = true;
        home.pause().resume();
        waitFor(() -> HomeWorldsTest.discover(home.get()).contains("Appeared"));
    }

    @Test
    public void worldProfileShowsTheWorldAndItsOwner() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        World world = JsonUtils.fromJson(world(owner, "Profiled").toString(), World.class);
        // Vic is neither owner nor member; tapping the world image starts the profile, which is
        // built from that started intent.
        signIn(Backend.account("Vic", "Viewer"));
        SingleWorldActivity page = open(new Intent().putExtra("world", world));
        page.findViewById(R.id.ivSingleWorldImage).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();

        WorldProfile profile = Robolectric.buildActivity(WorldProfile.class, started).setup().get();
        assertEquals("Olga Owner", text(profile, R.id.tvProfileName));
        assertEquals("Profiled", text(profile, R.id.world_name));
        assertEquals("About Profiled", text(profile, R.id.world_description));
        // The world shows two tags here; the third slot is INVISIBLE rather than GONE, so it keeps
        // its place in the layout.
        assertEquals("Gaming Music", text(profile, R.id.tvTag1) + " " + text(profile, R.id.tvTag2));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.tvTag3).getVisibility());
        // An owner picture with no size of its own (a plain colour) draws all the same.
        ImageView avatar = profile.findViewById(R.id.ivProfileImage);
        avatar.setImageDrawable(new ColorDrawable(Color.RED));
        // The check is only that drawing does not throw; no pixel is read.
        avatar.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));

        profile.findViewById(R.id.relativeProfile).performClick();
        Intent owned = shadowOf(profile).getNextStartedActivity();
        assertTrue(owned.getComponent().getClassName().endsWith("MyProfile"));
        // The default of true makes a missing me extra fail this check.
        assertFalse(owned.getBooleanExtra("me", true));
        assertEquals(owner.id, ((UserData) owned.getSerializableExtra("askedBy")).id);
        profile.findViewById(R.id.ivClose).performClick();
        // Closing finishes the profile with RESULT_CANCELED.
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
        // An isBlocked result from the owner's profile still leaves the owner's name in place.
        shadowOf(profile).receiveResult(owned, Activity.RESULT_OK, new Intent().putExtra("isBlocked", true));
        assertEquals("Olga Owner", text(profile, R.id.tvProfileName));
    }

    @Test
    public void anUploadedWorldPictureShowsOnItsDiscoverCardPageAndProfile() throws Exception {
        File picture = File.createTempFile("world", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Any blank bitmap will do: the test compares only the widths the picture is shown at,
            // never its pixels.
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Backend.Account owner = Backend.account("Olga", "Owner");
        // The picture goes up through the app's Cloudinary client, and the public_id from the
        // upload reply becomes the world's imageFile.
        String imageFile = (String) BrivatoApplication.cloudinary.uploader().upload(picture, ObjectUtils.emptyMap()).get("public_id");
        Backend.call(owner, "POST", "/api/world/create", "name", "Pictured", "description", "About Pictured",
                "imageFile", imageFile, "tags", "[\"Gaming\"]");
        HomeScreen home = HomeWorldsTest.home(Backend.account("Pia", "Picture"));
        View card = row(home.findViewById(R.id.listViewWorld), 0);
        assertEquals("Pictured", HomeWorldsTest.text(card, R.id.world_name));
        // shownWidth waits until the placeholder (48 wide) has given way to the picture.
        int shown = ProfileEditTest.shownWidth(card.findViewById(R.id.worldProfilePic));
        card.performClick();
        SingleWorldActivity page = open(shadowOf(home).getNextStartedActivityForResult().intent);
        // The page header and the profile must show the picture at the width the card did.
        assertEquals(shown, ProfileEditTest.shownWidth(page.findViewById(R.id.ivSingleWorldImage)));
        page.findViewById(R.id.ivSingleWorldImage).performClick();
        WorldProfile profile = Robolectric.buildActivity(WorldProfile.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals(shown, ProfileEditTest.shownWidth(profile.findViewById(R.id.worldProfileImage)));
    }
}
