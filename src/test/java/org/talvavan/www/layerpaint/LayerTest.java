/*
 * Drives the layer panel and the Layer menu through AppDriver taps and menu picks. Tap points come
 * from UILPLayer's own layout (top panel height, row height, tool unit), offset by the panel's
 * on-screen rect. Each test presses the bottom bar's layer button before tapping the panel,
 * because panel() reads that panel's rect. Results are read back from the engine: layer count,
 * active layer and the alpha of pixels in its composite image.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layer panel (from the bottom bar's layer button) and the Layer menu's Merge down. */
@RunWith(RobolectricTestRunner.class)
public class LayerTest {
	/** Taps the open layer panel at x, y of UILPLayer's own layout. */
	private static void panel(AppDriver d, int x, int y) {
		Rect r = d.view().m_ui.layer().rect();
		d.tap(r.left + x, r.top + y);
	}

	private static int unit(AppDriver d) {
		return d.view().m_ui.toolUnit();
	}

	/** The middle of the list's row from the top (the top row is the highest layer). */
	private static int row(AppDriver d, int fromTop) {
		UILPLayer layer = d.view().m_ui.layer();
		// Rows count from the top and the top row is the highest layer, so with two layers row 0
		// is layer 1 and row 1 is layer 0; say topPanelHeight is 60 and layerHeight is 40, then
		// row 1's middle is 60 + 40 + 20 = 120.
		return layer.topPanelHeight() + layer.layerHeight() * fromTop + layer.layerHeight() / 2;
	}

	/** The buttons under the list: 0 add, 1 delete, 2 raise, 3 lower. */
	private static void button(AppDriver d, int index) {
		// The buttons are one tool unit wide in a strip at the panel's bottom edge, so index 2 is
		// tapped 2.5 units from the left and half a unit above the bottom.
		panel(d, unit(d) * index + unit(d) / 2, d.view().m_ui.layer().height() - unit(d) / 2);
	}

	/** Opens Layer, then picks Merge down, as the user does; says whether the menu offered it. */
	private static boolean mergeDown(AppDriver d) {
		d.menu(R.id.menu_layer);
		// The enabled flag is read between opening the submenu and picking, so it records whether
		// Merge down was offered. The pick is sent either way, so a test also sees that a disabled
		// item leaves the layers alone.
		boolean offered = d.act.m_menu.findItem(R.id.menu_layer_mergedown).isEnabled();
		d.menu(R.id.menu_layer_mergedown);
		return offered;
	}

	@Test
	public void addHideFadeAndMergeDown() {
		AppDriver d = AppDriver.launch();
		d.drag(40, 100, 140, 100);
		// With a single layer there is nothing below the active one.
		assertFalse(mergeDown(d));

		d.bottom(UILPBottom.INDEX_LAYER);
		button(d, 0);
		assertEquals(2, d.engine().nGetLayerNum());
		d.drag(90, 60, 90, 140);
		// Taps the top panel's first row at 40% of the panel's width; the asserts below read this
		// back as about half opacity (alpha 127) on the new layer's stroke.
		panel(d, (int) (d.view().m_ui.layer().width() * 0.8f / 2), unit(d) / 2);
		// Half a unit from the left is the visibility column, and row 1 is layer 0, so this hides
		// the bottom layer and its stroke at (50, 100) drops out of the composite.
		panel(d, unit(d) / 2, row(d, 1));
		int[] image = d.image();
		assertEquals(0, AppDriver.alpha(image, 50, 100));
		assertEquals(127, AppDriver.alpha(image, 90, 70), 2);

		// The same tap shows layer 0 again before the merge.
		panel(d, unit(d) / 2, row(d, 1));
		d.bottom(UILPBottom.INDEX_LAYER);
		assertTrue(mergeDown(d));
		assertEquals(1, d.engine().nGetLayerNum());
		image = d.image();
		// After the merge only one layer is left: the old bottom stroke is opaque, the upper
		// stroke keeps its half alpha where it stood alone, and at (90, 100), where the two cross,
		// the pixel is opaque black.
		assertEquals(255, AppDriver.alpha(image, 50, 100));
		assertEquals(127, AppDriver.alpha(image, 90, 70), 2);
		assertEquals(0xFF000000, AppDriver.pixel(image, 90, 100));
	}

	@Test
	public void mergeDownIsOfferedOnlyWithALayerBelowTheActiveOne() {
		AppDriver d = AppDriver.launch();
		d.bottom(UILPBottom.INDEX_LAYER);
		button(d, 0);
		// Two units in is clear of the visibility column, so this selects row 1, the bottom layer.
		panel(d, unit(d) * 2, row(d, 1));
		assertEquals(0, d.engine().nGetActiveLayer());
		// Nothing lies below layer 0, so the item is disabled and both layers remain.
		assertFalse(mergeDown(d));
		assertEquals(2, d.engine().nGetLayerNum());

		// Row 0 is layer 1, which has layer 0 under it.
		panel(d, unit(d) * 2, row(d, 0));
		assertTrue(mergeDown(d));
		assertEquals(1, d.engine().nGetLayerNum());
	}

	@Test
	public void undoTakesBackAnAddedLayerAndRedoBringsItWithItsStroke() {
		AppDriver d = AppDriver.launch();
		d.bottom(UILPBottom.INDEX_LAYER);
		button(d, 0);
		d.drag(40, 100, 140, 100);
		// The added layer and the stroke are two steps, so it takes two undos to get back to one
		// empty layer; two redos then restore both, with the new layer active.
		d.bottom(UILPBottom.INDEX_UNDO);
		d.bottom(UILPBottom.INDEX_UNDO);
		assertEquals(1, d.engine().nGetLayerNum());
		assertEquals(0, AppDriver.alpha(d.image(), 90, 100));

		d.bottom(UILPBottom.INDEX_REDO);
		d.bottom(UILPBottom.INDEX_REDO);
		assertEquals(2, d.engine().nGetLayerNum());
		assertEquals(1, d.engine().nGetActiveLayer());
		assertEquals(255, AppDriver.alpha(d.image(), 90, 100));
	}

	@Test
	public void alphaLockKeepsTheLayersAlphaUnderBrushAndEraser() {
		AppDriver d = AppDriver.launch();
		d.drag(40, 100, 140, 100);
		d.bottom(UILPBottom.INDEX_LAYER);
		// Three units across and two and a half down is the right half of the top panel's third
		// row; the asserts show it turns on alpha lock for layer 0.
		panel(d, unit(d) * 3, unit(d) * 2 + unit(d) / 2);
		d.bottom(UILPBottom.INDEX_LAYER);

		d.drag(90, 60, 90, 140);
		d.tool(UILPTool.TOOL_ERASER);
		d.drag(120, 60, 120, 140);
		int[] image = d.image();
		// Under alpha lock the brush adds nothing over empty pixels at (90, 70). The eraser
		// removes nothing at (120, 100), and the untouched stroke at (50, 100) stays opaque.
		assertEquals(0, AppDriver.alpha(image, 90, 70));
		assertEquals(255, AppDriver.alpha(image, 120, 100));
		assertEquals(255, AppDriver.alpha(image, 50, 100));
	}
}
