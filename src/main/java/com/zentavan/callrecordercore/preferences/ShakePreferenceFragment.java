/*
 * Sets up shake-gesture settings and a dialog that adjusts the shake threshold with a seek bar.
 * The sensor manager, accelerometer and detector are made fresh in each onResume. The detector is
 * registered only while the sensitivity dialog is open. It is unregistered when the dialog is
 * dismissed, and also in onPause. The threshold is stored as shake_value in the range 3..40, and
 * the seek bar shows it inverted.
 */
package com.zentavan.callrecordercore.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.ShakeDetector;

public class ShakePreferenceFragment extends BasePreferenceFragment {

    /**
     * The detector, the sensor and the manager are all assigned in onResume. showSensitivityDialog
     * and onPause need onResume to have run first.
     */
    private ShakeDetector shakeDetector;
    private Sensor accelerometer;
    private SensorManager sensorManager;
    private Dialog sensitivityDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        preferenceManager.findPreference("shake_enable").setOnPreferenceChangeListener(this);
        preferenceManager.findPreference("shake_sensitivity").setOnPreferenceClickListener(this);

        // While the trial prompt is needed, the sensitivity row follows the shake_enable value
        // when the screen is built.
        if (AppSettings.isTrialPromptNeeded(getActivity()))
            preferenceManager.findPreference("shake_sensitivity").setEnabled(sharedPrefs.getBoolean("shake_enable", false));
    }

    /**
     * No values are forwarded from this screen, and it has no confirmation dialogs.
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

        // The sensitivity row is enabled only when the new value is Boolean.TRUE. Every change is
        // accepted.
        if (prefKey.equals("shake_enable"))
            preferenceManager.findPreference("shake_sensitivity").setEnabled(newValue == Boolean.TRUE);

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        if (prefKey.equals("shake_sensitivity")) {
            showSensitivityDialog(getActivity());
        }
        else if (prefKey.equals("get_auto_call_recorder_pro")) {
            // The pro row shows the store redirect confirmation.
            AppSettings.showConfirmDialogById(getActivity(), R.string.redirect_to_google_play, "market://details?id=com.zentavan.callrecorderpro");

        }

        return false;
    }

    @Override
    public void onResume() {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        shakeDetector = new ShakeDetector(getActivity());
        // The listener does nothing. The detector only needs a listener while it is registered for
        // the sensitivity dialog.
        shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
            }
        });
        super.onResume();
    }


    @Override
    public void onPause() {
        // Unregisters the detector in case the dialog is still open when the screen pauses.
        sensorManager.unregisterListener(shakeDetector);
        super.onPause();
    }

    /**
     * The last progress reported by the seek bar. It is static, so it is shared by all instances
     * and starts at 0.
     */
    private static int sensitivityProgress = 0;

    private void showSensitivityDialog(Context c) {
        final SharedPreferences prefs = preferenceManager.getSharedPreferences();
        // The accelerometer is registered only for the life of the dialog. onDismiss below and
        // onPause undo this.
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.shake_sensitivity);
        LinearLayout dialogLayout = new LinearLayout(c);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        SeekBar sensitivitySeekBar = new SeekBar(c);

        // The seek bar shows the inverse of the shake threshold, mapped from the range 3..40 to 0..100
        float shakeValueAsPercentage =
                (prefs.getInt("shake_value", AppSettings.shakeValue) - 3)
                        / 37.0f;
        // For example, a stored value of 22 gives (22-3)/37 ≈ 0.514, which is 51 out of 100, so
        // the bar starts at 49.
        sensitivitySeekBar.setProgress(100 - Math.round(shakeValueAsPercentage * 100));
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The reverse mapping: progress 100 stores 3, progress 0 stores 40, and progress
                // 50 gives 0.5*37+3 = 21.5, which rounds to 22.
                float desiredShakeValuePercentage = (100 - sensitivityProgress) / 100.0f;
                float desiredShakeValue = desiredShakeValuePercentage * 37.0f + 3.0f;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("shake_value", Math.round(desiredShakeValue));
                // commit writes synchronously, so the new value is stored before the method
                // returns.
                editor.commit();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only the latest progress is saved here. It is written to preferences only when
                // the touch ends.
                sensitivityProgress = progress;
            }

        });
        dialogLayout.addView(sensitivitySeekBar);

        // A blank text view adds space below the seek bar.
        TextView t = new TextView(c);
        t.setText("\n");
        t.setWidth(240);
        t.setPadding(4, 0, 4, 5);
        dialogLayout.addView(t);

        builder.setView(dialogLayout);


        sensitivityDialog = builder.create();
        sensitivityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The sensor is unregistered however the dialog is closed.
                sensorManager.unregisterListener(shakeDetector);
            }
        });
        sensitivityDialog.show();
    }
}
