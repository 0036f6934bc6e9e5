/*
 * Tests the notification list against a backend that creates notifications when another account
 * likes a question or invites the user to a world. It checks how HomeScreen's toolbar reflects
 * unread ones and how NotificationActivity orders, pages, refreshes, marks and opens them. list()
 * holds the test until the adapter reaches a count, then lays the RecyclerView out at 480×800 so
 * that row() can reach view holders. text() and background() read one row, and icon() reads which
 * drawable the home toolbar's notification item was made from. Newest-first ordering depends on
 * the one-second sleeps between server actions.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brivato.model.Question;
import com.brivato.model.World;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.NotificationActivity;
import com.brivato.screens.QuestionDetailActivity;
import com.brivato.screens.SingleWorldActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends AppTestCase {

    /**
     * Posts a form and returns data.id; it serves both world and question creation.
     */
    private static String create(Backend.Account account, String path, String... form) throws Exception {
        return Backend.call(account, "POST", path, form).getAsJsonObject("data").get("id").getAsString();
    }

    /**
     * A RecyclerView makes no view holders until it is measured and laid out. The count is awaited
     * first so the layout covers every row that should exist.
     */
    private static RecyclerView list(NotificationActivity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.lvNotifications);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no laid-out holder.
     * Only rows inside the 800 px height are safe here.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The cast requires the row background to be a plain ColorDrawable. The tests expect white for
     * unread rows and lgrey for opened ones.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /**
     * getCreatedFromResId gives the resource the menu icon came from, so tests can compare it with
     * the unread and plain notification drawables.
     */
    private static int icon(HomeScreen home) {
        return shadowOf(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_notifications).getIcon()).getCreatedFromResId();
    }

    @Test
    public void notificationsOpenFromHomeNewestFirstAndEachOpensItsWorldOrRiffstream() throws Exception {
        Backend.Account ann = Backend.account("Ann", "Lee"), bob = Backend.account("Bob", "Ray");
        String world = create(ann, "/api/world/create", "name", "Jazz", "description", "Standards", "imageFile", "", "tags", "[\"Music\"]");
        String question = create(bob, "/api/question/create", "questionText", "Best album?", "tags", "[\"Music\"]", "worldId", "");
        Backend.call(ann, "POST", "/api/world/users", "worldId", world, "addUsers", "[\"" + bob.email + "\"]", "removeUsers", "[]");
        // The sleep puts more than a second between the invite and the like. Newest first then
        // puts the like at row 0 and the invite at row 1.
        Thread.sleep(1100);
        Backend.call(ann, "POST", "/api/question/like", "questionId", question);
        signIn(bob);

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> home.hasUnreadNotifications);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_notifications, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, opened).setup();
        NotificationActivity screen = controller.get();
        RecyclerView list = list(screen, 2);
        // Row 0 shows the liker's full name, a status line, and the question text; the invite row
        // shows the world as name and description.
        assertEquals("Ann Lee", text(row(list, 0), R.id.text_name));
        assertEquals("Liked your Riffstream.", text(row(list, 0), R.id.text_status));
        assertEquals("Best album?", text(row(list, 0), R.id.text_question));
        assertEquals("Invited you to join a World.", text(row(list, 1), R.id.text_status));
        assertEquals("Jazz: Standards", text(row(list, 1), R.id.text_question));

        // A like opens QuestionDetailActivity with the question, and an invite opens
        // SingleWorldActivity with the world, each matched by id.
        row(list, 0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(question, ((Question) detail.getSerializableExtra("question")).id);
        row(list, 1).performClick();
        Intent worldPage = shadowOf(screen).getNextStartedActivity();
        assertEquals(SingleWorldActivity.class.getName(), worldPage.getComponent().getClassName());
        assertEquals(world, ((World) worldPage.getSerializableExtra("world")).id);
        // Pausing and resuming reloads the list; after both rows were opened, both are drawn
        // lgrey.
        controller.pause().resume();
        list = list(screen, 2);
        assertEquals(screen.getResources().getColor(R.color.lgrey), background(row(list, 0)));
        assertEquals(screen.getResources().getColor(R.color.lgrey), background(row(list, 1)));
    }

    @Test
    public void openingTheListClearsHomesUnreadIconAndUpGoesBackHome() throws Exception {
        Backend.Account ann = Backend.account("Ann", "Lee"), bob = Backend.account("Bob", "Ray");
        String question = create(bob, "/api/question/create", "questionText", "Best album?", "tags", "[\"Music\"]", "worldId", "");
        // A single like gives Bob exactly one notification.
        Backend.call(ann, "POST", "/api/question/like", "questionId", question);
        signIn(bob);
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        waitFor(() -> home.get().hasUnreadNotifications);
        assertEquals(R.drawable.ic_menu_notifications_unread, icon(home.get()));
        // Home is paused here so that the later resume makes it check again after the list was
        // viewed.
        home.pause();

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // On first display the one row is still white, even though this screen is now open.
        assertEquals(Color.WHITE, background(row(list(screen, 1), 0)));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), back.getComponent().getClassName());
        // Up finishes the list and starts HomeScreen with FLAG_ACTIVITY_SINGLE_TOP, which reuses a
        // HomeScreen already on top instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        home.resume();
        // Back on home, the unread flag clears and the icon switches to the plain drawable.
        waitFor(() -> !home.get().hasUnreadNotifications);
        assertEquals(R.drawable.ic_menu_notifications, icon(home.get()));
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullToRefreshBringsNewOnesFirst() throws Exception {
        Backend.Account ann = Backend.account("Ann", "Lee"), bob = Backend.account("Bob", "Ray");
        String question = create(bob, "/api/question/create", "questionText", "Best album?", "tags", "[\"Music\"]", "worldId", "");
        // Twelve like/unlike pairs end with 12 notifications, more than the first page holds.
        for (int i = 0; i < 12; i++) {
            Backend.call(ann, "POST", "/api/question/like", "questionId", question);
            Backend.call(ann, "POST", "/api/question/unlike", "questionId", question);
        }
        signIn(bob);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.lvNotifications);
        // The first page is accepted at 10 or more; scrolling 2000 px then reaches the end and
        // loads the rest, to 12.
        waitFor(() -> list.getAdapter().getItemCount() >= 10);
        list.scrollBy(0, 2000);
        list(screen, 12);

        // The second sleep makes the invite newer than every like, so after onRefresh it is row 0
        // of 13.
        Thread.sleep(1100);
        String world = create(ann, "/api/world/create", "name", "Jazz", "description", "Standards", "imageFile", "", "tags", "[\"Music\"]");
        Backend.call(ann, "POST", "/api/world/users", "worldId", world, "addUsers", "[\"" + bob.email + "\"]", "removeUsers", "[]");
        screen.onRefresh();
        assertEquals("Invited you to join a World.", text(row(list(screen, 13), 0), R.id.text_status));
    }

    @Test
    public void pullToRefreshWithNothingFromTheServerShowsTheStoredOnesAgain() throws Exception {
        Backend.Account ann = Backend.account("Ann", "Lee"), bob = Backend.account("Bob", "Ray");
        Backend.call(ann, "POST", "/api/question/like", "questionId", create(bob, "/api/question/create", "questionText", "Best album?", "tags", "[\"Music\"]", "worldId", ""));
        signIn(bob);
        list(Robolectric.buildActivity(NotificationActivity.class).setup().get(), 1);
        signIn(Backend.account("Cy", "Doe")); // the server has none for Cy; the database keeps Bob's one
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        screen.onRefresh();
        // The refresh indicator must stop first; otherwise the count below could be read before
        // the empty server answer has been handled.
        waitFor(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // One row remains from the stored list, though the server returned none.
        list(screen, 1);
    }
}
