/*
 * Singleton preset list with the device preset at index 0, then VOICE_CALL, MIC and
 * VOICE_COMMUNICATION with method 1, then MIC and VOICE_COMMUNICATION with method 2: six entries
 * with no device-check gating. It matches the advanced and full lists without their rule P extras.
 */
package com.zentavan.callrecordercore.audio;

import android.content.Context;
import android.media.MediaRecorder;

public class StandardPresets extends BasePreset {
    private StandardPresets(Context context) {
        super(context);
    }

    /**
     * Shares BasePreset.instance with the other preset classes, so an earlier getInstance call on
     * any of them returns that object instead.
     */
    public static BasePreset getInstance(Context context) {
        if (instance == null)
            instance = new StandardPresets(context);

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
}
