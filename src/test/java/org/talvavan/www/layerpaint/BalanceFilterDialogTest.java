/*
 * Exercises BalanceFilterDialog on a bare Activity and records each listener call as a string in
 * m_heard, so a test can compare the whole sequence. Bars are moved with setProgress, and poll
 * advances the main looper so the dialog's periodic checks run. The tests show that a change is
 * reported only after the bars rest and is not repeated for the same values. They also show that
 * nothing is reported after cancel or back.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalanceFilterDialogTest {
	/**
	 * The listener made in show() fills this in call order. JUnit makes a new instance for each
	 * test, so each test starts with it empty.
	 */
	private final List<String> m_heard = new ArrayList<String>();
	private BalanceFilterDialog m_dialog;

	private void show() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		m_dialog = new BalanceFilterDialog(act, new BalanceFilterDialog.OnColorChangedListener() {
			public void cancel() {
				m_heard.add("cancel");
			}

			public void apply(int red, int green, int blue) {
				m_heard.add("apply " + red + " " + green + " " + blue);
			}

			public void colorChanged(int red, int green, int blue) {
				m_heard.add("changed " + red + " " + green + " " + blue);
			}
		});
		m_dialog.show();
	}

	private void move(int bar, int value) {
		((SeekBar) m_dialog.findViewById(bar)).setProgress(value);
	}

	/** Lets the dialog's 500 ms polls run; the bars count as resting after 500 ms of real time. */
	private static void poll(boolean afterRest) throws InterruptedException {
		// Resting is measured in real time, while the looper's clock only moves when idleFor runs.
		// Only a real sleep longer than 500 ms makes the bars count as resting. idleFor then moves
		// the clock 1000 ms, which covers at least one 500 ms poll.
		if (afterRest) Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void movedBarsAreReportedWhenTheyRestAndOnApply() throws InterruptedException {
		show();
		move(R.id.balance_filter_red, 30);
		move(R.id.balance_filter_green, 40);
		move(R.id.balance_filter_blue, 50);
		// The progress label shows the value followed by a space.
		assertEquals("40 ", ((TextView) m_dialog.findViewById(R.id.balance_filter_green_progress)).getText().toString());
		poll(true);
		assertEquals(Arrays.asList("changed 30 40 50"), m_heard);

		m_dialog.findViewById(R.id.apply_button).performClick();
		assertEquals(Arrays.asList("changed 30 40 50", "apply 30 40 50"), m_heard);
		assertFalse(m_dialog.isShowing());
	}

	@Test
	public void barsStillMovingAreNotReportedOnceReportedNotRepeatedAndCancelEndsReports() throws InterruptedException {
		show();
		move(R.id.balance_filter_red, 10);
		// Without the sleep the bars have not rested, so these polls report nothing.
		poll(false);
		move(R.id.balance_filter_green, 20);
		poll(false);
		assertEquals(Arrays.asList(), m_heard);
		poll(true);
		assertEquals(Arrays.asList("changed 10 20 0"), m_heard);
		poll(true);
		assertEquals(1, m_heard.size());

		move(R.id.balance_filter_blue, 60);
		m_dialog.findViewById(R.id.cancel_button).performClick();
		poll(true);
		// The blue move to 60 never rested before cancel, and no report follows cancel, so only
		// "cancel" is added.
		assertEquals(Arrays.asList("changed 10 20 0", "cancel"), m_heard);
		assertFalse(m_dialog.isShowing());
	}

	@Test
	public void theBackKeyEndsReportsToo() throws InterruptedException {
		show();
		move(R.id.balance_filter_red, 10);
		m_dialog.onBackPressed();
		poll(true);
		// Back adds nothing, not even "cancel", and it stops reports as cancel does.
		assertEquals(Arrays.asList(), m_heard);
		assertFalse(m_dialog.isShowing());

		// Shown again, it reports again.
		m_dialog.show();
		move(R.id.balance_filter_green, 20);
		poll(true);
		// The red value 10 set before back is still held, so this report carries it along with the
		// new green.
		assertEquals(Arrays.asList("changed 10 20 0"), m_heard);
	}
}
