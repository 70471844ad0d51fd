package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/** The game's activity and what the services read from it. */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }

    public String getCacheDir() {
        return mActivity.getCacheDir().getPath();
    }
}
