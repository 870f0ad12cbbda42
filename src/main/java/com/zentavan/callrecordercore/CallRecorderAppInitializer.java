/*
 * Runs app start-up in a fixed order. It opens the recordings database, applies the saved language
 * and starts UtilsIntentService while any contact-table upgrade flag is unset. It then resets
 * recorder presets according to how the SDK version changed since the last run, and starts the
 * license checker. initializeApp is the entry point and calls the other steps; applyLanguage needs
 * initPreferences to have run first, because it reads the preferences field.
 */
package com.zentavan.callrecordercore;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.zentavan.callrecordercore.audio.PresetManager;
import com.zentavan.callrecordercore.device.DeviceInfo;

import java.util.Locale;

public class CallRecorderAppInitializer {
    /**
     * Null until initPreferences assigns it, so calling applyLanguage before initPreferences
     * dereferences null.
     */
    private SharedPreferences preferences = null;
    private String packageName = "";
    private Context appContext = null;

    private void checkAsyncTaskAvailable() {
        try {
            // Load AsyncTask early; failures are ignored
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
        }
    }

    public void setPackageName(String name) {
        this.packageName = name;
    }

    public void initDatabase(Application applicationContext) {
        RecordingsManager database = new RecordingsManager(applicationContext);

        try {
            // The database is opened for writing and closed again at once; an SQLiteException is
            // only logged and start-up goes on.
            database.openWritable();
            database.close();
        } catch (SQLiteException e) {
            Log.e("CallRecorderApplication", "Failed to open database", e);
        }
    }

    public void initPreferences(Application applicationContext) {
        // Keeps the default locale from before setAppLocale applies the saved language.
        AppSettings.currentLocale = Locale.getDefault();
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        // An empty string is the default when no language was saved.
        String languageSelected = preferences.getString("language_selected", "");
        ServiceUtil.setAppLocale(applicationContext.getBaseContext(), languageSelected);
    }

    public void applyLanguage(Application applicationContext) {
        // Set locale
        String languageSelected = preferences.getString("language_selected", "");
        ServiceUtil.setAppLocale(applicationContext.getBaseContext(), languageSelected);
    }

    /**
     * appContext has to be set here, before computeUpgradeAction and getPresetManager read it.
     */
    public void initializeApp(Application applicationContext) {
        appContext = applicationContext.getApplicationContext();

        checkAsyncTaskAvailable();
        setPackageName(applicationContext.getPackageName());
        AppSettings.setPackageName(applicationContext.getPackageName());
        initDatabase(applicationContext);
        initPreferences(applicationContext);

        Context baseContext = applicationContext.getBaseContext();
        scheduleContactsUpgrade(baseContext);
        noopUpgrade(baseContext);

        PresetManager recorder = ServiceUtil.getPresetManager(appContext);

        // Action 1 resets both the true and false sides: preset, voice call test, loudness 0 and
        // default delays. Action 2 resets only the true side. Action 3 only reapplies delays from
        // the current gain on the true side, and 0 changes nothing.
        switch (computeUpgradeAction()) {
            case 1:
                recorder.applyDefaultPreset(true);
                recorder.applyDefaultPreset(false);
                ServiceUtil.resetVoiceCallTest(appContext, true);
                ServiceUtil.resetVoiceCallTest(appContext, false);
                recorder.saveLoudnessLevel(0, true);
                recorder.saveLoudnessLevel(0, false);
                recorder.applyDefaultDelays(true);
                recorder.applyDefaultDelays(false);
                break;
            case 2:
                recorder.applyDefaultPreset(true);
                ServiceUtil.resetVoiceCallTest(appContext, true);
                recorder.saveLoudnessLevel(0, true);
                recorder.applyDefaultDelays(true);
                break;
            case 3:
                recorder.applyDelays(recorder.getGain(), true);
                break;
            default:
                break;
        }

        // The license check starts only after any preset reset is done.
        new LicenseChecker(appContext).InitLicenseChecker();
    }

    // Decides which recorder settings have to be reset after the SDK version changed
    int computeUpgradeAction() {
        // Worked cases: a saved SDK of 0 (first run) keeps 1 for a full reset; the same SDK gives
        // 0; going from 23 to 26 with automatic configuration on gives 2 for preset "0", 3 for
        // preset "7" because 26 is O, and 0 otherwise; a lower SDK gives 0.
        int action = 1;
        DeviceInfo di = new DeviceInfo(appContext);

        int currentSdk = DeviceInfo.getSdkVersion();
        int previousSdk = di.getSavedSdkVersion();

        if (di.getSavedSdkVersion() != 0) {
            if (currentSdk == previousSdk) {
                action = 0;
            } else if (currentSdk > previousSdk
                    && ServiceUtil.getBoolPref(appContext, "automatic_configuration_switch", false)
                    && currentSdk >= Build.VERSION_CODES.M) {
                action = 0;
                // The stored preset text is parsed with Integer.parseInt, so non-numeric text
                // throws NumberFormatException; the default "-1" matches no case and leaves 0.
                int preset = Integer.parseInt(ServiceUtil.getStringPref(appContext, "presets_list",
                        String.format("%d", -1)));
                if (0 == preset) {
                    action = 2;
                } else if ((6 == preset || 7 == preset) && (currentSdk == Build.VERSION_CODES.N_MR1 ||
                        currentSdk == Build.VERSION_CODES.O || currentSdk == Build.VERSION_CODES.O_MR1)) {
                    action = 3;
                }
            } else {
                action = 0;
            }
        }

        // The current SDK is saved on every call, so the next start compares against it.
        di.saveSdkVersion();

        return action;
    }


    private void scheduleContactsUpgrade(Context appCtx) {
        boolean ignoredContactsUpgraded = ServiceUtil.getBoolPref(appCtx,
                "db-upgrade-contacts-to-ignore-flag", false);
        boolean recordedContactsUpgraded = ServiceUtil.getBoolPref(appCtx,
                "db-upgrade-contacts-to-record-flag", false);
        boolean autosavedContactsUpgraded = ServiceUtil.getBoolPref(appCtx,
                "db-upgrade-contacts-to-auto-save-flag", false);

        // The service is started with action 8 on each launch until all three flags read true; a
        // SecurityException from startService is only logged.
        if (!ignoredContactsUpgraded || !recordedContactsUpgraded || !autosavedContactsUpgraded) {
            Intent service = new Intent(appCtx, UtilsIntentService.class);
            service.putExtra("action", 8);
            try {
                appCtx.startService(service);
            } catch (SecurityException e) {
                Log.d("CallRecorderAppHelper", "SecurityException in start UtilsIntentService");
            }
        }
    }

    private void noopUpgrade(Context appCtx) {
    }
}
