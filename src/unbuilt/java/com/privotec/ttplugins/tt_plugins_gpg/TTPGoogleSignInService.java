/*
 * Runs Google Play Games sign-in: signIn reuses a cached account, tries a silent sign-in, or opens
 * the interactive sign-in screen, and each outcome ends in onSignInSuccess or onSignInFail, which
 * notify every registered listener. Two gates can hold sign-in back. While consent is unknown, the
 * request is remembered and replayed from onConsentUpdate. While the popup manager refuses to
 * show, the interactive screen waits for onAllPopupsClosed. The sign-in client is rebuilt on each
 * resume, and the interactive result comes back through the lifecycle listener's onActivityResult.
 * A user cancellation is kept in shared preferences so later silent attempts stop before opening
 * the screen.
 */
package com.privotec.ttplugins.tt_plugins_gpg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.activities.TTPEmptyActivity;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.GooglePlayGames;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class TTPGoogleSignInService  implements TTPService, PopupMgr.Listener, PrivacySettings.Listener, GooglePlayGames {

    private static final String SHAREDPREFS_KEY = "TTPSocial";
    private static final String TAG = TTPGoogleSignInService.class.getSimpleName();
    /**
     * Preference key of the flag set when the user cancels the interactive screen; success and
     * sign-out both reset it to false.
     */
    private static final String SHAREDPREFS_SIGNIN_CANCELED = "shared_prefs_signin_canceled";

    private static final int RC_SIGN_IN = 9001;
    private static final int RC_GAMES = 9002;
    /**
     * True from an accepted signIn until success or failure is reported; while it is set, further
     * signIn calls are ignored.
     */
    private boolean mIsSigningIn = false;
    private Activity mActivity;
    private PopupMgr mPopupMgr;
    /**
     * Set when startSignInIntent was held back by the popup manager, so onAllPopupsClosed knows to
     * open the screen then.
     */
    private boolean signInCalledWhilePopupIsDisplayed;

    Set<TTPSignInListener> listeners;

    private final PrivacySettings mPrivacySettings;
    /**
     * Records a signIn that arrived while consent was unknown, together with its force value, so
     * onConsentUpdate can replay it.
     */
    private boolean signInCalledBeforeConsent;
    private boolean signInCalledBeforeConsentForce;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;

    /**
     * Non-null only after a successful sign-in; isSignedIn reads it and failure or sign-out clears
     * it.
     */
    private GoogleSignInAccount mAccount;
    GoogleSignInClient mGoogleSignInClient;

    /**
     * Once any listener asks for app data access this stays true; it only affects clients built on
     * later resumes.
     */
    boolean  mNeedAppDataScope;

    public TTPGoogleSignInService(TTPServiceManager.ServiceMap params, JSONObject jsonObject) {
        TTPAppLifeCycleMgr appLifeCycleMgr = params.getService(TTPAppLifeCycleMgr.class);
        mActivity = params.getService(TTPAppInfo.class).getActivity();

        mNeedAppDataScope = false;

        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                super.onResume(state);

                GoogleSignInOptions opts = getGoogleSignInOptions();
                // Rebuilding on every resume picks up a scope requested since the last build;
                // signIn and signOut use this client, so they depend on an onResume having run
                // first.
                mGoogleSignInClient = GoogleSignIn.getClient(mActivity, opts);
            }

            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == RC_SIGN_IN) {
                    onSignInActivityResult(data);
                }
                else if (requestCode == RC_GAMES) {
                    // A games screen that reports a required reconnect leads to a full sign-out
                    // and onSignOut callbacks.
                    if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                        Log.d(TAG, "onActivityResult::reconnect required");
                        signOut();
                    }
                }
                // The result is passed on to the base listener whether or not it was handled
                // above.
                return super.onActivityResult(requestCode, resultCode, data);
            }
        });
        signInCalledWhilePopupIsDisplayed = false;

        //google sign in
        listeners = new HashSet<>();

        mPopupMgr = params.getService(PopupMgr.class);
        if (mPopupMgr != null) {
            mPopupMgr.addListener(this);
        }

        mPrivacySettings = params.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            // Listen for consent updates
            mPrivacySettings.addListener(this);
        }

        //////////////////////////////
        // app life cycle manager
        //////////////////
        mAppLifeCycleMgr = params.getService(TTPAppLifeCycleMgr.class);

    }

    @Override
    public void onAllPopupsClosed() {
        // Popups closing only matter when a sign-in screen was deferred; otherwise nothing
        // happens.
        if(signInCalledWhilePopupIsDisplayed) {
            startSignInIntent();
        }
    }

    private GoogleSignInOptions getGoogleSignInOptions() {
        // The Drive app folder scope is only requested when a listener asked for app data access.
        GoogleSignInOptions opts;
        if (mNeedAppDataScope) {
            opts =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER).build();
        }
        else {
            opts = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        }
        return opts;
    }


    @Override
    public void addGoogleSignInListener(TTPSignInListener listener, boolean needAppDataScope) {
        listeners.add(listener);

        if (needAppDataScope) {
            // Never reset to false, so a single listener that needs the scope makes it apply for
            // all later clients.
            mNeedAppDataScope = true;
        }
    }

    @Override
    public boolean isSignedIn() {
        return (mAccount != null);
    }

    @Override
    public String getServiceVersion() {
        String version = "5.4.2.177.1";
        return TTPUtils.parseServiceVersion(version);
    }

    private void trySilentSignIn() {
        Log.d(TAG, "trySilentSignIn: ");
        GoogleSignInOptions signInOptions = getGoogleSignInOptions();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        // A cached account that already holds every requested scope counts as signed in without a
        // call to the sign-in client.
        if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
            onSignInSuccess(account);
        }
        else {
            // Haven't been signed-in before. Try the silent sign-in first.
            mGoogleSignInClient
                    .silentSignIn()
                    .addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                // The signed in account is stored in the task's result.
                                GoogleSignInAccount signedInAccount = task.getResult();
                                // A successful task with no account still ends as a failure, so
                                // listeners always get one callback.
                                if (signedInAccount != null) {
                                    onSignInSuccess(signedInAccount);
                                } else {
                                    // Player will need to sign-in explicitly using via UI
                                    onSignInFail();
                                }
                            }
                            else if (signInWasCanceled()) {
                                // After an earlier cancellation the user is not prompted again;
                                // the attempt simply fails.
                                onSignInFail();
                            }
                            else {
                                // Silent sign-in failed; fall back to the interactive sign-in.
                                startSignInIntent();
                            }
                        }
                    });
        }
    }

    private void startSignInIntent() {
        Log.d(TAG, "startSignInIntent: ");

        // A refused popup defers the screen and returns with mIsSigningIn still true, so further
        // signIn calls are dropped until the popups close.
        if (mPopupMgr != null && !mPopupMgr.shouldShow(TTPsourceType.TTP_GPG_SIGNIN)) {
            signInCalledWhilePopupIsDisplayed = true;
            return;
        }
        signInCalledWhilePopupIsDisplayed = false;

        if (mPopupMgr != null) {
            // Marks the sign-in popup as shown; onSignInSuccess and onSignInFail report it closed.
            mPopupMgr.onShow(TTPsourceType.TTP_GPG_SIGNIN);
        }

        Intent intent = mGoogleSignInClient.getSignInIntent();
        // The result comes back tagged with RC_SIGN_IN and is routed to onSignInActivityResult by
        // the lifecycle listener.
        TTPEmptyActivity.openActivityForGoogleSignIn(mActivity, intent, RC_SIGN_IN, mAppLifeCycleMgr);
    }

    private void onSignInActivityResult(Intent data) {
        Log.d(TAG, "onSignInActivityResult: ");
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // A failed sign-in surfaces here as an ApiException rather than as a null account.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                onSignInSuccess(account);
            }
            else {
                onSignInFail();
            }
        }
        catch (ApiException exception) {
            Log.w(TAG, "onSignInActivityResult::apiExceptionStatusCode: " + exception.getStatusCode());
            // Only an explicit cancellation is stored; other errors fail now but leave later
            // silent attempts free to open the screen.
            if (exception.getStatusCode() ==  GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                saveSignInCancelation(true);
            }
            onSignInFail();
        }
    }

    @Override
    public boolean signInWasCanceled() {
        Log.d(TAG, "signInWasCanceled: ");
        SharedPreferences sharedPref = mActivity.getSharedPreferences(SHAREDPREFS_KEY, Context.MODE_PRIVATE);
        // Reads false when the flag has never been written.
        return sharedPref.getBoolean(SHAREDPREFS_SIGNIN_CANCELED, false);
    }

    private void onSignInSuccess(GoogleSignInAccount account) {
        Log.d(TAG, "onSignInSuccess: ");
        mIsSigningIn = false;
        saveSignInCancelation(false); // a later sign-in ends an earlier cancellation

        mAccount = account;

        // Pop-ups are shown at the top center, anchored to the activity's content view.
        GamesClient gamesClient = Games.getGamesClient(mActivity, account);
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);


        // The activity's content view is the anchor for the games pop-ups.
        View decorView = mActivity.findViewById(android.R.id.content);
        gamesClient.setViewForPopups(decorView);

        if (mPopupMgr != null) {
            // Tells the popup manager the sign-in popup is gone so it can carry on with other
            // popups.
            mPopupMgr.onClose(TTPsourceType.TTP_GPG_SIGNIN);
        }

        for (TTPSignInListener listener : listeners) {
            listener.onSignInSuccess(account);
        }
    }

    private void onSignInFail() {
        Log.d(TAG, "onSignInFail: ");
        mIsSigningIn = false;
        // Clearing the account makes isSignedIn return false after any failure.
        mAccount = null;

        if (mPopupMgr != null) {
            mPopupMgr.onClose(TTPsourceType.TTP_GPG_SIGNIN);
        }

        for (TTPSignInListener listener : listeners) {
            listener.onSignInFail();
        }
    }

    @Override
    public void signOut() {
        // With a children audience, sign-out does nothing and listeners get no onSignOut.
        if (!enabled()) {
            return;
        }
        mGoogleSignInClient
                .signOut()
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // at this point, the user is signed out.
                                Log.d(TAG, "signOut: ");
                                // onComplete runs whether or not the sign-out task succeeded, so
                                // the local state is cleared either way.
                                mAccount = null;
                                saveSignInCancelation(false);

                                for (TTPSignInListener listener : listeners) {
                                    listener.onSignOut();
                                }
                            }
                        });
    }

    @Override
    public boolean enabled() {
        // Enabled when there are no privacy settings or the audience is one of the two
        // non-children modes; any other audience mode returns false.
        return (mPrivacySettings == null
                || mPrivacySettings.getAudienceMode() == AudienceMode.NON_CHILDREN
                || mPrivacySettings.getAudienceMode() == AudienceMode.MIXED_NON_CHILDREN);
    }

    @Override
    public void signIn(boolean force) {
        Log.d(TAG, "signIn::force=" + force);
        // Wait for consent status
        if(mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            signInCalledBeforeConsent = true;
            signInCalledBeforeConsentForce = force;
            Log.d(TAG, "onSignInFail: sign in failed because still have no consent status. Will attempt again if and when consent status is gotten");
            for (TTPSignInListener listener : listeners) {
                listener.onSignInFail();
            }
            return;
        }
        // Cleared here so a later consent update does not replay a request that has already gone
        // ahead.
        signInCalledBeforeConsent = false;

        // A dropped call gets no listener callback; the running attempt's result is reported
        // instead.
        if (mIsSigningIn) { // disallow parallel signing in calls
            return;
        }

        mIsSigningIn = true;

        // force skips the cached-account and silent paths and goes straight to the interactive
        // screen.
        if (force) {
            startSignInIntent();
        }
        else {
            trySilentSignIn();
        }
    }

    private void saveSignInCancelation(boolean isCanceled) {
        Log.d(TAG, "saveSignInCancelation::isCanceled: " + isCanceled);

        SharedPreferences.Editor editor = mActivity.getSharedPreferences(SHAREDPREFS_KEY, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHAREDPREFS_SIGNIN_CANCELED, isCanceled);
        // apply writes to disk in the background, but signInWasCanceled already sees the new value
        // because it reads the same preferences.
        editor.apply();
    }

    @Override
    public void onConsentUpdate() {
        if(signInCalledBeforeConsent) {
            // Replays with the stored force value; if consent is still unknown, signIn records it
            // again and reports another failure.
            signIn(signInCalledBeforeConsentForce);
        }
    }
}
