package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The select tool and the select bar's cut, copy, paste and transform, and the menu's Crop. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
	static final int EDIT = FloatingOverlay.SELECT_EDIT;

	/** Alpha of document pixel x, y in the image Save PNG writes. */
	static int alpha(int[] img, int x, int y) {
		return img[2 + y * img[0] + x] >>> 24;
	}

	/** Where the view shows the dashes of a hairline along y - 1/2, from x0 to x1. */
	static String dashes(Bitmap b, int y, int x0, int x1) {
		StringBuilder s = new StringBuilder();
		for (int x = x0; x < x1; x++) {
			s.append(Math.min(b.getPixel(x, y - 1) & 0xff, b.getPixel(x, y) & 0xff) < 0x90 ? '-' : ' ');
		}
		return s.toString();
	}

	/** Whether the Canvas submenu, as it opens, offers Crop. */
	static boolean cropOffered(AppDriver d) {
		d.menu(R.id.menu_canvas);
		return d.act.m_menu.findItem(R.id.menu_canvas_crop).isEnabled();
	}

	/** Pro mode with the canvas filled by the bucket and the select tool picked. */
	static AppDriver filledInSelectMode() {
		AppDriver d = AppDriver.launchPro();
		d.tool(UILPTool.TOOL_BUCKET);
		d.tap(200, 200);
		d.tool(UILPTool.TOOL_SELECT);
		return d;
	}

	@Test
	public void aDraggedRectangleSelectsWithMarchingAntsEnablesCropAndCropsToIt() {
		AppDriver d = AppDriver.launch();
		assertFalse(cropOffered(d));
		d.tool(UILPTool.TOOL_SELECT);
		d.drag(50, 60, 100, 100, 149, 139);
		String ants = dashes(d.draw(), 60, 50, 150);
		assertTrue(ants, ants.chars().filter(c -> c == '-').count() > 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotEquals(ants, dashes(d.draw(), 60, 50, 150));

		// A tap clears the selection; a new one is cropped to.
		d.tap(200, 200);
		assertFalse(cropOffered(d));
		d.drag(50, 60, 149, 139);
		assertTrue(cropOffered(d));
		d.menu(R.id.menu_canvas_crop);
		assertEquals("100% 100x80", d.title());
		assertEquals(100, d.image()[0]);
		assertEquals(80, d.image()[1]);
	}

	@Test
	public void cutLeavesAHoleAndPasteBringsItBackOnANewLayer() {
		AppDriver d = filledInSelectMode();
		d.drag(50, 60, 149, 139);
		d.floating(EDIT, 0);
		int[] img = d.image();
		assertEquals(0, alpha(img, 100, 100));
		assertEquals(255, alpha(img, 150, 100));
		assertEquals(255, alpha(img, 100, 140));
		d.floating(EDIT, 2);
		assertEquals(2, d.engine().nGetLayerNum());
		assertEquals(255, alpha(d.image(), 100, 100));
	}

	@Test
	public void copyKeepsTheLayerAndPastePutsTheCopyInItsPlace() {
		AppDriver d = filledInSelectMode();
		d.drag(50, 60, 149, 139);
		d.floating(EDIT, 1);
		assertEquals(255, alpha(d.image(), 100, 100));
		d.menu(R.id.menu_layer_clear);
		d.floating(EDIT, 2);
		int[] img = d.image();
		assertEquals(2, d.engine().nGetLayerNum());
		assertEquals(255, alpha(img, 50, 60));
		assertEquals(255, alpha(img, 149, 139));
		assertEquals(0, alpha(img, 150, 100));
		assertEquals(0, alpha(img, 100, 59));
	}

	@Test
	public void transformMovesOrScalesTheLiftedPixelsUntilOkOrCancel() {
		AppDriver d = AppDriver.launchPro();
		ToolTest.square(d, 40, 100);
		d.tool(UILPTool.TOOL_SELECT);
		d.drag(40, 100, 79, 139);
		FloatingOverlay fo = d.view().m_fo;
		int unit = fo.toolUnit();
		float okX = fo.mToolX + EDIT * unit + unit, okY = fo.mToolY + unit * 1.5f;

		// Lifted and moved 100 px right from inside, then put down with OK.
		d.floating(EDIT, 3);
		d.drag(60, 120, 110, 120, 160, 120);
		d.draw();
		d.tap(okX, okY);
		assertFalse(d.engine().selectTransforming());
		int[] img = d.image();
		assertEquals(0, alpha(img, 60, 120));
		assertEquals(255, alpha(img, 140, 100));
		assertEquals(255, alpha(img, 179, 139));
		assertEquals(0, alpha(img, 180, 120));

		// The bottom-right corner dragged 40 px further scales it; Cancel puts it back.
		d.floating(EDIT, 3);
		d.drag(180, 140, 220, 180);
		assertEquals(255, alpha(d.image(), 145, 105));
		assertEquals(255, alpha(d.image(), 215, 175));
		d.draw();
		d.tap(okX, okY + unit);
		assertFalse(d.engine().selectTransforming());
		assertTrue(Arrays.equals(img, d.image()));
	}
}
