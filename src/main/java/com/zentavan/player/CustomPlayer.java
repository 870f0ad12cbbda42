/*
 * Decodes and plays an audio file on its own thread. prepare() opens the first audio track and
 * starts a MediaCodec decoder. start() then launches run(), which feeds compressed samples to the
 * codec and hands each decoded buffer to a sink that plays it or writes a WAV file. The caller's
 * thread and the decode thread share the running and paused flags and the position, which is kept
 * in microseconds.
 */
package com.zentavan.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.zentavan.audio.analysis.AudioProcessor;
import com.zentavan.audio.analysis.SampleListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class CustomPlayer implements AudioPlayer, Runnable {
	private final long timeoutUs = 120000L;

	private Thread thread;
	/**
	 * Volatile so that a stop() or pause() from the caller's thread is seen on the decode loop's
	 * next pass.
	 */
	private volatile boolean running;
	private volatile boolean paused;
	/**
	 * Set when the codec emits its end-of-stream buffer; this ends the final drain in run().
	 */
	private boolean outputEnded;

	private MediaExtractor extractor;
	private MediaCodec codec;
	private MediaFormat format;
	private AudioSink sink;
	private AudioProcessor processor;

	// Output Params
	private int streamType = AudioManager.STREAM_MUSIC;

	// Data source
	private String dataSource;

	// File output
	private String wavPath;

	// Params
	private int duration = -1;
	private long position;
	/**
	 * Bounds in microseconds, with -1 meaning none: run() seeks to the start and stops once
	 * position reaches the end.
	 */
	private long startPosition = -1;
	private long endPosition = -1;

	private MediaPlayer.OnCompletionListener completionListener;

	///////////////////////////////////////////////
	/// Impl

	@Override
	public boolean usesCustomDecoder() {
		return true;
	}

	@Override
	public void setBandCount(int count) {
		if (count < 1) {
			// No processor
			this.processor = null;
		} else if (processor == null) {
			// Create a processor
			processor = new AudioProcessor(count, 16);
		} else {
			// Update bandCount
			processor.setBandCount(count);
		}
		// A live sink gets the new processor, or null, at once; run() also passes it on when it
		// builds the sink.
		if (sink != null) sink.setListener(processor);
	}

	@Override
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
		loadDuration();
	}

	/**
	 * Opens and prepares a throwaway MediaPlayer only to read the duration in milliseconds; the
	 * finally releases it even when prepare() fails.
	 */
	private void loadDuration() {
		// Just get the duration using MediaPlayer
		MediaPlayer p = new MediaPlayer();
		try {
			p.setDataSource(dataSource);
			p.prepare();
			this.duration = p.getDuration();
		} catch (Throwable e) {
			throw rethrow(e);
		} finally {
			p.release();
		}
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public int getPosition() {
		// Microseconds to milliseconds: 2,500,000 µs gives 2500.
		return (int)(position / 1000);
	}

	@Override
	public int getAudioSessionId() {
		return sink.getAudioSessionId();
	}

	@Override
	public void reset() {
	}

	@Override
	public void seek(int positionMs) {
		seekUs(positionMs * 1000L);
	}

	/**
	 * Needs the extractor from prepare(). The seek lands on the nearest sync sample, so position
	 * takes that sample's time, not the one requested.
	 */
	public void seekUs(long us) {
		if (extractor == null) {
			throw new IllegalStateException("Media Extractor is null");
		}
		extractor.seekTo(us, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		position = extractor.getSampleTime();
	}

	///////////////////////////////////////////////
	/// Core

	@Override
	public boolean prepare() {
		// Only the first track whose MIME type starts with "audio" is used, and it is decoded with
		// no surface or crypto; false means the file has no audio track.
		try {
			// Create and init extractor
			extractor = new MediaExtractor();
			extractor.setDataSource(dataSource);
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);

				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("audio")) {
					extractor.selectTrack(i);

					MediaCodec decoder = MediaCodec.createDecoderByType(mime);
					decoder.configure(format, null, null, 0);
					decoder.start();

					this.format = format;
					this.codec = decoder;

					fetchBuffers();
					return true;
				}
			}
			return false;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Before Lollipop, buffers are reached only through these arrays; later versions look each one
	 * up by index.
	 */
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;

	private void fetchBuffers() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		}
	}

	private ByteBuffer getInputBuffer(MediaCodec codec, int idx) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? inputBuffers[idx] : codec.getInputBuffer(idx);
	}

	private ByteBuffer getOutputBuffer(MediaCodec codec, int idx) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? outputBuffers[idx] : codec.getOutputBuffer(idx);
	}

	/**
	 * Runs on the thread from start(): it seeks, builds the sink, then loops. Each pass fills one
	 * input buffer with the next compressed sample and tries one output drain.
	 */
	@Override
	public void run() {
		// Seek
		if (startPosition > -1) {
			seekUs(startPosition);
		}
		if (wavPath != null) {
			sink = new WavFileSink(format, wavPath);
		} else {
			sink = new AudioTrackSink(format);
		}
		sink.setListener(processor);
		sink.setCodec(codec);
		running = true;
		paused = false;
		boolean completed = false;
		while (running) {
			// Pause
			if (paused) {
				// While paused, the loop polls every 100 ms; the continue in finally skips
				// decoding whether or not the sleep is interrupted.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				} finally {
					continue;
				}
			}
			int bufferIdx = codec.dequeueInputBuffer(timeoutUs);
			// A negative index means no input buffer freed up within the timeout; the pass then
			// only checks the end bound.
			if (bufferIdx >= 0) {
				ByteBuffer inputBuffer = getInputBuffer(codec, bufferIdx);
				int size = extractor.readSampleData(inputBuffer, 0);
				if (size > -1) {
					// Submit
					int trackIndex = extractor.getSampleTrackIndex();
					this.position = extractor.getSampleTime();
					codec.queueInputBuffer(bufferIdx, 0, size, this.position, 0);
					extractor.advance();
				} else {
					// EOF: the codec is told, and what it still holds is played before the loop
					// ends; a stop() meanwhile ends it without completion.
					codec.queueInputBuffer(bufferIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					while (running && !outputEnded) {
						drainOutput();
					}
					completed = running;
					running = false;
				}
				drainOutput();
			}
			// Check for endPosition
			if (endPosition > -1 && this.position >= endPosition) {
				running = false;
			}
		}

		sink.finish();

		// Read once so that a listener cleared between the check and the call causes no null call;
		// it runs on the decode thread and gets null for the MediaPlayer.
		MediaPlayer.OnCompletionListener l = completionListener;
		if (completed && l != null) l.onCompletion(null);
	}

	/**
	 * Takes at most one decoded buffer within timeoutUs, writes it to the sink and returns it
	 * unrendered, since no surface was configured. The INFO codes refresh the pre-Lollipop arrays
	 * or log the new format.
	 */
	public void drainOutput() {
		// Render output
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int bufferIdx = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
		if (bufferIdx >= 0) {
			ByteBuffer buffer = getOutputBuffer(codec, bufferIdx);

			sink.writeSamples(buffer, bufferInfo);

			codec.releaseOutputBuffer(bufferIdx, false);
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				outputEnded = true;
			}
		} else if (bufferIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			fetchBuffers();
		} else if (bufferIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.i("CustomPlayer", "Media format is " + codec.getOutputFormat().toString());
		}
	}

	@Override
	public void release() {
		if (extractor != null) {
			extractor.release();
		}
		if (sink != null) {
			sink.release();
		} else if (codec != null) {
			// Prepared but never started: no sink holds the codec.
			codec.release();
		}
		// With these nulled, seekUs() and pause() throw IllegalStateException.
		extractor = null;
		sink = null;
	}

	@Override
	public void start() {
		// A new thread starts when none exists or the last one has ended; on a live thread,
		// start() only resumes a pause.
		if (!(thread != null && thread.isAlive())) {
			Thread thd = new Thread(this);
			this.thread = thd;
			thd.start();
		} else if (paused) {
			paused = false;
			sink.resume();
		}
	}

	@Override
	public void stop() {
		// Clearing running ends the loop after its current pass, and join waits for run() to
		// finish the sink; an interrupt cuts the wait short.
		running = false;
		Thread thd = this.thread;
		if (thd != null && this.thread.isAlive()) {
			try {
				thd.join();
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void pause() {
		// The sink is built inside run() on the decode thread, so a pause() right after start()
		// may still throw.
		if (sink != null) {
			paused = true;
			sink.pause();
		} else {
			throw new IllegalStateException("Uninitialized");
		}
	}

	@Override
	public boolean isPlaying() {
		return running && !paused;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		synchronized (this) {
			this.completionListener = completionListener;
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the throwable leaves unchanged.
		throw (T) thrown;
	}

	///////////////////////////////////////////////
	/// Sink

	private class AudioTrackSink implements AudioSink {
		private int sampleRate;
		private int channelCount;

		private AudioTrack track;

		private SampleListener listener;

		/**
		 * Set by run(); release() stops and frees it together with the track.
		 */
		private MediaCodec codec;

		/**
		 * The track is opened as 16-bit PCM with the source's sample rate and channels (mono or
		 * stereo), with the minimum buffer size, and starts playing at once.
		 */
		public AudioTrackSink(MediaFormat format) {
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

			// Init track
			initTrack();
		}

		@Override
		public void setCodec(MediaCodec codec) {
			this.codec = codec;
		}

		private void initTrack() {
			// Only a count of exactly 2 gives stereo; any other count opens a mono track.
			int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			this.track = new AudioTrack(
				streamType,
				sampleRate,
				channelConfig,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM
			);
			this.track.play();
		}

		@Override
		public void pause() {
			if (this.track != null) {
				this.track.pause();
			}
		}

		@Override
		public void resume() {
			if (this.track != null) {
				this.track.play();
			}
		}

		@Override
		public void finish() {
		}

		@Override
		public void release() {
			if (codec != null) {
				codec.stop();
				codec.release();
				codec = null;
			}
			if (track != null) {
				track.stop();
				track.release();
				track = null;
			}
		}

		@Override
		public int getAudioSessionId() {
			return track.getAudioSessionId();
		}

		@Override
		public void setListener(SampleListener listener) {
			this.listener = listener;
		}

		@Override
		public void writeSamples(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
			SampleListener l = this.listener;

			int bytesWrote;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Use 16Bit samples
				// The codec's PCM is in native byte order.
				ShortBuffer shortBuffer = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
				if (l != null) l.onSamples(shortBuffer);
				// bufferInfo.size counts bytes, so a 4096-byte output gives 2048 shorts.
				short[] samples = new short[bufferInfo.size / 2];
				shortBuffer.get(samples);

				bytesWrote = track.write(samples, 0, samples.length);

			} else {
				if (l != null) {
					byte[] samples = new byte[bufferInfo.size];
					buffer.get(samples);
					l.onSamples(samples);

					bytesWrote = track.write(samples, 0, samples.length);
				} else {
					// Without a listener the buffer goes straight to the track, and WRITE_BLOCKING
					// waits until all bufferInfo.size bytes are taken, which paces the decode loop
					// to playback.
					bytesWrote = track.write(buffer, bufferInfo.size, AudioTrack.WRITE_BLOCKING);
				}
			}
		}
	}
}
