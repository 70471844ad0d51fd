/*
 * Callbacks for signing in, with whether sign-in completed, and for signing out.
 */
package com.privotec.ttplugins.tt_plugins_social;

public interface TTPSocialDelegate {
    void onSignIn(boolean completed);
    void onSignOut();
}
