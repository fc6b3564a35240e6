package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Twitter kit's tweet composer. Not the vendor's code: the composer is the
 * phone's share sheet, handed the tweet's text.
 */
public class TweetComposer extends Kit {

    @Override
    protected void onStart(Context context) {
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

        public Intent createIntent() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            return Intent.createChooser(send, null);
        }
    }
}
