package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The colour panel, opened from the bottom bar; taps land where UILPColor lays its parts out. */
@RunWith(RobolectricTestRunner.class)
public class ColorPanelTest {
	private AppDriver d;
	private UILPColor c;
	// The tool unit, the wheel square's side (the panel height), a palette cell and the ring width.
	private int tu, h, m, ring;

	private void open(AppDriver driver) {
		d = driver;
		d.bottom(UILPBottom.INDEX_COLOR);
		c = d.view().m_ui.color();
		tu = d.view().m_ui.toolUnit();
		h = c.height();
		m = (int) (0.75 * tu);
		ring = (int) (0.65 * tu);
	}

	private void tap(int x, int y) {
		Rect r = c.rect();
		d.tap(r.left + x, r.top + y);
	}

	/** The icon column right of the wheel: 0 fore/background swap, 1 add, 2 remove, 3 theme. */
	private void icon(int row) {
		tap(h + tu / 2, row * tu + tu / 2);
	}

	/** Swatch i of the palette grid, at its middle or on its lowest row of pixels. */
	private void swatch(int i, boolean lowest) {
		int n = (c.width() - h - tu) / m, side = m - 2 * (m / 8);
		int top = (i / n) * m + m / 4 + m / 8;
		tap(h + tu + (i % n) * m + m / 2, top + (lowest ? side - 1 : side / 2));
	}

	/** Red: the ring at angle 0 (its right side), then the top-right corner of the SV square. */
	private void pickRed() {
		tap(h - ring / 2, h / 2);
		int gw = (int) ((h - 2 * ring) / Math.sqrt(2.0)), sv = h / 2 - gw / 2;
		tap(sv + gw - 3, sv + 2);
	}

	private int fore() {
		return d.engine().nGetColor();
	}

	private static boolean reddish(int color) {
		return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
	}

	/** The bottom bar's first button, drawn in the theme colour. */
	private int barColour() {
		Bitmap b = Bitmap.createBitmap(d.view().getWidth(), d.view().getHeight(), Bitmap.Config.ARGB_8888);
		d.view().draw(new Canvas(b));
		Rect bar = d.view().m_ui.bottom().rect();
		return b.getPixel(bar.left + 4, bar.top + 4);
	}

	@Test
	public void picksForegroundAndBackgroundEditsThePaletteAndSetsTheTheme() {
		open(AppDriver.launch());
		pickRed();
		int red = fore();
		assertTrue(reddish(red));
		assertEquals(c.currentColor(), red);
		icon(1);                       // palette: black, white, red
		icon(3);
		assertEquals(red, barColour());

		icon(0);                       // red goes to the background, white comes to the front
		assertEquals(0xFFFFFFFF, fore());
		swatch(0, false);
		assertEquals(0xFF000000, fore());
		icon(2);                       // removes the picked black: white, red
		swatch(0, false);
		assertEquals(0xFFFFFFFF, fore());
		swatch(1, false);
		assertEquals(red, fore());
		swatch(0, false);

		// A gradient runs from the foreground (white) to the background (red).
		d.bottom(UILPBottom.INDEX_TOOL);
		UILPTool t = d.view().m_ui.tool();
		Rect tr = t.rect();
		d.tap(tr.left + t.width() / 2 - (int) (6.5 * tu) / 2 + 3 * tu + tu / 2, tr.top + tu / 2 + tu + tu / 2);
		d.drag(20, 100, 70, 100, 120, 100);
		int[] img = d.image();
		assertEquals(0xFFFFFFFF, img[2 + 100 * img[0] + 10]);
		assertTrue(reddish(img[2 + 100 * img[0] + 150]));
	}

	@Test
	public void paletteAndThemeComeBackAtTheNextLaunch() {
		open(AppDriver.launch());
		pickRed();
		int red = fore();
		icon(1);
		icon(3);
		d.controller.pause().stop().destroy();

		open(AppDriver.launch());
		assertEquals(red, barColour());
		assertEquals(0xFF000000, fore());
		swatch(2, false);
		assertEquals(red, fore());
	}

	@Test
	public void aTapOnASwatchsLowerPartPicksThatSwatch() {
		open(AppDriver.launch());
		pickRed();
		for (int i = 0; i < 4; i++) icon(1);  // black, white, then red in the rest of row 1 and in row 2
		swatch(1, true);
		assertEquals(0xFFFFFFFF, fore());
		swatch(0, true);
		assertEquals(0xFF000000, fore());
	}

	@Test
	public void hueKeepsTheShadeRemoveNeedsAPickAndANearWhiteThemeFallsBackToTheDefault() {
		open(AppDriver.launch());
		pickRed();
		// The ring's left side is cyan; the marker keeps its place in the SV square.
		tap(ring / 2, h / 2);
		int cyan = fore();
		assertTrue(Color.red(cyan) < 60 && Color.green(cyan) > 200 && Color.blue(cyan) > 200);

		icon(1);
		icon(3);
		assertEquals(cyan, barColour());
		icon(2);                       // removes the added cyan
		icon(2);                       // nothing is picked now: white stays
		swatch(1, false);
		assertEquals(0xFFFFFFFF, fore());
		swatch(2, false);              // past the end: nothing is picked
		assertEquals(0xFFFFFFFF, fore());
		icon(3);
		assertEquals(UILP.THEME_DEFAULT, barColour());
	}
}
