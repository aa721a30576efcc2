/*
 * Draws a color-picker panel and handles its touches: a hue ring with a saturation/value square
 * inside it, four tool buttons, and a grid of saved palette swatches. resize must run before
 * anything that draws, because it creates every bitmap and builds the ring, the gradient and the
 * panel in that order. Touches change either the hue angle or the marker position in the gradient.
 * Each change rebuilds the gradient, reads the foreground color back out of it, and pushes that
 * color to the native layer and to the bottom bar. The palette is stored in the default shared
 * preferences, keyed by a count plus one key per index.
 */
package org.talvavan.www.layerpaint;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/* *********************************************************** */
public class UILPColor {
	//---------------------------------------------------------------------------
	private int mFullWidth = 100;
	private int mFullHeight = 100;
	/**
	 * Side length of one tool button; the panel is four of these tall, so height() is 4 *
	 * mToolUnit after resize.
	 */
	private int mToolUnit = 10;
	private Bitmap mView = null;
	private int mForeColor = 0xff000000;
	private int mBGColor = 0xffffffff;
	/**
	 * True between onTouchDown and onTouchUp; onTouchMove does nothing while it is false.
	 */
	private boolean mTouching = false;
	private ArrayList<Integer> mColors = null;
	//---------------------------------------------------------------------------
	public int mTouchColor = 0;
	//---------------------------------------------------------------------------
	public int mActiveIndex = -1;
	/**
	 * Hue angle of the foreground in radians, as returned by atan2 (-PI..PI); currentHue
	 * normalizes it. mWheelX/mWheelY are the marker's pixel position inside mColorGrad. The "2"
	 * fields hold the same state for the background color and change only in swapColor.
	 */
	private double mWheelRad = 0.0;
	private int mWheelX = 0;
	private int mWheelY = 0;
	private double mWheelRad2 = 0.0;
	private int mWheelX2 = 0;
	private int mWheelY2 = 0;
	/**
	 * Thickness of the hue ring in pixels, set to 0.65 of a tool unit by resize.
	 */
	private int mWheelH = 10;
	private boolean mHueChanging = false;
	private boolean mSVChanging = false;
	private Bitmap mColorWheel = null;
	private Bitmap mColorGrad = null;
	private Bitmap mIconColor = null;
	private Bitmap mIconAdd = null;
	private Bitmap mIconRemove = null;
	private Bitmap mIconTheme = null;
	//---------------------------------------------------------------------------
	private UILP mParent = null;
	//---------------------------------------------------------------------------
	public UILPColor ( UILP parent ) {
		// Starts with a black and white palette, which openPalette replaces only if a saved
		// palette exists. No bitmaps exist until resize runs.
		mParent = parent;
		mToolUnit = mParent.toolUnit();
		mColors = new ArrayList<Integer>();
		mColors.add(0xFF000000);
		mColors.add(0xFFFFFFFF);
		openPalette();
	}
	//---------------------------------------------------------------------------
	int width () { return mView.getWidth(); }
	int height () { return mView.getHeight(); }
	/**
	 * Places the panel at the left edge, directly above the bottom bar. Example: full height 1000,
	 * bottom bar 80 and panel 160 give top 760.
	 */
	public Rect rect () {
		int bh = mParent.bottom().height();
		int x = 0;
		int y = mFullHeight - bh - mView.getHeight();
		return new Rect(x, y, x + mView.getWidth(), y + mView.getHeight());
	}
	/**
	 * The four tool buttons sit in one column just right of the square wheel area (x = height()),
	 * one tool unit per row: swap, add, remove, theme.
	 */
	private Rect colorRect () {
		int x = height();
		int y = 0;
		return (new Rect(x, y, x + mToolUnit, y + mToolUnit));
	}
	private Rect addRect () {
		int x = height();
		int y = mToolUnit;
		return (new Rect(x, y, x + mToolUnit, y + mToolUnit));
	}
	private Rect removeRect (){
		int x = height();
		int y = mToolUnit * 2;
		return (new Rect(x, y, x + mToolUnit, y + mToolUnit));
	}
	private Rect themeRect (){
		int x = height();
		int y = mToolUnit * 3;
		return (new Rect(x, y, x + mToolUnit, y + mToolUnit));
	}
	//---------------------------------------------------------------------------
	private NativeMangaView ndk () { return mParent.act().getNative(); }
	//---------------------------------------------------------------------------
	public static int blend ( final int destcolor, final int srcColor, int alpha )
	{
		// Alpha is inverted first, so alpha 0 returns the source color and 255 returns the
		// destination. Example: blend(black, white, 0) gives r = 255, i.e. white. The result is
		// always opaque.
		int dr = (destcolor >> 16) & 0x0ff;
		int dg = (destcolor >> 8) & 0x0ff;
		int db = (destcolor >> 0) & 0x0ff;
		int sr = (srcColor >> 16) & 0x0ff;
		int sg = (srcColor >> 8) & 0x0ff;
		int sb = (srcColor >> 0) & 0x0ff;
		alpha = 255 - alpha;
		int r = (sr * alpha + dr * (255-alpha)) / 255;
		int g = (sg * alpha + dg * (255-alpha)) / 255;
		int b = (sb * alpha + db * (255-alpha)) / 255;
		return 0xFF000000 + ( (r << 16) + (g << 8) + b );
	}
	//---------------------------------------------------------------------------
	public static Point nearestPos ( Bitmap bmp, int color ) {
		// Brute-force search of every pixel by squared RGB distance, ignoring alpha. The strict <
		// keeps the first pixel in row-major order on ties.
		Point p = new Point();
		int len = 999999999;
		int sr = (color & 0xFF0000) >> 16;
		int sg = (color & 0x00FF00) >> 8;
		int sb = (color & 0x0000FF);
		for ( int j = 0; j < bmp.getHeight(); ++j ) {
			for ( int i = 0; i < bmp.getWidth(); ++i ) {
				int c = bmp.getPixel(i, j);
				int r = (c & 0xFF0000) >> 16;
				int g = (c & 0x00FF00) >> 8;
				int b = (c & 0x0000FF);
				int dif = (r - sr) * (r - sr) + (g - sg) * (g - sg) + (b - sb) * (b - sb);
				if ( dif < len ) {
					p.x = i;
					p.y = j;
					len = dif;
				}
			}
		}
		return p;
	}
	//---------------------------------------------------------------------------
	public void openPalette () {
		// A stored count of 0 (or none saved) keeps the current list. A missing "PalN" key reads
		// as 0, i.e. transparent black.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mParent.act());
		int num = settings.getInt("PalNum", 0);
		if ( num == 0 ) return;
		mColors.clear();
		for ( int i = 0; i < num; ++i ) {
			String s = "Pal" + String.valueOf(i);
			int color = settings.getInt(s, 0);
			mColors.add(color);
		}
	}
	//---------------------------------------------------------------------------
	public void savePalette () {
		// Writes the count and entries 0..size-1. Keys left over from a longer palette stay stored
		// but are never read, because openPalette stops at the count. commit writes synchronously.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mParent.act());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PalNum", mColors.size());
		for ( int i = 0; i < mColors.size(); ++i ) {
			String s = "Pal" + String.valueOf(i);
			editor.putInt(s, mColors.get(i));
		}
		editor.commit();
	}
	//---------------------------------------------------------------------------
	public int currentColor () { return mForeColor; }
	public int currentR () { return (mForeColor >> 16) & 0x0ff; }
	public int currentG () { return (mForeColor >> 8) & 0x0ff; }
	public int currentB () { return (mForeColor >> 0) & 0x0ff; }
	public int bgColor () { return mBGColor; }
	public int bgR () { return (mBGColor >> 16) & 0x0ff; }
	public int bgG () { return (mBGColor >> 8) & 0x0ff; }
	public int bgB () { return (mBGColor >> 0) & 0x0ff; }
	//---------------------------------------------------------------------------
	private void applyForeBG () {
		// Sends both colors to the native layer as separate R, G, B components.
		ndk().nSetColor(currentR(), currentG(), currentB());
		ndk().nSetColorBG(bgR(), bgG(), bgB());
	}
	/**
	 * The wheel angle and marker swap along with the colors, so the wheel shows the new
	 * foreground. updateSV must follow the swap, since the gradient depends on the swapped hue.
	 */
	public void swapColor () {
		int tmp = mForeColor; mForeColor = mBGColor; mBGColor = tmp;
		applyForeBG();
		double tmpd = mWheelRad; mWheelRad = mWheelRad2; mWheelRad2 = tmpd;
		tmp = mWheelX; mWheelX = mWheelX2; mWheelX2 = tmp;
		tmp = mWheelY; mWheelY = mWheelY2; mWheelY2 = tmp;
		updateSV();
		updatePanel();
		ndk().nSetColor(currentR(), currentG(), currentB());
		ndk().nSetColorBG(bgR(), bgG(), bgB());
		refrectForeBgToBottom();
	}
	/**
	 * Needs mColorGrad, so it is only valid after resize. The hue in degrees becomes radians, e.g.
	 * 120 -> 2PI/3. The gradient is rebuilt for that hue first, and then the marker goes to the
	 * pixel closest to the color.
	 */
	public void setColor ( int color ) {
		float[] hsv = {0,0,0};
		Color.colorToHSV(color, hsv);
		mWheelRad = hsv[0] * 2 * Math.PI / 360.0;
		updateSV();
		Point p = nearestPos(mColorGrad, color);
		mWheelX = p.x;
		mWheelY = p.y;
		mForeColor = color;
		updatePanel();
		applyForeBG();
	}
	/**
	 * Turns a negative atan2 angle into 0..2PI, e.g. -PI/2 -> 3PI/2 -> 270 degrees, and returns
	 * that hue at full saturation and value.
	 */
	private int currentHue () {
		double rad = mWheelRad;
		if ( rad < 0.0 ) rad += Math.PI * 2.0;
		float[] hsv = { (float)(360.0 * rad / (Math.PI * 2.0)), 1.0f, 1.0f };
		return Color.HSVToColor(hsv);
	}
	//---------------------------------------------------------------------------
	private void updateHue ( final Paint paint ) {	
		// Paints a white disk, then a black inner disk inset by mWheelH, which leaves a white
		// ring. The pixel loop then turns black into fully transparent. In ring pixels the blue
		// byte is shifted into the alpha byte, so anti-aliased grey edges become partly
		// transparent. The hue comes from the pixel's angle around the center, increasing
		// clockwise because y points down.
		mColorWheel.eraseColor(0xff000000);
		Canvas canvas = new Canvas(mColorWheel);
		paint.setColor(0xffffffff);
		RectF rect = new RectF(0, 0, height(), height());
		canvas.drawOval(rect, paint);
		paint.setColor(0xff000000);
		RectF rect2 = new RectF(mWheelH, mWheelH, height() - mWheelH, height() - mWheelH);
		canvas.drawOval(rect2, paint);
		int wheelWidth = mColorWheel.getWidth();
		int[] pixels = new int[wheelWidth];
		int mx = mColorWheel.getWidth() / 2;
		int my = mColorWheel.getHeight() / 2;
		for ( int j = 0; j < mColorWheel.getHeight(); ++j ) {
			mColorWheel.getPixels(pixels, 0, wheelWidth, 0, j, wheelWidth, 1);
			for ( int i = 0; i < mColorWheel.getWidth(); ++i ) {
				int sc = pixels[i];
				if ( sc == 0xff000000 ) {
					sc = 0;
				}
				else {
					double rad = Math.atan2(j-my, i-mx);
					if ( rad < 0.0 ) rad += Math.PI * 2.0;
					float[] f = { (float)(360.0 * rad / (Math.PI * 2.0)), 1.0f, 1.0f };
					int c = Color.HSVToColor(f);
					sc <<= 24;
					c &= 0xFFFFFF;
					sc |= c;
				}
				pixels[i] = sc;
			}
			mColorWheel.setPixels(pixels, 0, wheelWidth, 0, j, wheelWidth, 1);
		}
	}
	/**
	 * The top row runs from white at the left toward the pure hue at the right. The left and right
	 * columns each fade from their top pixel toward black. Each inner row then blends between its
	 * own left and right edge pixels. The order matters, because every step reads pixels written
	 * by the one before. The inner loop divides by the height; the square shape of the gradient
	 * makes that equal to the width.
	 */
	private void updateSV () {
		mColorGrad.eraseColor(0xffffffff);

		int c1 = 0;
		int c2 = 0;
		int hue = currentHue();

		int gradWidth = mColorGrad.getWidth();
		int[] pixels = new int[gradWidth];

		// X-Grad
		for ( int i = 0; i < mColorGrad.getWidth(); ++i ) {
			int a = i * 255 / mColorGrad.getWidth();
			int color = blend(hue, 0xffffffff, a);
			mColorGrad.setPixel(i, 0, color);
		}
		// Y-Grad
		for ( int i = 0; i < mColorGrad.getHeight(); ++i ) {
			int a = i * 255 / mColorGrad.getHeight();
			int color = blend(0xff000000, mColorGrad.getPixel(0,0), a);
			mColorGrad.setPixel(0, i, color);
		}
		for ( int i = 0; i < mColorGrad.getHeight(); ++i ) {
			int a = i * 255 / mColorGrad.getHeight();
			int x = mColorGrad.getWidth()-1;
			int color = blend(0xff000000, mColorGrad.getPixel(x, 0), a);
			mColorGrad.setPixel(x, i, color);
		}
		// Into-X
		for ( int j = 1; j < mColorGrad.getHeight(); ++j ) {
			c2 = mColorGrad.getPixel(mColorGrad.getWidth()-1, j);
			c1 = mColorGrad.getPixel(0, j);
			// Reads the row from x = 1 into pixels[1..], so the indexes match i in the loop below;
			// the two edge pixels are left untouched.
			mColorGrad.getPixels(pixels, 1, gradWidth, 1, j, gradWidth - 2, 1);
			for ( int i = 1; i < mColorGrad.getWidth()-1; ++i ) {
				int a = (i) * 255 / (mColorGrad.getHeight());
				int color = blend(c2, c1, a);
				pixels[i] = color;
			}
			mColorGrad.setPixels(pixels, 1, gradWidth, 1, j, gradWidth - 2, 1);
		}
	}
	/**
	 * Copies both colors into the bottom bar's fields and has it redraw.
	 */
	public void refrectForeBgToBottom () {
		UILPBottom bot = mParent.bottom();
		bot.mForeColor = currentColor();
		bot.mBgColor = bgColor();
		bot.updatePanel();
	}
	//---------------------------------------------------------------------------
	private int palUnit () { return (int)(0.75 * mToolUnit); }
	/**
	 * Width left for the palette to the right of the wheel and the tool column. Example: width
	 * 1080 with tool unit 100 gives 1080 - 400 - 100 = 580, and with palUnit 75 that fits 7
	 * swatches per row.
	 */
	private int palWidth () { return (width() - height() - mToolUnit); }
	/**
	 * Redraws the whole panel onto mView. It uses the current mColorWheel and mColorGrad, so those
	 * must be rebuilt first.
	 */
	public void updatePanel () {
		mView.eraseColor(0xC0E6E6E6);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(mView);
		RectF rect = new RectF(4, 4, height() - 4, height() - 4);
		paint.setColor(0xFFE0E0E0);
		canvas.drawRect(rect, paint);
		canvas.drawBitmap(mColorWheel, 0, 0, paint);
		// Centers the gradient square inside the wheel square.
		int svx = height() / 2 - mColorGrad.getWidth() / 2;
		int svy = height() / 2 - mColorGrad.getHeight() / 2;
		canvas.drawBitmap(mColorGrad, svx, svy, paint);
		// Wheel-Icon
		int gw = mColorGrad.getWidth() / 2;
		int gh = mColorGrad.getHeight() / 2;
		// Puts the hue marker on the middle of the ring: radius height/2 - mWheelH/2, at angle
		// mWheelRad.
		float px = (height() / 2 - mWheelH / 2) * (float)Math.cos((float)mWheelRad);
		float py = (height() / 2 - mWheelH / 2) * (float)Math.sin((float)mWheelRad);
		canvas.drawCircle(svx + gw + px, svy + gh + py, mWheelH / 4, paint);
		// Grad-Icon
		canvas.drawCircle(mWheelX + svx, mWheelY + svy, mWheelH / 4, paint);
		//-----------------------------------------------------------------------
		int tu = mToolUnit;
		//------------------------------------------------------------
		mIconColor.eraseColor(0xFFFFFFFF);
		Canvas c = new Canvas(mIconColor);
		UILP.drawForeBG(currentColor(), bgColor(), c, 0, 0, tu);
		// Tool UI frame
		paint.setColor(UILP.OpBG);
		Rect r1 = new Rect(height()+2, tu * 1 + 2, height() + tu - 2, tu * 2 - 2);
		canvas.drawRect(r1, paint);
		Rect r2 = new Rect(height()+2, tu * 2 + 2, height() + tu - 2, tu * 3 - 2);
		canvas.drawRect(r2, paint);
		Rect r3 = new Rect(height()+2, tu * 3 + 2, height() + tu - 2, tu * 4 - 2);
		canvas.drawRect(r3, paint);
		// Tool Icons
		canvas.drawBitmap(mIconColor, height(), tu*0, null);
		canvas.drawBitmap(mIconAdd, height(), tu*1, null);
		canvas.drawBitmap(mIconRemove, height(), tu*2, null);
		canvas.drawBitmap(mIconTheme, height(), tu*3, null);	
		//------------------------------------------------------------
		int ma = palUnit() / 8;
		int m = palUnit();
		int PW = palWidth();
		// Lays swatches out in rows of PW / m cells, starting right of the tool column and a
		// quarter cell down, each inset by m/8. Example: i = 9 with 7 per row gives column 2, row
		// 1.
		for ( int i = 0; i < mColors.size(); ++i ) {
			int n = PW / m;
			int nx = i % n;
			int ny = i / n;
			int ofs = height() + mToolUnit; 
			int x = ofs + nx * m, y = ny * m + m / 4;
			Rect rect2 = new Rect(x + ma, y + ma, x + m - ma, y + m - ma);
			paint.setColor(mColors.get(i));
			canvas.drawRect(rect2, paint);
			// The selected swatch gets a black outline and, one pixel inside it, a white one.
			if ( mActiveIndex == i ) {
				Paint ps = new Paint();
				ps.setStyle(Paint.Style.STROKE);
				ps.setColor(0xFF000000);
				canvas.drawRect(rect2, ps);
				ps.setColor(0xFFFFFFFF);
				Rect rect21 = new Rect(x + ma + 1, y + ma + 1, x + m - ma - 1, y + m - ma - 1);
				canvas.drawRect(rect21, ps);
			}
		}
	}
	//---------------------------------------------------------------------------
	private boolean insideHue ( float x, float y ) {
		// Panel-local coordinates. A point counts as a hit when it is between mWheelH inside the
		// ring's inner edge and mWheelH/3 beyond its outer edge. Example: height 400 and mWheelH
		// 65 give the band 135..221 from the center.
		float dx = x - (height() / 2);
		float dy = y - (height() / 2);
		double dist = dx * dx + dy * dy;
		if ( dist != 0.0 ) dist = Math.sqrt(dist);
		int max = (height() / 2 + mWheelH / 3);
		int min = (height() / 2 - (mWheelH));
		return (min <= dist && dist <= max);
	}
	/**
	 * Hit test against the gradient square centered in the wheel area, with the right and bottom
	 * edges excluded.
	 */
	private boolean insideSV ( float x, float y ) {
		float dx = x - (height() / 2 - mColorGrad.getWidth() / 2);
		float dy = y - (height() / 2 - mColorGrad.getHeight() / 2);
		if ( dx < 0.0f ) return false;
		if ( dy < 0.0f ) return false;
		if ( dx >= mColorGrad.getWidth() ) return false;
		if ( dy >= mColorGrad.getHeight() ) return false;
		return true;
	}
	/**
	 * Returns the angle from the wheel center in -PI..PI. Negative values are kept as they are,
	 * because cos/sin and currentHue both accept them.
	 */
	private double getWheelRad ( float x, float y ) {
		float px = x - (height() / 2);
		float py = y - (height() / 2);
		return Math.atan2(py, px);
	}
	//---------------------------------------------------------------------------
	private void addPalette () {
		// Appends the current foreground color, selects it, saves the palette, and redraws.
		mColors.add(currentColor());
		mActiveIndex = mColors.size()-1;
		savePalette();
		updatePanel();
	}
	private void removePalette () {
		// Does nothing unless a valid swatch is selected; after removal nothing is selected.
		if ( mActiveIndex >= 0 && mActiveIndex < mColors.size() ) {
			mColors.remove(mActiveIndex);
			mActiveIndex = -1;
			savePalette();
			updatePanel();
		}
	}
	//---------------------------------------------------------------------------
	public void resize ( int w, int h ) {
		// Recreates every bitmap for the new size. The gradient side is the largest square that
		// fits inside the ring's inner circle: (height - 2 * mWheelH) / sqrt 2. Example: tool unit
		// 100 gives height 400, ring 65 and gw 190. mWheelY = gw - 1 puts the marker on the bottom
		// row, which is black. The ring and gradient have to be rebuilt before updatePanel draws
		// them.
		mFullWidth = w;
		mFullHeight = h;
		mToolUnit = mParent.toolUnit();
		int tu = mToolUnit;
		if ( mView != null ) mView.recycle();
		mView = Bitmap.createBitmap(mFullWidth, tu * 4, Bitmap.Config.ARGB_8888);
		mWheelH = (int)( 0.65 * tu );
		int gw = (int)((height() - mWheelH * 2) / Math.sqrt(2.0));
		mColorWheel = Bitmap.createBitmap(height(), height(), Bitmap.Config.ARGB_8888);
		mColorGrad = Bitmap.createBitmap(gw, gw, Bitmap.Config.ARGB_8888);
		mWheelY = gw - 1;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		mIconColor = Bitmap.createBitmap(tu, tu, Bitmap.Config.ARGB_8888);
		LayerPaint act = mParent.act();
		mIconAdd = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add), tu);
		mIconRemove = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), tu);
		mIconTheme = UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.colortheme), tu);
		updateHue(paint);
		updateSV();
		updatePanel();
	}
	//---------------------------------------------------------------------------
	public void overlay ( Canvas canvas ) {
		// Draws the prebuilt panel bitmap at its position above the bottom bar.
		Rect r = rect();
		canvas.drawBitmap(mView, r.left, r.top, null);
	}
	//---------------------------------------------------------------------------
	public void onTouchDown ( int ix, int iy ) {
		// Coordinates are panel-local. Every hit test runs independently rather than as else-if.
		// The handler ends by calling onTouchMove, so a single tap on the ring or the square
		// applies a color at once.
		mTouching = true;
		if ( insideHue(ix, iy) ) {
			mHueChanging = true;
			mWheelRad = getWheelRad(ix, iy);
		}
		if ( insideSV(ix, iy) ) {
			mSVChanging = true;
		}
		if ( colorRect().contains(ix, iy) ) {
			swapColor();
		}
		if ( addRect().contains(ix, iy) ) {
			addPalette();
		}
		if ( removeRect().contains(ix, iy) ) {
			removePalette();
		}
		if ( themeRect().contains(ix, iy) ) {
			int color = currentColor();
			// If the color's mean channel value is above 230 (very light), the default theme is
			// used instead.
			if ( (currentR() + currentG() + currentB()) / 3 > 230 ) {
				color = UILP.THEME_DEFAULT;
			}
			mParent.setColorTheme(color);
		}
		{
			// The palette area starts at x = height() + tool unit, the same origin updatePanel
			// draws from. Example: local (160, 80) with palUnit 75 and 7 swatches per row gives
			// index 7 * 1 + 2 = 9. A tap on an empty cell only redraws.
			Rect r = new Rect(width() - palWidth(), palUnit() / 4, width(), height());
			if ( r.contains(ix, iy) ) {
				int x = ix - r.left, y = iy - r.top;
				int nx = x / palUnit();
				int ny = y / palUnit();
				int n = palWidth() / palUnit();
				int idx = n * ny + nx;
				if ( idx >=0 && idx < mColors.size() ) {
					mActiveIndex = idx;
					setColor(mColors.get(idx));
					refrectForeBgToBottom();
				}
				updatePanel();
			}
		}
		onTouchMove(ix, iy);
	}
	public void onTouchMove ( int ix, int iy ) {
		// Once a drag starts on the ring, the angle follows the finger even outside the ring. A
		// drag in the square is clamped to its edges. Either way the foreground color is read back
		// from the rebuilt gradient at the marker.
		if ( mTouching ) {
			// Wheel Changed
			if ( mHueChanging ) {
				mWheelRad = getWheelRad(ix, iy);
				updateSV();
				mForeColor = mColorGrad.getPixel(mWheelX, mWheelY);
				applyForeBG();
				updatePanel();
				refrectForeBgToBottom();
			}
			// Sv Changed
			if ( mSVChanging ) {
				int localX = ix - (height() / 2 - mColorGrad.getWidth() / 2);
				int localY = iy - (height() / 2 - mColorGrad.getHeight() / 2);
				if ( localX < 0 ) localX = 0;
				if ( localY < 0 ) localY = 0;
				if ( localX >= mColorGrad.getWidth() ) localX = mColorGrad.getWidth() - 1;
				if ( localY >= mColorGrad.getHeight() ) localY = mColorGrad.getHeight() - 1;
				mWheelX = localX;
				mWheelY = localY;
				updateSV();
				mForeColor = mColorGrad.getPixel(mWheelX, mWheelY);
				applyForeBG();
				updatePanel();
				refrectForeBgToBottom();
			}
			// new color
			ndk().nSetColor(currentR(), currentG(), currentB());
		}
	}
	/**
	 * Ends the drag; the next onTouchMove changes nothing until a new touch starts.
	 */
	public void onTouchUp ( int x, int y ) {
		mTouching = false;
		mHueChanging = false;
		mSVChanging = false;
	}
}
//---------------------------------------------------------------------------
