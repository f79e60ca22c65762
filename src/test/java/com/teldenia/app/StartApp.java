/*
 * Launches the splash activity, then follows the activities it starts. Each hop gives the looper
 * three seconds and then takes the next started intent, building it as the new showing activity.
 * The chain stops when no intent is waiting, or after five hops. The last activity's decor view is
 * walked for its visible texts and drawn with native graphics, so the PNG holds real rendering.
 * The server's captured console is printed at the end.
 */
package com.teldenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldenia.app.ui.Activity_Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, not a test: Android's part under Robolectric. App is created from the manifest,
 * the launcher activity is started, with the stand-in server and bracelet of AppTest, and the main
 * looper runs on through the splash's hand-off. It prints the activity that shows and the texts on
 * its screen, and saves the screen as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server at " + server.url() + ", stand-in bracelet " + bracelet.name + " nearby");
		Activity showing = Robolectric.buildActivity(Activity_Splash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Five hops bound the chain, so activities that keep starting one another cannot loop
		// without end.
		for (int hops = 0; hops < 5; hops++) {
			waitFor("the network", () -> true);
			idle(3000);
			Intent next = shadowOf(showing.getApplication()).getNextStartedActivity();
			// An intent without a component ends the chain just as no intent does.
			if (next == null || next.getComponent() == null) {
				break;
			}
			showing = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		idle(1000);
		View screen = showing.getWindow().getDecorView();
		System.out.println("Showing: " + showing.getClass().getName());
		printTexts(screen);
		// The screen must have been laid out; a width or height of 0 makes createBitmap throw.
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		// The path is relative to the working directory the test runs in.
		File out = new File("target/start.png");
		OutputStream os = new FileOutputStream(out);
		png.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
		System.out.println(console.toString("UTF-8"));
	}

	static void printTexts(View v) {
		// isShown requires every ancestor to be visible and getGlobalVisibleRect requires some
		// part to be on screen, so hidden or clipped-out texts are not printed.
		if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())
				&& ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
