/*
 * Robolectric tests of the screen's analytics. A 20-second VOD item must reach GA4 as three
 * progress quartiles and a completion carrying its metadata. comScore must log the view event with
 * the station and clip length, then content metadata, play, seek start, pause and end. A live
 * stream gets live labels and zero length.
 */
package com.dallalor.source.exoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dallalor.source.PlayerScreenTestBase;
import com.dallalor.source.R;
import com.dallalor.source.stubs.PlayerHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class AnalyticsTest extends PlayerScreenTestBase {
    /**
     * Counts the comScore lines containing part, so a test can check how many times a call was
     * made.
     */
    private static long count(String part) {
        return logs("comScore").stream().filter(line -> line.contains(part)).count();
    }

    @Test
    public void vodProgressAndCompletionReachGA4() throws Exception {
        PlayerHost host = open(vod());
        // The screen finishes itself when the 20-second item ends.
        assertTrue(host.runUntil(() -> host.activity.isFinishing(), 30));
        assertEquals(List.of("video_progress_25", "video_progress_50", "video_progress_75", "video_complete"), ga4Names());
        Bundle half = ga4("video_progress_50");
        assertEquals("news-1", half.getString("content_id"));
        assertEquals("Noon News", half.getString("content_name"));
        assertEquals("News", half.getString("primary_section_name"));
        // Progress events carry the length in seconds while completion carries milliseconds: 20
        // against 20000 for the same item.
        assertEquals(20, half.getInt("video_length"));
        assertEquals(20000, ga4("video_complete").getInt("video_length"));
        host.back();
    }

    @Test
    public void comScoreHearsViewPlayPauseSeekAndEnd() throws Exception {
        PlayerHost host = open(vod());
        String callLetters = host.activity.getString(R.string.call_letters);
        // The second comScore line is the view event.
        String view = logs("comScore").get(1);
        assertTrue(view, view.startsWith("notifyViewEvent") && view.contains("ns_st_st=" + callLetters)
                && view.contains("c3=" + callLetters) && view.contains("ns_st_cl=20000.0") && view.contains("c4=vod"));
        assertTrue(host.runUntil(() -> host.activity.player.isPlaying(), 10));
        host.play(1);
        // The length must match the player's duration; the trailing space stops a longer number
        // from matching.
        assertEquals(1, count("setMetadata content mediaType=111 length=" + host.activity.player.getDuration() + " "));
        assertEquals(1, count("notifyPlay"));

        host.activity.player.seekTo(8000);
        assertEquals(1, count("notifySeekStart"));
        host.play(1);
        long pauses = count("notifyPause");
        host.activity.player.pause();
        // A single pause adds exactly one notifyPause, whatever came before.
        assertEquals(pauses + 1, count("notifyPause"));
        host.back();
        assertTrue(count("notifyEnd") > 0);

        ShadowLog.clear();
        PlayerHost live = open(extras("videoURL", "{server}/media/live.mp3?seconds=600", "isLiveStream", "true",
                "vidDuration", "0", "isVODForGA4", "false"));
        assertTrue(logs("comScore").get(1).contains("c4=live"));
        assertTrue(live.runUntil(() -> live.activity.player.isPlaying(), 10));
        // Live content uses mediaType 113 with length 0.
        assertEquals(1, count("setMetadata content mediaType=113 length=0 "));
        live.back();
    }
}
