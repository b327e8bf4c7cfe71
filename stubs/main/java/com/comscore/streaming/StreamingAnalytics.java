/*
 * Stand-in for comScore's native streaming SDK (com.comscore.streaming.StreamingAnalytics). Each
 * call logs what it got under the tag "comScore".
 */
package com.comscore.streaming;

import android.util.Log;

/**
 * Unlike the real SDK, this measures and sends nothing. The counter only numbers the playback
 * sessions in the log lines.
 */
public class StreamingAnalytics {
    private int playbackSession;

    public void createPlaybackSession() {
        log("createPlaybackSession " + ++playbackSession);
    }

    public void setMetadata(ContentMetadata metadata) {
        log("setMetadata content " + metadata);
    }

    public void setMetadata(AdvertisementMetadata metadata) {
        log("setMetadata advertisement " + metadata);
    }

    public void notifyPlay() {
        log("notifyPlay");
    }

    public void notifyPause() {
        log("notifyPause");
    }

    public void notifyEnd() {
        log("notifyEnd");
    }

    public void notifySeekStart() {
        log("notifySeekStart");
    }

    private void log(String call) {
        Log.i("comScore", "session " + playbackSession + ": " + call);
    }
}
