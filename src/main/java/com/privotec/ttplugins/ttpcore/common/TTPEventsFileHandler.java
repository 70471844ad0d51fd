/*
 * Records analytics events as one JSON object per line in a log file under the app cache directory
 * and lets the user share that file. init reads the "exportLogEvent" flag from the additional
 * configuration; while it is off, writeEvent returns at once and nothing is queued. When it is on,
 * init builds the file path, creates its folder and starts a background EventLogger thread.
 * writeEvent turns each event into a line and puts it on a queue, and that thread appends the
 * lines to the file. The instance lock is taken for each append, for reading the file back and for
 * sharing, so none of these overlap. An optional faint "Send Logs" button on the current activity
 * hands the file to the system share chooser.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPEventsFileHandler {
    private static final String TTP_EVENTS_LOG_FILE = "ttp-analytics-events.log";
    private static final String TAG = TTPEventsFileHandler.class.getName();
    /**
     * Created lazily under the class lock in getInstance, so every caller gets the same handler
     * and the same queue.
     */
    private static TTPEventsFileHandler INSTANCE = null;
    public static final String AGENT_FIREBASE = "Firebase";
    public static final String AGENT_FIREBASE_USER_PROPERTIES = "FirebaseUserProperties";
    public static final String AGENT_APPS_FLYER = "AppsFlyer";
    public static final String AGENT_ADJUST = "Adjust";
    private String mFilePath;
    private TTPFileUtils mFileUtils;
    private DateTimeFormatter mDateFormatter;
    private LinkedBlockingQueue<String> mQueue;
    private String mAppId;
    /**
     * Stays false until init reads the configuration, so events written before init are dropped.
     */
    private boolean mIsEnabled;

    public static TTPEventsFileHandler getInstance() {
        synchronized (TTPEventsFileHandler.class) {
            if(INSTANCE == null) {
                INSTANCE = new TTPEventsFileHandler();
            }

            return INSTANCE;
        }
    }

    private TTPEventsFileHandler() {
    }

    /**
     * Needs the TTPConfiguration and TTPAppInfo services in the map; a second call would start a
     * second logger thread and add a second button.
     */
    public void init(TTPServiceManager.ServiceMap serviceMap) {
        Log.d(TAG, "init");
        JSONObject additionalConfig =   serviceMap.getService(TTPConfiguration.class)
                .getConfiguration("additionalConfig");
        mIsEnabled = additionalConfig.optBoolean("exportLogEvent", false);
        if(!mIsEnabled){
            return;
        }
        // When the key is absent the button is shown, unlike the export flag itself, which
        // defaults to off.
        boolean addExportButton = additionalConfig.optBoolean("addExportLogsButton", true);
        Log.d(TAG, "init - exportLogEvent true, addExportLogsButtonFlag="+addExportButton);
        TTPAppInfo ttpAppInfo = serviceMap.getService(TTPAppInfo.class);
        mFilePath = ttpAppInfo.getCacheDir() + "/ttp/analytics/" + TTP_EVENTS_LOG_FILE;
        mAppId = ttpAppInfo.getAppId();
        mFileUtils = new TTPFileUtils();
        mFileUtils.makeDir(new File(mFilePath).getParent());
        // Gives timestamps with millisecond precision and a numeric zone offset such as +0200,
        // with US locale so the digits do not depend on the device language.
        mDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
        mQueue = new LinkedBlockingQueue<>();
        // The queue has to exist before this thread starts, because the thread takes from mQueue
        // at once.
        new Thread(new EventLogger()).start();
        if(addExportButton) {
            addExportLogButton(ttpAppInfo.getActivity());
        }
    }

    /**
     * Each line looks like {"timeStamp":…,"agent":…,"eventName":…,"eventParams":{…}}; the file is
     * written later by the logger thread, so a read right after this call may not see the event
     * yet.
     */
    public void writeEvent(String eventName, String agent, JSONObject eventParams) {
        if (!mIsEnabled) {
            return;
        }
        try {
            String timeStamp = new DateTime().toString(mDateFormatter);
            JSONObject eventJson = new JSONObject();
            eventJson.put("timeStamp", timeStamp);
            eventJson.put("agent", agent);
            eventJson.put("eventName", eventName);
            eventJson.put("eventParams", eventParams);
            String stringToWrite = eventJson.toString();
            Log.d(TAG, "writeEvent: " + stringToWrite);
            if(mQueue != null) {
                mQueue.put(stringToWrite);
            }
        } catch (InterruptedException | JSONException e) {
            Log.d(TAG, "writeEvent: " + e.getMessage());
        }
    }

    /**
     * Converts the map to a JSONObject and then goes through the JSON overload, so the enable
     * check and line format are the same.
     */
    public void writeEvent(String eventName, String agent, Map<String, Object> eventParams) {
        JSONObject eventParamsJson = new JSONObject(eventParams);
        writeEvent(eventName, agent, eventParamsJson);
    }

    private void addExportLogButton(Activity activity) {
        // Views may only be created and attached on the UI thread, so the whole build runs there.
        activity.runOnUiThread(() -> {
            Button button = new Button(activity);
            button.setText("Send Logs");
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // Button takes half the screen width and an eighth of its height
            int buttonW = width / 2;
            int buttonH = height / 8;

            // Get the Main Activity Layout (eg RelativeLayout)
            ViewGroup mainlayout = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(buttonW, buttonH);
            // The left margin equals the button width, so the button fills the right half of the
            // screen; on a 1080x1920 display it is 540x240 pixels, spanning x 540 to 1080 and y
            // 480 to 720.
            buttonLayoutParams.setMargins(buttonW, height / 4, 0, 0);

            button.setLayoutParams(buttonLayoutParams);
            button.setAlpha(0.2f);

            // Set click handler on the button
            button.setOnClickListener(v -> synchronizedShare(activity));

            // A full-screen RelativeLayout is laid over the activity content so the button floats
            // above the game view without changing its layout.
            mainlayout.addView(relativeLayout);
            relativeLayout.addView(button);

        });
    }

    /**
     * Synchronized so the file is not handed off while a line is being appended; the authority
     * appId + ".fileprovider" must match a FileProvider declared by the app, or getUriForFile
     * throws IllegalArgumentException.
     */
    private synchronized void synchronizedShare(Activity activity) {
        File newFile = new File(mFilePath);
        Uri contentUri = FileProvider.getUriForFile(activity, mAppId + ".fileprovider", newFile);
        Log.d(TAG, "share file: " + contentUri.toString());
        new ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setStream(contentUri)
                .startChooser();
    }

    /**
     * Called only from the logger thread; sharing the instance lock with the reader keeps a
     * half-written line from being read.
     */
    private synchronized void synchronizedWrite(String line) {
        mFileUtils.appendLine(mFilePath, line);
    }

    /**
     * Returns {"events":[…]} holding every stored event whose agent and eventName both equal the
     * arguments exactly; a field missing from a line reads as "" through optString, so it never
     * matches a non-empty argument.
     */
    public synchronized String getEventsFromLogFile(String agent, String eventName) {
        Log.d(TAG, "getEventsFromLogFile:" + "agent=" + agent + " eventName=" + eventName);
        String fileString = mFileUtils.getStringFromFile(mFilePath);
        String[] events = fileString.split("\n");
        JSONObject json = new JSONObject();
        JSONArray eventsJsonArray = new JSONArray();
        try {
            for (String strEvent : events) {
                JSONObject event;
                try {
                    event = new JSONObject(strEvent);
                } catch (JSONException e) { // an empty, partly written or malformed line: skip it
                    Log.d(TAG, "getEventsFromLogFile: skipping line: " + e.getMessage());
                    continue;
                }
                String eventAgent = event.optString("agent");
                String eventEventName = event.optString("eventName");
                if (eventAgent.equals(agent) && eventEventName.equals(eventName)) {
                    Log.d(TAG, "getEventsFromLogFile: " + event);
                    eventsJsonArray.put(event);
                }
            }
            json.put("events", eventsJsonArray);
        } catch (JSONException e) {
            Log.d(TAG, "getEventsFromLogFile: " + e.getMessage());
        }
            return json.toString();
    }

    /**
     * The only consumer of the queue; it blocks on take until a line arrives, so lines reach the
     * file one at a time in the order they were queued.
     */
    private class EventLogger implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    String stringToWrite = mQueue.take();
                    if(stringToWrite == null){
                        return;
                    }
                    Log.d(TAG, "eventLogger: " + stringToWrite);
                    synchronizedWrite(stringToWrite);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop, and lines queued after that are no longer written to
                // the file.
                e.printStackTrace();
            }
        }
    }

}
