/*
 * Launches MainActivity under Robolectric against a Backend started for this run, prints the
 * action-bar title, the marquee text and each start-menu row, then renders the window to a PNG.
 * Background tasks are made to run on the calling thread and the main looper is drained before
 * anything is read, so the screen has finished loading when it is printed. The Backend is stopped
 * in finally, even when a step throws.
 */
package com.selnevo.solakuten;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selnevo.solakuten.activities.MainActivity;
import com.selnevo.solakuten.activities.classes.ScrollTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

import server.Backend;

/**
 * The start: runs the app's launcher screen under Robolectric against the backend stand-in,
 * prints the start menu it shows and saves a picture of the screen to target/start.png.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartExample {

	@Test
	public void start() throws Exception {
		// Runs each AsyncTask inline on the calling thread; left queued, the menu could still be
		// empty when it is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Backend backend = Backend.start();
		try {
			MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs the main-thread work posted while loading, so the title, the marquee and the
			// rows are in place.
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("Title:   " + start.getSupportActionBar().getTitle());
			System.out.println("Marquee: " + ((ScrollTextView) start.findViewById(R.id.stvMarquee)).getText());
			ListView menu = start.findViewById(R.id.startMenuList);
			for (String item : StandInTest.rows(menu, R.id.product))
				System.out.println("  [ " + item + " ]");

			View screen = start.getWindow().getDecorView();
			// Relies on setup() having measured the decor view; a zero width or height makes
			// createBitmap throw, and NATIVE graphics mode is what gives the drawn bitmap real
			// pixels.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			// The path is relative to the working directory, so the target folder must already
			// exist or FileOutputStream throws.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				// PNG is lossless, so the quality value of 100 has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start.png");
		} finally {
			backend.stop();
		}
	}
}
