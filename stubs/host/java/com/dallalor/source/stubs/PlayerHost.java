/*
 * Stands in for the device and for the React Native app that opens the player, neither of which
 * can run here: under Robolectric, it opens NativeExoPlayerActivity the way Android does with the
 * Intent extras given on the command line, runs the main looper while the player plays, presses
 * Back and lets the screen close. Every Log line (the app's, the React Native events, the comScore
 * and Firebase calls, what the Syncbak replacement received) goes to the console.
 *
 *   -Dplayer.extras="videoURL={server}/media/news.mp3?seconds=20;vidDuration=20;isVODForGA4=true"
 *   -Dplayer.seconds=10
 *
 * {server} in a value is the base URL of the Syncbak replacement that this run starts.
 *
 * With -Dplayer.newscasts=N it opens no player and asks, as the React Native app does, for the
 * newscast list: getSyncbakData() with the credentials of the extras and N, off the main thread.
 */
package com.dallalor.source.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.dallalor.source.RNEmitterHelper;
import com.dallalor.source.SyncbakAPIHelper;
import com.dallalor.source.exoPlayer.NativeExoPlayerActivity;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class PlayerHost {
    private static SyncbakServer server;

    public final ActivityController<NativeExoPlayerActivity> controller;
    public final NativeExoPlayerActivity activity;

    private PlayerHost(ActivityController<NativeExoPlayerActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The Syncbak replacement of this JVM, started on first use; the app's requests go to it. */
    public static synchronized SyncbakServer server() throws Exception {
        if (server == null) {
            server = SyncbakServer.start();
        }
        System.setProperty("syncbak.graphql.url", server.baseUrl() + "/graphql");
        return server;
    }

    /** Opens the player as the React Native app does; {server} in a value names the local server. */
    public static PlayerHost open(Map<String, String> extras) throws Exception {
        String base = server().baseUrl();
        new RNEmitterHelper(new ReactContext(RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeExoPlayerActivity.class);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                String value = extra.getValue().replace("{server}", base);
                if (extra.getKey().equals("startPosition")) {
                    intent.putExtra(extra.getKey(), Integer.parseInt(value));
                } else {
                    intent.putExtra(extra.getKey(), value);
                }
            }
        }
        PlayerHost host = new PlayerHost(Robolectric.buildActivity(NativeExoPlayerActivity.class, intent).create());
        // An activity that finishes in onCreate gets no onStart.
        if (host.activity.isFinishing()) {
            host.controller.destroy();
        } else {
            host.controller.start().resume().visible();
        }
        return host;
    }

    /** Runs the main looper for the given seconds of the player's (Robolectric's) clock. */
    public void play(double seconds) throws InterruptedException {
        runUntil(() -> false, seconds);
    }

    /**
     * Runs the main looper until the condition holds or the given seconds of the player's clock
     * pass, while the background threads (loaders, lookups) work in real time.
     */
    public boolean runUntil(BooleanSupplier condition, double maxSeconds) throws InterruptedException {
        long realDeadline = System.currentTimeMillis() + 20_000 + (long) (maxSeconds * 1000);
        for (long elapsed = 0; !condition.getAsBoolean(); elapsed += 10) {
            if (elapsed >= maxSeconds * 1000 || System.currentTimeMillis() > realDeadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        return true;
    }

    /** Presses Back and lets the screen close. */
    public void back() throws InterruptedException {
        if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, String> parseExtras(String text) {
        Map<String, String> extras = new LinkedHashMap<>();
        for (String pair : text.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                extras.put(pair.substring(0, equals).trim(), pair.substring(equals + 1));
            }
        }
        return extras;
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            // As `adb shell setprop log.tag.FA VERBOSE` would on a device.
            ShadowLog.setLoggable("FA", Log.VERBOSE);
            String extras = System.getProperty("player.extras", "");
            String newscasts = System.getProperty("player.newscasts", "");
            if (!newscasts.isEmpty()) {
                printNewscasts(parseExtras(extras), newscasts);
                return;
            }
            PlayerHost host = open(extras.isEmpty() ? null : parseExtras(extras));
            host.play(Double.parseDouble(System.getProperty("player.seconds", "10")));
            host.back();
            System.out.println("Syncbak replacement received " + server.adContexts.size() + " ad context mutation(s): " + server.adContexts);
            server.stop();
        }

        /** The React Native app's call for its newscast and channel list, off the main thread. */
        private static void printNewscasts(Map<String, String> extras, String limit) throws Exception {
            server();
            SyncbakAPIHelper helper = new SyncbakAPIHelper(RuntimeEnvironment.getApplication(), extras.get("network"), null,
                    extras.get("syncbakAPIKey"), extras.get("syncbakAPISecret"), extras.get("appStoreName"), limit);
            ExecutorService background = Executors.newSingleThreadExecutor();
            String json = background.submit(helper::getSyncbakData).get();
            background.shutdown();
            System.out.println(json == null ? "getSyncbakData() returned null" : "getSyncbakData() returned: " + json);
            server.stop();
        }
    }
}
