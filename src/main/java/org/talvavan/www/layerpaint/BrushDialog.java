/*
 * Shows a title-less, cancelable list of brush preview bitmaps, each with a text label, and
 * reports the user's choice to an OnBrushSelectedListener. Tapping a row passes its position to
 * onSelect and closes the dialog. Backing out or touching outside calls the listener's cancel
 * instead. The constructor sets the content view, so it must run before setBrushPreviews, which
 * looks up the list view in it and fills it. Labels and previews are matched by position.
 */
package org.talvavan.www.layerpaint;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class BrushDialog extends Dialog {

	public interface OnBrushSelectedListener {
		public void onSelect(int index);
		public void cancel();
	}	
	
	int[] m_brushLabels;
	Bitmap[] m_brushPreviews;
	OnBrushSelectedListener m_listener;

	/**
	 * Does nothing when brushPreviews is null. resIds needs at least as many entries as
	 * brushPreviews, because each row reads m_brushLabels at its own position.
	 */
	public void setBrushPreviews(Bitmap[] brushPreviews, int[] resIds, int dialogWidth) {
		if (brushPreviews != null) {
			m_brushLabels = resIds;
			m_brushPreviews = brushPreviews;
			ListView lv = (ListView) findViewById(R.id.brush_dialog_listview);
			// Fixes the list to dialogWidth pixels wide and lets its height wrap the rows.
			lv.setLayoutParams(new FrameLayout.LayoutParams(dialogWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
			lv.setAdapter(new ArrayAdapter<Bitmap>(this.getContext(), R.layout.brush_item, brushPreviews){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses a recycled row view when the list offers one and inflates a new row
					// only otherwise.
					if (convertView == null) {
						convertView = BrushDialog.this.getLayoutInflater().inflate(R.layout.brush_item, null);
					}
					ImageView iv = (ImageView) convertView.findViewById(R.id.brush_preview_img);
					iv.setImageBitmap(getItem(position));
					
					TextView tv = (TextView) convertView.findViewById(R.id.brush_preview_text);
					tv.setText(m_brushLabels[position]);
					return convertView;
				}
			});
		}
	}
	
    public BrushDialog(Context context, OnBrushSelectedListener listener) {
        super(context);
    	// Android requires window features to be requested before content is added, so this has to
    	// precede setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.m_listener = listener;
    	setContentView(R.layout.brush_dialog);
    	
        ListView lv = (ListView) findViewById(R.id.brush_dialog_listview);

        // Makes the row highlight about half transparent (128 of 255).
        lv.getSelector().setAlpha(128);
    	
    	setCancelable(true);
    	setCanceledOnTouchOutside(true);
    	
    	setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				m_listener.cancel();
			}
		});

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent,
        							View view,
        							int position,
        							long id) {
        		// The position is the same index used into the preview and label arrays given to
        		// setBrushPreviews.
        		m_listener.onSelect(position);
        		BrushDialog.this.dismiss();
        		
        	}
        });
    }
}
