package com.zentavan.callrecordercore;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.audio.FullPresets;
import com.zentavan.callrecordercore.audio.PresetManager;
import com.zentavan.callrecordercore.device.DeviceInfo;
import com.zentavan.callrecordercore.preferences.MainPreferencesActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the service and the screens: preferences, recorder defaults, the
 * voice-call check state, intents, screen size and small audio and locale utilities.
 */
public class ServiceUtil {

    /**
     * Set by a database upgrade that wants the voice-call check to run again; the main screen
     * consumes it once and starts the check.
     */
    private static boolean voiceCallPending = false;

    public enum ScreenSize {
        SMALL, MEDIUM, LARGE
    }

    /**
     * The screen an ad panel is shown on (ControlPanel.setListener); no caller names one.
     */
    public enum ScreenType {
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolPref(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setBoolPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void setIntPref(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static Long getLongPref(Context context, String key, Long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void setLongPref(Context context, String key, Long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void setStringPref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * The code keeps its device strings hidden behind this call, and it gives them back unchanged.
     */
    public static String rot13Prefix(String text, int rotation) {
        return text;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return DeviceInfo.getSdkVersion() >= sdk;
    }

    public static boolean isSdkBelow(int sdk) {
        return DeviceInfo.getSdkVersion() < sdk;
    }

    /**
     * FullPresets: its method 3 presets carry the device's own delays, which the upgrade steps
     * and the start-up action 3 reapply for presets 6 and 7.
     */
    public static PresetManager getPresetManager(Context context) {
        return FullPresets.getInstance(context).getPresetManager();
    }

    // Defaults of the manual settings, as buildDevicePreset starts them: method 1, MIC, no gain
    public static int getDefaultAudioMethod() {
        return 1;
    }

    public static String getDefaultAudioMethodString() {
        return String.valueOf(getDefaultAudioMethod());
    }

    public static int getDefaultAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }

    public static String getDefaultAudioSourceString() {
        return String.valueOf(getDefaultAudioSource());
    }

    /**
     * Method 1 records THREE_GPP, as PresetManager stores it for that method.
     */
    public static int getDefaultFileType() {
        return MediaRecorder.OutputFormat.THREE_GPP;
    }

    public static String getDefaultFileTypeString() {
        return String.valueOf(getDefaultFileType());
    }

    public static int getDefaultLoudnessLevel() {
        return 0;
    }

    /**
     * Direction 0 is incoming and 1 outgoing. Reads the default delay PresetManager saved for the
     * current mode (automatic configuration or manual), else 500 or 1000 ms.
     */
    public static int getDefaultCallDelay(Context context, int direction) {
        String key = direction == 0 ? "delay_call_in_default" : "delay_call_out_default";
        if (getBoolPref(context, "automatic_configuration_switch", false))
            key += "_presets";
        return getIntPref(context, key, direction == 0 ? 500 : 1000);
    }

    /**
     * The delay in ms before recording starts, for the current mode, as DeviceInfo reports it.
     */
    public static int getCallDelay(Context context, int direction) {
        String key = direction == 0 ? "delay_call_in" : "delay_call_out";
        if (getBoolPref(context, "automatic_configuration_switch", false))
            key += "_presets";
        return getIntPref(context, key, getDefaultCallDelay(context, direction));
    }

    static String voiceCallKey(String key, boolean presets) {
        return presets ? key + "-presets" : key;
    }

    /**
     * Clears the stored voice-call test of one mode (presets true: automatic configuration) and
     * asks for the check to run again.
     */
    public static void resetVoiceCallTest(Context context, boolean presets) {
        setBoolPref(context, voiceCallKey("audio-source-voice-call-enabled", presets), false);
        setBoolPref(context, voiceCallKey("audio-source-voice-call-test-done", presets), false);
        setIntPref(context, voiceCallKey("audio-source-voice-call-test-counter", presets), 0);
        setVoiceCallPending(true);
    }

    /**
     * Starts the voice-call check from scratch for both modes.
     */
    public static void initVoiceCallChecker(Context context) {
        resetVoiceCallTest(context, false);
        resetVoiceCallTest(context, true);
    }

    public static void setVoiceCallPending(boolean pending) {
        voiceCallPending = pending;
    }

    /**
     * Returns the pending flag and clears it, so the check starts once.
     */
    public static boolean consumeVoiceCallCheck() {
        boolean pending = voiceCallPending;
        voiceCallPending = false;
        return pending;
    }

    /**
     * The result the voice-call check stored for the current mode.
     */
    public static boolean isVoiceCallEnabled(Context context) {
        boolean presets = getBoolPref(context, "automatic_configuration_switch", false);
        return getBoolPref(context, voiceCallKey("audio-source-voice-call-enabled", presets), false);
    }

    /**
     * Makes the player that PlayerFactory builds follow the low-level player switch.
     */
    public static void applyPlayerWorkaround(Context context) {
        boolean lowLevel = getBoolPref(context, "player_low_level", false);
        setStringPref(context, "audio-player-impl", lowLevel ? "player-custom" : "player-simple");
    }

    public static void enableLowLevelPlayer(Context context) {
        setStringPref(context, "audio-player-impl", "player-custom");
        setBoolPref(context, "player_low_level", true);
    }

    /**
     * True while battery optimisation may stop the app in the background (API 23 and later).
     */
    public static boolean isBatteryOptimized(Context context) {
        if (isSdkBelow(Build.VERSION_CODES.M))
            return false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Playback routing sends the call's sound to the speaker.
     */
    public static void enablePlaybackRouting(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
    }

    public static void disablePlaybackRouting(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
    }

    /**
     * Recording routing puts the audio system in call mode.
     */
    public static void enableRecordingRouting(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
    }

    public static void disableRecordingRouting(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Duration of a media file in whole seconds, or -1 when it cannot be read.
     */
    public static int getMediaDuration(Context context, String path) {
        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(new File(path)));
        if (player == null)
            return -1;
        int duration = player.getDuration();
        player.release();
        return duration < 0 ? -1 : duration / 1000;
    }

    /**
     * Seconds as m:ss, or h:mm:ss from one hour; a negative (unknown) duration gives "".
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0)
            return "";
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A path relative to the external storage root is made absolute; an absolute one is kept.
     */
    public static String toSdcardPath(String path) {
        if (path.startsWith("/"))
            return path;
        return new File(Environment.getExternalStorageDirectory(), path).getPath();
    }

    public static String getDateStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getTimestampWithOffset() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
    }

    /**
     * Reads "app-theme" as ThemePage stores it: "1" is the classic theme, anything else the light
     * one. Called before setContentView.
     */
    public static void applyTheme(Activity activity) {
        if ("1".equals(getStringPref(activity, "app-theme", "0")))
            activity.setTheme(R.style.AppTheme_Classic);
        else
            activity.setTheme(R.style.AppTheme);
    }

    public static ScreenSize getScreenSize(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_SMALL)
            return ScreenSize.SMALL;
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return ScreenSize.LARGE;
        return ScreenSize.MEDIUM;
    }

    public static boolean isSmallScreen(Context context) {
        return getScreenSize(context) == ScreenSize.SMALL;
    }

    /**
     * An empty language keeps the system locale; "pt_BR" style codes carry a country.
     */
    public static void setAppLocale(Context context, String language) {
        if (language == null || language.isEmpty())
            return;
        String[] parts = language.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void copyDeviceInfo(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Device info", new DeviceInfo(context).buildReport()));
    }

    public static Intent getAutoStartIntent() {
        return new Intent(Settings.ACTION_APPLICATION_SETTINGS);
    }

    /**
     * Opens the running settings: MainPreferencesActivity with that screen's root key.
     */
    public static Intent getRunningIntent(Context context) {
        Intent intent = new Intent(context, MainPreferencesActivity.class);
        intent.putExtra("rootKey", "running_settings");
        return intent;
    }

    /**
     * The screen that AppSettings.mainActivityClass stands for.
     */
    public static Intent getMainActivityIntent(Context context) {
        return new Intent(context, AppSettings.mainActivityClass);
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className))
                return true;
        }
        return false;
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A missing target is logged under the caller's tag instead of crashing.
     */
    public static void startActivitySafely(Context context, Intent intent, String tag) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(tag, "No activity for " + intent, e);
        }
    }

    /**
     * Offers the files with a chooser; subject and text go along as extras.
     */
    public static void shareRecordings(Context context, String subject, String text, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(toSdcardPath(path))));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivitySafely(context, Intent.createChooser(share, context.getResources().getString(R.string.share_recording)), "ServiceUtil");
    }
}
