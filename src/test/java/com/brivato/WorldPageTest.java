package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivato.model.World;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.CreateWorld;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MyProfile;
import com.brivato.screens.SingleWorldActivity;
import com.brivato.screens.WorldProfile;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The world page (SingleWorldActivity) and the world profile. */
public class WorldPageTest extends AppTestCase {

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the world menu and picks the option with that title; returns the titles offered. */
    static List<String> menu(SingleWorldActivity page, int option) {
        shadowOf(page).clickMenuItem(R.id.action_world_menu);
        ViewGroup items = (ViewGroup) shadowOf(BrivatoApplication.getInstance()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<String>();
        View picked = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView) {
                titles.add(((TextView) items.getChildAt(i)).getText().toString());
                if (titles.get(titles.size() - 1).equals(page.getString(option))) {
                    picked = items.getChildAt(i);
                }
            }
        }
        if (picked != null) {
            picked.performClick();
        }
        return titles;
    }

    static SingleWorldActivity open(Intent intent) {
        SingleWorldActivity page = Robolectric.buildActivity(SingleWorldActivity.class, intent).setup().get();
        waitFor(() -> page.findViewById(R.id.tvSingleWorldDescription) != null
                && !((android.support.v4.widget.SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return page;
    }

    @Test
    public void worldOpenedFromDiscoverShowsItsRiffstreamsAndJoiningReloadsDiscover() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        for (int i = 0; i < 11; i++) {
            HomeWorldsTest.world(owner, "Filler " + i);
        }
        JsonObject world = HomeWorldsTest.world(owner, "Page world");
        Backend.call(owner, "POST", "/api/question/create", "questionText", "First move?", "tags", "[\"Gaming\"]",
                "worldId", world.get("id").getAsString());
        HomeScreen home = HomeWorldsTest.home(Backend.account("Pia", "Page"));
        RecyclerView list = HomeWorldsTest.laidOut(home.findViewById(R.id.listViewWorld));
        list.scrollToPosition(9);
        HomeWorldsTest.laidOut(list);
        waitFor(() -> list.getAdapter().getItemCount() > 10);
        list.scrollToPosition(0);
        HomeWorldsTest.laidOut(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);

        SingleWorldActivity page = open(started.intent);
        assertEquals("Page world", page.getSupportActionBar().getTitle().toString());
        assertEquals("About Page world", text(page, R.id.tvSingleWorldDescription));
        assertEquals(page.getString(R.string.single_world_members, 1), text(page, R.id.tvSingleWorldMembers));
        assertEquals(page.getString(R.string.single_world_riffstreams, 1), text(page, R.id.tvSingleWorldRiffstreams));
        assertEquals(View.GONE, page.findViewById(R.id.bAskInWorld).getVisibility());
        RecyclerView questions = HomeWorldsTest.laidOut(page.findViewById(R.id.rvWorldQuestions));
        View row = questions.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("First move?", ((TextView) row.findViewById(R.id.tvQuestion)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.flWorldProfile).getVisibility());

        assertEquals(List.of(page.getString(R.string.join_world)), menu(page, R.string.join_world));
        waitFor(() -> page.getString(R.string.success_join_world).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page.getString(R.string.single_world_members, 2), text(page, R.id.tvSingleWorldMembers));
        assertEquals(View.VISIBLE, page.findViewById(R.id.bAskInWorld).getVisibility());

        page.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNull(shadowOf(page).getResultIntent());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> !HomeWorldsTest.discover(home).contains("Page world"));
        assertEquals("Filler 10", HomeWorldsTest.discover(home).get(0));
    }

    @Test
    public void ownerEditsAndDeletesMemberLeaves() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        World world = com.brivato.helpers.JsonUtils.fromJson(HomeWorldsTest.world(owner, "Own page").toString(), World.class);
        Backend.Account member = Backend.account("Max", "Member");
        Backend.call(member, "POST", "/api/world/join", "worldId", world.id);

        signIn(member);
        SingleWorldActivity page = open(new Intent().putExtra("world", world).putExtra("toGetWorldFirstTime", true));
        assertEquals(page.getString(R.string.single_world_members, 2), text(page, R.id.tvSingleWorldMembers));
        menu(page, R.string.leave_world);
        waitFor(() -> page.getString(R.string.single_world_left).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, page.findViewById(R.id.bAskInWorld).getVisibility());

        signIn(owner);
        SingleWorldActivity own = open(new Intent().putExtra("world", world));
        List<String> titles = menu(own, R.string.edit_world);
        assertEquals(4, titles.size());
        IntentForResult edit = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(CreateWorld.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra("isEdit", false));

        menu(own, R.string.delete_world);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(own::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
    }

    @Test
    public void worldProfileShowsTheWorldAndItsOwner() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        World world = com.brivato.helpers.JsonUtils.fromJson(HomeWorldsTest.world(owner, "Profiled").toString(), World.class);
        signIn(Backend.account("Vic", "Viewer"));
        SingleWorldActivity page = open(new Intent().putExtra("world", world));
        page.findViewById(R.id.ivSingleWorldImage).performClick();
        IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(WorldProfile.class.getName(), started.intent.getComponent().getClassName());

        WorldProfile profile = Robolectric.buildActivity(WorldProfile.class, started.intent).setup().get();
        assertEquals("Olga Owner", text(profile, R.id.tvProfileName));
        assertEquals("Profiled", text(profile, R.id.world_name));
        assertEquals("About Profiled", text(profile, R.id.world_description));
        assertEquals("Gaming", text(profile, R.id.tvTag1));
        assertEquals("Music", text(profile, R.id.tvTag2));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.tvTag3).getVisibility());

        profile.findViewById(R.id.relativeProfile).performClick();
        IntentForResult owned = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MyProfile.class.getName(), owned.intent.getComponent().getClassName());
        assertFalse(owned.intent.getBooleanExtra("me", true));
        assertEquals(owner.id, ((com.brivato.model.UserData) owned.intent.getSerializableExtra("askedBy")).id);
        profile.findViewById(R.id.ivClose).performClick();
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
    }
    @Test
    public void deletingARiffstreamFetchesTheWorldAndMyWorldsShowsTheReturnedWorld() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        JsonObject world = HomeWorldsTest.world(owner, "Counted");
        Backend.call(owner, "POST", "/api/question/create", "questionText", "Gone?", "tags", "[\"Gaming\"]",
                "worldId", world.get("id").getAsString());
        HomeScreen home = HomeWorldsTest.home(owner);
        HomeWorldsTest.tab(home, 1);
        RecyclerView my = home.findViewById(R.id.listViewMyWorld);
        waitFor(() -> my.getAdapter().getItemCount() == 1);
        HomeWorldsTest.laidOut(my).findViewHolderForAdapterPosition(0).itemView.performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();

        SingleWorldActivity page = open(started.intent);
        RecyclerView questions = HomeWorldsTest.laidOut(page.findViewById(R.id.rvWorldQuestions));
        questions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearMore).performClick();
        ViewGroup items = (ViewGroup) shadowOf(BrivatoApplication.getInstance()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView && ((TextView) items.getChildAt(i)).getText().toString().equals(page.getString(R.string.flag_delete))) {
                items.getChildAt(i).performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> page.getString(R.string.single_world_riffstreams, 0).equals(text(page, R.id.tvSingleWorldRiffstreams)));
        waitFor(() -> page.findViewById(R.id.tvNoRiffstreams).getVisibility() == View.VISIBLE);

        page.onBackPressed();
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(0, ((World) result.getSerializableExtra("world")).riffStreamCount);
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        HomeWorldsTest.laidOut(my);
        assertEquals("0", ((TextView) my.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.noOfRiffs)).getText().toString());
    }

    @Test
    public void aPostedRiffRefreshesTheWorldPageAndHomeOnResume() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        World world = com.brivato.helpers.JsonUtils.fromJson(HomeWorldsTest.world(owner, "Resumed").toString(), World.class);
        signIn(owner);
        ActivityController<SingleWorldActivity> page = Robolectric.buildActivity(SingleWorldActivity.class,
                new Intent().putExtra("world", world)).setup();
        Backend.call(owner, "POST", "/api/question/create", "questionText", "New?", "tags", "[\"Gaming\"]", "worldId", world.id);
        SingleWorldActivity.refreshOnResume = true;
        page.pause().resume();
        waitFor(() -> page.get().getString(R.string.single_world_riffstreams, 1).equals(text(page.get(), R.id.tvSingleWorldRiffstreams)));

        signIn(Backend.account("Hal", "Home"));
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        waitFor(() -> HomeWorldsTest.discover(home.get()).contains("Resumed"));
        HomeWorldsTest.world(owner, "Appeared");
        HomeScreen.refreshOnResume = true;
        home.pause().resume();
        waitFor(() -> HomeWorldsTest.discover(home.get()).contains("Appeared"));
    }
}
