/*
 * Inflates a layout with an edit field and an expand button into this LinearLayout. The button
 * opens a list dialog of PRESETS, and a pick writes that string into the field. setValue and
 * getValue turn the field's text to and from an int.
 */
package org.talvavan.www.layerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number field with a button that offers preset sizes. The value is whatever number the field
 * shows, typed or picked.
 */
public class NumberComboBox extends LinearLayout {
	/**
	 * Each entry must parse as an int, because getValue reads back whatever the dialog writes into
	 * the field.
	 */
	final static String[] PRESETS = { "320", "480", "640", "800", "1024", "1280", "1600", "2048" };

	private EditText m_edit;

	public NumberComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.number_combo_box, this, true);
		m_edit = (EditText) findViewById(R.id.number_combo_edit);
		findViewById(R.id.number_combo_expand_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getContext())
				.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.number_combo_item, PRESETS),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position in the adapter, so it indexes PRESETS
						// directly.
						m_edit.setText(PRESETS[which]);
					}
				})
				.show();
			}
		});
	}

	public void setValue(int value) {
		m_edit.setText(String.valueOf(value));
	}

	/**
	 * An empty field gives 0.
	 */
	public int getValue() {
		try {
			return Integer.parseInt(m_edit.getText().toString());
		} catch (NumberFormatException e) {
			// Text that is not a plain int also gives 0, such as "12a" or a number past int range
			// like 3000000000.
			return 0;
		}
	}
}
