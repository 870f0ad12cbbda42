/*
 * Keeps one manual-recording dialog for the whole process, with three buttons: toggle recording,
 * edit the comment of the newest recording, and close. initialize must run first because it stores
 * the resources that showDialog reads; it then tears down any old dialog and builds a new one.
 * Toggling sends a local broadcast instead of touching the recorder directly. Hiding the dialog
 * and some button actions send a sync-finished local broadcast.
 */
package com.zentavan.callrecordercore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zxx.tonghualuying.R;

public class CallSession {
    /**
     * Public and static, and replaced by every showDialog call, so it always refers to the newest
     * dialog's toggle button.
     */
    public static Button toggleButton = null;
    private static CallSession instance = null;
    private Resources resources = null;
    private Dialog dialog;
    private Context context;

    private CallSession() {
    }

    /**
     * Created on first call; later calls return the same object.
     */
    public static CallSession getInstance() {
        if (instance == null) {
            instance = new CallSession();
        }
        return instance;
    }

    /**
     * Must run before showDialog, which reads resources. The old dialog is hidden and, while its
     * window is still attached, dismissed before a new one is built.
     */
    public void initialize(Context context) {
        resources = context.getResources();
        this.context = context;
        hideDialog();
        if (dialog != null && dialog.getWindow().getDecorView().getWindowToken() != null)
            dialog.dismiss();
        showDialog(context);
    }

    public static void sendToggleRecordingIntent(Context context) {
        Intent intent = new Intent();
        // The recorder is reached only through this local broadcast action.
        intent.setAction("zentavan.callrecorder.custom.intent.START.STOP.RECORDING");
        ServiceUtil.sendLocalBroadcast(context, intent);
    }

    public void showDialog(final Context context) {
        this.context = context;
        // Each call replaces the held dialog; the old one is not dismissed here, so initialize
        // must deal with it first.
        dialog = new Dialog(context);

        dialog.setTitle(resources.getString(R.string.manual_recording));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        toggleButton = new Button(context);
        // The label follows the current state: while showRecording is true it offers stop,
        // otherwise start.
        String buttonText = RecordingNotification.getInstance(context).showRecording ?
            resources.getString(R.string.manual_recording_stop_record) : resources.getString(R.string.manual_recording_start_record);
        toggleButton.setText(buttonText);

        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The label is picked before the toggle broadcast, inverted, because the state is
                // expected to flip. When showRecording was still true, meaning a stop, the
                // sync-finished broadcast also goes out.
                String buttonText = RecordingNotification.getInstance(context).showRecording ?
                    resources.getString(R.string.manual_recording_start_record) : resources.getString(R.string.manual_recording_stop_record);
                sendToggleRecordingIntent(context);
                toggleButton.setText(buttonText);
                if (RecordingNotification.getInstance(context).showRecording) {
                    broadcastSyncFinished();
                }
            }
        });
        layout.addView(toggleButton);

        Button commentBtn = new Button(context);
        commentBtn.setText(resources.getString(R.string.edit_comment));
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, CommentsActivity.class);
                // Opens the store read-only just long enough to read the highest recording id,
                // which is passed as the "id" extra.
                RecordingsManager manager = new RecordingsManager(context);
                manager.openReadable();
                int id = manager.getMaxRecordingId();
                manager.close();
                i.putExtra("id", id);
                ServiceUtil.startActivitySafely(context, i, "ManualRecording");

                dialog.dismiss();
            }
        });
        layout.addView(commentBtn);

        Button closeBtn = new Button(context);
        closeBtn.setText(resources.getString(R.string.close));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                broadcastSyncFinished();
                dialog.dismiss();
            }
        });
        layout.addView(closeBtn);

        dialog.setContentView(layout);

        try {
            // A RuntimeException from showing, such as a context that can no longer host a window,
            // is logged and not rethrown.
            dialog.show();
        } catch (RuntimeException e) {
            Logger.logError("ManualRecording", "Can't show dialog");
        }
    }

    /**
     * Sends the sync-finished broadcast whenever a dialog exists, even if it is not showing.
     * hide() keeps the dialog object, so it can still be dismissed later.
     */
    public void hideDialog() {
        if (dialog != null) {
            broadcastSyncFinished();
            if (dialog.isShowing()) {
                dialog.hide();
            }
        }
    }

    private void broadcastSyncFinished() {
        // Does nothing before a context has been stored by initialize or showDialog.
        if (context != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            Intent syncIntent = new Intent();
            syncIntent.setAction("com.zentavan.broadcast.sync.finished");
            broadcastManager.sendBroadcast(syncIntent);
        }
    }
}
