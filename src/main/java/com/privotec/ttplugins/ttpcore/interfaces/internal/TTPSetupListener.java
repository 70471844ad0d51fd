/*
 * Handed the service map once setup has finished.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

public interface TTPSetupListener {
    void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}
