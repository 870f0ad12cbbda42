package com.zentavan.callrecordercore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.zxx.tonghualuying.R;

/**
 * Asks for a store rating once the recorded-call counter (rate_counter, counted by RecordingService)
 * reaches rate_counter_threshold.
 */
public class AppRater {

    /**
     * The first prompt clears rate_flag and moves the threshold to 1400, as the version 51 upgrade
     * does for users already asked; the second moves it past the counter's cap of 100000.
     */
    public static void maybeShowDialog(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getInt("rate_counter", 0) < prefs.getInt("rate_counter_threshold", 400)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getBoolean("rate_flag", true)) {
            editor.putBoolean("rate_flag", false);
            editor.putInt("rate_counter_threshold", 1400);
        } else {
            editor.putInt("rate_counter_threshold", 100 * 1000 + 1);
        }
        editor.commit();
        AppSettings.showConfirmDialogById(activity, R.string.rate_app_msg,
                "market://details?id=" + activity.getPackageName());
    }
}
