/*
 * Holds one brush's settings: type, radius, minimum radius, opacity, pressure flags, edge flags
 * and two watercolor options. It saves and loads them in the default SharedPreferences under keys
 * prefixed by category plus index, and pushes them to the native view through setNative. The
 * watercolor options are copied, saved, loaded and sent only when the type is WC, so other types
 * keep whatever option values they already had. largeBrush and historicalBrush classify the brush
 * from its radius and the view's zoom.
 */
package org.talvavan.www.layerpaint;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BrushProperty {
	/**
	 * Type codes stored in mType, saved as an int and handed to the native view as the brush mode.
	 */
	public final static int PEN = 0;
	public final static int WC = 1;
	public final static int AIR = 2;
	public final static int ERASER = 3;
	public final static int EDGE = 4;
	
	public int mType = PEN;
	public String mName = null;
	public boolean mPressWidth = true;
	public boolean mPressTrans = true;
	public float mR = 5.0f;
	public float mMinR = 0.0f;
	public float mOpaque = 1.0f;
	public boolean mSoftEdge = true;
	public boolean mIriNuki = false;
	
	/**
	 * Watercolor mix and load values, sent to the native view as options 0 and 1.
	 */
	public int mOptionWcMix = 70;
	public int mOptionWcLoad = 30;
	
	public BrushProperty() {
    	mType = PEN;
    	mName = "Noname";
	}
	public BrushProperty(int type, boolean pressWidth, boolean pressTrans, boolean softEdge, float r, float minR, float opaque, String name) {
    	mType = type;
    	mName = name;
    	mPressWidth = pressWidth;
    	mPressTrans = pressTrans;
    	mSoftEdge = softEdge;
    	mR = r;
    	mMinR = minR;
    	mOpaque = opaque;	
	}
	
	/**
	 * A zoom below 1 is treated as 1, so zooming out never makes a brush count as smaller. For
	 * example, mR 50 at zoom 4 gives 200 > 150, which is true; at zoom 0.5 it gives 50, which is
	 * false.
	 */
	public boolean largeBrush(NativeMangaView ndk) {
		double zoom = ndk.getZoom();
		if (zoom < 1.0) zoom = 1.0;
		if (zoom * mR > 150.0)
			return true;
		return false;
	}
	/**
	 * True only for a PEN or ERASER brush that is not large at the current zoom.
	 */
	public boolean historicalBrush(NativeMangaView ndk) {
		if (largeBrush(ndk)) return false;
		if (mType == PEN) return true;
		if (mType == ERASER) return true;
		return false;
	}

	/**
	 * Returns an opaque ARGB color for each type, used to tint the brush in the view. PEN and any
	 * unlisted type fall through to dark gray.
	 */
	public int viewColor() {
		int color;
		
		if (mType == BrushProperty.WC) color = 0xFF83E6FF;
		else if (mType == BrushProperty.AIR) color = 0xFFD0D0D0;
		else if (mType == BrushProperty.ERASER) color = 0xFFFFFFFF;
		else if (mType == BrushProperty.EDGE) color = 0xFF1BBB00;
		else  color = 0xFF303030;
		return color;
	}
	public void setType(int type) {
		mType = type;
	}
	
	public void copyFrom(BrushProperty src) {
    	mType = src.mType;
    	mName = src.mName;
    	
    	mPressWidth = src.mPressWidth;
    	mPressTrans = src.mPressTrans;
    	mR = src.mR;
    	mMinR = src.mMinR;
    	mOpaque = src.mOpaque;
    	mSoftEdge = src.mSoftEdge;
    	mIriNuki = src.mIriNuki;
    	// For other types the receiver's own watercolor values stay unchanged.
    	if (mType == WC) {
        	mOptionWcMix = src.mOptionWcMix;
        	mOptionWcLoad = src.mOptionWcLoad;
    	}		
	}
	/**
	 * Opacity and the two edge flags are reset for every type. Radius and pressure flags are reset
	 * only for PEN, WC, AIR and ERASER, so an EDGE brush keeps its current size. AIR then
	 * overrides the shared opacity with 0.25.
	 */
	public void setDefault() {
        mOpaque = 1.0f;
        mSoftEdge = false;
        mIriNuki = false;
    	if (mType == PEN) {
    		mPressWidth = true;
    		mPressTrans = false;
    		mR = 5.0f;
    		mMinR = 0.0f;
    	}
    	if (mType == WC) {
    		mPressWidth = true;
    		mPressTrans = true;
    		mR = 50.0f;
    		mMinR = 0.5f;
    		mOptionWcMix = 70;
    		mOptionWcLoad = 30;
    	}
    	if (mType == AIR) {
    		mPressWidth = true;
    		mPressTrans = true;
    		mR = 50.0f;
    		mMinR = 0.6f;
    		mOpaque = 0.25f;
    	}
		if (mType == ERASER) {
    		mPressWidth = true;
    		mPressTrans = false;
    		mR = 5.0f;
    		mMinR = 0.0f;
		}
	}
	public void saveProperty(Context context, String category, int index) {
        SharedPreferences settings     = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();
        // Keys are the category, the index, then the field name; category "brush" with index 2
        // gives "brush2type", "brush2r" and so on.
        String key = category + String.valueOf(index);
        
        ed.putInt(key + "type", mType);
        ed.putString(key + "name", mName);
        ed.putBoolean(key + "pressWidth", mPressWidth);
        ed.putBoolean(key + "pressTrans", mPressTrans);
        ed.putFloat(key + "r", mR);
        ed.putFloat(key + "minR", mMinR);
        ed.putFloat(key + "opaque", mOpaque);
        ed.putBoolean(key + "softEdge", mSoftEdge);
        ed.putBoolean(key + "iriNuki", mIriNuki);
        if (mType == WC) {
        	ed.putInt(key + "wcMix", mOptionWcMix);
        	ed.putInt(key + "wcLoad", mOptionWcLoad);
        }
        
        // commit writes synchronously, so the values are stored before this method returns.
        ed.commit();
	}
	public void loadProperty(Context context, String category, int index) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String key = category + String.valueOf(index);

        // Type is read first because the WC check below depends on it. Fallbacks for missing keys
        // differ from setDefault: minR falls back to 0.5, and the watercolor options fall back to
        // 50 instead of 70 and 30.
        mType = settings.getInt(key + "type", PEN);
        mName = settings.getString(key + "name", "Noname");
        mPressWidth = settings.getBoolean(key + "pressWidth", true);
        mPressTrans = settings.getBoolean(key + "pressTrans", false);
        
        mR = settings.getFloat(key + "r", 5.0f);
        mMinR = settings.getFloat(key + "minR", 0.5f);
        mOpaque = settings.getFloat(key + "opaque", 1.0f);
        mSoftEdge = settings.getBoolean(key + "softEdge", false);
        mIriNuki = settings.getBoolean(key + "iriNuki", false);
        if (mType == WC) {
        	mOptionWcMix = settings.getInt(key + "wcMix", 50);
        	mOptionWcLoad = settings.getInt(key + "wcLoad", 50);
        }
	}
	public void setNative(NativeMangaView ndk){
        ndk.nSetBrushMode(mType);
		ndk.nSetBrushSize(mR);
		ndk.nSetBrushMinR(mMinR);
		ndk.nSetBrushOpaque(mOpaque);
		
		ndk.nSetBrushPressWidth(mPressWidth);
		ndk.nSetBrushPressTrans(mPressTrans);
		ndk.nSetBrushIriNuki(mIriNuki);
		ndk.nSetBrushSoftEdge(mSoftEdge);
		// Option slot 0 carries mix and slot 1 carries load; these are sent only for watercolor
		// brushes.
		if (mType == WC) {
			ndk.nSetBrushOption(0, mOptionWcMix);
			ndk.nSetBrushOption(1, mOptionWcLoad);
		}
	}
}
