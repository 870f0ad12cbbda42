/*
 * Contract shared by SimplePlayer, which wraps MediaPlayer, and CustomPlayer, which decodes with
 * MediaCodec; durations, positions and seeks are in milliseconds.
 */
package com.zentavan.player;

import android.media.MediaPlayer;

public interface AudioPlayer {
	void setDataSource(String path);

	boolean prepare();

	void start();

	void stop();

	void pause();

	void release();

	boolean isPlaying();

	void reset();

	// Impl detail
	boolean usesCustomDecoder();
	
	// Visualize
	void setBandCount(int count);

	// Callbacks
	void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener);

	// Params
	int getDuration();

	int getPosition();

	void seek(int positionMs);

	int getAudioSessionId();
}
