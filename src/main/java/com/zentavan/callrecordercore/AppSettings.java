/*
 * Holds process-wide settings and edition data in static fields, shared by every caller in the
 * process. The first successful selectEdition call fixes the edition from the package name and
 * fills the app name, icon, layout, widget class and pro flags. Most preferences use one pattern:
 * a private read from the default SharedPreferences, a setter that commits and then updates a
 * static cache, and a getter that fills the cache on first use. After that first read, the getters
 * no longer see preference changes made outside these setters. syncProState combines several of
 * these caches to track whether the pro edition is active. Helpers for opening URLs, confirming
 * with a dialog, and saving a comment before queuing a cloud sync share the class.
 */
package com.zentavan.callrecordercore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecorder.CallRecorderService;
import com.zentavan.callrecorder.widget.CallRecorderWidgetProvider;
import com.zentavan.callrecordercore.cloud.SyncService;
import com.zentavan.callrecordercore.cloud.CloudClient;
import com.zentavan.callrecordercore.cloud.CloudClientFactory;
import com.zentavan.service.RecorderService;
import com.zentavan.service.stub.RecorderServiceStub;

import java.util.Date;
import java.util.Locale;

public class AppSettings {
    /**
     * Set only by the two init methods. isRecordingSupportedNow requires it to be true.
     */
    public static boolean proEdition = false;
    /**
     * Doubles as the "edition not chosen yet" marker: the init methods run only while it is null.
     */
    public static Class<?> mainActivityClass = null;
    public static String appName = "";
    public static Class widgetClass;
    /**
     * Starts empty. It is filled by the init methods, by setPackageName, or lazily from the
     * context in resolvePackageName.
     */
    private static String packageName = "";
    public static boolean hasProFeatures = false;
    public static int notificationIcon = 0;
    public static boolean featureFlag = false;
    public static final ClassResolver classResolver = new ClassResolver();
    /**
     * Every Boolean cache here is null until its getter first reads preferences or its setter
     * runs. Null means the next getter call reads preferences again.
     */
    private static Boolean cachedWidgetFlag = null;
    private static Boolean cachedAutoSaveToCloud = null;
    private static Boolean cachedProServiceRunning = null;
    private static Boolean cachedBlockRecording = null;
    private static Boolean cachedServiceRun = null;
    private static Boolean cachedServiceRunLastState = null;
    /**
     * 0 means not cached yet, and readProInstallTime then falls back to preferences.
     */
    private static long proInstallTime = 0;
    /**
     * -1 is the not-loaded marker. Stored values start at 3 when the preference is absent.
     */
    private static int checkboxCounter = -1;
    private static Boolean cachedSyncWifiOnly = null;
    /**
     * A null here means both "not loaded" and "no sync recorded", so while no sync is stored, each
     * getter call reads preferences again.
     */
    private static Date lastSyncDate = null;
    public static String callPhoneNumber = "";
    /**
     * Default threshold for ShakeDetector when no "shake_value" preference is stored.
     */
    public static int shakeValue = 20;
    public static RecordingNotification.NotificationState recordingOverride = RecordingNotification.NotificationState.EMPTY;
    public static int layoutRes = 0;
    // Preference keys kept as ASCII bytes
    public static final byte[] encodedKeyOne = {116, 105, 109, 105, 110, 103, 95, 102, 108, 97, 103, 115};
    public static final byte[] encodedKeyTwo = {114, 101, 99, 101, 110, 116, 95, 99, 97, 108, 108, 115};
    public static final byte[] encodedKeyThree = {111, 117, 116, 99, 97, 108, 108, 97, 100, 95, 102, 108, 97, 103};
    public static final String[] localeCodes = new String[]{"en", "fr", "es_ES", "es", "pt_BR", "pt_PT", "ja", "ko", "de", "ru", "ar", "zh_CN", "zh_TW", "nl", "it", "sv", "pl", "tr", "hi", "vi", "th", "sk", "no", "lt", "lv", "in", "hu", "el", "fi", "et", "da", "cs", "ca", "ro", "bg", "hr", "iw", "fil", "sr", "uk", "fa", "az", "bn", "kn", "mk", "ml", "ms", "my", "sl", "ta", "te", "af", "am", "be", "eu", "or"};
    public static Locale currentLocale = null;
    public static final Object lock = new Object();
    private static boolean runtimeFlag = false;
    private static int retryCount = 0;

    /**
     * Any package other than the pro one gets free-edition settings. Both init methods return at
     * once when mainActivityClass is already non-null, so only the first successful call takes
     * effect.
     */
    public static void selectEdition(Context context) {
        // Checks the context's real package, not the cached packageName, so a name set earlier
        // cannot change which edition is chosen.
        if (context.getPackageName().equals("com.zentavan.callrecorderpro"))
            initProEdition();
        else
            initFreeEdition();
    }

    public static boolean getRuntimeFlag() {
        return AppSettings.runtimeFlag;
    }

    public static void setRuntimeFlag(boolean flag) {
        AppSettings.runtimeFlag = flag;
    }

    public static String resolvePackageName(Context context) {
        Log.d("acme first", packageName);
        // Takes the context's package only while the field still holds its initial empty value.
        // Once an init method or setPackageName has set it, that value is returned whatever
        // context is passed.
        if (packageName == "")
            Log.d("acme entry ", packageName = context.getPackageName());
        Log.d("acme  out", packageName);
        return packageName;
    }

    public static void setPackageName(String name) {
        AppSettings.packageName = name;
    }

    /**
     * Maps the free package to CallRecorderService and the pro package to RecorderService. Any
     * other package gives null, which callers must handle.
     */
    public static Class getServiceClass(Context context) {
        if (AppSettings.resolvePackageName(context).equals("com.zxx.tonghualuying"))
            return CallRecorderService.class;
        else if (AppSettings.resolvePackageName(context).equals("com.zentavan.callrecorderpro"))
            return RecorderService.class;
        return null;
    }

    /**
     * Returns the service class as a name instead of a Class, because the pro name is a class
     * outside this code. computeProState passes it to ServiceUtil.isServiceRunning. Unknown
     * packages give null.
     */
    public static String getServiceClassName(String packageName) {
        if (packageName.equals("com.zxx.tonghualuying"))
            return "com.zentavan.callrecorder.CallRecorderService";
        else if (packageName.equals("com.zentavan.callrecorderpro"))
            return "com.zentavan.callrecorderpro.CallRecorderService";
        return null;
    }

    private static boolean readAutoSaveToCloud(Context context) {
        // Defaults to true, so cloud auto-save is on until it is turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_save_to_cloud_pro", true);
    }

    public static void setAutoSaveToCloud(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("auto_save_to_cloud_pro", value);
        // commit writes synchronously, so the stored value is in place before the cache changes.
        editor.commit();
        AppSettings.cachedAutoSaveToCloud = value;
    }

    public static boolean isAutoSaveToCloud(Context context) {
        if (AppSettings.cachedAutoSaveToCloud == null)
            AppSettings.cachedAutoSaveToCloud = AppSettings.readAutoSaveToCloud(context);
        return AppSettings.cachedAutoSaveToCloud;
    }

    private static boolean readProServiceWasRunning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_service_was_running", false);
    }

    public static void setProServiceWasRunning(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("pro_service_was_running", value);
        editor.commit();
        AppSettings.cachedProServiceRunning = value;
    }

    public static boolean isProServiceWasRunning(Context context) {
        if (AppSettings.cachedProServiceRunning == null)
            AppSettings.cachedProServiceRunning = AppSettings.readProServiceWasRunning(context);
        return AppSettings.cachedProServiceRunning;
    }

    private static boolean readBlockRecording(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("block_recording_flag", false);
    }

    public static void setBlockRecording(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("block_recording_flag", value);
        editor.commit();
        AppSettings.cachedBlockRecording = value;
    }

    public static boolean isBlockRecording(Context context) {
        if (AppSettings.cachedBlockRecording == null)
            AppSettings.cachedBlockRecording = AppSettings.readBlockRecording(context);
        return AppSettings.cachedBlockRecording;
    }

    private static boolean readServiceRun(Context context) {
        // Defaults to true, while service_run_last_state defaults to false. syncProState moves
        // values between these two keys.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_run", true);
    }

    public static void setServiceRun(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("service_run", value);
        editor.commit();
        AppSettings.cachedServiceRun = value;
    }

    public static boolean isServiceRun(Context context) {
        if (AppSettings.cachedServiceRun == null)
            AppSettings.cachedServiceRun = AppSettings.readServiceRun(context);
        return AppSettings.cachedServiceRun;
    }

    private static boolean readServiceRunLastState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_run_last_state", false);
    }

    public static void setServiceRunLastState(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("service_run_last_state", value);
        editor.commit();
        AppSettings.cachedServiceRunLastState = value;
    }

    public static boolean isServiceRunLastState(Context context) {
        if (AppSettings.cachedServiceRunLastState == null)
            AppSettings.cachedServiceRunLastState = AppSettings.readServiceRunLastState(context);
        return AppSettings.cachedServiceRunLastState;
    }

    private static long readProInstallTime(Context context) {
        // Returns the cached time when it is non-zero. Otherwise it reads the stored time, and 0
        // if none was ever stored. It does not fill the cache.
        return AppSettings.proInstallTime == 0 ? PreferenceManager.getDefaultSharedPreferences(context).getLong("pro_version_install_time", 0) : AppSettings.proInstallTime;
    }

    public static void setProInstallTime(Context context, long installTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("pro_version_install_time", installTime);
        editor.commit();
        AppSettings.proInstallTime = installTime;
    }

    private static int readCheckboxCounter(Context context) {
        // Defaults to 3, so on a fresh install isCheckboxPromptPending returns false.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("checkbox_counter_auto_save_to_cloud", 3);
    }

    public static void setCheckboxCounter(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("checkbox_counter_auto_save_to_cloud", value);
        editor.commit();
        AppSettings.checkboxCounter = value;
    }

    public static boolean isCheckboxPromptPending(Context context) {
        if (AppSettings.checkboxCounter == -1)
            AppSettings.checkboxCounter = AppSettings.readCheckboxCounter(context);
        // For example, a stored 2 gives true and a stored 3 gives false.
        return AppSettings.checkboxCounter < 3;
    }

    /**
     * Answers from the edition: true only with pro features, so the free edition keeps its limits
     * (the share and save limit of 5).
     */
    public static boolean isTrialPromptNeeded(Context context) {
        // Has the side effect of choosing the edition if none was chosen yet.
        selectEdition(context);
        return AppSettings.hasProFeatures;
    }

    /**
     * Increments the cached value, read from preferences first if not loaded yet. For example, a
     * stored 1 stores 2.
     */
    public static void incrementCheckboxCounter(Context context) {
        if (AppSettings.checkboxCounter == -1)
            AppSettings.checkboxCounter = AppSettings.readCheckboxCounter(context);
        // The pre-increment changes the static first, and setCheckboxCounter then stores that same
        // value and writes it to the cache again.
        AppSettings.setCheckboxCounter(context, ++checkboxCounter);
    }

    private static boolean readSyncWifiOnly(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_cloud_wifi_only", true);
    }

    public static void setSyncWifiOnly(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("sync_cloud_wifi_only", value);
        editor.commit();
        AppSettings.cachedSyncWifiOnly = value;
    }

    public static boolean isSyncWifiOnly(Context context) {
        if (AppSettings.cachedSyncWifiOnly == null)
            AppSettings.cachedSyncWifiOnly = AppSettings.readSyncWifiOnly(context);
        return AppSettings.cachedSyncWifiOnly;
    }

    private static Date readLastSyncTime(Context context) {
        long millis = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_sync_time", -1);
        // A stored -1 (absent or cleared), 0 or any negative value all give null.
        return millis > 0 ? new Date(millis) : null;
    }

    public static void setLastSyncTime(Context context, Date date) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A null date is stored as -1, which readLastSyncTime reads back as null.
        editor.putLong("last_sync_time", date != null ? date.getTime() : -1);
        editor.commit();
        AppSettings.lastSyncDate = date;
    }

    public static Date getLastSyncTime(Context context) {
        if (AppSettings.lastSyncDate == null)
            AppSettings.lastSyncDate = AppSettings.readLastSyncTime(context);
        return AppSettings.lastSyncDate;
    }

    public static void setBoostVolume(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("boostvolume", value);
        editor.commit();
        boostVolume = value;
    }

    /**
     * Write-only here: no cache is kept and no getter exists in this class.
     */
    public static void setBluetoothMessageFlag(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("bluetooth_message_flag", value);
        editor.commit();
    }

    public static long getInstallTime(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // -1 is returned when the package is not installed, because the NameNotFoundException
        // leaves it unchanged.
        long time = -1;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            time = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return time;
    }

    private static Boolean boostVolume;

    public static boolean syncProState(Context context) {
        // When the pro state flips on, the current service_run is saved into
        // service_run_last_state. When it flips off, service_run is restored from it. Example:
        // service_run true and pro starts running, so last_state becomes true and block becomes
        // true. Later pro is uninstalled, so service_run becomes true again and block becomes
        // false. Nothing runs when the state is unchanged.
        boolean proState = computeProState(context);
        if (proState != AppSettings.isBlockRecording(context)) {
            if (proState)
                AppSettings.setServiceRunLastState(context, AppSettings.isServiceRun(context));
            else
                AppSettings.setServiceRun(context, AppSettings.isServiceRunLastState(context));
            AppSettings.setBlockRecording(context, proState);
        }
        return proState;
    }

    // True when the free edition should step aside because the pro edition is active
    private static boolean computeProState(Context context) {
        // Inside the pro package the result is false. Elsewhere, a checked license decides
        // outright. If pro is not installed, the was-running flag is cleared. If pro is installed,
        // the result is true when the pro service was seen running since the stored install time.
        boolean result = false;
        if (!AppSettings.resolvePackageName(context).equals("com.zentavan.callrecorderpro")) {
            long proInstallTime = getInstallTime(context, "com.zentavan.callrecorderpro");
            LicenseChecker lc = new LicenseChecker(context);
            if (lc.isChecked()) {
                return lc.isLicensed();
            } else if (proInstallTime == -1) {
                if (AppSettings.isProServiceWasRunning(context))
                    AppSettings.setProServiceWasRunning(context, false);
            } else {
                // A changed install time is stored and the was-running flag is cleared, so a run
                // seen under an earlier install time no longer counts.
                if (AppSettings.readProInstallTime(context) != proInstallTime) {
                    AppSettings.setProInstallTime(context, proInstallTime);
                    if (AppSettings.isProServiceWasRunning(context))
                        AppSettings.setProServiceWasRunning(context, false);
                }
                if (AppSettings.readProServiceWasRunning(context))
                    result = true;
                else if (ServiceUtil.isServiceRunning(context, getServiceClassName("com.zentavan.callrecorderpro"))) {
                    AppSettings.setProServiceWasRunning(context, true);
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        boolean result = true;
        try {
            // Returns false when startActivity throws for any reason, for example when no app
            // handles the URL.
            context.startActivity(intent);
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    private static boolean dialogResult = false;

    public static boolean showConfirmDialogById(final Context context, int messageId, final String url) {
        Resources res = context.getResources();
        return showConfirmDialog(context, res.getString(messageId), url);
    }

    /**
     * Back press and outside taps do not close the dialog. Only OK, which opens url, or Cancel
     * does. The user answers after this returns, so the result is false, never an earlier
     * dialog's answer.
     */
    public static boolean showConfirmDialog(final Context context, String message, final String url) {
        Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(res.getString( R.string.ok ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AppSettings.dialogResult = AppSettings.openUrl(context, url);
                    }
                }).setNegativeButton( res.getString( R.string.cancel ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // close dialog
                    }
                });
        AlertDialog alert = builder.create();
        // Reset just before showing, so an OK from an earlier dialog cannot leak into this return
        // value.
        dialogResult = false;
        alert.show();
        return dialogResult;
    }

    /**
     * subject carries the comment subject and note the comment; a null note stores only the
     * subject.
     */
    public static void recordAndSync(Context context, RecordingsManager recordingsManager,
                                     int recordId, String subject) {
        recordAndSyncWithText( context, recordingsManager, recordId, subject, null );
    }

    /**
     * subject must be non-null because it is trimmed. Location 1 becomes 4 and 2 becomes 5 only
     * when a cloud client is linked or authorized, and SyncService is then started with action 2.
     * Other locations are left untouched. close() runs even if the cloud calls throw.
     */
    public static void recordAndSyncWithText(Context context, RecordingsManager recordingsManager,
                                             int recordId, String subject, String note) {
        try {
            recordingsManager.openWritable();
            if (note != null)
                recordingsManager.setComment(context, recordId, subject.trim(), note.trim());
            else
                recordingsManager.updateCommentSubject(recordId, subject.trim());
            // Read after the comment is written, inside the same open database session.
            int cloudLocation = recordingsManager.getCloudLocation(recordId);
            CloudClientFactory factory = new CloudClientFactory(context);
            CloudClient client = factory.getClient();
            if (client != null) {
                // The session is restored before isLinked and isAuthorized are checked. Without a
                // client, only the comment is saved.
                client.restoreSession();
                if ((client.isLinked() || client.isAuthorized()) && (cloudLocation == 1 || cloudLocation == 2)) {
                    if (cloudLocation == 1)
                        recordingsManager.setCloudLocation(recordId, 4);
                    else
                        recordingsManager.setCloudLocation(recordId, 5);
                    Intent cloudIntent = new Intent(context, SyncService.class);
                    // Action 2 is used here. saveRecordings in BaseRecordingActivity starts the
                    // service with action 1 instead.
                    cloudIntent.putExtra("action", 2);
                    context.startService(cloudIntent);
                }
            }
        } finally {
            recordingsManager.close();
        }
    }

    public static boolean isRecordingSupportedNow(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True only in the pro edition, while the boolean under encodedKeyThree is false (default
        // false) and the int under encodedKeyTwo is at most 6 (default 0). For example, a stored 7
        // gives false.
        return AppSettings.proEdition && !prefs.getBoolean(new String(AppSettings.encodedKeyThree), false) && prefs.getInt(new String(AppSettings.encodedKeyTwo), 0) <= 6;
    }

    private static void initFreeEdition() {
        if (AppSettings.mainActivityClass == null) {
            AppSettings.proEdition = false;
            AppSettings.mainActivityClass = classResolver.resolve();
            AppSettings.appName = "Auto Call Recorder";
            AppSettings.packageName = "com.zxx.tonghualuying";
            AppSettings.notificationIcon = R.drawable.icon_notification;
            AppSettings.layoutRes = R.layout.widget_layout;
            AppSettings.widgetClass = CallRecorderWidgetProvider.class;
            AppSettings.hasProFeatures = false;
            // Clears the caches so they are read again from preferences.
            AppSettings.cachedWidgetFlag = null;
            AppSettings.cachedAutoSaveToCloud = null;
        }
    }

    /**
     * Same guard as initFreeEdition. Only the first call with a null mainActivityClass applies.
     */
    private static void initProEdition() {
        if (AppSettings.mainActivityClass == null) {
            AppSettings.proEdition = true;
            AppSettings.mainActivityClass = classResolver.resolve();
            AppSettings.appName = "Auto Call Recorder Pro";
            AppSettings.packageName = "com.zentavan.callrecorderpro";
            AppSettings.notificationIcon = R.drawable.icon_notification;
            AppSettings.layoutRes = R.layout.main_drawer;
            AppSettings.widgetClass = RecorderServiceStub.class;
            AppSettings.hasProFeatures = true;
            AppSettings.cachedWidgetFlag = null;
            AppSettings.cachedAutoSaveToCloud = null;
        }
    }
}
