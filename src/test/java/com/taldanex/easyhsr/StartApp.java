/*
 * Launches the app's launcher activity and saves a picture of its first screen. The class comes
 * from the package's launch intent and is built through Robolectric. Its decor view is then
 * measured, laid out and drawn at the display's size into a bitmap written as PNG. Both servers
 * are started before the activity is built.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.AppServer;
import stub.HsrSite;

/** The start command: the manifest's launcher activity in Robolectric, its screen saved as target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		HsrSite.start();
		AppServer.start();
		Context c = RuntimeEnvironment.getApplication();
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// asSubclass throws ClassCastException if the launcher is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		// The decor view has no size until it is measured with EXACTLY specs and laid out, and
		// only then does drawing fill the bitmap.
		screen.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap png = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		// The path is relative to the working directory; FileOutputStream throws if the target
		// folder is not there.
		File out = new File("target/start.png");
		FileOutputStream f = new FileOutputStream(out);
		// The quality argument is ignored for PNG, which is lossless.
		png.compress(Bitmap.CompressFormat.PNG, 100, f);
		f.close();
		assertTrue(out.length() > 0);
	}
}
