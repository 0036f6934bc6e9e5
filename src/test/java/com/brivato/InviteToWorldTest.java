/*
 * Tests the world invitation screen and the share screen against a live backend, driving each
 * activity under Robolectric. Each test creates accounts whose last name is this instance's family
 * string, builds a world on the server, then opens InviteToWorldActivity or ShareActivity with
 * that world as an extra. The helpers chain together: world() sets up the server state, search()
 * types the family name so the user search lists only this test's accounts, click() picks a result
 * by account id, and invitedIds() reads the invite list back from the server. The assertions cover
 * toasts, the members list adapter, the next started intent and whether the screen finishes.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.brivato.helpers.JsonUtils;
import com.brivato.model.UserData;
import com.brivato.model.World;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.InviteToWorldActivity;
import com.brivato.screens.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Inviting to a world (InviteToWorldActivity) and sharing it (ShareActivity). */
public class InviteToWorldTest extends AppTestCase {

    /**
     * The nanoTime suffix makes the last name unique for each test instance, since JUnit builds a
     * new instance per test method. That way the search matches only accounts this test created,
     * and the expected result counts hold whatever else the backend stores.
     */
    private final String family = "K" + System.nanoTime();

    /** A world of owner with the members and the invited (accounts of this test's family name). */
    private World world(Backend.Account owner, Backend.Account[] members, Backend.Account invited) throws Exception {
        // The create response carries the new world's id under data.id. The name Chess is what the
        // share text is later matched against.
        String id = Backend.call(owner, "POST", "/api/world/create", "name", "Chess", "description", "Openings",
                "tags", "[\"Art\"]").getAsJsonObject("data").get("id").getAsString();
        // Each member joins with its own account, so it becomes a member. The invited account only
        // goes through addUsers, which leaves it pending.
        for (Backend.Account member : members) {
            Backend.call(member, "POST", "/api/world/join", "worldId", id);
        }
        // The World is parsed from the users call's response, so the object passed in the intent
        // already reflects the joins and the invite.
        return JsonUtils.fromJson(Backend.call(owner, "POST", "/api/world/users", "worldId", id,
                "addUsers", "[\"" + invited.email + "\"]", "removeUsers", "[]").get("data").toString(), World.class);
    }

    /** Types the family name in the search field; the popup of results once they are in. */
    private ListPopupWindow search(Activity screen, int results) {
        ((EditText) screen.findViewById(R.id.etSearchUser)).setText(family);
        // The popup is read by reflection, so this string must match the activity's field name.
        ListPopupWindow popup = ReflectionHelpers.getField(screen, "searchPopup");
        // The counts callers pass are one below the accounts made with this family name. The first
        // test makes four accounts and expects 3 results; the second makes five and expects 4.
        waitFor(() -> popup.getListView() != null && popup.getListView().getCount() == results);
        return popup;
    }

    /**
     * Every row whose UserData id equals the account id is clicked. If no row matches, nothing
     * happens, and only the caller's later assertion notices.
     */
    private static void click(ListPopupWindow popup, Backend.Account account) {
        ListAdapter results = popup.getListView().getAdapter();
        for (int i = 0; i < results.getCount(); i++) {
            if (((UserData) results.getItem(i)).id.equals(account.id)) {
                popup.performItemClick(i);
            }
        }
    }

    /**
     * Returns memberInviteList as raw JSON text, so callers test membership with a substring check
     * on the id.
     */
    private String invitedIds(Backend.Account account, World world) throws Exception {
        return Backend.call(account, "GET", "/api/world?worldId=" + world.id).getAsJsonObject("data")
                .get("memberInviteList").toString();
    }

    @Test
    public void invitesAFoundUserThenSkipsToShare() throws Exception {
        Backend.Account owner = Backend.account("Ada", family);
        Backend.Account invited = Backend.account("Cy", family);
        Backend.Account newcomer = Backend.account("Dee", family);
        World world = world(owner, new Backend.Account[]{Backend.account("Bob", family)}, invited);
        signIn(owner);
        InviteToWorldActivity screen = Robolectric.buildActivity(InviteToWorldActivity.class,
                new Intent().putExtra("world", world).putExtra("isEdit", false)).setup().get();
        ListView rows = screen.findViewById(R.id.lvWorldUsers);
        // Three rows for the three accounts tied to the world; row 0 carries the Pending status.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Pending", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.inviteWorldStatus)).getText());

        // The newcomer is neither a member nor invited, so the click is accepted: the inviting
        // toast shows and the user is inserted at position 0, making 4 rows.
        click(search(screen, 3), newcomer);
        assertEquals(screen.getString(R.string.inviting_user), ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals(newcomer.id, ((UserData) rows.getAdapter().getItem(0)).id);
        // The list changes on screen before the server is known to hold the invite, so the owner's
        // view is checked until it does. Exceptions inside the lambda are rethrown as
        // AssertionError because the condition cannot throw checked ones.
        waitFor(() -> {
            try {
                return invitedIds(owner, world).contains(newcomer.id);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Skip must start ShareActivity with the same world and finish this screen.
        shadowOf(screen).clickMenuItem(R.id.skip);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(world.id, ((World) share.getSerializableExtra("world")).id);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theOwnerMembersAndTheInvitedAreRefusedAndBackAfterAnInviteReturnsOk() throws Exception {
        Backend.Account owner = Backend.account("Ada", family);
        Backend.Account member = Backend.account("Bob", family);
        Backend.Account otherMember = Backend.account("Eve", family);
        Backend.Account invited = Backend.account("Cy", family);
        Backend.Account newcomer = Backend.account("Dee", family);
        World world = world(owner, new Backend.Account[]{member, otherMember}, invited);
        // Signed in as an ordinary member, in edit mode; the search lists 4 of the 5 family
        // accounts.
        signIn(member);
        InviteToWorldActivity screen = Robolectric.buildActivity(InviteToWorldActivity.class,
                new Intent().putExtra("world", world).putExtra("isEdit", true)).setup().get();
        ListPopupWindow popup = search(screen, 4);
        // The owner, a fellow member and the already invited account are each refused. The toast
        // is reset first so each assertion sees that click's toast and not a leftover one.
        for (Backend.Account refused : new Backend.Account[]{owner, otherMember, invited}) {
            ShadowToast.reset();
            click(popup, refused);
            assertEquals(screen.getString(R.string.not_inviting_user), ShadowToast.getTextOfLatestToast());
        }
        ListView rows = screen.findViewById(R.id.lvWorldUsers);
        // The refused clicks left the four rows unchanged.
        assertEquals(4, rows.getAdapter().getCount());

        click(popup, newcomer);
        assertEquals(5, rows.getAdapter().getCount());
        // After an accepted invite, pressing back reports RESULT_OK to the caller.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Built without a world extra, the screen refuses even the newcomer, who was accepted
        // above.
        InviteToWorldActivity noWorld = Robolectric.buildActivity(InviteToWorldActivity.class).setup().get();
        ShadowToast.reset();
        click(search(noWorld, 4), newcomer);
        assertEquals(screen.getString(R.string.not_inviting_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheWorldLinkThroughTheChooserThenGoesHome() throws Exception {
        Backend.Account owner = Backend.account("Ada", family);
        World world = world(owner, new Backend.Account[0], Backend.account("Cy", family));
        signIn(owner);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("world", world)).setup().get();
        screen.findViewById(R.id.bShareWorld).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must name the world and end with a link on the app's link domain whose last
        // segment is word characters. The text is the assertion message, so a mismatch prints it.
        assertTrue(text, text.matches("Hi! Join my world 'Chess':\nhttps://brivato\\.app\\.link/\\w+"));

        // A RESULT_OK from the chooser sends the user to HomeScreen and finishes the share screen.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
