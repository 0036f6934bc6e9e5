package com.skd.androidrecording.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.MediaController;

/**
 * Stand-in for AndroidRecording's VideoPlaybackManager (the library is not served): plays a video
 * file on an AdaptiveSurfaceView with android.media.MediaPlayer, with a MediaController bound to
 * it. The handler is told once the file is prepared and the surface exists; when the video ends
 * it goes back to the start, paused.
 */
public class VideoPlaybackManager implements MediaController.MediaPlayerControl {

    private static final String TAG = "VideoPlaybackManager";

    private final MediaPlayer player = new MediaPlayer();
    private final MediaController controller;
    private final AdaptiveSurfaceView videoView;
    private final PlaybackHandler playbackHandler;
    private boolean prepared, surfaceCreated;

    public VideoPlaybackManager(Context context, AdaptiveSurfaceView videoView, PlaybackHandler playbackHandler) {
        this.videoView = videoView;
        this.playbackHandler = playbackHandler;
        videoView.getHolder().addCallback(surfaceCallback);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                notifyIfReady();
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                VideoPlaybackManager.this.videoView.setVideoSize(width, height);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.seekTo(0);
            }
        });
        controller = new MediaController(context);
        controller.setMediaPlayer(this);
        controller.setAnchorView(videoView);
    }

    /** Starts preparing the file. A file that cannot be opened is logged and nothing plays. */
    public void setupPlayback(String fileName) {
        try {
            player.setDataSource(fileName);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + fileName, e);
        }
    }

    public void hideMediaController() {
        controller.hide();
    }

    /** Releases the player; the manager cannot play again afterwards. */
    public void dispose() {
        controller.hide();
        videoView.getHolder().removeCallback(surfaceCallback);
        prepared = false;
        player.release();
    }

    private void notifyIfReady() {
        if (prepared && surfaceCreated) {
            playbackHandler.onPreparePlayback();
        }
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceCreated = true;
            player.setDisplay(holder);
            notifyIfReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceCreated = false;
            player.setDisplay(null);
        }
    };

    // The player is only driven once prepared, as MediaPlayer allows.

    @Override
    public void start() {
        if (prepared) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (prepared) {
            player.pause();
        }
    }

    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (prepared) {
            player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
