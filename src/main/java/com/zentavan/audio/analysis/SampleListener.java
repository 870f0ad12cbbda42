package com.zentavan.audio.analysis;

import java.nio.ShortBuffer;

/**
 * Receives each block of decoded PCM before it is played or written, as raw bytes or as 16-bit
 * samples.
 */
public interface SampleListener {
	void onSamples(byte[] samples);

	void onSamples(ShortBuffer samples);
}
