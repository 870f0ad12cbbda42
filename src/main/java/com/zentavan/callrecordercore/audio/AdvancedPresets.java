/*
 * Builds, once per process, a preset list for the recorder: index 0 holds the preset built for
 * this device, then VOICE_CALL, MIC and VOICE_COMMUNICATION with method 1, then MIC and
 * VOICE_COMMUNICATION with method 2. When device rule P matches, MIC and VOICE_COMMUNICATION
 * entries for methods 3 and 4 follow, giving 10 entries instead of 6. All of this happens inside
 * the constructor through BasePreset's configure chain, and callers then read the list through
 * getPresetManager.
 */
package com.zentavan.callrecordercore.audio;

import android.content.Context;
import android.media.MediaRecorder;

public class AdvancedPresets extends BasePreset {
    private AdvancedPresets(Context context) {
        super(context);
    }

    /**
     * instance is the static field declared in BasePreset and shared by every subclass, so once
     * any preset class has created it, this returns that object whatever its class and ignores
     * context.
     */
    public static BasePreset getInstance(Context context) {
        if (instance == null)
            instance = new AdvancedPresets(context);

        return instance;
    }

    /**
     * super.configure must run first so the device preset and the method 1 and 2 entries come
     * before the method 3 and 4 entries; pm is the same object as presetManager.
     */
    @Override
    protected void configure(PresetManager pm) {
        super.configure(pm);
        addMethodThreePresets();
        addMethodFourPresets();
    }

    @Override
    protected void addDefaultPresets() {
        presetManager.addPreset(
                MediaRecorder.AudioSource.VOICE_CALL,
                1);

        presetManager.addPreset(
                MediaRecorder.AudioSource.MIC,
                1);

        presetManager.addPreset(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                1);
    }

    @Override
    protected void addRecordingPresets() {
        presetManager.addPreset(
                MediaRecorder.AudioSource.MIC,
                2);

        presetManager.addPreset(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                2);
    }

    /**
     * When rule P fails this adds nothing, and the list ends after the method 2 entries.
     */
    private void addMethodThreePresets() {
        if (audioCaps.matchesRuleP()) {
            presetManager.addPreset(
                    MediaRecorder.AudioSource.MIC,
                    3);

            presetManager.addPreset(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    3);
        }
    }

    /**
     * Gated on the same check as the method 3 presets, so both sets appear together or neither
     * does.
     */
    private void addMethodFourPresets() {
        if (audioCaps.matchesRuleP()) {
            presetManager.addPreset(
                    MediaRecorder.AudioSource.MIC,
                    4);

            presetManager.addPreset(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    4);
        }
    }
}
