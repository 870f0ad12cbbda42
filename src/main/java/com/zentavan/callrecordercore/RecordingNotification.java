/*
 * Singleton that drives the status-bar notices for a phone call. Id 1234 is the ongoing recording
 * or not-recording notice, and id 1235 is the new-call-recorded notice shown after a call ends.
 * Call events such as onCallStarted, onRecordingSkipped, onNotRecording and onCallEnded set the
 * public flags isCallRecording, showRecording, newCall and ignored. refreshNotification then
 * chooses the notice to post from those flags. Both posting paths first check that the recording
 * service appears among running services, and currentState records what was last posted or
 * cancelled.
 */
package com.zentavan.callrecordercore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.device.DeviceInfo;

public class RecordingNotification {

    /**
     * Static and shared with other code; refreshNotification reads it to choose between posting
     * the ongoing notice and taking the stopped path.
     */
    public static boolean isCallRecording = false;
    private static RecordingNotification instance = null;

    private Context context = null;
    private RecordingsManager recordingsManager = null;
    NotificationManager notificationManager;
    private SharedPreferences preferences;

    private int pendingCount = 0;
    private boolean unusedFlag = false;
    private boolean notified = false;

    private Resources resources = null;
    /**
     * Set to EMPTY on any cancel, ICON_TEXT while building the new-call notice, and RECORDING or
     * NOT_RECORDING after posting the ongoing notice.
     */
    private NotificationState currentState = NotificationState.EMPTY;
    NotificationState defaultState = NotificationState.EMPTY;

    /**
     * While a call is active this flag chooses the recording variant (true) or the not-recording
     * variant (false).
     */
    public boolean showRecording = true;
    /**
     * Set when a call starts and consumed by onCallEnded, so the new-call notice is shown once per
     * started call.
     */
    public boolean newCall = false;
    /**
     * Switches the not-recording text to its ignored variant.
     */
    public boolean ignored = false;


    private RecordingNotification(Context context) {
        init(context);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context passed on later
     * calls is not used.
     */
    public synchronized static RecordingNotification getInstance(Context context) {
        if (instance == null) {
            instance = new RecordingNotification(context);
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Each call replaces the context and creates a fresh RecordingsManager.
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        recordingsManager = new RecordingsManager(this.context);
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 重置
     */
    public void reset() {
        // Only clears flags and the shared override; notices already posted stay up.
        isCallRecording = false;
        showRecording = true;
        newCall = false;
        ignored = false;
        AppSettings.recordingOverride = NotificationState.EMPTY;
    }

    /**
     * 移除通知栏图标
     */
    public void cancelOngoing() {
        cancelNotification(1234);
    }

    /**
     * 标记忽略该电话
     */
    public void markIgnored() {
        ignored = true;
    }

    /**
     * 通话结束
     */
    public void onCallEnded() {
        // When the service is not running nothing changes, including newCall, so a later end event
        // can still show the new-call notice.
        if (AppSettings.isServiceRun(context)) {
            isCallRecording = false;
            RecordingService.lastCallDirection = 0;
            cancelNotification(1234);

            // newCall is cleared just below, so this notice follows only the first end event after
            // a call starts.
            if (newCall) {
                showNewCallNotification();
            }

            newCall = false;
        }
    }

    /**
     * 通话开始
     */
    public void onCallStarted() {
        isCallRecording = true;
        // A new call clears any earlier ignore mark and starts in the recording variant.
        ignored = false;
        showRecording = true;
        newCall = true;

        refreshNotification();
    }

    /**
     * 通话中，显示未录音
     */
    public void onRecordingSkipped() {
        // Keeps the call marked active but switches the ongoing notice to the not-recording
        // variant with its record button.
        isCallRecording = true;
        showRecording = false;

        refreshNotification();
    }

    /**
     * 停止录音
     */
    public void onNotRecording() {
        showRecording = false;
        refreshNotification();
    }

    /**
     * 通话停止
     */
    public void onCallStopped() {
        // Only the new-call notice is removed here, and the ongoing notice is re-posted while a
        // call is active. This does not loop, because refreshNotification calls back here only
        // when isCallRecording is false, and then the branch below is skipped.
        cancelNotification(1235);
        if (isCallRecording) {
            refreshNotification();
        }
    }

    /**
     * 刷新通知栏图标
     */
    public void refreshNotification() {
        // Stores the refresh time in whole seconds, for example 1700000000123 ms becomes
        // 1700000000.
        long timestamp = System.currentTimeMillis() / 1000;
        ServiceUtil.setLongPref(context, "last-recording-notification-time-stamp", timestamp);

        if (isCallRecording) {
            if (showRecording) {
                showRecordingNotification();
            } else {
                showNotRecordingNotification();
            }
        } else {
            onCallStopped();
        }
    }

    public void refreshNewCall() {
        // Removes the new-call notice only when the service runs and the user has turned that
        // notice off; the preference defaults to on.
        if (isServiceRunning() &&
                !preferences.getBoolean("newcall_status_notification", true)) {
            cancelNotification(1235);
        }
    }

    public void cancelNotification(int id) {
        // Whatever id is passed, this also stops the service's foreground state, so cancelling
        // 1235 drops foreground status as well. Exceptions are printed and swallowed, and an early
        // failure leaves currentState unchanged.
        try {
            if (RecordingService.getInstance() != null) {
                RecordingService.getInstance().stopForegroundNotification();
            }
            if (notificationManager != null)
                notificationManager.cancel(id);
            currentState = NotificationState.EMPTY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消新来电通知
     */
    public void cancelNewCallNotification() {
        // Unlike cancelNotification, this leaves the service's foreground state alone.
        try {
            if (notificationManager != null)
                notificationManager.cancel(1235); //取消一个已存在的通知
            currentState = NotificationState.EMPTY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示新来电通知
     */
    private void showNewCallNotification() {
        if (isServiceRunning()) {
            if (!preferences.getBoolean("newcall_status_notification", true)) {
                cancelNotification(1235);
                return;
            }

            resources = context.getResources();
            // Removes the ongoing notice before the new-call notice replaces it.
            cancelNotification(1234);

            // Requires mainActivityClass to be set even though the tap target is
            // RecordingDetailsActivity.
            if (AppSettings.mainActivityClass != null) {
                Intent intent = new Intent(context, RecordingDetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("load-last", true);

                // The database is opened readable, queried for the latest inbox recording, and
                // closed before the notice is built.
                recordingsManager.openReadable();
                recordingsManager.getInboxCount();

                // Set before building so the later state check takes the large-icon branch.
                currentState = NotificationState.ICON_TEXT;
                Recording recording = recordingsManager.getLatestInboxRecording();
                recordingsManager.close();

                // With no latest recording nothing is posted, but currentState stays ICON_TEXT.
                if (recording != null) {
                    recording.attachContext(context);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setSmallIcon(AppSettings.notificationIcon);
                    builder.setContentTitle(resources.getString(R.string.new_call_recorded));
                    builder.setColor(ContextCompat.getColor(context, R.color.appthemePrimaryColorDark));
                    String callerName = recording.getCallerName();
                    // When the caller-image preference is off, the text shows "unknown" even if a
                    // caller name exists.
                    if (ServiceUtil.getBoolPref(context, "newcall_notification_caller_image", true)) {
                        callerName = callerName == null ? context.getResources().getString(R.string.unknown) : callerName;
                        builder.setContentText(callerName);
                    } else {
                        builder.setContentText(context.getResources().getString(R.string.unknown));
                    }

                    // The recording id serves as request code, so each recording gets its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras for a repeated
                    // id.
                    builder.setContentIntent(
                            PendingIntent.getActivity(context, recording.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_PACKAGE));
                    builder.setAutoCancel(true);

                    CharSequence addNotesLabel = context.getResources().getString(R.string.add_notes);
                    // Text entered on a wearable reaches the service under the key
                    // extra_voice_note.
                    RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_note")
                            .setLabel(addNotesLabel)
                            .build();

                    Intent notesIntent = new Intent(context, CommentsActivity.class);
                    notesIntent.putExtra("id", recording.getId());
                    notesIntent.putExtra("back-to-details", true);
                    notesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // A fixed request code with FLAG_UPDATE_CURRENT means the newest recording id
                    // replaces the extras of earlier notes intents.
                    PendingIntent notesPendingIntent = PendingIntent.getActivity(context, 4001,
                            notesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_action_edit_dark, context.getString(R.string.add_notes),
                            notesPendingIntent);

                    Intent voiceNoteIntent = new Intent(context, UtilsIntentService.class);
                    voiceNoteIntent.putExtra("id", recording.getId());
                    voiceNoteIntent.putExtra("action", 9);
                    PendingIntent voiceNotePendingIntent = PendingIntent.getService(context, 4001, voiceNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.WearableExtender wearableExtender =
                            new NotificationCompat.WearableExtender();

                    wearableExtender.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_action_edit_dark,
                            context.getString(R.string.add_notes), voiceNotePendingIntent).addRemoteInput(remoteInput).build());

                    // The save action appears only in the pro edition and only for a recording not
                    // yet saved, on both phone and wearable.
                    if (AppSettings.proEdition) {
                        if (!recording.isSaved()) {
                            Intent saveIntent = new Intent(context, UtilsIntentService.class);
                            saveIntent.putExtra("action", 5);
                            saveIntent.putExtra("rec-id", recording.getId());
                            saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            PendingIntent pSaveIntent = PendingIntent.getService(context, 4003, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.addAction(R.drawable.ic_action_save_dark, context.getString(R.string.save), pSaveIntent);
                            wearableExtender.addAction(new NotificationCompat.Action.Builder
                                    (R.drawable.ic_action_save_dark,
                                            context.getString(R.string.save), pSaveIntent).build());
                        }
                    }

                    builder.extend(wearableExtender);

                    if (currentState == NotificationState.ICON_TEXT) {

                        Bitmap image = null;

                        // The contact photo is tried only when the preference allows it and the
                        // number is non-empty.
                        if (ServiceUtil.getBoolPref(context, "newcall_notification_caller_image", true) &&
                                !recording.getPhoneNumber().isEmpty()) {
                            image = Recording.loadContactBitmap(recording.getPhoneNumber(), context, 64, false);
                        }

                        // Without a contact photo a stock person icon is used, with the dark
                        // variant below Lollipop.
                        if (image == null) {
                            if (DeviceInfo.getSdkVersion() < android.os.Build.VERSION_CODES.LOLLIPOP) {
                                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_person_dark);
                            } else {
                                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_person);
                            }
                        }
                        builder.setLargeIcon(image);
                    } else {
                        builder.setOngoing(true);
                    }

                    Notification notification = builder.build();
                    // Posted under 1235, so it is separate from the ongoing notice with id 1234.
                    notify(notification, 1235);
                }
            }
        }
    }

    /**
     * 显示通话录音中
     */
    private void showRecordingNotification() {
        postRecordingNotification(true);
    }

    /**
     * 显示通话未录音
     */
    private void showNotRecordingNotification() {
        postRecordingNotification(false);
    }

    /**
     * 提交录音显示
     */
    private void postRecordingNotification(boolean isRecording) {
        if (isServiceRunning()) {
            if (isCallRecording) {
                // Without a main activity class only a short "recording" toast appears, whatever
                // isRecording is, and no notice is posted.
                if (AppSettings.mainActivityClass == null) {
                    Toast.makeText(context, context.getString(R.string.recording), Toast.LENGTH_SHORT).show();
                    return;
                }

                resources = context.getResources();

                // Text precedence is recording first, then ignored, then plain not recording.
                String text = "";
                if (isRecording) {
                    text = context.getString(R.string.recording);
                } else if (ignored) {
                    text = resources.getString(R.string.not_recording_ignored);
                } else {
                    text = resources.getString(R.string.not_recording);
                }

                Intent intent = new Intent(context, AppSettings.mainActivityClass);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.recording_in_prgress_notification);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Only the not-recording layout shows a record button, which sends action 6 to
                // UtilsIntentService under request code 7001.
                if (!isRecording) {
                    Intent iActionRecord = new Intent(context, UtilsIntentService.class);
                    iActionRecord.putExtra("action", 6);
                    PendingIntent pIntentRecord = PendingIntent.getService(context, 7001, iActionRecord,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    contentView.setOnClickPendingIntent(R.id.recordAction, pIntentRecord);
                    contentView.setViewVisibility(R.id.recordAction, View.VISIBLE);
                    contentView.setViewVisibility(R.id.separator, View.VISIBLE);
                } else {
                    contentView.setViewVisibility(R.id.recordAction, View.GONE);
                    contentView.setViewVisibility(R.id.separator, View.GONE);
                }

                contentView.setTextViewText(R.id.notificationText, text);
                int appIcon = AppSettings.proEdition ? R.drawable.icon_pro : R.drawable.icon;
                contentView.setImageViewResource(R.id.appImage, appIcon);
                builder.setSmallIcon(isRecording ? R.drawable.ic_recording_notification : R.drawable.ic_not_recording_notification);
                builder.setContentTitle(resources.getString(R.string.call_recorder));
                builder.setContentText(text);
                builder.setContentIntent(pIntent);
                builder.setContent(contentView);
                builder.setOngoing(true);

                // The not-recording notice gets high priority and the recording notice gets
                // default priority.
                if (isRecording) {
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                } else {
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                }


                Notification notification = builder.build();
                // The service shows the notice when its instance exists; otherwise it is posted
                // directly under 1234.
                if (RecordingService.getInstance() != null) {
                    RecordingService.getInstance().showNotification(notification);
                } else {
                    notify(notification, 1234);
                }

                currentState = isRecording ? NotificationState.RECORDING : NotificationState.NOT_RECORDING;

            }
        }
    }


    /**
     * 显示通知栏图标
     */
    public void notify(Notification notification, int id) {
        // The manager is fetched again on each call; a SecurityException is logged and that notice
        // is dropped.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(id, notification);
        } catch (SecurityException ex) {
            Log.e("RecordingNotification", "SecurityException when notify");
        }
    }

    /**
     * CallSettings.shouldRecord treats RECORDING and NOT_RECORDING as forced decisions, and the
     * other states fall back to the default mode.
     */
    public enum NotificationState {
        EMPTY,
        ICON_ONGOING,
        ICON_TEXT,
        ICON_TEXT_ONGOING,
        RECORDING,
        NOT_RECORDING
    }

    /**
     * 判断服务是否启动
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the limit on how many services are listed. The match is by
        // fully qualified class name that getServiceClassName gives for this package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String serviceClass = AppSettings.getServiceClassName(AppSettings.resolvePackageName(context));
            if (serviceClass.equals(service.service.getClassName())) {
                return true;
            }
        }
        // Also reached when no services are listed at all.
        return false;
    }
}
