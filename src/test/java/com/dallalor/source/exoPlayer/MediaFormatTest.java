/*
 * Tests MediaFormat's equals and hashCode. Equal fields give equal formats and hashes, and two
 * null languages count as equal. A different language or pixel ratio breaks equality. NaN pixel
 * ratios compare equal with equal hashes. An anonymous subclass with the same fields is unequal in
 * both directions.
 */
package com.dallalor.source.exoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MediaFormatTest {
    /**
     * Builds one fixed 1280x720 AVC video format in which only the pixel ratio and language vary.
     */
    private static MediaFormat format(float pixelRatio, String language) {
        return new MediaFormat(MediaFormat.TrackType.VIDEO, "1", "video/avc", 800000, MediaFormat.NO_VALUE,
                20000000L, 1280, 720, 0, pixelRatio, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, language,
                true, 1920, 1080);
    }

    @Test
    public void equalFieldsMeanEqualFormatsAndHashes() {
        assertEquals(format(1f, "en"), format(1f, "en"));
        assertEquals(format(1f, "en").hashCode(), format(1f, "en").hashCode());
        assertEquals(format(1f, null), format(1f, null));
        assertNotEquals(format(1f, "en"), format(1f, "fr"));
        assertNotEquals(format(1f, "en"), format(1.5f, "en"));
        // A NaN pixel ratio equals itself, and so does its hash.
        assertEquals(format(Float.NaN, "en"), format(Float.NaN, "en"));
        assertEquals(format(Float.NaN, "en").hashCode(), format(Float.NaN, "en").hashCode());
        // A subclass never equals a MediaFormat, even with the same fields.
        MediaFormat subclass = new MediaFormat(MediaFormat.TrackType.VIDEO, "1", "video/avc", 800000,
                MediaFormat.NO_VALUE, 20000000L, 1280, 720, 0, 1f, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
                "en", true, 1920, 1080) {
        };
        assertNotEquals(format(1f, "en"), subclass);
        assertNotEquals(subclass, format(1f, "en"));
    }
}
