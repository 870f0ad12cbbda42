/*
 * Sets up the settings that keep recording running in the background. It removes rows the device
 * or Android version cannot use and sends the rest to the service or to system settings screens.
 * The battery-optimization switch does not store its own value. Each onResume reads the real
 * exemption from PowerManager and writes it back to both the preference and the switch.
 */
package com.zentavan.callrecordercore.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.ServiceUtil;
import com.zentavan.callrecordercore.device.DeviceChecks;
import com.zentavan.callrecordercore.device.DeviceInfo;

public class RunningPreferenceFragment extends BasePreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The background row always gets a listener. The other two rows are removed first when
        // they do not apply.
        preferenceManager.findPreference("run_in_the_background").setOnPreferenceChangeListener(this);

        // Battery optimization exemptions exist only from Android M, so below M the row is
        // removed.
        if (ServiceUtil.isSdkBelow(Build.VERSION_CODES.M))
            this.getPreferenceScreen().removePreference(preferenceManager.findPreference("ignoring_battery_optimizations"));
        else
            preferenceManager.findPreference("ignoring_battery_optimizations").setOnPreferenceChangeListener(this);

        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceChecks deviceChecks = new DeviceChecks(deviceInfo);
        // The autostart row is kept only when the device has autostart settings and the SDK is M
        // or later. Otherwise it is removed.
        if (!(deviceChecks.hasAutostartSettings() && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M))
            this.getPreferenceScreen().removePreference(preferenceManager.findPreference("autostart_settings"));
        else
            preferenceManager.findPreference("autostart_settings").setOnPreferenceClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);


        // The service class from AppSettings is started for either new value of the switch.
        if (prefKey.equals("run_in_the_background")) {
            getActivity().startService(new Intent(getContext(), AppSettings.getServiceClass(getContext()) ) );
        } else if (prefKey.equals("ignoring_battery_optimizations")) {
            targetIntent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

            // If the app is already exempt, the general optimization settings list opens. If not,
            // the per-package request opens, with a package: URI.
            if (pm.isIgnoringBatteryOptimizations(packageName))
                targetIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                targetIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                targetIntent.setData(Uri.parse("package:" + packageName));
            }
            ServiceUtil.startActivitySafely(context, targetIntent, "RunningPreferenceFragment");
        }
        // Accepting every change is harmless for the battery row, because onResume overwrites its
        // value with the real state.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        if (prefKey.equals("autostart_settings")) {
            // The intent comes from ServiceUtil.getAutoStartIntent and is launched through
            // startActivitySafely.
            targetIntent = ServiceUtil.getAutoStartIntent();
            ServiceUtil.startActivitySafely(context, targetIntent, "RunningPreferenceFragment");
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on return from the system settings screens. It is limited to M and later,
        // where the row and the API exist.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                // The preference and the switch are both set, so the stored value and the shown
                // value agree.
                ServiceUtil.setBoolPref(getActivity(), "ignoring_battery_optimizations", true);
                ((TwoStatePreference) preferenceManager.findPreference("ignoring_battery_optimizations")).setChecked(true);
            } else {
                ServiceUtil.setBoolPref(getActivity(), "ignoring_battery_optimizations", false);
                ((TwoStatePreference) preferenceManager.findPreference("ignoring_battery_optimizations")).setChecked(false);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * This screen forwards no values and shows no confirmation dialogs.
     */
    @Override
    protected void notifyValueChanged(String key, String newValue) {

    }

    @Override
    protected void showConfirmDialog(DialogType dialogType) {

    }
}
