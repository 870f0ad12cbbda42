/*
 * Plays a file through one MediaPlayer created with the player, passing most calls straight to it;
 * only paths ending in "aac" change the behaviour of start() and seek(). Callers keep
 * MediaPlayer's order: setDataSource(), then prepare(), then start().
 */
package com.zentavan.player;

import android.media.MediaPlayer;

class SimplePlayer implements AudioPlayer {
	private MediaPlayer mediaPlayer;
	private String dataSource;

	public SimplePlayer() {
		this.mediaPlayer = new MediaPlayer();
	}

	@Override
	public void setDataSource(String path) {
		try {
			// The path is kept for the AAC checks; checked exceptions pass through unwrapped.
			this.dataSource = path;
			this.mediaPlayer.setDataSource(path);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public boolean prepare() {
		try {
			this.mediaPlayer.prepare();
			return true;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void start() {
		// The match is case-sensitive on the end of the path: "a.aac" matches and "a.AAC" does
		// not; at 5 ms, playback moves to 20 ms before starting.
		if (dataSource.endsWith("aac") && mediaPlayer.getCurrentPosition() < 20) {
			// Keep AAC playback at 20 ms or later
			mediaPlayer.seekTo(20);
		}
		this.mediaPlayer.start();
	}

	@Override
	public void stop() {
		this.mediaPlayer.stop();
	}

	@Override
	public void pause() {
		this.mediaPlayer.pause();
	}

	@Override
	public void release() {
		this.mediaPlayer.release();
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public boolean usesCustomDecoder() {
		return false;
	}

	@Override
	public void setBandCount(int count) {

	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		// The listener receives this MediaPlayer, whereas CustomPlayer passes null.
		mediaPlayer.setOnCompletionListener(completionListener);
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seek(int positionMs) {
		// seek(5) on an AAC path lands at 20 ms; seek(5000) is unchanged.
		if (dataSource.endsWith("aac")) {
			// Keep AAC playback at 20 ms or later
			mediaPlayer.seekTo(positionMs < 20 ? 20 : positionMs);
		} else {
			mediaPlayer.seekTo(positionMs);
		}
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	@Override
	public void reset() {
		mediaPlayer.reset();
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
