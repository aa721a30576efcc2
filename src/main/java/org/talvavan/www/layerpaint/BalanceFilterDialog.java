/*
 * Shows a bottom-docked, undimmed dialog with red, green and blue seek bars and reports their
 * values to a listener. Each seek bar change stores its channel, sets m_balanceChanged and stamps
 * m_ticks. A handler runnable posted in onStart polls onTick every 500 ms and sends colorChanged
 * only once the bars have rested more than 500 ms, so a drag yields one preview rather than one
 * per step. Cancel and apply stop the polling, dismiss the dialog, then call cancel or apply with
 * the last stored values.
 */
package org.talvavan.www.layerpaint;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class BalanceFilterDialog extends Dialog {
    /**
     * colorChanged is the debounced preview sent while the dialog is open; apply and cancel are
     * called after the dialog has been dismissed.
     */
    public interface OnColorChangedListener {
        void cancel();
        void apply(int red, int green, int blue);
        void colorChanged(int red, int green, int blue);
    }

    private Handler m_handler = new Handler();
    private OnColorChangedListener m_listener;

    /**
     * Channel values start at 0 and hold whatever the matching seek bar last reported, so apply
     * before any seek bar change sends 0, 0, 0.
     */
    private int m_red = 0;
    private int m_green = 0;
    private int m_blue = 0;

    // a time when user operates seek bar last
    private long m_ticks;

    // becomes true if any seek bar operation had been done
    private boolean m_balanceChanged;

    /**
     * Created in onCreate, which runs before onStart posts it; both buttons and onStop remove it
     * through this reference.
     */
    Runnable m_runnable;

    public BalanceFilterDialog(Context context, OnColorChangedListener listener) {
        super(context);
        m_listener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_filter);
        setupSeekBar(R.id.balance_filter_red, R.id.balance_filter_red_progress);
        setupSeekBar(R.id.balance_filter_green, R.id.balance_filter_green_progress);
        setupSeekBar(R.id.balance_filter_blue, R.id.balance_filter_blue_progress);

        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // delete any pending tasks on exit
                m_handler.removeCallbacks(m_runnable);
                dismiss();
                m_listener.cancel();
            }
        });

        Button applyButton = (Button)findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // delete any pending tasks
                m_handler.removeCallbacks(m_runnable);
                
                dismiss();
                // A change made less than 500 ms before apply never reaches colorChanged, but its
                // value is still sent here because the fields are updated on every change.
                m_listener.apply(m_red, m_green, m_blue);
            }
        });

        m_runnable = new Runnable() {
            @Override
            public void run() {
                onTick();
                // Reschedules itself, so polling goes on until the dialog stops.
                m_handler.postDelayed(this, 500);
            }
        };
        // Starts the quiet-period clock, so the first tick measures from dialog creation.
        m_ticks = System.currentTimeMillis();

        makeBackgroundVisible(this);
    }

    // Polls while the dialog shows, however it is closed.
    protected void onStart() {
        super.onStart();
        m_handler.postDelayed(m_runnable, 500);
    }

    protected void onStop() {
        m_handler.removeCallbacks(m_runnable);
        super.onStop();
    }

    /**
     * Example: a bar moves at t=1000 ms; a tick at 1300 sees 300 ms and waits, and the tick at
     * 1800 sees 800 ms, sends the values and clears the flag. A gap of exactly 500 ms does not
     * count.
     */
    public void onTick() {
        // if seek bar operation was detected, and
        // 500 milli seconds had elapsed since the operation, 
        // notify the operation to the listener
        long now = System.currentTimeMillis();
        if (now - m_ticks > 500 && m_balanceChanged) {
            m_listener.colorChanged(m_red, m_green, m_blue);
            m_balanceChanged = false;
            m_ticks = now;
        }
    }

    /**
     * Must run after setContentView, because both the seek bar and its label are looked up in the
     * inflated layout; the label is resolved once, when the listener is built.
     */
    private void setupSeekBar(int seekBarId, final int progressLabelId) {
        SeekBar b = (SeekBar)findViewById(seekBarId);
        b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress label of each seek bar
            private TextView m_progress = (TextView)findViewById(progressLabelId);
            @Override
            public void onProgressChanged(SeekBar seekBar, 
                    int progress, boolean fromUser) {
                m_progress.setText(progress + " ");
                m_balanceChanged = true;
                m_ticks = System.currentTimeMillis();
                // Only the three ids set up in onCreate are expected; a listener on any other seek
                // bar throws.
                switch (seekBar.getId()) {
                case R.id.balance_filter_red:
                    m_red = progress;
                    break;
                case R.id.balance_filter_green:
                    m_green = progress;
                    break;
                case R.id.balance_filter_blue:
                    m_blue = progress;
                    break;
                default:
                    throw new RuntimeException("never happened");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seek) {}
            @Override
            public void onStopTrackingTouch(SeekBar seek) {}
        });
    }

    /**
     * Static so other dialogs can share it; the changed attributes take effect only once they are
     * written back with setAttributes.
     */
    public static void makeBackgroundVisible(Dialog dialog) {
        // no dimming behind the dialog, and dock it at the bottom
        WindowManager.LayoutParams lp =
            dialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);
    }
}
