/*
 * Plays back the just-recorded reply video from a fixed external-storage file and lets the user
 * replay or resume it, re-record, cancel, or upload it as a reply to the question passed in the
 * launching intent. onCreate builds the player on videoPath and wires the buttons.
 * playbackListener shows the play controls once playback is prepared. Touches on the video pause
 * it and store the position that the play button resumes from. Submit calls submitReply, whose
 * callback either reports failure and keeps the screen open, or moves the file, flags other
 * screens to refresh, logs analytics and closes. Re-record goes through the permission check to
 * startRecording, which replaces this screen with RiffItRecord.
 */
package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.customView.MyTextView;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.PermissionHelper;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.CreateReply;
import com.brivato.model.Question;
import com.brivato.model.Replies;
import com.brivato.utils.FileUtils;
import com.skd.androidrecording.video.AdaptiveSurfaceView;
import com.skd.androidrecording.video.VideoPlaybackManager;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class RiffItPlay extends AppCompatActivity implements View.OnTouchListener {
	/**
	 * Static playback source. It names the same file as videoFolder + videoFileName, which
	 * onCreate builds as videoFilePath and which submit checks, uploads and renames.
	 */
	public static String videoPath = Environment
			.getExternalStorageDirectory().toString() + "/Brivato/rifVideo.mp4";
	private AdaptiveSurfaceView videoView;
	private VideoPlaybackManager videoPlayer;
	private ImageButton replayButton;
	private ImageButton playButton;
	private ImageButton submitButton;
	private ImageButton cancelButton;
	private ImageButton reRecordButton;
	/**
	 * Resume point for the play button. It starts at 1 and is overwritten whenever a touch pauses
	 * playback: a pause at position 4200 stores 4200, and the next play click seeks there.
	 */
	private int seekPosition = 1;
	/**
	 * Toggled only by the seeQuestion menu item; it decides whether the next tap shows or hides
	 * the preview and which icon item 0 gets.
	 */
	boolean questionShown = false;
	public boolean isFinishing = false;

	String workFolder = null;
	String videoFolder = null;
	private String videosFolder = Environment.getExternalStorageDirectory() + "/Brivato/Videos/";
	String videoFilePath = null;
	String videoFileName = "rifVideo.mp4";
	String vkLogPath = null;
	String cachedPath = null;
	private LinearLayout questionPreview;
	private MyTextView questionText;
	private Question question;
	private Menu menu;
	private Toolbar toolbar;
	private ProgressDialog progressDialog;
	/**
	 * Read from the "return" extra (default false). It is passed on to the recorder and decides
	 * whether a successful upload opens QuestionDetailActivity.
	 */
	private boolean returnToQuestionDetail = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riff_it_play_fragment);
		setupToolbar();
		// Not cancelable, so the user cannot dismiss it while an upload runs; both upload
		// callbacks dismiss it.
		progressDialog = new ProgressDialog(RiffItPlay.this);
		progressDialog.setMessage(getString(R.string.uploading));
		progressDialog.setCancelable(false);
		videoView = (AdaptiveSurfaceView) findViewById(R.id.videoViewPlay);
		videoView.setOnTouchListener(this);

		/**
		 * code for button setup and set
		 */
		replayButton = (ImageButton) findViewById(R.id.bVideoReplay);
		submitButton = (ImageButton) findViewById(R.id.bSubmitVideo);
		playButton = (ImageButton) findViewById(R.id.bVideoPlay);
		cancelButton = (ImageButton) findViewById(R.id.bCancelVideo);
		reRecordButton = (ImageButton) findViewById(R.id.bReRecord);
		questionPreview = (LinearLayout) findViewById(R.id.questionPreviewPlay);
		questionText = (MyTextView) findViewById(R.id.tvQuestionPreviewPlay);
		// playbackListener is a field initializer, so it is already set before onCreate runs and
		// the manager receives a live handler.
		videoPlayer = new VideoPlaybackManager(this, videoView, playbackListener);
		videoPlayer.setupPlayback(videoPath);

		// Replay always restarts from 0, while play resumes from seekPosition. Both hide both
		// buttons and ignore clicks while the video is playing.
		replayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!videoPlayer.isPlaying()) {
					replayButton.setVisibility(View.GONE);
					playButton.setVisibility(View.GONE);
					videoPlayer.seekTo(0);
					videoPlayer.start();
				}
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!videoPlayer.isPlaying()) {
					replayButton.setVisibility(View.GONE);
					playButton.setVisibility(View.GONE);
					videoPlayer.seekTo(seekPosition);
					videoPlayer.start();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RiffItPlay.this.finish();
				// Clears the flag that startRecording sets to true; onBackPressed clears it the
				// same way.
				AppConstants.debugEnabled = false;
			}
		});

		reRecordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From Android M on, permissions are requested at runtime with request code 200.
				// Recording then starts from the helper's onGranted callback or from
				// onRequestPermissionsResult; older versions start it directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					new PermissionHelper().requestCameraAudioStoragePermission(RiffItPlay.this, 200,
									new PermissionHelper.PermissionCallback() {
										@Override
										public void onGranted() {
											startRecording();
										}
									});
				} else {
					startRecording();
				}
			}
		});

		questionPreview = (LinearLayout) findViewById(R.id.questionPreviewPlay);
		questionText = (MyTextView) findViewById(R.id.tvQuestionPreviewPlay);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoPlayer.isPlaying())
					videoPlayer.pause();

				// Upload only starts for a question and an existing, non-empty recording. Without a
				// question there is nothing to reply to; otherwise the missing path is shown in a toast.
				if (question == null) {
					DialogHelper.getInstance().showToast(getString(R.string.failed_send_riff));
				} else if (FileUtils.isNonEmptyFile(videoFilePath)) {
					submitReply();
				} else {
					DialogHelper.getInstance().showToast(videoFilePath + " not found");
				}
			}
		});

		// videoFilePath is assigned below this call, but the submit listener cannot fire until
		// onCreate has returned, so it sees the full path.
		loadQuestionFromIntent();
		/**
		 * Generating application specific folder path by getting path of
		 * android external directory
		 */
		videoFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Brivato/";
		videoFilePath = videoFolder + videoFileName;
		/**
		 * getting the private app storage path for the work folder
		 * (license and logs location)
		 */
		workFolder = getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		AppConstants.logDebug("RiffItPlay",
				"workFolder (license and logs location) path: " + workFolder);
		// In the code shown, this path is only written to the debug log.
		vkLogPath = workFolder + "vk.log";
		AppConstants.logDebug("RiffItPlay", "vk log (native log) path: "
				+ vkLogPath);
	}

	private void loadQuestionFromIntent() {
		// Without extras question stays null, and submit then shows only the failure toast.
		if (getIntent().getExtras() != null) {
			question = (Question) getIntent().getSerializableExtra(
					"question");
			AppConstants.logDebug("Question", question.toString());
			questionText.setText(question.questionText);
			returnToQuestionDetail = getIntent().getExtras().getBoolean(
					"return", false);
		}
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbarPlay);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.RiffIt_name));
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_dark_selector);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void onPause() {
		super.onPause();
		try {
			// The player is only paused when it is playing. Exceptions are swallowed so that
			// Tracking.stopUsage(this) below still runs.
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
				videoPlayer.hideMediaController();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Tracking.stopUsage(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracking.startUsage(this);
		registerHockeyApp();

	}

	public void onDestroy() {
		try {
			videoPlayer.dispose();
			// The listener is dropped after dispose() so no later callback reaches this finished
			// activity.
			playbackListener = null;
			Log.d("onDestroy", "onDestroyPlay");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private com.skd.androidrecording.video.PlaybackHandler playbackListener = new com.skd.androidrecording.video.PlaybackHandler() {

		@Override
		public void onPreparePlayback() {
			// The callback may arrive off the UI thread, so view changes are posted. Playback does
			// not start by itself: the user starts it with play or replay.
			RiffItPlay.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoPlayer.hideMediaController();
					replayButton.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppConstants.debugEnabled = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
																				 int[] grantResults) {
		switch (requestCode) {
			case 200: {
				// Recording starts only when all four requested permissions are granted; otherwise
				// the refusal is just logged and nothing is retried.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED
						&& grantResults[2] == PackageManager.PERMISSION_GRANTED
						&& grantResults[3] == PackageManager.PERMISSION_GRANTED) {
					// Permission Granted
					startRecording();
				} else {
					AppConstants.logDebug("EditProfile",
							"Camera and Storage Permission: " + getString(R.string.camera_permission_required, "video"));
				}
			}
		}
	}

	/**
	 * The flag set here is cleared again by cancel or back.
	 */
	private void startRecording() {
		AppConstants.debugEnabled = true;
		Intent intent = new Intent(RiffItPlay.this, RiffItRecord.class);
		intent.putExtra("question", question);
		intent.putExtra("return", returnToQuestionDetail);
		// This screen is finished before the recorder starts, so it leaves the back stack. The
		// question and return flag travel with the intent so the recorder gets the same context.
		RiffItPlay.this.finish();
		Log.d("starting Acivity", "starting Activity");
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// A touch during playback pauses it, shows the controls and records the position for the
		// play button. A touch while stopped at position 0 starts from the beginning. A touch
		// while paused elsewhere does nothing, because resuming is left to the buttons.
		if (videoPlayer.isPlaying()) {
			replayButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			videoPlayer.pause();
			seekPosition = videoPlayer.getCurrentPosition();
		} else if (!videoPlayer.isPlaying()
				&& videoPlayer.getCurrentPosition() == 0) {

			replayButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			videoPlayer.seekTo(0);
			videoPlayer.start();
		}
		// Returning false leaves the touch unconsumed.
		return false;
	}

	public void hideQuestion() {
		Animation anim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.ques_slide_to_top);
		// Hiding starts the slide-out and then sets GONE. showQuestion sets VISIBLE first, so its
		// slide-in is drawn.
		questionPreview.startAnimation(anim);
		questionPreview.setVisibility(View.GONE);
	}

	public void showQuestion() {
		Animation anim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.ques_slide_from_top);
		questionPreview.setVisibility(View.VISIBLE);
		questionPreview.startAnimation(anim);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.riff_it, menu);
		// Kept so onOptionsItemSelected can swap the icon of item 0 when the preview is toggled.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.seeQuestion: {
				if (!questionShown) {
					showQuestion();
					menu.getItem(0).setIcon(
							R.drawable.close_selector);
					questionShown = true;
				} else {
					hideQuestion();

					menu.getItem(0).setIcon(
							R.drawable.question_mark_selector);
					questionShown = false;
				}
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	void submitReply() {
		// The check avoids calling show() on a dialog that is already visible.
		if (!progressDialog.isShowing())
			progressDialog.show();
		// Sent as multipart: the question id as a string and the recorded file with type
		// "video/mpeg".
		TypedFile replyVideo = new TypedFile("video/mpeg", new File(
				videoFilePath));
		ApiClient.getApiService().createReply(new TypedString(question.id), replyVideo,
				new Callback() {
					@Override
					public void success(Object result, Response response) {
						// The callback's result object is cast to a Response, and its body is
						// parsed into CreateReply in handleResponse.
						handleResponse((Response) result, response);
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// On failure the dialog is closed and the failure shown, so the user can
						// press submit again.
						progressDialog.dismiss();
						DialogHelper.getInstance().showToast(getString(R.string.failed_send_riff));
						AppConstants.logException("RiffItPlay", "failure", retrofitError);
					}

					public void handleResponse(Response result,
							Response response) {
						AppConstants.logDebug("Response", result
								.toString());
						CreateReply createReply = JsonUtils.fromJson(ResponseReader.readBody(result), CreateReply.class);
						progressDialog.dismiss();
						// Success needs a parsed body, a status of "success" in any letter case,
						// and a non-null myReply. Otherwise the dialog closes, the failure is shown
						// and the screen stays open.
						if (createReply != null && createReply.status.equalsIgnoreCase("success") && createReply.myReply != null) {
							// The target folder is created before the rename. The file is named by
							// reply id, so id "42" becomes videosFolder + "42" +
							// AppConstants.videoExtension, and the fixed recording path is free
							// for the next take.
							new File(videosFolder).mkdirs();
							new File(videoFilePath).renameTo(new File(videosFolder + createReply.myReply.id + AppConstants.videoExtension));
							// These static flags tell the other screens to reload when they
							// resume, so the new reply appears there.
							QuestionDetailActivity.openWorldCheck = true;
							RiffItPlay.this.setResult(RESULT_OK);
							trackRiffEvent(createReply.myReply);
							tagLocalyticsEvent(createReply.myReply);
							// finish() only schedules the close, so the flags and the optional
							// navigation below still run.
							RiffItPlay.this.finish();
							HomeScreen.refreshOnResume = true;
							QuestionDetailActivity.resumeRefresh = true;
							SingleWorldActivity.refreshOnResume = true;
							if (returnToQuestionDetail) {
								Intent intent = new Intent(
										RiffItPlay.this,
										QuestionDetailActivity.class);
								intent.putExtra("question", question);
								intent.putExtra("checkForWorld", true);
								// The new riff, whose video is offered for a Facebook share there.
								intent.putExtra("replyId", createReply.myReply.id);
								// With SINGLE_TOP, a QuestionDetailActivity already on top of the
								// task receives this intent instead of a new instance being
								// created.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						} else {
							DialogHelper.getInstance().showToast(getString(R.string.failed_send_riff));
						}
					}
				});
	}

	/**
	 * Register Hockey App for activity
	 */
	private void registerHockeyApp() {
		// Called from onResume, so crash reporting is registered each time the screen comes to the
		// foreground.
		CrashManager.register(this,
				"YOUR_HOCKEYAPP_APP_ID");
	}

	private void trackRiffEvent(Replies replies) {
		Map<String, String> map = new HashMap<String, String>();
		// An exception partway through leaves the entries already added, and the Intercom event
		// below is still logged with them.
		try {
			map.put("Riff Detail", replies.postedBy.fName + " " + replies.postedBy.lName + " " +
					"riffed on question \'" + question.questionText + "\'.");
			map.put("Video URL", replies.replyVideoAzureURL);
			map.put("Riffstream ID", question.id);
			map.put("Riff ID", replies.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intercom.client().logEvent("Riffed", map);
	}

	private void tagLocalyticsEvent(Replies replies) {
		Map<String, String> map = new HashMap<String, String>();
		int min = 0;
		int max = 5;
		map.put("event_value", String.valueOf(max));
		// Both bounds are fixed, so this is always 0 + (5 - 0) * 1 = 5, matching the "event_value"
		// of "5" above.
		long customerValueIncrease = min + (max - min) * 1;
		Localytics.tagEvent("create_riff", map, customerValueIncrease);
	}

}
