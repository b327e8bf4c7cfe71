/*
 * Robolectric tests of the player screen's visible behavior. They cover resuming at a start
 * position and showing the progress view only while buffering. They cover the event sent to React
 * Native when the screen is closed, when playback finishes and when it fails. They cover caption
 * buttons that switch the side-loaded text track and save the choice. They cover audio focus being
 * requested, ducked, regained and given up, and the screen finishing at once without extras or
 * without a URL.
 */
package com.dallalor.source.exoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.dallalor.source.PlayerScreenTestBase;
import com.dallalor.source.R;
import com.dallalor.source.stubs.PlayerHost;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.text.Cue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class PlayerScreenTest extends PlayerScreenTestBase {

    @Test
    public void directVideoResumesAtStartPositionAndShowsProgressOnlyWhileBuffering() throws Exception {
        // startPosition is in seconds, so "5" resumes at 5000 ms or later.
        PlayerHost host = open(vod("startPosition", "5"));
        View progress = host.activity.findViewById(R.id.playback_progress);
        assertTrue(host.runUntil(() -> host.activity.player.isPlaying() && host.activity.player.getCurrentPosition() >= 5000, 10));
        assertNotEquals(View.VISIBLE, progress.getVisibility());
        host.play(2);
        long position = host.activity.player.getCurrentPosition();
        // After two more seconds from at least 5000 ms, the window of 6000 to 8500 ms allows for
        // timing slack.
        assertTrue("position " + position, position >= 6000 && position < 8500);

        host.activity.player.seekTo(12000);
        // The seek puts the player into buffering, which shows the progress view right away.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(host.runUntil(() -> host.activity.player.getPlaybackState() == Player.STATE_READY, 5));
        assertNotEquals(View.VISIBLE, progress.getVisibility());
        host.back();
    }

    @Test
    public void reactNativeHearsHowPlaybackEnded() throws Exception {
        PlayerHost closed = open(vod());
        assertTrue(closed.runUntil(() -> closed.activity.player.isPlaying(), 10));
        closed.play(3);
        // Truncated to whole seconds, matching what player_closed reports.
        long seconds = closed.activity.player.getCurrentPosition() / 1000;
        closed.back();
        assertEquals(List.of("PlayerEvent {type=player_closed, seconds=" + seconds + "}"), playerEvents());

        ShadowLog.clear();
        // A 4-second item plays to its end and reports finish.
        PlayerHost finished = open(vod("videoURL", "{server}/media/short.mp3?seconds=4", "vidDuration", "4"));
        assertTrue(finished.runUntil(() -> finished.activity.isFinishing(), 15));
        finished.back();
        assertEquals(List.of("PlayerEvent {type=finish}"), playerEvents());

        ShadowLog.clear();
        // A missing file ends in finish_with_error instead of finish.
        PlayerHost failed = open(vod("videoURL", "{server}/files/no-such-video.mp3"));
        assertTrue(failed.runUntil(() -> !playerEvents().isEmpty(), 10));
        failed.back();
        assertEquals(List.of("PlayerEvent {type=finish_with_error}"), playerEvents());
    }

    @Test
    public void captionButtonsSwitchTheSideLoadedTextTrack() throws Exception {
        PlayerHost plain = open(vod());
        View plainOn = plain.activity.findViewById(R.id.captions_button_on);
        View plainOff = plain.activity.findViewById(R.id.captions_button_off);
        assertTrue(plain.runUntil(() -> plain.activity.player.isPlaying(), 10));
        plain.play(0.5);
        // Without a captions URL, neither caption button is shown.
        assertEquals(View.GONE, plainOn.getVisibility());
        assertEquals(View.GONE, plainOff.getVisibility());
        plain.back();

        PlayerHost host = open(vod("captionsURL", "{server}/files/captions.vtt"));
        View on = host.activity.findViewById(R.id.captions_button_on);
        View off = host.activity.findViewById(R.id.captions_button_off);
        // With captions loaded and switched off, only the off button is shown.
        assertTrue(host.runUntil(() -> off.getVisibility() == View.VISIBLE, 10));
        assertEquals(View.GONE, on.getVisibility());
        List<Cue> cues = new ArrayList<>();
        host.activity.player.addTextOutput(cues::addAll);

        // Clicking off turns captions on, shows the on button and saves captionStatus as true in
        // the GDM preferences.
        off.performClick();
        assertEquals(View.VISIBLE, on.getVisibility());
        assertTrue(host.activity.getSharedPreferences("GDM", Context.MODE_PRIVATE).getBoolean("captionStatus", false));
        host.play(6);
        // Within six seconds, the caption renderer has a selection and cues have arrived.
        assertNotNull(host.activity.player.getCurrentTrackSelections().get(host.activity.getCaptionTrackRendererIndex()));
        assertFalse(cues.isEmpty());

        on.performClick();
        assertFalse(host.activity.getSharedPreferences("GDM", Context.MODE_PRIVATE).getBoolean("captionStatus", true));
        host.play(0.5);
        // After switching captions off, the caption renderer has no selection.
        assertEquals(null, host.activity.player.getCurrentTrackSelections().get(host.activity.getCaptionTrackRendererIndex()));
        host.back();
    }

    @Test
    public void audioFocusIsRequestedDuckedRegainedAndGivenUp() throws Exception {
        PlayerHost host = open(vod("videoURL", "{server}/media/short.mp3?seconds=4", "vidDuration", "4"));
        ShadowAudioManager audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
        // The activity itself is the focus listener, and it asks for full focus.
        assertSame(host.activity, audio.getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertTrue(host.runUntil(() -> host.activity.player.isPlaying(), 10));

        // Ducking drops the volume to 0.1; regaining focus restores it to 1.0.
        host.activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, host.activity.player.getVolume(), 0f);
        host.activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, host.activity.player.getVolume(), 0f);

        // Focus is given up both when the item ends and when the screen is closed.
        assertTrue(host.runUntil(() -> host.activity.isFinishing(), 10));
        assertSame(host.activity, audio.getLastAbandonedAudioFocusListener());
        host.back();

        PlayerHost closed = open(vod());
        assertTrue(closed.runUntil(() -> closed.activity.player.isPlaying(), 10));
        closed.back();
        assertSame(closed.activity, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void screenClosesWithoutExtrasOrWithoutUrl() throws Exception {
        // With null extras, or extras without a videoURL, the screen finishes as soon as it opens.
        assertTrue(open(null).activity.isFinishing());
        assertTrue(open(extras("vidTitle", "No URL", "vidDuration", "20", "isVODForGA4", "false")).activity.isFinishing());
    }
}
