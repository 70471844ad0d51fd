/*
 * Relays social sign-in and sign-out callbacks as in-process local broadcasts, one Intent per
 * callback whose action and "message" extra both carry the callback name; only receivers
 * registered with LocalBroadcastManager for the exact action strings "onSignIn" or "onSignOut"
 * hear them.
 */
package com.privotec.ttplugins.tt_plugins_social.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_social.TTPSocialDelegate;

public class TTPNativeSocialDelegate implements TTPSocialDelegate {

    private Context mContext;
    private static final String TAG = TTPNativeSocialDelegate.class.getSimpleName();

    public TTPNativeSocialDelegate(Context context){
        this.mContext = context;
    }

    @Override
    public void onSignIn(boolean completed) {

        Log.d(TAG,"onSignIn");
        Intent intent = new Intent("onSignIn");
        intent.putExtra("message", "onSignIn");
        // Receivers read this flag to tell a finished sign-in from an unfinished one; the sign-out
        // broadcast carries no such extra.
        intent.putExtra("completed", completed);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    @Override
    public void onSignOut() {
        Log.d(TAG,"onSignOut");
        Intent intent = new Intent("onSignOut");
        intent.putExtra("message", "onSignOut");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
