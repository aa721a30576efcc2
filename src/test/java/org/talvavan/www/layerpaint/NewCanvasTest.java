/*
 * Opens New from the menu and checks that the size boxes start at 480x640. It then takes the width
 * from the combo box's preset list and types the height, confirms the dialog and reads the new
 * canvas size from the activity title.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewCanvasTest {
	@Test
	public void newDialogMakesACanvasOfTheTypedAndPickedSize() {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_new);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberComboBox width = (NumberComboBox) dialog.findViewById(R.id.width_combo_box);
		NumberComboBox height = (NumberComboBox) dialog.findViewById(R.id.height_combo_box);
		assertEquals(480, width.getValue());
		assertEquals(640, height.getValue());

		// Width from the preset list, height typed.
		width.findViewById(R.id.number_combo_expand_button).performClick();
		// Idling lets the preset list dialog show, so it becomes the latest alert dialog that the
		// next line reads.
		d.idle();
		ListView presets = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The position is looked up in NumberComboBox.PRESETS, so the click follows that array's
		// order.
		int position = java.util.Arrays.asList(NumberComboBox.PRESETS).indexOf("800");
		presets.performItemClick(presets.getChildAt(position), position, position);
		d.idle();
		((EditText) height.findViewById(R.id.number_combo_edit)).setText("600");

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();
		// The title is the zoom percentage followed by width x height.
		assertEquals("100% 800x600", d.title());
	}
}
