package com.zentavan.audio.analysis;

import java.nio.ShortBuffer;

/**
 * Band analysis of decoded PCM for a level display. No screen of this app shows band levels, so
 * the blocks are passed over.
 */
public class AudioProcessor implements SampleListener {

	public AudioProcessor(int bandCount, int bitsPerSample) {
	}

	public void setBandCount(int bandCount) {
	}

	@Override
	public void onSamples(byte[] samples) {
	}

	@Override
	public void onSamples(ShortBuffer samples) {
	}
}
