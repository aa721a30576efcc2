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
