/*
 * Holds the call-recording preferences and decides whether a given call should be recorded. The
 * constructor reads the auto-speaker, manual-controls and default-mode values once, so
 * loadSettings must be called again to see later preference changes. shouldRecord lets an explicit
 * notification state override the stored default mode, which picks one of three contact-list
 * rules. shouldRecordNumber is a separate check against the auto-save list that applies only with
 * pro features. notifySettingsUpdate announces changes through a local broadcast.
 */
package com.zentavan.callrecordercore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class CallSettings {

    private Context context = null;
    private boolean autoSpeaker = false;
    /**
     * Only 0, 1 and 2 are handled in shouldRecord; any other value leaves its result false.
     */
    private int defaultMode = 0;
    private RecordingsManager callData = null;
    private boolean manualControls = false;

    public CallSettings(Context context, RecordingsManager callData) {
        this.callData = callData;
        this.context = context;
        autoSpeaker = false;
        // Must follow the context assignment, because loadSettings reads preferences through that
        // context.
        loadSettings();
    }

    public void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        autoSpeaker = preferences.getBoolean("auto_speaker", false);
        manualControls = preferences.getBoolean("manual_controls", false);
        // The mode is stored as a string, for example "2" parses to 2; a value that is not an
        // integer string makes parseInt throw NumberFormatException out of the constructor.
        String def = preferences.getString("default_mode", "0");
        defaultMode = Integer.parseInt(def);
    }

    public boolean isManualControls() {
        return manualControls;
    }

    public boolean isAutoSpeaker() {
        return autoSpeaker;
    }

    public void setAutoSpeaker(boolean autoSpeaker) {
        this.autoSpeaker = autoSpeaker;
    }

    public boolean shouldRecord(int callDirection, String phoneNumber, RecordingNotification.NotificationState notificationState) {
        boolean shouldRecord = false;

        // RECORDING forces true and NOT_RECORDING forces false whatever the mode; every other
        // state falls through to the default-mode rules.
        switch (notificationState) {
            case RECORDING:
                shouldRecord = true;
                break;
            case NOT_RECORDING:
                shouldRecord = false;
                break;
            default:
                switch (defaultMode) {
                    case 0:
                        // Mode 0 records everyone except numbers cached in the ignored list.
                        shouldRecord = !IgnoredContacts.getInstance(context).isNumberCached(context, phoneNumber);
                        break;
                    case 1:
                        // Mode 1 records only numbers cached in the recorded list.
                        shouldRecord = RecordedContacts.getInstance(context).isNumberCached(context, phoneNumber);
                        break;
                    case 2:
                        // Mode 2 records when isNameDifferent is false or the number is on the
                        // recorded list; a number with isNameDifferent true that is not on the
                        // list gives false.
                        shouldRecord = !ContactsUtils.isNameDifferent(context, phoneNumber)
                                || RecordedContacts.getInstance(context).isNumberCached(context, phoneNumber);
                        break;
                }
                break;
        }

        return shouldRecord;
    }

    public boolean shouldRecordNumber(int callDirection, String phoneNumber) {
        boolean shouldRecord = false;

        // Without pro features the result is always false.
        if (AppSettings.hasProFeatures) {
            // Direction 1 (outgoing) is checked against AppSettings.callPhoneNumber instead of the
            // given number.
            String number = callDirection == 1 ? AppSettings.callPhoneNumber : phoneNumber;
            try {
                shouldRecord = AutoSaveContacts.getInstance(this.context).isNumberCached(this.context,
                        number);
            } catch (Exception ex) {
                // lookup failure leaves the result false
            }
        }

        return shouldRecord;
    }

    /**
     * The application context is used so the broadcast does not depend on the caller's own
     * context.
     */
    public static void notifySettingsUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction("zentavan.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
        ServiceUtil.sendLocalBroadcast(context.getApplicationContext(), intent);
    }
}
