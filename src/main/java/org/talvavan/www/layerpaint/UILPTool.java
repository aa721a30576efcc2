/*
 * Builds and draws a tool-selection panel that sits at the bottom of the screen, directly above
 * the parent's bottom bar. resize must run before rect, width, updatePanel or overlay, because it
 * creates the panel bitmap and the scaled icons those methods read. updatePanel paints a 2x5 grid
 * of tool buttons plus a column of zoom buttons into that offscreen bitmap, and overlay copies it
 * onto a canvas. onTouchDown hit-tests the same rectangles, passes the chosen tool or zoom to the
 * native view, redraws, and updates the bottom bar's icon.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// ミニパネル

public class UILPTool {
	
	/**
	 * Ids 0 to 9 are laid out row-major in the grid (id = row * 5 + column), so each value is also
	 * a grid position. 10 and 11 are drawn as the zoom column, indexed TOOL_ZOOMIN + row.
	 */
	public final static int TOOL_BRUSH = 0;
	public final static int TOOL_ERASER = 1;
	public final static int TOOL_LINE = 2;
	public final static int TOOL_RECT = 3;
	public final static int TOOL_SELECT = 4;
	public final static int TOOL_SPOIT = 5;
	public final static int TOOL_MOVE = 6;
	public final static int TOOL_BUCKET = 7;
	public final static int TOOL_GRAD = 8;
	public final static int TOOL_HAND = 9;
	public final static int TOOL_ZOOMIN = 10;
	public final static int TOOL_ZOOMOUT = 11;
	
	private UILP mParent = null;
	private int mActiveTool = TOOL_BRUSH;
	private int mFullWidth  = 100;
	private int mFullHeight = 100;
	/**
	 * Side length in pixels of one button cell, taken from the parent and refreshed on each
	 * resize.
	 */
	private int mToolUnit = 10;
	
	private Bitmap mView = null;
	
	private Bitmap mIconBrush = null;
	private Bitmap mIconEraser = null;
	private Bitmap mIconLine = null;
	private Bitmap mIconRect = null;
	private Bitmap mIconSelect = null;
	private Bitmap mIconSpoit = null;
	private Bitmap mIconMove = null;
	private Bitmap mIconBucket = null;
	private Bitmap mIconGrad = null;
	private Bitmap mIconHand = null;
	private Bitmap mIconZoomIn = null;
	private Bitmap mIconZoomOut = null;
	
	public UILPTool(UILP par) {
		mParent = par;
		mToolUnit = mParent.toolUnit();
	}
	
	public int activeTool() { return mActiveTool; }
	public boolean brushOrEraser() {
		return mActiveTool == TOOL_BRUSH || mActiveTool == TOOL_ERASER;
	}

	int width() { return mView.getWidth(); }
	int height() { return mView.getHeight(); }
	/**
	 * The panel's bottom edge meets the top of the bottom bar; e.g. full height 1000, bar 100,
	 * unit 50 gives a panel 150 high, so y0 = 750.
	 */
	public Rect rect() {
		int bh = mParent.bottom().height();
		
		// ツールの表示領域は下部
		int x0 = 0;
		int y0 = mFullHeight - bh - mView.getHeight();
		return new Rect(x0, y0, x0 + mView.getWidth(), y0 + mView.getHeight());
	}
	private NativeMangaView ndk() { return mParent.act().getNative(); }
	
	/**
	 * Decodes a new, unscaled bitmap from resources on every call; any id outside 0 to 11 returns
	 * null.
	 */
	public Bitmap toolIconSrc(int idx) {
		// ツールアイコンの内容をBitmapで渡す
		Bitmap src = null;
		LayerPaint act = mParent.act();
		if (idx == TOOL_BRUSH) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_brush);
		}
		if (idx == TOOL_ERASER) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_eraser);
		}
		if (idx == TOOL_LINE) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_line);
		}
		if (idx == TOOL_RECT) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_fillrect);
		}
		if (idx == TOOL_SELECT) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_selectrect);
		}
		if (idx == TOOL_SPOIT) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_spoit);
		}
		if (idx == TOOL_MOVE) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_move);
		}
		if (idx == TOOL_BUCKET) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_bucket);
		}
		if (idx == TOOL_GRAD) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_gradient);
		}
		if (idx == TOOL_HAND) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_hand);
		}
		if (idx == TOOL_ZOOMIN) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_zoomin);
		}
		if (idx == TOOL_ZOOMOUT) {
			src = BitmapFactory.decodeResource(act.getResources(), R.drawable.tool_zoomout);
		}
		return src;
	}
	
	/**
	 * The panel is three units tall: two button rows plus a half-unit margin above and below.
	 * Icons are scaled to 80% of a cell, e.g. 40 pixels high for a unit of 50.
	 */
	public void resize(int wt, int ht) {
		mFullWidth = wt;
		mFullHeight = ht;
		mToolUnit = mParent.toolUnit();
		if (mView != null) mView.recycle();
		mView = Bitmap.createBitmap(mFullWidth, mToolUnit * 3, Bitmap.Config.ARGB_8888);
		
		// ツールアイコンを生成
		int iconSiz = (int)(mToolUnit * 0.8);
		{
			Bitmap bmp;
			bmp = toolIconSrc(TOOL_BRUSH);
			mIconBrush = UILP.fitHeight(bmp, iconSiz);
			
			bmp = toolIconSrc(TOOL_ERASER);
			mIconEraser = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_LINE);
			mIconLine = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_RECT);
			mIconRect = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_SELECT);
			mIconSelect = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_SPOIT);
			mIconSpoit = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_MOVE);
			mIconMove = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_BUCKET);
			mIconBucket = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_GRAD);
			mIconGrad = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_HAND);
			mIconHand = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_ZOOMIN);
			mIconZoomIn = UILP.fitHeight(bmp, iconSiz);

			bmp = toolIconSrc(TOOL_ZOOMOUT);
			mIconZoomOut = UILP.fitHeight(bmp, iconSiz);
		}
		
		updatePanel();
	}
	
	/**
	 * Returns the icons scaled in resize, so these are null until resize has run.
	 */
	private Bitmap toolIcon(int idx) {
		return
		(idx == TOOL_BRUSH) ? mIconBrush :
		(idx == TOOL_ERASER) ? mIconEraser :
		(idx == TOOL_LINE) ? mIconLine :
		(idx == TOOL_RECT) ? mIconRect :
		(idx == TOOL_SELECT) ? mIconSelect :
		(idx == TOOL_SPOIT) ? mIconSpoit :
		(idx == TOOL_MOVE) ? mIconMove :
		(idx == TOOL_BUCKET) ? mIconBucket :
		(idx == TOOL_GRAD) ? mIconGrad :
		(idx == TOOL_HAND) ? mIconHand :
		(idx == TOOL_ZOOMIN) ? mIconZoomIn :
		(idx == TOOL_ZOOMOUT) ? mIconZoomOut : null;
	}

	/**
	 * The button block is 6.5 units wide: five tool columns, a half-unit gap, then the zoom
	 * column. With width 800 and unit 50, the offset is 400 - 162 = 238.
	 */
	private int toolOfsCenter() {
		// 中央位置を計算
		return width() / 2 - (int)(6.5 * mToolUnit) / 2;
	}
	
	private Rect toolRect(int px, int py) {
		int x = toolOfsCenter() + mToolUnit * px;
		int y = mToolUnit / 2 + mToolUnit * py;
		return new Rect(x, y, x + mToolUnit, y + mToolUnit);
	}
	
	/**
	 * Placed at 5.5 units, which leaves a half-unit gap after the fifth tool column ends at 5
	 * units.
	 */
	private Rect zoomRect(int p) {
		int x = toolOfsCenter() + (int)(5.5 * mToolUnit);
		int y = mToolUnit / 2 + mToolUnit * p;
		return new Rect(x, y, x + mToolUnit, y + mToolUnit);
	}

	public void updatePanel() {
		// Filling the whole bitmap clears the previous frame; this grey also shows through the
		// gaps between cells.
		mView.eraseColor(0xff404040);
		Canvas hdc = new Canvas(mView);
		Paint paint = new Paint();
		paint.setColor(mParent.colorTheme());
		
		// ツール
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 5; i++) {
				// Alpha is reset for each cell because the active tool's icon lowers it to 64.
				paint.setAlpha(255);
				int idx = j * 5 + i;
				Bitmap src = toolIcon(idx);
				Rect r = toolRect(i, j);
				// Shrinking each cell by one pixel per side leaves a 1-pixel background line
				// between neighbouring buttons.
				r.left++;
				r.top++;
				r.right--;
				r.bottom--;
				hdc.drawRect(r, paint);
				
				// アイコンを中央に
				int ox = (mToolUnit / 2) - (src.getWidth() / 2);
				int oy = (mToolUnit / 2) - (src.getHeight() / 2);
				// The full cell is fetched again so the icon is centred on it, e.g. unit 50 with
				// an icon 40 wide gives ox = 25 - 20 = 5.
				r = toolRect(i, j);
				// The active tool is marked only by drawing its icon faintly over the filled cell.
				if (idx == mActiveTool) paint.setAlpha(64);
				hdc.drawBitmap(src, r.left + ox, r.top + oy, paint);
			}
		}
		
		// ズーム系
		paint.setAlpha(255);
		for (int j = 0; j < 2; j++) {
			Rect r = zoomRect(j);
			r.left++;
			r.top++;
			r.right--;
			r.bottom--;
			hdc.drawRect(r, paint);
			
			// Row 0 shows zoom-in and row 1 shows zoom-out; these buttons are never drawn as
			// active.
			Bitmap src = toolIcon(TOOL_ZOOMIN + j);
			
			// アイコンを中央に
			int ox = (mToolUnit / 2) - (src.getWidth() / 2);
			int oy = (mToolUnit / 2) - (src.getHeight() / 2);
			r = zoomRect(j);
			hdc.drawBitmap(src, r.left + ox, r.top + oy, paint);
		}
	}
	
	public void overlay(Canvas hdc) {
		Rect r = rect();
		// Draws at rect(), so the canvas is expected to share the origin and size given to resize.
		hdc.drawBitmap(mView, r.left, r.top, null);
	}
	
	public void refreshBottomTool() {
		Bitmap icon = toolIconSrc(mActiveTool);
		mParent.bottom().updateToolIcon(icon);
	}
	
	/**
	 * Coordinates are tested against panel-local rectangles, so they must be relative to the
	 * panel's top-left corner, not to the screen. The hit test uses the full cell, so the 1-pixel
	 * border also counts as a touch.
	 */
	public void onTouchDown(int ix, int iy) {
		// 直接触ったのかも
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < 5; i++) {
				Rect r = toolRect(i, j);
				if (r.contains(ix, iy)) {
					int idx = j * 5 + i;
					
					// The native side is told first; then local state, the panel and the bottom
					// icon follow.
					ndk().nSetTool(idx);
					mActiveTool = idx;
					updatePanel();
					refreshBottomTool();
					
					// ブラシを連動
					if (mActiveTool == TOOL_BRUSH) {
						mParent.option().setBrush();
						mParent.option().updateAllSpring();
					}
					if (mActiveTool == TOOL_LINE) {
						mParent.option().setBrush();
						mParent.option().updateAllSpring();
					}
					if (mActiveTool == TOOL_ERASER) {
						mParent.option().setEraser();
						mParent.option().updateAllSpring();
					}
				}
			}
		}
		// Zoom buttons only forward to the native view and never change the active tool.
		for (int j = 0; j < 2; j++) {
			Rect r = zoomRect(j);
			if (r.contains(ix, iy)) {
				if (j == 0) ndk().onZoomIn();
				if (j == 1) ndk().onZoomOut();
			}
		}
		
	}

}
