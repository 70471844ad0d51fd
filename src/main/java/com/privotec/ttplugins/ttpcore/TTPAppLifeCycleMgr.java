/*
 * Registers with the Application in its constructor and ignores callbacks for any activity other
 * than the one it was given, because application callbacks arrive for every activity. On resume it
 * asks TTPSessionMgr first and passes the resulting session state to every listener. On destroy
 * the listeners hear onDestroy, and then this object unregisters itself. The back-press and
 * activity-result methods of Listener are not called from here.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Follows the game's activity and tells its listeners of each step of its life cycle. */
public class TTPAppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onStart();
        void onResume(TTPSessionMgr.SessionState sessionState);
        void onPaused();
        void onStop();
        void onDestroy();
        boolean onBackPressed();
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final Activity mActivity;
    private final TTPSessionMgr mSessionMgr;
    /**
     * Copy-on-write, so a listener may register another during dispatch without an exception. The
     * new listener first hears the next event.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public TTPAppLifeCycleMgr(Activity activity, TTPSessionMgr sessionMgr) {
        mActivity = activity;
        mSessionMgr = sessionMgr;
        // Registration in the constructor means only events after construction arrive. An activity
        // that is already resumed sends no start or resume here.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void register(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity != mActivity) return;
        for (Listener listener : mListeners) listener.onStart();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != mActivity) return;
        // The session manager is asked once per resume, before any listener runs, and every
        // listener receives the same state.
        TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
        for (Listener listener : mListeners) listener.onResume(sessionState);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != mActivity) return;
        for (Listener listener : mListeners) listener.onPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity != mActivity) return;
        for (Listener listener : mListeners) listener.onStop();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity != mActivity) return;
        for (Listener listener : mListeners) listener.onDestroy();
        // Unregisters after the listeners are told, so this object receives no further events for
        // any activity.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
