/*
 * Robolectric tests of saving and sharing. saved reads the file path from the "Saved: " toast and
 * checks that the file is a PNG in PsdFileTest.folder(). shared follows the chooser's ACTION_SEND
 * intent to the file in that folder's tmp subfolder. decode turns a file's bytes into a Bitmap for
 * pixel checks.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/** The PNG file the toast names, after "Saved: ". */
	static Bitmap saved(AppDriver d, int menu) throws IOException {
		d.menu(menu);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast.startsWith("Saved: "));
		// substring(7) skips the seven characters of "Saved: ".
		File f = new File(toast.substring(7));
		assertEquals(PsdFileTest.folder(), f.getParentFile());
		assertTrue(f.getName().endsWith(".png"));
		return decode(f);
	}

	static Bitmap decode(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		// decodeByteArray gives null for bytes it cannot read as an image, so later pixel checks
		// would throw.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	@Test
	public void saveTransparentPngWritesOnlyTheSelectionWhenThereIsOne() throws IOException {
		AppDriver d = AppDriver.launch();
		// Paints a black line across document y 50, from x 20 to 300.
		d.drag(20, 50, 300, 50);
		d.tool(UILPTool.TOOL_SELECT);
		d.drag(10, 20, 60, 40, 110, 80);
		int[] r = d.engine().getSelectedRect();
		// The summed distance of the four edges from (10, 20, 110, 80) must stay under 5.
		assertTrue(Math.abs(r[0] - 10) + Math.abs(r[1] - 20) + Math.abs(r[2] - 110) + Math.abs(r[3] - 80) < 5);
		Bitmap sel = saved(d, R.id.menu_save_transparent);
		// The saved PNG is exactly the selection rectangle, about 100x60.
		assertEquals(r[2] - r[0], sel.getWidth());
		assertEquals(r[3] - r[1], sel.getHeight());
		// Bitmap (5, 5) is document (15, 25), off the stroke, so it is fully transparent.
		assertEquals(0, sel.getPixel(5, 5));
		// Document (100, 50) lies on the stroke and sits at (100 - r[0], 50 - r[1]) in the saved
		// image.
		assertEquals(0xFF000000, sel.getPixel(100 - r[0], 50 - r[1]));
	}

	/** The file that the chooser's ACTION_SEND of this type carries. */
	static File shared(AppDriver d, int menu, String type) {
		d.menu(menu);
		Intent chooser = d.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File f = new File(uri.getPath());
		assertEquals(new File(PsdFileTest.folder(), "tmp"), f.getParentFile());
		return f;
	}

	@Test
	public void shareWritesTheTempFileAndSendsItThroughAChooser() throws IOException {
		AppDriver d = AppDriver.launch();
		d.drag(20, 50, 300, 50);
		File psd = shared(d, R.id.menu_share_psd, "image/psd");
		ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(psd.toPath()));
		// ByteBuffer reads big-endian, as the PSD header is laid out; offsets 14 and 18 hold the
		// height and then the width.
		assertEquals(0x38425053, head.getInt(0));
		assertEquals(640, head.getInt(14));
		assertEquals(480, head.getInt(18));

		Bitmap png = decode(shared(d, R.id.menu_share_png, "image/png"));
		// The plain PNG share is opaque: the white background at (5, 5) and the black stroke at
		// (100, 50).
		assertEquals(0xFFFFFFFF, png.getPixel(5, 5));
		assertEquals(0xFF000000, png.getPixel(100, 50));
		png = decode(shared(d, R.id.menu_share_png_transparent, "image/png"));
		// With no selection, the transparent share keeps the full 480 width and a clear
		// background.
		assertEquals(480, png.getWidth());
		assertEquals(0, png.getPixel(5, 5));
	}
}
