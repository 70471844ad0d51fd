/*
 * Keeps a local JSON key-value cache in step with a Google Play Games saved-game snapshot and
 * settles differences between the two. After sign-in the first listed snapshot is read. Its
 * content either replaces the cache, with listeners told which keys changed, or, when the dirty
 * flag shows writes made while no snapshots client existed, it becomes a pending offline conflict.
 * Writes through setObjectForKey go to the cache first and then to the snapshot, or set the dirty
 * flag when there is no client. Every open passes through SnapshotCoordinator's wait-then-open
 * chain, and server-reported conflicts are stored in one shared ConflictState. They are settled
 * automatically or by a choice that arrives through onStoreChangeResponse.
 */
package com.privotec.ttplugins.crossdevicepersistency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPGoogleSignInService;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.CrossDevicePersistency;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a plug-in service, the cross-device store interface and a sign-in listener at once. The
 * sign-in callbacks create the snapshots client that every snapshot operation below needs.
 */
public class TTPCrossDevicePersistencyImpl implements TTPService, CrossDevicePersistency, TTPGoogleSignInService.GoogleSignInListener {
    /**
     * Request code for the save flow. onActivityResult routes it to saving, and conflict
     * resolution carries it along so that, once resolved, the same save is run again.
     */
    private static final int RC_SAVE_SNAPSHOT = 9004;
    /**
     * Request code for the load flow. After a conflict is resolved, onActivityResult is re-entered
     * with this code, and the resolved snapshot is then read into the cache.
     */
    private static final int RC_LOAD_SNAPSHOT = 9005;
    /**
     * Listeners receive only the ordinal of these values (SERVER_CHANGE is 0), so reordering the
     * constants changes the numbers they are sent.
     */
    public static enum CDPReason {
        SERVER_CHANGE,
        ACCOUNT_CHANGE,
    }

    /**
     * Intent extra keys read by onActivityResult. A present conflict id sends the result to
     * conflict resolution instead of a plain load or save.
     */
    public static final String CONFLICT_ID = "conflictId";
    public static final String SNAPSHOT_METADATA = "snapshotmeta";
    public static final String SNAPSHOT_METADATA_LIST = "snapshotmetaList";
    private static final String DEFAULT_CONFLICT_TITLE = "Game data cloud update";
    private static final String DEFAULT_CONFLICT_MESSAGE = "Data for this game was updated from another device. Would like to keep your local data, or update from the remote device?";
    private static final String DEFAULT_CONFLICT_LOCAL_BUTTON = "Local";
    private static final String DEFAULT_CONFLICT_REMOTE_BUTTON = "Remote";
    /**
     * Holds at most one pending conflict. processOpenDataOrConflict and readSavedGame overwrite
     * it, and the choose methods reset its type to NONE.
     */
    private ConflictState mCurrentConflictState;
    private TTPLocalStorage mLocalStorage;

    /**
     * saveGameJson is filled for OFFLINE conflicts (the server copy read while local writes were
     * pending). The snapshot, id and request code fields are filled for ONLINE conflicts reported
     * by the snapshots service.
     */
    static class ConflictState {
        enum Type {NONE, OFFLINE, ONLINE}
        public Type conflictType = Type.NONE;
        //data holders - offline
        private JSONObject saveGameJson = null;
        //data holders - online
        private Snapshot localSnapshot = null;
        private Snapshot remoteSnapshot = null;
        private String conflictId = null;
        /**
         * The request code of the flow that hit the conflict, reused when the resolution is
         * applied so the original load or save resumes.
         */
        private int requestCode;
    };

    private static final String TAG = "TTPCrossDevicePersistencyImpl";
    private Activity mActivity;
    /**
     * Set to true when a write happens with no snapshots client. Cleared after a successful save
     * or when the remote side wins an offline conflict. readSavedGame checks it to decide between
     * overwriting the cache and raising an offline conflict.
     */
    public static final String LOCAL_STORAGE_CDP_DIRTY_FLAG = "ttpCDPDirtyFlag";

    private final String mConflictTitle;
    private final String mConflictMessage;
    private final String mLocalButton;
    private final String mRemoteButton;

    private TTPGoogleSignInService mTTPGoogleSignInService;
    private SnapshotsClient mSnapshotsClient = null;
    /**
     * Metadata of the last snapshot read. It stays null until a read succeeds, and saves made
     * while it is null open the snapshot by mCurrentSaveName instead.
     */
    private SnapshotMetadata mCurrentSnapshot = null;

    private CachedJson mSyncedMap;

    /**
     * Used as the snapshot name whenever no usable metadata is at hand. readSavedGame replaces it
     * with the unique name of the snapshot it reads.
     */
    private String mCurrentSaveName = "snapshotTemp";
    /**
     * While true, further conflicts are resolved at once with currentConflictChoice instead of
     * asking listeners. It is set when a conflict is taken up and cleared once a resolution
     * returns a non-conflicting snapshot.
     */
    private boolean mIsResolvingOnlineConflict = false;
    private Set<Listener> mListeners;
    /**
     * The last online choice, reused by processOpenDataOrConflict for conflicts that arrive while
     * a resolution is in progress.
     */
    private CrossDevicePersistency.ConflictResolutionResponse currentConflictChoice;

    /**
     * Expects the service map to supply the sign-in service, app info and lifecycle manager,
     * because each is dereferenced without a null check. The Unity messenger is optional; without
     * it the listener set stays empty and notifications go nowhere.
     */
    public TTPCrossDevicePersistencyImpl(TTPServiceManager.ServiceMap services, JSONObject config) {
        mTTPGoogleSignInService = services.getService(TTPGoogleSignInService.class);
        // Registers for sign-in events first; onSignInSuccess is the only place the snapshots
        // client is created.
        mTTPGoogleSignInService.addGoogleSignInListener(this, true);
        mActivity = services.getService(TTPAppInfo.class).getActivity();

        mConflictTitle = DEFAULT_CONFLICT_TITLE;
        mConflictMessage = DEFAULT_CONFLICT_MESSAGE;
        mLocalButton = DEFAULT_CONFLICT_LOCAL_BUTTON;
        mRemoteButton = DEFAULT_CONFLICT_REMOTE_BUTTON;

        mLocalStorage = new TTPLocalStorage(mActivity);
        mSyncedMap = new CachedJson(mActivity);
        mListeners = new HashSet<>();
        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            mListeners.add(new TTPUnityCDPListener(unityMessenger));
        }
        TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        // Created before the lifecycle registration below, so any activity result that arrives can
        // already use the conflict state.
        mCurrentConflictState = new ConflictState();

        // Of the lifecycle callbacks, only activity results do work here; they are forwarded to
        // this class, whose return value reports whether the code was consumed.
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                super.onResume(state);
            }

            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return TTPCrossDevicePersistencyImpl.this.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Returns true for both snapshot request codes, even when the result is not OK or carries no
     * metadata, so such results are consumed without action. The resolution callbacks below also
     * call it with a built intent holding frozen metadata and no conflict id, which re-runs the
     * plain load or save for the resolved snapshot.
     */
    private boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        if (requestCode == RC_LOAD_SNAPSHOT) {
            ret = true;
            Log.d(TAG,"Loading a snapshot resultCode = " + resultCode);

            if (resultCode == Activity.RESULT_OK) {
                if(data!=null && data.hasExtra(SNAPSHOT_METADATA)) {
                    String conflictId = data.getStringExtra(CONFLICT_ID);
                    SnapshotMetadata snapshotmetadata = data.getParcelableExtra(SNAPSHOT_METADATA);

                    // No conflict id means a normal selection, so the snapshot is read into the
                    // cache directly.
                    if (conflictId == null) {
                        loadFromSnapshot(snapshotmetadata);
                    }
                    else {
                        Log.d(TAG, "resolving " + snapshotmetadata);
                        resolveSnapshotConflict(requestCode, conflictId, snapshotmetadata);
                    }
                }
            }
        }
        else if (requestCode == RC_SAVE_SNAPSHOT) {
            ret = true;
            if (resultCode == Activity.RESULT_OK) {
                if(data!=null && data.hasExtra(SNAPSHOT_METADATA)) {
                    String conflictId = data.getStringExtra(CONFLICT_ID);
                    SnapshotMetadata snapshotmetadata = data.getParcelableExtra(SNAPSHOT_METADATA);

                    // Without a conflict id the chosen snapshot is written with the current cache
                    // contents.
                    if (conflictId == null) {
                        saveSnapshot(snapshotmetadata);
                    }
                    else {
                        Log.d(TAG, "resolving " + snapshotmetadata);
                        resolveSnapshotConflict(requestCode, conflictId, snapshotmetadata);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Decodes the bytes with the platform default charset. Both blank text and text that fails to
     * parse give an empty object, so callers never see null. For example, content of three spaces
     * yields {}.
     */
    private JSONObject convertByteSnapshotJSON(byte[] content) {

        String jsonDataStr = new String(content);
        if(jsonDataStr.trim().equals("")) return new JSONObject();
        JSONObject dataJson = null;
        try{

            dataJson = new JSONObject(jsonDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
            dataJson = new JSONObject();
        }
        return dataJson;
    }

    /**
     * Builds an array of a's component type holding a's items followed by b's; lengths 2 and 3
     * give a length-5 array. A null argument throws NullPointerException at the length read.
     */
    private <T> T[] concatenate(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    private void logJsons(JSONObject localJson, JSONObject remoteData) {
        String localdataStr = localJson.toString();

        String remoteDataStr = remoteData.toString();
        Log.v(TAG, "compareJsonsAndNotify..... \n Local json :\n" + localdataStr +"\n... remote:\n " + remoteDataStr);
    }

    /**
     * Logs both objects, then merges the keys from the two TTPUtils helpers, changed-conflict keys
     * first. It returns null when both helpers report nothing, which callers read as "no
     * difference", and otherwise returns the merged keys.
     */
    private String[] getKeysDiffForJsons(JSONObject localData, JSONObject remoteData) {
        logJsons(localData, remoteData);

        String[] changedConflictKeys = TTPUtils.getJsonsConflictKeysChanged(localData, remoteData);

        String[] mutuallyExclusive = TTPUtils.getJsonsMutuallyExclusiveKeys(localData, remoteData);
        String[] keysArray = concatenate(changedConflictKeys, mutuallyExclusive);
        //Both jsons changed the same keys! -> there is a conflict
        if (keysArray != null && keysArray.length > 0) {
            return keysArray;
        } else {
            if (mutuallyExclusive.length > 0) {
                Log.v(TAG, "automatic sync - no conflict");
            }
        }
        return null;
    }

    /**
     * Listeners get onUpdate only when at least one key differs; identical data sends nothing.
     */
    private void compareJsonsAndNotify(JSONObject localData, JSONObject remoteData) {
        String[] keysArray = getKeysDiffForJsons(localData, remoteData);
        if (keysArray != null) {
            for(Listener listener:mListeners) {
                listener.onUpdate(keysArray);
            }
        }
    }

    /**
     * True exactly when getKeysDiffForJsons finds no keys, which also logs both objects.
     */
    private boolean areJsonsEqual(JSONObject localData, JSONObject remoteData) {
        return getKeysDiffForJsons(localData, remoteData) == null ? true:false;
    }

    /**
     * Records the metadata and unique name first, so later saves reopen this same snapshot. With
     * the dirty flag set, the cache keeps its unsynced writes and the server copy is parked in
     * saveGameJson as an OFFLINE conflict. Listeners then get the differing keys, which may be
     * null, with reason 0, and their answer arrives in onStoreChangeResponse. Without the flag,
     * the server copy simply replaces the cache.
     */
    private void readSavedGame( Snapshot snapshot) throws IOException{
        mCurrentSnapshot = snapshot.getMetadata();
        mCurrentSaveName = snapshot.getMetadata().getUniqueName();
        mCurrentConflictState.saveGameJson  = convertByteSnapshotJSON(snapshot.getSnapshotContents().readFully());
        JSONObject backup = mSyncedMap.getJsonObject();

        if (mLocalStorage.getBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG, false)) {
            mCurrentConflictState.conflictType = ConflictState.Type.OFFLINE;
            String[] keysArray = getKeysDiffForJsons(backup, mCurrentConflictState.saveGameJson);
            for (Listener listener : mListeners) {
                listener.onStoreChangeReasonKey(keysArray, CDPReason.SERVER_CHANGE.ordinal());
            }
        } else {
            setJsonAndNotifyIfDifferent(mCurrentConflictState.saveGameJson);
        }
    }

    /**
     * Compares against the old cache before replacing it, because once setJson runs the previous
     * values are gone and no changed keys could be reported.
     */
    private void setJsonAndNotifyIfDifferent(JSONObject newJson) {
        JSONObject savedGameJson = mSyncedMap.getJsonObject();
        compareJsonsAndNotify(savedGameJson, newJson);
        mSyncedMap.setJson(newJson);
    }

    /**
     * Reopens the snapshot the user picked and uses its data to resolve the conflict. If the open
     * failed, getResult throws and the returned task fails. A resolution that conflicts again
     * makes processOpenDataOrConflict return null and take over. Otherwise the cache is written to
     * the resolved snapshot, and the flow resumes through onActivityResult with the original
     * request code.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveSnapshotConflict(final int requestCode, final String conflictId, SnapshotMetadata snapshotmetadata) {
        Log.i(TAG, "Resolving conflict  conflictid = " + conflictId);

        return waitForClosedAndOpen(snapshotmetadata)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                        // Resolve the conflict with the data of the opened snapshot.
                        return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient, conflictId, result.getData())
                                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                        if (!task.isSuccessful()) {
                                            handleException(task.getException(), "There was a problem opening a file for resolving the conflict!");
                                            return;
                                        }
                                        // A null result means the resolution itself met a new
                                        // conflict, which processOpenDataOrConflict has already
                                        // stored and handled.
                                        final Snapshot snapshot = processOpenDataOrConflict(requestCode, task.getResult());
                                        if(snapshot!=null){
                                            // The resolution reached a non-conflicting snapshot,
                                            // so later conflicts are again sent to listeners
                                            // instead of being settled automatically.
                                            mIsResolvingOnlineConflict = false;
                                            Log.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot + "\ncontent: " + snapshotToJson(snapshot));
                                            // Snapshot is not conflicting or updated
                                            writeSnapshot(snapshot).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                                @Override
                                                public void onComplete(Task<SnapshotMetadata> task) {
                                                    if (task.isSuccessful()) {
                                                        Log.i(TAG, "Snaptshot saved after confclit!");
                                                        Intent intent = new Intent("");
                                                        // The metadata is frozen so the extra stays valid
                                                        // after commitAndClose has closed the snapshot. With
                                                        // no conflict id in the intent, onActivityResult
                                                        // runs a plain load or save.
                                                        intent.putExtra(SNAPSHOT_METADATA, (Parcelable) snapshot.getMetadata().freeze());
                                                        onActivityResult(requestCode, Activity.RESULT_OK, intent);
                                                        // resolved, continue reading.
                                                    }
                                                    else
                                                    {
                                                        handleException(task.getException(), "Write snapshot error");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Resolves with a snapshot already in hand, either the stored local or the stored remote one,
     * without another open. The write, the flag reset and the resume through onActivityResult
     * follow the same steps as resolveSnapshotConflict.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflictWithoutOpening(final int requestCode, final String conflictId, final Snapshot resolvedSnapshot) {
        Log.i(TAG, "Resolving conflict  conflictid = " + conflictId + "resolve with snapshot:" + resolvedSnapshot + " \ncontent: " + snapshotToJson(resolvedSnapshot));

        return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient, conflictId, resolvedSnapshot)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (!task.isSuccessful()) {
                            handleException(task.getException(), "There was a problem opening a file for resolving the conflict!");
                            return;
                        }
                        final Snapshot snapshot = processOpenDataOrConflict(requestCode, task.getResult());
                        if(snapshot!=null){
                            mIsResolvingOnlineConflict = false;
                            Log.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot + "\ncontent: " + snapshotToJson(snapshot).toString());
                            // Snapshot is not conflicting or updated
                            writeSnapshot(snapshot).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                @Override
                                public void onComplete(Task<SnapshotMetadata> task) {
                                    if (task.isSuccessful()) {
                                        Log.i(TAG, "Snaptshot saved after confclit!");
                                        Intent intent = new Intent("");
                                        intent.putExtra(SNAPSHOT_METADATA, (Parcelable) snapshot.getMetadata().freeze());
                                        onActivityResult(requestCode, Activity.RESULT_OK, intent);
                                        // resolved, continue reading.
                                    }
                                    else
                                    {
                                        handleException(task.getException(), "Write snapshot error");
                                    }
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Only success is handled here; a failed open is logged inside waitForClosedAndOpen and
     * nothing else happens. A conflict leaves the cache untouched until it is resolved, after
     * which the load is re-run through onActivityResult.
     */
    void loadFromSnapshot(SnapshotMetadata snapshotmetadata) {

            waitForClosedAndOpen(snapshotmetadata).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                    Snapshot snapshot = processOpenDataOrConflict(RC_LOAD_SNAPSHOT, result);
                    if (snapshot == null) {
                        Log.w(TAG, "Conflict was not resolved automatically, waiting for user to resolve.");
                    } else {
                        try {
                            readSavedGame(snapshot);
                            Log.i(TAG, "Snapshot loaded.");
                        } catch (IOException e) {
                            Log.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                        }
                        // Reading writes nothing, so the snapshot is closed without committing
                        // changes, even when reading its contents failed.
                        SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        handleException(e, "There was a problem discarding the snapshot!");
                                    }
                                });
                    }
                }
            });
    }

    /**
     * The cache is always written first. With a client the whole cache is saved to the current
     * snapshot, or by name when none has been read. Without a client only the dirty flag is set,
     * for readSavedGame to see later. A JSONException is printed, and then neither a save nor the
     * flag happens.
     */
    public void setObjectForKey(Object object, String key) {
        try {
            mSyncedMap.writeObject(key, object);
            if (mSnapshotsClient != null) {
                saveSnapshot(mCurrentSnapshot);
            } else {
                mLocalStorage.setBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers from the local cache only, with no network access. A missing key gives null.
     */
    public Object objectForKey(String key) {
        Object ret = null;
        if (mSyncedMap != null && mSyncedMap.has(key)) {
            ret = mSyncedMap.opt(key);
        }
        return ret;
    }

    /**
     * Opens by metadata or by name, creating the snapshot when opening by name. A conflict returns
     * null and is left to the conflict flow. Otherwise the full cache is committed, and the dirty
     * flag is cleared only when that commit succeeds, so a failed write leaves it as it was.
     */
    void saveSnapshot(SnapshotMetadata snapshotmetadata) {
        waitForClosedAndOpen(snapshotmetadata).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                if (!task.isSuccessful()) {
                    handleException(task.getException(), "There was a problem saving the snapshot!");
                    return;
                }

                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                final Snapshot snapshot = processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result);

                if (snapshot == null) {
                    // There was a conflict; it is handled by the conflict resolution flow.
                } else {
                    // Modify snapshot contents in memory.
                    Log.d(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
                    writeSnapshot(snapshot)
                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                @Override
                                public void onComplete(Task<SnapshotMetadata> task) {
                                    if (task.isSuccessful()) {
                                        Log.i(TAG, "Snapshot saved!");
                                        mLocalStorage.setBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG, false); //save game triggered dirty'ed the sdk but now it is persisted
                                    } else {
                                        Log.i(TAG, "Write snapshot error");
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Returns the snapshot only when there is no conflict; every conflict returns null and is
     * handled here. The conflict's main snapshot is treated as remote and its conflicting snapshot
     * as local, and both are stored in the shared state. Which path follows depends on
     * mIsResolvingOnlineConflict and the key difference between the two contents.
     */
    Snapshot processOpenDataOrConflict(int requestCode, SnapshotsClient.DataOrConflict<Snapshot> result) {

        if (!result.isConflict()) {
            // There was no conflict, so return the result of the source.
            // For example, the original
            // Open or Create-with-new operation, or User's resolution
            // resulting in a Create.
            return result.getData();
        }

        Log.i(TAG, "Open resulted in a conflict!");
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();


        final Snapshot remoteSnapshot = conflict.getSnapshot();
        final Snapshot localSnapshot = conflict.getConflictingSnapshot();
        final String conflictId = conflict.getConflictId();



        JSONObject localJSON = snapshotToJson(localSnapshot);
        JSONObject remoteJSON = snapshotToJson(remoteSnapshot);

        String[] keysArray = getKeysDiffForJsons(localJSON, remoteJSON);
        boolean noDifference = keysArray == null; // no differences: resolve automatically without notifying

        mCurrentConflictState.conflictType = ConflictState.Type.ONLINE;
        mCurrentConflictState.localSnapshot = localSnapshot;
        mCurrentConflictState.remoteSnapshot = remoteSnapshot;
        mCurrentConflictState.conflictId = conflictId;
        mCurrentConflictState.requestCode = requestCode;

        // With no differing keys the local snapshot is picked silently, and the resolving flag
        // makes the branch below apply that choice at once.
        if (noDifference) {
            mIsResolvingOnlineConflict = true;
            currentConflictChoice = CrossDevicePersistency.ConflictResolutionResponse.LOCAL;
        }

        // This is the first conflict in the flow, so listeners get the differing keys with reason
        // 0 and the flow waits for onStoreChangeResponse.
        if(mIsResolvingOnlineConflict == false) {
            mIsResolvingOnlineConflict = true;
            mCurrentConflictState.conflictType = ConflictState.Type.ONLINE;
            for (Listener listener : mListeners) {
                listener.onStoreChangeReasonKey(keysArray, CDPReason.SERVER_CHANGE.ordinal());
            }
        } else {
            // Already resolving, so the earlier choice is reused. Any value other than LOCAL,
            // including a null choice, resolves with the remote snapshot.
            if (currentConflictChoice == CrossDevicePersistency.ConflictResolutionResponse.LOCAL) {
                resolveConflictWithoutOpening(requestCode, conflict.getConflictId(), localSnapshot);
            } else {
                resolveConflictWithoutOpening(requestCode, conflict.getConflictId(), remoteSnapshot);
            }
        }

        return null;

    }

    /**
     * For a remote choice the remote content is copied into the cache first, and listeners are
     * told which keys change. This is needed because resolution writes the cache back to the
     * snapshot, and skipping it would push local data under a remote choice. The conflict type is
     * reset right away, before the asynchronous resolution finishes.
     */
    private void chooseResolutionForOnlineConflict(int requestCode, String conflictId, Snapshot snapshot, CrossDevicePersistency.ConflictResolutionResponse choice) {
        Log.v(TAG, "user chose: " + choice.toString());
        currentConflictChoice = choice;
        if (choice == CrossDevicePersistency.ConflictResolutionResponse.REMOTE) {
            writeResolvedSnapshotToLocalCache(snapshot);
        }

        resolveConflictWithoutOpening(requestCode, conflictId, snapshot);
        mCurrentConflictState.conflictType = ConflictState.Type.NONE;
    }

    /**
     * The dialog cannot be dismissed, so one of the two buttons must be pressed. The positive
     * button keeps the local snapshot and the negative one takes the remote.
     */
    private void showDialog(final Snapshot localSnapshot, final Snapshot remoteSnapshot , final String conflictId, int requestCode) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            // set dialog message
            alertDialogBuilder
                    .setMessage(mConflictMessage)
                    .setTitle(mConflictTitle)
                    .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            chooseResolutionForOnlineConflict(requestCode, conflictId, localSnapshot, CrossDevicePersistency.ConflictResolutionResponse.LOCAL);
                        }
                    })
                    .setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            chooseResolutionForOnlineConflict(requestCode, conflictId, remoteSnapshot, CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);


            // show it
            alertDialog.show();
    }

    /**
     * Matches the enum names exactly and case-sensitively. "INTERNAL_TTP" shows the built-in
     * dialog, and any other string is ignored. choice must be non-null. Every type other than
     * OFFLINE, including NONE, takes the online path with whatever snapshots and id are stored.
     */
    public void onStoreChangeResponse(String  choice) {
        Log.v(TAG, "onStoreChangeResponse: resolution" + choice);
        if (choice.equals(CrossDevicePersistency.ConflictResolutionResponse.REMOTE.name())) {
            Log.v(TAG, "onStoreChangeResponse: remote.");
            if (mCurrentConflictState.conflictType == ConflictState.Type.OFFLINE) {
                chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
            } else {
                chooseResolutionForOnlineConflict(mCurrentConflictState.requestCode, mCurrentConflictState.conflictId, mCurrentConflictState.remoteSnapshot, CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
            }
        } else if (choice.equals(CrossDevicePersistency.ConflictResolutionResponse.LOCAL.name())) {
            Log.v(TAG, "onStoreChangeResponse: local.");
            if (mCurrentConflictState.conflictType == ConflictState.Type.OFFLINE) {
                chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.LOCAL);
            } else {
                chooseResolutionForOnlineConflict(mCurrentConflictState.requestCode, mCurrentConflictState.conflictId, mCurrentConflictState.localSnapshot, CrossDevicePersistency.ConflictResolutionResponse.LOCAL);
            }
        }
        else if (choice.equals("INTERNAL_TTP")) {
            if (mCurrentConflictState.conflictType == ConflictState.Type.OFFLINE) {
                showDialogForOfflineConflict(mCurrentConflictState.saveGameJson);
            } else {
                selectSnapshotItem(mCurrentConflictState.requestCode, mCurrentConflictState.localSnapshot, mCurrentConflictState.remoteSnapshot, mCurrentConflictState.conflictId);
            }
        }
    }

    /**
     * Uses the same non-dismissable two-button layout as the online dialog, but each button
     * settles the offline conflict.
     */
    private void showDialogForOfflineConflict(final JSONObject offlineData) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        // set dialog message
        alertDialogBuilder
                .setMessage(mConflictMessage)
                .setTitle(mConflictTitle)
                .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.LOCAL);
                    }
                })
                .setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse.REMOTE);
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        // show it
        alertDialog.show();
    }

    /**
     * Local pushes the cache, with its offline writes, to the current snapshot, and the dirty flag
     * clears once that save commits. Remote replaces the cache with the server copy kept in
     * saveGameJson, notifies changed keys, and drops the offline writes by clearing the flag.
     */
    private void chooseForOfflineConflict(CrossDevicePersistency.ConflictResolutionResponse choice) {
        if (choice == CrossDevicePersistency.ConflictResolutionResponse.LOCAL) {
            Log.v(TAG, "User chose local.(offline data)");
            saveSnapshot(mCurrentSnapshot);
        } else {
            Log.v(TAG, "User chose remote.(server data)");
            setJsonAndNotifyIfDifferent(mCurrentConflictState.saveGameJson);
            mLocalStorage.setBoolean(LOCAL_STORAGE_CDP_DIRTY_FLAG, false); // the offline changes are dropped
        }
        mCurrentConflictState.conflictType = ConflictState.Type.NONE;
    }

    /**
     * A read failure gives an empty object instead of an exception, so a comparison then treats
     * the snapshot as holding no keys.
     */
    private JSONObject snapshotToJson(Snapshot snapshot) {
        JSONObject result = null;
        try {
            result = convertByteSnapshotJSON(snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Logs both contents for diagnosis, then asks the user through the dialog.
     */
    private void selectSnapshotItem(int requestCode, Snapshot localSnapshot,Snapshot remoteSnapshot, String conflictId) {
        Log.d(TAG, "Starting activity to select snapshot");


        logJsons(snapshotToJson(localSnapshot), snapshotToJson(remoteSnapshot));

        showDialog(localSnapshot, remoteSnapshot, conflictId, requestCode);
    }

    /**
     * A null exception leaves only the details. An ApiException also adds its status code. The
     * message goes to the debug log and to the breadcrumb trail.
     */
    private void handleException(Exception e, String details) {
        String message = "Exception message: " + details;

        if (e != null) {
            message += " exception:" + e.getMessage();
            if (e instanceof ApiException) {
                message +=" status-code" + ((ApiException) e ).getStatusCode();
            }
        }

        Log.d(TAG, message);
        TTPBreadCrumbs.writeBreadCrumb(message);
    }


    /**
     * Waits for the snapshot to be closed, then opens it either by its metadata
     * or, when no usable metadata is given, by the current save name.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final SnapshotMetadata snapshotmetadata) {

        // Metadata is used only when it and its unique name are both non-null. For example, null
        // metadata with the default name opens "snapshotTemp".
        final boolean useMetadata = snapshotmetadata != null && snapshotmetadata.getUniqueName() != null;

        if (useMetadata) {
                Log.i(TAG, "Opening snapshot using metadata: " + snapshotmetadata);
        } else {
            Log.i(TAG, "Opening snapshot using currentSaveName: " + mCurrentSaveName);
        }


        final String filename = useMetadata ? snapshotmetadata.getUniqueName() : mCurrentSaveName;

        // Open using the Snapshot name as the unique name for this _open_.
        return SnapshotCoordinator.getInstance().waitForClosed(filename).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, "There was a problem waiting for the file to close!");
                    }
                }).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task) throws Exception {
                        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask
                                = useMetadata ? SnapshotCoordinator.getInstance().open(mSnapshotsClient, snapshotmetadata)
                                : SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);

                        // Opening by name passes true as createIfNotFound, so a first save on a
                        // fresh account creates the snapshot.
                        return openTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                handleException(e, useMetadata ? "error opening metadata" : "error opening filename");
                            }
                        });
                    }
                });
    }

   /**
    * Replaces the payload with the text form of the whole cache, encoded in the default charset,
    * and stamps the description with the current time. commitAndClose closes the snapshot, so
    * callers must not use it afterwards except through frozen metadata.
    */
   private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot) {
            // Set the data payload for the snapshot.
            snapshot.getSnapshotContents().writeBytes(mSyncedMap.toString().getBytes());


           // Create the change operation.
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                    .build();

            // Commit the operation.
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);


    }

    /**
     * Copies a resolved snapshot's content into the cache and notifies the keys that change, so
     * the following write sends back the same data.
     */
    private void writeResolvedSnapshotToLocalCache(Snapshot snapshot) {
        JSONObject currentJson = snapshotToJson(snapshot);
        setJsonAndNotifyIfDifferent(currentJson);
    }

    @Override
    public void signIn() {
        mTTPGoogleSignInService.signIn(false);
    }

    @Override
    public void signOut() {

        mTTPGoogleSignInService.signOut();
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");

    }

    /**
     * Creating the client here is what makes setObjectForKey save immediately instead of setting
     * the dirty flag. The default snapshot is then loaded, which may raise an offline conflict if
     * writes were made before sign-in.
     */
    @Override
    public void onSignInSuccess(GoogleSignInAccount signedInAccount) {
        Log.d(TAG, "onSignInSuccess");
        mSnapshotsClient = Games.getSnapshotsClient(mActivity, signedInAccount);
        if(mSnapshotsClient == null) {
            Log.d(TAG, "onSignInSuccess: snapshot client is null");
        } else {
            Log.d(TAG, "onSignInSuccess: snapshot client is NOT null");

        }
        onConnected(signedInAccount);
        loadDefaultSnapshot();
    }

    /**
     * Only the first listed snapshot is loaded; any others are just logged. Its metadata is frozen
     * because the buffer is released right after the loop. An empty list loads nothing and leaves
     * mCurrentSnapshot null, so the next save opens by name.
     */
    private void loadDefaultSnapshot() {
        SnapshotCoordinator.getInstance().load(mSnapshotsClient, false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<SnapshotMetadataBuffer>>() {
            @Override
            public void onSuccess(AnnotatedData<SnapshotMetadataBuffer> result) {
                boolean isFirst = true;
                for (SnapshotMetadata snapshotmetadata : result.get()) {
                    if (isFirst) {
                        isFirst = false;
                        String snapshotName = snapshotmetadata.getUniqueName();
                        Log.d(TAG, "Snapshot name :" + snapshotName);
                        loadFromSnapshot(snapshotmetadata.freeze()); // a copy that outlives the buffer
                    } else {
                        String snapshotName = snapshotmetadata.getUniqueName();
                        Log.d(TAG, "More than one snapshot!!! " + snapshotName);
                    }
                }
                result.get().release();
            }
        });

    }

    @Override
    public void onSignInFail() {
        Log.d(TAG, "onSignInFail");
    }

    /**
     * Only logs; the snapshots client created at sign-in is kept.
     */
    @Override
    public void onSignOut() {
        Log.d(TAG, "onSignOut");
    }

    /**
     * No version string is reported; callers receive null.
     */
    @Override
    public String getServiceVersion() {
        return null;
    }
}
