/*
 * Picks the playback backend from the default shared preference "audio-player-impl", which is read
 * anew on each createPlayer() call and defaults to "player-simple".
 */
package com.zentavan.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class PlayerFactory {
	private Context context;

	public PlayerFactory(Context context) {
		this.context = context;
	}

	private String readPlayerSetting() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("audio-player-impl", "player-simple");
	}

	public AudioPlayer createPlayer() {
		AudioPlayer player = null;
		switch (readPlayerSetting()) {
			case "player-custom":
				// With no break below Jelly Bean, "player-custom" falls through to a SimplePlayer,
				// as does any other value.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					player = new CustomPlayer();
					break;
				}
			default:
				player = new SimplePlayer();
		}
		return player;
	}
}
