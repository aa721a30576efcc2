/*
 * Starts LayerPaint with the intent a home screen sends, then lets the main thread finish its
 * queued work. It then renders the window's decor view into a bitmap, saves that bitmap as a PNG,
 * prints the activity title and takes the activity through pause, stop and destroy.
 */
package org.talvavan.www.layerpaint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher does: `mvn -q test -Dtest=LaunchLayerPaint`. It draws the screen
 * into target/screen.png and prints the title. Surefire's default run skips this class.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchLayerPaint {
	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<LayerPaint> controller =
				Robolectric.buildActivity(LayerPaint.class, intent).setup();
		LayerPaint act = controller.get();
		// Idling the main looper runs the posted layout work, so the decor view's width and height
		// are read after layout has taken place.
		shadowOf(Looper.getMainLooper()).idle();

		View decor = act.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The relative path resolves against the JVM's working directory, so the PNG lands in that
		// directory's target folder.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("LayerPaint started: " + act.getTitle() + " (screen in target/screen.png)");
		controller.pause().stop().destroy();
	}
}
