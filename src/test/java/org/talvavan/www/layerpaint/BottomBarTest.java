/*
 * Checks the five-button bottom bar that LayerPaint shows when the hd_checkbox preference is off.
 * Each button is a fifth of the view's width. Undo lights up after a stroke and dims once used.
 * The colour, option and tool panels replace one another while the layer panel stays open beside
 * them. bright() draws the view to a bitmap and counts bluish pixels in one button slot.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {
	/** Whether button slot i of the bar shows its icon at full strength: the blue placeholder. */
	private static boolean bright(AppDriver d, int i) {
		Bitmap b = Bitmap.createBitmap(d.view().getWidth(), d.view().getHeight(), Bitmap.Config.ARGB_8888);
		d.view().draw(new Canvas(b));
		UILPBottom bar = d.view().m_ui.bottom();
		Rect r = bar.rect();
		int blue = 0;
		for (int y = r.top; y < r.bottom; y++) {
			for (int x = r.left + i * bar.buttonWidth(); x < r.left + (i + 1) * bar.buttonWidth(); x++) {
				int c = b.getPixel(x, y);
				// A pixel counts when its blue channel exceeds red by more than 40. More than 20
				// such pixels in the slot mean the icon is drawn at full strength.
				if (Color.blue(c) > Color.red(c) + 40) blue++;
			}
		}
		return blue > 20;
	}

	private static int alphaAt(AppDriver d, int x, int y) {
		int[] img = d.image();
		return img[2 + y * img[0] + x] >>> 24;
	}

	@Test
	public void withoutHdTheFiveButtonBarUndoesAndOpensThePanels() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("hd_checkbox", false).commit();
		AppDriver d = AppDriver.launch();
		UILPBottom bar = d.view().m_ui.bottom();
		assertEquals(d.view().getWidth() / 5, bar.buttonWidth());
		d.drag(40, 100, 90, 100, 140, 100);
		assertTrue(bright(d, UILPBottom.INDEX2_UNDO));
		d.bottom(UILPBottom.INDEX2_UNDO);
		// (90, 100) lies on the undone stroke, so its alpha drops to 0.
		assertEquals(0, alphaAt(d, 90, 100));
		assertFalse(bright(d, UILPBottom.INDEX2_UNDO));

		// Colour, options and tools take turns; the layers stay open beside them.
		d.bottom(UILPBottom.INDEX2_COLOR);
		d.bottom(UILPBottom.INDEX2_LAYER);
		assertTrue(bar.colorVisible() && bar.layerVisible());
		d.bottom(UILPBottom.INDEX2_OPTION);
		assertTrue(bar.optionVisible() && bar.layerVisible());
		assertFalse(bar.colorVisible());
		d.bottom(UILPBottom.INDEX2_TOOL);
		assertTrue(bar.toolVisible() && bar.layerVisible());
		assertFalse(bar.optionVisible());
		// A second tap on tool and on layer closes each, so no panel is left opening.
		d.bottom(UILPBottom.INDEX2_TOOL);
		d.bottom(UILPBottom.INDEX2_LAYER);
		assertFalse(d.view().m_ui.panelOpening());
	}
}
