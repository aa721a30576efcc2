/*
 * Checks what LayerPaint does with the user's work across a restart, through the activity's
 * private preferences and the files under PsdFileTest.folder(). Pausing with unsaved strokes
 * writes tmp/auto_saved.psd and sets the tmp_saved and last_path keys. A start with nothing
 * unsaved reopens the last saved PSD. A set last_launch_fail key makes the next start show an
 * error once and begin a blank picture. AppDriver.restart() pauses, stops and destroys the
 * activity before launching again.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutosaveTest {
	/**
	 * These are the activity's own preferences from getPreferences, not the default ones the
	 * settings screen writes, so the keys checked here live apart from the settings.
	 */
	static SharedPreferences prefs(AppDriver d) {
		return d.act.getPreferences(Activity.MODE_PRIVATE);
	}

	@Test
	public void leavingWithUnsavedWorkAutosavesItAndTheNextStartReopensIt() {
		AppDriver d = AppDriver.launch();
		// Saving first gives the document a path. The drag that follows is the unsaved work that
		// the pause must keep.
		d.menu(R.id.menu_save_psd);
		String path = d.view().getCurrentPath();
		d.drag(20, 100, 200, 100);
		int[] image = d.image();

		d.controller.pause();
		File auto = new File(PsdFileTest.folder(), "tmp/auto_saved.psd");
		assertTrue(auto.exists());
		assertTrue(prefs(d).getBoolean("tmp_saved", false));
		assertEquals(path, prefs(d).getString("last_path", null));

		d = d.restart();
		assertArrayEquals(image, d.image());
		assertEquals(path, d.view().getCurrentPath());
		assertEquals("The last picture was reopened.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNothingUnsavedTheNextStartReopensTheLastSavedPsd() {
		AppDriver d = AppDriver.launch();
		// Resizing to 240x320 makes the title after the restart tell the reopened document apart
		// from the 480x640 one a fresh start makes.
		d.engine().onResizeCanvas(240, 320);
		d.drag(20, 100, 200, 100);
		d.menu(R.id.menu_save_psd);
		String path = d.view().getCurrentPath();
		int[] image = d.image();

		d = d.restart();
		assertFalse(new File(PsdFileTest.folder(), "tmp/auto_saved.psd").exists());
		assertEquals("100% 240x320", d.title());
		assertEquals(path, d.view().getCurrentPath());
		assertArrayEquals(image, d.image());
	}

	@Test
	public void aStartThatDiedWhileReopeningShowsTheErrorOnceAndTheNextStartsClean() {
		AppDriver d = AppDriver.launch();
		d.drag(20, 100, 200, 100);
		d.menu(R.id.menu_save_psd);
		d.controller.pause().stop().destroy();
		// What a start that died inside the reopening leaves.
		prefs(d).edit().putBoolean("last_launch_fail", true).commit();

		d = AppDriver.launch();
		assertEquals("The last picture could not be opened, so a new one was started. (#1)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("100% 480x640", d.title());
		assertNull(d.view().getCurrentPath());
		// 2 + 100 * 480 + 100 is pixel (100, 100) of the 480 px wide image. The earlier stroke
		// along y = 100 from x 20 to 200 covered it, so 0 shows the stroke is gone.
		assertEquals(0, d.image()[2 + 100 * 480 + 100]);

		int shown = ShadowDialog.getShownDialogs().size();
		d = d.restart();
		// An unchanged dialog count shows the error is not shown again on the next start.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals(0, d.image()[2 + 100 * 480 + 100]);
	}
}
