/*
 * Subclasses answer the abstract questions about layout, toolbar and parent reachability, and
 * onCreate uses them in order: it sets the layout first, so the toolbar lookup can find its view.
 * A Handler posts a delayed ad reload on every resume and drops it on pause, and the up button
 * finishes the screen.
 */
package com.mivorio.dev686881.app882025;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(); the layout's platform
 * Toolbar (id toolbar) becomes the action bar, with an up button when a parent screen is reachable.
 * Once the toolbar is laid out, its colour and text colour are handed to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends FragmentActivity {

	/** Finds whether a screen's parent (one of getParentClassNamesArray) is declared by the app. */
	public static class ParentFinder {
		/** The flavour names the screens' style family; this app has only "material". */
		public boolean isReachable(Activity activity, String flavour) {
			// Only MivorioActivity subclasses can list parents, so any other activity is never
			// reachable.
			if (!(activity instanceof MivorioActivity))
				return false;
			String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
			PackageManager manager = activity.getPackageManager();
			for (String name : names) {
				try {
					// getActivityInfo throws NameNotFoundException for a class the manifest does
					// not declare. The first declared name therefore returns true, and an empty
					// array returns false.
					manager.getActivityInfo(new ComponentName(activity, name), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not part of this app
				}
			}
			return false;
		}
	}

	private static final long AD_DELAY_MILLIS = 3000L;

	/**
	 * It is created with no Looper argument, so it binds to the thread that builds the activity.
	 */
	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setActionBar(toolbar);
				ActionBar bar = getActionBar();
				if (bar != null && isParentReachable())
					bar.setDisplayHomeAsUpEnabled(true);
				toolbar.post(new Runnable() {
					@Override
					public void run() {
						int themeId = ThemeUtils.resolveResourceId(MivorioActivity.this, R.attr.toolbar_theme);
						// A themeId of 0 means the theme has no toolbar_theme, so opaque white is
						// passed instead of a theme text colour.
						int textColor = themeId != 0
										? ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(MivorioActivity.this, themeId))
										: 0xffffffff;
						onToolbarSwatchReady(ThemeUtils.resolveColor(MivorioActivity.this, R.attr.colorPrimary), textColor);
					}
				});
			}
		}
	}

	protected void setToolbarTitle(int titleRes) {
		// Both the window title and the action bar title are set, since there may be no action
		// bar.
		setTitle(titleRes);
		ActionBar bar = getActionBar();
		if (bar != null)
			bar.setTitle(titleRes);
	}

	/** Called with the toolbar's colour and its text colour (0xffffffff: none known). */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called a while after the screen shows, to load its ads again. */
	public void onDelayedAdLoad() {
	}

	/** The screens' common menu handling; the flag (false from every screen) adds nothing here. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// This overload takes extra arguments and is not an Activity callback. It returns the
		// platform's default result for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button finishes this screen, returning to whatever lies below it in the task
		// rather than to a named parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reload is posted on every resume and removed on pause, so onDelayedAdLoad runs only
		// after the screen has stayed in front for 3 s.
		adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
	}

	@Override
	protected void onPause() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}
}
