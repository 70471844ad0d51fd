/*
 * Verifies that TTPNativeSocialDelegate reports sign-in and sign-out as local broadcasts on the
 * application context. The receiver records each intent's action, its message extra and its
 * completed extra. The expected strings show that the message repeats the action name and that
 * completed reads false for sign-out.
 */
package com.privotec.ttplugins.tt_plugins_social.android;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.TTPTestSupport;
import com.privotec.ttplugins.tt_plugins_social.TTPSocialDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TTPNativeSocialDelegateTest {

    @Test
    public void signInAndSignOutAreBroadcastLocally() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("onSignIn");
        filter.addAction("onSignOut");
        // The receiver must be registered before the delegate runs, because intents broadcast
        // before registration are not delivered to it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                received.add(intent.getAction() + " " + intent.getStringExtra("message") + " " + intent.getBooleanExtra("completed", false));
            }
        }, filter);

        // The delegate is used through the TTPSocialDelegate interface, as a caller of that
        // interface would use it.
        TTPSocialDelegate delegate = new TTPNativeSocialDelegate(context);
        delegate.onSignIn(true);
        delegate.onSignOut();
        // LocalBroadcastManager.sendBroadcast delivers later on the main looper, not inline.
        // Idling before the assertion makes it hold however the delegate sends.
        TTPTestSupport.idle();
        assertEquals(List.of("onSignIn onSignIn true", "onSignOut onSignOut false"), received);
    }
}
