/*
 * Covers Open image. pick() registers the test bytes with Robolectric's content resolver under a
 * fixed media URI, triggers the menu item, checks the outgoing ACTION_PICK request and answers it
 * with that URI. png() builds a red image with one blue pixel, so the tests can check where pixels
 * land. The tests cover three cases: a normal image becoming the document without a file path, an
 * oversized image going through the size dialog, and undecodable bytes leaving the canvas as it
 * was.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {
	/**
	 * pick() registers its stream under exactly this URI and returns it as the picker's result, so
	 * the app's read of the URI gets the test bytes.
	 */
	static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

	/** Open image from the menu, answered by the picker with an image of these bytes. */
	static void pick(AppDriver d, byte[] bytes) {
		// The supplier builds a new stream on every call, so each read of the URI starts at the
		// first byte.
		shadowOf(d.act.getContentResolver()).registerInputStreamSupplier(PICKED,
				() -> new ByteArrayInputStream(bytes));
		d.menu(R.id.menu_pick);
		Intent request = d.started();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getData());
		d.answer(Activity.RESULT_OK, new Intent().setData(PICKED));
	}

	/** A PNG of w x h, red with a blue pixel at (1, 2). */
	static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFF0000);
		// One blue pixel off the diagonal shows whether rows and columns come through in place.
		b.setPixel(1, 2, 0xFF0000FF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void thePickedImageBecomesTheDocument() {
		AppDriver d = AppDriver.launch();
		// Saving a PSD first gives the view a current path; the null check below shows that
		// opening an image clears it.
		d.menu(R.id.menu_save_psd);
		pick(d, png(60, 40));
		assertEquals("100% 60x40", d.title());
		int[] img = d.image();
		assertEquals(0xFFFF0000, img[2]);
		// Pixels start after two leading entries, and rows are 60 wide, so (1, 2) is at 2 + 2 * 60
		// + 1 = 123.
		assertEquals(0xFF0000FF, img[2 + 2 * 60 + 1]);
		assertNull(d.view().getCurrentPath());
	}

	@Test
	public void anImageOver1536PxIsShrunkByTheFactorChosenInTheSizeDialog() {
		AppDriver d = AppDriver.launch();
		pick(d, png(1600, 400));
		// Right after the pick the document is still the default 480x640; the new size applies
		// only once the dialog is confirmed.
		assertEquals("100% 480x640", d.title());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog instanceof ImageLimitationSizeDialog);
		assertTrue(shadowOf(dialog).getTitle().toString().contains("1600x400"));
		Spinner scale = (Spinner) dialog.findViewById(R.id.scale_spinner);
		// 1600 is over the 1536 px limit, and the dialog preselects 50%. Choosing entry 1 gives
		// 400x100, a quarter of 1600x400.
		assertEquals("50%", scale.getSelectedItem());
		scale.setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();
		assertEquals("100% 400x100", d.title());
		assertEquals(0xFFFF0000, d.image()[2]);
	}

	@Test
	public void anUnreadableFileShowsTheUnsupportedFormatMessage() {
		AppDriver d = AppDriver.launch();
		d.drag(20, 100, 200, 100);
		int[] before = d.image();
		pick(d, "not an image".getBytes());
		assertEquals("This file format is not supported. (#22)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failed open leaves every pixel of the earlier stroke as it was.
		assertArrayEquals(before, d.image());
	}
}
