/*
 * Records a short video reply to a question with the device camera, then hands it to the playback
 * screen. onResume opens the camera and adds a preview, and onPause tears both down. The record
 * button prepares a MediaRecorder on that same Camera, which is unlocked for the recorder and
 * locked again when the recorder is released. A 21 second countdown runs beside the recording and
 * stops it when it finishes, as the stop button does. After a successful stop the screen finishes
 * and starts RiffItPlay with the same question. The static deviceOrientation, fed by an
 * orientation listener while not recording, and the static cameraId decide the rotation hint
 * written into the video.
 */
package com.brivato.screens;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.customView.MyTextView;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.ScreenOrientationListener;
import com.brivato.model.Question;
import com.brivato.utils.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

public class RiffItRecord extends AppCompatActivity {

    /**
     * Written by setCameraDisplayOrientation and read by setRecorderRotation, so the former must
     * run first; prepareRecorder calls them in that order.
     */
    public static int displayOrientation;
    /**
     * Last value from the orientation listener, read as 0 to 3 by setCameraDisplayOrientation; it
     * stops changing while recording because the listener is disabled then.
     */
    public static int deviceOrientation = 0;
    /**
     * Camera in use: the front camera when one exists, else 1, and flipCamera toggles it between 0
     * and 1.
     */
    public static int cameraId;
    /**
     * Set by findFrontCameraId once any camera reports facing front; flipCamera does nothing while
     * it is false.
     */
    private static boolean hasFrontCamera = false;
    /**
     * Held from startPreview to stopPreview; while a recording is being prepared or runs it is
     * unlocked and used by mediaRecorder.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private CameraPreview cameraPreview;
    private ImageButton recordButton, stopButton, flipCameraButton;
    private MyTextView timerText;
    private FrameLayout previewContainer;
    /**
     * Non-null only between prepareRecorder and releaseRecorder.
     */
    private MediaRecorder mediaRecorder;
    private CountDownTimer countDownTimer;
    private Toolbar toolbar;
    private Menu menu;
    private MyTextView questionText;
    private Camera.Size previewSize;
    private LinearLayout questionPreview;
    /**
     * isRecording guards both buttons so record cannot start twice and stop only acts after a
     * start; idle picks the button images in updateButtons.
     */
    private boolean isRecording = false, idle = true;
    private ScreenOrientationListener orientationListener;
    private Question question;
    String tag = "CameraActivity";
    boolean questionShown = false;
    /**
     * Passed on unchanged to RiffItPlay as the "return" extra.
     */
    private boolean returnToCaller = false;
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.riff_it_record);

        setupToolbar();

        // Only picks the id; the camera itself is opened later in onResume through startPreview.
        cameraId = findFrontCameraId();

        timerText = (MyTextView) findViewById(R.id.tvTimer);
        stopButton = (ImageButton) findViewById(R.id.bStop);
        recordButton = (ImageButton) findViewById(R.id.bRecord);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecording) {
                    // prepareRecorder returns false when prepare() fails, having already released
                    // the recorder, so the release in the else branch then finds it null and does
                    // nothing.
                    if (prepareRecorder()) {
                        // Disable Screen orientation detection on Recording Mode
                        orientationListener.disable();
                        startRecording();
                    } else {
                        // prepare didn't work, release the recorder
                        releaseRecorder();
                    }
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConstants.logDebug("Stop", "isRecording : " + isRecording);
                if (isRecording) {
                    stopRecording();
                }
            }
        });


        // 21000 ms with 1000 ms ticks: the label counts down in whole seconds by integer division,
        // e.g. 15400 ms left shows "15 Sec", and onFinish stops the recording at the limit.
        countDownTimer = new CountDownTimer(21000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(millisUntilFinished / 1000 + " Sec");
            }

            @Override
            public void onFinish() {
                // Reached only if neither a successful stop nor onPause cancelled the timer; any
                // exception from stopping is printed and swallowed.
                try {
                    stopRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        flipCameraButton = (ImageButton) findViewById(R.id.ibFlipCamera);
        flipCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCamera();
            }
        });

        // Initialize Device Orientation listener
        orientationListener = new ScreenOrientationListener(this) {
            @Override
            public void onOrientation(int orientation) {
                // Only stores the value; it takes effect when prepareRecorder next computes the
                // rotation.
                deviceOrientation = orientation;
                AppConstants.logDebug("***********SimpleOrientationListener*********", "" + orientation);
            }
        };

        // Enable Screen orientation detection on Preview Mode
        orientationListener.enable();


        Log.d("onCreate", "onCreate");
        questionPreview = (LinearLayout) findViewById(R.id.questionPreviewRecord);
        questionText = (MyTextView) findViewById(R.id.tvQuestionPreviewRecord);

        flipCameraButton.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.GONE);

        // Runs after questionText is looked up just above, because it writes into that view.
        loadQuestionFromIntent();
    }

    private void loadQuestionFromIntent() {
        // When extras exist, the "question" extra must be present since its fields are read at
        // once; a missing "return" flag reads as false.
        if (getIntent().getExtras() != null) {
            question = (Question) getIntent().getSerializableExtra("question");
            AppConstants.logDebug("Question", question.toString());
            questionText.setText(question.questionText);
            returnToCaller = getIntent().getExtras().getBoolean("return");
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbarRecord);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.RiffIt_name));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_dark_selector);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void flipCamera() {

        // stopPreview releases the recorder and the current camera before startPreview opens the
        // new id; an id other than 0 or 1 is left unchanged, so the same camera reopens.
        if (hasFrontCamera) {
            stopPreview();
            if (cameraId == 1)
                cameraId = 0;
            else if (cameraId == 0)
                cameraId = 1;
            startPreview();
        }
    }

    protected void startRecording() {
        // Blocks a second tap while recording; onPause makes it clickable again.
        recordButton.setClickable(false);
        flipCameraButton.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        countDownTimer.start();
        idle = false;
        updateButtons();

        // isRecording turns true only after start() returns, and only then does the stop button
        // act.
        mediaRecorder.start();
        isRecording = true;

    }

    protected void stopRecording() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded yet (stop tapped right after start): the
            // screen starts over, its onPause releasing the recorder, ready to record again.
            recreate();
            return;
        }
        // releaseRecorder already relocks the camera; the timer is cancelled so onFinish does not
        // fire after the screen has moved on.
        releaseRecorder();
        camera.lock();
        countDownTimer.cancel();
        // finish() only marks the screen to close; the lines below still run and open RiffItPlay
        // with the question and return flag.
        this.finish();

        Intent nextIntent = new Intent(RiffItRecord.this, RiffItPlay.class);
        nextIntent.putExtra("question", question);
        nextIntent.putExtra("return", returnToCaller);
        startActivityForResult(nextIntent, QuestionDetailActivity.replyRequestCode);
    }

    private void reopenCamera() {
        // Any held camera is released before a new one is opened; camera is null afterwards if
        // opening failed.
        if (camera != null)
            releaseCamera();
        camera = openCamera();
    }

    public static Camera openCamera() {
        Camera camera = null;
        // Camera.open throws when the camera is in use or missing; the exception is dropped and
        // null returned, so callers must check for null.
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {

        }
        return camera;
    }

    private boolean prepareRecorder() {

        // Computes displayOrientation first, since setRecorderRotation below reads it.
        setCameraDisplayOrientation(cameraId, camera);

        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can take it
        // over; releaseRecorder locks it again.
        camera.unlock();
        mediaRecorder.setCamera(camera);

        // MediaRecorder requires this order: sources, then output format, then encoders and their
        // settings, then output file and prepare; calls out of order throw IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // A rejected setting is only printed and setup goes on; the values ask for 320x240 H.264
        // at 30 fps and 256 kbit/s, with 64 kbit/s AAC audio.
        try {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(256000);
            mediaRecorder.setVideoSize(320, 240);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setAudioEncodingBitRate(64000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The orientation hint has to be set before prepare() to be stored in the file.
        setRecorderRotation(mediaRecorder);
        // 2: video file
        mediaRecorder.setOutputFile(createOutputFile(2).toString());
        // The output file above always has the same name, so each recording replaces the last one;
        // the preview surface comes from the CameraPreview that startPreview created, so a preview
        // must be showing.
        mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

        // Either failure releases the recorder, which relocks the camera, and returns false so the
        // click handler does not start recording.
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(tag, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        } catch (IOException e) {
            Log.d(tag, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Only computes the static displayOrientation; the result is not applied to the camera here
     * and the camera argument is not read.
     */
    public void setCameraDisplayOrientation(int cameraId, Camera camera) {
        // See android.hardware.Camera.setCameraDisplayOrientation for
        // documentation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // deviceOrientation 1, 2 and 3 map to 90, 180 and 270 degrees; any other value, 0
        // included, counts as 0.
        int degrees = 0;
        int orientation = deviceOrientation;
        AppConstants.logDebug("setCameraDisplayOrientation RecordVideoActivity", "" + orientation);
        switch (orientation) {
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }

        // Front example: a mounting angle of 270 with deviceOrientation 1 gives (270 + 90) % 360 =
        // 0, then (360 - 0) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360; // compensate the mirror
        } else { // back-facing
            // Back example: a mounting angle of 90 with deviceOrientation 0 gives (90 + 0 + 360) %
            // 360 = 90, then (360 - 90) % 360 = 270.
            displayOrientation = (info.orientation + degrees + 360) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        }
    }

    /**
     * Maps displayOrientation to the recorder's orientation hint, with front and back cameras
     * differing only at 0 and 180; a value that is not a multiple of 90 sets no hint. Returns the
     * recorder it was given.
     */
    public MediaRecorder setRecorderRotation(MediaRecorder mediaRecorder) {

        int result = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // E.g. the back camera at displayOrientation 270 from above gets a hint of 90, and the
        // front camera at 0 gets 180.
        switch (displayOrientation) {
            case 0:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = 180;
                    mediaRecorder.setOrientationHint(result);
                } else {
                    result = 0;
                    mediaRecorder.setOrientationHint(result);
                }
                break;
            case 90:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = 270;
                    mediaRecorder.setOrientationHint(result);
                } else {
                    result = 270;
                    mediaRecorder.setOrientationHint(result);
                }
                break;
            case 180:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = 0;
                    mediaRecorder.setOrientationHint(result);
                } else {
                    result = 180;
                    mediaRecorder.setOrientationHint(result);
                }
                break;
            case 270:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = 90;
                    mediaRecorder.setOrientationHint(result);
                } else {
                    result = 90;
                    mediaRecorder.setOrientationHint(result);
                }
                break;
        }
        AppConstants.logDebug("RecordActivity Rotation", "mCurrentOrientation : " + deviceOrientation + " : result : " + displayOrientation + " : Mediarecorder : " + result);
        return mediaRecorder;
    }

    /**
     * Called on every resume and camera flip; assumes the previous preview was removed by
     * stopPreview. Closes the screen when the camera cannot be opened.
     */
    private void startPreview() {
        // reopenCamera uses the current static cameraId, which flipCamera may have just changed.
        reopenCamera();
        if (camera == null) {
            // The camera is busy or missing: nothing can be shown or recorded.
            DialogHelper.getInstance().showToast(getString(R.string.camera_unavailable));
            finish();
            return;
        }

        // Create new camera preview and set it as the content of the preview container
        cameraPreview = new CameraPreview(this, camera);

        // Looked up on each call; stopPreview later removes the preview from this same container.
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);

        previewContainer.addView(cameraPreview);

        // configureCameraParameters sets previewSize, which the sizing below divides by, so it
        // must run first.
        cameraParameters = camera.getParameters();

        configureCameraParameters();

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Preview sizes are landscape, so at 320x240 height = width * 320 / 240; a 1080 px wide
        // screen gets 1440 px.
        int screenHeight = screenWidth * previewSize.width / previewSize.height;

        // Width matches the screen and height follows the ratio computed above.
        cameraPreview.getLayoutParams().height = screenHeight;
        cameraPreview.getLayoutParams().width = screenWidth;

    }

    /**
     * Order matters: the recorder is released first while it still holds the camera, then the
     * preview view is removed, and the camera is released last.
     */
    private void stopPreview() {
        releaseRecorder();
        if (cameraPreview != null) { // none when startPreview found no camera
            cameraPreview.getHolder().removeCallback(cameraPreview);
            previewContainer.removeView(cameraPreview);
        }
        cameraPreview = null;
        // releaseCamera does nothing when no camera was opened.
        releaseCamera();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // A recording in progress is abandoned: the recorder is released without stop(), and the
        // screen returns to idle so record works again after onResume.
        countDownTimer.cancel();
        stopPreview();
        countDownTimer.cancel();
        isRecording = false;
        recordButton.setClickable(true);
        idle = true;
        updateButtons();
        // The sensor listener keeps this screen; onResume enables it again.
        orientationListener.disable();
        Tracking.stopUsage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera after every pause; if that fails, startPreview closes the screen.
        startPreview();
        // Also after a recording, which disabled it, was dropped by onPause.
        orientationListener.enable();
        Log.d("onResume", "onResume");
        // These analytics calls run on each resume; Tracking.stopUsage in onPause pairs with
        // startUsage here.
        Localytics.openSession();
        Localytics.tagScreen("Create Riff");
        Localytics.upload();
        Tracking.startUsage(this);
        registerCrashReporting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception ends this cleanup early and is ignored; in the usual path onPause has
        // already released the recorder and camera.
        try {
            releaseRecorder();
            cameraPreview.getHolder().removeCallback(cameraPreview);
            cameraPreview = null;
            releaseCamera();
            countDownTimer.cancel();
            isRecording = false;
            recordButton.setClickable(true);
            idle = true;
            updateButtons();
        } catch (Exception e) {

        }

        Log.d("onDestroy in Record", "onDestroy in Record");
    }

    private void releaseRecorder() {
        // Does nothing without a recorder, so it may be called again; otherwise camera must be
        // non-null, because it is relocked for the preview and later release.
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // To release a Camera that is no longer used
            camera.release();

            camera = null;
        }
    }

    // type 1: image, type 2: video
    private static File createOutputFile(int type) {
        // Returns null when the folder cannot be created or when type is neither 1 nor 2.
        File file = null;
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Brivato");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("MCamera", "failed to create directory");
        } else {
            // The timestamp goes only into image names; the video name is fixed.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            if (type == 1) {
                file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else if (type == 2) {
                file = new File(mediaStorageDir.getPath() + File.separator + "rifVideo.mp4");
            }
        }
        return file;
    }

    /**
     * The preview requests 320x240 where the camera supports it, else the first supported size.
     * A rejected setParameters is only logged.
     */
    private void configureCameraParameters() {
        // previewSize starts as the first supported size and is replaced only by an exact 320x240
        // match, the same size the recorder asks for.
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        Log.d("sizes", "sizes: " + sizes.toArray().toString());
        previewSize = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width == 320 && size.height == 240)
                previewSize = size;
        }

        // Continuous video focus is asked for only where listed as supported, since an unsupported
        // value makes setParameters throw.
        if (cameraParameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        try {

            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            Log.d("catch CameraManager", previewSize.width + "x" + previewSize.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.d(tag, "" + e);
        }

    }

    /**
     * Scans every camera: if several face front, the last one wins; with none, the id stays 1 and
     * hasFrontCamera stays false. It writes the static cameraId as well as returning it.
     */
    public static int findFrontCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        cameraId = 1;
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFrontCamera = true;
                cameraId = i;
            }
        }
        return cameraId;
    }

    private void updateButtons() {
        // Idle shows the red record icon and a blank stop button, while recording shows the two
        // selectors; both states clear the timer label and its background, which the next onTick
        // refills.
        if (idle) {
            stopButton.setImageResource(android.R.color.transparent);
            recordButton.setImageResource(R.drawable.record_red);
            timerText.setText("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                timerText.setBackground(null);
            } else {
                //noinspection deprecation
                timerText.setBackgroundDrawable(null);
            }
        } else {
            stopButton.setImageResource(R.drawable.stop_selector);
            recordButton.setImageResource(R.drawable.record_selector);
            timerText.setText("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                timerText.setBackground(null);
            } else {
                //noinspection deprecation
                timerText.setBackgroundDrawable(null);
            }
            timerText.setClickable(false);
        }

    }

    /**
     * Starts the slide-up animation and hides the panel; showQuestion makes it visible before
     * animating it in.
     */
    public void hideQuestion() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ques_slide_to_top);
        questionPreview.startAnimation(anim);
        questionPreview.setVisibility(View.GONE);
    }

    public void showQuestion() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ques_slide_from_top);
        questionPreview.setVisibility(View.VISIBLE);
        questionPreview.startAnimation(anim);

    }

    /**
     * Inflate Menu for the record screen
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.riff_it, menu);
        // Kept so onOptionsItemSelected can swap the icon of item 0, which it treats as the
        // question toggle.
        this.menu = menu;
        return true;
    }

    /**
     * Handle Menu item click listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow just finishes; onPause then releases any recording and the
                // camera.
                finish();
                return true;
            case R.id.seeQuestion:
                // questionShown flips on each tap, so the panel, the icon and the flag stay in
                // step.
                if (!questionShown) {
                    showQuestion();
                    menu.getItem(0).setIcon(R.drawable.close_selector);
                    questionShown = true;
                } else {
                    hideQuestion();
                    menu.getItem(0).setIcon(R.drawable.question_mark_selector);
                    questionShown = false;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void registerCrashReporting() {
        // Called from onResume, so registration repeats on each resume.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    @Override
    public void onBackPressed() {
        // Keeps the default behaviour; leaving runs onPause, which releases the recorder and
        // camera.
        super.onBackPressed();
    }
}
