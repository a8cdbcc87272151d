/*
 * Starts the app the way a launcher would, from the package manager's launch intent, and records
 * what it shows. If the first screen has the intro switcher, it prints the intro, flings forward
 * twice and clicks the last child of rl_anim to leave it. It then waits until the location text no
 * longer starts with the locating prompt, prints the home screen's texts, draws the decor view
 * into a bitmap and saves it as a PNG. The file goes to the path in the start.png system property,
 * or target/start.png when that property is not set.
 */
package com.tornevex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn test -Dtest=StartApp): launches the app as Android does, on a phone in use, passes the
 * intro of a first start, prints the texts of the home screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone.inUse();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The activity class is resolved by name from the launch intent, so the test follows
		// whichever activity the manifest declares as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View intro = activity.findViewById(R.id.switcher);
		if (intro != null) {
			System.out.println("Intro:\n" + Phone.texts(activity));
			Phone.fling(intro, true);
			Phone.fling(intro, true);
			ViewGroup pages = (ViewGroup) activity.findViewById(R.id.rl_anim);
			pages.getChildAt(pages.getChildCount() - 1).performClick();
		}
		// The result of idleUntil is not checked, so the texts and the screenshot are still
		// written if locating never finishes.
		Phone.idleUntil(() -> !((android.widget.TextView) activity.findViewById(R.id.tv_location)).getText()
				.toString().startsWith("正在定位"));
		System.out.println("Home screen:\n" + Phone.texts(activity));
		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes the drawing below produce real pixels, at the decor view's
		// laid-out size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File(System.getProperty("start.png", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
