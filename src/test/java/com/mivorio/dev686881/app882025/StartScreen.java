/*
 * A JUnit class that also runs as a command-line program. main runs its single test through
 * JUnitCore with real service binding, prints each failure's trace and exits with 0 or 1. The test
 * registers the shipped tracks, launches the activity with the launcher's intent and idles the
 * main looper. It then draws the decor view into a PNG and prints the title, the visible list
 * rows, the track controls and the visible buttons.
 */
package com.mivorio.dev686881.app882025;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: opens Audio455292 under Robolectric as the launcher would, writes a picture
 * of the screen to target/Audio455292.png and prints the list's and the controls' text.
 * mvn -q test-compile exec:java -Dexec.mainClass=com.mivorio.dev686881.app882025.StartScreen -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

	public static void main(String[] args) {
		// the device's part: services are bound for real
		System.setProperty("robolectric.bindRealServices", "true");
		// The property is set first, so it is already in place when the test environment starts.
		Result result = JUnitCore.runClasses(StartScreen.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// The exit status lets a script tell whether the screen opened without a failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void open() throws Exception {
		// This runs before the launch so that any track the activity prepares during setup is
		// already known to the shadow player.
		ScreenTestSupport.registerShippedTracks();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start, resume and becoming visible.
		Audio455292 activity = Robolectric.buildActivity(Audio455292.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size; 360dp at xhdpi (2x) gives a width of 720 px.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "Audio455292.png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screen: " + activity.getTitle() + "  (picture: " + png.getAbsolutePath() + ")");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		System.out.println("List:");
		// Only child views are read, which are the rows laid out on screen and not every item in
		// the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
		}
		System.out.println("Controls:");
		System.out.println("  title: " + text(activity.getWindow().getDecorView(), R.id.track_title));
		System.out.println("  time: " + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));
		StringBuilder buttons = new StringBuilder();
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat }) {
			View button = decor.findViewById(id);
			// Hidden controls are left out, so only the buttons a user could see are printed.
			if (button.getVisibility() == View.VISIBLE)
				buttons.append(" [").append(button.getContentDescription()).append(']');
		}
		System.out.println("  buttons:" + buttons);
	}

	private static String text(View parent, int id) {
		// An id missing from the parent, or a view that is not a TextView, makes this throw and
		// fails the run.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
