/*
 * Singleton preset list with the smallest set: after the device preset at index 0 come VOICE_CALL
 * and MIC with method 1 and MIC with method 2, four entries in all, with no device-check gating.
 */
package com.zentavan.callrecordercore.audio;

import android.content.Context;
import android.media.MediaRecorder;

public class BasicPresets extends BasePreset {
    private BasicPresets(Context context) {
        super(context);
    }

    /**
     * Returns whatever BasePreset.instance already holds, which may be another subclass.
     */
    public static BasePreset getInstance(Context context) {
        if (instance == null)
            instance = new BasicPresets(context);

        return instance;
    }

    @Override
    protected void addDefaultPresets() {
        presetManager.addPreset(
                MediaRecorder.AudioSource.VOICE_CALL,
                1);

        presetManager.addPreset(
                MediaRecorder.AudioSource.MIC,
                1);
    }

    @Override
    protected void addRecordingPresets() {
        presetManager.addPreset(
                MediaRecorder.AudioSource.MIC,
                2);
    }
}
