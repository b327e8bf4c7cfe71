/*
 * Fetches live-channel and on-demand stream addresses and a program listing from a GraphQL
 * service, and reports ad context for the live channel being watched. The constructor stores the
 * API key, secret, store name, video id and device id in static fields that the request and token
 * code reads later, so it must run before any fetch. Each request goes through
 * generateSyncbakRequest, which attaches two signed JWTs: a day-long API token and a five-minute
 * token carrying the MD5 of the exact body. The live and on-demand tasks write the stream URL into
 * shared static state, pass it to the player activity, and then start the ad-context task, which
 * asks the activity to schedule the next report.
 */
package com.dallalor.source;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.dallalor.source.exoPlayer.NativeExoPlayerActivity;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncbakAPIHelper {
	/**
	 * Only this field belongs to the instance; when the constructor gets a null context it stays
	 * null, and each task starter then logs and does nothing.
	 */
	private Context mContext;
	private static String mNetwork;
	private static String mApiKey;
	private static String mBase64Secret;
	private static String mAppStoreName;
	private static String mPreviousNewscastLimit;
	private static String programTitle;
	private static boolean isDevicePrivate;
	private static boolean mBuildPlayerFlag;
	
	private static long mDeviceTimeOffset;
	
	/**
	 * Shared across instances: a constructor call with a null or empty id keeps whatever id an
	 * earlier instance stored.
	 */
	private static String mVideoID;
	
	/**
	 * Holds the URL from whichever live or on-demand task last matched. The tasks pass it to the
	 * player even when their own request failed, so it can hold an earlier result or stay empty.
	 */
	private static String mVidUrlHD = "";
	/**
	 * Set only by the live task; until it is non-empty the ad-context task sends nothing and
	 * returns false.
	 */
	private static String mLiveChannelID;
	private static String mDeviceID = "";
	private static String advertisingIdClient;
	private static boolean mSendAdContextFlag;


	private static JSONArray mLivestreamSchedule;
	
	private static String mVersion;
	
	private static final char[] hexArray = "0123456789abcdef".toCharArray();
	
	/**
	 * Apart from the video id, nothing is stored when context is null, so the static settings keep
	 * the values from any earlier instance. Otherwise each call overwrites the shared settings,
	 * and the most recent instance wins.
	 */
	public SyncbakAPIHelper(Context context, String network, String vidID, String apiKey, String base64Secret, String appStore, String prevNewscastLimit){
		if(vidID != null && !vidID.isEmpty()) {
			mVideoID = vidID;
		}
		if ( context != null ) {
			mContext = context;
			mApiKey = apiKey;
			mBase64Secret = base64Secret;
			mAppStoreName =  appStore;
			mNetwork = network;
			mPreviousNewscastLimit = prevNewscastLimit;
			
			final PackageManager pm = mContext.getPackageManager();

			Log.e("HERE", "SYNCBAK HELPER: " + vidID + " secret: " + mNetwork);

			try {
				// If the package lookup fails, mVersion keeps its previous value. That value goes
				// out as the app version in both the API token and the ad-context mutation.
				mVersion = pm.getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (final PackageManager.NameNotFoundException ve) {
				ve.printStackTrace();
			}
			// If the secure id is missing, a random UUID is used instead. It is regenerated on
			// every construction, so on such devices the device id in the tokens changes between
			// instances.
			if (Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
				mDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				mDeviceID = UUID.randomUUID().toString();
			}
		}
	}
	
	/**
	 * The context must be a NativeExoPlayerActivity or the cast throws. The task does the lookup
	 * off the main thread and builds the player when it finishes.
	 */
	public void getLiveSyncbakStreamUrlForID() {
		if( mContext != null ) {
			GetLiveStreamURLForID urlTask = new GetLiveStreamURLForID((NativeExoPlayerActivity) mContext);
			urlTask.execute();
		} else {
			Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
		}
	}
	/**
	 * Same preconditions as the live starter, but it looks up a single on-demand item by mVideoID.
	 */
	public void getVODSyncbakStreamUrlForID() {
		if( mContext != null ) {
			GetVODStreamURLForID urlTask = new GetVODStreamURLForID((NativeExoPlayerActivity) mContext);
			urlTask.execute();
		} else {
			Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
		}
	}
	
	/**
	 * Fetches the full live channel list and picks the channel whose id contains the stored video
	 * id, taking its stream URL, id and current program title.
	 */
	public class GetLiveStreamURLForID extends AsyncTask<Void, Void, Boolean> {
		HttpURLConnection channelsRequest;
		String videoTitle;

		private WeakReference<NativeExoPlayerActivity> activityReference;

		// only retain a weak reference to the activity
		public GetLiveStreamURLForID(NativeExoPlayerActivity activity) {
			this.activityReference = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Each escaped quote becomes a JSON string quote, so the body is a JSON object
				// whose query field holds the GraphQL text and whose variables are empty.
				channelsRequest = generateSyncbakRequest("{\"query\": \"query { liveChannels { id title description callsign listImages { type url size } posterImages { type url size } isNew type status onNow { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir airDate } onNext { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir airDate } isNielsenEnabled isClosedCaptionEnabled location networkAffiliation streamUrl } }\",\"variables\":{}}");
				if(channelsRequest != null) {
					if (channelsRequest.getResponseCode() == 200) {
						InputStream inputStream = new BufferedInputStream(channelsRequest.getInputStream());
						BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
						String line;
						StringBuilder sb = new StringBuilder();

						while ((line = in.readLine()) != null) {
							sb.append(line);
						}
						JSONObject jsonData = new JSONObject(sb.toString().trim());
						JSONObject root  = jsonData.getJSONObject("data");
						JSONArray liveChannels = root.getJSONArray("liveChannels");

						// The title comes from the onNow of the channel that matches below.
						JSONObject liveChannel;

						// There is no break, so when several channel ids contain the video id, the
						// last one in the list wins. Because the test is a substring match, a
						// stored id of 12 also matches a channel id of a12b.
						for (int i = 0; i < liveChannels.length(); i++) {
							liveChannel = liveChannels.getJSONObject(i);

							if((liveChannel.getString("id").contains(mVideoID))) {
								mVidUrlHD = liveChannel.getString("streamUrl");
								mLiveChannelID = liveChannel.getString("id");
								// If onNow or its title is missing or JSON null, these getters
								// throw JSONException. The catch below then shows error 135.
								videoTitle = liveChannel.getJSONObject("onNow").getString("title");
								Log.e("THIS IS THE SYNCBAK LIVESTREAM DATA",videoTitle);

								Log.e("LIVECHANNEL", "LIVE CHANNEL " + mVidUrlHD);
							}
						}
					} else {
						// A non-200 status shows error 125 but still returns true, so
						// onPostExecute builds the player with whatever mVidUrlHD already holds.
						Log.e("GDM", "There was an error in getLiveStreamURLForID. channelsRequest Return code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());

						showErrorDialog(activityReference, "getLiveStreamURLForID - channelsRequest - Error Code: 125 - Response Code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());
					}
					channelsRequest.disconnect();

				} else {
					Log.e("GDM", "There was an error in getLiveStreamURLForID channelsRequest was null. Cannot continue.");

					showErrorDialog(activityReference, "getLiveStreamURLForID - Error Code: 130 - channelsRequest was null.");
				}
			} catch (IOException | JSONException e) {
				Log.e("GDM", "There was an error in getLiveStreamURLForID. Error: " + String.valueOf(e.getCause()) + " - " + e.getLocalizedMessage() + "\n\nStack Trace: ");
				for(int i = 0; i < e.getStackTrace().length; i++) {
					Log.e("Stack "+i, e.getStackTrace()[i].toString());
				}

				showErrorDialog(activityReference, "getLiveStreamURLForID - Error Code: 135 - Error: " + e.getMessage());
				if (channelsRequest != null) {
					channelsRequest.disconnect();
				}
			}
			// The result is always true, so onPostExecute cannot tell success from failure; the
			// outcome shows only in mVidUrlHD and videoTitle.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			// Runs on the main thread after the background work, and every player build is
			// followed by a new ad-context task.
			activityReference.get().buildLivePlayer(mVidUrlHD,videoTitle);
			startSendAdContext();

		}
		
	}
	
	/**
	 * Requests one on-demand item by the stored id and takes its stream URL only if the returned
	 * id contains that id.
	 */
	public class GetVODStreamURLForID extends AsyncTask<Void, Void, Boolean> {
		HttpURLConnection channelsRequest;
		String videoTitle;

		private WeakReference<NativeExoPlayerActivity> activityReference;

		// only retain a weak reference to the activity
		public GetVODStreamURLForID(NativeExoPlayerActivity activity) {
			this.activityReference = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// mVideoID is spliced into the query text as is, so it must contain no quote or
				// backslash, or the body stops being valid JSON.
				channelsRequest = generateSyncbakRequest("{\"query\": \"query { videoOnDemandItem(id:\\\"" + mVideoID + "\\\")  { id title airDate description duration listImages { type url size } posterImages { type url size } streamUrl } }\",\"variables\":{}}");
				if (channelsRequest != null) {
					if (channelsRequest.getResponseCode() == 200) {
						InputStream inputStream = new BufferedInputStream(channelsRequest.getInputStream());
						BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
						String line;
						StringBuilder sb = new StringBuilder();

						while ((line = in.readLine()) != null) {
							sb.append(line);
						}
						JSONObject jsonData = new JSONObject(sb.toString().trim());
						JSONObject root  = jsonData.getJSONObject("data");
						JSONObject jsonVidObject = root.getJSONObject("videoOnDemandItem");
						// The title is read before the id check, so a mismatched item still
						// supplies the title while mVidUrlHD keeps its earlier value.
						videoTitle = jsonVidObject.getString("title");


							if ((jsonVidObject.getString("id").contains(mVideoID))) {
								mVidUrlHD = jsonVidObject.getString("streamUrl");

								Log.e("VIDEOONDEMEND", "VOD ITEM " + mVidUrlHD);
							}

					} else {
						Log.e("GDM", "There was an error in getVODStreamURLForID. channelsRequest Return code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());

						showErrorDialog(activityReference, "getVODStreamURLForID - channelsRequest - Error Code: 125 - Response Code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());
					}
					channelsRequest.disconnect();

				} else {
					Log.e("GDM", "There was an error in getVODStreamURLForID channelsRequest was null. Cannot continue.");

					showErrorDialog(activityReference, "getVODStreamURLForID - Error Code: 130 - channelsRequest was null.");
				}
			} catch (IOException | JSONException e) {
				Log.e("GDM", "There was an error in getVODStreamURLForID. Error: " + String.valueOf(e.getCause()) + " - " + e.getLocalizedMessage() + "\n\nStack Trace: ");
				for(int i = 0; i < e.getStackTrace().length; i++) {
					Log.e("Stack "+i, e.getStackTrace()[i].toString());
				}

				showErrorDialog(activityReference, "getVODStreamURLForID - Error Code: 135 - Error: " + e.getMessage());
				if (channelsRequest != null) {
					channelsRequest.disconnect();
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			// The on-demand path also calls buildLivePlayer. The ad-context task that follows
			// sends nothing unless an earlier live lookup left a channel id in the shared state.
			activityReference.get().buildLivePlayer(mVidUrlHD,videoTitle);
			startSendAdContext();

		}
		
	}
	/**
	 * Creates a new task on every call, because an AsyncTask instance can be executed only once.
	 */
	public void startSendAdContext(){
		if( mContext != null ) {
			Log.e("GDM", "SyncbakAPIHelper - SendAdContext is starting.");
			SendAdContext sendContext = new SendAdContext((NativeExoPlayerActivity) mContext);
			sendContext.execute();
		}else{
			Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
		}
	}
	
	/**
	 * As a static nested class, it reaches only the static fields: it reads mLiveChannelID,
	 * mAppStoreName and mVersion, and writes advertisingIdClient and isDevicePrivate.
	 */
	public static class SendAdContext extends AsyncTask<Void, Void, Boolean> {
		HttpURLConnection adCtxRequest;
		/**
		 * Captured in whole seconds when the task is constructed; it is used only in the
		 * scheduling arithmetic in onPostExecute.
		 */
		long time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		/**
		 * Upper bound, in seconds, for a manually scheduled next call; each new task starts again
		 * at 600.
		 */
		float nextAdCtxCall = 600;
		String data;
		String jObject;

		private WeakReference<NativeExoPlayerActivity> activityReference;

		// only retain a weak reference to the activity
		public SendAdContext(NativeExoPlayerActivity activity) {
			this.activityReference = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String postBody;
			if( mLiveChannelID != null && !mLiveChannelID.isEmpty() ) {

				// The catch clauses run from specific to general because FileNotFoundException and
				// EOFException are IOException subclasses. Every clause only logs, so the task
				// still returns true after a failure.
				try {
					// A limit-ad-tracking value other than 0 counts as private. If the setting is
					// missing, the default of 0 treats the device as not private.
					advertisingIdClient = Settings.Secure.getString(activityReference.get().getContentResolver(), "advertising_id");
					isDevicePrivate = Settings.Secure.getInt(activityReference.get().getContentResolver(), "limit_ad_tracking", 0) != 0;

					String isPrivateString = "";
					// Private devices send an empty advertiser id with isPrivate:true. Others send
					// the id read above; if that id is null, string concatenation writes the text
					// null.
					if (isDevicePrivate != true) {
						isPrivateString = "advertiserId:\\\"" + advertisingIdClient + "\\\", isPrivate:false";
					} else {
						isPrivateString = "advertiserId:\\\"\\\", isPrivate:true";
					}
					// Each escaped quote ends up as a plain quote in the GraphQL text, so a
					// channel id abc appears as liveChannelId:"abc". The privacy string is the
					// fixed value 1---.
					postBody = "{\"query\": \"mutation { updateLiveChannelAdContext(liveChannelId:\\\"" + mLiveChannelID + "\\\", appPlatform:FIRETV, appName:\\\"" + mAppStoreName + "\\\", referrer:\\\"\\\", appVersion:\\\"" + mVersion + "\\\", usPrivacyString:\\\"1---\\\", " + isPrivateString + ") { code success message }}\", \"variables\":{}}";
					// If this returns null, the next line throws a NullPointerException, which the
					// last catch logs.
					adCtxRequest = generateSyncbakRequest(postBody);

					// HttpURLConnection throws an IOException here for error statuses. Those
					// failures are therefore logged by the catch blocks rather than by the status
					// check below.
					InputStream inputStream = new BufferedInputStream(adCtxRequest.getInputStream());
					BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
					String line;
					StringBuilder sb = new StringBuilder();

					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					jObject = sb.toString().trim();
					data = convertStreamToString(adCtxRequest.getInputStream());

					if (adCtxRequest != null && adCtxRequest.getResponseCode() != 200) {
						Log.e("GDM", "There was an error in " +
								"SendAdContext. Status Code: " + adCtxRequest.getResponseCode() + " Response Message: " + adCtxRequest.getResponseMessage() + " postBody: " + postBody);
					}
				} catch (FileNotFoundException e) {
					Log.e("GDM", "There was an error in " +
							"SendAdContext. FileNot: " + e.getMessage());
					e.printStackTrace();

				} catch (MalformedURLException e) {
					Log.e("GDM", "There was an error in " +
							"SendAdContext. MalFormed: " + e.getMessage());

				} catch (EOFException e) {
					Log.e("GDM", "There was an error in " +
							"SendAdContext. EOF: " + e.getMessage());

				} catch (IOException e) {
					Log.e("GDM", "There was an error in " +
							"SendAdContext. IO: " + e.getMessage());
				} catch (Exception e) {
					Log.e("GDM", "There was an error in " +
							"SendAdContext. Error: " + e.getMessage());
				}
			}else{
				// Returning false still lets onPostExecute run, so the activity's timers are reset
				// and rescheduled even when nothing was sent.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			// A fixed constant minus this task's creation time, in seconds. A result strictly
			// between 0 and 600 schedules a manual call after that many seconds; any other value,
			// including zero and negatives, starts the regular timer. For example, 120 schedules a
			// call in 120 seconds, while 900 or -5 start the timer.
			float adCtxCall = 1548967032L - time;

			NativeExoPlayerActivity activity = activityReference.get();
			// A screen that is gone or closing schedules nothing more.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				return;
			}

			// The activity's ad-context timers are stopped before either branch below schedules
			// the next report.
			activity.stopAdContextTimers();

			if(adCtxCall < nextAdCtxCall && adCtxCall > 0) {
				nextAdCtxCall = adCtxCall;
				Log.e("HERE","SyncbakAPIHelper - Manually Schedule: call ad ctx in " + adCtxCall + " seconds");
				activity.manualAdContextCall(adCtxCall);

			} else {
				Log.e("HERE","SyncbakAPIHelper - NOT Manuallly Schedule: ad ctx in " + adCtxCall + " seconds DO NOT CALL manual timer method");
				activity.startAdContextTimer();
			}
		}
	}
	/**
	 * Blocks the calling thread on the network, so Android requires it to run off the main thread.
	 * It returns the trimmed response with its lines joined, or null when the connection is null,
	 * the status is not 200, or reading fails. It returns the raw text and does not parse it.
	 */
	public String getSyncbakData() {
		String retVal = null;

		try {
			HttpURLConnection channelsRequest = null;
			// graphql query limits the number of newscasts shown
			String postBody = "{\"query\": \"query { videoOnDemand (first: "+mPreviousNewscastLimit+") { id title description duration listImages { type url size } posterImages { type url size } airDate streamUrl} liveChannels { id title description callsign listImages { type url size } posterImages { type url size } isNew type status onNow { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir airDate } onNext { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir airDate } isNielsenEnabled isClosedCaptionEnabled location networkAffiliation } }\",\"variables\":{}}";
			
			Log.e("Info 6", "Post body:  " + postBody);
			
			// mPreviousNewscastLimit goes straight into the first argument, so it must be a
			// numeric string; a null limit produces first: null in the query.
			channelsRequest = generateSyncbakRequest(postBody);
			if(channelsRequest != null) {
				if (channelsRequest.getResponseCode() == 200) {
					InputStream inputStream = new BufferedInputStream(channelsRequest.getInputStream());
					BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
					String line;
					StringBuilder sb = new StringBuilder();
					
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					retVal = sb.toString().trim();
					
				} else {
					Log.e("GDM", "There was an error in getSyncbakData. channelsRequest Return code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());
				}
				channelsRequest.disconnect();
				
			} else {
				Log.e("GDM", "There was an error in getSyncbakData channelsRequest was null. Cannot continue.");
			}
		} catch (IOException e) {
			Log.e("GDM", "There was an error in getSyncbakData. Error: " + String.valueOf(e.getCause()) + " - " + e.getLocalizedMessage() + "\n\nStack Trace: ");
			for(int i = 0; i < e.getStackTrace().length; i++) {
				Log.e("Stack "+i, e.getStackTrace()[i].toString());
			}
		}

		return retVal;
	}
	/**
	 * Unlike the readers above, this appends a newline after every line, including the last. It
	 * decodes with the platform default charset and closes the stream even when reading fails.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when the API key is "0" or empty, or when an IOException occurs; mApiKey must
	 * be non-null for the equals check. Both tokens are built fresh for each request. The
	 * signature covers exactly postBody, so the bytes written must come from the same string that
	 * was hashed. Opening the output stream connects, and the caller reads the status afterwards.
	 */
	private static HttpsURLConnection generateSyncbakRequest(String postBody) {
		HttpsURLConnection request = null;
		try {
			if( !mApiKey.equals("0") && !mApiKey.isEmpty() ) {
				Log.e("CONNECTION", "ATTEMPTING TO GET TOKEN");
				// A JVM system property can override the endpoint; the literal is used when the
				// property is unset.
				URL url = new URL(System.getProperty("syncbak.graphql.url", "https://graphql-api.aws.syncbak.com/graphql"));
				String token = getAPIToken();
				String querySignatureToken = getQuerySignatureToken(postBody);
				
				request = (HttpsURLConnection) url.openConnection();
				request.setRequestProperty("User-Agent", MainApplication.userAgent);

				request.setRequestProperty("api-token", token);
				request.setRequestProperty("query-signature-token", querySignatureToken);
				request.setUseCaches(false);
				
				if(postBody != null) {
					request.setDoOutput(true);
					request.setRequestMethod("POST");
					request.setRequestProperty("Content-Type", "application/json");
					request.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
					request.getOutputStream().close();
				}
			}
		} catch (IOException e) {
			Log.e("GDM", "There was an error in generateSyncbakRequest. Error: " + e.getMessage());
			return null;
		}
		
		return request;
	}
	/**
	 * Builds a JWT that is valid for 86400 seconds, one day, from its issue time: an iat of 1000
	 * gives an exp of 87400. The kid header carries mApiKey. The HMAC key is the UTF-8 bytes of
	 * mBase64Secret exactly as stored, not a base64 decoding of it.
	 */
	private static String getAPIToken(){
		
		long iat = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		Map<String, Object> claims = new HashMap<String, Object>();
		claims.put("deviceId", mDeviceID);
		claims.put("iat", iat);
		claims.put("exp", iat + 86400);
		claims.put("aud", "https://syncbak-api.aws.syncbak.com");
		claims.put("deviceType", 16);
        claims.put("appPlatform", "firetv");
        claims.put("appName", mAppStoreName);
		claims.put("appVersion", mVersion);

		Map<String, Object> header = new HashMap<String, Object>();
		header.put("alg", "HS256");
		header.put("kid", mApiKey);
		header.put("typ", "JWT");
		
		SecretKey secretKey = Keys.hmacShaKeyFor(mBase64Secret.getBytes(StandardCharsets.UTF_8));
		String apiToken =
				Jwts.builder()
					.setHeader(header)
					.setClaims(claims)
					.signWith(secretKey)
					.compact();
		
		return apiToken;
	}
	
	/**
	 * Uses the same key and header as the API token but is valid for only 300 seconds. The MD5
	 * hash claim ties the token to one request body, so it must be regenerated whenever the body
	 * changes.
	 */
	private static String getQuerySignatureToken(String query){
		long iat = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		String hash = md5HexDigest(query);
		
		Map<String, Object> claims = new HashMap<String, Object>();
		claims.put("deviceId", mDeviceID);
		claims.put("iat", iat);
		claims.put("exp", iat + 300);
		claims.put("aud", "https://syncbak-api.aws.syncbak.com");
		claims.put("hash", hash);
		
		Map<String, Object> header = new HashMap<String, Object>();
		header.put("alg", "HS256");
		header.put("kid", mApiKey);
		header.put("typ", "JWT");
		
		SecretKey secretKey = Keys.hmacShaKeyFor(mBase64Secret.getBytes(StandardCharsets.UTF_8));
		String querySignatureToken =
				Jwts.builder()
						.setHeader(header)
						.setClaims(claims)
						.signWith(secretKey)
						.compact();
		
		return querySignatureToken;
	}
	/**
	 * text.getBytes() uses the platform default charset. MD5 is an algorithm every Java platform
	 * must provide, so the RuntimeException path is not expected in practice.
	 */
	public static String md5HexDigest(String text) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] md5;
			md.update(text.getBytes());
			md5 = md.digest();
			
			// The positive signum keeps the value unsigned, but BigInteger drops leading zero
			// digits. For example, a digest whose first byte is 0x0a prints as 31 hex digits
			// starting with a, and the padding below restores the leading 0.
			BigInteger bigInt = new BigInteger(1, md5);
			String output = bigInt.toString(16);
			
			// Fill to 32 chars
			output = String.format("%32s", output).replace(' ', '0');
			return output;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Called from background threads, so it posts the dialog to the main looper. The activity is
	 * checked when the runnable runs, so a screen that closed in between gets no dialog. Pressing
	 * Go Back finishes the activity.
	 */
	private static void showErrorDialog(WeakReference<NativeExoPlayerActivity> activityReference, final String message) {
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable showDialogError = new Runnable() {
			@Override
			public void run() {
				if (activityReference != null && activityReference.get() != null && !activityReference.get().isFinishing() && !activityReference.get().isDestroyed()) {

					new AlertDialog.Builder(activityReference.get())
							.setMessage("There was a problem showing the live video. Please check your network connection and try again. If problem continues please contact the station's help desk.\n\nError message: " + message)
							.setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									activityReference.get().finish();
								}
							})
							.setTitle("Issue with Live Video")
							.show();
				}
			}
		};
		mainHandler.post(showDialogError);
	}
}
