package com.zentavan.audio.analysis;

import java.nio.ShortBuffer;

/**
 * Splits each block of PCM into bandCount equal frequency bands up to half the sample rate and
 * keeps the level (0 to 1) of each band, measured at its centre with the Goertzel filter.
 */
public class AudioProcessor implements SampleListener {
	private int bandCount;
	/**
	 * 8 (unsigned bytes) or 16 (little-endian signed shorts); decides how onSamples(byte[]) reads.
	 */
	private int bitsPerSample;
	private float[] levels;

	public AudioProcessor(int bandCount, int bitsPerSample) {
		this.bandCount = bandCount;
		this.bitsPerSample = bitsPerSample;
	}

	public void setBandCount(int bandCount) {
		this.bandCount = bandCount;
	}

	@Override
	public void onSamples(byte[] samples) {
		int bytesPerSample = bitsPerSample / 8;
		short[] pcm = new short[samples.length / bytesPerSample];
		for (int i = 0; i < pcm.length; i++) {
			if (bytesPerSample == 1) {
				pcm[i] = (short) (((samples[i] & 0xff) - 128) << 8);
			} else {
				pcm[i] = (short) ((samples[2 * i] & 0xff) | (samples[2 * i + 1] << 8));
			}
		}
		computeLevels(pcm);
	}

	@Override
	public void onSamples(ShortBuffer samples) {
		// Read through a duplicate, so the caller's buffer position stays where it was.
		short[] pcm = new short[samples.remaining()];
		samples.duplicate().get(pcm);
		computeLevels(pcm);
	}

	private void computeLevels(short[] pcm) {
		int count = bandCount;
		float[] bandLevels = new float[count];
		if (pcm.length > 0) {
			for (int band = 0; band < count; band++) {
				// Centre of the band in cycles per sample: 0.5 is half the sample rate.
				double frequency = (band + 0.5) / count * 0.5;
				double coeff = 2 * Math.cos(2 * Math.PI * frequency);
				double s1 = 0;
				double s2 = 0;
				for (short sample : pcm) {
					double s0 = sample + coeff * s1 - s2;
					s2 = s1;
					s1 = s0;
				}
				double magnitude = Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - coeff * s1 * s2));
				// A full-scale sine at the centre gives about n/2 * 32768.
				bandLevels[band] = (float) Math.min(1, magnitude / (pcm.length / 2.0) / 32768);
			}
		}
		levels = bandLevels;
	}
}
