/*
 * Manages one native-campaign promo video. It finds a playable copy in the app's bundled assets or
 * in a cache folder, and downloads and unzips the video when no copy matches the configured CRC.
 * It then counts shows and clicks per video id in local storage, under keys of the form
 * "<counter>_<videoId>". Callers pass the placement location through getPath, then call onShown,
 * onClicked and onHidden as the player changes state. Those calls update the counters, log
 * analytics events and build attribution links that append the advertising id, location and video
 * name.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.ZipDecompress;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideo
{
	protected final static String TAG = "NativeCampaignVideo";
	
	private final String mStore;
	/**
	 * Root of the download cache. Each video gets its own subfolder named by its videoId.
	 */
	private final String mRemoteDir; 
	private final TTPAppInfo mAppInfo;
	private final TTPLocalStorage mLocalStorage;
	private Elephant mElephant;
	private JSONObject mConfig; 
	/**
	 * Set to true by checkFileAndUpdate when the video is found in the bundled assets.
	 */
	private boolean mIsLocalVideo;
	private int mShows;
	private int mClicks;
	private long mLastSeen; 
	/**
	 * Holds an asset-relative path when the video comes from assets, or an absolute file path when
	 * it was cached or downloaded. Null means there is nothing to play, which getPath and
	 * serialize check.
	 */
	private String mFilePathOnDisc;
	/**
	 * A value of 0 means no checksum was configured, so any file with the expected name is
	 * accepted.
	 */
	private long 	mCrc;
	private TTPFileUtils mFileUtils;
	private String mTrackingUrl;
	private String mVideoUrl;
	private String mImpressionUrl;
	private boolean mIsPlaying;
	/**
	 * Set by getPath, or "NA" when no location is given. AddToLink leaves out the location
	 * parameter for "NA".
	 */
	private String mLocation;
	private String mVideoId;
	private String mFileName;
	private String mBundleId;

	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN 	= "lastSeen";
	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT 	= "click";
	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT = "display";
	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED 	= "isInstalled";
	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";

	/**
	 * uiAction values for sendLogEvent. Only Impression and Click also produce the promotion-page
	 * event.
	 */
	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION = "Impression";
	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_CLICK = "Click";
	private static final String TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE = "Close";

	private TTPHttpConnectorFactory mConnectorFactory;
	private AssetFileDescriptor mFileDescriptor;
	private AppsFlyer mAppsFlyer;
	private Analytics mAnalytics;
	/**
	 * Callbacks waiting on the download in progress. A non-empty list means a download thread is
	 * running. Access is guarded by synchronizing on the list itself.
	 */
	private final List<VideoReadyCallback> mDownloadCallbacks = new ArrayList<>();
	
	public interface VideoReadyCallback
	{
		abstract public void onVideoReady(boolean success);
	}
	
	/**
	 * updateConfig must run before the storage reads, because the storage keys are built from
	 * mVideoId, which comes from the config. With reset, the counters start at 0 only in memory;
	 * stored values are overwritten at the next onShown or onClicked. mLastSeen is loaded whether
	 * or not reset is set.
	 */
	public NativeCampaignVideo(TTPServiceManager.ServiceMap services, JSONObject config, boolean reset) {
		mAppInfo = services.getService(TTPAppInfo.class) ;
		mLocalStorage = services.getService(TTPLocalStorage.class);
		mElephant = services.getService(Elephant.class);
		mAppsFlyer = services.getService(AppsFlyer.class);
		mAnalytics = services.getService(Analytics.class);
		mConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
		mFileUtils = new TTPFileUtils();
        mRemoteDir = (mAppInfo.getCacheDir()+"/ttp"+"/nativeCampaign"); 
		mStore = "google"; 
		mConfig = config;
        mIsLocalVideo = false;
        updateConfig(config);
        mLastSeen = mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN+"_"+mVideoId, 0);
        if (reset){
        	mShows = 0;
        	mClicks = 0;
        }
        else{
        	mShows = (int) mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT+"_"+mVideoId, 0);
        	mClicks = (int) mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT+"_"+mVideoId, 0);
        	mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT+"_"+mVideoId, mShows);
        	mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT+"_"+mVideoId, mClicks);
        }
	}
	
	/**
	 * Missing string keys become null and a missing CRC becomes 0. The method then re-runs the
	 * asset and cache lookup, which may set mFilePathOnDisc.
	 */
	public void updateConfig(JSONObject config)
	{
		mConfig = config;
        mBundleId = config.optString("bundleId", null);
        mVideoUrl = config.optString("videoUrl", null);
        mTrackingUrl = config.optString("trackingUrl", null);
        mVideoId = config.optString("videoId", null);
        mFileName = config.optString("videoFileName", null);
        mCrc = config.optLong("videoCRC32", 0);
        mImpressionUrl = config.optString("impressionUrl", null);       
		updateExistOnDisk();
	}
	
	/**
	 * When a matching file is already present, the callback runs at once on the calling thread.
	 * Otherwise it runs later on the UI thread, once the download finishes.
	 */
	public void videoShouldCache(final VideoReadyCallback notify) {
		if (!updateExistOnDisk()) { // video shold be cached
			downloadVideo(notify);
		} else {
			notify.onVideoReady(true);
		}
	}

	/**
	 * Opens the asset and computes a CRC over its stream. The asset is accepted when mCrc is 0 or
	 * equal to that CRC. A missing asset throws IOException, which is logged and gives false.
	 */
	private boolean checkFileAndUpdate(AssetManager am, String path) {

		if (path != null) {
			try {
				InputStream is = am.open(path);
				if (is != null) {
					long crc = mFileUtils.calcCRC(is);
					if (mCrc == 0 || mCrc == crc) {
						Log.v(TAG, "found " + mFileName + " that matches given crc(or crc was not given). will play video from assets.");
						mFilePathOnDisc = path;
						mIsLocalVideo = true;
						return true;
					}
				}				
			} catch (IOException e) {
				Log.e(TAG, "failed to get video from assets manager. exception - " + e.getMessage());
			}		
		}
		return false;
	}

	/**
	 * Looks in three places, in this order: the asset named mFileName, the same name under
	 * "nativeCampaign/" in assets, then the cached file. Returns false at once when no file name
	 * is configured.
	 */
	public boolean updateExistOnDisk() {

		AssetManager am = TTPFileUtils.getAssetManager(mAppInfo.getActivity());
		
	    if (mFileName != null) {
	    	if (checkFileAndUpdate(am, mFileName)) {
	    		return true;
	    	} else if (checkFileAndUpdate(am, "nativeCampaign/" + mFileName)) {
	    		return true;
	    	}
	    	
	    	Uri uri = Uri.parse(mVideoUrl);		     		    		    
	    	String destFolder = mRemoteDir+"/"+mVideoId;
		    String tempFilePath = destFolder+"/"+uri.getLastPathSegment();
		    String videoFilePath = mRemoteDir+"/"+mVideoId+"/"+mFileName;
	
			// Cached location example: mRemoteDir "cache/ttp/nativeCampaign", videoId "v1" and
			// file "clip.mp4" give "cache/ttp/nativeCampaign/v1/clip.mp4".
			if (mFileUtils.isFileExist(videoFilePath)) {
	    		long crc = mFileUtils.calcFileCRC(videoFilePath);
	    		if (mCrc == 0 || mCrc == crc) { // no crc was given or crc match
        			mFilePathOnDisc = videoFilePath;	
					return true;
				}
	    	}
	    }
	    return false;
	}	
	
	public void downloadVideo(final VideoReadyCallback callback)
	{
		// Only the first caller starts a download. Later callers just queue and receive the same
		// result.
		synchronized (mDownloadCallbacks) {
			mDownloadCallbacks.add(callback);
			if (mDownloadCallbacks.size() > 1) {
				return; // this video is downloading already: that download's result reaches this callback too
			}
		}
		// every callback waiting for this download gets its result on the main thread
		final VideoReadyCallback notify = new VideoReadyCallback() {
			@Override
			public void onVideoReady(final boolean success) {
				final List<VideoReadyCallback> callbacks;
				synchronized (mDownloadCallbacks) {
					callbacks = new ArrayList<>(mDownloadCallbacks);
					mDownloadCallbacks.clear();
				}
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (VideoReadyCallback waiting : callbacks)
							waiting.onVideoReady(success);
					}
				});
			}
		};
		Thread downloadThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				
				boolean succeed = false;
				
				if (mVideoUrl != null) {
					Uri uri = Uri.parse(mVideoUrl);
			    	String destFolder = mRemoteDir+"/"+mVideoId; 
				    String tempFilePath = destFolder+"/"+uri.getLastPathSegment();
				    // Keeps only the part of the path before the first '?', for example
				    // ".../v1/pack.zip?x=1" becomes ".../v1/pack.zip".
				    int indexOfQuery = tempFilePath.indexOf('?');
				    if (indexOfQuery != -1) {
				    	tempFilePath = tempFilePath.substring(0, indexOfQuery);
				    }
					// Emptying the folder first means that files left from an earlier attempt
					// cannot be taken for the new video.
					mFileUtils.clearDir(destFolder);
					mFileUtils.makeDir(destFolder);	
					
					// The archive is downloaded into destFolder under the last URL segment, then
					// unzipped into the same folder.
					if (mConnectorFactory.createHttpConnector().startDownload(mVideoUrl, destFolder)) {
						ZipDecompress d = new ZipDecompress(tempFilePath, destFolder);
						if (d.unzip()) {
							File[] filesInDestFolder = mFileUtils.listFiles(destFolder);
							if (filesInDestFolder != null && filesInDestFolder.length > 0) {
								// Every .mp4 found updates mFilePathOnDisc, so the last one listed
								// is kept. The success callback fires only once, on the first
								// match. Leftover .zip entries are deleted.
								for (File f : filesInDestFolder) {
									if (f.getName().endsWith(".mp4")) {
										mFilePathOnDisc = f.getAbsolutePath();
										if (!succeed) {
											succeed = true;
											notify.onVideoReady(true);
										}
									} else if (f.getName().endsWith(".zip")) {
										 mFileUtils.removeFile(f.getAbsolutePath());
									}
								}
							}
						}
						else {
							Log.e(TAG, "downloadVideo: failed to unzip video zip");
						}
						// The downloaded archive is removed whether or not unzipping succeeded.
						mFileUtils.removeFile(tempFilePath);						
					}
					else {
						Log.e(TAG, "downloadVideo: failed to download video file");
					}
				}
				
				// False is reported when there is no URL, the download or unzip fails, or no .mp4
				// was extracted.
				if (!succeed) {
					notify.onVideoReady(false);
				}
			}
		});
		downloadThread.start();		
	}	
	
	
	public String getVideoId()
	{
		return mVideoId;
	}
	
	public boolean isPlaying(){
		return mIsPlaying;
	}
	
	/**
	 * Sends the impression request on its own thread and does not wait for it. The response is
	 * only logged.
	 */
	private void sendAppsFlyerImpression(final String url){
		Thread downloadThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				
				Log.d(TAG, "sendAppsFlyerImpression url: " + url);
				String response = mConnectorFactory.createHttpConnector().startDownload(url);
				Log.d(TAG, "sendAppsFlyerImpression "+response);	
			}
		});
		downloadThread.start();				
	}
	
	/**
	 * Copies the config through a string round trip, so the added fields do not change mConfig.
	 * isInstalled is true only when a bundle id and the Elephant service exist and isLocalApp
	 * confirms the app. Returns null on JSONException.
	 */
	public JSONObject serialize()
	{
		try
		{
			JSONObject obj = new JSONObject(mConfig.toString());
			obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT, mClicks);
			obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT, mShows);
			obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN, mLastSeen);

			if (mBundleId != null && mElephant != null && mElephant.isLocalApp(mBundleId))
				obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, true);
			else
				obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, false);
				
			obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK, (mFilePathOnDisc == null ? false : true));
			
			return obj;
		}
		catch (JSONException e)
		{
			Log.e(TAG, "failed to create json object. exception - " + e.getMessage());
		}
		
		return null;		
	}
	
	/**
	 * Returns null when the AppsFlyer service is missing. In that case onShown skips the
	 * impression, and onClicked passes a null link to the launcher.
	 */
	private String buildLink(String link){
		String newLink = null;
		if(mAppsFlyer != null){
			newLink = AddToLink(link, "advertising_id", "af_adset", "af_ad");
		}
		return newLink;
	}
	
	private String AddToLink(String link, String advertisingKey, String locationKey, String videoKey){

		if(link != null){
			String advid = TTPUtils.getAdvertisingId();		
			if (advid != null){
				link+=(link.contains("?")) ? "&" : "?";
				link += advertisingKey+"=" + advid;
			}			
			if(mLocation!=null && !mLocation.equals("NA")){
				link+=(link.contains("?")) ? "&" : "?";
				link += locationKey+"=" + mLocation;
			}
			if(mFilePathOnDisc != null){
				int lastIndexOfDiv = mFilePathOnDisc.lastIndexOf("/");
				String video;
				if(lastIndexOfDiv < 0){
					video = 	mFilePathOnDisc.substring(0, mFilePathOnDisc.lastIndexOf("."));
				}
				else{
					video = mFilePathOnDisc.substring(lastIndexOfDiv+1, mFilePathOnDisc.lastIndexOf("."));
				}
				
				link+=(link.contains("?")) ? "&" : "?";
				link += videoKey + "=" + video;
			}			
		}
		
		return link;
	}
	
	/**
	 * Expects mFilePathOnDisc to be set to a file name with an extension, as it is after a
	 * successful getPath. Every action logs a uiInteraction event with the file name minus its
	 * extension. Impression and Click also log a promotion-page event; Close logs only the first
	 * event.
	 */
	public void sendLogEvent(String uiAction)
	{
		if(mAnalytics == null)
			return;
		
		Uri uri = Uri.parse(mFilePathOnDisc);		     		    		    
	    String fileName = uri.getLastPathSegment();
	    JSONObject jsonObj = null;
		try{
			jsonObj = new JSONObject();
			jsonObj.put("UIAction", uiAction);
			jsonObj.put("UILocation", mLocation);
			jsonObj.put("UIName", fileName.substring(0, fileName.lastIndexOf('.')));
			jsonObj.put("UIType", "Native");
			jsonObj.put("platform", "ANDROID");
			mAnalytics.logEvent(7L, "uiInteraction", jsonObj, false, true);
			
		}catch(JSONException e){
			Log.e(TAG, "failed to create params json. exception - " + e.getMessage());
		}
		
		try{			
			jsonObj = new JSONObject();
			jsonObj.put("psdk in app location", mLocation);
			jsonObj.put("promoted app bundle id", mBundleId);
			jsonObj.put("ad unit id", mVideoId);
			jsonObj.put("promotion page name", mVideoId);
			jsonObj.put("ad unit name", mVideoId);
			jsonObj.put("promotion page id", mVideoId);
			jsonObj.put("automation mode", "manual");
			jsonObj.put("promotion page type", "native_campaign");
			jsonObj.put("ad unit type", "native_campaign_video");
			jsonObj.put("ad unit creative set", mBundleId);
			
			String eventName = null;
			if(uiAction.equals(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION))
				eventName = "Promotion Page Ad Unit View";
			else if(uiAction.equals(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK))
				eventName = "Promotion Page Ad Unit Click";
			
			if(eventName != null)
				mAnalytics.logEvent(1L, eventName, jsonObj, false, true);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When there is no file, it returns null and leaves mLocation unchanged. Otherwise it records
	 * the location that later events and links use.
	 */
	public String getPath(String location) {
		if (mFilePathOnDisc == null) {
			Log.e(TAG, "showLocation::show failed, video does not exists on disc");
    		return null;
    	}
		mLocation = location;
    	if(mLocation == null)
    		mLocation = "NA";
    	return mFilePathOnDisc;
	}
	
	/**
	 * Ignored while already playing, so a repeated show does not count twice. lastSeen is stored
	 * in whole seconds, for example 12345678 ms becomes 12345.
	 */
	public void onShown(){
		if (mIsPlaying) {
			Log.e(TAG, "showLocation::show failed, video already shown");
			return;
		}
		
		mIsPlaying = true;
		mShows++;
    	mLastSeen = new DateTime().getMillis() / 1000;
    	mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT+"_"+mVideoId, mShows);
    	mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN+"_"+mVideoId, mLastSeen);
    	
    	if(mImpressionUrl != null){
    		final String link = buildLink(mImpressionUrl);
    		if (link != null) // no attribution service: no impression to send
    			sendAppsFlyerImpression(link);
    	}
    	sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION);
	}
	
	/**
	 * The Close event is logged only if a show was in progress. The playing flag is cleared either
	 * way.
	 */
	public void onHidden(){
		if(mIsPlaying){
			sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE);			
		}
        
    	mIsPlaying = false;
	}
	
	/**
	 * Counts every call, even when the video is not playing. The store launcher runs on the UI
	 * thread with the tracking link, which may be null.
	 */
	public void onClicked(){
		mClicks++;
    	mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT+"_"+mVideoId, mClicks);
    	sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK);
    	
		Runnable r = new Runnable() {
			@Override
			public void run() {
				TTPAppLauncher launcher = new TTPAppLauncher();
				String link = buildLink(mTrackingUrl);
				launcher.OpenAppImpl(mStore, mBundleId, link, mAppInfo.getActivity());
			}
		};
		
		mAppInfo.getActivity().runOnUiThread(r);
	}

	/**
	 * True means mFilePathOnDisc is an asset path rather than a filesystem path.
	 */
	public boolean isLocalVideo() {
		return mIsLocalVideo;
	}
}
