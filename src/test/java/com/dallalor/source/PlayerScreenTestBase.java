/*
 * Base for Robolectric tests that open the player screen through PlayerHost with a map of intent
 * extras. After opening, a test reads what the screen did from Robolectric's captured log lines
 * and from a shadow of FirebaseAnalytics that records GA4 events. Player events are the log lines
 * under the ReactNativeJS tag. The recorded GA4 list is static and is cleared before every test,
 * so each test sees only its own events, in the order they were logged.
 */
package com.dallalor.source;

import android.os.Bundle;

import com.dallalor.source.stubs.PlayerHost;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Opens the player screen as the start command does, and reads what it reported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerScreenTestBase.RecordingFirebaseAnalytics.class)
public abstract class PlayerScreenTestBase {
    /** Records the GA4 events that the screen logs. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingFirebaseAnalytics {
        /**
         * Static because shadow instances come and go with the analytics objects. The list keeps
         * logging order.
         */
        static final List<Map.Entry<String, Bundle>> events = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Replaces the real logEvent, so nothing reaches Firebase; the Bundle is kept as
            // passed.
            events.add(Map.entry(name, params));
        }
    }

    @Before
    public void clearEvents() {
        RecordingFirebaseAnalytics.events.clear();
    }

    /** A 20-second VOD item of the local server. */
    protected static Map<String, String> vod(String... more) {
        // The caller's pairs come first, and extras keeps the first value for a key, so callers
        // override the defaults. For example, vod("vidDuration", "4") keeps "4" instead of "20".
        return extras(append(more, "videoURL", "{server}/media/news.mp3?seconds=20", "vidId", "news-1",
                "vidTitle", "Noon News", "vidDuration", "20", "vidAirDate", "2026-12-14",
                "isVODForGA4", "true", "sectionName", "News"));
    }

    protected static Map<String, String> extras(String... keysAndValues) {
        Map<String, String> extras = new LinkedHashMap<>();
        // Expects key/value pairs; an odd count throws on the last key. For a duplicate key the
        // earlier value wins.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putIfAbsent(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    protected static String[] append(String[] first, String... second) {
        // copyOf pads with nulls, which arraycopy then overwrites with the second array.
        String[] all = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    protected static PlayerHost open(Map<String, String> extras) throws Exception {
        return PlayerHost.open(extras);
    }

    protected static List<String> logs(String tag) {
        // Only the message text, in the order it was logged.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Every log line as "tag: message", in order. */
    protected static List<String> allLogs() {
        return ShadowLog.getLogs().stream().map(log -> log.tag + ": " + log.msg).collect(Collectors.toList());
    }

    protected static List<String> playerEvents() {
        return logs("ReactNativeJS");
    }

    protected static List<String> ga4Names() {
        return RecordingFirebaseAnalytics.events.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }

    protected static Bundle ga4(String name) {
        // The first event with that name, or null if none was logged.
        return RecordingFirebaseAnalytics.events.stream().filter(e -> e.getKey().equals(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
