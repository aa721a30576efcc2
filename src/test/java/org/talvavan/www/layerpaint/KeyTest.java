/*
 * Robolectric tests of keys and other non-touch input: back, the Exit menu item, volume-key undo,
 * D-pad centre zoom, trackball panning and the stylus hover cursor. setting turns a boolean
 * preference on before the launch that reads it. key sends a down and an up event to the view and
 * reports whether either was consumed. hoverChange renders the view before and after a stylus
 * hover and measures where the pixels changed.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyTest {
	private static void setting(String key) {
		// commit writes synchronously, so the next launch sees the value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(key, true).commit();
	}

	/** Presses and releases a key on MangaView; true if either half was consumed. */
	private static boolean key(AppDriver d, int code) {
		boolean down = d.view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		boolean up = d.view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		d.idle();
		// A key counts as handled if either its down or its up event was consumed.
		return down || up;
	}

	@Test
	public void backClosesTheOpenPanelThenAsksAndQuits() {
		AppDriver d = AppDriver.launch();
		d.bottom(UILPBottom.INDEX_TOOL);
		assertTrue(d.view().m_ui.panelOpening());
		// The first back only closes the open panel: no dialog appears and the activity keeps
		// running.
		key(d, KeyEvent.KEYCODE_BACK);
		assertFalse(d.view().m_ui.panelOpening());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(d.act.isFinishing());

		key(d, KeyEvent.KEYCODE_BACK);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The second back asks for confirmation, and the positive button finishes the activity.
		assertEquals(d.act.getString(R.string.query_back_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();
		assertTrue(d.act.isFinishing());
	}

	@Test
	public void exitInTheMenuFinishes() {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_exit);
		assertTrue(d.act.isFinishing());
	}

	@Test
	public void volumeKeysUndoAndRedoWhenTheSettingIsOn() {
		setting("volumekey_undo_checkbox");
		AppDriver d = AppDriver.launch();
		d.drag(100, 100, 150, 120);
		// Volume down undoes the stroke and volume up redoes it; both are consumed.
		assertTrue(key(d, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertNull(d.paintCentre());
		assertTrue(key(d, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(d.paintCentre());
	}

	@Test
	public void volumeKeysAreLeftToTheSystemWhenTheSettingIsOff() {
		AppDriver d = AppDriver.launch();
		d.drag(100, 100, 150, 120);
		// With the setting off, the view does not consume the volume keys, so the stroke stays.
		assertFalse(key(d, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(key(d, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(d.paintCentre());
		d.bottom(UILPBottom.INDEX_UNDO);
		assertNull(d.paintCentre());
		// Volume up does not redo the undo made from the bottom bar.
		assertFalse(key(d, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(d.paintCentre());
	}

	@Test
	public void dpadCentreTogglesBetween100PercentAndTheLastZoom() {
		AppDriver d = AppDriver.launch();
		d.twoFingers(110, 200, 210, 200, -50, 0, 50, 0);
		assertEquals("200% 480x640", d.title());
		// Centre switches from 200% to 100%, then back to 200%, remembering the last zoom.
		assertTrue(key(d, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals("100% 480x640", d.title());
		key(d, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("200% 480x640", d.title());
		key(d, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("100% 480x640", d.title());
	}

	@Test
	public void trackballPansThePicture() {
		AppDriver d = AppDriver.launch();
		long now = SystemClock.uptimeMillis();
		// A trackball move of 1 on x and 0 on y.
		MotionEvent ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1f, 0f, 0);
		ev.setSource(InputDevice.SOURCE_TRACKBALL);
		assertTrue(d.view().dispatchTrackballEvent(ev));
		d.idle();
		// The picture moved sideways, so a tap at (100, 100) lands elsewhere on the same row.
		d.tap(100, 100);
		float[] c = d.paintCentre();
		// The tap's row is unchanged, while its x moved more than 10 document pixels.
		assertTrue(Math.abs(c[0] - 100) > 10);
		assertEquals(100, c[1], 1);
	}

	private static Bitmap draw(AppDriver d) {
		Bitmap b = Bitmap.createBitmap(d.view().getWidth(), d.view().getHeight(), Bitmap.Config.ARGB_8888);
		d.view().draw(new Canvas(b));
		return b;
	}

	private static void hover(AppDriver d, int action, float x, float y) {
		// Builds a one-pointer hover event from a stylus; it goes through
		// dispatchGenericMotionEvent because it is not a touch event.
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = x;
		pc.y = y;
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { pp },
				new MotionEvent.PointerCoords[] { pc }, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0);
		d.view().dispatchGenericMotionEvent(ev);
		ev.recycle();
		d.idle();
	}

	/** How far from (x, y) the pixels that the hover changed lie: {count, nearest, farthest}. */
	private static float[] hoverChange(AppDriver d, float x, float y) {
		Bitmap before = draw(d);
		hover(d, MotionEvent.ACTION_HOVER_ENTER, x, y);
		hover(d, MotionEvent.ACTION_HOVER_MOVE, x, y);
		Bitmap after = draw(d);
		// {count, nearest, farthest}; nearest starts at 1e9, so the first changed pixel replaces
		// it.
		float[] r = { 0, 1e9f, 0 };
		for (int py = 0; py < after.getHeight(); py++) {
			for (int px = 0; px < after.getWidth(); px++) {
				if (before.getPixel(px, py) != after.getPixel(px, py)) {
					// Measures from the pixel's centre, hence the + .5.
					float dist = (float) Math.hypot(px + .5 - x, py + .5 - y);
					r[0]++;
					r[1] = Math.min(r[1], dist);
					r[2] = Math.max(r[2], dist);
				}
			}
		}
		return r;
	}

	@Test
	public void stylusHoverDrawsTheBrushCursorWhenTheSettingIsOn() {
		setting("show_brushcursor_checkbox");
		AppDriver d = AppDriver.launch();
		// Half the cursor's brush size at that point is the expected ring radius.
		float radius = d.view().getBrushSizeForCursor(150, 150, MotionEvent.TOOL_TYPE_STYLUS) / 2;
		float[] r = hoverChange(d, 150, 150);
		assertTrue(r[0] > 0);
		// A ring round the pen: nothing changes at its centre or beyond its edge.
		assertTrue(r[1] > radius - 2);
		assertTrue(r[2] < radius + 2);
	}

	@Test
	public void stylusHoverDrawsNothingWhenTheSettingIsOff() {
		AppDriver d = AppDriver.launch();
		// With the setting off, the hover changes no pixels.
		assertEquals(0, hoverChange(d, 150, 150)[0], 0);
	}
}
