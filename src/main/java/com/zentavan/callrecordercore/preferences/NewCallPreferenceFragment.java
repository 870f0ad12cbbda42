/*
 * Sets up the new-call notification settings: it keeps the caller-image row usable only while the
 * status notification is on, and reports clicks on either row. A click on the status row sends a
 * local broadcast. A click on the caller-image row writes that row's stored value back through
 * ServiceUtil.
 */
package com.zentavan.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.zentavan.callrecordercore.ServiceUtil;

public class NewCallPreferenceFragment extends BasePreferenceFragment {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // The status row gets both a click listener and a change listener. The caller-image row
        // gets only a click listener.
        preferenceManager.findPreference("newcall_status_notification").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("newcall_notification_caller_image").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("newcall_status_notification").setOnPreferenceChangeListener(this);
    }



    /**
     * This screen has no values to forward and no dialogs.
     */
    @Override
    protected void notifyValueChanged(String key, String newValue) {

    }

    @Override
    protected void showConfirmDialog(DialogType dialogType) {

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        if (prefKey.equals("newcall_status_notification")) {

            // The caller-image row is enabled only when the new value is Boolean.TRUE.
            preferenceManager.findPreference("newcall_notification_caller_image").setEnabled(newValue == Boolean.TRUE);
        }
        // Returning true lets every change be stored.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        if (prefKey.equals("newcall_status_notification")) {
            targetIntent = new Intent();
            targetIntent.setAction("zentavan.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");

            // A local broadcast tells listeners in the app that the status-notification setting
            // was touched.
            ServiceUtil.sendLocalBroadcast(getActivity().getBaseContext(), targetIntent);
        } else if (prefKey.equals("newcall_notification_caller_image")) {
            // Stores the value already held in sharedPrefs, with true as the default when nothing
            // is stored.
            ServiceUtil.setBoolPref(getActivity(), "newcall_notification_caller_image", sharedPrefs.getBoolean("newcall_notification_caller_image", true));

        }
        return false;
    }
}
