/*
 * A service that reports its own version string.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
