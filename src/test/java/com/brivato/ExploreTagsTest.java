/*
 * Exercises the tag-picking screen, opened from the home side menu or directly. The screen draws
 * the server's tags as toggleable views inside a flow container, and its show-riffstreams button
 * stores the selected tags as the account's interests. Tests read selection state from those
 * views, confirm it against the backend's /api/tags answer, and feed the screen's result back to
 * home to see the suggested worlds change.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivato.screens.ExploreTags;
import com.brivato.screens.HomeScreen;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ExploreTagsTest extends AppTestCase {

    /** The screen once the server's tags are drawn (the database starts empty). */
    private static ExploreTags open(Intent intent) {
        // The flow container starts empty and fills once the tag request answers, so a first child
        // means the screen is ready to use.
        ExploreTags screen = Robolectric.buildActivity(ExploreTags.class, intent).setup().get();
        ViewGroup flow = screen.findViewById(R.id.tagview);
        waitFor(() -> flow.getChildCount() > 0);
        return screen;
    }

    private static TextView tag(ExploreTags screen, String name) {
        ViewGroup flow = screen.findViewById(R.id.tagview);
        // Searches by exact, case-sensitive text. It returns null when no view matches, so calling
        // isSelected on a missing tag throws NullPointerException.
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (((TextView) flow.getChildAt(i)).getText().toString().equals(name)) {
                return (TextView) flow.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the server holds the tag as one of the account's interests. */
    private static boolean interested(Backend.Account account, String name) throws Exception {
        for (JsonElement tag : Backend.call(account, "GET", "/api/tags").getAsJsonArray("tags")) {
            if (tag.getAsJsonObject().get("name").getAsString().equals(name)) {
                return tag.getAsJsonObject().get("preferred").getAsBoolean();
            }
        }
        // A tag the server does not list fails the test with its name, instead of being read as
        // not preferred.
        throw new AssertionError(name);
    }

    @Test
    public void tagsOpenFromTheSideMenuShowTheUsersPicksAndShowRiffstreamsSendsTheToggledOnesWhoseWorldsLeadTheSuggestions() throws Exception {
        Backend.Account owner = Backend.account("Olga", "Owner");
        Backend.call(owner, "POST", "/api/world/create", "name", "Cradle", "description", "Babies",
                "imageFile", "", "tags", "[\"Parenting\"]");
        // Five newer worlds by the same owner follow Cradle, the only Parenting world. The wait
        // below confirms that Cradle is absent from the suggestions while Art is Bob's only
        // interest.
        for (int i = 0; i < 5; i++) {
            HomeWorldsTest.world(owner, "Newer " + i);
        }
        Backend.Account bob = Backend.account("Bob", "Ray");
        Backend.call(bob, "POST", "/api/tags/interested", "tags", "[\"Art\"]");
        signIn(bob);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ListView menu = home.findViewById(R.id.lvMenu);
        // Position 2 of the side menu is the tags entry, which the next assertion checks by class
        // name.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ExploreTags.class.getName(), opened.intent.getComponent().getClassName());

        ExploreTags screen = open(opened.intent);
        assertTrue(tag(screen, "Art").isSelected());
        assertFalse(tag(screen, "Parenting").isSelected());
        waitFor(() -> !HomeWorldsTest.names(home.getDiscoverWorld().suggestedAdapter.worlds).contains("Cradle"));
        // Each click toggles a tag, so Art turns off and Parenting turns on.
        tag(screen, "Art").performClick();
        tag(screen, "Parenting").performClick();
        assertFalse(tag(screen, "Art").isSelected());
        assertTrue(tag(screen, "Parenting").isSelected());
        screen.findViewById(R.id.bShowRiffStream).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The backend now stores only Parenting as preferred, which shows the button sent the
        // toggled selection.
        assertFalse(interested(bob, "Art"));
        assertTrue(interested(bob, "Parenting"));
        // The result is handed to home by hand because the two activities are built separately.
        // Only then do the suggestions reload with Cradle first.
        shadowOf(home).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor(() -> home.getDiscoverWorld().suggestedAdapter.worlds.get(0).name.equals("Cradle"));
    }

    @Test
    public void searchFiltersInAnyCaseKeepsPicksAndClearSelectionsUnselectsThemAll() throws Exception {
        Backend.Account bob = Backend.account("Bob", "Ray");
        Backend.call(bob, "POST", "/api/tags/interested", "tags", "[\"Art\",\"Music\"]");
        signIn(bob);
        ExploreTags screen = open(new Intent());
        MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("mus", false);
        ViewGroup flow = screen.findViewById(R.id.tagview);
        for (int i = 0; i < flow.getChildCount(); i++) {
            assertTrue(((TextView) flow.getChildAt(i)).getText().toString().toLowerCase().contains("mus"));
        }
        assertTrue(tag(screen, "Music").isSelected());

        // Collapsing the search brings back the full list, and the picks made before the search
        // stay selected.
        search.collapseActionView();
        assertTrue(tag(screen, "Art").isSelected());
        // Clear Selections unselects every tag, including Music, which was picked while the search
        // was open.
        screen.findViewById(R.id.bClearSelections).performClick();
        assertFalse(tag(screen, "Art").isSelected());
        assertFalse(tag(screen, "Music").isSelected());
    }
}
