/*
 * Robolectric tests of VAST pre-rolls on the player screen, read from the comScore and HERE log
 * lines. They check that the ad plays and ends before content metadata is set, with only
 * video_start sent to GA4. They check that an unreadable tag reports an ad error while content
 * still plays. They check that closing during an ad reports zero seconds watched.
 */
package com.dallalor.source.exoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallalor.source.PlayerScreenTestBase;
import com.dallalor.source.stubs.PlayerHost;

import org.junit.Test;

import java.util.List;

public class AdsTest extends PlayerScreenTestBase {
    private static boolean contentPlays() {
        // Content counts as playing once comScore logs content metadata with mediaType 111.
        return logs("comScore").stream().anyMatch(line -> line.contains("setMetadata content mediaType=111"));
    }

    /**
     * Returns the first line at or after from that contains part, or -1 if none does; chaining the
     * calls checks order.
     */
    private static int indexOf(List<String> lines, String part, int from) {
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void vastPreRollPlaysBeforeContent() throws Exception {
        PlayerHost host = open(vod("vastURL", "{server}/files/vast.xml?correlator=[timestamp]"));
        assertTrue(host.runUntil(AdsTest::contentPlays, 30));
        List<String> lines = allLogs();
        int adPlay = indexOf(lines, "HERE: onAdPlay", 0);
        int adMetadata = indexOf(lines, "setMetadata advertisement mediaType=211", adPlay);
        int adEnd = indexOf(lines, "notifyEnd", adMetadata);
        int content = indexOf(lines, "setMetadata content mediaType=111", adEnd);
        // Each search starts at the previous match, so passing proves the order ad play, ad
        // metadata, end, content. The full log is printed on failure.
        assertTrue(lines.toString(), adPlay >= 0 && adMetadata > adPlay && adEnd > adMetadata && content > adEnd);
        assertEquals(List.of("video_start"), ga4Names());
        // The server saw the [timestamp] macro replaced by exactly nine digits.
        assertTrue(logs("SyncbakServer").stream().anyMatch(line -> line.matches("GET /files/vast\\.xml\\?correlator=\\d{9}")));
        host.back();
    }

    @Test
    public void unreadableVastTagReportsAdErrorAndContentPlays() throws Exception {
        PlayerHost host = open(vod("vastURL", "{server}/files/no-such-vast.xml"));
        assertTrue(host.runUntil(AdsTest::contentPlays, 20));
        assertTrue(logs("HERE").stream().anyMatch(line -> line.startsWith("onAdError Error: ")));
        host.back();
    }

    @Test
    public void backDuringTheAdReportsNoSecondsWatched() throws Exception {
        PlayerHost host = open(vod("vastURL", "{server}/files/vast.xml"));
        // Waits until more than two seconds of the ad have played, so a nonzero ad position
        // exists. The reported zero seconds shows that ad time is not counted.
        assertTrue(host.runUntil(() -> host.activity.player.isPlayingAd() && host.activity.player.getCurrentPosition() > 2000, 20));
        host.back();
        assertEquals(List.of("PlayerEvent {type=player_closed, seconds=0}"), playerEvents());
    }
}
