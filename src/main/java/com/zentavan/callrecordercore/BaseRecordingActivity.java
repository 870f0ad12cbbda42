/*
 * Base activity for recording lists. It owns one RecordingsManager, created in onCreate, and hands
 * out loader objects that read, save, delete and rename through it. Each loader call opens the
 * database, does its work and closes it in a finally block, all under a lock on the database
 * object, so calls from different threads cannot interleave open and close. On resume it takes the
 * current cloud client, clears the new-call notification and registers two local receivers; either
 * broadcast makes the subclass reload its list. onPause unregisters those same instances, so
 * resume and pause must come in pairs.
 */
package com.zentavan.callrecordercore;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zentavan.callrecordercore.cloud.CloudClient;
import com.zentavan.callrecordercore.cloud.CloudClientFactory;
import com.zentavan.callrecordercore.cloud.SyncService;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecordingActivity extends AppCompatActivity {
    /**
     * Created in onCreate. Loader methods must not run before that.
     */
    private RecordingsManager database;
    protected SyncReceiver syncReceiver;
    protected SyncReceiver utilsReceiver;
    protected CloudClient cloudClient;
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        this.database = new RecordingsManager(this);
        this.progressDialog = new ProgressDialog(this);
    }

    @Override
    public void onResume() {
        // Taken on every resume, so an account linked meanwhile is seen; null while unlinked.
        this.cloudClient = new CloudClientFactory(this).getClient();
        RecordingNotification.getInstance(this).cancelNewCallNotification();
        // New receiver objects are made on each resume, and onPause unregisters exactly these.
        this.syncReceiver = new SyncReceiver();
        this.utilsReceiver = new SyncReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.zentavan.broadcast.sync.finished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(utilsReceiver, new IntentFilter("com.zentavan.broadcast.utils_intent_service.finished"));
        // An IllegalArgumentException from super.onResume is logged and swallowed. The receivers
        // registered above stay registered.
        try {
            super.onResume();
        } catch (IllegalArgumentException ex) {
            Log.e("AbstrctRecrdingActivity", "Failed to perform super.onResume activity", ex);
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver( this.syncReceiver );
        LocalBroadcastManager.getInstance(this).unregisterReceiver( this.utilsReceiver );
        super.onPause();
    }

    /**
     * Type 0 loads the inbox and 1 the saved list. Type 2 needs a phone number, so use
     * createCallbackForNumber for it. Any other type yields an empty list.
     */
    public ListCallbacks.ContactNameSource createCallback(int type) {
        return new RecordListLoader(type);
    }

    public ListCallbacks.ContactNameSource createCallbackForNumber(String phoneNumber) {
        return new RecordListLoader(2, phoneNumber);
    }

    /**
     * The base class has no saved-search request to hand out. AppRestarter overrides this.
     */
    public boolean consumeSearchSavedRequest(int type) {
        return false;
    }

    protected abstract void refreshList();

    private class RecordListLoader implements ListCallbacks.ContactNameSource {
        private int type;
        private String phoneNumber;

        public RecordListLoader(int type) {
            this.type = type;
        }

        public RecordListLoader(int type, String phoneNumber) {
            this.type = type;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public CloudClient getCloudProvider() {
            return cloudClient;
        }

        @Override
        public int getSourceType() {
            // -1 when no cloud client is linked.
            return (cloudClient != null) ? cloudClient.getCloudType() : -1;
        }

        @Override
        public boolean isCloudEnabled() {
            return (cloudClient != null) && (cloudClient.isLinked() || cloudClient.isAuthorized());
        }

        @Override
        public void saveRecordings(List<Recording> records, boolean saveToCloud) {
            if (records == null || records.size() < 1) {
                return;
            }
            // The lock keeps another thread from closing the shared database mid-loop. The lists
            // are reloaded, and the sync for the queued recordings starts, after the lock is
            // released.
            synchronized (database) {
                try {
                    database.openWritable();
                    for (Recording record : records) {
                        database.saveRecording(record);
                        if (saveToCloud) {
                            database.markForUpload(record);
                        }
                    }
                } finally {
                    database.close();
                }
            }
            // Runs on the calling thread after the lock is released. refreshList also runs for a
            // save without cloud upload.
            refreshList();
            if (saveToCloud) {
                // Started once for the whole batch, not once per recording.
                SyncService.start(BaseRecordingActivity.this, 1);
            }
        }

        @Override
        public void updateContactName(String phoneNumber, String name) {
            synchronized (database) {
                try {
                    database.openWritable();
                    database.updateContactName(phoneNumber, name);
                } finally {
                    database.close();
                }
            }
        }

        @Override
        public void deleteRecordings(List<Recording> records, boolean deleteFromCloud, boolean deleteLocal) {
            if (records == null || records.size() < 1) {
                return;
            }
            synchronized (database) {
                try {
                    database.openWritable();
                    for (Recording record : records) {
                        // The cloud delete does not depend on deleteLocal. Example:
                        // deleteFromCloud true and deleteLocal false removes the cloud copy and
                        // keeps the row and the file.
                        if (deleteFromCloud && record.isFlagged() && cloudClient != null) {
                            cloudClient.delete(record);
                        }
                        // Without the cloud copy going too, a recording in the cloud keeps its
                        // row and loses only the local file.
                        if (deleteLocal) {
                            if (record.isFlagged() && !deleteFromCloud) {
                                database.deleteLocalFile(record);
                            } else {
                                database.deleteRecording(record);
                            }
                        }
                    }
                } finally {
                    database.close();
                }
            }
            refreshList();
        }

        @Override
        public ArrayList<Recording> getRecordings() {
            ArrayList<Recording> recentRecords = null;
            synchronized (database) {
                // An unknown type leaves recentRecords null, which the return turns into an empty
                // list.
                switch (type) {
                    case 0:
                        try {
                            database.openReadable();
                            recentRecords = database.getInboxRecordings();
                        } finally {
                            database.close();
                        }
                        break;
                    case 1:
                        try {
                            database.openReadable();
                            recentRecords = database.getSavedRecordings();
                        } finally {
                            database.close();
                        }
                        break;
                    case 2:
                        try {
                            database.openReadable();
                            recentRecords = database.getRecordingsByPhoneNumbers( BaseRecordingActivity.this, this.phoneNumber, false );
                        } finally {
                            database.close();
                        }
                        break;
                }
            }
            return (recentRecords == null) ? new ArrayList<Recording>() : recentRecords;
        }
    }

    /**
     * One class serves both registrations, and both finished actions cause the same refresh. Other
     * actions are ignored.
     */
    protected class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zentavan.broadcast.sync.finished")) {
                refreshList();
            } else if (intent.getAction().equals("com.zentavan.broadcast.utils_intent_service.finished")) {
                refreshList();
            }
        }
    }
}
