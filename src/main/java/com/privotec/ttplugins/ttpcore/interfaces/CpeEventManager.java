/*
 * Contract for handing interstitial and rewarded watch counts, the level and arpu, each as an int,
 * to an event manager.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface CpeEventManager {

    void setInterWatchedCount(int count);

    void setRvWatchedCount (int count);

    void setInterRvWatchedCount(int count);

    void setLevel(int level);

    void setArpu(int arpu);
}
