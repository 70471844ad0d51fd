package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/** Leaves a trail of what the SDK did, to read back when a run goes wrong. */
public class TTPBreadCrumbs {
    private static final String TAG = "TTPBreadCrumbs";

    public static void writeBreadCrumb(String message) {
        Log.i(TAG, message);
    }
}
