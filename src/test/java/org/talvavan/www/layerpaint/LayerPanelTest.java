package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layer panel from the Java side; taps land where UILPLayer lays out its rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public class LayerPanelTest {
	private AppDriver d;
	private UILPLayer l;
	private int tu, lh;

	/** Fills a black rectangle on the active layer with the tool panel's fill-rect tool, then opens the layers. */
	private void launchWithARectangle() {
		d = AppDriver.launch();
		tu = d.view().m_ui.toolUnit();
		d.bottom(UILPBottom.INDEX_TOOL);
		UILPTool t = d.view().m_ui.tool();
		Rect tr = t.rect();
		d.tap(tr.left + t.width() / 2 - (int) (6.5 * tu) / 2 + 3 * tu + tu / 2, tr.top + tu);
		d.bottom(UILPBottom.INDEX_TOOL);
		d.drag(10, 10, 80, 150, 150, 300);
		d.bottom(UILPBottom.INDEX_LAYER);
		l = d.view().m_ui.layer();
		lh = l.layerHeight();
	}

	private void tap(int x, int y) {
		Rect r = l.rect();
		d.tap(r.left + x, r.top + y);
	}

	/** Row j from the top of the list, right of the visibility column. */
	private void row(int j) {
		tap(2 * tu, l.topPanelHeight() + j * lh + lh / 2);
	}

	/** The buttons below the list: 0 add, 1 delete, 2 raise, 3 lower. */
	private void button(int i) {
		tap(i * tu + tu / 2, l.height() - tu / 2);
	}

	/** The top panel's rows: 1 blend; 2 clipping (left half) and alpha lock (right half). */
	private void control(int rowIndex, int half) {
		tap(half * 2 * tu + tu, rowIndex * tu + tu / 2);
	}

	private int active() {
		return d.engine().nGetActiveLayer();
	}

	/** Whether row j's thumbnail shows the rectangle, at its document point (80, 150) of 480x640. */
	private boolean showsRectangle(int j) {
		Bitmap b = Bitmap.createBitmap(d.view().getWidth(), d.view().getHeight(), Bitmap.Config.ARGB_8888);
		d.view().draw(new Canvas(b));
		int[] ts = d.engine().nGetLayerThumbSize(0);
		float z = Math.min(lh * 1.5f / ts[0] * 0.9f, (float) lh / ts[1] * 0.9f);
		int tw = (int) (ts[0] * z), th = (int) (ts[1] * z);
		Rect r = l.rect();
		int y = r.top + l.topPanelHeight() + j * lh + lh / 2 - th / 2 + 150 * th / 640;
		return Color.red(b.getPixel(r.left + tu + 80 * tw / 480, y)) < 80;
	}

	@Test
	public void rowsShowTheLayersThumbnailsAndATapPicksALayer() {
		launchWithARectangle();
		button(0);
		assertEquals(1, active());
		assertFalse(showsRectangle(0));  // the new layer, on top
		assertTrue(showsRectangle(1));
		row(1);
		assertEquals(0, active());
		row(0);
		assertEquals(1, active());
		row(2);                          // below the last row: nothing
		assertEquals(1, active());
	}

	@Test
	public void blendCyclesAndClippingAndAlphaLockReachTheActiveLayer() {
		launchWithARectangle();
		control(2, 0);                   // the bottom layer cannot clip
		assertFalse(d.engine().nGetLayerClipping(0));
		button(0);
		for (int blend : new int[] { 1, 2, 0 }) {
			control(1, 0);
			assertEquals(blend, d.engine().nGetLayerBlend(1));
		}
		assertEquals(0, d.engine().nGetLayerBlend(0));
		control(2, 0);
		assertTrue(d.engine().nGetLayerClipping(1));
		control(2, 0);
		assertFalse(d.engine().nGetLayerClipping(1));

		// Alpha lock on the empty layer: a stroke leaves it empty.
		control(2, 1);
		assertTrue(d.engine().nGetLayerLockAlpha(1));
		assertFalse(d.engine().nGetLayerLockAlpha(0));
		d.drag(20, 350, 80, 350, 140, 350);
		int[] img = d.image();
		assertEquals(0, img[2 + 350 * img[0] + 80] >>> 24);
	}

	@Test
	public void raiseLowerAndDeleteMoveTheActiveLayer() {
		launchWithARectangle();
		button(0);
		button(3);                       // the empty layer goes below the rectangle
		assertEquals(0, active());
		assertTrue(showsRectangle(0));
		assertFalse(showsRectangle(1));
		button(2);
		assertEquals(1, active());
		assertTrue(showsRectangle(1));

		button(1);                       // deletes the empty layer
		assertEquals(1, d.engine().nGetLayerNum());
		assertTrue(showsRectangle(0));
		button(1);                       // the last layer stays
		assertEquals(1, d.engine().nGetLayerNum());
	}
}
