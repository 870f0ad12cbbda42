/*
 * Sets up the playback settings. Turning on the external player needs confirmation and disables
 * the low-level player row. Switching the low-level player picks the audio player implementation
 * that is stored. On versions before Jelly Bean the low-level row is removed, so every later
 * lookup of it may return null. The confirmation dialog, not onPreferenceChange, checks the
 * external-player switch.
 */
package com.zentavan.callrecordercore.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

public class PlayerPreferenceFragment extends BasePreferenceFragment {



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        preferenceManager.findPreference("external_player").setOnPreferenceChangeListener(this);


        // Below Jelly Bean the low-level row is removed instead of getting a listener.
        if (ServiceUtil.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
            Preference preference = preferenceManager.findPreference("player_low_level");
            this.getPreferenceScreen().removePreference(preference);
        } else
            preferenceManager.findPreference("player_low_level").setOnPreferenceChangeListener(this);

        // If the external player is already on when the screen opens, the low-level row starts
        // disabled.
        if (ServiceUtil.getBoolPref(context, "external_player", false)) {
            setLowLevelEnabled(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This override and onResume and onPause below only delegate to the superclass.
        return super.onCreateView(inflater, container, savedInstanceState);


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        result = true;

        if (prefKey.equals("external_player")) {
            // The stored value is read before the change is saved. False means the user is turning
            // the external player on. That change is rejected here and applied by the dialog's Yes
            // button. Turning it off is accepted and enables the low-level row again.
            if (!sharedPrefs.getBoolean("external_player", false)) {
                result = false;
                showConfirmDialog(DialogType.external_player);
            } else setLowLevelEnabled(true);
        } else if (prefKey.equals("player_low_level")){

            // The new value is read from its string form, so only "true" (in any letter case)
            // selects the custom player. On selection, the loudness warning flag is set so the
            // warning is shown.
            if (Boolean.valueOf(newValue.toString())) {
                ServiceUtil.setStringPref(getActivity(), "audio-player-impl", "player-custom");
                ServiceUtil.setBoolPref(getActivity(), "show_loudness_warning_dialog", true);
            } else {
                ServiceUtil.setStringPref(getActivity(), "audio-player-impl",  "player-simple");
            }
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        return false;

    }

    @Override
    public void onResume() {

        super.onResume();


    }

    @Override
    public void onPause() {

        super.onPause();

    }

    /**
     * No values are forwarded from this screen.
     */
    @Override
    protected void notifyValueChanged(String key, String newValue) {

    }

    @Override
    protected void showConfirmDialog(DialogType dialogType) {

        dialogBuilder = new AlertDialog.Builder(getActivity());


        // Only the external-player dialog type sets a message.
        switch (dialogType) {

            case external_player:
                dialogMessage = resources.getString(R.string.are_you_sure_external_player);
                break;
        }


        dialogBuilder.setMessage(dialogMessage).setCancelable(false).setPositiveButton(resources.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (dialogType) {

                            case external_player:
                                ((TwoStatePreference) preferenceManager.findPreference("external_player")).setChecked(true);
                                setLowLevelEnabled(false);
                                break;
                        }
                    }
                }
        );

        dialogBuilder.setNegativeButton(resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel does nothing, because the switch was never checked.
                        switch (dialogType) {
                        }
                    }
                }
        );

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();

    }

    /**
     * Checks for null, because the row is absent below Jelly Bean.
     */
    private void setLowLevelEnabled(boolean enabled) {
        Preference lowLevelPref = preferenceManager.findPreference("player_low_level");
        if (lowLevelPref != null) {
            lowLevelPref.setEnabled(enabled);
        }
    }
}
