/*
 * Tests the riff flow: recording, previewing, sending, playing, liking, flagging, deleting and
 * sharing a riff, with the real screens run under Robolectric against the test backend. Each test
 * starts from a fresh asker account and question made in riffstream(). A test follows the app the
 * way a user would: it takes the intent one screen started and builds the next activity from it,
 * then checks what is on screen and, through riff(), what the server stored. The helpers pick(),
 * options() and sent() drive popup menus and share choosers. recording() puts a video where the
 * recorder writes and registers it with the shadow media player, so the preview screen can play
 * it.
 */
package com.brivato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivato.adapter.questions.AnswerAdapter;
import com.brivato.helpers.JsonUtils;
import com.brivato.model.Question;
import com.brivato.model.Replies;
import com.brivato.model.UserData;
import com.brivato.screens.AnswerPlayActivity;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.FBShareDialog;
import com.brivato.screens.MyProfile;
import com.brivato.screens.QuestionDetailActivity;
import com.brivato.screens.RiffItPlay;
import com.brivato.screens.RiffItRecord;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Riffs: record, preview and send one; play, like, flag, delete and share it. */
public class RiffsTest extends AppTestCase {

    /**
     * The account that asks the setup question. Most tests sign in as it, and riff() reads server
     * state through it.
     */
    private Backend.Account asker;
    /**
     * The setup question, parsed into the app's model type so it can be put into intents as the
     * "question" extra, the way the screens pass it along.
     */
    private Question question;

    /**
     * Runs before every test, so each test gets its own account and question. The cameras are
     * registered here, before any test builds RiffItRecord.
     */
    @Before
    public void riffstream() throws Exception {
        asker = Backend.account("Ada", "Lovelace");
        // The create call's response carries the new question under "data", and that object is
        // what fromJson turns into a Question.
        JsonObject data = Backend.call(asker, "POST", "/api/question/create", "questionText", "Best opening?",
                "tags", "[\"Gaming\"]").getAsJsonObject("data");
        question = JsonUtils.fromJson(data.toString(), Question.class);
        // Grants everything the recorder and the upload check for, so the screens go straight on
        // instead of stopping at a permission request. The reply test later revokes CAMERA to
        // reach that path.
        shadowOf(BrivatoApplication.getInstance()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a back and a front camera. ShadowCamera uses the first argument as the camera
        // id, so id 0 is the back camera and id 1 the front one (the CameraInfo facing constants).
        // Both report orientation 90.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    @Test
    public void recordARiffFromTheRiffstream() {
        signIn(asker);
        // Opens the question detail screen with the question as its extra, as openRiff() does.
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class,
                new Intent().putExtra("question", question)).setup().get();
        // Tapping Riff It should start the recorder. getNextStartedActivity consumes that intent,
        // so each started screen can be read only once.
        detail.findViewById(R.id.btnRiffIt).performClick();
        Intent toRecord = shadowOf(detail).getNextStartedActivity();
        assertEquals(RiffItRecord.class.getName(), toRecord.getComponent().getClassName());

        // The recorder is built from the exact intent the detail screen started, so it gets the
        // detail screen's extras.
        RiffItRecord record = Robolectric.buildActivity(RiffItRecord.class, toRecord).setup().get();
        // The recorder opens camera 1 (front) when it starts. Flipping moves it to camera 0
        // (back).
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        record.findViewById(R.id.ibFlipCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The seeQuestion menu item shows the question preview overlay with the question text.
        shadowOf(record).clickMenuItem(R.id.seeQuestion);
        assertEquals(View.VISIBLE, record.findViewById(R.id.questionPreviewRecord).getVisibility());
        assertEquals("Best opening?", ((TextView) record.findViewById(R.id.tvQuestionPreviewRecord)).getText().toString());

        // Tapping record starts the MediaRecorder. The test reads the recorder through reflection
        // on the field mediaRecorder and checks that its output is rifVideo.mp4 under external
        // storage, which is the same file recording() writes and the missing-file toast names.
        record.findViewById(R.id.bRecord).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mediaRecorder");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Brivato/rifVideo.mp4").getPath(), shadowOf(recorder).getOutputPath());
        // Idling the main looper for 5 seconds runs the timer's posted ticks. The reading of 16
        // after 5 seconds is consistent with a countdown from 21, which matches the 20 s/21 s stop
        // point checked in theRecordingStopsWhenTheCountdownEnds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("16 Sec", ((TextView) record.findViewById(R.id.tvTimer)).getText().toString());
        // Stopping finishes the recorder and starts RiffItPlay for a result.
        record.findViewById(R.id.bStop).performClick();
        assertTrue(record.isFinishing());
        Intent toPlay = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(RiffItPlay.class.getName(), toPlay.getComponent().getClassName());
    }

    @Test
    public void previewAndSendTheRecordingThenOfferItForAFacebookShare() throws Exception {
        signIn(asker);
        // The recording file must exist before RiffItPlay is built, because the screen looks for
        // it when it starts.
        File recording = recording();
        // The same extras ("question", and "return" set to true) that the re-record test later
        // expects to come back to the recorder.
        RiffItPlay play = Robolectric.buildActivity(RiffItPlay.class,
                new Intent().putExtra("question", question).putExtra("return", true)).setup().get();
        View replay = play.findViewById(R.id.bVideoReplay), resume = play.findViewById(R.id.bVideoPlay);
        // Robolectric creates no real surface, so the test calls surfaceCreated on every callback
        // the view registered. This is what lets the screen start playback of the 3000 ms clip
        // registered by recording().
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) play.findViewById(R.id.videoViewPlay)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(null);
        }
        // After one second of playback the replay button is expected to show. Resuming hides it,
        // and a touch on the video (ACTION_DOWN at 1,1) shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, replay.getVisibility());
        resume.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        play.findViewById(R.id.videoViewPlay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, replay.getVisibility());

        // Submit shows a progress dialog while uploading. The wait ends when the play screen
        // finishes.
        play.findViewById(R.id.bSubmitVideo).performClick();
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        waitFor(() -> play.isFinishing());
        // The play screen hands back to QuestionDetailActivity for a result, and it sets
        // checkForWorld to true.
        Intent toDetail = shadowOf(play).getNextStartedActivityForResult().intent;
        assertEquals(QuestionDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertTrue(toDetail.getBooleanExtra("checkForWorld", false));
        // The sent riff is expected at Videos/<server id>.mp4 under external storage, named by the
        // id the server gave riff 0.
        File sent = new File(Environment.getExternalStorageDirectory(), "Brivato/Videos/" + riff(0).get("id").getAsString() + ".mp4");
        // A solid red 64x36 frame registered at time 0 for that path lets the share dialog's
        // thumbnail be checked by its colour alone.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(sent.getPath(), 0, frame);
        // The detail screen is built from the intent the play screen started.
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, toDetail).setup().get();
        RecyclerView riffs = detail.findViewById(R.id.rvAnswers);
        // Once the list shows the one riff, the original rifVideo.mp4 must be gone and the
        // id-named copy must exist.
        waitFor(() -> riffs.getAdapter().getItemCount() == 1);
        assertFalse(recording.exists());
        assertTrue(sent.exists());

        // Opening the detail screen starts FBShareDialog for a result, which offers to share the
        // new riff.
        ShadowActivity.IntentForResult offer = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(FBShareDialog.class.getName(), offer.intent.getComponent().getClassName());
        // The first dialog instance is cancelled and its result code is fed back to the detail
        // screen. After a cancel the detail screen starts nothing further.
        FBShareDialog cancelled = Robolectric.buildActivity(FBShareDialog.class, offer.intent).setup().get();
        ImageView preview = cancelled.findViewById(R.id.ivVideoPreview);
        // The preview pixel is red, so the thumbnail comes from the frame registered above.
        assertEquals(Color.RED, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(100, 100));
        cancelled.findViewById(R.id.bCancel).performClick();
        shadowOf(detail).receiveResult(offer.intent, shadowOf(cancelled).getResultCode(), null);
        assertEquals(null, shadowOf(detail).getNextStartedActivityForResult());
        // A second instance built from the same intent is filled in and shared. Feeding its result
        // back makes the detail screen start the SDK's share activity under the SDK's Share
        // request code.
        FBShareDialog dialog = Robolectric.buildActivity(FBShareDialog.class, offer.intent).setup().get();
        ((TextView) dialog.findViewById(R.id.etVideoDesc)).setText("My best riff");
        dialog.findViewById(R.id.bShare).performClick();
        shadowOf(detail).receiveResult(offer.intent, shadowOf(dialog).getResultCode(), null);
        ShadowActivity.IntentForResult share = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), share.requestCode);
        // The SDK's share arguments sit in the "params" bundle: "name" is the question text,
        // "description" is what was typed, and "link" is the app's short link.
        Bundle params = share.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("Best opening?", params.getString("name"));
        assertEquals("My best riff", params.getString("description"));
        assertTrue(params.getString("link").startsWith("https://brivato.app.link/"));
    }

    @Test
    public void playARiffAndStepToTheNext() throws Exception {
        // Two other accounts riff in turn. The test expects the first account's riff at position
        // 0, because the cached path uses firstId.
        Backend.Account first = Backend.account("Bob", "First"), second = Backend.account("Cy", "Second");
        String firstId = Backend.riff(first, question.id, video(1)).getAsJsonObject("data").get("id").getAsString();
        Backend.riff(second, question.id, video(2));
        signIn(asker);
        // The player shows its progress bar until the download finishes and the video path is set.
        AnswerPlayActivity player = openRiff(0);
        File cached = new File(Environment.getExternalStorageDirectory(), "Brivato/Videos/" + firstId + ".mp4");
        VideoView video = player.findViewById(R.id.videoViewAnswer);
        assertEquals(View.VISIBLE, player.findViewById(R.id.progressBar1).getVisibility());
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        // The cache file is Videos/<reply id>.mp4 and holds exactly video(1), the bytes that were
        // uploaded, whose first byte is 1.
        assertEquals(cached.getPath(), shadowOf(video).getVideoPath());
        assertArrayEquals(video(1), Files.readAllBytes(cached.toPath()));
        // The shadow VideoView never prepares on its own, so the test calls onPrepared by hand.
        // After one second the video is playing, and the server's view count reaches 1.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(video.isPlaying());
        waitFor(() -> riff(0).get("views").getAsInt() == 1);

        // An ACTION_UP touch pauses the video and shows the control bar.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.llVideoControls).getVisibility());

        // Next steps to the second account's riff, whose full name then shows. With only two
        // riffs, another Next shows the no_more_riffs toast.
        player.findViewById(R.id.ibNext).performClick();
        TextView name = player.findViewById(R.id.tvProfileName);
        waitFor(() -> name.getText().toString().equals("Cy Second"));
        player.findViewById(R.id.ibNext).performClick();
        waitFor(() -> player.getString(R.string.no_more_riffs).equals(ShadowToast.getTextOfLatestToast()));

        // The riffer's picture opens the profile of the riff now shown, which is the second
        // account after stepping. ivRsProfileImage opens the asker's profile.
        player.findViewById(R.id.ivProfileImage).performClick();
        Intent profile = shadowOf(player).getNextStartedActivity();
        assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(second.id, ((UserData) profile.getSerializableExtra("askedBy")).id);
        player.findViewById(R.id.ivRsProfileImage).performClick();
        assertEquals(asker.id, ((UserData) shadowOf(player).getNextStartedActivity().getSerializableExtra("askedBy")).id);
    }

    @Test
    public void aRiffThatCannotBeFetchedSaysSoAndTheClosedPlayerStopsTrackingTheToken() throws Exception {
        // A real riff is uploaded, then its reply is copied and given a video URL on a closed
        // local port. The player then gets this altered reply directly rather than through
        // openRiff().
        Backend.riff(asker, question.id, video(1));
        signIn(asker);
        // riff(0) is the server's JSON for the reply, and it is converted to Replies because the
        // player takes that type as its "reply" extra.
        Replies reply = JsonUtils.fromJson(riff(0).toString(), Replies.class);
        reply.replyVideoAzureURL = "http://127.0.0.1:1/riff.mp4"; // nothing answers there
        ActivityController<AnswerPlayActivity> controller = Robolectric.buildActivity(AnswerPlayActivity.class,
                new Intent().putExtra("reply", reply).putExtra("question", question)).setup();
        AnswerPlayActivity player = controller.get();
        // A failed download shows failed_load_riff and hides the progress bar.
        waitFor(() -> player.getString(R.string.failed_load_riff).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, player.findViewById(R.id.progressBar1).getVisibility());
        // The controller runs the player through pause, stop and destroy. The test then reads
        // accessTokenTracker through reflection to check that it no longer tracks.
        controller.pause().stop().destroy();
        assertFalse(((AccessTokenTracker) ReflectionHelpers.getField(player, "accessTokenTracker")).isTracking());
    }

    @Test
    public void likeFlagAndDeleteOnesOwnRiff() throws Exception {
        // The asker riffs on their own question, so the flag menu will also offer delete.
        Backend.riff(asker, question.id, video(1));
        signIn(asker);
        AnswerPlayActivity player = openRiff(0);
        TextView likes = player.findViewById(R.id.tvLikeOverlay);
        // The like overlay toggles. The first tap likes (1 on screen and on the server), and the
        // second tap unlikes (0).
        player.findViewById(R.id.linearLikeOverlay).performClick();
        waitFor(() -> player.getString(R.string.success_like_reply).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", likes.getText().toString());
        assertEquals(1, riff(0).get("noOfLikes").getAsInt());
        player.findViewById(R.id.linearLikeOverlay).performClick();
        waitFor(() -> player.getString(R.string.success_unlike_reply).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", likes.getText().toString());

        // Choosing a flag opens a confirm dialog. After Yes, the server reports
        // flaggedAmbiguousByMe as true.
        pick(player.findViewById(R.id.linearFlagOverlay), R.string.flag_ambiguous);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> player.getString(R.string.success_flag_reply).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(riff(0).get("flaggedAmbiguousByMe").getAsBoolean());

        // Deleting your own riff finishes the player with RESULT_OK and isDelete set to true, and
        // the server then lists no replies for the question.
        pick(player.findViewById(R.id.linearFlagOverlay), R.string.flag_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> player.isFinishing());
        assertEquals(player.getString(R.string.success_delete_reply), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("isDelete", false));
        assertEquals(0, Backend.call(asker, "GET", "/api/question?questionId=" + question.id).getAsJsonObject("data")
                .getAsJsonArray("replies").size());
    }

    @Test
    public void shareARiff() throws Exception {
        Backend.riff(asker, question.id, video(1));
        signIn(asker);
        // No advertising-id service here, as on a device without Play services (the Facebook SDK asks).
        shadowOf(BrivatoApplication.getInstance()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Each share option is picked from the popup under shareIconOverlay. sent() then reads the
        // chooser it started, so picks and reads must alternate.
        AnswerPlayActivity player = openRiff(0);
        View share = player.findViewById(R.id.shareIconOverlay);
        pick(share, R.string.sms);
        String sms = sent(player, "text/plain");
        String link = sms.substring(sms.indexOf("Riff link: ") + 11);
        assertTrue(link, link.matches("https://brivato\\.app\\.link/\\w+"));
        pick(share, R.string.email);
        // The email option shares with type message/rfc822 and ends with the same link, so one
        // link serves all the options.
        assertTrue(sent(player, "message/rfc822").endsWith("Riff link: " + link));
        pick(share, R.string.twitter);
        // The twitter option's text is checked exactly: the asker's name, the question and the
        // link.
        assertEquals("Here is Ada Lovelace's Riff on the question: 'Best opening?'...." + link, sent(player, "text/plain"));

        // With no token, the facebook option first starts the SDK login for a result under the
        // Login request code. The test reads the login request from the LoginFragment bundle and
        // its permissions through reflection.
        pick(share, R.string.facebook);
        ShadowActivity.IntentForResult login = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        assertEquals(Set.of("public_profile", "email"), permissions.invoke(request));
        // The login screen's answer, in the SDK's own result type.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        // setAccessible is needed before invoking the SDK's factory through reflection.
        tokenResult.setAccessible(true);
        // A token with the same two permissions is wrapped as the login screen's result and
        // returned with RESULT_OK.
        AccessToken token = new AccessToken("fb", FacebookSdk.getApplicationId(), "1", Set.of("public_profile", "email"), null, null, null, null);
        shadowOf(player).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        // After login, the SDK share dialog starts under the Share request code, carrying the same
        // link the other options used.
        ShadowActivity.IntentForResult dialog = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), dialog.requestCode);
        assertEquals(link, dialog.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params")
                .getString("link"));
    }

    @Test
    public void theRecordingStopsWhenTheCountdownEnds() {
        // Nobody is signed in here, because only the recorder's timer is under test.
        RiffItRecord record = Robolectric.buildActivity(RiffItRecord.class,
                new Intent().putExtra("question", question).putExtra("return", true)).setup().get();
        record.findViewById(R.id.bRecord).performClick();
        // At 20 idle seconds the recorder is still running. One more second ends the countdown,
        // finishes the recorder and starts RiffItPlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(record.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(record.isFinishing());
        assertEquals(RiffItPlay.class.getName(), shadowOf(record).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheRecorderWithoutRecordingStopsItsOrientationSensor() {
        // The controller is only built, not set up, so an accelerometer can be added to the shadow
        // SensorManager before setup registers a listener on it.
        ActivityController<RiffItRecord> controller = Robolectric.buildActivity(RiffItRecord.class,
                new Intent().putExtra("question", question));
        ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.setup();
        // Setup registers exactly one listener, and destroying the recorder, even though it never
        // recorded, removes it.
        assertEquals(1, sensors.getListeners().size());
        controller.pause().stop().destroy();
        assertEquals(0, sensors.getListeners().size());
    }

    @Test
    public void withoutARecordingSubmitSaysSoAndReRecordOpensTheRecorder() throws Exception {
        signIn(asker);
        // No recording() call here, so submit finds no file.
        RiffItPlay play = Robolectric.buildActivity(RiffItPlay.class,
                new Intent().putExtra("question", question).putExtra("return", true)).setup().get();
        play.findViewById(R.id.bSubmitVideo).performClick();
        // The toast names the missing path followed by " not found". No progress dialog appears,
        // so no upload was started.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Brivato/rifVideo.mp4") + " not found",
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowProgressDialog.getLatestDialog());
        // Re-record finishes the play screen and restarts the recorder with the same question and
        // with "return" set to true.
        play.findViewById(R.id.bReRecord).performClick();
        assertTrue(play.isFinishing());
        Intent again = shadowOf(play).getNextStartedActivity();
        assertEquals(RiffItRecord.class.getName(), again.getComponent().getClassName());
        assertEquals(question.id, ((Question) again.getSerializableExtra("question")).id);
        assertTrue(again.getBooleanExtra("return", false));
    }

    @Test
    public void withoutAQuestionSubmitSaysTheRiffCannotBeSent() throws Exception {
        signIn(asker);
        recording();
        // A file exists, but the screen has no intent extras and so no question. Submit then shows
        // failed_send_riff.
        RiffItPlay play = Robolectric.buildActivity(RiffItPlay.class).setup().get();
        play.findViewById(R.id.bSubmitVideo).performClick();
        assertEquals(play.getString(R.string.failed_send_riff), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCachedRiffPlaysAtOnceNothingComesBeforeTheFirstAndReplyAsksForTheCamera() throws Exception {
        // Before the player opens, a file holding video(9) is written at the riff's cache path.
        // Its marker byte 9 differs from the uploaded video(1), so the test can tell whether the
        // player downloaded again.
        String id = Backend.riff(asker, question.id, video(1)).getAsJsonObject("data").get("id").getAsString();
        File cached = new File(Environment.getExternalStorageDirectory(), "Brivato/Videos/" + id + ".mp4");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), video(9));
        signIn(asker);
        AnswerPlayActivity player = openRiff(0);
        // With the cache present, the video path is set at once and the progress bar is already
        // gone.
        assertEquals(cached.getPath(), shadowOf((VideoView) player.findViewById(R.id.videoViewAnswer)).getVideoPath());
        assertEquals(View.GONE, player.findViewById(R.id.progressBar1).getVisibility());
        // Previous on the first riff shows no_more_riffs. The cached file still holds video(9), so
        // it was not overwritten.
        player.findViewById(R.id.ibPrevious).performClick();
        waitFor(() -> player.getString(R.string.no_more_riffs).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(video(9), Files.readAllBytes(cached.toPath()));

        // With CAMERA denied, Reply asks for permissions with request code 200 and stays open.
        // Answering with the all-granted array then finishes the player and starts the recorder
        // for the question.
        shadowOf(BrivatoApplication.getInstance()).denyPermissions(Manifest.permission.CAMERA);
        player.findViewById(R.id.ibReply).performClick();
        assertFalse(player.isFinishing());
        ShadowActivity.PermissionsRequest asked = shadowOf(player).getLastRequestedPermission();
        assertEquals(200, asked.requestCode);
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        player.onRequestPermissionsResult(200, asked.requestedPermissions, granted);
        assertTrue(player.isFinishing());
        Intent record = shadowOf(player).getNextStartedActivity();
        assertEquals(RiffItRecord.class.getName(), record.getComponent().getClassName());
        assertEquals(question.id, ((Question) record.getSerializableExtra("question")).id);
    }

    @Test
    public void othersFlagARiffOnceAndCannotDeleteIt() throws Exception {
        // Another account riffs, so the asker sees the riff as someone else's.
        Backend.riff(Backend.account("Bob", "First"), question.id, video(1));
        signIn(asker);
        AnswerPlayActivity player = openRiff(0);
        View flag = player.findViewById(R.id.linearFlagOverlay);
        // The first inappropriate flag is confirmed and the server records it. Picking the same
        // flag again only shows failed_flag_repeat.
        pick(flag, R.string.flag_inappropriate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> player.getString(R.string.success_flag_reply).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(riff(0).get("flaggedInappropriateByMe").getAsBoolean());
        pick(flag, R.string.flag_inappropriate);
        assertEquals(player.getString(R.string.failed_flag_repeat), ShadowToast.getTextOfLatestToast());
        // options() opens the flag popup again, and for a riff that is not yours, none of its
        // options may be delete.
        for (TextView option : options(flag)) {
            assertNotEquals(player.getString(R.string.flag_delete), option.getText().toString());
        }
    }

    /** The text of the ACTION_SEND of the given type that the screen offered in a chooser. */
    private static String sent(Activity screen, String type) {
        // Consumes the next started activity, which must be a chooser. Returns the EXTRA_TEXT of
        // the ACTION_SEND it wraps, after checking that send's type.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps the view; the options of the popup it opens. */
    private static List<TextView> options(View view) {
        // Taps the view, then collects the direct TextView children of the latest popup's content
        // view, in child order. Other kinds of children, and views nested deeper, are skipped.
        view.performClick();
        ViewGroup popup = (ViewGroup) shadowOf(BrivatoApplication.getInstance()).getLatestPopupWindow().getContentView();
        List<TextView> options = new ArrayList<TextView>();
        for (int i = 0; i < popup.getChildCount(); i++) {
            if (popup.getChildAt(i) instanceof TextView) {
                options.add((TextView) popup.getChildAt(i));
            }
        }
        return options;
    }

    /** Taps the view and picks the option with the given title in the popup it opens. */
    private static void pick(View view, int title) {
        // Compares each option's text with the resolved title and clicks the first match. If none
        // matches it throws an AssertionError naming the title.
        for (TextView option : options(view)) {
            if (option.getText().toString().equals(view.getContext().getString(title))) {
                option.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + view.getContext().getString(title));
    }

    /** Opens the riffstream's detail as the signed-in user and taps its riff at the position. */
    private AnswerPlayActivity openRiff(int position) {
        // Opens a fresh detail screen and waits until the adapter holds more items than the
        // position.
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class,
                new Intent().putExtra("question", question)).setup().get();
        RecyclerView riffs = detail.findViewById(R.id.rvAnswers);
        waitFor(() -> riffs.getAdapter().getItemCount() > position);
        // The list must be measured and laid out before findViewHolderForAdapterPosition can
        // return a bound holder, so the container tap has a view to hit.
        riffs.measure(480, 800);
        riffs.layout(0, 0, 480, 800);
        ((AnswerAdapter.AnswerViewHolder) riffs.findViewHolderForAdapterPosition(position)).container.performClick();
        // Tapping a riff starts AnswerPlayActivity for a result under replyRequestCode. The player
        // is built from that intent.
        ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(QuestionDetailActivity.replyRequestCode, opened.requestCode);
        return Robolectric.buildActivity(AnswerPlayActivity.class, opened.intent).setup().get();
    }

    /** The riffstream's riff at the position, as the asker's server sees it. */
    private JsonObject riff(int position) {
        // Reads the question as the asker and returns the reply at the position. A checked
        // exception, or a missing position, becomes an AssertionError, so waitFor lambdas can call
        // this.
        try {
            return Backend.call(asker, "GET", "/api/question?questionId=" + question.id).getAsJsonObject("data")
                    .getAsJsonArray("replies").get(position).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] video(int mark) {
        byte[] bytes = new byte[300];
        bytes[0] = (byte) mark;
        return bytes;
    }

    /** Writes a small video where the recorder writes, and lets the media player know it. */
    private static File recording() throws Exception {
        // Writes 300 zero bytes to rifVideo.mp4 under external storage, creating the folders
        // first.
        File file = new File(Environment.getExternalStorageDirectory(), "Brivato/rifVideo.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[300]);
        // A static, computed under the storage directory of the test that loaded the class first.
        RiffItPlay.videoPath = file.getPath();
        // Registers the path with ShadowMediaPlayer as a 3000 ms clip with no preparation delay,
        // so the shadow player accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file;
    }
}
