package com.mivorio.dev686881.app882025;

/** How the audio screen plays its tracks; STREAM: through AudioService's MediaPlayer. */
public enum PlayerType {
	STREAM
}
