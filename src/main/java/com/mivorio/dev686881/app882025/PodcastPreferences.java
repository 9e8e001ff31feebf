/*
 * Looks up one playback setting, the player type, in the preferences file named after the package.
 */
package com.mivorio.dev686881.app882025;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's playback settings, kept in the app's default preferences. */
public class PodcastPreferences {

	private static final String PLAYER_TYPE = "player_type";

	/** The stored player type (a PlayerType name), STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
															   Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
