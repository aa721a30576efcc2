/*
 * Robolectric tests of touch gestures: a pinch zoom, a two-finger pan, and the setting that stops
 * a single finger from painting. The pinch is fed one pointer event at a time, so the title can be
 * checked mid-gesture. d.paintCentre() gives where paint landed, or null when nothing was painted.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	@Test
	public void pinchZoomsWithTheTitleFollowingAndPaintsNothing() {
		AppDriver d = AppDriver.launch();
		float[] a = { 110, 200, 210, 200 };
		d.fingers(MotionEvent.ACTION_DOWN, a[0], a[1]);
		// Puts pointer index 1 into the action bits, so the event reads as the second finger
		// coming down.
		d.fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a);
		d.fingers(MotionEvent.ACTION_MOVE, a);
		d.fingers(MotionEvent.ACTION_MOVE, 85, 200, 235, 200);
		// The title shows the zoom while the fingers are still down.
		assertEquals("150% 480x640", d.title());
		d.fingers(MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		d.fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		d.fingers(MotionEvent.ACTION_UP, 60, 200);
		// The final gap of 260 - 60 = 200 gives 200%.
		assertEquals("200% 480x640", d.title());
		assertEquals(2.0, d.engine().getZoom(), 1e-6);
		// The dab the first finger made before the second came down is taken back.
		assertNull(d.paintCentre());
	}

	@Test
	public void twoFingerDragPansThePicture() {
		AppDriver d = AppDriver.launch();
		d.twoFingers(100, 200, 200, 200, 40, 30, 40, 30);
		assertEquals("100% 480x640", d.title());
		// The picture moved by (40, 30), so a tap at (100, 100) paints document pixel (60, 70).
		d.tap(100, 100);
		float[] c = d.paintCentre();
		assertEquals(60, c[0], 1);
		assertEquals(70, c[1], 1);
	}

	@Test
	public void withSingleTouchDisabledAFingerDoesNotPaintButAStylusAndAPinchWork() {
		// The setting is committed before launch, so the activity reads it at start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("disable_singletouch_checkbox", true).commit();
		AppDriver d = AppDriver.launch();
		d.drag(100, 100, 150, 120, 200, 140);
		// With the setting on, a single finger's drag leaves no paint.
		assertNull(d.paintCentre());

		d.twoFingers(110, 200, 210, 200, -50, 0, 50, 0);
		// Moving the fingers -50 and +50 doubles their 100 gap, so the zoom is 200%.
		assertEquals("200% 480x640", d.title());

		// A stylus touch still paints with the setting on.
		d.touch(MotionEvent.ACTION_DOWN, 150, 150, MotionEvent.TOOL_TYPE_STYLUS);
		d.touch(MotionEvent.ACTION_UP, 150, 150, MotionEvent.TOOL_TYPE_STYLUS);
		assertNotNull(d.paintCentre());
	}
}
