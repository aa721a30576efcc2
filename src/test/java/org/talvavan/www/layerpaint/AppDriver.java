package org.talvavan.www.layerpaint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives LayerPaint for the tests as a user does: it launches the activity, touches MangaView,
 * picks menu items and reads what the screen shows.
 */
class AppDriver {
	final ActivityController<LayerPaint> controller;
	final LayerPaint act;
	private long m_downTime;
	/** The pen pressure of the touches that follow. */
	float pressure = 1f;

	AppDriver(Intent intent) {
		controller = Robolectric.buildActivity(LayerPaint.class, intent).setup();
		act = controller.get();
		idle();
	}

	static AppDriver launch() {
		return new AppDriver(new Intent(Intent.ACTION_MAIN));
	}

	MangaView view() {
		return act.mangaView();
	}

	NativeMangaView engine() {
		return act.getNative();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One finger event at view coordinates. */
	void touch(int action, float x, float y) {
		touch(action, x, y, MotionEvent.TOOL_TYPE_FINGER);
	}

	void touch(int action, float x, float y, int toolType) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) m_downTime = now;
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.id = 0;
		pp.toolType = toolType;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = x;
		pc.y = y;
		pc.pressure = pressure;
		pc.size = 1f;
		MotionEvent ev = MotionEvent.obtain(m_downTime, now, action, 1,
				new MotionEvent.PointerProperties[] { pp }, new MotionEvent.PointerCoords[] { pc },
				0, 0, 1f, 1f, 0, 0, 0, 0);
		view().dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A stroke through the given points, x0, y0, x1, y1, ... */
	void drag(float... xy) {
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** Taps button index of the bottom bar (UILPBottom.INDEX_* or INDEX2_*). */
	void bottom(int index) {
		UILPBottom bottom = view().m_ui.bottom();
		Rect r = bottom.rect();
		tap(r.left + bottom.buttonWidth() * index + bottom.buttonWidth() / 2, r.centerY());
	}

	/** Picks an options-menu item as the user does; a disabled item does nothing. */
	void menu(int id) {
		act.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
	}

	/** The whole window as the user sees it. */
	Bitmap screen() {
		View decor = act.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		return bmp;
	}

	/** The document as Save PNG writes it: {width, height, argb...}. */
	int[] image() {
		return engine().onSave(true);
	}

	String title() {
		return act.getTitle().toString();
	}

	/** Pixel x, y of an image() result. */
	static int pixel(int[] image, int x, int y) {
		return image[2 + y * image[0] + x];
	}

	static int alpha(int[] image, int x, int y) {
		return pixel(image, x, y) >>> 24;
	}

	/** Launches with the pro-mode setting on, so the floating toolbars show. */
	static AppDriver launchPro() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pro_checkbox", true).commit();
		return launch();
	}

	/**
	 * Taps UILPTool.TOOL_* (TOOL_ZOOMIN/OUT: the zoom column) on the tool panel, which the bottom
	 * bar's tool button opens and closes.
	 */
	void tool(int idx) {
		bottom(UILPBottom.INDEX_TOOL);
		Rect r = view().m_ui.tool().rect();
		int unit = view().m_ui.toolUnit();
		int left = r.left + r.width() / 2 - (int) (6.5 * unit) / 2; // UILPTool.toolOfsCenter
		int x = idx < 10 ? unit * (idx % 5) : (int) (5.5 * unit), row = idx < 10 ? idx / 5 : idx - 10;
		tap(left + x + unit / 2, r.top + unit * (row + 1));
		bottom(UILPBottom.INDEX_TOOL);
	}

	/**
	 * Runs open, which shows the activity's dialog id, and returns the dialog shown. Robolectric's
	 * showDialog prepares a new dialog before its onCreate, where a device creates it first, so an
	 * onPrepareDialog that needs the dialog's views throws; the dialog is then shown in a device's order.
	 */
	Dialog dialog(int id, Runnable open) {
		try {
			open.run();
		} catch (NullPointerException e) {
			if (!java.util.Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getMethodName().equals("onPrepareDialog"))) {
				throw e;
			}
			Dialog dialog = act.onCreateDialog(id);
			dialog.create();
			act.onPrepareDialog(id, dialog);
			dialog.show();
		}
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** MangaView as the screen shows it; the floating toolbars record their buttons' places as they draw. */
	Bitmap draw() {
		Bitmap bmp = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
		view().draw(new Canvas(bmp));
		return bmp;
	}

	/** Presses a cell of the floating toolbar and, for row >= 0, slides to that row of the popup
	 * that opens below it and releases there. The screen is drawn between the events, as it is on
	 * a device. */
	void floating(int cell, int row) {
		FloatingOverlay fo = view().m_fo;
		int unit = fo.toolUnit();
		float x = fo.mToolX + cell * unit + unit / 2f, y = fo.mToolY + unit / 2f;
		draw();
		touch(MotionEvent.ACTION_DOWN, x, y);
		draw();
		if (row >= 0) y = fo.mToolY + unit * (row + 1) + unit / 2f;
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		draw();
	}

	/** Wraps a LayerPaint that the test started itself, e.g. with a pause between its steps. */
	AppDriver(ActivityController<LayerPaint> started) {
		controller = started;
		act = started.get();
		idle();
	}

	/** A finger event with one pointer per x, y pair; for POINTER_DOWN/UP add the index shifted. */
	void fingers(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[i * 2];
			pc[i].y = xy[i * 2 + 1];
			pc[i].pressure = 1f;
		}
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) m_downTime = now;
		MotionEvent ev = MotionEvent.obtain(m_downTime, now, action, n, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0);
		view().dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	/** Two fingers down at (x1, y1) and (x2, y2), moved by (dx1, dy1) and (dx2, dy2) in two steps, then lifted. */
	void twoFingers(float x1, float y1, float x2, float y2, float dx1, float dy1, float dx2, float dy2) {
		fingers(MotionEvent.ACTION_DOWN, x1, y1);
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, y1, x2, y2);
		for (int k = 0; k <= 2; k++) {
			fingers(MotionEvent.ACTION_MOVE, x1 + dx1 * k / 2, y1 + dy1 * k / 2, x2 + dx2 * k / 2, y2 + dy2 * k / 2);
		}
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x1 + dx1, y1 + dy1, x2 + dx2, y2 + dy2);
		fingers(MotionEvent.ACTION_UP, x1 + dx1, y1 + dy1);
	}

	/** The centre of the painted (not transparent) pixels of the document, or null when none. */
	float[] paintCentre() {
		int[] img = image();
		int w = img[0];
		float sx = 0, sy = 0, n = 0;
		for (int i = 2; i < img.length; i++) {
			if ((img[i] >>> 24) != 0) {
				sx += (i - 2) % w;
				sy += (i - 2) / w;
				n++;
			}
		}
		return n == 0 ? null : new float[] { sx / n, sy / n };
	}

	private Intent m_request;

	/** The intent of the activity LayerPaint started last, kept for its answer. */
	Intent started() {
		m_request = shadowOf(act).getNextStartedActivity();
		return m_request;
	}

	/** Gives LayerPaint the result of the activity it started last. */
	void answer(int resultCode, Intent data) {
		shadowOf(act).receiveResult(m_request, resultCode, data);
		idle();
	}

	/** Leaves the app as Android does (pause, stop, destroy) and starts it again from the launcher. */
	AppDriver restart() {
		controller.pause().stop().destroy();
		return launch();
	}
}
