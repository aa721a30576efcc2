/*
 * Coordinates the app's non-canvas UI: a bottom bar plus layer, color, option and tool panels, all
 * created in the constructor. It holds the view size and a tool unit, forwards resize, drawing and
 * touch events to each panel in panel-local coordinates, and uses the bottom bar's visibility
 * flags to choose which panels are drawn and hit-tested. The color theme is read from the default
 * SharedPreferences at construction and saved whenever it changes. Static helpers draw text, scale
 * bitmaps and draw a foreground/background swatch.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

/** ツールなど色々のUI描画(キャンバス以外) */
public class UILP {
	
	/**
	 * Fallback theme when no saved ColorTheme exists.
	 */
	public final static int THEME_DEFAULT  = 0xFFF46E33;
	private     int mColorTheme = THEME_DEFAULT;
	public      int colorTheme(){return mColorTheme;}
	
	public final static int SliderBG       =  0xFFa0a0a0;
	public final static int Hilight        =  0x300095FF;
	public final static int Hilight2       =  0x180095FF;
	public final static int PanelBG        =  0xF0C0C0C0;
	public final static int OpBG           =  0xFF606060;
	public final static int DisableOpaque  =  0x20;
    
	// メニュー関係
	private int     mToolUnitSrc = 10;
	/**
	 * Effective unit: mToolUnitSrc capped by resize to one eighth of the shorter view side.
	 */
	private int     mToolUnit = 10;
	
	public  int    toolUnit(){
		return mToolUnit;
	}
	
	private int    mWidth = 100;
	private int    mHeight = 100;
	
	// 縦横の比で回転方向を判断
	public boolean sideMode(){
		return (mWidth > mHeight);
	}
	
	/**
	 * True when the last touch-down landed on a UI area rather than the canvas.
	 */
	private boolean mTouching = false;
	
	// UI
	private LayerPaint   mAct;
	public  LayerPaint  act(){return mAct;}
	
	private UILPBottom  mBottom;
	private UILPLayer   mLayer;
	private UILPColor   mColor;
	private UILPOption  mOption;
	private UILPTool    mTool;
	
	public UILPBottom bottom(){
		return mBottom;
	}
	
	public UILPLayer  layer(){
		return mLayer;
	}
	
	public UILPColor color(){
		return mColor;
	}
	
	public UILPOption option(){
		return mOption;
	}
	
	public UILPTool  tool(){
	    return mTool;
	}
	
	public boolean touching(){return mTouching;}

    // --------------------------------------------------------------------------------------------

	public UILP(LayerPaint parent, int toolUnit){
		super();
		mAct = parent;
		
		// The base unit is enlarged by 20%, truncated; for example, 50 becomes 60.
		mToolUnitSrc  = (int)(toolUnit*1.2);
		mToolUnit = mToolUnitSrc;
		
		mBottom = new UILPBottom(this);
		mLayer = new UILPLayer(this);
		mColor = new UILPColor(this);
		mOption = new UILPOption(this);
		mTool = new UILPTool(this);
		
		// openPref goes through act(), so mAct must already be set.
		openPref();
	}

	// 文字を描画
	public static void drawText(Canvas c, int toolUnit, int ix, int iy, String st){
		Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
		pa.setTextSize(toolUnit);
		pa.setColor(Color.BLACK);
		// drawText takes a baseline y, so adding toolUnit places the text's top near iy.
		c.drawText(st, ix, iy + toolUnit, pa);
	}
	
	// ビットマップをrate倍に拡大縮小した新しいビットマップを返す
	public static Bitmap fitM(Bitmap src, float rate){
		// Sizes are truncated, so 101x50 at rate 0.5 gives 50x25; a size of 0 makes createBitmap
		// throw.
		int w = (int)(src.getWidth()*rate);
		int h = (int)(src.getHeight()*rate);
		Bitmap tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		tmp.eraseColor(0);
		Canvas c = new Canvas(tmp);
		Paint p = new Paint();
		p.setFilterBitmap(true);
		Matrix mt = new Matrix();
		mt.postScale(rate, rate);
		c.drawBitmap(src, mt, p);
		return tmp;
	}
	// 指定サイズに拡大縮小
	public static Bitmap fitHeight(Bitmap src, int height){
		// Keeps the aspect ratio; for example, 200x100 fitted to height 50 uses rate 0.5 and gives
		// 100x50.
		float rate = (float)height / (float)src.getHeight();
		return fitM(src, rate);
	}
	public static Bitmap fitWidth(Bitmap src, int width){
		float rate = (float)width / (float)src.getWidth();
		return fitM(src, rate);
	}
	// 高品質なbmap拡大縮小転送
	public static void highQualityStretch(Bitmap src, Bitmap dest){
		// dest is cleared first, then src is scaled independently in x and y to fill it exactly.
		dest.eraseColor(0);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Matrix m = new Matrix();
		m.postScale(
				(float)dest.getWidth() / (float)src.getWidth(),
				(float)dest.getHeight() / (float)src.getHeight());
			canvas.drawBitmap(src, m, paint);
	}
	public static void highQualityStretch(Activity act, int resID, Bitmap dest){
		// Decodes the resource anew on every call.
		Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), resID);
		highQualityStretch(bmp, dest);
	}

	public static void drawForeBG(int foreColor, int bgColor, Canvas c, int xc, int yc, int toolUnit){
		Paint pa = new Paint();
		Paint paS = new Paint();
		paS.setStyle(Paint.Style.STROKE);
		int n;
		int cx1 = xc;
		int cy1 = yc;
		// Each square's side is 55% of toolUnit, and the background square is offset by a third;
		// for example, a toolUnit of 30 gives a 16 px side and a 10 px offset. The background is
		// drawn first, so the foreground overlaps it.
		n = (int)(toolUnit * 0.55);
		int cx2 = cx1 + toolUnit/3;
		int cy2 = cy1 + toolUnit/3;
		Rect rb = new Rect(cx2, cy2, cx2+n, cy2+n);
		pa.setStyle(Paint.Style.FILL);
		pa.setColor(bgColor);
		c.drawRect(rb, pa);
		paS.setColor(0xFF404040);
		c.drawRect(rb, paS);
		Rect rf = new Rect(cx1, cy1, cx1+n, cy1+n);
		pa.setColor(foreColor);
		c.drawRect(rf, pa);
		paS.setColor(0xFF404040);
		c.drawRect(rf, paS);
	}

	public void setColorTheme(int color){
		mColorTheme = color;
		// Panels are redrawn with the new theme before it is persisted.
		bottom().updatePanel();
		tool().updatePanel();
		savePref();
	}

	public void openPref(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act());
		mColorTheme = settings.getInt("ColorTheme", THEME_DEFAULT);
	}
	public void savePref(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act());
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("ColorTheme", mColorTheme);
    // commit writes synchronously on the calling thread.
    editor.commit();
	}

	public boolean panelOpening(){
		return mBottom.colorVisible() || mBottom.layerVisible() || mBottom.optionVisible() || mBottom.toolVisible();
	}
	
	public void closePanel(){
		mBottom.closePanel();
	}
	
	public boolean layerPanelOpening(){
		return mBottom.layerVisible();
	}
	
	public int layerPanelWidth(){
		return mLayer.width();
	}
	
	public boolean insideCanvas(int ix, int iy) {
		// The bottom bar always counts as UI; the other panels count only while the bottom bar
		// reports them as visible.
		if (mBottom.rect().contains(ix, iy)) return false;
		if (mBottom.layerVisible())  if (mLayer.rect().contains(ix, iy)) return false;
		if (mBottom.colorVisible())  if (mColor.rect().contains(ix, iy)) return false;
		if (mBottom.optionVisible()) if (mOption.rect().contains(ix, iy)) return false; 
		if (mBottom.toolVisible())   if (mTool.rect().contains(ix, iy)) return false;
		return true;
	}
	
	// 各種パネルのリサイズ
	public void resizeUI(){
		mBottom.resize(mWidth, mHeight);
		mLayer.resize(mWidth, mHeight);
		mColor.resize(mWidth, mHeight);
		mOption.resize(mWidth, mHeight);
		mTool.resize(mWidth, mHeight);
		mTool.refreshBottomTool();
	}
	
	public void resize(int w, int h){
		mWidth  = w;
		mHeight = h;
		// Worked example: a base unit of 60 on a 320x480 view gives m = 320, so the unit becomes
		// 320 / 8 = 40.
		int m = mWidth;
		if (mHeight < mWidth) m = mHeight;
		mToolUnit = mToolUnitSrc;
		if (mToolUnit > m/8) mToolUnit = m/8;
		resizeUI();
	}	
	
	public void overlay(Canvas c){
		mBottom.overlay(c);
		if (mBottom.layerVisible())  mLayer.overlay(c);
		if (mBottom.colorVisible())  mColor.overlay(c);
		if (mBottom.optionVisible()) mOption.overlay(c);
		if (mBottom.toolVisible())   mTool.overlay(c);
	}
	
	// 外部からボタン操作が来た時
	public void onTouchDown(int ix, int iy){
		// mTouching is recorded before dispatch. Every visible panel containing the point gets the
		// event, so overlapping panels all receive it.
		mTouching = !insideCanvas(ix, iy);
		Rect r = mBottom.rect();
		if (r.contains(ix, iy))           mBottom.onTouchDown(ix - r.left, iy - r.top);
		
		if (mBottom.layerVisible()) {
			r = mLayer.rect();
			if (r.contains(ix, iy)) mLayer.onTouchDown(ix - r.left, iy - r.top);
		}
		if (mBottom.colorVisible()) {
			r = mColor.rect();
			if (r.contains(ix, iy)) mColor.onTouchDown(ix - r.left, iy - r.top);
		}
		if (mBottom.toolVisible()){
		    r = mTool.rect();
		    if (r.contains(ix, iy)) mTool.onTouchDown(ix - r.left, iy - r.top);
		}
		if (mBottom.optionVisible()){
			r = mOption.rect();
			if (r.contains(ix, iy)) mOption.onTouchDown(ix - r.left, iy - r.top);
		}
	}
	
	public void onTouchMove(int ix, int iy){
		Rect r;

		// Move and up events reach these panels regardless of visibility or whether they contain
		// the point, so local coordinates may be negative or out of bounds. The tool panel
		// receives only touch-down.
		r = mLayer.rect();
		mLayer.onTouchMove(ix - r.left, iy - r.top);

		r = mColor.rect();
		mColor.onTouchMove(ix - r.left, iy - r.top);

		r = mOption.rect();
		mOption.onTouchMove(ix - r.left, iy - r.top);

	}
	
	public void onTouchUp(int ix, int iy){
		Rect r;

		r = mBottom.rect();
		mBottom.onTouchUp(ix - r.left, iy - r.top);

		r = mLayer.rect();
		mLayer.onTouchUp(ix - r.left, iy - r.top);

		r = mColor.rect();
		mColor.onTouchUp(ix - r.left, iy - r.top);

		r = mOption.rect();
		mOption.onTouchUp(ix - r.left, iy - r.top);
	}
	
	// ネイティブの処理後に、色々と画面更新やUI切り替えだけ行う
	public void onTouchUpAfterNativeUp(){
		mBottom.updatePanel();
		mLayer.updateList();
		mLayer.updatePanel();
		
		if (mTool.activeTool() == UILPTool.TOOL_GRAD){
			act().getNative().onUpdateView();
		}
		if (mTool.activeTool() == UILPTool.TOOL_SPOIT){
			// The picked color is forced fully opaque before it becomes the current color.
			int color = act().getNative().nGetColor();
			color = color | 0xFF000000;
			mColor.setColor(color);
			mColor.refrectForeBgToBottom();
	    }
	}
		
	public void updateAll(){
	    // The layer scroll is reset before the layer content is refreshed, and the bottom bar is
	    // updated last.
	    mLayer.initSpring();
	    mLayer.updateAll();
	    mBottom.updatePanel();
	}
}
