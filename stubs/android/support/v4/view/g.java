package android.support.v4.view;

import android.view.MenuItem;

/** Stand-in for the support library's (obfuscated) menu-item helper: collapses or expands an item's action view. */
public class g {

	public static void a(MenuItem item) {
		item.collapseActionView();
	}

	public static void b(MenuItem item) {
		item.expandActionView();
	}
}
