package com.skd.androidrecording.video;

/**
 * Stand-in for AndroidRecording's playback callback (the library is not served): told when the
 * video is prepared and its surface is ready, so playback can start.
 */
public interface PlaybackHandler {

    void onPreparePlayback();
}
