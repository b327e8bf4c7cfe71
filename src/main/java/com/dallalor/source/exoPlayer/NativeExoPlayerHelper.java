/*
 * Builds an ExoPlayer when the screen starts, unless a Syncbak lookup is still running. It plays
 * the item whose URL, caption file and VAST tag it reads from NativeExoPlayerActivity's static
 * fields. It releases the player when the screen stops and writes the position back to that
 * activity in whole seconds. The class is its own player's AnalyticsListener and turns state,
 * play/pause, timeline, seek, track and ad load error events into empty hook methods.
 * updatePlayingHooks keeps three flags so hooks fire on changes rather than on every event. A
 * main-thread handler ticks onContentTime once a second between initializePlayer and
 * releasePlayer.
 */
package com.dallalor.source.exoPlayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dallalor.source.MainApplication;
import com.dallalor.source.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Builds, plays and releases the ExoPlayer of the player screen, and turns the player's changes
 * into the hooks that NativeExoPlayerActivity overrides.
 */
public class NativeExoPlayerHelper extends Activity implements AnalyticsListener {
    /**
     * Null before initializePlayer and after releasePlayer; the tests read it directly through the
     * activity.
     */
    public SimpleExoPlayer player;
    /**
     * Replaced with a new selector each time initializePlayer builds a player.
     */
    public DefaultTrackSelector trackSelector;
    private PlayerView mPlayerView;
    /**
     * Built only when the item has a VAST tag. The media source factory's provider reads this
     * field lazily, so it must be set before prepare builds the media source.
     */
    private ImaAdsLoader mAdsLoader;
    /**
     * These flags hold the state last reported to the hooks. mContentStarted is never cleared, so
     * onContentStart fires at most once per activity, even across stop and start.
     */
    private boolean mContentStarted = false;
    private boolean mContentPlaying = false;
    private boolean mAdPlaying = false;
    /**
     * Bound to the main looper, so the tick runs on the same thread as the analytics callbacks.
     */
    private final Handler mContentTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms. It passes the current content-playing flag, so onContentTime
     * ticks through ads and pauses too, with false in those cases.
     */
    private final Runnable mContentTimeRunnable = new Runnable() {
        @Override
        public void run() {
            onContentTime(mContentPlaying);
            mContentTimeHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_exo_player);
        mPlayerView = findViewById(R.id.player_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Syncbak lookup that is still running builds the player through buildLivePlayer.
        if (!NativeExoPlayerActivity.mSyncbakInitializingFlag) {
            initializePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing on stop ties the player's life to the screen being visible, and onStart builds
        // a fresh one.
        releasePlayer();
    }

    /**
     * Needs mPlayerView from onCreate, because both the ad view provider and setPlayer use it.
     */
    protected void initializePlayer() {
        trackSelector = new DefaultTrackSelector(this);
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(MainApplication.userAgent);
        // The ads loader provider is asked only for items that carry an ad tag URI. The only items
        // given one are those for which mAdsLoader is built below.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(this, httpDataSourceFactory))
                .setAdsLoaderProvider(adsConfiguration -> mAdsLoader)
                .setAdViewProvider(mPlayerView);
        player = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        // Registering this activity is what drives every hook below.
        player.addAnalyticsListener(this);
        mPlayerView.setPlayer(player);

        // With no URL at all, the player fails to load and reports a player error.
        String vidURL = NativeExoPlayerActivity.mVidURL;
        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(vidURL == null ? "" : vidURL);
        String captionsURL = NativeExoPlayerActivity.mCaptionsURL;
        // A null or empty caption URL adds no subtitle track. Otherwise one English WebVTT track
        // is added with the default selection flag.
        if (captionsURL != null && !captionsURL.isEmpty()) {
            mediaItem.setSubtitles(Collections.singletonList(
                    new MediaItem.Subtitle(Uri.parse(captionsURL), MimeTypes.TEXT_VTT, "en", C.SELECTION_FLAG_DEFAULT)));
        }
        String vastTag = NativeExoPlayerActivity.mVastTag;
        if (vastTag != null && !vastTag.isEmpty()) {
            // The loader is given the player before prepare so that it can play the ad ahead of
            // the content.
            mAdsLoader = new ImaAdsLoader.Builder(this).build();
            mAdsLoader.setPlayer(player);
            mediaItem.setAdTagUri(vastTag);
        }
        player.setMediaItem(mediaItem.build());
        // The player starts on its own once it is ready, with no separate play call.
        player.setPlayWhenReady(true);
        player.prepare();
        mContentTimeHandler.post(mContentTimeRunnable);
    }

    private void releasePlayer() {
        // The tick stops first, so onContentTime is not called after the player is gone.
        mContentTimeHandler.removeCallbacks(mContentTimeRunnable);
        if (player != null) {
            // Pausing first lets onContentPause stop what runs on the player's time.
            player.pause();
            // Truncates toward zero; a position of 12 750 ms is stored as 12.
            NativeExoPlayerActivity.mCurrentPosition = (int) TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition());
            mPlayerView.setPlayer(null);
            player.release();
            player = null;
        }
        // The loader is created apart from the player and so is released apart from it; nulling it
        // keeps the next initializePlayer from reusing it.
        if (mAdsLoader != null) {
            mAdsLoader.release();
            mAdsLoader = null;
        }
    }

    /** Follows whether an ad plays and whether content plays, and calls the matching hooks. */
    private void updatePlayingHooks() {
        // Events can still arrive after releasePlayer; in that case the flags stay as they were.
        if (player == null) {
            return;
        }
        // An ad start or end fires onAdPlay or onAdComplete once per change. The content check
        // below then runs in the same call.
        boolean adPlaying = player.isPlayingAd();
        if (adPlaying != mAdPlaying) {
            mAdPlaying = adPlaying;
            if (adPlaying) {
                onAdPlay();
            } else {
                onAdComplete();
            }
        }
        // Content counts as playing only outside an ad, so while an ad plays the content hooks see
        // a pause.
        boolean contentPlaying = player.isPlaying() && !adPlaying;
        if (contentPlaying == mContentPlaying) {
            return;
        }
        // Worked case: the first time content plays, onContentStart fires and the recursive call
        // then sees mContentStarted set. If the player is still playing, it sets mContentPlaying
        // and fires onContentResume. The first play therefore gives start followed by resume.
        if (contentPlaying && !mContentStarted) {
            mContentStarted = true;
            onContentStart();
            // onContentStart may seek, and content then resumes once it plays again.
            updatePlayingHooks();
            return;
        }
        mContentPlaying = contentPlaying;
        if (contentPlaying) {
            onContentResume();
        } else {
            onContentPause();
        }
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        // The flags are brought up to date first, so play and pause hooks fire before the state
        // hook for the same event.
        updatePlayingHooks();
        switch (state) {
            case Player.STATE_BUFFERING:
                onPlayerBuffering();
                break;
            case Player.STATE_READY:
                onPlayerReady();
                break;
            case Player.STATE_ENDED:
                onContentComplete();
                break;
            case Player.STATE_IDLE:
                onContentIdle();
                break;
        }
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        updatePlayingHooks();
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        updatePlayingHooks();
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Only user seeks call onContentSeek. Discontinuities such as an ad ending only refresh
        // the flags.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            onContentSeek();
        }
        updatePlayingHooks();
    }

    @Override
    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Runs on every track change, including the caption track being added or switched.
        notifyTrackChanged();
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Only ad load failures reach onAdError; other load errors are not handled here.
        if (error instanceof AdsMediaSource.AdLoadException) {
            onAdError(error.getMessage(), wasCanceled);
        }
    }

    /**
     * Every hook below does nothing in this class, so a subclass reacts only to the hooks it
     * overrides.
     */
    public void notifyTrackChanged() {
    }

    public void onPlayerBuffering() {
    }

    public void onPlayerReady() {
    }

    public void onContentStart() {
    }

    public void onContentResume() {
    }

    public void onContentPause() {
    }

    public void onContentComplete() {
    }

    public void onContentIdle() {
    }

    public void onContentSeek() {
    }

    /**
     * The flag is mContentPlaying at tick time: false during ads, pauses, buffering and before
     * content starts.
     */
    public void onContentTime(boolean contentIsPlayingFlag) {
    }

    public void onAdPlay() {
    }

    public void onAdComplete() {
    }

    /**
     * adError is the exception message, which can be null.
     */
    public void onAdError(String adError, boolean wasCanceled) {
    }
}
