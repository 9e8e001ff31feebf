/*
 * Wraps theme lookups: resolveAttribute for references, obtainStyledAttributes for colours, and a
 * copy of the context's theme for overlays.
 */
package com.mivorio.dev686881.app882025;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and theme references from the current theme or from a theme overlay. */
public class ThemeUtils {

	/** The resource that a theme attribute points at (such as a theme overlay), or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; false means the theme
		// does not define the attribute.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	public static int resolveColor(Context context, int attr) {
		// A missing attribute gives 0, which is a fully transparent colour.
		return color(context.getTheme(), attr, 0);
	}

	/** The context's theme with the given style (an overlay) applied on top. */
	public static Resources.Theme loadTheme(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		// setTo copies the context's theme, so applyStyle with force true overrides attributes in
		// the copy only and leaves the context's theme unchanged.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeId, true);
		return theme;
	}

	public static int getPrimaryTextColor(Resources.Theme theme) {
		return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
		return color(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			// Recycling in finally returns the array even when getColor throws.
			values.recycle();
		}
	}
}
