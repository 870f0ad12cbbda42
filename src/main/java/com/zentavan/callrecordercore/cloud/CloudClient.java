package com.zentavan.callrecordercore.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.zentavan.callrecordercore.Recording;
import com.zentavan.cloudstub.LocalCloudStore;
import com.zentavan.cloudstub.SignInActivity;

/**
 * Session of the linked cloud account (Dropbox, type 0). Made by CloudClientFactory, which
 * restores the session at once.
 */
public class CloudClient {
    /**
     * Set by SyncService while it uploads.
     */
    private static volatile boolean syncing = false;
    private final Context context;
    private String accessToken;

    CloudClient(Context context) {
        this.context = context;
        restoreSession();
    }

    static void setSyncing(boolean value) {
        syncing = value;
    }

    public int getCloudType() {
        return 0;
    }

    /**
     * Takes the token of the account that the sign-in linked into this session.
     */
    public void restoreSession() {
        accessToken = SignInActivity.getAccessToken(context);
    }

    public void refresh() {
        restoreSession();
    }

    public boolean isLinked() {
        return accessToken != null;
    }

    /**
     * True while the sign-in holds a linked account, even before this session takes it up.
     */
    public boolean isAuthorized() {
        return SignInActivity.getAccessToken(context) != null;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Removes the recording's file and comments from the store. A recording that was never
     * uploaded has empty cloud paths and loses nothing there.
     */
    public void delete(Recording rec) {
        LocalCloudStore store = new LocalCloudStore(context);
        for (String path : new String[]{rec.getCloudPath(), rec.getCloudMetaPath()}) {
            if (!TextUtils.isEmpty(path)) {
                store.delete(path);
            }
        }
    }
}
