/*
 * Sends MangaView a stylus ACTION_HOVER_EXIT with button bits set and checks the dialog the engine
 * opens. The primary button brings up BrushDialog, a list of seven brushes with distinct previews,
 * and a pick sets the brush for the next stroke. The secondary button brings up
 * BrushPropertyDialog, whose size and opacity bars change the next stroke. AppDriver.dialog shows
 * each dialog in a device's order and returns it.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialogs that the engine opens when a stylus leaves hover with a button held. */
@RunWith(RobolectricTestRunner.class)
public class BrushDialogTest {
	/** The stylus leaves hover over the canvas with buttons held. */
	private static void stylusLeaves(AppDriver d, int buttons) {
		// The stylus tool type, the button-state argument and SOURCE_STYLUS together mark the
		// event as a stylus leaving hover. The pointer id stays at its default of 0.
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = 100;
		pc.y = 200;
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_EXIT, 1,
				new MotionEvent.PointerProperties[] { pp }, new MotionEvent.PointerCoords[] { pc },
				0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0);
		// Hover events reach a view through dispatchGenericMotionEvent, not dispatchTouchEvent.
		d.view().dispatchGenericMotionEvent(ev);
		ev.recycle();
	}

	@Test
	public void thePrimaryButtonListsTheSevenBrushesAndAPickReachesTheEngine() {
		AppDriver d = AppDriver.launch();
		// A line along y = 100 from x 40 to 140 gives the eraser something to remove later.
		d.drag(40, 100, 140, 100);
		BrushDialog dialog = (BrushDialog) d.dialog(LayerPaint.BRUSH_DIALOG,
				() -> stylusLeaves(d, MotionEvent.BUTTON_STYLUS_PRIMARY));
		ListView list = (ListView) dialog.findViewById(R.id.brush_dialog_listview);
		ListAdapter rows = list.getAdapter();
		int[] labels = { R.string.brush_label_1, R.string.brush_label_2, R.string.brush_label_3,
				R.string.brush_label_4, R.string.brush_label_5, R.string.brush_label_6, R.string.brush_label_7 };
		assertEquals(labels.length, rows.getCount());
		Set<Integer> colors = new HashSet<>();
		for (int i = 0; i < labels.length; i++) {
			View row = rows.getView(i, null, list);
			assertEquals(d.act.getString(labels[i]), ((TextView) row.findViewById(R.id.brush_preview_text)).getText().toString());
			// Pixel (0, 0) of each preview bitmap goes into a set. A set of seven values shows
			// that no two previews share that colour.
			colors.add(((BitmapDrawable) ((ImageView) row.findViewById(R.id.brush_preview_img)).getDrawable()).getBitmap().getPixel(0, 0));
		}
		assertEquals("no two previews alike", labels.length, colors.size());

		// The eraser, the last row: the next stroke erases.
		list.performItemClick(rows.getView(6, null, list), 6, 6);
		assertFalse(dialog.isShowing());
		// The vertical eraser stroke crosses the line at x 90, which becomes transparent. The line
		// at x 50 is untouched and keeps alpha 255.
		d.drag(90, 70, 90, 130);
		assertEquals(0, AppDriver.alpha(d.image(), 90, 100));
		assertEquals(255, AppDriver.alpha(d.image(), 50, 100));
	}

	@Test
	public void theSecondaryButtonsPropertyDialogAppliesSizeAndOpacity() {
		AppDriver d = AppDriver.launch();
		BrushPropertyDialog dialog = (BrushPropertyDialog) d.dialog(LayerPaint.BRUSH_PROP_DIALOG,
				() -> stylusLeaves(d, MotionEvent.BUTTON_STYLUS_SECONDARY));
		TableLayout table = (TableLayout) dialog.findViewById(R.id.brush_property_table);
		assertEquals(2, table.getChildCount());
		TableRow size = (TableRow) table.getChildAt(0), opacity = (TableRow) table.getChildAt(1);
		assertEquals(d.act.getString(R.string.brush_thickness_label), ((TextView) size.getChildAt(0)).getText().toString());
		// Before any change, the dialog shows a size of 8 and an opacity of 100.
		assertEquals(8, ((SeekBar) size.getChildAt(1)).getProgress());
		assertEquals(100, ((SeekBar) opacity.getChildAt(1)).getProgress());

		((SeekBar) size.getChildAt(1)).setProgress(40);
		((SeekBar) opacity.getChildAt(1)).setProgress(50);
		((Button) dialog.findViewById(R.id.apply_button)).performClick();
		assertFalse(dialog.isShowing());

		// A 40 px stroke at half opacity.
		d.drag(40, 200, 140, 200);
		int[] image = d.image();
		// Opacity 50 gives an alpha of about 128 of 255, and the delta of 2 absorbs rounding. A 40
		// px stroke along y = 200 reaches about 20 px to each side, so y 215 is painted and y 225
		// is not.
		assertEquals(128, AppDriver.alpha(image, 90, 200), 2);
		assertEquals(128, AppDriver.alpha(image, 90, 215), 2);
		assertEquals(0, AppDriver.alpha(image, 90, 225));
	}
}
