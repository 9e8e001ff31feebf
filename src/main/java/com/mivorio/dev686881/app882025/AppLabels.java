/*
 * Resolves the app's display name, using a label resource when one is given and otherwise the
 * label the package manager loads for the application.
 */
package com.mivorio.dev686881.app882025;

import android.content.Context;

/** The app's name for texts such as the share message. */
public class AppLabels {

	public static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The label of the given resource, or the app's label when there is none. */
	public static String getAppName(Context context, int labelRes) {
		// A zero or negative id skips getString and falls back to loadLabel.
		if (labelRes > 0)
			return context.getString(labelRes);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
