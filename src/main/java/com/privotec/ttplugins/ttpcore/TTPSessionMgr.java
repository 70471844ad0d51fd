package com.privotec.ttplugins.ttpcore;

/** Tells the life-cycle listeners whether a resume starts a new session: the first one does. */
public class TTPSessionMgr {

    public enum SessionState {
        NEW_SESSION,
        CONTINUE_SESSION
    }

    private boolean mSessionStarted = false;

    public synchronized SessionState onResume() {
        if (mSessionStarted) {
            return SessionState.CONTINUE_SESSION;
        }
        mSessionStarted = true;
        return SessionState.NEW_SESSION;
    }
}
