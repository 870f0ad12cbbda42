/*
 * Target for CustomPlayer's decoded PCM: AudioTrackSink plays it, WavFileSink writes a WAV file,
 * and either can feed a SampleListener.
 */
package com.zentavan.player;

import android.media.MediaCodec;

import com.zentavan.audio.analysis.SampleListener;

import java.nio.ByteBuffer;

public interface AudioSink {
	void setCodec(MediaCodec codec);

	void setListener(SampleListener listener);

	void pause();

	void resume();

	void finish();

	void release();

	int getAudioSessionId();

	void writeSamples(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}
