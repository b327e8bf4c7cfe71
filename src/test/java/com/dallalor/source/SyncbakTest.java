/*
 * Robolectric tests of the player screen's Syncbak path against the SyncbakServer that PlayerHost
 * provides. They check that a live channel or VOD item is looked up with the API key and secret
 * before it plays. They check that GA4 duration events carry the live show's name. They check that
 * ad context goes to the server after the lookup and again after ten minutes of live content, and
 * that the timer stops once the screen closes. Further tests build the newscast list directly,
 * open the screen with a wrong secret, and look up a VOD item after a live channel.
 */
package com.dallalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dallalor.source.stubs.PlayerHost;
import com.dallalor.source.stubs.SyncbakServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SyncbakTest extends PlayerScreenTestBase {
    /**
     * The pair the server accepts; the wrong-secret test replaces only the secret.
     */
    private static final String KEY = "local-api-key";
    private static final String SECRET = "local-api-secret-for-the-syncbak-replacement";

    /**
     * The caller's pairs go first, so they win over these defaults, as the wrong-secret test
     * relies on.
     */
    private static Map<String, String> live(String vidId, String... more) {
        return extras(append(more, "isLiveStream", "true", "network", "kdlr", "vidId", vidId,
                "syncbakAPIKey", KEY, "syncbakAPISecret", SECRET, "appStoreName", "KDLR News",
                "vidDuration", "0", "isVODForGA4", "false", "sectionName", "Live"));
    }

    /**
     * The URI of the item actually being played, after any Syncbak lookup has replaced the extras.
     */
    private static String playing(PlayerHost host) {
        return host.activity.player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void liveChannelPlaysItsStreamAndItsShowNamesTheGA4Events() throws Exception {
        Map<String, String> extras = live("2002");
        // Checks that a live channel plays without any vidDuration extra.
        extras.remove("vidDuration");
        PlayerHost host = open(extras);
        assertTrue(host.runUntil(() -> host.activity.player != null && host.activity.player.isPlaying(), 15));
        // The server chooses the stream from network and vidId: "kdlr" and "2002" give
        // kdlr-live-2002.
        assertTrue(playing(host).endsWith("/media/kdlr-live-2002.mp3?seconds=900"));
        // A pause and resume within a second leaves one duration timer counting.
        host.activity.player.pause();
        host.activity.player.play();
        // Plays just over a minute. Only one video_duration event is expected, so the quick pause
        // and resume must not have left a second timer running.
        host.play(61);
        assertEquals(List.of("video_duration"), ga4Names());
        Bundle duration = ga4("video_duration");
        assertEquals("Weather Watch", duration.getString("video_program_title"));
        assertEquals("Livestream", duration.getString("video_type"));
        host.back();
    }

    @Test
    public void vodItemPlaysItsStream() throws Exception {
        PlayerHost host = open(extras("isVODItem", "true", "vidId", "vod-3002", "syncbakAPIKey", KEY,
                "syncbakAPISecret", SECRET, "vidDuration", "20", "isVODForGA4", "true"));
        assertTrue(host.runUntil(() -> host.activity.player != null && host.activity.player.isPlaying(), 15));
        assertTrue(playing(host).endsWith("/media/vod-3002.mp3?seconds=20"));
        host.back();
    }

    @Test
    public void adContextGoesOutAfterTheLookupAndEveryTenMinutesWhileLiveContentPlays() throws Exception {
        SyncbakServer server = PlayerHost.server();
        // The server's list outlives a single test, so it is emptied to make the counts below
        // start at zero.
        server.adContexts.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", "ad-id-42");
        PlayerHost host = open(live("1001"));
        // The first ad context is sent once the lookup answers, before the ten-minute timer comes
        // into play.
        assertTrue(host.runUntil(() -> server.adContexts.size() == 1 && host.activity.player != null && host.activity.player.isPlaying(), 15));
        Map<String, String> context = server.adContexts.get(0);
        assertEquals("kdlr-live-1001", context.get("liveChannelId"));
        assertEquals("KDLR News", context.get("appName"));
        assertEquals("1.0.0", context.get("appVersion"));
        assertEquals("ad-id-42", context.get("advertiserId"));
        assertEquals("false", context.get("isPrivate"));

        // Ten minutes of live content, in steps that the loader keeps up with.
        for (int step = 0; step < 6100 && server.adContexts.size() < 2; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(1);
        }
        assertEquals(2, server.adContexts.size());
        // The answer reschedules the timer; closing after it stops the timer.
        assertTrue(host.runUntil(() -> logs("HERE").stream().filter(line -> line.contains("NOT Manuallly Schedule")).count() == 2, 5));
        host.back();
        // Eleven idle minutes after closing produce no third request, so the timer was stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Thread.sleep(200);
        assertEquals(2, server.adContexts.size());

        // Closed before the first answer is handled: that answer schedules nothing more.
        PlayerHost closed = open(live("1001"));
        assertTrue(closed.runUntil(() -> server.adContexts.size() == 3, 15));
        closed.back();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Thread.sleep(200);
        assertEquals(3, server.adContexts.size());

        // With ad tracking limited, the context sends an empty advertiser id and isPrivate as
        // true.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);
        PlayerHost limited = open(live("1001"));
        assertTrue(limited.runUntil(() -> server.adContexts.size() == 4, 15));
        assertEquals("", server.adContexts.get(3).get("advertiserId"));
        assertEquals("true", server.adContexts.get(3).get("isPrivate"));
        limited.back();
    }

    @Test
    public void newscastListHoldsTheNewestItemsAndTheChannels() throws Exception {
        PlayerHost.server();
        SyncbakAPIHelper helper = new SyncbakAPIHelper(RuntimeEnvironment.getApplication(), "kdlr", null, KEY, SECRET, "KDLR News", "2");
        // getSyncbakData runs on its own thread rather than the main looper, and the test waits up
        // to 20 seconds for it.
        String json = Executors.newSingleThreadExecutor().submit(helper::getSyncbakData).get(20, TimeUnit.SECONDS);
        JSONObject data = new JSONObject(json).getJSONObject("data");
        JSONArray newscasts = data.getJSONArray("videoOnDemand");
        assertEquals(2, newscasts.length());
        // The newest newscast comes first: vod-3002 before vod-3001.
        assertEquals("vod-3002", newscasts.getJSONObject(0).getString("id"));
        assertEquals("vod-3001", newscasts.getJSONObject(1).getString("id"));
        assertEquals(2, data.getJSONArray("liveChannels").length());
    }

    @Test
    public void wrongSecretIsRefusedAndTheScreenSurvives() throws Exception {
        PlayerHost host = open(live("1001", "syncbakAPISecret", "a-wrong-secret-that-is-long-enough-for-hs256"));
        // The server refuses the secret with 401, logged under GDM. A player is still built and
        // plays for a second, which shows the screen did not crash.
        assertTrue(host.runUntil(() -> logs("GDM").stream().anyMatch(line -> line.contains("channelsRequest Return code: 401")), 15));
        assertTrue(host.runUntil(() -> host.activity.player != null, 5));
        host.play(1);
        host.back();
    }

    @Test
    public void vodItemAfterALiveChannelIsLookedUp() throws Exception {
        // A live lookup runs first, so the VOD lookup below works after a live one on a new
        // screen.
        PlayerHost live = open(live("1001"));
        assertTrue(live.runUntil(() -> live.activity.player != null && live.activity.player.isPlaying(), 15));
        live.back();
        PlayerHost vod = open(extras("isVODItem", "true", "vidId", "vod-3001", "syncbakAPIKey", KEY,
                "syncbakAPISecret", SECRET, "vidDuration", "20", "isVODForGA4", "true"));
        assertTrue(vod.runUntil(() -> vod.activity.player != null && vod.activity.player.isPlaying(), 15));
        assertTrue(playing(vod).endsWith("/media/vod-3001.mp3?seconds=20"));
        vod.back();
    }
}
