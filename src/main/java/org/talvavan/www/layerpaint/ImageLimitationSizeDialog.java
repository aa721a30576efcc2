/*
 * Asks how far to downscale an image before it is loaded. prepare stores the image Uri, its size,
 * a load type and the listener and sets the title; onCreate fills the spinner with four scale
 * labels and preselects one from the image size. A later call to prepare redoes that preselection.
 * On OK the chosen divisor, or 1 when the no-limit box is checked, goes to the listener with the
 * stored Uri and load type; Cancel only closes the dialog.
 */
package org.talvavan.www.layerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class ImageLimitationSizeDialog extends AlertDialog {
    Uri m_imgUrl;
    int m_orgWidth;
    int m_orgHeight;
    int m_loadType;
    int m_defaultResizeFactor;
    /**
     * Parallel arrays: label i means dividing each side by DEFAULT_SCALES_MAP[i], so 1/8 shows as
     * 13% and 1/16 as 6%.
     */
    final static String []DEFAULT_SCALES     = new String[] { "50%", "25%", "13%", "6%" };
    final static int []DEFAULT_SCALES_MAP = new int[]    {   2,     4,     8,     16};
    /**
     * Each side should fit within this size for the preselected scale.
     */
    final int DEFAULT_LIMIT_WIDTH = 1536;
    final int DEFAULT_LIMIT_HEIGHT = 1536;
    OnLimitationDecideListener mListener;
    ArrayAdapter<String> mAdapter;

    protected ImageLimitationSizeDialog(Context context, Uri imgUrl, int orgWidth, int orgHeight, int load_type, OnLimitationDecideListener listener)
    {
        super(context);

        prepare(imgUrl, orgWidth, orgHeight, load_type, listener);
        
        setCancelable(true);

        final View view = getLayoutInflater().inflate(R.layout.size_limitation_dialog, null);

        setView(view);
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok_label), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                boolean noLimit = isNoLimitation();
                // A factor of 1 means no reduction, and the spinner value is then ignored.
                final int resizeFactor = noLimit ? 1 : getSelectedResizeFactor();
                mListener.onLimitationDecide(resizeFactor, m_imgUrl, m_loadType);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_label), (OnClickListener)null);
    }

    private int getSelectedResizeFactor() {
        int pos = getScaleSpinner().getSelectedItemPosition();
        // With nothing selected, fall back to the strongest reduction, 16.
        if (pos == Spinner.INVALID_POSITION) 
            pos = DEFAULT_SCALES_MAP.length - 1;
        return DEFAULT_SCALES_MAP[pos];
    }

    private boolean isNoLimitation() {
        return getNoLimitationCheckBox().isChecked();
    }
    
    public interface OnLimitationDecideListener {
        void onLimitationDecide(int resizeFactor, Uri img_url, int load_type);
    };

    public CheckBox getNoLimitationCheckBox() {
        return (CheckBox) findViewById(R.id.no_limitation_checkbox);
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Everything except the listener is saved; m_imgUrl must be non-null here.
        bundle.putInt("image_limitation_scale_pos", getScaleSpinner().getSelectedItemPosition());
        bundle.putBoolean("image_limitation_dialog_nolimit", isNoLimitation());
        bundle.putString("image_limitation_dialog_imgurl", m_imgUrl.toString());
        bundle.putInt("image_limitation_dialog_orgWidth", m_orgWidth);
        bundle.putInt("image_limitation_dialog_orgHeight", m_orgHeight);
        bundle.putInt("image_limitation_dialog_loadType", m_loadType);
        
        return bundle;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getNoLimitationCheckBox().setChecked(savedInstanceState.getBoolean("image_limitation_dialog_nolimit"));
        getScaleSpinner().setSelection(savedInstanceState.getInt("image_limitation_scale_pos"));
        m_imgUrl = Uri.parse(savedInstanceState.getString("image_limitation_dialog_imgurl"));
        m_orgWidth = savedInstanceState.getInt("image_limitation_dialog_orgWidth");
        m_orgHeight = savedInstanceState.getInt("image_limitation_dialog_orgHeight");
        m_loadType = savedInstanceState.getInt("image_limitation_dialog_loadType");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking no-limit greys out the spinner, since its value is then unused.
        getNoLimitationCheckBox().setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getScaleSpinner().setEnabled(!isChecked);
                    }
                });
        
        Spinner spin = getScaleSpinner();

        mAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, DEFAULT_SCALES);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(mAdapter);
        // prepare ran in the constructor before the spinner had an adapter, so the default scale
        // is applied here.
        setupDefaultScale(m_orgWidth, m_orgHeight);
    }
    
    Spinner getScaleSpinner() {
        return (Spinner)findViewById(R.id.scale_spinner);
    }
    
    private void updateCaption() {
        setTitle( getContext().getText(R.string.size_limit_title) + " " + 
                    Integer.toString(m_orgWidth) + "x" + Integer.toString(m_orgHeight) + ")");
    }
    
    public void setupDefaultScale(int orgWidth, int orgHeight) {
        m_defaultResizeFactor = calculateResizeFactor(orgWidth, orgHeight, DEFAULT_LIMIT_WIDTH, DEFAULT_LIMIT_HEIGHT);
        int position = findNearestScalePosition(m_defaultResizeFactor);
        getScaleSpinner().setSelection(position);
    }

    /**
     * Picks the first label whose divisor is at least resizeFactor, so the image still fits: 3
     * gives position 1 (25%), 1 gives position 0 (50%), and anything above 16 gives the last.
     */
    private int findNearestScalePosition(int resizeFactor) {
        for (int i = 0; i < DEFAULT_SCALES_MAP.length; i++) {
            if (resizeFactor <= DEFAULT_SCALES_MAP[i]) {
                return i;
            }
        }
        return DEFAULT_SCALES_MAP.length - 1;
    }

    /**
     * Smallest whole divisor that brings each side within its limit, by ceiling division. Example:
     * 4000x3000 with limit 1536 gives 5535/1536 = 3 and 4535/1536 = 2, so 3.
     */
    private int calculateResizeFactor(int orgWidth, int orgHeight, int limitWidth, int limitHeight) {
        int widthResizeFactor =  Math.max(1, (orgWidth + limitWidth - 1) / limitWidth );
        int heightResizeFactor = Math.max(1, (orgHeight + limitHeight - 1) / limitHeight );
        return Math.max(widthResizeFactor, heightResizeFactor);
    }

    public void prepare(Uri imgUrl, int orgWidth, int orgHeight, int load_type, OnLimitationDecideListener listener) {
        m_imgUrl = imgUrl;
        m_orgWidth = orgWidth;
        m_orgHeight = orgHeight;
        m_loadType = load_type;
        mListener = listener;
        updateCaption();
        // mAdapter is set only in onCreate; before that, onCreate applies the default instead.
        if (mAdapter != null)
        {
            setupDefaultScale(m_orgWidth, m_orgHeight);
        }
    }
}
