/*
 * Paints through AppDriver drags and raw touch events, then checks the engine's composite image, a
 * saved PNG or a screenshot. The tests cover saving to PNG, batched move events, the eraser tool
 * and the eraser brush, and the dimming of the undo and redo buttons. They also cover a drag that
 * starts on the bottom bar and pen pressure switched by the "pressure_checkbox" preference. Each
 * test launches its own activity; the pressure test launches a second one after changing the
 * preference.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Strokes on the canvas, the eraser, and undo and redo from the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class PaintTest {
	@Test
	public void aStrokeIsInThePngThatSaveWrites() throws Exception {
		AppDriver d = AppDriver.launch();
		d.drag(40, 100, 90, 100, 140, 100);
		d.menu(R.id.menu_save);

		// The toast names the file; it holds the stroke in black over white.
		String toast = ShadowToast.getTextOfLatestToast().toString();
		Bitmap png;
		// Everything from the toast's first '/' on is taken as the absolute path of the written
		// file.
		try (FileInputStream in = new FileInputStream(toast.substring(toast.indexOf('/')))) {
			png = BitmapFactory.decodeStream(in);
		}
		assertEquals(480, png.getWidth());
		assertEquals(640, png.getHeight());
		// Samples x = 40, 65, 90, 115 and 140 along the stroke; (90, 120) lies 20 px below it and
		// (160, 100) 20 px past its end, and both stay white.
		for (int x = 40; x <= 140; x += 25) {
			assertEquals(0xFF000000, png.getPixel(x, 100));
		}
		assertEquals(0xFFFFFFFF, png.getPixel(90, 120));
		assertEquals(0xFFFFFFFF, png.getPixel(160, 100));
	}

	@Test
	public void aBatchedMoveDrawsToItsNewestPoint() {
		AppDriver d = AppDriver.launch();
		d.touch(MotionEvent.ACTION_DOWN, 40, 100);
		// One move carrying an older point, as a device batches them for the pen.
		long t = SystemClock.uptimeMillis();
		// addBatch moves (60, 100) into the event's history and makes (140, 100) its current
		// point; alpha 255 at x = 130 shows the stroke reached that newest point.
		MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 100, 0);
		ev.addBatch(t + 1, 140, 100, 1f, 1f, 0);
		d.view().dispatchTouchEvent(ev);
		ev.recycle();
		assertEquals(255, AppDriver.alpha(d.image(), 130, 100));
	}

	@Test
	public void theEraserToolErasesWhereItGoes() {
		AppDriver d = AppDriver.launch();
		d.drag(40, 100, 140, 100);
		d.tool(UILPTool.TOOL_ERASER);
		// The vertical pass crosses the stroke only near x = 90, so its ends at 50 and 130 stay
		// opaque.
		d.drag(90, 70, 90, 130);
		int[] image = d.image();
		assertEquals(0, AppDriver.alpha(image, 90, 100));
		assertEquals(255, AppDriver.alpha(image, 50, 100));
		assertEquals(255, AppDriver.alpha(image, 130, 100));
	}

	@Test
	public void theEraserRowOfTheBrushListErasesWithTheBrushTool() {
		AppDriver d = AppDriver.launch();
		d.drag(40, 100, 140, 100);

		// The option panel's list, row 3 ("Eraser"), tapped left of its properties strip.
		d.bottom(UILPBottom.INDEX_OPTION);
		UILPOption option = d.view().m_ui.option();
		Rect r = option.rect();
		int row = option.brushListHeight();
		// One row is brushListHeight tall, so row 3's middle is 3.5 rows below the panel's top; x
		// lies one row height to the right of the point four tool units in from the panel's right
		// edge.
		d.tap(r.right - 4 * d.view().m_ui.toolUnit() + row, r.top + 3 * row + row / 2);
		assertEquals(BrushProperty.ERASER, option.currentBrush().mType);
		d.bottom(UILPBottom.INDEX_OPTION);

		d.drag(90, 70, 90, 130);
		int[] image = d.image();
		assertEquals(0, AppDriver.alpha(image, 90, 100));
		assertEquals(255, AppDriver.alpha(image, 50, 100));
	}

	/** How far the bottom bar's button stands out from the bar's colour; a dimmed icon hardly does. */
	private static double contrast(AppDriver d, int index) {
		// Averages, over each pixel in the button's cell with a 4 px margin, the summed distance
		// of its blue, green and red bytes from the theme colour; a pixel off by 30 in one channel
		// adds 30.
		Bitmap screen = d.screen();
		int[] at = new int[2];
		// The bar's rect is in the view's coordinates, while the screenshot covers the window, so
		// the view's offset in the window is added to every sample.
		d.view().getLocationInWindow(at);
		UILPBottom bottom = d.view().m_ui.bottom();
		Rect r = bottom.rect();
		int w = bottom.buttonWidth();
		long sum = 0, n = 0;
		for (int y = r.top + 4; y < r.bottom - 4; y++) {
			// Button i spans x from w * i to w * (i + 1), counted from the left edge of the view.
			for (int x = w * index + 4; x < w * (index + 1) - 4; x++, n++) {
				int c = screen.getPixel(at[0] + x, at[1] + y);
				// Shifts of 0, 8 and 16 take blue, green and red; alpha is not counted.
				for (int k = 0; k < 24; k += 8) {
					sum += Math.abs((c >> k & 255) - (UILP.THEME_DEFAULT >> k & 255));
				}
			}
		}
		return (double) sum / n;
	}

	@Test
	public void undoAndRedoFromTheBottomBarAndTheirDimming() {
		AppDriver d = AppDriver.launch();
		// Taken at launch, when there is nothing to undo or redo, so both readings are of dimmed
		// buttons.
		double dim = contrast(d, UILPBottom.INDEX_UNDO), dimRedo = contrast(d, UILPBottom.INDEX_REDO);
		d.drag(40, 100, 140, 100);
		// After one stroke undo stands out by more than twice its dimmed value, while redo reads
		// exactly as before.
		assertTrue(contrast(d, UILPBottom.INDEX_UNDO) > 2 * dim);
		assertEquals(dimRedo, contrast(d, UILPBottom.INDEX_REDO), 1e-9);

		d.bottom(UILPBottom.INDEX_UNDO);
		assertEquals(0, AppDriver.alpha(d.image(), 90, 100));
		assertEquals(dim, contrast(d, UILPBottom.INDEX_UNDO), 1e-9);
		assertTrue(contrast(d, UILPBottom.INDEX_REDO) > 2 * dimRedo);

		d.bottom(UILPBottom.INDEX_REDO);
		assertEquals(255, AppDriver.alpha(d.image(), 90, 100));
		assertEquals(dimRedo, contrast(d, UILPBottom.INDEX_REDO), 1e-9);
	}

	@Test
	public void aStrokeThatBeginsOnTheBottomBarPaintsNothing() {
		AppDriver d = AppDriver.launch();
		Rect bar = d.view().m_ui.bottom().rect();
		// x is 4 px into the redo button; the drag starts at the bar's vertical centre and moves
		// up onto the canvas.
		int redo = d.view().m_ui.bottom().buttonWidth() * UILPBottom.INDEX_REDO + 4;
		d.drag(redo, bar.centerY(), redo, 200, 150, 200);
		int[] image = d.image();
		// The first two entries are not pixels (image[0] serves as the row width in the indexing
		// used elsewhere); every pixel after them must be 0.
		for (int i = 2; i < image.length; i++) {
			assertEquals(0, image[i]);
		}
	}

	/** Rows painted in column x of the document, within 30 px of row y. */
	private static int thickness(AppDriver d, int x, int y0) {
		int[] image = d.image();
		int rows = 0;
		for (int y = y0 - 30; y <= y0 + 30; y++) {
			// Counts the rows with non-zero alpha in the 61-row window around y0.
			if (AppDriver.alpha(image, x, y) != 0) rows++;
		}
		return rows;
	}

	@Test
	public void penPressureNarrowsTheStrokeOnlyWhenThePressureSettingIsOn() {
		AppDriver d = AppDriver.launch();
		d.pressure = 0.25f;
		d.drag(40, 100, 90, 100, 140, 100);
		int full = thickness(d, 90, 100);
		// The first activity is torn down, and a fresh launch follows after the preference is
		// written, so the new setting is in place when the activity starts.
		d.controller.pause().stop().destroy();

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pressure_checkbox", true).commit();
		d = AppDriver.launch();
		d.pressure = 0.25f;
		d.drag(40, 200, 90, 200, 140, 200);
		// With the setting off, pressure 0.25 still gives a stroke at least 7 rows thick; with it
		// on, the same pressure gives at most half that thickness.
		assertTrue(full >= 7);
		assertTrue(thickness(d, 90, 200) <= full / 2);
	}
}
