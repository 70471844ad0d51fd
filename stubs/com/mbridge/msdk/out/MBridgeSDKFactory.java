/* Stand-in for the Mintegral SDK (not Mintegral's code); see README. */
package com.mbridge.msdk.out;

import com.mbridge.msdk.system.MBridgeSDK;

public class MBridgeSDKFactory {
    private static final MBridgeSDK sMBridgeSDK = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sMBridgeSDK;
    }
}
