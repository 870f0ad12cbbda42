/*
 * Base for the preset-list singletons: the constructor creates device info, the device checks and
 * a PresetManager, then calls configure, so each subclass fills its list during construction.
 * Subclasses supply the default and recording entries, while the fixed order in configure puts the
 * device-built preset first.
 */
package com.zentavan.callrecordercore.audio;

import android.content.Context;

import com.zentavan.callrecordercore.device.DeviceChecks;
import com.zentavan.callrecordercore.device.DeviceInfo;

public abstract class BasePreset {
    /**
     * Declared once here, so all subclasses share one slot, and the first getInstance call of any
     * subclass decides which class it holds.
     */
    protected static BasePreset instance = null;
    protected Context context = null;
    protected PresetManager presetManager = null;
    protected DeviceInfo deviceInfo = null;
    protected DeviceChecks audioCaps = null;
    ExtendedPreset currentPreset = null;

    protected BasePreset(Context context) {
        this.context = context;
        this.deviceInfo = new DeviceInfo(context);
        this.audioCaps = new DeviceChecks(deviceInfo);
        this.presetManager = new PresetManager(context);
        // Called last because configure and the overrides use presetManager and audioCaps;
        // subclass fields of their own are not yet initialised at this point.
        this.configure(presetManager);
    }

    protected void configure(PresetManager pm) {
        // Runs first so the ExtendedPreset lands at index 0, which PresetManager casts in getGain
        // and isGainEnabled.
        applyCurrentPreset();
        addDefaultPresets();
        addRecordingPresets();
    }

    public PresetManager getPresetManager() {
        return presetManager;
    }

    protected abstract void addDefaultPresets();

    protected abstract void addRecordingPresets();

    /**
     * getDelay reports 500 and 1000 for method 1, so the N_MR1 fallback preset, built with method
     * 1 and delays 2000 and 3000, is stored with 500 and 1000 while currentPreset keeps the raw
     * values.
     */
    protected void applyCurrentPreset() {
        currentPreset = presetManager.buildDevicePreset();
        presetManager.addExtendedPreset(
                currentPreset.getAudioSource(),
                currentPreset.getAudioMethod(),
                currentPreset.getFileType(),
                currentPreset.getGain(),
                currentPreset.getDelay(0),
                currentPreset.getDelay(1));
    }
}
