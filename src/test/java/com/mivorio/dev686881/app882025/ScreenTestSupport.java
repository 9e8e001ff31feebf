/*
 * Lets Robolectric's shadow MediaPlayer recognise the app's bundled tracks. Each asset is keyed as
 * "asset@" plus its start offset in the package, and the descriptor transform maps any descriptor
 * the app opens to that same key, so registered and played sources match. Call
 * registerShippedTracks before anything prepares a track.
 */
package com.mivorio.dev686881.app882025;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The device's part for the screen: the shipped tracks' media known to the shadow MediaPlayer. */
final class ScreenTestSupport {

	static final String FOLDER = "Audio455292/";

	/** An asset's data source: its place in the app's package, whichever descriptor opens it. */
	static DataSource assetSource(String file) throws Exception {
		try (AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + file)) {
			// The key depends only on the start offset, so two descriptors opened separately for
			// one asset give equal sources.
			return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
		}
	}

	/** Registers each shipped track (one second long) with the shadow MediaPlayer. */
	static void registerShippedTracks() throws Exception {
		// Without this transform, descriptor-based sources would not equal the keys registered
		// below.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// Each track is registered with a 1000 ms duration and no preparation delay.
		for (String file : resources.getStringArray(R.array.Audio455292_track_files))
			ShadowMediaPlayer.addMediaInfo(assetSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
}
