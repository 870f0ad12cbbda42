package com.zentavan.callrecordercore;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import com.zentavan.audio.wav.WavFileWriter;
import com.zentavan.callrecordercore.device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records one call into a file and a recordings.db row, with the stored audio source, method and
 * file type. Methods 1 and 2 use MediaRecorder; the low-level methods write a WAV file.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 8000;

    private Context context;
    private RecordingsManager recordingsManager;
    private String phoneNumber;
    private MediaRecorder mediaRecorder = null;
    private AudioRecord audioRecord = null;
    private Thread recordingThread = null;
    private volatile boolean recording = false;

    /**
     * The direction is handed to startRecording again, which stores it.
     */
    public AudioRecorder(Context context, RecordingsManager recordingsManager, String phoneNumber,
            int callDirection) {
        this.context = context;
        this.recordingsManager = recordingsManager;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Starts the recorder, then adds the row and returns its id. With automatic configuration on,
     * the *_presets keys apply, as in DeviceInfo. The repository must be open for writing.
     */
    public int startRecording(int callDirection) throws IOException {
        String keySuffix = ServiceUtil.getBoolPref(context, "automatic_configuration_switch", false)
                ? "_presets" : "";
        int source = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_source" + keySuffix,
                ServiceUtil.getDefaultAudioSourceString()));
        int method = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_method" + keySuffix,
                ServiceUtil.getDefaultAudioMethodString()));
        int fileType = Integer.parseInt(ServiceUtil.getStringPref(context, "file_type",
                ServiceUtil.getDefaultFileTypeString()));
        int loudness = ServiceUtil.getIntPref(context, "loudness_level" + keySuffix,
                ServiceUtil.getDefaultLoudnessLevel());
        boolean lowLevel = method != 1 && method != 2;

        // One folder a day, hidden from the media scanner; RecordingsManager removes it once empty.
        // Milliseconds in the name keep two recordings of one number apart (a quick restart).
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        File folder = new File(Environment.getExternalStorageDirectory(),
                "CallRecordings/" + stamp.substring(0, 8));
        folder.mkdirs();
        new File(folder, ".nomedia").createNewFile();
        String extension = lowLevel ? ".wav"
                : fileType == MediaRecorder.OutputFormat.MPEG_4 ? ".m4a"
                : fileType == MediaRecorder.OutputFormat.AMR_NB ? ".amr" : ".3gp";
        String filePath = new File(folder, stamp + "_" + phoneNumber + extension).getPath();

        if (lowLevel) {
            startLowLevel(filePath, source, loudness);
        } else {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(source);
            mediaRecorder.setOutputFormat(fileType);
            mediaRecorder.setAudioEncoder(fileType == MediaRecorder.OutputFormat.MPEG_4
                    ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            try {
                mediaRecorder.start();
            } catch (RuntimeException e) {
                // RecordingService reports a "start failed" IOException to the user.
                mediaRecorder.release();
                mediaRecorder = null;
                throw new IOException(e.getMessage());
            }
        }

        String name = ContactsUtils.queryContactName(context, phoneNumber, null, null);
        // The lists show CallType 0 as outgoing; the service's direction 1 is the outgoing call.
        int recordingId = recordingsManager.addRecording(name, filePath, phoneNumber,
                callDirection == 1 ? 0 : 1, name);
        DeviceInfo.saveLastCall(context, method, source, fileType,
                ServiceUtil.getPresetManager(context).getCurrentPresetIndex(), loudness,
                ServiceUtil.getCallDelay(context, 0), ServiceUtil.getCallDelay(context, 1));
        return recordingId;
    }

    /**
     * Reads 16-bit mono samples on a thread, raised by the gain in decibels and clipped, into a WAV
     * file that the thread closes when recording stops.
     */
    private void startLowLevel(String filePath, int source, int gain) throws IOException {
        // The file is opened first, so a failed open leaves no AudioRecord behind.
        final WavFileWriter writer = new WavFileWriter(SAMPLE_RATE, (short) 16, 1, (short) 1);
        writer.open(filePath, false);
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final double factor = Math.pow(10, gain / 20.0);
        final short[] samples = new short[bufferSize / 2];
        audioRecord.startRecording();
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    int count = audioRecord.read(samples, 0, samples.length);
                    if (count > 0) {
                        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < count; i++) {
                            bytes.putShort((short) Math.max(Short.MIN_VALUE,
                                    Math.min(Short.MAX_VALUE, samples[i] * factor)));
                        }
                        writer.write(bytes.array(), 0, count * 2);
                    }
                }
                writer.close();
            }
        }, "AudioRecorder");
        recordingThread.start();
    }

    /**
     * Returns once the file is complete. A recorder that is already stopped throws
     * IllegalStateException.
     */
    public void stopRecording() throws IOException {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } finally {
                mediaRecorder.release();
            }
        } else if (audioRecord != null) {
            recording = false;
            audioRecord.stop();
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            audioRecord.release();
        }
    }
}
