/*
 * Draws the bottom button bar of the paint screen into an offscreen bitmap and turns taps on it
 * into undo, redo, flip and panel toggles. resize must run before width, height, rect, updatePanel
 * or overlay, because the bar bitmap starts null and is only created there. Taps change the panel
 * visibility flags, which the parent reads through the getters and is told about via
 * layer().resizeUI(). updatePanel re-renders the bitmap from these flags and from the native undo,
 * redo and flip state, and overlay copies it to the bottom of the screen canvas.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class UILPBottom {
	
	/**
	 * MODE_7 shows color, undo, redo, flip, layer, option and tool. MODE_5 drops redo and flip, so
	 * its slots use the INDEX2 constants instead.
	 */
	private int mMode = MODE_7;
	private int mFullWidth, mFullHeight;
	private Bitmap mView;
	private Bitmap mIconColor, mIconUndo, mIconRedo, mIconFlip, mIconLayer, mIconOption, mIconTool, mIconHilight;
	private boolean mLayerVisible;
	private boolean mColorVisible;
	private boolean mToolVisible;
	private boolean mOptionVisible;
	public int mForeColor;
	public int mBgColor;
	
	public static final int MODE_7 = 0;
	public static final int MODE_5 = 1;
	public static final int BG_COLOR = 0xFF404040;
	public static final int INDEX_COLOR = 0;
	public static final int INDEX_UNDO = 1;
	public static final int INDEX_REDO = 2;
	public static final int INDEX_FLIP = 3;
	public static final int INDEX_LAYER = 4;
	public static final int INDEX_OPTION = 5;
	public static final int INDEX_TOOL = 6;
	public static final int INDEX2_COLOR = 0;
	public static final int INDEX2_UNDO = 1;
	public static final int INDEX2_LAYER = 2;
	public static final int INDEX2_OPTION = 3;
	public static final int INDEX2_TOOL = 4;

	private UILP mParent;
	
	public UILPBottom(UILP parent) {
		mView = null;
		mFullWidth = 100;
		mFullHeight = 100;
		mIconTool = null;
		mLayerVisible = false;
		mColorVisible = false;
		mOptionVisible = false;
		mToolVisible = false;
		mForeColor = 0xFF000000;
		mBgColor = 0xFFFFFFFF;
		mParent = parent;
	}
	
	public void setMode(int mode) {
		mMode = mode;
	}
	
	public int width() {
		return mView.getWidth();
	}

	public int height() {
		return mView.getHeight();
	}

	public boolean layerVisible() {
		return mLayerVisible;
	}
	
	public boolean colorVisible() {
		return mColorVisible;
	}
	
	public boolean optionVisible() {
		return mOptionVisible;
	}
	
	public boolean toolVisible() {
		return mToolVisible;
	}

	public void closePanel() {
		mLayerVisible = false;
		mColorVisible = false;
		mOptionVisible = false;
		mToolVisible = false;
		updatePanel();
	}
	
	/**
	 * Frees the previous tool icon and scales src to the current icon height. The bar is redrawn
	 * straight away, so resize must already have run.
	 */
	public void updateToolIcon(Bitmap src) {
		if(mIconTool != null) mIconTool.recycle();
		mIconTool = UILP.fitHeight(src, iconSize());
		updatePanel();
	}
	
	private NativeMangaView ndk() {
		return mParent.act().getNative();
	}

	/**
	 * The bar sits at the bottom-left of the full area. For example, a full height of 1000 and a
	 * bar height of 75 give a top of 925.
	 */
	public Rect rect() {
		int x = 0;
		int y = mFullHeight - mView.getHeight();
		return new Rect(x, y, x+mView.getWidth(), y+mView.getHeight());
	}
	
	/**
	 * Slots split the full width evenly, so the remainder pixels are left over. A width of 700
	 * gives 100 in MODE_7 and 140 in MODE_5.
	 */
	public int buttonWidth() {
		return (mMode==MODE_7)? mFullWidth/7 : mFullWidth/5;
	}

	/**
	 * In side mode the height comes from the full height divided by the slot count. Otherwise it
	 * is three quarters of the button width, so a width of 100 gives 75.
	 */
	public int buttonHeight() {
		if(mParent.sideMode()) return (mMode==MODE_7)? mFullHeight/7 : mFullHeight/5;
		else return (int)(buttonWidth()*0.75);
	}

	/**
	 * An icon is 80% of the button height, for example 60 for a height of 75.
	 */
	private int iconSize() {
		return (int)(buttonHeight() * 0.8);
	}

	public void resize(int w, int h) {
		mFullWidth = w;
		mFullHeight = h;
		
		if(mView != null) mView.recycle();
		// The bar is the full width and one button tall, and it must exist before updatePanel
		// below draws into it.
		mView = Bitmap.createBitmap(mFullWidth, buttonHeight(), Bitmap.Config.ARGB_8888);
		
		LayerPaint act = mParent.act();
		int m = iconSize();
		mIconColor = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
		UILP.highQualityStretch(act, R.drawable.bottom_color, mIconColor);
		mIconUndo = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
		UILP.highQualityStretch(act, R.drawable.bottom_undo, mIconUndo);
		mIconRedo = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
		UILP.highQualityStretch(act, R.drawable.bottom_redo, mIconRedo);
		mIconFlip = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
		UILP.highQualityStretch(act, R.drawable.bottom_flip, mIconFlip);
		mIconLayer = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
		UILP.highQualityStretch(act, R.drawable.bottom_layer, mIconLayer);
		mIconOption = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
		UILP.highQualityStretch(act, R.drawable.bottom_option, mIconOption);
		// A 10x10 solid green bitmap is shown in the tool slot until updateToolIcon supplies a
		// scaled tool image.
		mIconTool = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		mIconTool.eraseColor(0xFF00FF00);
		mIconHilight = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
		UILP.highQualityStretch(act, R.drawable.bottom_hilight, mIconHilight);
		updatePanel();
	}

	/**
	 * Each slot gets a theme-colored rectangle inset 2 px, which leaves BG_COLOR gaps between
	 * buttons. Icons are then offset to the slot centre using the color icon's size, which all
	 * icons but the tool icon share.
	 */
	private void updatePanel7(Paint paint, Canvas canvas) {
		int w = mFullWidth/7;
		int h = mView.getHeight();
		for(int i=0; i<7; i++) {
			int x = w * i;
			Rect r = new Rect(x + 2, 0 + 2, x + w - 2, 0 + h - 2);
			canvas.drawRect(r, paint);
			r.left += buttonWidth()/2 - mIconColor.getWidth()/2;
			r.top += buttonHeight()/2 - mIconColor.getHeight()/2;
			if(i==INDEX_COLOR) {
				int iw = mIconColor.getWidth();
				// The fore and background swatch is 85% of the icon and is raised by m/8. With iw
				// 60, m is 51, and the swatch lands at dx = left+5 and dy = top-1.
				int m = (int)(mIconColor.getWidth() * 0.85);
				int dx = r.left + iw/2 - m/2;
				int dy = r.top + iw/2 - m/2 - m/8;
				canvas.drawBitmap(mIconColor, r.left, r.top, null);
				if(colorVisible()) {
					canvas.drawBitmap(mIconHilight, r.left, r.top, null);
				}
				UILP.drawForeBG(mForeColor, mBgColor, canvas, dx, dy, m);
			}
			if(i==INDEX_UNDO) {
				Paint p = new Paint();
				// The icon is dimmed to alpha 64 when the native side reports there is nothing to
				// undo.
				if(!ndk().nCanUndo()) p.setAlpha(64);
				canvas.drawBitmap(mIconUndo, r.left, r.top, p);
			}
			if(i==INDEX_REDO) {
				Paint p = new Paint();
				if(!ndk().nCanRedo()) p.setAlpha(64);
				canvas.drawBitmap(mIconRedo, r.left, r.top, p);
			}
			if(i==INDEX_FLIP) {
				canvas.drawBitmap(mIconFlip, r.left, r.top, null);
				// The highlight bitmap is drawn over the icon while the native view is flipped,
				// and over the other icons while their panel is open.
				if(ndk().nFlipping()) canvas.drawBitmap(mIconHilight, r.left, r.top, null);
			}
			if(i==INDEX_LAYER) {
				canvas.drawBitmap(mIconLayer, r.left, r.top, null);
				if(layerVisible()) canvas.drawBitmap(mIconHilight, r.left, r.top, null);
			}
			if(i==INDEX_OPTION) {
				canvas.drawBitmap(mIconOption, r.left, r.top, null);
				if(optionVisible()) canvas.drawBitmap(mIconHilight, r.left, r.top, null);
			}
			if(i==INDEX_TOOL) {
				canvas.drawBitmap(mIconTool, r.left, r.top, null);
				if(toolVisible()) canvas.drawBitmap(mIconHilight, r.left, r.top, null);
			}
		}
	}

	/**
	 * Uses the same layout as updatePanel7 with five slots, and has no redo or flip button.
	 */
	private void updatePanel5(Paint paint, Canvas canvas) {
		int w = mFullWidth/5;
		int h = mView.getHeight();
		for(int i=0; i<5; i++) {
			int x = w * i;
			Rect r = new Rect(x + 2, 0 + 2, x + w - 2, 0 + h - 2);
			canvas.drawRect(r, paint);
			r.left += buttonWidth()/2 - mIconColor.getWidth()/2;
			r.top += buttonHeight()/2 - mIconColor.getHeight()/2;
			if(i==INDEX2_COLOR) {
				int iw = mIconColor.getWidth();
				int m = (int)(mIconColor.getWidth() * 0.85);
				int dx = r.left + iw/2 - m/2;
				int dy = r.top + iw/2 - m/2 - m/8;
				canvas.drawBitmap(mIconColor, r.left, r.top, null);
				if(colorVisible()) {
					canvas.drawBitmap(mIconHilight, r.left, r.top, null);
				}
				UILP.drawForeBG(mForeColor, mBgColor, canvas, dx, dy, m);
			}
			if(i==INDEX2_UNDO) {
				Paint p = new Paint();
				if(!ndk().nCanUndo()) p.setAlpha(64);
				canvas.drawBitmap(mIconUndo, r.left, r.top, p);
			}
			if(i==INDEX2_LAYER) {
				canvas.drawBitmap(mIconLayer, r.left, r.top, null);
				if(layerVisible()) canvas.drawBitmap(mIconHilight, r.left, r.top, null);
			}
			if(i==INDEX2_OPTION) {
				canvas.drawBitmap(mIconOption, r.left, r.top, null);
				if(optionVisible()) canvas.drawBitmap(mIconHilight, r.left, r.top, null);
			}
			if(i==INDEX2_TOOL) {
				canvas.drawBitmap(mIconTool, r.left, r.top, null);
				if(toolVisible()) canvas.drawBitmap(mIconHilight, r.left, r.top, null);
			}
		}
	}

	public void updatePanel() {
		// Clearing first removes the old icons, and the cleared color shows through the 2 px gaps.
		mView.eraseColor(BG_COLOR);

		Canvas canvas = new Canvas(mView);
		Paint paint = new Paint();
		paint.setColor(mParent.colorTheme());
		
		if(mMode == MODE_7) {
			updatePanel7(paint, canvas);
		}
		if(mMode == MODE_5) {
			updatePanel5(paint, canvas);
		}
	}

	public void overlay(Canvas canvas) {
		Rect r = rect();
		canvas.drawBitmap(mView, r.left, r.top, null);
	}
	
	private void onTouchDown7(int idx) {
		if(idx == INDEX_UNDO) {
			mParent.act().getNative().undo();
			// Redrawing after undo refreshes the dimmed state of the undo and redo icons.
			updatePanel();
		}
		if(idx == INDEX_REDO) {
			mParent.act().getNative().redo();
			updatePanel();
		}
		if(idx == INDEX_FLIP) {
			mParent.act().getNative().nFlipView();
		}
		if(idx == INDEX_LAYER) {
			// The layer panel toggles on its own, while color, option and tool close one another.
			mLayerVisible = !mLayerVisible;
			mParent.layer().resizeUI();
		}
		// Opening any one of color, option or tool clears the other two, so at most one of those
		// three is ever open.
		if(idx == INDEX_COLOR) {
			mOptionVisible = false;
			mToolVisible = false;
			mColorVisible = !mColorVisible;
			mParent.layer().resizeUI();
		}
		if(idx == INDEX_OPTION) {
			mColorVisible = false;
			mToolVisible = false;
			mOptionVisible = !mOptionVisible;
			mParent.layer().resizeUI();
		}
		if(idx == INDEX_TOOL) {
			mColorVisible = false;
			mOptionVisible = false;
			mToolVisible = !mToolVisible;
			mParent.layer().resizeUI();
		}
	}
	
	private void onTouchDown5(int idx) {
		if(idx == INDEX2_UNDO) {
			mParent.act().getNative().undo();
			updatePanel();
		}
		if(idx == INDEX2_LAYER) {
			mLayerVisible = !mLayerVisible;
			mParent.layer().resizeUI();
		}
		if(idx == INDEX2_COLOR) {
			mOptionVisible = false;
			mToolVisible = false;
			mColorVisible = !mColorVisible;
			mParent.layer().resizeUI();
		}
		if(idx == INDEX2_OPTION) {
			mColorVisible = false;
			mToolVisible = false;
			mOptionVisible = !mOptionVisible;
			mParent.layer().resizeUI();
		}
		if(idx == INDEX2_TOOL) {
			mColorVisible = false;
			mOptionVisible = false;
			mToolVisible = !mToolVisible;
			mParent.layer().resizeUI();
		}
	}
	
	public void onTouchDown(int x, int y) {
		// The tap's x is divided by the button width to get the slot index, and y is ignored. With
		// a width of 700, x = 250 gives slot 2, which is redo in MODE_7 and layer in MODE_5. An
		// index past the last slot matches no branch, so the tap does nothing.
		if(mMode == MODE_7) onTouchDown7(x / buttonWidth());
		if(mMode == MODE_5) onTouchDown5(x / buttonWidth());
	}
	
	/**
	 * Releasing a tap does nothing, because every action fires on touch down.
	 */
	public void onTouchUp(int x, int y) {
	}

}
