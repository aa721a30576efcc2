/*
 * Robolectric tests of the floating toolbar in pro mode. d.floating presses a toolbar cell and
 * picks a row from its popup; the tests then check what that does: snapped strokes, icons on the
 * bar, bucket extend, lasso selection, a circular gradient and the dropper button. px reads a
 * pixel from the d.image() array, where index 0 holds the width and pixels run row by row from
 * index 2. shows compares one pixel of a bar cell with the same relative point in the icon
 * drawable.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The floating toolbars of pro mode: cells tapped and popup rows picked where they show. */
@RunWith(RobolectricTestRunner.class)
public class FloatingToolbarTest {
	static int px(int[] img, int x, int y) {
		// Example: in a 480-wide image, (3, 2) is at index 2 + 2*480 + 3 = 965.
		return img[2 + y * img[0] + x];
	}

	static boolean painted(int[] img, int x, int y) {
		// The unsigned shift leaves alpha as 0..255, and more than 128 counts as painted.
		return px(img, x, y) >>> 24 > 128;
	}

	/** Whether the bar's cell shows the icon: one spot of its corner, clear of its word. */
	static boolean shows(AppDriver d, int cell, int icon) {
		FloatingOverlay fo = d.view().m_fo;
		int unit = fo.toolUnit();
		Bitmap src = BitmapFactory.decodeResource(d.act.getResources(), icon);
		// The sample point is a fifth of a unit into the cell and a fifth into the icon, near the
		// corner and away from the cell's label.
		return d.draw().getPixel(fo.mToolX + cell * unit + unit / 5, fo.mToolY + unit / 5)
				== src.getPixel(src.getWidth() / 5, src.getHeight() / 5);
	}

	@Test
	public void snapModesKeepBrushStrokesOnTheirGuides() {
		AppDriver d = AppDriver.launchPro();
		// Parallel to a diagonal guide set with the snap-setting button.
		d.floating(FloatingOverlay.BRUSH_SNAP, FloatingOverlay.SNAP_PARA);
		d.floating(FloatingOverlay.BRUSH_SNAPSETTING, -1);
		// This first drag sets the guide along the diagonal from (100, 100) to (200, 200).
		d.drag(100, 100, 200, 200);
		d.drag(60, 150, 200, 150);
		int[] img = d.image();
		// The snapped stroke runs from (60, 150) parallel to the guide, so (60 + 35, 150 + 35) is
		// painted while the raw horizontal path is not.
		assertTrue(painted(img, 95, 185));
		assertFalse(painted(img, 130, 150));
		assertFalse(painted(img, 200, 150));

		// Horizontal, as the stroke starts.
		d.floating(FloatingOverlay.BRUSH_SNAP, FloatingOverlay.SNAP_XY);
		// The stroke's first move is mostly sideways, so it locks to y 250; the finger's end at y
		// 262 stays unpainted.
		d.drag(60, 250, 70, 252, 200, 262);
		img = d.image();
		assertTrue(painted(img, 190, 250));
		assertFalse(painted(img, 190, 262));

		// Along the line from the centre set with the button through the stroke's start.
		d.floating(FloatingOverlay.BRUSH_SNAP, FloatingOverlay.SNAP_RADIAL);
		d.floating(FloatingOverlay.BRUSH_SNAPSETTING, -1);
		d.drag(150, 330, 160, 330);
		d.drag(160, 300, 220, 200);
		img = d.image();
		// x 160 is painted at y 280 and 210, although the finger heads right toward (220, 200);
		// (172, 280), off that line, stays clear.
		assertTrue(painted(img, 160, 280));
		assertTrue(painted(img, 160, 210));
		assertFalse(painted(img, 172, 280));
	}

	@Test
	public void storedOnlySettingsShowTheRowPickedOnTheBar() {
		AppDriver d = AppDriver.launchPro();
		assertTrue(shows(d, FloatingOverlay.BRUSH_AA, R.drawable.aa_on));
		d.floating(FloatingOverlay.BRUSH_AA, 1);
		assertTrue(shows(d, FloatingOverlay.BRUSH_AA, R.drawable.aa_off));
		d.floating(FloatingOverlay.BRUSH_CORRECT, 3);
		assertTrue(shows(d, FloatingOverlay.BRUSH_CORRECT, R.drawable.snap_correction3));
		d.tool(UILPTool.TOOL_BUCKET);
		// The bucket has its own antialias cell, which is set apart from the brush's.
		d.floating(FloatingOverlay.BUCKET_AA, 1);
		assertTrue(shows(d, FloatingOverlay.BUCKET_AA, R.drawable.aa_off));
	}

	@Test
	public void bucketExtendGrowsTheFillByThePickedPixels() {
		AppDriver d = AppDriver.launchPro();
		ToolTest.square(d, 40, 100);
		d.tool(UILPTool.TOOL_BUCKET);
		d.floating(FloatingOverlay.BUCKET_EXTEND, 2);
		// With extend 2, the fill reaches x 81 and y 98 but not x 82 or y 97.
		d.tap(60, 120);
		int[] img = d.image();
		assertTrue(painted(img, 81, 120));
		assertTrue(painted(img, 60, 98));
		assertFalse(painted(img, 82, 120));
		assertFalse(painted(img, 60, 97));
	}

	@Test
	public void lassoModeSelectsThePolygonAndClearDropsIt() {
		AppDriver d = SelectionTest.filledInSelectMode();
		d.floating(FloatingOverlay.SELECT_MODE, 1);
		// The lasso is the triangle (50, 100), (150, 100), (50, 200), whose hypotenuse is x + y =
		// 250.
		d.drag(50, 100, 150, 100, 50, 200);
		d.floating(FloatingOverlay.SELECT_EDIT, 0);
		int[] img = d.image();
		// (70, 120) sums to 190, inside the triangle, so the edit cleared it; (140, 190) and (160,
		// 120) lie outside, so their paint stays.
		assertFalse(painted(img, 70, 120));
		assertTrue(painted(img, 140, 190));
		assertTrue(painted(img, 160, 120));

		assertTrue(d.engine().selectExists());
		d.floating(FloatingOverlay.SELECT_CLEAR, -1);
		assertFalse(d.engine().selectExists());
	}

	@Test
	public void circularGradientToTransparentStaysInsideTheSelection() {
		AppDriver d = AppDriver.launchPro();
		d.tool(UILPTool.TOOL_SELECT);
		// Selects x 140..179 and y 190..229.
		d.drag(140, 190, 179, 229);
		d.tool(UILPTool.TOOL_GRAD);
		d.floating(FloatingOverlay.GRAD_MODE, 1);
		d.floating(FloatingOverlay.GRAD_FILL, 1);
		d.drag(160, 210, 210, 210);
		int[] img = d.image();
		int a = px(img, 175, 210) >>> 24;
		assertEquals(255, px(img, 160, 210) >>> 24);
		assertTrue(a > 100 && a < 230);
		// (175, 210) and (160, 225) both lie 15 from the centre (160, 210), so their alphas agree
		// within 8: the fade is circular.
		assertEquals(a, px(img, 160, 225) >>> 24, 8);
		// x 185 and y 231 are outside the selection, so they stay fully transparent.
		assertEquals(0, px(img, 185, 210));
		assertEquals(0, px(img, 160, 231));
	}

	@Test
	public void spoitButtonDraggedShowsAndPicksTheColourAboveTheFinger() {
		AppDriver d = AppDriver.launchPro();
		int unit = d.view().m_fo.toolUnit();
		// Pink is placed one unit above the point where the finger will stop.
		int pink = ToolTest.pink(d, 150, 200 - unit);
		d.tool(UILPTool.TOOL_BRUSH);

		d.draw();
		// Presses the top-right toolbar cell, then drags onto the canvas.
		d.touch(MotionEvent.ACTION_DOWN, d.view().getWidth() - unit / 2, unit / 2);
		d.touch(MotionEvent.ACTION_MOVE, 150, 200);
		// The preview box beside the cursor, from spoitColor.
		assertEquals(pink, d.draw().getPixel(150 + unit + unit / 3, 200 - 2 * unit + unit / 3));
		d.touch(MotionEvent.ACTION_UP, 150, 200);
		// Lifting the finger makes the previewed colour the colour panel's current colour.
		assertEquals(pink, d.view().m_ui.color().currentColor());
	}
}
