/*
 * Round-trips documents through the PSD menu items and through files handed over by ACTION_VIEW
 * intents. Saves go into a LayerPaint folder under external storage. The first save creates a new
 * file, later saves overwrite the current path, and Save as new adds another time-stamped file.
 * Reopening checks layer count, opacity, blend, clipping, alpha lock, visibility and the composite
 * pixels. A PSD written by hand with runs() and rle() tests PackBits layer channels whose bounds
 * are smaller than the canvas.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PsdFileTest {
	static File folder() {
		// The folder the tests expect every PSD save to land in.
		return new File(Environment.getExternalStorageDirectory(), "LayerPaint");
	}

	@Test
	public void savePsdWritesTheLayersAndOpeningTheFileGivesThemBack() {
		AppDriver d = AppDriver.launch();
		NativeMangaView e = d.engine();
		d.drag(20, 100, 200, 100);
		// No path yet: a new file.
		d.menu(R.id.menu_save_psd);
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
		String path = d.view().getCurrentPath();
		assertEquals(folder(), new File(path).getParentFile());

		e.nAddLayer();
		d.drag(20, 90, 200, 130);
		// Layer 1 gets a non-default value in every attribute, so the reopen can check that each
		// one was stored.
		e.nSetLayerAlpha(1, 128);
		e.nSetLayerBlend(1, 1);
		e.nSetLayerClipping(1, true);
		e.nSetLayerLockAlpha(1, true);
		e.nAddLayer();
		d.drag(20, 200, 200, 200);
		e.nSetLayerBlend(2, 2);
		// Composites with layer 2 shown and hidden; the reopened file must match the hidden one
		// first, then the shown one once layer 2 is made visible, so the hidden layer's pixels are
		// stored too.
		int[] all = d.image();
		e.nSetLayerVisible(2, false);
		int[] shown = d.image();
		// Now the current path is written over.
		d.menu(R.id.menu_save_psd);
		// Still one file: the second save overwrote the first.
		assertEquals(1, folder().list().length);
		assertEquals(path, d.view().getCurrentPath());
		// A successful save clears the changed flag.
		assertFalse(e.isChanged());

		// A stroke and a deleted layer after the save, both of which must be gone once the file is
		// reopened from the gallery.
		d.drag(20, 300, 200, 300);
		e.nDeleteLayer();
		PsdGalleryTest.pick(d, PsdGalleryTest.gallery(d), 0);
		assertEquals(3, e.nGetLayerNum());
		assertEquals(128, e.nGetLayerAlpha(1));
		assertEquals(1, e.nGetLayerBlend(1));
		assertTrue(e.nGetLayerClipping(1) && e.nGetLayerLockAlpha(1) && e.nGetLayerVisible(1));
		assertFalse(e.nGetLayerClipping(2) || e.nGetLayerLockAlpha(2) || e.nGetLayerVisible(2));
		assertEquals(2, e.nGetLayerBlend(2));
		// Layer 0 keeps full opacity.
		assertEquals(255, e.nGetLayerAlpha(0));
		assertArrayEquals(shown, d.image());
		e.nSetLayerVisible(2, true);
		assertArrayEquals(all, d.image());
	}

	@Test
	public void saveAsNewPsdWritesAnotherTimeStampedFileInTheFolder() throws IOException {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_save_psd);
		File first = new File(d.view().getCurrentPath());
		byte[] firstBytes = Files.readAllBytes(first.toPath());
		d.drag(20, 100, 200, 100);

		d.menu(R.id.menu_save_psd_new);
		assertEquals("Saved as a new file.", ShadowToast.getTextOfLatestToast());
		File second = new File(d.view().getCurrentPath());
		assertNotEquals(first, second);
		assertEquals(folder(), second.getParentFile());
		// The new name is 16 or 17 digits plus .psd, and the first file's bytes are unchanged, so
		// Save as new left it alone.
		assertTrue(second.getName().matches("\\d{16,17}\\.psd"));
		assertEquals(2, folder().list().length);
		assertArrayEquals(firstBytes, Files.readAllBytes(first.toPath()));
		assertFalse(d.engine().isChanged());
	}

	@Test
	public void aPsdOpenedFromAnotherAppBecomesTheDocument() throws IOException {
		AppDriver d = AppDriver.launch();
		// A canvas smaller than the default, so the title check below shows that the size came
		// from the file.
		d.engine().onResizeCanvas(240, 320);
		d.drag(20, 100, 200, 100);
		d.menu(R.id.menu_save_psd);
		File saved = new File(d.view().getCurrentPath());
		int[] image = d.image();
		d.controller.pause().stop().destroy();
		// Moved out of the folder, so only the intent names it.
		File other = new File(Environment.getExternalStorageDirectory(), "mail.psd");
		assertTrue(saved.renameTo(other));

		// A new activity started by ACTION_VIEW with a file URI takes both its document and its
		// current path from that file.
		d = new AppDriver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
		assertEquals("100% 240x320", d.title());
		assertEquals(other.getAbsolutePath(), d.view().getCurrentPath());
		assertArrayEquals(image, d.image());
	}

	@Test
	public void aSaveWhoseFolderIsGoneSaysItFailed() {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_save_psd);
		d.controller.pause().stop().destroy();
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		File other = new File(dir, "mail.psd");
		// The file is moved into a new Download folder and opened from there; the folder and file
		// are then deleted, so the current path points into a folder that no longer exists.
		assertTrue(dir.mkdir() && new File(d.view().getCurrentPath()).renameTo(other));
		d = new AppDriver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
		assertTrue(other.delete() && dir.delete());

		d.drag(20, 100, 200, 100);
		int toasts = ShadowToast.shownToastCount();
		d.menu(R.id.menu_save_psd);
		assertEquals("Could not write the file. (#4)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failure shows only as a dialog; no toast is added.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(other.exists());
	}

	/** PackBits rows of n equal bytes. */
	static byte[] runs(int n, int rows, int v) {
		// Each row is one PackBits run: a header of 1 - n (n = 10 gives -9, repeat the next byte
		// 10 times) followed by the value, so every row is 2 bytes.
		byte[] b = new byte[2 * rows];
		for (int i = 0; i < rows; i++) {
			b[2 * i] = (byte) (1 - n);
			b[2 * i + 1] = (byte) v;
		}
		return b;
	}

	/** A channel: RLE, its row byte counts, then the rows. */
	static void rle(DataOutputStream o, int rows, byte[] data) throws IOException {
		// Compression 1 is RLE, followed by one 16-bit byte count per row; all counts are equal
		// here, data.length / rows, which is 2 for runs().
		o.writeShort(1);
		for (int i = 0; i < rows; i++) {
			o.writeShort(data.length / rows);
		}
		o.write(data);
	}

	@Test
	public void anRlePsdWithTightLayerBoundsOpens() throws IOException {
		// 10x8: the bottom layer green with no alpha channel, the top one a red 5x4 box at (3, 2)
		// at half opacity, all in PackBits, and the merged image in literal rows.
		ByteArrayOutputStream layers = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(layers);
		o.writeShort(2);
		// PSD order is top, left, bottom, right: layer 0 covers all 8x10, and layer 1 covers rows
		// 2 to 5 and columns 3 to 7, a box 5 wide and 4 tall.
		int[][] bounds = { { 0, 0, 8, 10 }, { 2, 3, 6, 8 } };
		for (int i = 0; i < 2; i++) {
			for (int v : bounds[i]) {
				o.writeInt(v);
			}
			// Channels (the top layer's alpha first), then the blend, opacity, clipping, flags,
			// filler, and the extra data: no mask, blending ranges, the name.
			o.writeShort(3 + i);
			// The top layer starts at channel -1 (transparency) and then has 0, 1, 2 for red,
			// green, blue; the bottom layer has only the three colours.
			for (int c = -i; c < 3; c++) {
				o.writeShort(c);
				// Channel length is 2 bytes of compression, 2 bytes of count per row and 2 bytes
				// of run per row, so 2 + 4 * rows; for layer 0 that is 2 + 32 = 34.
				o.writeInt(2 + 4 * (bounds[i][2] - bounds[i][0]));
			}
			o.writeBytes("8BIMnorm");
			// Opacity 255 for the bottom layer and 128 for the top, then clipping, flags and
			// filler, all zero.
			o.write(new byte[] { (byte) (i == 0 ? 255 : 128), 0, 0, 0 });
			// The extra data adds up to 16 bytes: a 4-byte mask length of 0, a 4-byte
			// blending-ranges length of 4 with its 4 bytes, and the name as a 4-byte Pascal
			// string.
			o.writeInt(16);
			o.writeInt(0);
			o.writeInt(4);
			o.writeInt(-1);
			o.writeBytes("\003Ink");
		}
		// Layer 0's red, green and blue are 0, 200 and 0, so every pixel is green 0xC8.
		for (int v : new int[] { 0, 200, 0 }) {
			rle(o, 8, runs(10, 8, v));
		}
		// Layer 1's channels in the order declared: alpha 255, red 250, green 0, blue 0.
		for (int v : new int[] { 255, 250, 0, 0 }) {
			rle(o, 4, runs(5, 4, v));
		}

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		o = new DataOutputStream(file);
		// Header with three channels (no merged alpha), no colour data, 6 bytes of resources.
		o.writeBytes("8BPS");
		// Version 1, six reserved bytes, three channels, height 8, width 10, depth 8 and colour
		// mode 3 (RGB).
		o.writeShort(1);
		o.write(new byte[6]);
		o.writeShort(3);
		o.writeInt(8);
		o.writeInt(10);
		o.writeShort(8);
		o.writeShort(3);
		o.writeInt(0);
		o.writeInt(6);
		o.write(new byte[6]);
		// The section length counts the 4-byte layer info length, the layer info itself and the
		// 4-byte global mask length written after it.
		o.writeInt(4 + layers.size() + 4);
		o.writeInt(layers.size());
		layers.writeTo(o);
		o.writeInt(0);
		// The merged image.
		o.writeShort(1);
		for (int i = 0; i < 24; i++) {
			o.writeShort(11);
		}
		for (int i = 0; i < 24; i++) {
			o.write(new byte[] { 9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		}
		File f = new File(Environment.getExternalStorageDirectory(), "other.psd");
		Files.write(f.toPath(), file.toByteArray());

		AppDriver d = new AppDriver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		assertEquals("100% 10x8", d.title());
		assertEquals(2, d.engine().nGetLayerNum());
		assertEquals(128, d.engine().nGetLayerAlpha(1));
		int[] img = d.image();
		// The pixel at (4, 3) is inside the box. The box's corners (3, 2) and (7, 5) must match
		// it, while (8, 2), just right of the box, is plain green.
		int half = img[2 + 3 * 10 + 4];
		assertEquals(0xFF00C800, img[2]);
		assertEquals(0xFF00C800, img[2 + 2 * 10 + 8]);
		assertEquals(half, img[2 + 2 * 10 + 3]);
		assertEquals(half, img[2 + 5 * 10 + 7]);
		assertEquals(0xFF000000, half & 0xFF0000FF);
		// Red 250 at 128/255 gives about 125, and green 200 under the remaining 127/255 gives
		// about 100; blue is 0 and the pixel is opaque.
		assertTrue(Math.abs((half >> 16 & 255) - 125) < 3 && Math.abs((half >> 8 & 255) - 100) < 3);
	}
}
