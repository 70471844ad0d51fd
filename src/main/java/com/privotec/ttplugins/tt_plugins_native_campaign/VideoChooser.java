/*
 * Picks video ids from a JSON array of campaign video objects, each carrying a videoId, a
 * priority, install and on-disk flags, display and click counts and an optional switchVideo
 * condition. Both entry points copy the array, sort it by ascending priority and walk it in that
 * order. They skip any candidate whose promoted app is installed or whose install flag is absent.
 * getNextDownloadable names the first passing candidate that still needs downloading, while
 * chooseVideoId picks among candidates already on disk and falls back to the least overused
 * exhausted one.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VideoChooser {
    private static final String TAG = "VideoChooser";

    static final String VIDEO_ID_KEY = "videoId";
    /**
     * The per-video count keys reuse the condition type strings, so a video's "display" field
     * holds a count while a condition's "condition" field holds the type name; both max-count keys
     * are "count".
     */
    static final String ACTUAL_DISPLAY_COUNT_KEY = "display";
    static final String ACTUAL_CLICK_COUNT_KEY = "click";
    static final String CONDITION_KEY = "condition";
    static final String IS_APP_TO_PROMOTE_INSTALLED = "isInstalled";
    static final String CONDITION_TYPE_DISPLAY = "display";
    static final String CONDITION_DISPLAY_MAX_COUNT = "count";
    static final String CONDITION_TYPE_CLICK = "click";
    static final String CONDITION_CLICK_MAX_CLICK = "count";


    //this switch condition is not present in the video object but in the sub-object
    static final String SWITCH_VIDEO_CONDITION_OBJECT = "switchVideo";

    /**
     * Read with a default of false, so a candidate lacking this flag counts as not on disk.
     */
    static final String CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";

    /**
     * Read with optInt, so a missing or non-numeric priority sorts as 0.
     */
    static final String PRIORITY_KEY = "priority";

    /**
     * Returns the id of the first candidate, in priority order, that is not installed and whose
     * switch condition still allows it, or null when that candidate is already on disk, when none
     * qualifies, or when the array can't be read. A candidate whose condition is exhausted or of
     * an unknown type is passed over and the next one is tried, so reaching a video's limit hands
     * downloading to the next priority.
     */
    String getNextDownloadable(@NonNull JSONArray configuration) {

        // Copied into an array so it can be sorted, leaving configuration in its own order.
        JSONObject[] sorted = new JSONObject[configuration.length()];

        try {
            for (int i = 0, len = configuration.length(); i < len; i++) {
                sorted[i]=(JSONObject)configuration.get(i);
            }
        } catch (JSONException e) {
            // Any unreadable element abandons the whole search with null.
            e.printStackTrace();
            return null;
        }

        // Arrays.sort on objects is stable, so equal priorities keep their configuration order;
        // priorities 2, 0, 1 are walked as 0, 1, 2.
        Arrays.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject one, JSONObject other) {
                return intCompare(one.optInt(PRIORITY_KEY),other.optInt(PRIORITY_KEY));
            }
        });

        for (JSONObject candidate : sorted) {
            String candidateId = candidate.optString(VIDEO_ID_KEY);
            // A missing install flag defaults to true, so such a candidate is never chosen.
            if (!candidate.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true)) {
                //when the first eligible candidate is already on disk there is nothing to download
                boolean existsOnDisk = candidate.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false);
                final JSONObject conditionObject = candidate.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                if ((conditionObject == null) || conditionObject.optString(CONDITION_KEY).isEmpty()) {
                    //default case, no condition
                    return existsOnDisk ? null : candidateId;
                }else{
                    String condition = conditionObject.optString(CONDITION_KEY);
                    // Counts are read with getInt, which throws when a key is absent; the catch
                    // blocks below treat a missing limit as no condition and a missing actual
                    // count as zero, and both accept the candidate.
                    if (condition.compareTo(CONDITION_TYPE_DISPLAY) == 0) {
                        int maxDisplay;
                        try {
                            maxDisplay = conditionObject.getInt(CONDITION_DISPLAY_MAX_COUNT);
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
                            return existsOnDisk ? null : candidateId;
                        }
                        try {
                            int actualCount = candidate.getInt(ACTUAL_DISPLAY_COUNT_KEY);
                            // Example: with count 3, two displays pass; at three displays the
                            // candidate is exhausted and the loop moves on.
                            if(actualCount < maxDisplay){
                                return existsOnDisk ? null : candidateId;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
                            return existsOnDisk ? null : candidateId;
                        }
                    } else if (condition.compareTo(CONDITION_TYPE_CLICK) == 0) {
                        int maxClick;
                        try {
                            maxClick = conditionObject.getInt(CONDITION_CLICK_MAX_CLICK);
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'count' property. Treating as if no condition.");
                            return existsOnDisk ? null : candidateId;
                        }
                        try {
                            int actualCount = candidate.getInt(ACTUAL_CLICK_COUNT_KEY);
                            if(actualCount < maxClick){
                                return existsOnDisk ? null : candidateId;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
                            return existsOnDisk ? null : candidateId;
                        }
                    }
                }
            }
        }
        // Reached for an empty array, for candidates that are all installed, and for candidates
        // that are all exhausted or have a condition type other than display or click.
        return null;
    }

    /**
     * Picks the id to show from videos already on disk: the first eligible candidate, in priority
     * order, whose condition is absent, malformed or not yet exhausted wins outright. Exhausted
     * candidates are kept as a fallback ranked by actual count divided by max count, so a video is
     * still returned when every limit has been reached.
     */
    String chooseVideoId(@NonNull JSONArray configuration) {
        // Smallest ratio seen so far among exhausted candidates; MAX_VALUE means none yet.
        int bestRatio = Integer.MAX_VALUE;
        String chosenId = null;

        JSONObject[] sorted = new JSONObject[configuration.length()];

        try {
            for (int i = 0, len = configuration.length(); i < len; i++) {
                sorted[i]=(JSONObject)configuration.get(i);
            }
        } catch (JSONException e) {
            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: malformed JSONArray.");
            e.printStackTrace();
            return null;
        }

        Arrays.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject one, JSONObject other) {
                return intCompare(one.optInt(PRIORITY_KEY), other.optInt(PRIORITY_KEY));
            }
        });

        for(JSONObject candidate: sorted) {
            String candidateId = candidate.optString(VIDEO_ID_KEY);
            //ignore if associated app installed
            if (!candidate.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true)) {
                //default to ignore if not existing on disk
                if(!candidate.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false)){
                    // A video not yet on disk can't be shown, so here it is skipped instead of
                    // ending the search as in getNextDownloadable.
                    continue;
                }
                final JSONObject conditionObject = candidate.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                if ((conditionObject == null) || conditionObject.optString(CONDITION_KEY).isEmpty()) {
                    //default case, no condition
                    chosenId = candidateId;
                    break;
                } else {
                    String condition = conditionObject.optString(CONDITION_KEY);
                    if (condition.compareTo(CONDITION_TYPE_DISPLAY) == 0) {
                        int maxDisplay;
                        try {
                            maxDisplay = conditionObject.getInt(CONDITION_DISPLAY_MAX_COUNT);
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
                            //default case, no condition available though specified...
                            chosenId = candidateId;
                            break;
                        }
                        try {
                            final int actualCount = candidate.getInt(ACTUAL_DISPLAY_COUNT_KEY);
                            // Integer division: with max 3, counts 3, 4 and 5 all give ratio 1 and
                            // 7 gives 2. The strict comparison keeps the earlier candidate on
                            // ties.
                            if (actualCount >= maxDisplay) {
                                if (maxDisplay != 0) {
                                    //keep the exhausted candidate with the lowest count to max ratio
                                    int ratio = actualCount / maxDisplay;
                                    if (ratio < bestRatio) {
                                        bestRatio = ratio;
                                        chosenId = candidateId;
                                    }
                                } else {
                                    //a max count of 0 can't be divided by, so it ranks just ahead of no candidate
                                    if (Integer.MAX_VALUE - 1 < bestRatio) {
                                        bestRatio = Integer.MAX_VALUE - 1;
                                        chosenId = candidateId;
                                    }
                                }
                                // Searching goes on, so a later candidate that is not exhausted
                                // overwrites this fallback id and ends the loop.
                                continue;
                            } else {
                                //default case, the max count hasn't been achieved.
                                chosenId = candidateId;
                                break;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
                            //default case, no current status
                            chosenId = candidateId;
                            break;
                        }
                    } else if (condition.compareTo(CONDITION_TYPE_CLICK) == 0) {
                        int maxClick;
                        try {
                            maxClick = conditionObject.getInt(CONDITION_CLICK_MAX_CLICK);
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'click' property. Treating as if no condition.");
                            //default case, no condition available though specified...
                            chosenId = candidateId;
                            break;
                        }
                        try {
                            final int actualCount = candidate.getInt(ACTUAL_CLICK_COUNT_KEY);
                            // Click and display ratios share bestRatio, so exhausted candidates of
                            // both kinds compete for the fallback.
                            if (actualCount >= maxClick) {
                                if (maxClick != 0) {
                                    //keep the exhausted candidate with the lowest count to max ratio
                                    int ratio = actualCount / maxClick;
                                    if (ratio < bestRatio) {
                                        bestRatio = ratio;
                                        chosenId = candidateId;
                                    }
                                } else {
                                    //a max count of 0 can't be divided by, so it ranks just ahead of no candidate
                                    if (Integer.MAX_VALUE - 1 < bestRatio) {
                                        bestRatio = Integer.MAX_VALUE - 1;
                                        chosenId = candidateId;
                                    }
                                }
                                continue;
                            } else {
                                //default case, the max count hasn't been achieved.
                                chosenId = candidateId;
                                break;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
                            //default case, no current status
                            chosenId = candidateId;
                            break;
                        }
                    }
                }
            }
        }
        return chosenId;
    }

    /**
     * Returns -1, 0 or 1 as x is less than, equal to or greater than y, giving the ascending
     * priority order used by both sorts without the overflow a subtraction could cause.
     */
    public static int intCompare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
