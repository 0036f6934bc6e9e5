/*
 * Tests MyProfile in its own-profile and other-user modes, blocking and unblocking from its
 * toolbar, and BlockedUsersActivity. Server state is made through Backend before signing in.
 * Screens are opened either from HomeScreen's side menu, where row 0 leads to the profile and row
 * 3 to blocked users, or from hand-built intents. In MyProfile's ViewPager, tab 0 lists the user's
 * own questions, tab 1 the ones they riffed, and tab 2 their likes. list() lays a tab's
 * RecyclerView out so row() can reach view holders; count() and loading() read its adapter and
 * swipe-refresh state.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivato.model.UserData;
import com.brivato.screens.BlockedUsersActivity;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MyProfile;
import com.brivato.screens.RiffItRecord;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My profile, another user's profile, block and unblock, blocked users. */
public class ProfileTest extends AppTestCase {

    /**
     * Creates a Gaming question as the given account and returns its id.
     */
    private static String ask(Backend.Account account, String text) throws Exception {
        return Backend.call(account, "POST", "/api/question/create", "questionText", text, "tags", "[\"Gaming\"]")
                .getAsJsonObject("data").get("id").getAsString();
    }

    /** The screen a side menu row of HomeScreen starts. */
    private static Intent fromSideMenu(int row) {
        // A fresh HomeScreen is built on each call. The row index is passed as both position and
        // id, and the started intent is read as one started for result.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ((ListView) home.findViewById(R.id.lvMenu)).performItemClick(null, row, row);
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    private static MyProfile open(Intent intent) {
        return Robolectric.buildActivity(MyProfile.class, intent).setup().get();
    }

    private static Intent profileOf(Backend.Account account) {
        // me=false plus an askedBy UserData built from the account opens the profile in other-user
        // mode.
        return new Intent().putExtra("me", false)
                .putExtra("askedBy", new UserData(account.id, account.fName, account.lName, account.email, ""));
    }

    /** A tab's list, laid out. */
    private static RecyclerView list(MyProfile screen, int tab) {
        // The tab's page is taken as the pager's child at that index, then its list is found
        // inside it.
        RecyclerView list = ((ViewPager) screen.findViewById(R.id.pager)).getChildAt(tab).findViewById(R.id.lvQuestions);
        // Measuring and laying out creates the view holders that row() and the avatar clicks need.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String row(MyProfile screen, int tab, int position) {
        return ((TextView) list(screen, tab).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvQuestion)).getText().toString();
    }

    private static int count(MyProfile screen, int tab) {
        return list(screen, tab).getAdapter().getItemCount();
    }

    private static boolean loading(MyProfile screen, int tab) {
        return ((SwipeRefreshLayout) ((ViewPager) screen.findViewById(R.id.pager)).getChildAt(tab).findViewById(R.id.swipeRefreshLayout)).isRefreshing();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Button blockButton(MyProfile screen) {
        // Running pending main-looper tasks first means a toolbar menu rebuilt after a block or
        // unblock is the one read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_block_unblock).getActionView().findViewById(R.id.bBlockUnblock);
    }

    private static void clickAndConfirm(View button) {
        button.performClick();
        // Confirms through the dialog's positive button, which is what sends the block or unblock
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myProfileShowsMyRiffstreamsRiffsAndLikesTenAtATime() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        Backend.Account other = Backend.account("Grace", "Hopper");
        // Twelve questions is more than one page of 10. Newest first puts "Mine 12" at position 0
        // and "Mine 1" at position 11 once all are loaded.
        for (int i = 1; i <= 12; i++) {
            ask(me, "Mine " + i);
        }
        String graces = ask(other, "Grace asks");
        // Riffing the other account's question with a 200-byte body puts it in tab 1.
        Backend.riff(me, graces, new byte[200]);
        signIn(me);
        MyProfile screen = open(fromSideMenu(0));
        assertEquals("Ada Lovelace", text(screen, R.id.my_profile_name));
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals(screen.getString(R.string.profile_my_likes), pager.getAdapter().getPageTitle(2));
        waitFor(() -> count(screen, 0) == 10 && count(screen, 1) == 1);
        assertEquals("Mine 12", row(screen, 0, 0));
        assertEquals("Grace asks", row(screen, 1, 0));
        // Scrolling to the bottom loads the second page, bringing the count to 12.
        list(screen, 0).scrollBy(0, 5000);
        waitFor(() -> count(screen, 0) == 12);
        // The second scroll lays out position 11 so its holder exists for row().
        list(screen, 0).scrollBy(0, 5000);
        assertEquals("Mine 1", row(screen, 0, 11));

        // A tab refreshes when selected; results 1000 and 111 refresh the current one.
        waitFor(() -> !loading(screen, 2));
        // The like is made after the likes tab has loaded, so the tab still shows 0 until
        // selecting it refreshes.
        Backend.call(me, "POST", "/api/question/like", "questionId", graces);
        assertEquals(0, count(screen, 2));
        pager.setCurrentItem(2);
        waitFor(() -> count(screen, 2) == 1);
        // With request 1000 the server is first set to unliked and 0 rows are expected; with 111
        // it is liked again and 1 is expected. The started HomeScreen intent matters only for its
        // request code.
        for (int request : new int[]{1000, 111}) {
            Backend.call(me, "POST", "/api/question/" + (request == 1000 ? "unlike" : "like"), "questionId", graces);
            Intent started = new Intent(screen, HomeScreen.class);
            screen.startActivityForResult(started, request);
            shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
            waitFor(() -> !loading(screen, 2) && count(screen, 2) == (request == 1000 ? 0 : 1));
        }
    }

    @Test
    public void anAvatarOpensThatUsersProfileAndOnesOwnOpensAsOwn() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        Backend.Account other = Backend.account("Grace", "Hopper");
        ask(me, "Mine");
        String graces = ask(other, "Grace asks");
        Backend.call(me, "POST", "/api/question/like", "questionId", graces);
        signIn(me);
        // An intent with no extras opens the signed-in user's own profile.
        MyProfile mine = open(new Intent());
        waitFor(() -> count(mine, 2) == 1 && count(mine, 0) == 1);
        // The avatar on the liked row opens the other user's profile for result.
        list(mine, 2).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivProfileImage).performClick();
        MyProfile theirs = open(shadowOf(mine).getNextStartedActivityForResult().intent);
        assertEquals(theirs.getString(R.string.RiffProfile_name), ((Toolbar) theirs.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Grace Hopper", text(theirs, R.id.my_profile_name));
        // Called only to wait until that profile's picture has loaded before the checks that
        // follow.
        ProfileEditTest.shownWidth(theirs.findViewById(R.id.ivProfileImage));
        assertEquals(theirs.getString(R.string.block), blockButton(theirs).getText().toString());
        waitFor(() -> count(theirs, 0) == 1);
        assertEquals("Grace asks", row(theirs, 0, 0));

        // The riff button's permission answer reaches the list through the activity.
        list(theirs, 0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearRiff).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(theirs).getLastRequestedPermission();
        // Four grants answer the riff button's request; then RiffItRecord must be started.
        theirs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0, 0});
        assertEquals(RiffItRecord.class.getName(), shadowOf(theirs).getNextStartedActivity().getComponent().getClassName());

        // The user's own avatar on tab 0 opens the profile in own mode, with the own title and an
        // edit item.
        list(mine, 0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivProfileImage).performClick();
        MyProfile own = open(shadowOf(mine).getNextStartedActivityForResult().intent);
        Toolbar toolbar = own.findViewById(R.id.toolbar);
        assertEquals(own.getString(R.string.MyProfile_name), toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_edit));
    }

    @Test
    public void blockClosesWithTheUser() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        Backend.Account other = Backend.account("Grace", "Hopper");
        signIn(me);
        MyProfile screen = open(profileOf(other));
        // A confirmed block finishes with RESULT_OK and returns the blocked user's UserData under
        // "userData".
        clickAndConfirm(blockButton(screen));
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.success_block_user), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(other.id, ((UserData) shadowOf(screen).getResultIntent().getSerializableExtra("userData")).id);
        // The server's blocked list now starts with that user.
        assertEquals(other.id, Backend.call(me, "GET", "/api/profile/blocked").getAsJsonArray("data")
                .get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void aBlockedUsersRowOpensTheProfileWhereUnblockStaysRelabelsAndTheListLosesTheUser() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        Backend.Account grace = Backend.account("Grace", "Hopper"), alan = Backend.account("Alan", "Turing");
        // Both users are blocked on the server before the list opens, so it starts with 2 rows.
        Backend.call(me, "POST", "/api/profile/block", "userIds", "[\"" + grace.id + "\",\"" + alan.id + "\"]");
        signIn(me);
        BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class, fromSideMenu(3)).setup().get();
        ListView list = screen.findViewById(R.id.lvBlockedUsers);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0's id is kept to check later that this user, and not the other, left the list.
        String unblocked = ((UserData) list.getAdapter().getItem(0)).id;
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        MyProfile profile = open(opened.intent);
        assertEquals(profile.getString(R.string.unblock), blockButton(profile).getText().toString());
        // Unblocking keeps the profile open and relabels the button from unblock to block.
        clickAndConfirm(blockButton(profile));
        waitFor(() -> profile.getString(R.string.success_unblock_user).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(profile.getString(R.string.block), blockButton(profile).getText().toString());
        assertFalse(profile.isFinishing());
        profile.onBackPressed();
        // The profile's result is passed to the list, which drops the unblocked user: 2 rows
        // become 1.
        shadowOf(screen).receiveResult(opened.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());

        waitFor(() -> list.getAdapter().getCount() == 1);
        String left = ((UserData) list.getAdapter().getItem(0)).id;
        assertNotEquals(unblocked, left);
        JsonArray blocked = Backend.call(me, "GET", "/api/profile/blocked").getAsJsonArray("data");
        assertEquals(1, blocked.size());
        assertEquals(left, blocked.get(0).getAsJsonObject().get("id").getAsString());
        // Going back from the blocked list reports RESULT_OK.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void refusedBlockAndUnblockShowTheirToastsAndStay() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        Backend.Account other = Backend.account("Grace", "Hopper");
        signIn(me);
        // isBlocked says blocked while the server has no block, so the unblock request fails and
        // the failed-unblock toast shows.
        MyProfile notBlocked = open(profileOf(other).putExtra("isBlocked", true));
        clickAndConfirm(blockButton(notBlocked));
        waitFor(() -> notBlocked.getString(R.string.failed_unblock_user).equals(ShadowToast.getTextOfLatestToast()));
        Backend.call(me, "POST", "/api/profile/block", "userIds", "[\"" + other.id + "\"]");
        // Without isBlocked the screen offers block, but the server already has the block, so it
        // fails; the screen stays open and the label stays block.
        MyProfile alreadyBlocked = open(profileOf(other));
        clickAndConfirm(blockButton(alreadyBlocked));
        waitFor(() -> alreadyBlocked.getString(R.string.failed_block_user).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(alreadyBlocked.isFinishing());
        assertEquals(alreadyBlocked.getString(R.string.block), blockButton(alreadyBlocked).getText().toString());
    }

    @Test
    public void blockedUsersListsThemOrSaysThereAreNone() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        Backend.Account other = Backend.account("Grace", "Hopper");
        signIn(me);
        Intent intent = fromSideMenu(3);
        BlockedUsersActivity none = Robolectric.buildActivity(BlockedUsersActivity.class, intent).setup().get();
        // With nothing blocked, the empty-state text is visible and the list is gone.
        waitFor(() -> none.findViewById(R.id.tvNoBlockedUsers).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.lvBlockedUsers).getVisibility());

        Backend.call(me, "POST", "/api/profile/block", "userIds", "[\"" + other.id + "\"]");
        // The same side-menu intent opens a second screen after a block is added on the server.
        BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.lvBlockedUsers);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoBlockedUsers).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        // A blocked-user row shows the full name in the inviteWorldProfileName view.
        assertEquals("Grace Hopper", ((TextView) row.findViewById(R.id.inviteWorldProfileName)).getText().toString());
        assertTrue(list.getAdapter().getCount() == 1);
    }
}
