package com.privotec.ttplugins.ttpcore.interfaces.internal;

/** Handed in by the Unity layer: sends a message to the game's Unity side. */
public interface TTPUnityMessenger {
    void unitySendMessage(String methodName, String message);
}
