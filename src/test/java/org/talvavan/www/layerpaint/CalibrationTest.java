/*
 * Opens CalibrationActivity from LayerPaint's menu and runs its five-tap calibration, with every
 * tap offset by a fixed amount. It then checks that a later tap in LayerPaint paints where the
 * user aimed. The launch request is kept in m_request so that close() can answer it with
 * RESULT_CANCELED and resume LayerPaint. The second test shows the stored calibration survives a
 * destroy and is dropped once its check box is cleared.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
	private Intent m_request;

	/** Opens the calibration screen from LayerPaint's menu. */
	private CalibrationActivity open(AppDriver d) {
		d.menu(R.id.menu_calibration);
		// The request intent is kept because receiveResult in close() must be given the same
		// request.
		m_request = shadowOf(d.act).getNextStartedActivityForResult().intent;
		assertEquals(CalibrationActivity.class.getName(), m_request.getComponent().getClassName());
		d.controller.pause();
		// Robolectric only records the started intent, so the calibration screen is built here
		// from it while LayerPaint stays paused.
		return Robolectric.buildActivity(CalibrationActivity.class, m_request).setup().get();
	}

	/** Leaves the calibration screen, which sets no result, and returns to LayerPaint. */
	private void close(AppDriver d, CalibrationActivity c) {
		c.finish();
		shadowOf(d.act).receiveResult(m_request, Activity.RESULT_CANCELED, null);
		d.controller.resume();
		d.idle();
	}

	/** Runs a calibration whose five taps all land (dx, dy) away from the crosses. */
	private static void calibrate(CalibrationActivity c, float dx, float dy) {
		c.m_startButton.performClick();
		CalibrationCanvas canvas = c.m_calibrationCanvas;
		int w = canvas.getWidth(), h = canvas.getHeight();
		// In x, y pairs: the centre first, then four points 40 px in from each corner.
		float[] targets = { w / 2f, h / 2f, 40, 40, w - 40, 40, 40, h - 40, w - 40, h - 40 };
		for (int i = 0; i < 10; i += 2) {
			long now = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				// Each tap is a down and an up at the same place, offset by (dx, dy).
				MotionEvent ev = MotionEvent.obtain(now, now, action, targets[i] + dx, targets[i + 1] + dy, 0);
				canvas.dispatchTouchEvent(ev);
				ev.recycle();
			}
		}
	}

	private static float[] dotAt(AppDriver d, int x, int y) {
		d.tap(x, y);
		float[] c = d.paintCentre();
		// Undo removes the dot, so the next measurement starts from an empty picture.
		d.bottom(UILPBottom.INDEX_UNDO);
		return c;
	}

	@Test
	public void aCalibratedTouchLandsWhereTheCrossesWere() {
		AppDriver d = AppDriver.launch();
		CalibrationActivity c = open(d);
		assertFalse(c.m_startButton.isEnabled());
		c.m_enableCheck.performClick();
		assertTrue(c.m_startButton.isEnabled());
		// The pen lands 12 px left of and 8 px below where the user aims.
		calibrate(c, -12, 8);
		assertTrue(c.m_startButton.isEnabled());
		close(d, c);

		// The learned offset of (-12, +8) is reversed, so a tap at (100, 100) paints near (100 +
		// 12, 100 - 8) = (112, 92).
		float[] dot = dotAt(d, 100, 100);
		assertEquals(112, dot[0], 1);
		assertEquals(92, dot[1], 1);
	}

	@Test
	public void theStoredCalibrationAppliesFromTheStartUntilItIsUnticked() {
		AppDriver first = AppDriver.launch();
		CalibrationActivity c = open(first);
		c.m_enableCheck.performClick();
		calibrate(c, -12, 8);
		close(first, c);
		first.controller.pause().stop().destroy();

		AppDriver d = AppDriver.launch();
		assertEquals(112, dotAt(d, 100, 100)[0], 1);

		c = open(d);
		assertTrue(c.m_enableCheck.isChecked());
		c.m_enableCheck.performClick();
		close(d, c);
		float[] dot = dotAt(d, 100, 100);
		// With calibration unticked, the dot lands on the tap itself.
		assertEquals(100, dot[0], 1);
		assertEquals(100, dot[1], 1);
	}
}
