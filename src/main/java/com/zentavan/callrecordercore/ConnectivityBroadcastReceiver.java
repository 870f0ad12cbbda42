package com.zentavan.callrecordercore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentavan.callrecordercore.cloud.CloudClientFactory;
import com.zentavan.callrecordercore.cloud.SyncService;

/**
 * Starts a cloud sync when the network comes up while an account is linked, on Wi-Fi only when
 * sync_cloud_wifi_only is on.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (new CloudClientFactory(context).getClient() != null && SyncService.canSync(context)) {
            SyncService.start(context, 1);
        }
    }
}
