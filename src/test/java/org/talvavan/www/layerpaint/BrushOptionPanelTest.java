package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The brush option panel; taps land where UILPOption lays out its sliders, list and buttons. */
@RunWith(RobolectricTestRunner.class)
public class BrushOptionPanelTest {
	private AppDriver d;
	private UILPOption o;
	// The tool unit, a list row's height, the list's left edge and its height, and its scroll offset.
	private int tu, lh, listX, listH, ofs;

	private void open(AppDriver driver) {
		d = driver;
		d.bottom(UILPBottom.INDEX_OPTION);
		o = d.view().m_ui.option();
		tu = d.view().m_ui.toolUnit();
		lh = o.brushListHeight();
		listX = o.width() - tu * 4;
		listH = o.height() - tu;
		ofs = 0;
	}

	private void tap(int x, int y) {
		Rect r = o.rect();
		d.tap(r.left + x, r.top + y);
	}

	/** Slider 0 (width) or 1 (opacity), at a fraction of its length. */
	private void slider(int which, float f) {
		int w = (int) (tu * 3.5);
		tap((o.width() - tu * 4) / 2 - w / 2 + (int) (f * w), which == 0 ? tu / 2 + tu / 2 : 2 * tu + tu / 2);
	}

	private void row(int i) {
		tap(listX + lh, ofs + i * lh + lh / 2);
	}

	/** The properties icon at the right end of row i, left of the scroll bar. */
	private void properties(int i) {
		tap(listX + tu * 4 - UILPOption.SCR_M - lh / 2, ofs + i * lh + lh / 2);
	}

	/** The buttons below the list: 0 add, 1 remove, 2 up, 3 down. */
	private void button(int i) {
		tap(listX + i * tu + tu / 2, o.height() - tu / 2);
	}

	/** Drags the list up as far as it goes. */
	private void scrollToEnd() {
		Rect r = o.rect();
		d.drag(r.left + listX + lh, r.top + listH - 10, r.left + listX + lh, r.top + listH / 2, r.left + listX + lh, r.top + 5);
		ofs = -(o.currentBrushNum() * lh - listH);
	}

	private void choose(int item) {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		items.performItemClick(items.getChildAt(item), item, item);
		d.idle();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();
	}

	private static int alpha(int[] img, int x, int y) {
		return img[2 + y * img[0] + x] >>> 24;
	}

	@Test
	public void slidersAndListRowsSetTheBrushThatPaints() {
		open(AppDriver.launch());
		slider(0, 0.8f);               // the log scale gives a width of about 40
		slider(1, 0.5f);
		d.drag(40, 100, 90, 100, 140, 100);
		int[] img = d.image();
		int thick = 0;
		for (int y = 50; y < 150; y++) if (alpha(img, 90, y) > 0) thick++;
		assertTrue("width " + thick, thick >= 37 && thick <= 44);
		assertEquals(128, alpha(img, 90, 100), 3);

		row(3);                        // the brush list's eraser
		d.drag(90, 40, 90, 100, 90, 160);
		assertEquals(0, alpha(d.image(), 90, 100));
	}

	@Test
	public void addsThroughTheChooserReordersAndRemovesAfterConfirming() {
		open(AppDriver.launch());
		List<BrushProperty> list = o.currentBrushList();
		BrushProperty top = list.get(0);
		button(2);                     // the top row cannot go up
		assertSame(top, list.get(0));
		button(0);
		choose(2);                     // pen, air, watercolour, edge, eraser
		assertEquals(8, list.size());
		assertEquals(7, o.currentBrushIndex());
		assertEquals(BrushProperty.WC, o.currentBrush().mType);

		button(2);                     // up: the watercolour stays picked
		assertEquals(6, o.currentBrushIndex());
		assertEquals(BrushProperty.WC, list.get(6).mType);
		assertEquals(BrushProperty.EDGE, list.get(7).mType);
		button(3);
		assertEquals(BrushProperty.WC, list.get(7).mType);

		button(1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith(d.act.getString(R.string.brush_label_5)));
		confirm();
		assertEquals(7, list.size());
		assertEquals(6, o.currentBrushIndex());
		assertEquals(BrushProperty.EDGE, o.currentBrush().mType);
	}

	@Test
	public void eachTypesPropertyDialogWritesItsValuesBackOnOk() {
		open(AppDriver.launch());
		properties(1);                 // only the picked row opens its properties
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// row, title, the minimum radius bar and the name field
		int[][] types = {
			{ 0, R.string.brush_label_1, R.id.seekBarPenMinR, R.id.editTextPenName },
			{ 3, R.string.brush_label_7, R.id.seekBarEraserMinR, R.id.editTextEraserName },
			{ 4, R.string.brush_label_4, R.id.seekBarAirMinR, R.id.editTextAirName },
			{ 5, R.string.brush_label_5, R.id.seekBarWcMinR, R.id.editTextWcName },
			{ 6, R.string.brush_label_6, R.id.seekBarEdgeMinR, R.id.editTextEdgeName },
		};
		for (int[] t : types) {
			// OK sends the list back to its top, so the last rows need a scroll each time.
			if (t[0] >= 5) scrollToEnd();
			row(t[0]);
			properties(t[0]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(d.act.getString(t[1]), shadowOf(dialog).getTitle().toString());
			SeekBar minR = (SeekBar) dialog.findViewById(t[2]);
			assertEquals((int) (o.currentBrush().mMinR * 100), minR.getProgress());
			minR.setProgress(20 + t[0]);
			((EditText) dialog.findViewById(t[3])).setText("B" + t[0]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			d.idle();
			assertEquals("B" + t[0], o.currentBrush().mName);
			assertEquals((20 + t[0]) / 100f, o.currentBrush().mMinR, 1e-6f);
		}
	}

	@Test
	public void brushesAreSavedOnStopAndLoadedAtTheNextStart() {
		open(AppDriver.launch());
		button(0);
		choose(1);                     // air
		slider(0, 0.8f);
		float r = o.currentBrush().mR;
		d.controller.pause().stop().destroy();

		open(AppDriver.launch());
		List<BrushProperty> list = o.currentBrushList();
		assertEquals(8, list.size());
		assertEquals(BrushProperty.AIR, list.get(7).mType);
		assertEquals(r, list.get(7).mR, 0f);
		assertEquals(d.act.getString(R.string.brush_label_4), list.get(7).mName);
	}

	@Test
	public void theEraserListAddsWithoutTheChooserAndKeepsItsLastEraser() {
		open(AppDriver.launch());
		d.bottom(UILPBottom.INDEX_TOOL);
		UILPTool t = d.view().m_ui.tool();
		Rect tr = t.rect();
		d.tap(tr.left + t.width() / 2 - (int) (6.5 * tu) / 2 + tu + tu / 2, tr.top + tu);
		d.bottom(UILPBottom.INDEX_OPTION);
		List<BrushProperty> erasers = o.currentBrushList();
		assertEquals(2, erasers.size());

		button(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, erasers.size());
		assertEquals(2, o.currentBrushIndex());
		assertEquals(BrushProperty.ERASER, o.currentBrush().mType);
		button(1);
		confirm();                     // the last row goes, so the pick moves up to the new last row
		assertEquals(1, o.currentBrushIndex());
		for (int i = 0; i < 2; i++) {
			button(1);
			confirm();
		}
		assertEquals(1, erasers.size());
		assertEquals(0, o.currentBrushIndex());
	}
}
