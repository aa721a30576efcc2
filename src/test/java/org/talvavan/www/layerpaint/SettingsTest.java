/*
 * Opens Settings from the menu, unticks the hd_checkbox preference there, and checks that on
 * resume the bottom bar's buttons widen from a seventh to a fifth of the view width.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void aCheckBoxChangedInSettingsTakesEffectWhenLayerPaintResumes() {
		AppDriver d = AppDriver.launch();
		int width = d.view().getWidth();
		assertEquals(width / 7, d.view().m_ui.bottom().buttonWidth());

		d.menu(R.id.menu_settings);
		Intent intent = shadowOf(d.act).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		// The main activity is paused before Settings is built, so the later resume follows the
		// same path as returning from Settings.
		d.controller.pause();
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

		// The user unticks the full bottom bar.
		ListView list = settings.getListView();
		Preference hd = settings.findPreference("hd_checkbox");
		int position = 0;
		while (list.getItemAtPosition(position) != hd) position++;
		list.performItemClick(null, position, position);
		settings.finish();

		d.controller.resume();
		d.idle();
		assertEquals(width / 5, d.view().m_ui.bottom().buttonWidth());
	}
}
