package org.talvavan.www.layerpaint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives LayerPaint for the tests as a user does: it launches the activity, touches MangaView,
 * picks menu items and reads what the screen shows.
 */
class AppDriver {
	final ActivityController<LayerPaint> controller;
	final LayerPaint act;
	private long m_downTime;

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
		pc.pressure = 1f;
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

	/** Picks an options-menu item as the user does; false if it is missing or disabled. */
	boolean menu(int id) {
		boolean done = act.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
		return done;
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
}
