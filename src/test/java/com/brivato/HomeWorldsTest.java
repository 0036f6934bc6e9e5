/*
 * Covers the home screen's menus, the Discover and My worlds tabs, search and joining. Each test
 * first builds worlds on the backend, then reads the app's RecyclerViews and adapters. The static
 * helpers are shared with other test classes: world creates a world with two tags, home signs in
 * and waits for the first refresh to end, and row lays a list out at a fixed size so that view
 * holders exist. Several tests start a second request before the first one answers, then pause and
 * idle the main looper, so a late answer would show up as a wrong item count.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivato.fragments.DiscoverWorld;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.World;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.WorldFragment;
import com.cloudinary.utils.ObjectUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Home: the side and action menus, Discover, My worlds, search and join. */
public class HomeWorldsTest extends AppTestCase {

    static JsonObject world(Backend.Account owner, String name) throws Exception {
        // Every world made here has an empty imageFile and the tags Gaming and Music. The Discover
        // row test reads these back as tvTag1 and tvTag2. The data object returned includes the
        // new world's id.
        return Backend.call(owner, "POST", "/api/world/create", "name", name, "description", "About " + name,
                "imageFile", "", "tags", "[\"Gaming\",\"Music\"]").getAsJsonObject("data");
    }

    static HomeScreen home(Backend.Account user) {
        signIn(user);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The first load has ended once the swipe-refresh spinner stops.
        waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return home;
    }

    static RecyclerView laidOut(View list) {
        // Measuring and laying out at exactly 480x800 makes the RecyclerView bind holders for the
        // positions in view. Without a layout pass, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (RecyclerView) list;
    }

    /** The row (laid out) at that position. */
    static View row(View list, int position) {
        ((RecyclerView) list).scrollToPosition(position);
        // Scrolling first and then laying out binds the holder even for a far position such as 9.
        // Binding the last row of a page is also what makes the lists ask for their next page in
        // these tests.
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The tab's view made again, the fragment kept, as when a pager drops and restores its page. */
    static View remade(HomeScreen home, Fragment tab) {
        // Detaching and then attaching, each committed at once, drops the fragment's view and
        // builds it again while keeping the fragment and its adapter.
        home.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        return tab.getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> names(List<World> worlds) {
        List<String> names = new ArrayList<String>();
        for (World world : worlds) {
            names.add(world.name);
        }
        return names;
    }

    static List<String> discover(HomeScreen home) {
        // Names in the all-worlds adapter, in the order shown.
        return names(home.getDiscoverWorld().worldAdapter.worlds);
    }

    static void tab(HomeScreen home, int index) {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
    }

    static SearchView search(HomeScreen home) {
        // The search view is the action view of the toolbar's search item, so a query set here
        // goes to whatever the screen wires to that item.
        return (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    static void scrolled(RecyclerView list, int dy) {
        list.scrollBy(0, dy);
        // Idling the main looper for one simulated second lets scroll-driven movement, such as the
        // action menu's translation, settle before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void sideAndActionMenusOpenTheirScreensAndSignOutEndsTheSession() throws Exception {
        HomeScreen home = home(Backend.account("Sam", "Menu"));
        ListView menu = home.findViewById(R.id.lvMenu);
        assertEquals("Sam Menu", text(menu.getAdapter().getView(0, null, menu), R.id.tvMenuName));
        // Each entry is the class name after the 20-character prefix "com.brivato.screens.", then
        // the request code, then the Terms extra for the last two rows only.
        String[] screens = {"MyProfile 222", "NotificationActivity -1", "ExploreTags 444", "BlockedUsersActivity 555",
                "HelpScreenFragmentActivity -1", "TncPrivacy -1 true", "TncPrivacy -1 false"};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            // Only positions 5 and 6 carry the flag: true for the first TncPrivacy row and false
            // for the second.
            String terms = i < 5 ? "" : " " + started.intent.getBooleanExtra("Terms", false);
            assertEquals(screens[i], started.intent.getComponent().getClassName().substring(20) + " " + started.requestCode + terms);
        }
        home.findViewById(R.id.fabCreateWorld).performClick();
        IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        home.findViewById(R.id.fabAsk).performClick();
        IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("CreateWorld 1000", create.intent.getComponent().getClassName().substring(20) + " " + create.requestCode);
        assertEquals("AskQuestion 555", ask.intent.getComponent().getClassName().substring(20) + " " + ask.requestCode);

        // Position 7 signs out. The SignIn screen starts, home finishes, and the stored access
        // token reads back empty.
        menu.performItemClick(null, 7, 7);
        assertEquals("com.brivato.screens.SignIn", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", UserPreferences.getInstance(home).getAccessToken());
    }

    @Test
    public void discoverShowsSuggestionsAndAllWorldsTenAtATimeAndRefreshes() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        // Twelve worlds fill one page of ten and leave two for the next page. The newest comes
        // first, so row 0 is "Discover 11" and index 10 after paging is "Discover 1".
        for (int i = 0; i < 12; i++) {
            world(owner, "Discover " + i);
        }
        HomeScreen home = home(Backend.account("Dan", "Discover"));
        DiscoverWorld discover = home.getDiscoverWorld();
        assertEquals(10, discover.worldAdapter.getItemCount());
        View first = row(home.findViewById(R.id.listViewWorld), 0);
        // The row shows the world name, its creator line, 1 member, 0 riffs, and the two tags in
        // order.
        assertEquals("Discover 11 Created by Olga Owner 1 0 Gaming Music", text(first, R.id.world_name) + " " + text(first, R.id.world_created_by)
                + " " + text(first, R.id.noOfUsers) + " " + text(first, R.id.noOfRiffs) + " " + text(first, R.id.tvTag1) + " " + text(first, R.id.tvTag2));
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearSuggestedWorld).getVisibility());
        assertEquals(5, discover.suggestedAdapter.getCount());

        RecyclerView list = home.findViewById(R.id.listViewWorld);
        scrolled(list, 300);
        // Scrolling down by 300 slides the action menu out with a positive translation, and
        // scrolling back returns it to exactly 0.
        assertTrue(home.actionMenu.getTranslationY() > 0);
        scrolled(list, -300);
        assertEquals(0, home.actionMenu.getTranslationY(), 0);
        // Binding row 9, the last of the first page, makes the list load its next page.
        row(list, 9);
        waitFor(() -> discover.worldAdapter.getItemCount() > 10);
        assertEquals("Discover 1", discover(home).get(10));
        World opened = JsonUtils.fromJson(world(owner, "Discover opened").toString(), World.class); // not in the list
        // After the result for request code 101 carrying a world that was not listed, the list
        // again holds ten rows with that world first.
        discover.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("world", opened));
        waitFor(() -> discover.worldAdapter.getItemCount() == 10 && discover(home).get(0).equals("Discover opened"));

        world(owner, "Discover new");
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, as a pull gesture would call it.
        java.lang.reflect.Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        waitFor(() -> discover.worldAdapter.getItemCount() == 10 && discover(home).get(0).equals("Discover new"));
        // The remade view shows the same first row, so the refreshed list survives the view being
        // rebuilt.
        assertEquals("Discover new", text(row(remade(home, discover).findViewById(R.id.listViewWorld), 0), R.id.world_name));
    }

    @Test
    public void myWorldsListsOwnedAndJoinedWorldsWithTheirLatestRiffstream() throws Exception {
        Backend.Account me = Backend.account("Meg", "Mine");
        HomeScreen home = home(me);
        tab(home, 1);
        // The empty-state text shows while the account owns and has joined no worlds.
        waitFor(() -> home.findViewById(R.id.tvNoWorlds).getVisibility() == View.VISIBLE);

        Backend.Account other = Backend.account("Ola", "Other");
        String joined = world(other, "Joined world").get("id").getAsString();
        // The joined world gets one question from its owner, which later appears as its latest
        // riffstream.
        Backend.call(other, "POST", "/api/question/create", "questionText", "Who plays?", "tags", "[\"Gaming\"]", "worldId", joined);
        Backend.call(me, "POST", "/api/world/join", "worldId", joined);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // The own world uses a 30x30 PNG uploaded through the cloudinary client, and its public_id
        // is stored as the imageFile.
        Backend.call(me, "POST", "/api/world/create", "name", "Own world", "description", "Mine", "tags", "[\"Gaming\"]",
                "imageFile", (String) BrivatoApplication.cloudinary.uploader().upload(png.toByteArray(), ObjectUtils.emptyMap()).get("public_id"));
        // Switching away and back reloads My worlds so that both new worlds appear.
        tab(home, 0);
        tab(home, 1);
        RecyclerView list = home.findViewById(R.id.listViewMyWorld);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.tvNoWorlds).getVisibility());
        // The own world is listed first and the joined world second, with its latest question and
        // the question's author.
        assertEquals("Own world", text(row(list, 0), R.id.world_name));
        assertEquals("Joined world", text(row(list, 1), R.id.world_name));
        assertEquals("Who plays?", text(row(list, 1), R.id.tvQuestion));
        assertEquals("Ola Other", text(row(list, 1), R.id.tvProfileName));
        ImageView picture = row(list, 0).findViewById(R.id.ivWorldProfileImage); // of a world with no riffstream yet
        waitFor(() -> {
            // Each pass draws the view so the loaded image is set and rendered. The wait ends when
            // the drawable's intrinsic width equals the 30-pixel upload.
            picture.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
            return picture.getDrawable().getIntrinsicWidth() == 30;
        });
        row(list, 1).findViewById(R.id.ivWorldProfileImage).performClick();
        IntentForResult profile = shadowOf(home).getNextStartedActivityForResult();
        // Tapping a row's picture opens WorldProfile with request code 666.
        assertEquals("WorldProfile 666", profile.intent.getComponent().getClassName().substring(20) + " " + profile.requestCode);
        View remade = remade(home, ((WorldFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeContent)).myFragment);
        assertEquals("Own world", text(row(remade.findViewById(R.id.listViewMyWorld), 0), R.id.world_name));
    }

    @Test
    public void searchSearchesTheCurrentTabAndTheQueryStaysAcrossTabs() throws Exception {
        // A key unique to each run keeps worlds left by earlier runs out of the search results.
        String key = "Qz" + System.nanoTime();
        Backend.Account me = Backend.account("Sue", "Search");
        Backend.Account other = Backend.account("Ola", "Other");
        world(other, key + " open");
        world(other, "Plain open");
        world(me, key + " mine");
        world(me, "Plain mine");
        HomeScreen home = home(me);
        search(home).setQuery(key, true);
        waitFor(() -> discover(home).equals(List.of(key + " open")));
        // While a search is active, Discover lists only the match and hides the suggestions.
        assertEquals(View.GONE, home.findViewById(R.id.linearSuggestedWorld).getVisibility());

        tab(home, 1);
        RecyclerView my = home.findViewById(R.id.listViewMyWorld);
        // The query carries over to the other tab, where only the account's own matching world is
        // listed.
        waitFor(() -> my.getAdapter().getItemCount() == 1);
        assertEquals(key + " mine", text(row(my, 0), R.id.world_name));

        // Clearing the query restores the full lists on both tabs.
        search(home).setQuery("", false);
        waitFor(() -> my.getAdapter().getItemCount() == 2);
        tab(home, 0);
        waitFor(() -> discover(home).contains("Plain open") && discover(home).contains(key + " open"));
    }

    @Test
    public void searchReachesTheShownTabOnceHomeIsRecreated() throws Exception {
        String key = "Qz" + System.nanoTime();
        world(Backend.account("Ola", "Other"), key + " open");
        signIn(Backend.account("Sue", "Search"));
        // recreate() replaces the activity before the search, so the query must reach the tab
        // fragment of the new instance.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().recreate().get();
        waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        search(home).setQuery(key, true);
        waitFor(() -> discover(home).equals(List.of(key + " open")));
    }

    @Test
    public void aNewSearchOrARefreshDropsTheAnswersStillComingForTheOldList() throws Exception {
        String key = "Qs" + System.nanoTime();
        Backend.Account me = Backend.account("Stu", "Stale");
        // Twelve own worlds give My worlds a second page, so the next-page request from row 9 is
        // still open when the refresh starts.
        for (int i = 0; i < 12; i++) {
            world(me, key + " " + i);
        }
        Backend.Account other = Backend.account("Ola", "Other");
        world(other, key + " o1");
        world(other, key + " o2");
        HomeScreen home = home(me);
        tab(home, 1);
        RecyclerView my = home.findViewById(R.id.listViewMyWorld);
        waitFor(() -> my.getAdapter().getItemCount() == 10);
        row(my, 9); // asks for the next page; a pull-to-refresh comes before it
        ((WorldFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeContent)).myFragment.onRefresh();
        waitFor(() -> my.getAdapter().getItemCount() >= 10);
        // The sleep and the idle give the old next-page answer time to arrive. A count of exactly
        // ten shows it was dropped rather than appended.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, my.getAdapter().getItemCount());

        search(home).setQuery(key, true);
        // Two searches are sent back to back, and only the second may show. key + " 1" matches the
        // worlds ending in 1, 10 and 11, so there are three rows, and row 0 is the newest, key + "
        // 11".
        search(home).setQuery(key + " 1", true);
        waitFor(() -> my.getAdapter().getItemCount() >= 3);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, my.getAdapter().getItemCount());
        assertEquals(key + " 11", text(row(my, 0), R.id.world_name));

        tab(home, 0);
        search(home).setQuery(key, true);
        search(home).setQuery(key + " o1", true);
        waitFor(() -> discover(home).contains(key + " o1"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // On Discover the same race leaves only the o1 world, not both of the other account's
        // matches.
        assertEquals(List.of(key + " o1"), discover(home));
    }

    @Test
    public void joinFromARowOrACardLeavesDiscoverAndAFailureRestoresTheButton() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        String gone = world(owner, "Gone soon").get("id").getAsString();
        world(owner, "Card world");
        world(owner, "Card world 2");
        world(owner, "Row world");
        HomeScreen home = home(Backend.account("Jo", "Joiner"));
        DiscoverWorld discover = home.getDiscoverWorld();
        View list = home.findViewById(R.id.listViewWorld);
        // The newest world, "Row world", is row 0. Its World object is kept to check that
        // memberList grows to two, owner plus joiner, after the join.
        World joined = discover.worldAdapter.worlds.get(0);
        row(list, 0).findViewById(R.id.join).performClick();
        waitFor(() -> !discover(home).contains("Row world"));
        assertEquals(home.getString(R.string.success_join_world), ShadowToast.getTextOfLatestToast());
        assertTrue(DatabaseHelper.getInstance(home).hasWorld(joined.id));
        assertEquals(2, joined.memberList.size());
        assertFalse(names(discover.suggestedAdapter.worlds).contains("Row world"));

        ViewGroup cards = home.findViewById(R.id.vpSuggestedWorlds);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Both card joins are pressed before either answer arrives, and both worlds must still
            // leave Discover and the suggestions.
            if (text(cards.getChildAt(i), R.id.world_name).startsWith("Card world")) { // both, before either answer
                cards.getChildAt(i).findViewById(R.id.join).performClick();
            }
        }
        waitFor(() -> !discover(home).contains("Card world") && !discover(home).contains("Card world 2"));
        assertFalse(names(discover.suggestedAdapter.worlds).contains("Card world"));
        assertFalse(names(discover.suggestedAdapter.worlds).contains("Card world 2"));

        // Deleting "Gone soon", the oldest world and now the only one left in row 0, makes the
        // next join fail. The failure toast shows and the join button becomes visible again.
        Backend.call(owner, "POST", "/api/world/delete", "worldId", gone);
        row(list, 0).findViewById(R.id.join).performClick();
        waitFor(() -> home.getString(R.string.failed_join_world).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.join).getVisibility());
    }
}
