/*
 * Robolectric tests of the debug menu: a benchmark run on a chosen canvas size, the performance
 * table with its reset, and the trace toggle. The benchmark only advances when the view is drawn,
 * so its test draws frames and advances the main looper until the results dialog appears. table()
 * finds the TableLayout inside the latest dialog's scroll view. cell() looks up a value by the
 * text in a row's first column and a column title from row 0. The results are then checked against
 * the CSV that the share button writes.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {
	/** The results table the latest dialog shows. */
	private static TableLayout table() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null while no dialog exists or after it is dismissed, so the caller can poll until
		// the results show.
		if (dialog == null || !dialog.isShowing()) return null;
		ViewGroup scroll = (ViewGroup) shadowOf(dialog).getView();
		// Dialogs whose first child is not a table, such as the size list, also give null.
		return scroll != null && scroll.getChildAt(0) instanceof TableLayout ? (TableLayout) scroll.getChildAt(0) : null;
	}

	/** The cell of the table's row named row, in the column titled column. */
	private static String cell(TableLayout t, String row, String column) {
		TableRow titles = (TableRow) t.getChildAt(0);
		// Row 0 holds the column titles, so the data rows start at 1.
		for (int r = 1; r < t.getChildCount(); r++) {
			TableRow tr = (TableRow) t.getChildAt(r);
			if (!((TextView) tr.getChildAt(0)).getText().toString().equals(row)) continue;
			for (int c = 0; c < titles.getChildCount(); c++) {
				if (((TextView) titles.getChildAt(c)).getText().toString().equals(column)) {
					return ((TextView) tr.getChildAt(c)).getText().toString();
				}
			}
		}
		// Null when either the row name or the column title is missing.
		return null;
	}

	@Test
	public void theBenchmarkRunsOnTheChosenCanvasSizeToItsResultsAndSharesThemAsCsv() throws Exception {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_bench_canvas_size);
		ListView sizes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picks the first size in the list; the checks below show it gives a canvas 1500 wide.
		sizes.performItemClick(sizes.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();

		d.menu(R.id.menu_bench);
		// The benchmark steps on after each draw of the view.
		Bitmap frame = Bitmap.createBitmap(d.view().getWidth(), d.view().getHeight(), Bitmap.Config.ARGB_8888);
		int draws = 0;
		// Each pass draws one frame off-screen and advances the looper 16 ms. The 500-frame cap
		// ends the loop if the table never appears, and assertNotNull then fails.
		while (table() == null && draws < 500) {
			d.view().draw(new Canvas(frame));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			draws++;
		}
		TableLayout t = table();
		assertNotNull(t);
		// The height keeps the view's aspect ratio: a 320x480 view would give 1500 * 480 / 320 =
		// 2250.
		int h = d.view().getHeight() * 1500 / d.view().getWidth();
		int[] img = d.image();
		assertEquals(1500, img[0]);
		assertEquals(h, img[1]);
		// Every benchmark step must have a row with a total cell.
		for (String s : new String[] { "NewCanvas", "Pen Brush", "AirBrush", "WaterBrush", "Zoom", "Translate" }) {
			assertNotNull(s, cell(t, s, "total"));
		}

		// The neutral button shares the results as CSV through a chooser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		d.idle();
		Intent chooser = shadowOf(d.act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/csv", send.getType());
		File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		// One title line from PerformanceCounter.getTitles() plus six data lines, one per step.
		assertEquals(7, lines.size());
		assertEquals(String.join(",", PerformanceCounter.getTitles()), lines.get(0));
		for (String line : lines.subList(1, 7)) {
			assertEquals(line, PerformanceCounter.getTitles().size(), line.split(",").length);
			// Field 0 names the row, and field 6 must equal that row's total in the table.
			assertEquals(cell(t, line.split(",")[0], "total"), line.split(",")[6]);
		}
	}

	@Test
	public void thePerformanceTableShowsHowLongTheStartTookUntilReset() throws InterruptedException {
		// A start that takes 300 ms (of real time, which the counters read) before the screen is laid out.
		AppDriver d = new AppDriver(Robolectric.buildActivity(LayerPaint.class, new Intent(Intent.ACTION_MAIN)).create());
		// The counters read real time, so a real sleep between create and start adds at least 300
		// ms to the start.
		Thread.sleep(300);
		d.controller.start().postCreate(null).resume().visible();
		d.idle();

		d.menu(R.id.menu_show_perf);
		assertTrue(Long.parseLong(cell(table(), "cur", "total")) >= 300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();

		// After the reset, the cur row's total reads exactly "0".
		d.menu(R.id.menu_reset_perf);
		d.menu(R.id.menu_show_perf);
		assertEquals("0", cell(table(), "cur", "total"));
	}

	/** Whether the Debug menu's Stop trace item is enabled. */
	private static boolean stopTraceEnabled(AppDriver d) {
		// Opening the options panel makes the activity prepare its menu, so the enabled state read
		// next is current.
		d.act.getWindow().openPanel(android.view.Window.FEATURE_OPTIONS_PANEL, null);
		return d.act.m_menu.findItem(R.id.menu_stop_trace).isEnabled();
	}

	@Test
	public void theTraceToggleSwitchesTheBootTraceAndStopTrace() {
		AppDriver d = AppDriver.launch();
		// Trace files are written to the app's external files directory.
		File traces = d.act.getExternalFilesDir(null);
		assertFalse(stopTraceEnabled(d));
		d.menu(R.id.menu_toggle_trace_enable);
		assertTrue(stopTraceEnabled(d));
		// Stopping writes LayerPaint.trace.
		d.menu(R.id.menu_stop_trace);
		assertTrue(new File(traces, "LayerPaint.trace").exists());
		// The toggle stays on after the activity is destroyed; the next launch reads it.
		d.controller.pause().stop().destroy();

		// The next start traces its boot, and toggling off ends that trace.
		d = AppDriver.launch();
		assertTrue(stopTraceEnabled(d));
		d.menu(R.id.menu_toggle_trace_enable);
		assertFalse(stopTraceEnabled(d));
		// Toggling off ends the boot trace and leaves LayerPaintBoot.trace behind.
		assertTrue(new File(traces, "LayerPaintBoot.trace").exists());
	}
}
