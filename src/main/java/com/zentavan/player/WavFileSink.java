/*
 * Writes decoded PCM from CustomPlayer's decode loop into a WAV file instead of playing it. The
 * constructor reads the sample rate, channels and PCM encoding from the codec's format and opens
 * the file at once. writeSamples() appends each output buffer and hands it to the listener, and
 * finish() or release() closes the writer. Pause and resume do nothing, and the session id is 0,
 * as no AudioTrack exists.
 */
package com.zentavan.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.zentavan.audio.analysis.SampleListener;
import com.zentavan.audio.wav.AudioFileWriter;
import com.zentavan.audio.wav.WavFileWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WavFileSink implements AudioSink {
	private int sampleRate;
	private int channelCount;
	private int encoding;
	private short bitsPerSample;

	private AudioFileWriter wavWriter;
	private MediaCodec codec;

	private SampleListener listener;

	private String path;

	public WavFileSink(MediaFormat format, String path) {
		this.path = path;
		sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		// Without a PCM encoding key, the codec output is taken as 16-bit. The default label sits
		// with the 16-bit case, so an unknown encoding also gets 16 bits; float gives 32 and 8-bit
		// gives 8.
		if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
			encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
			switch (encoding) {
				case AudioFormat.ENCODING_PCM_8BIT:
					bitsPerSample = 8;
					break;
				default:
				case AudioFormat.ENCODING_PCM_16BIT:
					bitsPerSample = 16;
					break;
				case AudioFormat.ENCODING_PCM_FLOAT:
					bitsPerSample = 32;
					break;
			}
		} else {
			encoding = AudioFormat.ENCODING_PCM_16BIT;
			bitsPerSample = 16;
		}

		openWriter();
	}

	private void openWriter() {
		this.wavWriter = new WavFileWriter(sampleRate, bitsPerSample, 4, (short) channelCount);
		try {
			wavWriter.open(path, false);
		} catch (IOException e) {
			Log.e("FileDecoderConsumer", "Failed to open wav", e);
		}
	}

	@Override
	public void setCodec(MediaCodec codec) {
		this.codec = codec;
	}

	@Override
	public void setListener(SampleListener listener) {
		this.listener = listener;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void finish() {
		try {
			wavWriter.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void release() {
		if (wavWriter != null) {
			try {
				wavWriter.close();
				wavWriter = null;
			} catch (IOException e) {
			}
		}
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void writeSamples(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
		SampleListener l = this.listener;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Use 16Bit samples
			// The codec's PCM is in native byte order, and its direct buffer has no array to hand on.
			ShortBuffer shortBuffer = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
			if (l != null) l.onSamples(shortBuffer);
			short[] samples = new short[bufferInfo.size / 2];
			shortBuffer.get(samples);
			// The short view has its own position, so reading it leaves the byte buffer's position
			// unchanged, and these bytes cover the whole bufferInfo.size.
			byte[] bytes = new byte[bufferInfo.size];
			buffer.get(bytes);

			try {
				wavWriter.write(bytes, 0, bufferInfo.size);
			} catch (IOException e) {
				Log.e("FileDecoderConsumer", "Failed to write sample", e);
			}
		} else {
			// One copy serves both the listener and the file.
			byte[] samples = new byte[bufferInfo.size];
			buffer.get(samples);
			if (l != null) l.onSamples(samples);
			try {
				wavWriter.write(samples, 0, samples.length);
			} catch (IOException e) {
				Log.e("FileDecoderConsumer", "Failed to write sample", e);
			}
		}
	}
}
