package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Twitter Kit's tweet composer, which is not served. Like the real composer when no
 * Twitter app is there to take the tweet, it hands the text to any app that shares plain text.
 */
public class TweetComposer {

    private TweetComposer() {
    }

    public static class Builder {

        private final Context context;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /** Starts a chooser for an ACTION_SEND text/plain intent carrying the text. */
        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Always a share chooser here, while Twitter Kit's composer opens a tweet web page in
            // a browser when no Twitter app is installed.
            context.startActivity(Intent.createChooser(intent, null));
        }
    }
}
