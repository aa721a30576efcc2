/*
 * Holds one layer's blend mode, opacity (255 by default) and flags, plus a thumbnail bitmap filled
 * by native code.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;

public class LayerProperty {
    public static final int BLEND_THROUGH  = 0;
    public static final int BLEND_NORMAL   = 1;
    public static final int BLEND_MUL      = 2;
    public static final int BLEND_ADD      = 3;
    public static final int BLEND_INVERSE  = 4;
    public static final int BLEND_OVERLAY  = 5;
    public static final int BLEND_SCREEN   = 6;
	public int     mBlend     = BLEND_NORMAL;
	public int     mAlpha     = 255;
	public boolean mVisible   = true;
	public boolean mDraft     = false;
	public boolean mClipping  = false;
	public boolean mLock      = false;
	public boolean mProtect   = false;
	public Bitmap  mThumb     = null;

	public void clearThumb() {
		if (mThumb != null) {
			mThumb.recycle();
		}
		mThumb = null;
	}
	
	/**
	 * Frees the old thumbnail first, asks native code for the thumbnail width and height, then
	 * lets it fill a new ARGB_8888 bitmap of that size.
	 */
	public void updateThumb(NativeMangaView ndk, int layer_index) {
        clearThumb();

        int size[] = ndk.nGetLayerThumbSize(layer_index);
        mThumb = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        ndk.nGetLayerThumb(layer_index, mThumb);
    }
}
