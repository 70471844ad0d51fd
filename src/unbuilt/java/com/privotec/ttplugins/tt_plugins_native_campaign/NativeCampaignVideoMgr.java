/*
 * Keeps two maps of campaign videos keyed by id: the current set used for showing and a pending
 * set built from a later configuration. setConfig fills the current set the first time and the
 * pending set afterwards. onVideosStateChange then asks VideoChooser whether a set has a showable
 * video and, if not, starts caching the next downloadable one. A valid pending set is promoted by
 * swapping the maps, but the swap waits for onHidden while a video is on screen. Readiness of the
 * current set is kept in mIsReady and reported to the delegate only when it flips.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideoMgr implements Elephant.Listener {
    protected static final String TAG = "NativeCampaignVideoMgr";

    public enum ConfigTarget {
        PENDING,
        CURRENT,
    }

    /**
     * onNewConfigSet fires as soon as a pending set is found valid, even when the swap itself is
     * deferred.
     */
    interface Listener {
        void onNewConfigSet();
        void onVideoMgrReady(boolean isReady);
    }

    private Map<String, NativeCampaignVideo> mVideos;
    private Map<String, NativeCampaignVideo> mPendingVideos;
    private final TTPServiceManager.ServiceMap mServices;
    private final VideoChooser mChooser;
    private Elephant mElephant;
    private boolean mFirstInit;
    private Listener mDelegate;
    private boolean mIsReady;
    /**
     * Set by onShown and cleared by onHidden; while true, promoting the pending set is postponed.
     */
    private boolean mVideoIsShowing;
    /**
     * Records that a valid pending set is waiting for the current video to end.
     */
    private boolean mShouldSetConfigurationOnVideoEnd;

    public NativeCampaignVideoMgr(TTPServiceManager.ServiceMap  services, Listener delegate) {
        mDelegate = delegate;
        mVideos = new HashMap<>();
        mPendingVideos = new HashMap<>();
        mServices = services;
        mChooser = new VideoChooser();
        mElephant = services.getService(Elephant.class);
        mFirstInit = true;
        mVideoIsShowing = false;
        if (mElephant != null) {
            // Installed-app updates re-evaluate the current set, since an installed app removes
            // its videos from selection.
            mElephant.addListener(this);
        }
        mShouldSetConfigurationOnVideoEnd = false;
    }

    public void onResume() {
    }

    @Override
    public void onInstalledAppsUpdated() {
        onVideosStateChange(ConfigTarget.CURRENT);
    }

    /**
     * For CURRENT, refreshes readiness and caches the chooser's next downloadable current video.
     * For PENDING, promotes the set at once if a video is already showable; otherwise it caches
     * the next downloadable one and re-checks in the callback, promoting only if caching reported
     * ready and a video is now choosable.
     */
    void onVideosStateChange(ConfigTarget target) {
        if( target == ConfigTarget.CURRENT) {
            Log.d(TAG, "Updating current config (onVideosStateChange), config:" + serialize(mVideos).toString());
            updateIsReady();
            final String nextVideoIdToCache = mChooser.getNextDownloadable(serialize(mVideos));
            if (nextVideoIdToCache != null) {
                NativeCampaignVideo video = getVideo(nextVideoIdToCache, mVideos);
                // The callback ignores isReady and simply recomputes readiness through the
                // chooser.
                video.videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                    @Override
                    public void onVideoReady(boolean isReady) {
                        updateIsReady();
                    }
                });
            }
        }
        else {
            Log.d(TAG, "Updating pending config (onVideosStateChange): config: " + serialize(mPendingVideos).toString());
            final String vidId = mChooser.chooseVideoId(serialize(mPendingVideos));
            if( vidId != null) {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + vidId);
                newConfigurationIsValid();
            }
            else {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - no video. Checking if can download");
                final String vidToCacheId = mChooser.getNextDownloadable(serialize(mPendingVideos));
                if( vidToCacheId != null) {
                    Log.d(TAG, "Updating pending config (onVideosStateChange) - downloading video: " + vidToCacheId);
                    NativeCampaignVideo video = getVideo(vidToCacheId, mPendingVideos);
                    video.videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                        @Override
                        public void onVideoReady(boolean isReady) {
                            if( isReady ) {
                                String vidId = mChooser.chooseVideoId(serialize(mPendingVideos));
                                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + vidId);
                                if( vidId!= null) {
                                    Log.d(TAG, "Updating pending config (onVideosStateChange) video was available");
                                    newConfigurationIsValid();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void newConfigurationIsValid() {
        Log.d(TAG, "Updating config");
        mDelegate.onNewConfigSet();
        if( !mVideoIsShowing) {
            Log.d(TAG, "Updating config. Video not showing. updating is ready if needed.");
            // The old current map is reused as the new pending map and cleared, so previous videos
            // are dropped rather than merged.
            Map<String, NativeCampaignVideo> swapMap = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = swapMap;
            mPendingVideos.clear();
            updateIsReady();
        }
        else {
            Log.d(TAG, "Updating config, but waiting for video end to actually switch");
            mShouldSetConfigurationOnVideoEnd = true;
        }
    }

    private void updateConfigurationOnVideoEnd() {
        // Does nothing unless a promotion was deferred and no video is showing.
        if( !mVideoIsShowing && mShouldSetConfigurationOnVideoEnd) {
            Log.d(TAG, "Updating config, updateConfigurationOnVideoEnd");
            Map<String, NativeCampaignVideo> swapMap = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = swapMap;
            mPendingVideos.clear();
            updateIsReady();
            mShouldSetConfigurationOnVideoEnd = false;
        }
    }

    private void checkIfNewConfigurationIsValid() {
        // A deferred promotion is applied only if the pending set still has a showable video;
        // otherwise the flag stays set.
        String vidId = mChooser.chooseVideoId(serialize(mPendingVideos));
        if( vidId != null) {
            updateConfigurationOnVideoEnd();
        }
    }

    private void updateIsReady() {
        boolean wasReady = mIsReady;
        String vidId = chooseVideoId();
        // Ready means the chooser can name a video from the current set, so a set whose only video
        // is not on disk yet is not ready.
        mIsReady = vidId != null;
        Log.d(TAG, "Updating current is ready. Was Ready:" + wasReady + " isReady:" + mIsReady);
        if(!wasReady && mIsReady) {
            Log.d(TAG, "Updating current is ready: true");
            mDelegate.onVideoMgrReady(true);
        }
        else if(wasReady && !mIsReady) {
            Log.d(TAG, "Updating current is ready: false");
            mDelegate.onVideoMgrReady(false);
        }
    }

    public boolean wasInitialized() {
        return !mFirstInit;
    }

    /**
     * A null config leaves mFirstInit unchanged, so the next non-null call still fills the current
     * set. Entries that fail to parse are logged and skipped, and a later entry with the same
     * video id replaces an earlier one.
     */
    public void setConfig(JSONArray config, boolean localConfig) {
        if( config == null) {
            Log.e(TAG,"NativeCampaignVideoMgr::setConfig no content configured");
            return;
        }

        // The first call fills the current videos, every later call fills the pending ones
        boolean firstInit = mFirstInit;

        synchronized (this){
            if (mFirstInit) {
                for (int i = 0; i < config.length(); i++) {
                    try {
                        JSONObject cfg = config.getJSONObject(i);
                        NativeCampaignVideo vid = new NativeCampaignVideo(mServices, cfg, localConfig);
                        mVideos.put(vid.getVideoId(), vid);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                }

                mFirstInit = false;
            }

            else {
                mPendingVideos.clear(); // a newer config replaces a pending one that never became valid
                for (int i = 0; i < config.length(); i++) {
                    try {
                        JSONObject cfg = config.getJSONObject(i);
                        NativeCampaignVideo vid = new NativeCampaignVideo(mServices, cfg, localConfig);
                        mPendingVideos.put(vid.getVideoId(), vid);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                }
            }
        }

        // The captured flag selects the target, because mFirstInit has already been cleared during
        // a first call.
        if (firstInit)
            onVideosStateChange(ConfigTarget.CURRENT);
        else
            onVideosStateChange(ConfigTarget.PENDING);
    }

    public JSONArray serialize(Map<String, NativeCampaignVideo> source) {
        final JSONArray ret = new JSONArray();
        HashSet<String> keys;
        // Snapshot the keys under the lock, then iterate the copy
        synchronized (this){
            keys = new HashSet<>(source.keySet());
        }
        for (String videoId : keys) {
            // get runs outside the lock, so a key cleared in the meantime yields null and is
            // skipped.
            NativeCampaignVideo video = source.get(videoId);
            if (video != null)
                ret.put(video.serialize());
        }
        return ret;
    }

    boolean onShown(String vidId) {
        NativeCampaignVideo vid = getVideo(vidId, mVideos);
        if (vid != null) {
            vid.onShown();
            // Re-evaluating after the display count changes lets the chooser move to another video
            // once this one reaches its display limit.
            onVideosStateChange(ConfigTarget.CURRENT);
            mVideoIsShowing = true;
            return true;
        }
        return false;
    }

    void onClicked(String vidId) {
        NativeCampaignVideo vid = getVideo(vidId, mVideos);
        if (vid != null) {
            // Clicks feed the click condition, so readiness and caching are re-evaluated.
            vid.onClicked();
            onVideosStateChange(ConfigTarget.CURRENT);
        }
    }

    void onHidden(String vidId) {
        NativeCampaignVideo vid = getVideo(vidId, mVideos);
        if (vid != null) {
            vid.onHidden();
            mVideoIsShowing = false;
            // The end of a video is where a promotion deferred by newConfigurationIsValid can be
            // applied.
            checkIfNewConfigurationIsValid();
        }
    }

    /**
     * Returns null for an unknown id; a JSONException while filling still returns the partly
     * filled object.
     */
    public JSONObject getProperties(String location, String vidId) {
        NativeCampaignVideo vid = getVideo(vidId, mVideos);
        if (vid == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("videoId", vidId);
            result.put("path", vid.getPath(location));
            result.put("localFile", vid.isLocalVideo());
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for a null or unknown id, logging only the unknown case; only the map lookup
     * runs under the lock.
     */
    private NativeCampaignVideo getVideo(String vidId, Map<String, NativeCampaignVideo> source) {

        if (vidId == null) {
            return null;
        }

        NativeCampaignVideo vid = null;
        synchronized (this){
            vid = source.get(vidId);
        }

        if (vid == null) {
            Log.e(TAG,"NativeCampaignVideoMgr::showLocation no configured video with id " + vidId);
            return null;
        }

        return vid;
    }

    /**
     * Uses the current set only, so pending videos are never offered for showing.
     */
    public String chooseVideoId() {
        return mChooser.chooseVideoId(serialize(mVideos));
    }
}
