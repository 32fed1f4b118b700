/*
 * Runs the app on the host from its launcher activity, with a StubServer on port 80 when that port
 * is free and otherwise whatever server already answers there. Each pass builds the activity named
 * by the current intent, lets the main looper and background work settle, prints the visible view
 * tree and saves a PNG. It then advances the clock and takes the next activity the screen started.
 * The loop stops when no activity was started or the "screens" limit is reached, and the server is
 * stopped in the finally block only if this run started it.
 */
package com.melnoro.tonghua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The host's part of starting the app (not a test: surefire's patterns skip it).
 * Run: mvn -q test -Dtest=Launch 2>/dev/null
 * Takes the MAIN/LAUNCHER intent from the package manager, starts that activity, lets the clock run,
 * follows each activity the app starts, prints each screen and saves it as target/screenshots/NN-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		StubServer server = null;
		try {
			// Any failure to start is read as the port being busy; the run goes on against the
			// server already listening there.
			server = StubServer.start(80);
		} catch (Exception e) {
			System.out.println("server: port 80 is taken, using the one running there");
		}
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			File dir = new File("target/screenshots");
			dir.mkdirs();
			// The limit is the "screens" system property, 8 when unset, so -Dscreens=3 stops after
			// three screens; a null intent ends the loop early.
			for (int n = 1; intent != null && n <= Integer.getInteger("screens", 8); n++) {
				// asSubclass throws ClassCastException if the component named in the intent is not
				// an Activity.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				settle();
				// The number is zero-padded to two digits, so the first screen of MainActivity
				// becomes 01-MainActivity.png and the files sort in visiting order.
				show(activity, new File(dir, String.format("%02d-%s.png", n, cls.getSimpleName())));
				// Moving the main looper's clock forward 5 seconds runs delayed posts, such as
				// timers that start the next screen; the second settle lets their results arrive.
				ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
				settle();
				intent = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private static void settle() throws InterruptedException {
		// Thirty rounds of a 10 ms real sleep followed by idling the main looper, about 300 ms in
		// all, give background threads time to post results and let the main thread process them.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Measuring and laying out the decor view at exactly the display size gives it a definite
		// size before drawing, so the bitmap covers the whole screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		System.out.println("=== " + activity.getClass().getName() + " -> " + png);
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void print(View v, String indent) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		// Only positive ids are printed, since View.NO_ID is -1. getResourceEntryName throws when
		// an id has no resource entry, and the raw number is printed instead.
		if (v.getId() > 0) {
			try {
				line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				line.append(" #").append(v.getId());
			}
		}
		// Empty text is left out, so only labels that show something appear in quotes.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line.append(" \"").append(((TextView) v).getText()).append('"');
		}
		System.out.println(line);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
