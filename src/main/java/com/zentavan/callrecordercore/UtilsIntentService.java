package com.zentavan.callrecordercore;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

/**
 * Background jobs chosen by the int extra "action": 1 widget counts, 5 save from the new-call
 * notification, 6 record toggle, 8 contact-table upgrade, 9 wear voice note, 10 voice-call check.
 */
public class UtilsIntentService extends IntentService {

    public UtilsIntentService() {
        super("UtilsIntentService");
    }

    /**
     * Every action ends with the utils_intent_service.finished local broadcast, on which the lists
     * refresh.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        RecordingsManager recordingsManager = new RecordingsManager(this);
        switch (intent.getIntExtra("action", 0)) {
            case 1:
                recordingsManager.openReadable();
                recordingsManager.updateWidget();
                recordingsManager.close();
                break;
            case 5:
                recordingsManager.openWritable();
                recordingsManager.markSaved(intent.getIntExtra("rec-id", 0));
                recordingsManager.close();
                break;
            case 6:
                CallSession.sendToggleRecordingIntent(this);
                break;
            case 8:
                recordingsManager.openWritable();
                recordingsManager.upgradeContactFlags();
                recordingsManager.close();
                break;
            case 9:
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                if (results != null) {
                    // The spoken note becomes the comment; the subject is kept.
                    int id = intent.getIntExtra("id", 0);
                    recordingsManager.openReadable();
                    String subject = recordingsManager.getCommentSubject(id);
                    AppSettings.recordAndSyncWithText(this, recordingsManager, id, subject,
                            results.getCharSequence("extra_voice_note").toString());
                }
                break;
            case 10:
                checkVoiceCall();
                break;
        }
        ServiceUtil.sendLocalBroadcast(this,
                new Intent("com.zentavan.broadcast.utils_intent_service.finished"));
    }

    /**
     * Stores whether an AudioRecord on the VOICE_CALL source starts, under the keys of the current
     * configuration mode (the "-presets" ones with automatic configuration on).
     */
    private void checkVoiceCall() {
        boolean presets = ServiceUtil.getBoolPref(this, "automatic_configuration_switch", false);
        int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        boolean enabled = audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        if (enabled) {
            audioRecord.startRecording();
            enabled = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            audioRecord.stop();
        }
        audioRecord.release();
        ServiceUtil.setBoolPref(this,
                ServiceUtil.voiceCallKey("audio-source-voice-call-enabled", presets), enabled);
        ServiceUtil.setBoolPref(this,
                ServiceUtil.voiceCallKey("audio-source-voice-call-test-done", presets), true);
    }
}
