package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The spoit, move, bucket and gradient tools, picked on the tool panel. */
@RunWith(RobolectricTestRunner.class)
public class ToolTest {
	/** Document pixel x, y of the image Save PNG writes. */
	static int px(int[] img, int x, int y) {
		return img[2 + y * img[0] + x];
	}

	/** A black square from x, y to x + 39, y + 39, drawn with the filled-rectangle tool. */
	static void square(AppDriver d, int x, int y) {
		d.tool(UILPTool.TOOL_RECT);
		d.drag(x, y, x + 39, y + 39);
	}

	/** A red foreground, picked on the colour panel's saturation-value square at its first hue. */
	static void red(AppDriver d) {
		d.bottom(UILPBottom.INDEX_COLOR);
		Rect r = d.view().m_ui.color().rect();
		d.tap(r.left + r.height() * 2 / 3, r.top + r.height() / 3);
		d.bottom(UILPBottom.INDEX_COLOR);
	}

	/** A pink that the gradient from red to white makes at document x, y. */
	static int pink(AppDriver d, int x, int y) {
		red(d);
		d.tool(UILPTool.TOOL_GRAD);
		d.drag(0, 200, 300, 200);
		int c = px(d.image(), x, y);
		assertTrue(Integer.toHexString(c), (c >> 16 & 0xff) > (c & 0xff) + 40 && c != d.engine().nGetColor());
		return c;
	}

	@Test
	public void gradientRunsFromForegroundToBackgroundAlongTheDrag() {
		AppDriver d = AppDriver.launch();
		d.tool(UILPTool.TOOL_GRAD);
		d.drag(0, 200, 150, 200, 300, 200);
		int[] img = d.image();
		assertEquals(0xFF000000, px(img, 0, 100));
		assertEquals(0xFFFFFFFF, px(img, 310, 300));
		int last = -1;
		for (int x = 0; x < 320; x += 20) {
			int c = px(img, x, 500);
			assertTrue(c >>> 24 == 255 && (c & 0xff) == (c >> 16 & 0xff) && (c & 0xff) >= last);
			last = c & 0xff;
		}
		assertEquals(128, px(img, 150, 300) & 0xff, 2);
	}

	@Test
	public void spoitTakesTheColourUnderTheTouchAsForegroundAndTheColourPanelShowsIt() {
		AppDriver d = AppDriver.launch();
		int pink = pink(d, 150, 250);
		d.tool(UILPTool.TOOL_SPOIT);
		d.tap(150, 250);
		assertEquals(pink, d.view().m_ui.color().currentColor());
	}

	@Test
	public void moveDragsTheLayerOrTheSelectedPixels() {
		AppDriver d = AppDriver.launch();
		square(d, 40, 100);
		d.tool(UILPTool.TOOL_MOVE);
		d.drag(60, 120, 110, 150);
		int[] img = d.image();
		assertEquals(0, px(img, 45, 105));
		assertEquals(0xFF000000, px(img, 90, 130));
		assertEquals(0xFF000000, px(img, 129, 169));

		// Only the selected left half moves up.
		d.tool(UILPTool.TOOL_SELECT);
		d.drag(90, 130, 109, 169);
		d.tool(UILPTool.TOOL_MOVE);
		d.drag(100, 150, 100, 90);
		img = d.image();
		assertEquals(0, px(img, 100, 150));
		assertEquals(0xFF000000, px(img, 100, 80));
		assertEquals(0xFF000000, px(img, 120, 150));
	}

	@Test
	public void bucketFillsTheTouchedColoursContiguousArea() {
		AppDriver d = AppDriver.launch();
		square(d, 40, 100);
		square(d, 200, 100);
		// White from the unpainted (white) canvas, then into the left square.
		d.tool(UILPTool.TOOL_SPOIT);
		d.tap(150, 300);
		d.tool(UILPTool.TOOL_BUCKET);
		d.tap(60, 120);
		int[] img = d.image();
		assertEquals(0xFFFFFFFF, px(img, 40, 100));
		assertEquals(0xFFFFFFFF, px(img, 79, 139));
		assertEquals(0xFF000000, px(img, 220, 120));
		assertEquals(0, px(img, 80, 120));
	}
}
