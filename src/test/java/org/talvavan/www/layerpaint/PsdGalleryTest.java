/*
 * Drives PsdGallery, the activity LayerPaint starts for Open PSD. gallery() starts it by hand from
 * the intent LayerPaint sent. press() sends a down and an up event with the main looper advanced
 * in between, so a short press reads as a tap and a long one as a long press. pick() hands the
 * finishing gallery's result back to LayerPaint. The tests cover ordering by modification time,
 * thumbnail drawing, long-press delete, an empty folder and a truncated file.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PsdGalleryTest {
	/** Open PSD from the menu: PsdGallery, started by the intent LayerPaint sends. */
	static GridView gallery(AppDriver d) {
		d.menu(R.id.menu_pick_psd);
		// Robolectric does not launch other activities on its own, so the intent LayerPaint sent
		// is taken from AppDriver and started here.
		PsdGallery g = Robolectric.buildActivity(PsdGallery.class, d.started()).setup().get();
		d.idle();
		return (GridView) g.findViewById(R.id.psd_grid);
	}

	/** A finger on item i of the list or grid for ms milliseconds. */
	static void press(AbsListView list, int i, long ms) {
		View v = list.getChildAt(i);
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper by ms while the finger is down lets timed callbacks run: 50 ms
		// reads as a tap, and 800 ms is longer than the platform's long-press timeout.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		// A further 200 ms after lifting lets the posted click handling run.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/** Taps cell i and hands the gallery's result to LayerPaint. */
	static void pick(AppDriver d, GridView grid, int i) {
		press(grid, i, 50);
		PsdGallery g = (PsdGallery) grid.getContext();
		assertTrue(g.isFinishing());
		// The gallery's result code and intent are passed to LayerPaint as its activity result.
		d.answer(shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
	}

	static Bitmap thumbnail(GridView grid, int i) {
		// Each grid cell is an ImageView holding a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
	}

	@Test
	public void galleryShowsEachPsdNewestFirstAndATapOpensIt() throws Exception {
		AppDriver d = AppDriver.launch();
		d.drag(20, 200, 300, 200);
		d.menu(R.id.menu_save_psd_new);
		File tall = new File(d.view().getCurrentPath());
		d.engine().onResizeCanvas(300, 100);
		d.menu(R.id.menu_save_psd_new);
		File wide = new File(d.view().getCurrentPath());
		File copy = new File(tall.getParent(), "copy.psd");
		Files.copy(tall.toPath(), copy.toPath());
		// A file that is not a PSD; the count of 3 below shows the gallery leaves it out.
		new FileOutputStream(new File(tall.getParent(), "note.png")).close();
		// Neither name order nor the order of saving.
		wide.setLastModified(3000000000000L);
		tall.setLastModified(2000000000000L);
		copy.setLastModified(1000000000000L);
		// With the open document resized to 50x50, a later 300x100 title can only come from the
		// opened file.
		d.engine().onResizeCanvas(50, 50);

		GridView grid = gallery(d);
		assertEquals(3, grid.getChildCount());
		assertEquals(wide, grid.getChildAt(0).getTag());
		assertEquals(tall, grid.getChildAt(1).getTag());
		assertEquals(copy, grid.getChildAt(2).getTag());
		// The tall picture fills the box's height, with white at its sides and its stroke (7/12
		// of its width) across it, in one of three rows.
		Bitmap t = thumbnail(grid, 1);
		// s is the side of the square thumbnail, and the stroke at document row 200 of 640 maps to
		// thumbnail row s * 200 / 640.
		int s = t.getWidth(), y = s * 200 / 640, dark = 0;
		assertEquals(s, t.getHeight());
		assertEquals(0xFFFFFFFF, t.getPixel(2, y));
		for (int x = 0; x < s; x++) {
			// Taking the least of three vertically adjacent pixels keeps a one-row scaling offset
			// from missing the stroke; a blue byte under 128 counts the column as dark.
			int v = Math.min(t.getPixel(x, y - 1), Math.min(t.getPixel(x, y), t.getPixel(x, y + 1)));
			dark += (v & 0xFF) < 128 ? 1 : 0;
		}
		assertTrue(dark > s / 3);

		pick(d, grid, 0);
		assertEquals("100% 300x100", d.title());
		assertEquals(wide.getAbsolutePath(), d.view().getCurrentPath());
	}

	@Test
	public void longPressThenDeleteRemovesTheFile() {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_save_psd);
		File saved = new File(d.view().getCurrentPath());
		GridView grid = gallery(d);
		assertEquals(1, grid.getChildCount());

		press(grid, 0, 800);
		// The context menu pops up at the finger.
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		assertEquals("Delete", menu.getAdapter().getItem(0).toString());
		// Tapping Delete removes the file and empties the grid's adapter.
		press(menu, 0, 50);
		assertFalse(saved.exists());
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void anEmptyFolderShowsTheMessage() {
		AppDriver d = AppDriver.launch();
		GridView grid = gallery(d);
		// With nothing saved the grid has no cells, and the message dialog is shown instead.
		assertEquals(0, grid.getChildCount());
		assertEquals("File not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aBrokenPsdShowsAGreyBoxAndOpeningItKeepsTheDocument() throws Exception {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_save_psd);
		File saved = new File(d.view().getCurrentPath());
		// Cut short inside the layers' pixels.
		byte[] whole = Files.readAllBytes(saved.toPath());
		File broken = new File(saved.getParent(), "broken.psd");
		Files.write(broken.toPath(), Arrays.copyOf(whole, 5000));
		saved.delete();
		// A stroke after the save makes the document differ from the file, so an unchanged image
		// shows that the failed open altered nothing.
		d.drag(20, 200, 300, 200);
		int[] before = d.image();

		GridView grid = gallery(d);
		Bitmap t = thumbnail(grid, 0);
		int[] px = new int[t.getWidth() * t.getHeight()], grey = new int[px.length];
		t.getPixels(px, 0, t.getWidth(), 0, 0, t.getWidth(), t.getHeight());
		// Every pixel of the thumbnail must be the flat grey 0xFF808080.
		Arrays.fill(grey, 0xFF808080);
		assertArrayEquals(grey, px);

		pick(d, grid, 0);
		// The title keeps the default size, and the pixels below are unchanged.
		assertEquals("100% 480x640", d.title());
		assertArrayEquals(before, d.image());
	}
}
