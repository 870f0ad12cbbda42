package com.zentavan.callrecordercore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.AppSettings;

/**
 * Base of the settings screens: loads the edition's preference XML from the fragment's root key
 * and hands every row's changes and clicks to the subclass, with prefKey set to the row's key.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public enum DialogType { servicerun, external_player }

    protected Context context;
    protected Resources resources;
    protected PreferenceManager preferenceManager;
    protected SharedPreferences sharedPrefs;
    protected AlertDialog.Builder dialogBuilder;
    protected String dialogMessage;
    protected String prefKey;
    protected Intent targetIntent;
    protected boolean result;

    /**
     * Subclasses call this first; the fields are set before the XML is loaded.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        context = getActivity();
        resources = getResources();
        preferenceManager = getPreferenceManager();
        sharedPrefs = preferenceManager.getSharedPreferences();
        setPreferencesFromResource(AppSettings.hasProFeatures ? R.xml.preferences_pro : R.xml.preferences, rootKey);
        setListeners(getPreferenceScreen());
    }

    /**
     * Rows that no subclass registers by key (about, share, the store item ...) reach the handlers
     * this way.
     */
    private void setListeners(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
            if (preference instanceof PreferenceGroup)
                setListeners((PreferenceGroup) preference);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        prefKey = preference.getKey();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        prefKey = preference.getKey();
        return false;
    }

    protected abstract void notifyValueChanged(String key, String newValue);

    protected abstract void showConfirmDialog(DialogType dialogType);
}
