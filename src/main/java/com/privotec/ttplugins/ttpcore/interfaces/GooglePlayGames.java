/*
 * Contract for a Play Games sign-in component. Callers check enabled, call signIn, and learn the
 * outcome through registered TTPSignInListener callbacks.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import android.os.Parcelable;

public interface GooglePlayGames {


    interface TTPSignInListener {
         /**
          * The player arrives as a Parcelable, so it can be placed in a Bundle or an Intent.
          */
         void onSignInSuccess(Parcelable player);
         void onSignInFail();
         void onSignOut();
    }

    boolean enabled();
    void signIn(boolean useSilentSignInIfPossible);
    boolean isSignedIn();
    void addGoogleSignInListener(TTPSignInListener googleSignInListener, boolean forceInitListener);
    void signOut();
    boolean signInWasCanceled();
}
