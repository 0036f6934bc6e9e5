package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivato.fragments.DiscoverWorld;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.World;
import com.brivato.screens.AskQuestion;
import com.brivato.screens.BlockedUsersActivity;
import com.brivato.screens.CreateWorld;
import com.brivato.screens.ExploreTags;
import com.brivato.screens.HelpScreenFragmentActivity;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MyProfile;
import com.brivato.screens.NotificationActivity;
import com.brivato.screens.SignIn;
import com.brivato.screens.TncPrivacy;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Home: the side menu and action menu, Discover, My worlds, search and join. */
public class HomeWorldsTest extends AppTestCase {

    static JsonObject world(Backend.Account owner, String name) throws Exception {
        return Backend.call(owner, "POST", "/api/world/create", "name", name, "description", "About " + name,
                "imageFile", "", "tags", "[\"Gaming\",\"Music\"]").getAsJsonObject("data");
    }

    static HomeScreen home(Backend.Account user) {
        signIn(user);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return home;
    }

    static RecyclerView laidOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (RecyclerView) list;
    }

    /** The world names the list's rows show. */
    static List<String> names(View list) {
        RecyclerView recycler = laidOut(list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            laidOut(recycler);
            names.add(((TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.world_name)).getText().toString());
        }
        return names;
    }

    static List<String> discover(HomeScreen home) {
        return names(home.getDiscoverWorld().worldAdapter.worlds);
    }

    static List<String> names(List<World> worlds) {
        List<String> names = new ArrayList<String>();
        for (World world : worlds) {
            names.add(world.name);
        }
        return names;
    }

    /** The suggested card that shows the world. */
    static View card(HomeScreen home, String name) {
        ViewGroup cards = home.findViewById(R.id.vpSuggestedWorlds);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (name.equals(((TextView) cards.getChildAt(i).findViewById(R.id.world_name)).getText().toString())) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + name);
    }

    static void tab(HomeScreen home, int index) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(index).performClick();
    }

    static SearchView search(HomeScreen home) {
        return (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    static void refreshing(View layout) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void sideMenuAndActionMenuOpenTheirScreens() throws Exception {
        HomeScreen home = home(Backend.account("Sam", "Menu"));
        ListView menu = home.findViewById(R.id.lvMenu);
        assertEquals("Sam Menu", ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.tvMenuName)).getText().toString());
        Class<?>[] screens = {MyProfile.class, NotificationActivity.class, ExploreTags.class, BlockedUsersActivity.class,
                HelpScreenFragmentActivity.class, TncPrivacy.class, TncPrivacy.class};
        int[] codes = {222, -1, 444, 555, -1, -1, -1};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(codes[i], started.requestCode);
            if (i >= 5) {
                assertEquals(i == 5, started.intent.getBooleanExtra("Terms", false));
            }
        }
        home.findViewById(R.id.fabCreateWorld).performClick();
        IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CreateWorld.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(1000, create.requestCode);
        home.findViewById(R.id.fabAsk).performClick();
        IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AskQuestion.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(555, ask.requestCode);

        menu.performItemClick(null, 7, 7);
        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", UserPreferences.getInstance(home).getAccessToken());
    }

    @Test
    public void discoverShowsSuggestionsAndAllWorldsTenAtATimeAndRefreshes() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        for (int i = 0; i < 12; i++) {
            world(owner, "Discover " + i);
        }
        HomeScreen home = home(Backend.account("Dan", "Discover"));
        DiscoverWorld discover = home.getDiscoverWorld();
        assertEquals(10, discover.worldAdapter.getItemCount());
        assertEquals("Discover 11", discover.worldAdapter.worlds.get(0).name);
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearSuggestedWorld).getVisibility());
        assertEquals(5, discover.suggestedAdapter.getCount());

        RecyclerView list = laidOut(home.findViewById(R.id.listViewWorld));
        list.scrollToPosition(9);
        laidOut(list);
        waitFor(() -> discover.worldAdapter.getItemCount() > 10);
        assertEquals("Discover 1", discover.worldAdapter.worlds.get(10).name);

        world(owner, "Discover new");
        refreshing(home.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> discover.worldAdapter.getItemCount() == 10 && discover(home).get(0).equals("Discover new"));
    }

    @Test
    public void myWorldsListsOwnedAndJoinedWorldsWithTheirLatestRiffstream() throws Exception {
        Backend.Account me = Backend.account("Meg", "Mine");
        HomeScreen home = home(me);
        tab(home, 1);
        waitFor(() -> home.findViewById(R.id.tvNoWorlds).getVisibility() == View.VISIBLE);

        Backend.Account other = Backend.account("Ola", "Other");
        JsonObject joined = world(other, "Joined world");
        Backend.call(other, "POST", "/api/question/create", "questionText", "Who plays?", "tags", "[\"Gaming\"]",
                "worldId", joined.get("id").getAsString());
        Backend.call(me, "POST", "/api/world/join", "worldId", joined.get("id").getAsString());
        world(me, "Own world");
        tab(home, 0);
        tab(home, 1);
        RecyclerView list = home.findViewById(R.id.listViewMyWorld);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.tvNoWorlds).getVisibility());
        assertEquals(List.of("Own world", "Joined world"), names(list));
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Who plays?", ((TextView) row.findViewById(R.id.tvQuestion)).getText().toString());
        assertEquals("Ola Other", ((TextView) row.findViewById(R.id.tvProfileName)).getText().toString());
    }

    @Test
    public void searchSearchesTheCurrentTabAndTheQueryStaysAcrossTabs() throws Exception {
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

        tab(home, 1);
        RecyclerView my = home.findViewById(R.id.listViewMyWorld);
        waitFor(() -> my.getAdapter().getItemCount() == 1);
        assertEquals(List.of(key + " mine"), names(my));

        search(home).setQuery("", false);
        waitFor(() -> my.getAdapter().getItemCount() == 2);
        tab(home, 0);
        waitFor(() -> discover(home).contains("Plain open") && discover(home).contains(key + " open"));
    }

    @Test
    public void joinFromARowOrACardLeavesDiscoverAndAFailureRestoresTheButton() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        JsonObject gone = world(owner, "Gone soon");
        world(owner, "Card world");
        world(owner, "Row world");
        HomeScreen home = home(Backend.account("Jo", "Joiner"));
        DiscoverWorld discover = home.getDiscoverWorld();
        RecyclerView list = laidOut(home.findViewById(R.id.listViewWorld));
        World row = discover.worldAdapter.worlds.get(0);
        assertEquals("Row world", row.name);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.join).performClick();
        waitFor(() -> !discover(home).contains("Row world"));
        assertEquals(home.getString(R.string.success_join_world), ShadowToast.getTextOfLatestToast());
        assertTrue(DatabaseHelper.getInstance(home).hasWorld(row.id));
        assertEquals(2, row.memberList.size());

        View card = card(home, "Card world");
        card.findViewById(R.id.join).performClick();
        waitFor(() -> !discover(home).contains("Card world"));
        assertFalse(discover.suggestedAdapter.worlds.toString(), names(discover.suggestedAdapter.worlds).contains("Card world"));

        Backend.call(owner, "POST", "/api/world/delete", "worldId", gone.get("id").getAsString());
        View join = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.join);
        join.performClick();
        waitFor(() -> home.getString(R.string.failed_join_world).equals(ShadowToast.getTextOfLatestToast()));
        laidOut(list);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.join).getVisibility());
    }
}
