/*
 * Classifies a two-finger drag as a pan or a pinch and reports it to an OnGestureListener. The
 * first onMouseMove after construction or onMouseMoveEnd only records both finger positions. Each
 * later move is compared with those recorded positions, and the state is re-guessed while it is
 * any UNDEFINED variant and kept once a DEFINED state is reached. Reports are cumulative from the
 * recorded start: onZoom gets the current finger distance over the initial one, and onTranslate
 * gets the offset of the finger midpoint.
 */
package org.talvavan.www.layerpaint;

public class MultiTouchListener {
	public enum State {
		UNDEFINED,
		TRANSLATE_UNDEFINED,
		TRANSLATE_DEFINED,
		ZOOM_UNDEFINED,
		ZOOM_DEFINED,
	};

	/**
	 * Finger positions at gesture start; they are not updated mid-gesture, so every report is
	 * relative to them.
	 */
	float initialX1;
	float initialX2;

	float initialY1;
	float initialY2;

	public State getState() {
		return state;
	}

	/**
	 * True until the first move of a gesture records start positions; onMouseMoveEnd sets it back
	 * so the next move re-anchors.
	 */
	boolean notInitialized = true;
	State state = State.UNDEFINED;

	OnGestureListener listener;


	public void setInitial(float x1, float y1, float x2, float y2) {
		initialX1 = x1;
		initialY1 = y1;

		initialX2 = x2;
		initialY2 = y2;
	}

	/**
	 * Deltas are start minus current. The same-direction check runs before the opposite one, so a
	 * zero product on either axis favors translate. Fallback example: dx1=5, dy1=1.5, dx2=-6,
	 * dy2=1 is neither same nor opposite (dx product negative, dy product positive). Both dy
	 * values are under 2 and the dx product is negative, so the result is zoom, and no delta
	 * exceeds 7, giving ZOOM_UNDEFINED.
	 */
	public State guessState(float x1, float y1, float x2, float y2) {
		final float dx1 = initialX1 - x1;
		final float dy1 = initialY1 - y1;

		final float dx2 = initialX2 - x2;
		final float dy2 = initialY2 - y2;

		// All four movements under 2 px leave the gesture unclassified.
		if (smallEnough(dx1) && smallEnough(dy1) && smallEnough(dx2) && smallEnough(dy2)) {
			return State.UNDEFINED;
		}

		// OK, one of them are enough to move.
		final boolean isDefined = oneDirectionIsLargeEnough(dx1, dy1, dx2, dy2);

		if (isTheSameDirection(dx1, dy1, dx2, dy2)) {
			return adeaquiteTranslate(isDefined);
		}
		if (isOppositeDirection(dx1, dy1, dx2, dy2)) {
			return adeaquiteZoom(isDefined);
		}

		// With mixed signs, the axis that moved decides, but only when the other axis stayed under
		// 2 px on both fingers.
		if (smallEnough(dy1) && smallEnough(dy2)) {
			if (dx1 * dx2 < 0.0f) {
				return adeaquiteZoom(isDefined);
			} else {
				return adeaquiteTranslate(isDefined);
			}
		}
		if (smallEnough(dx1) && smallEnough(dx2)) {
			if (dy1 * dy2 < 0.0f) {
				return adeaquiteZoom(isDefined);
			} else {
				return adeaquiteTranslate(isDefined);
			}
		}

		// Mixed signs with both axes moving leave the state unclassified, to be retried on the
		// next move.
		return State.UNDEFINED;
	}

	State adeaquiteZoom(boolean isDefined) {
		return (isDefined) ? State.ZOOM_DEFINED : State.ZOOM_UNDEFINED;
	}

	State adeaquiteTranslate(boolean isDefined) {
		return (isDefined) ? State.TRANSLATE_DEFINED : State.TRANSLATE_UNDEFINED;
	}

	/**
	 * Defined needs both fingers past 7 px on the same axis: dx1=8, dx2=-9 qualifies, but dx1=8,
	 * dx2=3 does not.
	 */
	boolean oneDirectionIsLargeEnough(float dx1, float dy1, float dx2, float dy2) {
		return (largeEnough(dx1) && largeEnough(dx2)) || (largeEnough(dy1) && largeEnough(dy2));
	}

	boolean isOppositeDirection(float dx1, float dy1, float dx2, float dy2) {
		return dx1 * dx2 <= 0.0f && dy1 * dy2 <= 0.0f;
	}

	boolean isTheSameDirection(float dx1, float dy1, float dx2, float dy2) {
		return dx1 * dx2 >= 0.0f && dy1 * dy2 >= 0.0f;
	}

	// Below 2 pixel is declared not significant.
	private boolean smallEnough(float delta) {
		if (Math.abs(delta) < 2.0) {
			return true;
		}
		return false;
	}

	// Upper 7 pixel is declared significant.
	private boolean largeEnough(float delta) {
		if (Math.abs(delta) > 7.0) { return true; }
		return false;
	}

	public static interface OnGestureListener {
		void onZoom(double ratio);
		void onTranslate(double distanceX, double distanceY);
	}

	public MultiTouchListener(OnGestureListener listener) {
		this.listener = listener;
	}

	/**
	 * Once a DEFINED state is set it is no longer re-guessed, so a pan cannot turn into a zoom
	 * within one gesture.
	 */
	public void onMouseMove(float x1, float y1, float x2, float y2) {
		if (notInitialized) {
			setUpInitialState(x1, y1, x2, y2);
		} else {
			// Refine current state if this is undefined state.
			if (isUndefined()) {
				state = guessState(x1, y1, x2, y2);
			}

			if (isTranslate()) {
				onMouseMoveAsTranslate(x1, y1, x2, y2);
			} else if (isZoom()) {
				onMouseMoveAsZoom(x1, y1, x2, y2);
			}
		}
	}


	boolean isUndefined() {
		return (state == State.UNDEFINED)  ||
		       (state == State.TRANSLATE_UNDEFINED) ||
		       (state == State.ZOOM_UNDEFINED);
	}

	boolean isZoom() {
		return state == State.ZOOM_DEFINED || state == State.ZOOM_UNDEFINED;
	}

	boolean isTranslate() {
		// UNDEFINED counts here too, so an unclassified gesture still reports midpoint movement
		// through onTranslate.
		return state == State.TRANSLATE_DEFINED || state == State.TRANSLATE_UNDEFINED || state == State.UNDEFINED;
	}

	void onMouseMoveAsZoom(float x1, float y1, float x2, float y2) {
		final double init_distance = Math.sqrt((initialX1 - initialX2)*(initialX1 - initialX2) + (initialY1 - initialY2)*(initialY1 - initialY2));
		final double cur_distance = Math.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));

		// Skips nearly coincident start fingers, where the ratio would divide by almost zero.
		// Example: fingers start 100 px apart and are now 150 apart, giving onZoom(1.5).
		if (init_distance <= 0.1) {
			return;
		}

		listener.onZoom(cur_distance/init_distance);
	}

	/**
	 * Uses current minus start, the reverse of guessState. Example: start (0,0),(100,0) has
	 * midpoint (50,0); now (10,20),(110,20) has midpoint (60,20), giving onTranslate(10,20).
	 */
	void onMouseMoveAsTranslate(float x1, float y1, float x2, float y2) {
		final double init_center_x= (initialX1 + initialX2) / 2.0; 
		final double init_center_y = (initialY1 + initialY2) / 2.0; 

		final double cur_center_x= (x1 + x2) / 2.0; 
		final double cur_center_y = (y1 + y2) / 2.0; 

		final double distanceX = cur_center_x - init_center_x;
		final double distanceY = cur_center_y - init_center_y;

		listener.onTranslate(distanceX, distanceY);
	}

	void setUpInitialState(float x1, float y1, float x2, float y2) {
		state = State.UNDEFINED;

		setInitial(x1, y1, x2, y2);

		notInitialized = false;
	}

	public void onMouseMoveEnd() {
		notInitialized = true;
	}

	public boolean isActive() {
		return !notInitialized;
	}
}
