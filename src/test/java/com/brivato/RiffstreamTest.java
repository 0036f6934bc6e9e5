/*
 * Tests the question ("riffstream") screens against the test backend: asking and editing on
 * AskQuestion; liking, flagging, hiding, sharing, deleting and moving from a list row; paging and
 * searching in MoveToWorld; the detail and profile screens; and what happens when input or the
 * server refuses. The static helpers make worlds and questions through Backend, open activities
 * through a full setup, and lay out a RecyclerView so that a row's views can be tapped. Row menus
 * are driven by tapping linearMore, then pick(), then confirm() for the Yes button. When a screen
 * starts another for a result, the test builds the started screen from that intent and feeds its
 * result back with receiveResult. In that way it follows each round trip in order.
 */
package com.brivato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.brivato.helpers.JsonUtils;
import com.brivato.model.Question;
import com.brivato.model.Replies;
import com.brivato.model.UserData;
import com.brivato.model.World;
import com.brivato.screens.AnswerPlayActivity;
import com.brivato.screens.AskQuestion;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MoveToWorld;
import com.brivato.screens.MyProfile;
import com.brivato.screens.QuestionDetailActivity;
import com.brivato.screens.RiffItRecord;
import com.brivato.screens.SingleWorldActivity;
import com.brivato.utils.ContactsCompletionView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Riffstreams: ask, edit, like, flag, hide, share, delete, move, and the detail screen. */
public class RiffstreamTest extends AppTestCase {

    /**
     * Creates a world owned by the account, with an empty imageFile and the tag Gaming, and parses
     * the "data" object of the response into the app's World model.
     */
    private static World world(Backend.Account owner, String name) throws Exception {
        JsonObject data = Backend.call(owner, "POST", "/api/world/create", "name", name, "description", "About " + name,
                "imageFile", "", "tags", "[\"Gaming\"]").getAsJsonObject("data");
        return JsonUtils.fromJson(data.toString(), World.class);
    }

    /**
     * Creates a tagged question inside the world and returns only the new question's id string.
     */
    private static String ask(Backend.Account asker, String text, World world) throws Exception {
        return Backend.call(asker, "POST", "/api/question/create", "questionText", text, "tags", "[\"Gaming\"]",
                "worldId", world.id).getAsJsonObject("data").get("id").getAsString();
    }

    /**
     * Returns the whole response, so a test can read "data" for a question that exists or
     * "errorCode" for one that is gone.
     */
    private static JsonObject question(Backend.Account viewer, String id) throws Exception {
        return Backend.call(viewer, "GET", "/api/question?questionId=" + id);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The world page, its riffstreams loaded; the list is its rvWorldQuestions. */
    private static SingleWorldActivity page(World world) {
        // The "toGetWorldFirstTime" extra is sent along with the world. The page counts as loaded
        // once its swipe refresh stops.
        SingleWorldActivity page = open(SingleWorldActivity.class, new Intent().putExtra("world", world).putExtra("toGetWorldFirstTime", true));
        SwipeRefreshLayout refresh = page.findViewById(R.id.swipeRefreshLayout);
        waitFor(() -> !refresh.isRefreshing());
        return page;
    }

    private static RecyclerView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** The list's row at the position, laid out. */
    private static View row(RecyclerView list, int position) {
        // Measuring with EXACTLY 480x800 gives every row that width, which the width checks depend
        // on, and layout binds the visible holders. A row outside the laid-out area has no holder,
        // so a far position must be scrolled to first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return BrivatoApplication.getInstance().getString(id);
    }

    /** Picks the item of the row menu that shows. */
    private static void pick(int title) {
        // Reads the latest popup, so the menu must have been opened first. The first TextView
        // whose text equals the resolved title is clicked, and a missing item throws an
        // AssertionError.
        ViewGroup items = (ViewGroup) shadowOf(BrivatoApplication.getInstance()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView && ((TextView) items.getChildAt(i)).getText().toString().equals(string(title))) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + string(title));
    }

    /** The row's menu item, then Yes in the dialog it opens. */
    private static void confirm(View row, int title) {
        // Opens the row's more menu, picks the item, then presses Yes on the latest alert dialog.
        row.findViewById(R.id.linearMore).performClick();
        pick(title);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void waitForToast(int id) {
        waitFor(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks "Gaming" from the suggestions for "Gam", then types a new tag, "Openings", and a comma. */
    private static void addTags(AskQuestion screen) {
        // The filter is rerun on every poll because the tag list loads in the background. Only
        // once it has loaded does "Gam" find exactly one suggestion.
        ContactsCompletionView tags = screen.findViewById(R.id.questionTags);
        waitFor(() -> { // the tags have loaded once "Gam" finds one
            ((Filterable) tags.getAdapter()).getFilter().filter("Gam");
            return tags.getAdapter().getCount() == 1;
        });
        tags.requestFocus();
        // Typing "Gam" and running completion turns the single suggestion into the first token,
        // Gaming.
        tags.getText().append("Gam");
        tags.performCompletion();
        waitFor(() -> tags.getObjects().size() == 1);
        // Text committed through the input connection acts as typing, and the comma closes
        // "Openings" as the second token. The counter then reads "2/…".
        InputConnection typing = tags.onCreateInputConnection(new EditorInfo());
        typing.commitText("Openings", 1);
        typing.commitText(",", 1);
        waitFor(() -> text(screen.findViewById(android.R.id.content), R.id.tagsCount).startsWith("2/"));
    }

    /**
     * Submits without waiting, so the refusal test can check the toast while the screen stays
     * open.
     */
    private static void submit(AskQuestion screen, String question) {
        ((EditText) screen.findViewById(R.id.etQuestion)).setText(question);
        screen.findViewById(R.id.btnSubmit).performClick();
    }

    /** Submits and waits for the screen to close with the riffstream. */
    private static void post(AskQuestion screen, String question) {
        // A successful submit must finish the screen with RESULT_OK. Its result intent is what the
        // tests hand back to the screen that asked.
        submit(screen, question);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void askFromAWorldPageListsTheRiffstreamThere() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        SingleWorldActivity page = page(world(me, "Chess"));
        page.findViewById(R.id.bAskInWorld).performClick();
        // The world page starts AskQuestion for a result under request code 555, and the test
        // passes the result intent back unchanged.
        IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(555, ask.requestCode);
        AskQuestion screen = open(AskQuestion.class, ask.intent);
        addTags(screen);
        post(screen, "Best opening?");
        shadowOf(page).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        RecyclerView list = list(page, R.id.rvWorldQuestions);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Best opening?", text(row(list, 0), R.id.tvQuestion));
        // The two tags are compared as a set, so either may show as tvTag1.
        assertEquals(new HashSet<>(Arrays.asList("Gaming", "Openings")),
                new HashSet<>(Arrays.asList(text(row(list, 0), R.id.tvTag1), text(row(list, 0), R.id.tvTag2))));
        assertEquals(480, row(list, 0).getWidth()); // cards fill the list
    }

    @Test
    public void editOwnRiffstreamShowsTheNewTextAndTheEditedTime() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        World chess = world(me, "Chess");
        ask(me, "Best opening?", chess);
        SingleWorldActivity page = page(chess);
        RecyclerView list = list(page, R.id.rvWorldQuestions);
        // Edit is offered in the menu of the user's own row and opens AskQuestion for a result
        // under request code 111, filled with the old text. The tag counter reads "1/…" because
        // ask() gave the question one tag.
        row(list, 0).findViewById(R.id.linearMore).performClick();
        pick(R.string.edit);
        IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(111, edit.requestCode);
        AskQuestion screen = open(AskQuestion.class, edit.intent);
        assertEquals("Best opening?", ((EditText) screen.findViewById(R.id.etQuestion)).getText().toString());
        waitFor(() -> text(screen.findViewById(android.R.id.content), R.id.tagsCount).startsWith("1/"));
        post(screen, "Best defence?");
        shadowOf(page).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Once the edit result is back, the row shows the new text and a visible timestamp
        // starting with "Edited ".
        waitFor(() -> text(row(list, 0), R.id.tvQuestion).equals("Best defence?"));
        assertTrue(text(row(list, 0), R.id.tvEditedTimeStamp).startsWith("Edited "));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvEditedTimeStamp).getVisibility());
    }

    @Test
    public void likeAndUnlikeFollowTheCountAndTapsWhilePendingSendNothing() throws Exception {
        Backend.Account asker = Backend.account("Ada", "Lovelace");
        Backend.Account me = Backend.account("Alan", "Turing");
        World chess = world(asker, "Chess");
        String id = ask(asker, "Best opening?", chess);
        signIn(me);
        RecyclerView list = list(page(chess), R.id.rvWorldQuestions);
        // Two quick taps: while the first like is pending, the progress bar shows and the second
        // tap is expected to send nothing, so the count ends at 1 and the like shows as selected.
        row(list, 0).findViewById(R.id.linearLike).performClick();
        row(list, 0).findViewById(R.id.linearLike).performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.progressBarLike).getVisibility());
        waitFor(() -> text(row(list, 0), R.id.tvLike).equals("1"));
        assertTrue(row(list, 0).findViewById(R.id.tvLike).isSelected());
        waitForToast(R.string.success_like_question);
        waitFor(() -> true); // a second like sent would now answer "You already like this"
        assertEquals(string(R.string.success_like_question), ShadowToast.getTextOfLatestToast());
        // A tap on a liked row unlikes it. The count and the selection return to 0 and off, and
        // the server agrees.
        row(list, 0).findViewById(R.id.linearLike).performClick();
        waitFor(() -> text(row(list, 0), R.id.tvLike).equals("0"));
        assertFalse(row(list, 0).findViewById(R.id.tvLike).isSelected());
        waitForToast(R.string.success_unlike_question);
        assertEquals(0, question(asker, id).getAsJsonObject("data").get("noOfLikes").getAsInt());
    }

    @Test
    public void flagOnceOnlyThenHideTakesTheRowAway() throws Exception {
        Backend.Account asker = Backend.account("Ada", "Lovelace");
        Backend.Account me = Backend.account("Alan", "Turing");
        World chess = world(asker, "Chess");
        String id = ask(asker, "Best opening?", chess);
        signIn(me);
        RecyclerView list = list(page(chess), R.id.rvWorldQuestions);
        // Flags the other account's question as inappropriate, then keeps the dialog that was
        // latest at that point.
        confirm(row(list, 0), R.string.flag_inappropriate);
        waitForToast(R.string.success_flag_question);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // A repeated flag only toasts failed_flag_repeat. The latest dialog is still the same
        // object, so no new confirm dialog opened.
        row(list, 0).findViewById(R.id.linearMore).performClick();
        pick(R.string.flag_inappropriate);
        assertEquals(string(R.string.failed_flag_repeat), ShadowToast.getTextOfLatestToast());
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        // Hide removes the row, and the server then answers 404 for the viewer.
        confirm(row(list, 0), R.string.flag_hide);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("404", question(me, id).get("errorCode").getAsString());
    }

    @Test
    public void shareOpensTheChooserWithTheTextAndTheLink() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        World chess = world(me, "Chess");
        ask(me, "Best opening?", chess);
        SingleWorldActivity page = page(chess);
        // The share tap opens a chooser around an ACTION_SEND whose text is the fixed greeting, a
        // newline and the app's short link.
        row(list(page, R.id.rvWorldQuestions), 0).findViewById(R.id.linearShare).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.matches("Hi! I wanted to share a Riffstream with you.\nhttps://brivato\\.app\\.link/\\w+"));
    }

    @Test
    public void deleteOwnRiffstreamRemovesTheRowAndFetchesTheWorldAgain() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        World chess = world(me, "Chess");
        String id = ask(me, "Best opening?", chess);
        SingleWorldActivity page = page(chess);
        RecyclerView list = list(page, R.id.rvWorldQuestions);
        // The world header counts one riffstream before the delete.
        assertEquals("1 Riffstreams", text(page.findViewById(android.R.id.content), R.id.tvSingleWorldRiffstreams));
        // After the delete confirms, the row goes, the success toast shows, and the header's count
        // falls to 0 once the world has been fetched again. The server then answers 404.
        confirm(row(list, 0), R.string.flag_delete);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        waitForToast(R.string.success_delete_question);
        waitFor(() -> text(page.findViewById(android.R.id.content), R.id.tvSingleWorldRiffstreams).equals("0 Riffstreams"));
        assertEquals("404", question(me, id).get("errorCode").getAsString());
    }

    @Test
    public void moveToWorldPagesOnPastItsFirst500WorldsWithoutSkippingOne() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        // 501 worlds plus Chess gives 502 in all. The first page holds 500, and laying out row 499
        // is expected to load the next page, so the count reaches 502 with every world present.
        for (int i = 0; i < 501; i++) {
            world(me, "World " + i);
        }
        String id = ask(me, "Best opening?", world(me, "Chess"));
        Question asked = JsonUtils.fromJson(question(me, id).getAsJsonObject("data").toString(), Question.class);
        RecyclerView worlds = list(open(MoveToWorld.class, new Intent().putExtra("question", asked)), R.id.my_worlds_list);
        waitFor(() -> worlds.getAdapter().getItemCount() == 500);
        worlds.scrollToPosition(499);
        row(worlds, 499);
        waitFor(() -> worlds.getAdapter().getItemCount() == 502);
    }

    @Test
    public void moveOwnRiffstreamToAnotherWorldPickedByName() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        World chess = world(me, "Chess");
        World go = world(me, "Go");
        world(me, "Bridge");
        String id = ask(me, "Best opening?", chess);
        SingleWorldActivity page = page(chess);
        RecyclerView questions = list(page, R.id.rvWorldQuestions);
        // The row's move button starts MoveToWorld for a result under request code 1000. The
        // screen first lists all three worlds.
        row(questions, 0).findViewById(R.id.moveTo).performClick();
        IntentForResult move = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1000, move.requestCode);
        MoveToWorld screen = open(MoveToWorld.class, move.intent);
        RecyclerView worlds = list(screen, R.id.my_worlds_list);
        waitFor(() -> worlds.getAdapter().getItemCount() == 3);
        row(worlds, 0); // shown; a request for more answers before one types
        // The search steps run only after the load described above has stopped refreshing.
        waitFor(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        EditText search = screen.findViewById(R.id.searchView);
        // "go" leaves only the world named Go, and its row fills the 480 width. Clearing the
        // search brings back all three.
        search.setText("go");
        assertEquals("Go", text(row(worlds, 0), R.id.tvWorldProfileName));
        assertEquals(480, row(worlds, 0).getWidth());
        assertEquals(1, worlds.getAdapter().getItemCount());
        search.setText("");
        assertEquals(3, worlds.getAdapter().getItemCount());
        search.setText("go");
        // Moving finishes with RESULT_OK and a question whose World is Go, and the server agrees.
        // Handing the result back to the Chess page removes the row from it.
        row(worlds, 0).findViewById(R.id.moveButton).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Question moved = (Question) shadowOf(screen).getResultIntent().getSerializableExtra("question");
        assertEquals(go.id, moved.World.id);
        assertEquals(go.id, question(me, id).getAsJsonObject("data").getAsJsonObject("World").get("id").getAsString());
        shadowOf(page).receiveResult(move.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor(() -> questions.getAdapter().getItemCount() == 0);
    }

    @Test
    public void detailListsTheRiffsAppliesWhatTheRiffScreenReturnsAndClosesOnDelete() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        World chess = world(me, "Chess");
        String id = ask(me, "Best opening?", chess);
        // A riff exists before the detail screen opens, so the first load shows one.
        Backend.riff(me, id, new byte[200]);
        signIn(me);
        SingleWorldActivity page = page(chess);
        // Tapping the question text opens the detail for a result under request code 333.
        row(list(page, R.id.rvWorldQuestions), 0).findViewById(R.id.tvQuestion).performClick();
        IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(333, open.requestCode);
        ActivityController<QuestionDetailActivity> controller = Robolectric.buildActivity(QuestionDetailActivity.class, open.intent).setup();
        QuestionDetailActivity detail = controller.get();
        RecyclerView riffs = list(detail, R.id.rvAnswers);
        waitFor(() -> riffs.getAdapter().getItemCount() == 1);
        // A second riff arrives, but the list only refetches on resume while the static
        // resumeRefresh is true.
        Backend.riff(me, id, new byte[200]);
        QuestionDetailActivity.resumeRefresh = true; // as RiffItPlay does once a riff is sent
        controller.pause().resume();
        waitFor(() -> riffs.getAdapter().getItemCount() == 2);
        // Tapping a riff starts the player for a result with the question and the reply. A result
        // with isDelete removes that reply from the list, leaving the other one.
        row(riffs, 1).performClick();
        IntentForResult play = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(QuestionDetailActivity.replyRequestCode, play.requestCode);
        assertEquals(AnswerPlayActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(id, ((Question) play.intent.getSerializableExtra("question")).id);
        Replies reply = (Replies) play.intent.getSerializableExtra("reply");
        shadowOf(detail).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("reply", reply).putExtra("isDelete", true));
        assertEquals(1, riffs.getAdapter().getItemCount());
        assertEquals("Ada Lovelace", text(row(riffs, 0), R.id.tvProfileName));
        assertEquals(480, row(riffs, 0).getWidth());
        // With the permissions granted, Riff It goes straight to the recorder.
        shadowOf(BrivatoApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.btnRiffIt).performClick();
        assertEquals(RiffItRecord.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The question's own row sits in rvQuestion, and deleting it finishes the detail screen
        // with RESULT_OK and isDelete set to true.
        confirm(row(list(detail, R.id.rvQuestion), 0), R.string.flag_delete);
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("isDelete", false));
    }

    @Test
    public void aProfileRowLeadsToTheAskerTheWorldAndTheRecorder() throws Exception {
        Backend.Account asker = Backend.account("Ada", "Lovelace");
        Backend.Account me = Backend.account("Alan", "Turing");
        World chess = world(asker, "Chess");
        String id = ask(asker, "Best opening?", chess);
        signIn(me);
        // The profile of another account: "me" is false and "askedBy" is a UserData built from the
        // asker's account.
        MyProfile profile = open(MyProfile.class, new Intent().putExtra("me", false)
                .putExtra("askedBy", new UserData(asker.id, "Ada", "Lovelace", asker.email, "")));
        // the first tab lists the riffstreams they asked
        RecyclerView questions = profile.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.lvQuestions);
        // The asker's one question is listed here.
        waitFor(() -> questions.getAdapter().getItemCount() == 1);
        View row = row(questions, 0);
        // The picture opens that asker's profile under request code 222. The world badge opens the
        // world under request code 666. With the permissions granted, the riff button opens the
        // recorder for the question.
        row.findViewById(R.id.ivProfileImage).performClick();
        IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(222, asked.requestCode);
        assertEquals(MyProfile.class.getName(), asked.intent.getComponent().getClassName());
        assertFalse(asked.intent.getBooleanExtra("me", true));
        assertEquals(asker.id, ((UserData) asked.intent.getSerializableExtra("askedBy")).id);
        row.findViewById(R.id.flWorldProfile).performClick();
        IntentForResult world = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(666, world.requestCode);
        assertEquals(chess.id, ((World) world.intent.getSerializableExtra("world")).id);
        shadowOf(BrivatoApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row.findViewById(R.id.linearRiff).performClick();
        Intent record = shadowOf(profile).getNextStartedActivity();
        assertEquals(RiffItRecord.class.getName(), record.getComponent().getClassName());
        assertEquals(id, ((Question) record.getSerializableExtra("question")).id);
    }

    @Test
    public void askFromHomeRefusesAnEmptyQuestionAndOneWithoutTags() throws Exception {
        signIn(Backend.account("Ada", "Lovelace"));
        HomeScreen home = open(HomeScreen.class, new Intent());
        // The home screen's ask button starts AskQuestion under the same 555 request code as the
        // world page.
        home.findViewById(R.id.fabAsk).performClick();
        IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(555, ask.requestCode);
        AskQuestion screen = open(AskQuestion.class, ask.intent);
        // A blank question shows empty_question. Text with no tags shows question_tag_atleast.
        // Neither refusal finishes the screen.
        submit(screen, " ");
        assertEquals(string(R.string.empty_question), ShadowToast.getTextOfLatestToast());
        submit(screen, "Best opening?");
        assertEquals(string(R.string.question_tag_atleast), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aLikeOrDeleteTheServerRefusesShowsWhyAndLeavesTheRowUsable() throws Exception {
        Backend.Account me = Backend.account("Ada", "Lovelace");
        signIn(me);
        World chess = world(me, "Chess");
        String id = ask(me, "Best opening?", chess);
        RecyclerView list = list(page(chess), R.id.rvWorldQuestions);
        // The like is made on the server after the list has loaded, so the row still shows 0. The
        // tap then gets the server's own message.
        Backend.call(me, "POST", "/api/question/like", "questionId", id); // elsewhere, after the list loaded
        row(list, 0).findViewById(R.id.linearLike).performClick();
        waitFor(() -> "You already like this".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the count stays visible and unchanged at 0.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvLike).getVisibility());
        assertEquals("0", text(row(list, 0), R.id.tvLike));
        // A snapshot of the question, taken while it still exists, is used to build the second
        // list.
        Question asked = JsonUtils.fromJson(question(me, id).get("data").toString(), Question.class);
        // With the question already deleted on the server, the row's delete fails, shows
        // failed_delete_question and leaves the row and its menu button in place.
        Backend.call(me, "POST", "/api/question/delete", "questionId", id);
        confirm(row(list, 0), R.string.flag_delete);
        waitForToast(R.string.failed_delete_question);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ibMore).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());

        ListView rows = new ListView(list.getContext()); // the list adapter's rows
        // The same refusal is checked through QuestionsAdapter, whose rows come from getView in a
        // plain ListView.
        rows.setAdapter(new com.brivato.adapter.QuestionsAdapter(list.getContext(), new ArrayList<Question>(List.of(asked))));
        // The expected toast has the same text as the one already showing, so the wait counts
        // toasts instead of comparing text.
        int toasts = ShadowToast.shownToastCount();
        confirm(rows.getAdapter().getView(0, null, rows), R.string.flag_delete);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(string(R.string.failed_delete_question), ShadowToast.getTextOfLatestToast());
    }
}
