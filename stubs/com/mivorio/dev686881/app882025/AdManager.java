/*
 * A null layout is ignored; otherwise its views are removed and it is set to GONE, and reset has
 * an empty body.
 */
package com.mivorio.dev686881.app882025;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad service: shows no ad, the ad slot stays empty and hidden. */
public class AdManager {

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}
