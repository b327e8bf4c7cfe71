package com.dallalor.source.exoPlayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.comscore.Analytics;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallalor.source.R;
import com.dallalor.source.RNEmitterHelper;
import com.dallalor.source.SyncbakAPIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class NativeExoPlayerActivity extends NativeExoPlayerHelper implements AudioManager.OnAudioFocusChangeListener, TextOutput {
    public static String mVastTag;
    public static Handler mAdContextHandler;
    public static boolean mIsLiveStreamFlag;
    public static String mVidURL;
    public static String mCaptionsURL;
    public static boolean mSyncbakInitializingFlag = true;
    public static boolean mAdIsPlayingFlag;
    public static int mCurrentPosition;
    public static boolean isVODForGA4;
    private String mNetwork;
    private String mVideoID;
    private String mVideoTitle;
    private int mStartPosition;
    private String mVideoAirDate;
    private String mSyncbakAPIKey;
    private String mSyncbakAPISecret;
    private String mAppStoreName;
    private String mDuration;
    private String livestreamVideoTitle;
    private String sectionName;
    private TrackNameProvider mTrackNameProvider;
    private View mCaptionsOnButton;
    private View mCaptionsOffButton;
    public SyncbakAPIHelper syncbakAPIHelper;
    public Handler manualAdContextHandler;
    private boolean trackedStart = false;
    private boolean trackedQuarter = false;
    private boolean trackedHalf = false;
    private boolean trackedThird = false;
    private boolean trackedComplete = false;
    private ProgressBar mProgressBar;
    private Runnable mAdContextRunnable;
    private Runnable manualAdContextRunnable;
    private CountDownTimer mGA4DurationTimer;

    /**
     * Comscore Variables
     **/
    private static StreamingAnalytics comscoreStreamingAnalytics;
    private HashMap<String, String> comscoreLabels;
    private SharedPreferences mSharedPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mIsVODFlag = false;
    private boolean mContentIsPaused = false;
    private boolean mInitializedSyncbak = false;
    private boolean autoSelectedCaptionsFlag = false;
    private boolean mEmitterMessageSentFlag = false;
    private boolean mIsResumingFlag = false;
    private boolean calledFinishActivity = false;
    private float percent;
    private boolean stopTimer = false;
    private int secondsPlayed = 0;
    private static final float AUDIO_FOCUS_DUCK_VOLUME = 0.1f;
    private static final float AUDIO_FOCUS_DEFAULT_VOLUME = 1.0f;
    private AudioFocusState mAudioFocusState = AudioFocusState.NoFocusNoDuck;
    private AudioManager mAudioManager;
    enum AudioFocusState {
        Focused,
        NoFocusNoDuck,
        NoFocusCanDuck
    }

    /**
     * Watchdog for stalled captions. onCues restarts it on every cue update, so onFinish runs only
     * after 5 seconds with no new cues. Ticks are ignored.
     */
    private CountDownTimer captionsCountDownTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Turning the text track off and then on applies the caption track selection again and
            // registers this activity as a text output again. It does nothing while the stored
            // caption preference is off.
            if (mSharedPreferences.getBoolean("captionStatus", false)) {
                enableOrDisableTextTrack(false);
                enableOrDisableTextTrack(true);
            }
        }
    };

    /**
     * Called only while this activity is registered as a text output. enableOrDisableTextTrack
     * adds it when captions are enabled and removes it when they are disabled.
     */
    @Override
    public void onCues(List<Cue> cues) {
        if (mSharedPreferences.getBoolean("captionStatus", false)) {
            captionsCountDownTimer.cancel();
            captionsCountDownTimer.start();
        }
    }

    /**
     * Reads the launch extras, sets up the caption buttons and comscore, then decides between a
     * live Syncbak stream, a VOD Syncbak stream or a direct video URL. A finishActivity call here
     * does not leave onCreate, so the remaining setup still runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retrieve the videoURL from the bundle sent in to NativeExoPlayerActivity
        Bundle extras = getIntent().getExtras();
        String isVodItem = "";
        String isLiveStream = "";
        mIsLiveStreamFlag = false;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (extras != null) {
            mVidURL = extras.getString("videoURL");
            mNetwork = extras.getString("network");
            mVideoID = extras.getString("vidId");
            mVideoAirDate = extras.getString("vidAirDate");
            mStartPosition = extras.getInt("startPosition");
            mVideoTitle = extras.getString("vidTitle");
            mSyncbakAPIKey = extras.getString("syncbakAPIKey");
            mSyncbakAPISecret = extras.getString("syncbakAPISecret");
            mAppStoreName = extras.getString("appStoreName");
            mCaptionsURL = extras.getString("captionsURL");
            mVastTag = extras.getString("vastURL");
            mDuration = extras.getString("vidDuration");
            // A live stream may come without a duration. "0" is what createCMObject reads as
            // unknown, and the GA4 events parse it as 0.
            if (mDuration == null || mDuration.isEmpty()) {
                mDuration = "0";
            }
            isLiveStream = extras.getString("isLiveStream");
            isVodItem = extras.getString("isVODItem");
            // Requires the isVODForGA4 extra whenever extras are present. Only the exact string
            // "true" sets the flag.
            isVODForGA4 = extras.getString("isVODForGA4").equals("true");
            Log.e("GDM onCreate", extras.getString("isVODForGA4"));
            sectionName = extras.getString("sectionName");
        } else {
            //No extras were passed in, close the player.
            finishActivity();
        }

        // The "captionStatus" value in this file holds the user's caption choice, so it carries
        // over to later player sessions.
        mSharedPreferences = getSharedPreferences("GDM", MODE_PRIVATE);
        mTrackNameProvider = new DefaultTrackNameProvider(getResources());
        mProgressBar = findViewById(R.id.playback_progress);
        mProgressBar.setVisibility(View.VISIBLE);

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        mCaptionsOnButton = findViewById(R.id.captions_button_on);

        // Only one of the two caption buttons is visible at a time. The on button is visible while
        // captions are showing, and pressing it switches to the off state.
        if (mCaptionsOnButton != null) {
            mCaptionsOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    mCaptionsOnButton.setVisibility(View.GONE);
                    mCaptionsOffButton.setVisibility(View.VISIBLE);
                    mCaptionsOffButton.requestFocus();

                    //Disable the closed captioning and give the user a toast alerting them if it
                    //did not load properly.
                    if (!enableOrDisableTextTrack(false)) {
                        Toast.makeText(NativeExoPlayerActivity.this, "Closed captioning failed to load", Toast.LENGTH_LONG).show();
                    }
                    // The preference is saved as off even if disabling the track failed.
                    mSharedPreferences.edit().putBoolean("captionStatus", false).apply();
                }


            });
        }

        mCaptionsOffButton = findViewById(R.id.captions_button_off);

        if (mCaptionsOffButton != null) {
            mCaptionsOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Captions can only be turned on when a captions URL was passed in. Otherwise
                    // the press does nothing.
                    if (areCaptionsAvailable()) {

                        mCaptionsOffButton.setVisibility(View.GONE);
                        mCaptionsOnButton.setVisibility(View.VISIBLE);
                        mCaptionsOnButton.requestFocus();

                        mSharedPreferences.edit().putBoolean("captionStatus", true).apply();

                        //Enable the closed captioning and give the user a toast alerting them if it
                        //did not load properly.
                        if (!enableOrDisableTextTrack(true)) {
                            Toast.makeText(NativeExoPlayerActivity.this, "Closed captioning failed to load", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        // Cache buster. nextInt(899999999) yields 0 to 899999998, so the value is always nine
        // digits, from 100000000 to 999999998. Every "[timestamp]" in the tag is replaced.
        if (mVastTag != null && !mVastTag.equals("")) {
            //Generate a timestamp for cache busting vast tags.
            Random rand = new Random();
            int timestamp = (rand.nextInt(899999999) + 100000000);
            mVastTag = mVastTag.replace("[timestamp]", Integer.toString(timestamp));
        }

        // The live flag wins if both the live and the VOD extras are "true". Only a value of
        // exactly "true" counts.
        if (isLiveStream != null && !isLiveStream.isEmpty() && isLiveStream.equals("true")) {
            mIsLiveStreamFlag = true;
        }
        //If it isn't a livestream, check if its a VOD item
        else if (isVodItem != null && !isVodItem.isEmpty() && isVodItem.equals("true")) {
            mIsVODFlag = true;
        } else {
            // mSyncbakInitializingFlag is static and starts true. It is cleared here because
            // neither stream type uses Syncbak.
            mSyncbakInitializingFlag = false;
        }

        //Initialize Comscore Analytics *ALL ANALYTICS GO BEYOND THIS POINT*
        // It comes after the live flag is set, which decides the vod or live labels.
        comscoreStreamingAnalytics = createCMObject();

        //If we don't have a VOD url, and we don't have a Live URL, close activity.
        if (!mIsLiveStreamFlag && !mIsVODFlag && (mVidURL == null || mVidURL.isEmpty())) {
            finishActivity();
        }

        if (mIsLiveStreamFlag && !mIsVODFlag) {
            // Live streams need a network, video ID, API key and secret. A key or secret of "0"
            // counts as missing, and playback then falls through to the direct URL path.
            if (!(mNetwork == null || mNetwork.isEmpty()) && !(mVideoID == null || mVideoID.isEmpty()) && !(mSyncbakAPIKey == null || mSyncbakAPIKey.isEmpty()) && !(mSyncbakAPISecret == null || mSyncbakAPISecret.isEmpty() || mSyncbakAPISecret.equals("0") || mSyncbakAPIKey.equals("0"))) {
                //If this is a Livestream player and all of the params above are accounted for, initialize the Syncbak API
                syncbakAPIHelper = new SyncbakAPIHelper(this, mNetwork, mVideoID, mSyncbakAPIKey, mSyncbakAPISecret, mAppStoreName, null);
                syncbakAPIHelper.getLiveSyncbakStreamUrlForID();
                // Returning skips the reset below, so mSyncbakInitializingFlag stays true while
                // the stream URL is fetched. buildLivePlayer clears it for live streams.
                return;
            }
        }

        if (!mIsLiveStreamFlag && mIsVODFlag) {
            // Same checks as the live path, except that VOD does not need a network.
            if (!(mVideoID == null || mVideoID.isEmpty()) && !(mSyncbakAPIKey == null || mSyncbakAPIKey.isEmpty()) && !(mSyncbakAPISecret == null || mSyncbakAPISecret.isEmpty() || mSyncbakAPISecret.equals("0") || mSyncbakAPIKey.equals("0"))) {
                //If this is a VOD player and all of the params above are accounted for, initialize the Syncbak API
                syncbakAPIHelper = new SyncbakAPIHelper(this, null, mVideoID, mSyncbakAPIKey, mSyncbakAPISecret, mAppStoreName, null);
                syncbakAPIHelper.getVODSyncbakStreamUrlForID();
                return;
            }
        }
        // Reached only when no Syncbak request was started.
        mSyncbakInitializingFlag = false;
    }

    /**
     * Reuses one static StreamingAnalytics and opens a new playback session for each call. It also
     * sends a view event with the labels for this video.
     */
    private StreamingAnalytics createCMObject() {
        //Reuse a single static instance so we don't create a new object every time the player is opened.
        if (comscoreStreamingAnalytics == null) {
            comscoreStreamingAnalytics = new StreamingAnalytics();
        }
        comscoreStreamingAnalytics.createPlaybackSession();

        String comscoreContentVideoAirDate;
        String comscoreVideoDuration = "0";
        String comscoreVideoType;

        //Convert video lengths to milliseconds
        if (mDuration != null && !mDuration.equals("0") && !mDuration.equals("")) {
            float videoDuration = Float.parseFloat(mDuration) * 1000;
            comscoreVideoDuration = String.valueOf(videoDuration);
        }

        //Livestreams report no air date
        if (!mIsLiveStreamFlag) {
            comscoreContentVideoAirDate = mVideoAirDate;
            comscoreVideoType = "vod";
        } else {
            comscoreContentVideoAirDate = "0";
            comscoreVideoType = "live";
        }

        comscoreLabels = new HashMap<>();
        comscoreLabels.put("ns_st_ci", mVideoID); //Media Asset ID
        //Asset clip duration
        comscoreLabels.put("ns_st_cl", comscoreVideoDuration);
        // publisher Name
        comscoreLabels.put("ns_st_pu", "Example Media");
        //Program name
        comscoreLabels.put("ns_st_pr", mVideoTitle);
        //Episode title
        comscoreLabels.put("ns_st_ep", mVideoTitle);
        //Always pass value of *null for this Key.
        comscoreLabels.put("ns_st_sn", "*null");
        // * null
        comscoreLabels.put("ns_st_en", "*null");
        //Genre (the genre of show being watched)
        comscoreLabels.put("ns_st_ge", "News");
        //Always pass value of 0 for this Key.
        comscoreLabels.put("ns_st_ia", "0");
        //Date the media asset was initially aired | only set for VOD content
        comscoreLabels.put("ns_st_ddt", comscoreContentVideoAirDate);
        //Always pass value of *null for this Key.
        comscoreLabels.put("ns_st_tdt", "*null");
        //Station name or channel, or a numeric value if no value is available
        comscoreLabels.put("ns_st_st", getString(R.string.call_letters));
        //Will always be 0
        comscoreLabels.put("ns_st_ce", "0");
        //Always pass our comscore c2 id here.
        comscoreLabels.put("c2", "YOUR_COMSCORE_C2_ID");
        //Same as ns_st_st
        comscoreLabels.put("c3", getString(R.string.call_letters));
        //vod or live
        comscoreLabels.put("c4", comscoreVideoType);
        //*null
        comscoreLabels.put("c6", "*null");
        //Pass in the Network ID under this Key.
        comscoreLabels.put("ns_st_sta", mNetwork);

        // Create the view event object with the labels above
        Analytics.notifyViewEvent(comscoreLabels);
        return comscoreStreamingAnalytics;

    }

    // Called when the audio focus of the app changes
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Losing focus only records the new state and never pauses playback. Ducking lowers the
        // volume to 0.1 only while the player is playing, and regaining focus sets it back to 1.0.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocusState = AudioFocusState.Focused;
                if (player != null) {
                    // volume back up.
                    player.setVolume(AUDIO_FOCUS_DEFAULT_VOLUME);
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but we can "duck" (lower the audio level
                // rather than stopping playback).
                mAudioFocusState = AudioFocusState.NoFocusCanDuck;
                if (player != null && player.isPlaying()) {
                    player.setVolume(AUDIO_FOCUS_DUCK_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus without being able to duck
                mAudioFocusState = AudioFocusState.NoFocusNoDuck;
                break;
        }
    }

    @Override
    public void notifyTrackChanged() {
        super.notifyTrackChanged();

        autoSelectedCaptionsFlag = true;

        // Posting runs the caption button setup after the current message has finished, on the
        // looper of the calling thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);

                if (!areCaptionsAvailable()) {
                    mCaptionsOnButton.setVisibility(View.GONE);
                    mCaptionsOffButton.setVisibility(View.GONE);
                } else {
                    LinearLayout buttonContainer = findViewById(R.id.control_button_container);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonContainer.getWidth(), buttonContainer.getHeight());
                    // Keeps the container's current size and adds a start margin of 71 raw pixels,
                    // not dp.
                    params.setMarginStart(71);
                    buttonContainer.setLayoutParams(params);

                    // Clears any earlier text selection first, so the preference check below
                    // starts from captions off.
                    enableOrDisableTextTrack(false);

                    if (mSharedPreferences.getBoolean("captionStatus", false)) {
                        mCaptionsOffButton.setVisibility(View.GONE);
                        mCaptionsOnButton.setVisibility(View.VISIBLE);
                        enableOrDisableTextTrack(true);
                    } else {
                        mCaptionsOnButton.setVisibility(View.GONE);
                        mCaptionsOffButton.setVisibility(View.VISIBLE);
                        enableOrDisableTextTrack(false);
                    }
                }
            }
        });
    }

    @Override
    public void onPlayerError(AnalyticsListener.EventTime eventTime, ExoPlaybackException e) {
        Log.e("HERE", "onPlayerError Exception: " + e.getMessage());
        //Stop the timers if you hit an error. We're not trying to rebuild over them.
        if (mIsLiveStreamFlag && mAdContextHandler != null) {
            stopAdContextTimers();
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        // Only the first emitter message of this activity reaches React Native, so a close event
        // sent earlier hides this error.
        sendEmitterMessage("finish_with_error");
    }

    @Override
    public void onStart() {
        super.onStart();

        requestAudioFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onPause and onStop also send "player_closed". Whichever runs first decides the message
        // and the seconds value, because only the first one is sent.
        sendEmitterMessage("player_closed");
    }

    @Override
    public void onPause() {
        super.onPause();
        sendEmitterMessage("player_closed");

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        //If the player is paused and there is a handler running in the background, stop it.
        if (mIsLiveStreamFlag && mAdContextHandler != null) {
            stopAdContextTimers();
        }

        if (comscoreStreamingAnalytics != null) {
            //Tell comscore to pause tracking this playback session.
            comscoreStreamingAnalytics.notifyPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        sendEmitterMessage("player_closed");
        if (comscoreStreamingAnalytics != null) {
            //Tell comscore to stop tracking this playback session.
            comscoreStreamingAnalytics.notifyEnd();
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Tell comscore to stop tracking this playback session.
        if (comscoreStreamingAnalytics != null) {
            // notifyEnd may already have been called from onStop. This covers the case where the
            // activity is destroyed without it.
            comscoreStreamingAnalytics.notifyEnd();
        }

        // Sets the stop flag so that the pending one-second timer cancels itself instead of
        // starting another one.
        stopGA4DurationTimer();
        secondsPlayed = 0;
        // However the screen closes, audio focus is given up and the audio manager lets go of it.
        abandonAudioFocus();
    }

    @Override
    public void onAdError(String adError, boolean wasCanceled) {
        super.onAdError(adError, wasCanceled);
        Log.e("HERE", "onAdError Error: " + adError + " wasCanceled boolean: " + wasCanceled);
        mAdIsPlayingFlag = false;
    }

    @Override
    public void onContentStart() {
        super.onContentStart();


        // mInitializedSyncbak makes sure the first start happens only once per activity. Later
        // restarts come from onContentResume.
        if (mIsLiveStreamFlag && mAdContextHandler != null && !mInitializedSyncbak) {
            mInitializedSyncbak = true;
            startAdContextTimer();
        }

        //Set the player to resume where they left off.
        if (!mIsLiveStreamFlag && mStartPosition > 0) {
            if (player != null) {
                int activeWindowIndex = player.getCurrentWindowIndex();
                // mStartPosition is in seconds, so 90 gives a seek to 90000 ms. mIsResumingFlag
                // lets onContentSeek skip marking content as paused for this seek.
                long seekDurationMS = TimeUnit.SECONDS.toMillis(mStartPosition);
                mIsResumingFlag = true;
                //Seek to where the user left off.
                player.seekTo(activeWindowIndex, seekDurationMS);
            }
        }
    }

    @Override
    public void onContentResume() {
        super.onContentResume();

        //Stopping and starting the ad context and handler back up on livestreams.
        if (!mAdIsPlayingFlag && mContentIsPaused && mIsLiveStreamFlag && mAdContextHandler != null) {
            startAdContextTimer();
        }

        buildGA4DurationTimer();
        mContentIsPaused = false;

        if (comscoreStreamingAnalytics != null) {
            //Assembles ContentMetadata object needed to report player event.
            ContentMetadata comscoreMetaData = null;
            ContentMetadata.Builder cMetaBuilder = new ContentMetadata.Builder()
                    .customLabels(comscoreLabels);
            //Check if we are playing a livestream or not
            if (!mIsLiveStreamFlag && (player.getDuration() > 0f)) {
                //We're playing VOD and we have a longer than 0 second VOD that we can track
                comscoreMetaData = cMetaBuilder
                        .mediaType(111)
                        .length(player.getDuration())
                        .build();
            } else {
                //We're playing Live AND/OR we don't know the VOD video length yet.
                comscoreMetaData = cMetaBuilder
                        .mediaType(113)
                        .length(0)
                        .build();
            }
            comscoreStreamingAnalytics.setMetadata(comscoreMetaData);
            //Tell comscore to 'Play' the next contents metadata
            comscoreStreamingAnalytics.notifyPlay();
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onContentPause() {
        super.onContentPause();

        if (mIsLiveStreamFlag) {
            stopAdContextTimers();
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        //Content is paused because an ad starting. Dont start the timer 'cause youll want to restart it when back to regular content
        if (!mAdIsPlayingFlag) {
            mContentIsPaused = true;
        }
        if (comscoreStreamingAnalytics != null) {
            //Tell comscore to pause tracking this playback session.
            comscoreStreamingAnalytics.notifyPause();
        }

        stopGA4DurationTimer();
    }

    @Override
    public void onContentComplete() {
        super.onContentComplete();
        Log.w("HERE", "onContentComplete");

        if (mIsLiveStreamFlag) {
            stopAdContextTimers();
        }

        if (!mIsLiveStreamFlag) {
            if (!trackedComplete) {
                trackedComplete = true;
            }
        }
        Bundle params = new Bundle();
        params.putString("video_type", "VOD");
        params.putString("content_id", mVideoID);
        params.putString("primary_section_name", sectionName);
        params.putString("content_name", mVideoTitle);
        // mDuration must parse as a number here. The value is rounded to whole seconds and then
        // converted to milliseconds, so "30.5" becomes 31000. video_type is always "VOD".
        params.putInt("video_length", Math.round(Float.parseFloat(mDuration)) * 1000);
        mFirebaseAnalytics.logEvent("video_complete", params);
        Log.e("Firebase Log", "video_complete event logged");

        stopGA4DurationTimer();

        if (comscoreStreamingAnalytics != null) {
            //Tell comscore to stop tracking this playback session
            comscoreStreamingAnalytics.notifyEnd();
        }
        sendEmitterMessage("finish");
        // While an ad is playing, the activity stays open.
        if (!mAdIsPlayingFlag) {
            finishActivity();
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onContentTime(boolean contentIsPlayingFlag) {
        super.onContentTime(contentIsPlayingFlag);
        Log.w("HERE", "onContentTime - contentIsPlayingFlag: " + contentIsPlayingFlag + " mIsLiveStreamFlag " + mIsLiveStreamFlag);
        Bundle params = new Bundle();
        params.putString("video_type", "VOD");
        params.putString("content_id", mVideoID);
        params.putString("primary_section_name", sectionName);
        params.putString("content_name", mVideoTitle);
        params.putInt("video_length", Math.round(Float.parseFloat(mDuration)) * 1000);


        //Make sure content is playing before tracking anything.
        if (contentIsPlayingFlag) {
            if (!mIsLiveStreamFlag) {
                Log.e("PLAYER TIME", "player current position: " + player.getCurrentPosition());

                long playerPosition = player.getCurrentPosition();
                // The playerPosition < 0 and == 0 branches are both empty, so nothing is tracked
                // from the position here.
                if (playerPosition < 0) {
                } else if (playerPosition == 0) {
                } else {
                }
            }
            else if (!trackedStart){
                trackedStart = true;
            }
        }
    }

    @Override
    public void onContentIdle() {
        super.onContentIdle();


        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onContentSeek() {
        super.onContentSeek();
        // Every seek except the resume seek from onContentStart counts as a pause. The flag is
        // cleared afterwards, so only the first seek after a resume is exempt.
        if (!mAdIsPlayingFlag && !mIsResumingFlag) {
            mContentIsPaused = true;
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        mIsResumingFlag = false;

        // call seek start
        if (comscoreStreamingAnalytics != null) {
            comscoreStreamingAnalytics.notifySeekStart();
        }
    }

    @Override
    public void onAdPlay() {
        super.onAdPlay();
        Log.e("HERE", "onAdPlay");

        mAdIsPlayingFlag = true;

        if(comscoreStreamingAnalytics != null){
            //Assembles AdvertisementMetadata object needed to report player event.
            AdvertisementMetadata comscoreAdMetaData = null;
            //Adding default key/value labels that should be included with every advertisement event
            HashMap<String, String> comscoreAdLabels = new HashMap<>();

            // Reports the player duration in milliseconds, or 0 when it is not known yet.
            if(player.getDuration() > 0){
                //Total duration of the content, not just the part that was watched.
                comscoreAdLabels.put("ns_st_cl", String.valueOf(player.getDuration()));
            } else {
                comscoreAdLabels.put("ns_st_cl", String.valueOf(0));
            }
            AdvertisementMetadata.Builder adMetaBuilder = new AdvertisementMetadata.Builder()
                    .customLabels(comscoreAdLabels);

            if(!mIsLiveStreamFlag){
                //VOD AD
                comscoreAdMetaData = adMetaBuilder.mediaType(211).build();
            } else {
                //LIVE AD
                comscoreAdMetaData = adMetaBuilder.mediaType(221).build();
            }
            comscoreStreamingAnalytics.setMetadata(comscoreAdMetaData);
            comscoreStreamingAnalytics.notifyPlay();
        }
        // GA4 duration counting stops while ads play and restarts in onAdComplete.
        stopGA4DurationTimer();

    }

    @Override
    public void onAdComplete() {
        super.onAdComplete();

        if(comscoreStreamingAnalytics != null){
            //Tell comscore to stop tracking this ad session
            comscoreStreamingAnalytics.notifyEnd();
        }

        mAdIsPlayingFlag = false;
        // video_start is logged after every completed ad, with video_length in milliseconds
        // ("30.5" becomes 31000). Resetting the progress flags below lets the 25, 50 and 75
        // percent events fire again.
        Bundle params = new Bundle();
        if(isVODForGA4 || mIsVODFlag){
            params.putString("video_type", "VOD");
        } else {
            params.putString("video_type", "Livestream");
            params.putString("video_program_title", livestreamVideoTitle);
        }
        params.putString("content_id", mVideoID);
        params.putString("primary_section_name", sectionName);
        params.putString("content_name", mVideoTitle);
        params.putInt("video_length", Math.round(Float.parseFloat(mDuration)) * 1000);
        mFirebaseAnalytics.logEvent("video_start", params);
        Log.e("Firebase Log", "video_start event logged");

        buildGA4DurationTimer();

        trackedQuarter = false;
        trackedHalf = false;
        trackedThird = false;
    }

    @Override
    public void onPlayerBuffering() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayerReady() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void buildLivePlayer(String liveVidURL, String livestreamVideoTitle) {
        mSyncbakInitializingFlag = false;

        // The URL from Syncbak replaces mVidURL only if it contains "http". Otherwise the URL from
        // the extras stays in place.
        if (liveVidURL != null && !liveVidURL.isEmpty() && liveVidURL.contains("http")) {
            mVidURL = liveVidURL;
        }

        Log.i("BuildLivePlayer", "Live player is being built");
        this.livestreamVideoTitle = livestreamVideoTitle;
        initializePlayer();
    }

    //This timer is set up for both live and vod. Live will send off duration events once per minute while vod will only send off progress events at quarters
    void buildGA4DurationTimer(){

        // Takes the ad state from the player so that VOD progress is not measured while an ad
        // plays.
        mAdIsPlayingFlag = player.isPlayingAd();

        stopTimer = false;

        // A timer that is still pending is replaced, so only one chain counts the seconds.
        if (mGA4DurationTimer != null) {
            mGA4DurationTimer.cancel();
        }
        mGA4DurationTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.w("HEARTBEAT TIMER FOR DURATION" , "Seconds player has been playing: " + secondsPlayed);
            }

            @Override
            public void onFinish() {
                //every time a second passes, do this
                if(stopTimer) {
                    cancel();
                } else {
                    secondsPlayed = secondsPlayed + 1;
                    Bundle params = new Bundle();
                    if(isVODForGA4){
                        params.putString("video_type", "VOD");
                    } else {
                        params.putString("video_type", "Livestream");
                        params.putString("video_program_title", livestreamVideoTitle);
                    }
                    params.putString("content_id", mVideoID);
                    params.putString("primary_section_name", sectionName);
                    params.putString("content_name", mVideoTitle);
                    // Unlike the other events, video_length here is in whole seconds, so "30.5"
                    // becomes 31.
                    params.putInt("video_length", Math.round(Float.parseFloat(mDuration)));

                    if ((mIsVODFlag || isVODForGA4) && !mAdIsPlayingFlag && player != null) {
                        // Position divided by duration. With a 200000 ms video at 50000 ms,
                        // percent is 0.25.
                        percent = (float) player.getCurrentPosition() / (float) player.getDuration();
                        Log.e("PERCENTAGE FINISHED:    ", "" + percent);

                        // Each band is logged at most once. A jump past a band skips it, so a seek
                        // from 20% to 60% logs only the 50 percent event.
                        if (percent < .05 && !trackedStart) {
                            //Going to track the video_starts here
                            Log.e("GDM onContentTime", "GOOGLE Tracking VOD video_start. percent: " + percent);
                            trackedStart = true;
                        } else if(percent >= .25 && percent < .50 && !trackedQuarter){
                            Log.e("GDM onContentTime", "GOOGLE Tracking VOD video_progress_25. percent: " + percent);
                            mFirebaseAnalytics.logEvent("video_progress_25", params);
                            Log.e("Firebase Log", "25% event logged");
                            trackedQuarter = true;
                        } else if(percent >= .50 && percent < .75 && !trackedHalf){
                            Log.e("GDM onContentTime", "GOOGLE Tracking VOD video_progress_50. percent: " + percent);
                            mFirebaseAnalytics.logEvent("video_progress_50", params);
                            Log.e("Firebase Log", "50% event logged");
                            trackedHalf = true;
                        } else if(percent >= .75 && percent < .99 && !trackedThird){
                            Log.e("GDM onContentTime", "GOOGLE Tracking VOD video_progress_75. percent: " + percent);
                            mFirebaseAnalytics.logEvent("video_progress_75", params);
                            Log.e("Firebase Log", "75% event logged");
                            trackedThird = true;
                        } else if (percent >= .99 && !trackedComplete) {
                            //Nothing is sent to Firebase here; video_complete is logged in onContentComplete
                            trackedComplete = true;
                        }
                    }

                    //Livestreams log a duration event once every 60 seconds
                    if (secondsPlayed % 60 == 0 && mIsLiveStreamFlag) {
                        mFirebaseAnalytics.logEvent("video_duration", params);
                    }

                    buildGA4DurationTimer();
                }
            }
        }.start();

    }

    void stopGA4DurationTimer(){
        Log.e("TIMER STOPPED", "TIMER STOPPED");
        // Resets the count so the next timer chain starts its minute count from zero.
        secondsPlayed = 0;
        stopTimer = true;
    }

    public void manualAdContextCall(float seekTime) {
        // The cast applies to the sum before multiplying. A seekTime of 2.7 gives (int)7.7 = 7, so
        // the delay is 7000 ms.
        int adHandlerLength = (int) (5.0f + seekTime) * 1000;

        if (syncbakAPIHelper == null) {
            // When created here, the helper has no video ID.
            syncbakAPIHelper = new SyncbakAPIHelper(this, mNetwork, null, mSyncbakAPIKey, mSyncbakAPISecret, mAppStoreName, null);
        }

        manualAdContextHandler = null;
        manualAdContextHandler = new Handler(Looper.getMainLooper());
        manualAdContextHandler.postDelayed(manualAdContextRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks the handler because stopAdContextTimers sets it to null.
                if (manualAdContextHandler != null) {
                    syncbakAPIHelper.startSendAdContext();
                }
            }
        }, adHandlerLength);
    }

    /**
     * Sends the first ad context after 600000 ms (10 minutes), then again every 10 minutes for as
     * long as mAdContextHandler is not null.
     */
    public void startAdContextTimer() {
        if(syncbakAPIHelper == null){
            syncbakAPIHelper = new SyncbakAPIHelper(this, mNetwork, null, mSyncbakAPIKey, mSyncbakAPISecret, mAppStoreName, null);
        }
        // A timer that is already running is replaced, not left running beside the new one.
        if (mAdContextHandler != null) {
            mAdContextHandler.removeCallbacks(mAdContextRunnable);
        }
        mAdContextHandler = null;
        mAdContextHandler = new Handler(Looper.getMainLooper());
        mAdContextHandler.postDelayed(mAdContextRunnable = new Runnable() {
            @Override
            public void run() {
                syncbakAPIHelper.startSendAdContext();
                if (mAdContextHandler != null) {
                    mAdContextHandler.postDelayed(mAdContextRunnable, 600000);
                }
            }
        }, 600000);
    }

    /**
     * Removes pending runs and drops the helper, so the next start creates a new helper that has a
     * network but no video ID.
     */
    public void stopAdContextTimers() {
        if (mAdContextHandler != null) {
            mAdContextHandler.removeCallbacks(mAdContextRunnable);
        }

        if (manualAdContextHandler != null) {
            manualAdContextHandler.removeCallbacks(manualAdContextRunnable);
        }

        mAdContextHandler = null;
        manualAdContextHandler = null;
        syncbakAPIHelper = null;
    }

    // Requests Audio Focus
    private boolean requestAudioFocus() {
        if(mAudioManager == null) {
            return false;
        }
        // Permanent focus on the music stream. The state changes only if the request is granted.
        int result = mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        boolean requestAudioFocusSuccess = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
        if (requestAudioFocusSuccess) {
            mAudioFocusState = AudioFocusState.Focused;
        }
        return requestAudioFocusSuccess;
    }

    // Abandons Audio Focus
    private boolean abandonAudioFocus() {
        if(mAudioManager == null) {
            return false;
        }
        boolean abandonAudioFocusSuccess = AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == mAudioManager.abandonAudioFocus(this);
        if (abandonAudioFocusSuccess) {
            mAudioFocusState = AudioFocusState.NoFocusNoDuck;
        }
        return abandonAudioFocusSuccess;
    }


    /**
     * Returns the last text renderer that has at least one track group, or -1 when there is no
     * player, no mapped track info or no text track.
     */
    public int getCaptionTrackRendererIndex() {
        int textRendererIndex = -1;

        if(player == null || trackSelector.getCurrentMappedTrackInfo() == null)
            return textRendererIndex;

        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT && trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).length > 0) {
                textRendererIndex = i;
            }
        }
        return textRendererIndex;
    }

    public boolean areCaptionsAvailable() {
        // Availability depends only on whether a captions URL was passed, not on the renderers.
        return mCaptionsURL != null && !mCaptionsURL.isEmpty();
    }

    private boolean foundEnglishTrack() {
        for (int i = 0; i < player.getCurrentTrackGroups().length; i++) {
            // Checks only the first format of each group, and the name must equal exactly
            // "English".
            if (player.getCurrentTrackGroups().get(i) != null && mTrackNameProvider.getTrackName(player.getCurrentTrackGroups().get(i).getFormat(0)).equals("English")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only if a text renderer exists and, for enabling, mapped track info is present.
     * It returns false if trackSelector is null.
     */
    public boolean enableOrDisableTextTrack(boolean isEnabled) {
        int rendererIndexText = -1;

        if (trackSelector != null) {
            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.getParameters().buildUpon();

            rendererIndexText = getCaptionTrackRendererIndex();

            if (isEnabled) {

                if (trackSelector.getCurrentMappedTrackInfo() != null && rendererIndexText > -1) {

                    if (mIsLiveStreamFlag || mIsVODFlag) {
                        TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndexText);
                        // For live and VOD, forces the first track of the first text group.
                        DefaultTrackSelector.SelectionOverride myTrackSelection = new DefaultTrackSelector.SelectionOverride(0, 0);

                        trackSelector.setParameters(parametersBuilder.setSelectionOverride(rendererIndexText, trackGroups, myTrackSelection).build());
                    }

                    // The builder keeps its earlier changes, so this build also carries the
                    // override set above.
                    trackSelector.setParameters(parametersBuilder.setRendererDisabled(rendererIndexText, false).build());
                    player.addTextOutput(this);
                    return true;
                }
            } else {
                if ((rendererIndexText > -1)) {
                    //If you sent a rendererIndex of -1 then the program will crash trying to look up -1 on the cue array
                    trackSelector.setParameters(parametersBuilder.setRendererDisabled(rendererIndexText, true).build());
                    // Disabling the renderer and clearing overrides share one builder, so the
                    // second build applies both changes.
                    trackSelector.setParameters(parametersBuilder.clearSelectionOverrides().build());
                    player.removeTextOutput(this);
                    return true;
                }
            }
        }
        return false;
    }

    private void sendEmitterMessage(String type) {
        // These static resets happen on every call, even after a message has already been sent.
        // mAdIsPlayingFlag is reset at the end, after the seconds below have read it.
        mSyncbakInitializingFlag = true;
        NativeExoPlayerActivity.mVidURL = "";
        mVastTag = "";
        NativeExoPlayerActivity.mCurrentPosition = 0;
        // Only the first message from this activity is sent to React Native. Later calls only
        // reset state.
        if (!mEmitterMessageSentFlag) {
            mEmitterMessageSentFlag = true;
            WritableMap params = Arguments.createMap();
            switch (type) {
                case "finish":
                    params.putString("type", "finish");
                    break;
                case "player_closed":
                    params.putString("type", "player_closed");
                    int seconds = 0;
                    if (!mAdIsPlayingFlag) {
                        if (player != null) {
                            // toSeconds truncates, so 90500 ms gives 90.
                            seconds = Math.round(TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()));
                        } else if (mCurrentPosition != 0) {
                            seconds = mCurrentPosition;
                        }
                    }
                    params.putInt("seconds", seconds);
                    break;
                case "finish_with_error":
                    params.putString("type", "finish_with_error");
                    break;
            }
            RNEmitterHelper.sendEvent("PlayerEvent", params);
        }
        mAdIsPlayingFlag = false;
    }

    /**
     * Runs only once per activity. It always gives up audio focus, but it never calls finish for
     * livestreams.
     */
    private void finishActivity() {
        if (!calledFinishActivity) {
            calledFinishActivity = true;
            abandonAudioFocus();
            if (!mIsLiveStreamFlag && !isFinishing()) {
                finish();
            }
        }
    }
}
