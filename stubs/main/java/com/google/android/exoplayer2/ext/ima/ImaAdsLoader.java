/*
 * Stand-in for ExoPlayer's IMA extension (com.google.android.exoplayer2.ext.ima.ImaAdsLoader),
 * which is not served, for an ads service that cannot be had here. It reads the VAST document at
 * the ad tag and plays its first MediaFile as one pre-roll; a tag that cannot be read, or that
 * holds no MediaFile, is reported to ExoPlayer as an ad load error and content plays.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * While no ad state is held, start reads the ad tag on its own thread and posts the result to the
 * main looper, where every ad state change and listener call happens. Unlike the IMA SDK behind
 * the real loader, this follows no VAST wrapper, pings no impression or tracking URL and shows no
 * ad UI. Each tag yields at most one pre-roll.
 */
public final class ImaAdsLoader implements AdsLoader, Player.Listener {

    public static final class Builder {
        public Builder(Context context) {
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Player player;
    private EventListener eventListener;
    private AdPlaybackState adPlaybackState;

    private ImaAdsLoader() {
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        if (player != null) {
            player.removeListener(this);
        }
        player = null;
        eventListener = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        this.eventListener = eventListener;
        player.addListener(this);
        if (adPlaybackState != null) {
            eventListener.onAdPlaybackState(adPlaybackState);
            return;
        }
        new Thread(() -> {
            try {
                Uri adUri = readFirstMediaFile(adTagDataSpec.uri);
                mainHandler.post(() -> update(new AdPlaybackState(adsId, 0).withAdCount(0, 1).withAdUri(0, 0, adUri)));
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> {
                    update(new AdPlaybackState(adsId));
                    if (this.eventListener != null) {
                        this.eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(e), adTagDataSpec);
                    }
                });
            }
        }, "VastReader").start();
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        if (player != null) {
            player.removeListener(this);
        }
        this.eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        update(adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup));
    }

    /** An ad that the player leaves is marked played. */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (oldPosition.adGroupIndex != C.INDEX_UNSET && (oldPosition.adGroupIndex != newPosition.adGroupIndex
                || oldPosition.adIndexInAdGroup != newPosition.adIndexInAdGroup)) {
            update(adPlaybackState.withPlayedAd(oldPosition.adGroupIndex, oldPosition.adIndexInAdGroup));
        }
    }

    private void update(AdPlaybackState state) {
        adPlaybackState = state;
        if (eventListener != null) {
            eventListener.onAdPlaybackState(state);
        }
    }

    /** The first MediaFile of the VAST document, resolved against the tag's URL. */
    private static Uri readFirstMediaFile(Uri adTagUri) throws IOException {
        URL tagUrl = new URL(adTagUri.toString());
        HttpURLConnection connection = (HttpURLConnection) tagUrl.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("MediaFile")) {
                    return Uri.parse(new URL(tagUrl, parser.nextText().trim()).toString());
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException("VAST document could not be parsed", e);
        } finally {
            connection.disconnect();
        }
        throw new IOException("VAST document holds no MediaFile");
    }
}
