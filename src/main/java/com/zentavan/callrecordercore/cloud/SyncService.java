package com.zentavan.callrecordercore.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.Logger;
import com.zentavan.callrecordercore.Recording;
import com.zentavan.callrecordercore.RecordingsManager;
import com.zentavan.callrecordercore.ServiceUtil;
import com.zentavan.cloudstub.LocalCloudStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Uploads the recordings queued for the cloud, with their comments, to the linked account's store.
 * The int extra "action" is 1 to sync everything and 2 after a comment edit, which uploads only
 * the edited comments. Lists are told through the sync-finished broadcast.
 */
public class SyncService extends IntentService {

    public SyncService() {
        super("SyncService");
    }

    public static void start(Context context, int action) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", action);
        context.startService(intent);
    }

    /**
     * True while a network is connected, and it must be Wi-Fi when sync_cloud_wifi_only is on.
     */
    public static boolean canSync(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected()
                && (!AppSettings.isSyncWifiOnly(context) || network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CloudClient client = new CloudClientFactory(this).getClient();
        if (client == null || !canSync(this)) {
            return;
        }
        int action = intent.getIntExtra("action", 1);
        LocalCloudStore store = new LocalCloudStore(this);
        RecordingsManager manager = new RecordingsManager(this, 1);
        CloudClient.setSyncing(true);
        try {
            // CloudLocation: 3 is queued, 2 in the cloud with the local file, 1 in the cloud only;
            // 5 and 4 are 2 and 1 with edited comments (AppSettings.recordAndSyncWithText).
            for (Recording rec : manager.getNonCloudRecordings()) {
                switch (rec.getCloudLocation()) {
                    case 3:
                        if (action == 1) {
                            upload(manager, store, rec, 2, true);
                        }
                        break;
                    case 4:
                        upload(manager, store, rec, 1, false);
                        break;
                    case 5:
                        upload(manager, store, rec, 2, false);
                        break;
                    default:
                        break;
                }
            }
            AppSettings.setLastSyncTime(this, new Date());
        } finally {
            CloudClient.setSyncing(false);
            manager.close();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zentavan.broadcast.sync.finished"));
    }

    /**
     * Uploads the recording's comments, and its file first when withFile, then stores the new
     * location and paths. A recording that fails keeps its location, so the next sync tries again.
     */
    private void upload(RecordingsManager manager, LocalCloudStore store, Recording rec, int location,
            boolean withFile) {
        try {
            String cloudPath = rec.getCloudPath();
            if (withFile) {
                File file = new File(ServiceUtil.toSdcardPath(rec.getFilePath()));
                cloudPath = store.upload(new FileInputStream(file), "/" + file.getName());
            }
            JSONObject comments = new JSONObject();
            comments.put("subject", rec.getCommentSubject());
            comments.put("comment", rec.getComment());
            String metaPath = store.upload(new ByteArrayInputStream(comments.toString().getBytes("UTF-8")),
                    cloudPath + ".json");
            manager.updateCloudInfo(rec.getId(), location, cloudPath, metaPath);
        } catch (IOException | JSONException e) {
            Logger.logError("SyncService", "Failed to upload recording " + rec.getId(), e);
        }
    }
}
