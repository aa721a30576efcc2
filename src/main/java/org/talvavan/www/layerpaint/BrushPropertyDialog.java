/*
 * Builds a table of labeled sliders, one row per BrushPropertyItem, with a label, a SeekBar from 0
 * to max starting at current, and a live value text. Apply dismisses the dialog and passes every
 * slider's progress, in row order, to propertyChanged. Cancel dismisses it and calls cancel.
 * setupTable needs the content view set in onCreate. Saved state keeps each item's resource id,
 * current and max under indexed keys, and the table is rebuilt from them on restore.
 */
package org.talvavan.www.layerpaint;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class BrushPropertyDialog extends Dialog {
	
	public interface OnBrushPropertyListener {
		public void propertyChanged(int[] values);
		public void cancel();
	}
	
	ArrayList<BrushPropertyItem> m_items;
	OnBrushPropertyListener m_listener;
	
	public BrushPropertyDialog(Context context, ArrayList<BrushPropertyItem> items, OnBrushPropertyListener listener) {
		super(context);
		m_items = items;
		m_listener = listener;
	}

	/**
	 * Item 0 is stored as brush_prop_res_0, brush_prop_cur_0 and brush_prop_max_0, and the count
	 * is stored as brush_prop_size. The values come from the item fields, not from the sliders.
	 */
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		if (null != m_items) {
			bundle.putInt("brush_prop_size", m_items.size());
			for (int i = 0; i < m_items.size(); ++i) {
				BrushPropertyItem item = m_items.get(i);
				bundle.putInt(             "brush_prop_res_" + String.valueOf(i), item.resourceId);
				bundle.putInt(             "brush_prop_cur_" + String.valueOf(i), item.current);
				bundle.putInt(             "brush_prop_max_" + String.valueOf(i), item.max);
			}
		}
		return bundle;
	}
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing size key reads as 0, which yields an empty list and an empty table.
		int size = savedInstanceState.getInt("brush_prop_size");
		ArrayList<BrushPropertyItem> items = new ArrayList<BrushPropertyItem>();
		for (int i = 0; i < size; ++i) {
			BrushPropertyItem item = 
				new BrushPropertyItem(             savedInstanceState.getInt("brush_prop_res_" + String.valueOf(i)),
																		savedInstanceState.getInt("brush_prop_cur_" + String.valueOf(i)),
																		savedInstanceState.getInt("brush_prop_max_" + String.valueOf(i)));
			items.add(item);
		}
		setProperties(items);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
    	setCanceledOnTouchOutside(true);
    	
    	// Must come before setContentView, which Android requires for window features.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.brush_property);
    	
		setupTable();

		Button button = (Button) findViewById(R.id.cancel_button);
    	button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    		  dismiss();
    	      m_listener.cancel();
    		}
    	});
    	button = (Button) findViewById(R.id.apply_button);
    	button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    		  dismiss();
    	      m_listener.propertyChanged(BrushPropertyDialog.this.getPropertyValues());
    		}
    	});
    }
 
    /**
     * Reads child 1 of each row, which setupTable fills with the SeekBar (label at 0, value text
     * at 2). The array has one entry per row, in item order.
     */
    protected int[] getPropertyValues() {
    	TableLayout tl = findTableLayout();
    	int rows = tl.getChildCount();
    	int[] res = new int[rows];
		for (int i = 0; i < rows; ++i) {
    		TableRow row = (TableRow) tl.getChildAt(i);
    		SeekBar sb = (SeekBar) row.getChildAt(1);
    		res[i] = sb.getProgress();
    	}
    	return res;
    }
    void setupTable() {
    	TableLayout tl = findTableLayout();
    	// Clearing the table first keeps repeated setProperties calls from stacking duplicate
    	// rows.
    	tl.removeAllViews();
		if (null != m_items) {
			for (BrushPropertyItem bi : m_items) {
				TableRow tr = new TableRow(getContext());
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
				// Margins and paddings here are raw pixel values.
				rowParams.setMargins(10, 5, 10, 5);
				tr.setLayoutParams(rowParams);
				tr.setGravity(Gravity.CENTER);
				TextView tv = new TextView(this.getContext());
				tv.setPadding(10, 0, 5, 0);
				TextView curTv = new TextView(this.getContext());
				curTv.setPadding(5, 0, 15, 0);
				tv.setText(bi.resourceId);
				SeekBar sb = new SeekBar(this.getContext());
				sb.setMax(bi.max);
				sb.setProgress(bi.current);
				
				curTv.setText(String.valueOf(bi.current));
				// The watcher keeps the value text next to each slider in step with its progress.
				CurrentValueInputWatcher watcher = new CurrentValueInputWatcher(sb, curTv);
				sb.setOnSeekBarChangeListener(watcher);
				
				tr.addView(tv);
				tr.addView(sb);
				tr.addView(curTv);
				tl.addView(tr);
			}
		}   
    }
    TableLayout findTableLayout() {
    	return (TableLayout) this.findViewById(R.id.brush_property_table);
    }
    public void setProperties(ArrayList<BrushPropertyItem> items) {
    	m_items = items;
		setupTable();
    }
	/**
	 * Only onProgressChanged does anything: it writes the new progress into the row's value text,
	 * whether the user or code moved the slider.
	 */
	class CurrentValueInputWatcher implements SeekBar.OnSeekBarChangeListener {
    	SeekBar m_seekBar;
    	TextView m_curBox;
    	
    	public CurrentValueInputWatcher(SeekBar sb, TextView cur) {
			m_seekBar = sb;
			m_curBox = cur;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			m_curBox.setText(String.valueOf(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
    }
}
