/*
 * Builds a singleton preset list with the same layout as the advanced list, 6 entries or 10 when
 * rule P matches, but its method 3 entries copy the call delays of the device-built preset instead
 * of the 500 and 1000 defaults. Construction runs through BasePreset's configure, which must have
 * built currentPreset before the extra entries are added.
 */
package com.zentavan.callrecordercore.audio;

import android.content.Context;
import android.media.MediaRecorder;

public class FullPresets extends BasePreset {
    private FullPresets(Context context) {
        super(context);
    }

    public static BasePreset getInstance(Context context) {
        if (instance == null)
            instance = new FullPresets(context);

        return instance;
    }

    /**
     * Order matters: super.configure sets currentPreset, which addMethodThreePresets dereferences,
     * so reversing the calls would throw NullPointerException.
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

    private void addMethodThreePresets() {
        if (audioCaps.matchesRuleP()) {
            // Uses the raw delays rather than getDelay, so a method 1 device preset built with
            // 2000 and 3000 passes those on here, and because these entries are method 3,
            // applyDelays later saves them unchanged.
            presetManager.addPresetWithDelays(
                    MediaRecorder.AudioSource.MIC,
                    3,
                    currentPreset.getDelayIn(),
                    currentPreset.getDelayOut());

            presetManager.addPresetWithDelays(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    3,
                    currentPreset.getDelayIn(),
                    currentPreset.getDelayOut());
        }
    }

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
