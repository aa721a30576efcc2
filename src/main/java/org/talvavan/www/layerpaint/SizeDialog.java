/*
 * An AlertDialog asks for a width and a height through two NumberComboBox views inflated from
 * new_dialog and preset to the given defaults. OK reads both values and passes them to the
 * OnSizeDecideListener; Cancel only closes the dialog. onSaveInstanceState and
 * onRestoreInstanceState carry the current values under two bundle keys, so what the user typed
 * survives a dialog recreation.
 */
package org.talvavan.www.layerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class SizeDialog extends AlertDialog {
	@Override
	public Bundle onSaveInstanceState() {
		// These keys must match the ones read in onRestoreInstanceState.
		Bundle bundle = super.onSaveInstanceState();
		bundle.putInt("canvas_size_dialog_width", getWidth());
		bundle.putInt("canvas_size_dialog_height", getHeight());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Bundle.getInt returns 0 for a missing key, so a bundle without these entries sets both
		// boxes to 0.
		super.onRestoreInstanceState(savedInstanceState);
		((NumberComboBox) findViewById(R.id.width_combo_box))
				.setValue(savedInstanceState.getInt("canvas_size_dialog_width"));
		((NumberComboBox) findViewById(R.id.height_combo_box))
				.setValue(savedInstanceState.getInt("canvas_size_dialog_height"));
	}

	/**
	 * findViewById searches the dialog's window, so these getters only work after setView's
	 * content has been installed.
	 */
	private int getWidth() {
		return ((NumberComboBox) findViewById(R.id.width_combo_box)).getValue();
	}

	private int getHeight() {
		return ((NumberComboBox) findViewById(R.id.height_combo_box))
				.getValue();
	}

	protected SizeDialog(Context context, CharSequence title,
			int defaultWidth, int defaultHeight, OnSizeDecideListener listener) {
		super(context);
		setCancelable(true);

		mListener = listener;
		// The view is inflated with no parent; setView then places it inside the dialog's layout.
		View view = getLayoutInflater().inflate(R.layout.new_dialog, null);

		setView(view);

		((NumberComboBox) view.findViewById(R.id.width_combo_box))
				.setValue(defaultWidth);
		((NumberComboBox) view.findViewById(R.id.height_combo_box))
				.setValue(defaultHeight);
		setTitle(title);
		// The values are read when OK is pressed, not at construction, and mListener must be
		// non-null or the click throws.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok_label), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int width = getWidth();
				int height = getHeight();
				mListener.onSizeDecide(width, height);
			}
		});
		// With a null listener, the negative button just dismisses the dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel_label), (DialogInterface.OnClickListener) null);
	}

	/**
	 * Overwrites both boxes after construction, for example to reuse the dialog with new defaults.
	 */
	public void setSize(int w, int h) {
		((NumberComboBox) findViewById(R.id.width_combo_box)).setValue(w);
		((NumberComboBox) findViewById(R.id.height_combo_box)).setValue(h);
	}

	OnSizeDecideListener mListener;

	public interface OnSizeDecideListener {
		void onSizeDecide(int width, int height);
	}
}
