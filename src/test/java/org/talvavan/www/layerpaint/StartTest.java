/*
 * Launches the app, checks the title shows 100% zoom and a 480x640 canvas, and checks the bottom
 * bar is painted in the default theme colour and ends at the view's bottom.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartShowsTheCanvasSizeAndTheBottomBar() {
		AppDriver d = AppDriver.launch();
		assertEquals("100% 480x640", d.title());

		// The bottom bar is drawn along the bottom of the view in the theme colour.
		Rect bar = d.view().m_ui.bottom().rect();
		int[] at = new int[2];
		d.view().getLocationInWindow(at);
		Bitmap screen = d.screen();
		// Samples 4 px inside the bar's top-left corner, shifted by the view's window position
		// into screen coordinates.
		int button = screen.getPixel(at[0] + 4, at[1] + bar.top + 4);
		assertEquals(UILP.THEME_DEFAULT, button);
		assertTrue(bar.bottom == d.view().getHeight());
	}
}
