/*
 * Contract for push-notification work run at start, given the saved Bundle, which may be null.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import android.os.Bundle;

import javax.annotation.Nullable;

public interface PushNotifications {
    void processOnStart(@Nullable Bundle savedInstanceState);
}
