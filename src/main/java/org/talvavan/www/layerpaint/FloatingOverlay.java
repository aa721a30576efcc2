/*
 * Draws a floating tool bar over the painting view and runs it, along with a corner button whose
 * drag picks a color from the canvas. All bitmaps are built once at a cell size mToolH taken from
 * screen density. The update methods redraw a bar and its pop-up strips whenever a chosen index or
 * the highlighted row mSubIndex changes. overlay paints the current state and records the hit
 * rectangles (mSpoitRect, mPopupRect, mOkRect, mCancelRect) that the touch handlers test on later
 * events, so those rectangles match nothing until the first draw. The handlers expect a press,
 * then moves, then a release: the press opens a pop-up or starts a drag, each move tracks the
 * highlighted row or moves the bar, and the release applies the chosen row through the native view
 * and clears the gesture flags. The toolbar parts run only after setProfessional(true); the color
 * pick button works either way.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.FloatMath;

import java.util.ArrayList;

public class FloatingOverlay {
	/**
	 * Gates the toolbar: when false, overlay draws only the color pick button and the touch
	 * handlers skip every toolbar branch.
	 */
	private boolean	mPro 					= false;
	/**
	 * View size in pixels, replaced by resize; forceToolPos and the choice between opening a
	 * pop-up above or below the bar both read it.
	 */
	private int	mWidth						= 32;
	private int	mHeight						= 32;
	/**
	 * Average of the horizontal and vertical screen density, used to turn the requested centimetre
	 * size into pixels.
	 */
	private float	mDpi					= 150.0f;
	/**
	 * Edge of one toolbar cell in pixels. Every bar, icon and pop-up row is a multiple of it, and
	 * touch positions are divided by it to find a cell or row.
	 */
	private int	mToolH						= 50;

	/**
	 * Top-left corner of the floating bar in view pixels. Dragging the handle cell moves it, and
	 * forceToolPos pulls it back inside the view.
	 */
	public int	mToolX						= 4;
	public int	mToolY						= 4;
	/**
	 * Offset from the bar corner to the finger at press time, so a drag keeps the grabbed point
	 * under the finger instead of snapping the corner to it.
	 */
	private int	mTouchOfsX					= 0;
	private int	mTouchOfsY					= 0;

	/**
	 * Current finger position while the color pick drag runs; overlay draws the cursor and samples
	 * the color relative to it.
	 */
	private int	mSpoitCursorX				= 0;
	private int	mSpoitCursorY				= 0;
	/**
	 * Press position of the color pick drag; onTouchUp measures the drag length from here.
	 */
	private int	mSpoitCursorDownX			= 0;
	private int	mSpoitCursorDownY			= 0;

	/**
	 * Pop-up row under the finger, or -1. Each update method draws the highlight on this row in
	 * whichever strip it rebuilds, and onTouchUp applies it as the chosen option.
	 */
	private int	mSubIndex					= -1;

	/**
	 * Snap guide setting: mSnapSetting stays on across two presses. mSnapSettingFirst marks the
	 * press on the setting cell itself, so the release of that press does not end the mode.
	 */
	private	boolean	mSnapSetting			= false;
	private	boolean	mSnapSettingFirst		= false;
	/**
	 * Start of the guide drag (X, Y) and its current end (X2, Y2), drawn by overlay.
	 */
	private float mSnapSettingX, mSnapSettingY;
	private float mSnapSettingX2, mSnapSettingY2;

	/**
	 * Chosen option indexes, kept only to pick which icon each bar cell shows; onTouchUp sets each
	 * one to the row it applies to the native view.
	 */
	private int mBrushSnapIndex				= 0;
	private int mBrushAAIndex				= 0;
	private int mBrushCorrectionIndex		= 0;

	private int mBucketAAIndex				= 0;

	private int mGradModeIndex				= 0;
	private int mGradFillIndex				= 0;

	private int mSelectModeIndex			= 0;
	private int mBucketExtendIndex			= 0;

	/**
	 * Bounds of the pop-up strip overlay drew last; onTouchMove divides the finger offset from its
	 * top by mToolH to get the row.
	 */
	private Rect	mPopupRect				= null;

	/**
	 * Button bounds recorded by overlay and tested by onTouchDown; they stay empty, and so contain
	 * no point, until drawn once.
	 */
	private Rect	mOkRect					= null;
	private Rect	mCancelRect				= null;
	private Rect	mSpoitRect				= null;

	/**
	 * Values compared with the native view's floatingToolbarMode to choose the bar. Any other
	 * value falls back to the brush bar size in toolBitmap but draws no bar in overlay.
	 */
	static final int	FLOAT_NONE			= 0;
	static final int	FLOAT_BRUSH			= 1;
	static final int	FLOAT_BUCKET		= 2;
	static final int	FLOAT_SELECT		= 3;
	static final int	FLOAT_GRAD			= 4;

	/**
	 * Snap modes in the same order as the snap icons and pop-up rows, so a row index is passed
	 * straight to setSnapMode.
	 */
	static final int	SNAP_NONE			= 0;
	static final int	SNAP_PARA			= 1;
	static final int	SNAP_XY				= 2;
	static final int	SNAP_RADIAL			= 3;

	/**
	 * Gesture flags, all cleared by cancelOperation at the end of every onTouchUp. mTouching means
	 * the press hit the bar or an OK/cancel button, mDragging that it hit the handle cell, and
	 * mSpoiting that it hit the color pick button.
	 */
	private	boolean	mTouching				= false;
	private	boolean	mDragging				= false;
	private	boolean	mSpoiting				= false;

	// pull-down popups currently open
	private	boolean	mSnapDown				= false;
	private	boolean	mAADown					= false;
	private	boolean	mCorrectionDown			= false;
	private	boolean	mExtendDown				= false;
	private	boolean	mSelectModeDown			= false;
	private	boolean	mSelectEditDown			= false;
	private	boolean	mGradModeDown			= false;
	private	boolean	mGradFillDown			= false;

	/**
	 * Set when the clear cell acts on the press, so the view refresh waits until release.
	 */
	private	boolean	mUpdateViewOnUp			= false;

	private Bitmap mToolOk					= null;
	private Bitmap mToolCancel				= null;
	private Bitmap mToolSpoit				= null;
	private Bitmap mToolSpoitCursor			= null;
	private Bitmap mToolSpoitColor			= null;

	/**
	 * Pop-up row background and highlight, one cell wide. The 2 variants are two cells wide, for
	 * the select edit strip and the OK/cancel buttons.
	 */
	private Bitmap mToolPulldownBG			= null;
	private Bitmap mToolPulldownBG2			= null;
	private Bitmap mToolPulldownHilight		= null;
	private Bitmap mToolPulldownHilight2	= null;

	/**
	 * Brush bar image composed by updateBrushImage over the stretched panel. The strips below are
	 * its pop-ups, one cell wide with one row per option.
	 */
	private Bitmap mToolBrush				= null;
	private Bitmap mToolBrushPanel			= null;
	private Bitmap mToolSnap				= null;
	private ArrayList<Bitmap> mToolSnapIcon = null;
	private Bitmap mToolSnapButton			= null;
	private Bitmap mToolAA					= null;
	private ArrayList<Bitmap> mToolAAIcon	= null;
	private Bitmap mToolCorrection			= null;
	private ArrayList<Bitmap> mToolCorrectionIcon	= null;

	/**
	 * Cell indexes along the brush bar; a cell's x offset is its index times mToolH. Cell 0, as in
	 * the other bars, is the drag handle.
	 */
	static final int BRUSH_HANDLE		= 0;
	static final int BRUSH_SNAP			= 1;
	static final int BRUSH_SNAPSETTING	= 2;
	static final int BRUSH_AA			= 3;
	static final int BRUSH_CORRECT		= 4;

	private Bitmap mToolBucket				= null;
	private Bitmap mToolBucketPanel			= null;
	private Bitmap mToolExtend				= null;
	private ArrayList<Bitmap> mToolExtendIcon	= null;

	static final int BUCKET_HANDLE		= 0;
	static final int BUCKET_AA			= 1;
	static final int BUCKET_EXTEND		= 2;

	private Bitmap mToolSelect					= null;
	private Bitmap mToolSelectPanel				= null;
	private Bitmap mToolSelectMode				= null;
	private ArrayList<Bitmap> mToolSelectModeIcon	= null;
	private Bitmap mToolSelectClear				= null;
	private Bitmap mToolSelectEdit				= null;
	private ArrayList<Bitmap> mToolSelectEditIcon	= null;

	/**
	 * SELECT_EDIT2 is the right half of the two-cell-wide edit icon, so a press on either half
	 * opens the same edit pop-up.
	 */
	static final int SELECT_HANDLE		= 0;
	static final int SELECT_MODE		= 1;
	static final int SELECT_CLEAR		= 2;
	static final int SELECT_EDIT		= 3;
	static final int SELECT_EDIT2		= 4;

	private Bitmap mToolGrad					= null;
	private Bitmap mToolGradPanel				= null;
	private Bitmap mToolGradMode				= null;
	private ArrayList<Bitmap> mToolGradModeIcon	= null;
	private Bitmap mToolGradFill				= null;
	private ArrayList<Bitmap> mToolGradFillIcon	= null;

	static final int GRAD_HANDLE		= 0;
	static final int GRAD_MODE			= 1;
	static final int GRAD_FILL			= 2;

	/**
	 * Owning activity, used for resources, display metrics and the color UI. mNative is queried
	 * for the tool mode and selection state and receives every setting chosen.
	 */
	private LayerPaint	mAct			= null;
	private	NativeMangaView	mNative		= null;

	/**
	 * cm is the requested cell size in centimetres; zero or less picks a size from the screen
	 * diagonal. Example: 320 dpi with 0.65 cm gives 320*0.65/2.54 = 81.9, truncated to 81, plus
	 * one, so mToolH is 82.
	 */
	public FloatingOverlay(LayerPaint act, NativeMangaView nativeManga, float cm) {
		mAct = act;

		mNative = nativeManga;
		DisplayMetrics outMetrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mDpi = ( outMetrics.xdpi + outMetrics.ydpi ) / 2.0f;
		// A floor on the density keeps the inch conversions below from dividing by zero or by a
		// tiny value.
		if( mDpi < 10.0f ) mDpi = 10.0f;

		mPopupRect = new Rect();
		mOkRect = new Rect();
		mCancelRect = new Rect();
		mSpoitRect = new Rect();

		float mini = 0.65f;

		// no size given: pick one from the screen diagonal
		if( cm <= 0.0f ) {
			cm = mini;
			// Example: 1080x1920 pixels at 320 dpi is 3.375 by 6 inches, a 6.9 inch diagonal, so
			// the 0.65 cm default stays.
			float w = outMetrics.widthPixels / mDpi;
			float h = outMetrics.heightPixels / mDpi;
			double d = Math.sqrt(w*w+h*h);
			if (d >= 7) { // 7 inch diagonal or larger
				cm = 0.8f;
			}
		}

		// centimetres to pixels
		mToolH = (int)(mDpi * cm / 2.54f) + 1;
		// The clamp keeps every cell between 10 and 512 pixels, whatever density or cm was passed.
		if( mToolH < 10 ) mToolH = 10;
		if( mToolH > 512 ) mToolH = 512;

		// Order matters here. initEtcImage makes the pop-up backgrounds and highlights that the
		// update methods draw. initBrushImage makes the anti-alias icons that initBucketImage
		// reuses.
		initEtcImage();
		initBrushImage();
		initBucketImage();
		initSelectImage();
		initGradImage();
	}

	/**
	 * Cell size in pixels, for callers that lay out around the bar.
	 */
	public int toolUnit() {
		return mToolH;
	}

	/**
	 * Erases dst to transparent, then draws all of src scaled to fill it with bitmap filtering;
	 * aspect ratio is not kept. Example: a 64x64 source into an 82x82 target scales by 1.28 on
	 * both axes; into 410x82 it scales x by about 6.4 and y by 1.28.
	 */
	public static void highQualityStretch(Bitmap src, Bitmap dst) {
		int tw = dst.getWidth();
		int th = dst.getHeight();
		int sw = src.getWidth();
		int sh = src.getHeight();

		dst.eraseColor(0);

		Canvas c = new Canvas(dst);
		Paint p = new Paint();

		p.setFilterBitmap(true);

		Matrix m = new Matrix();
		m.postScale((float)tw / (float)sw, (float)th / (float)sh);

		c.drawBitmap(src, m, p);
	}

	/**
	 * Decodes one drawable and returns a new w by h ARGB bitmap with that drawable stretched to
	 * fill it.
	 */
	private Bitmap floatResource(int resId, int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Bitmap src = BitmapFactory.decodeResource(mAct.getResources(), resId);
		highQualityStretch(src, bmp);
		return bmp;
	}

	/**
	 * The brush bar is five cells wide: handle, snap, snap setting, anti-alias and correction. The
	 * snap, AA and correction strips get four, two and six rows, matching the icon lists filled
	 * here.
	 */
	private void initBrushImage() {

		mToolBrush = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
		mToolBrushPanel = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
		Bitmap brush_panel = BitmapFactory.decodeResource(mAct.getResources(),
				R.drawable.float_brush);
		highQualityStretch(brush_panel, mToolBrushPanel);

		mToolSnap = Bitmap.createBitmap(mToolH, mToolH*4, Bitmap.Config.ARGB_8888);
		mToolSnapIcon = new ArrayList<Bitmap>();
		mToolSnapIcon.add( floatResource(R.drawable.snap_off, mToolH, mToolH) );
		mToolSnapIcon.add( floatResource(R.drawable.snap_para, mToolH, mToolH) );
		mToolSnapIcon.add( floatResource(R.drawable.snap_grid, mToolH, mToolH) );
		mToolSnapIcon.add( floatResource(R.drawable.snap_radial, mToolH, mToolH) );
		mToolSnapButton = floatResource(R.drawable.snap_button, mToolH, mToolH);

		mToolAA = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
		mToolAAIcon = new ArrayList<Bitmap>();
		mToolAAIcon.add( floatResource(R.drawable.aa_on, mToolH, mToolH) );
		mToolAAIcon.add( floatResource(R.drawable.aa_off, mToolH, mToolH) );

		mToolCorrection = Bitmap.createBitmap(mToolH, mToolH*6, Bitmap.Config.ARGB_8888);
		mToolCorrectionIcon = new ArrayList<Bitmap>();
		mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction, mToolH, mToolH) );
		mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction1, mToolH, mToolH) );
		mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction2, mToolH, mToolH) );
		mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction3, mToolH, mToolH) );
		mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction4, mToolH, mToolH) );
		mToolCorrectionIcon.add( floatResource(R.drawable.snap_correction5, mToolH, mToolH) );

		updateBrushImage();
	}

	/**
	 * Recomposes the brush bar from the panel plus the icon for each chosen index. It then redraws
	 * the three brush pop-up strips with the mSubIndex row highlighted. The AA strip drawn here is
	 * also the one the bucket bar pops up.
	 */
	private void updateBrushImage() {
		final Paint p = new Paint();
		final Paint pSB = new Paint();
		// snap setting button is dimmed when the snap mode has nothing to set
		if( mBrushSnapIndex == SNAP_NONE ) pSB.setAlpha(32);
		if( mBrushSnapIndex == SNAP_XY ) pSB.setAlpha(32);
		mToolBrush.eraseColor(0);
		Canvas c = new Canvas(mToolBrush);
		c.drawBitmap(mToolBrushPanel, 0, 0, null);
		// Index fields pick the icon; an index beyond the list size (4, 2 or 6) would throw
		// IndexOutOfBoundsException.
		c.drawBitmap(mToolSnapIcon.get(mBrushSnapIndex), mToolH*BRUSH_SNAP,0, null);
		c.drawBitmap(mToolSnapButton, mToolH*BRUSH_SNAPSETTING, 0, pSB);
		c.drawBitmap(mToolAAIcon.get(mBrushAAIndex), mToolH*BRUSH_AA,0, null);
		c.drawBitmap(mToolCorrectionIcon.get(mBrushCorrectionIndex), mToolH*BRUSH_CORRECT,0, null);

		{
			Canvas s = new Canvas(mToolSnap);
			// Each row draws its background, then its icon, at y = row times mToolH. The highlight
			// covers only the row equal to mSubIndex, so -1 leaves all rows plain.
			for( int i = 0; i < 4; i++ ) {
				s.drawBitmap( mToolPulldownBG, 0, mToolH*i, p );
				s.drawBitmap( mToolSnapIcon.get(i), 0, mToolH*i, p );
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight, 0, mToolH*i, p );
				}
			}
		}

		{
			Canvas s = new Canvas(mToolAA);
			for( int i = 0; i < 2; i++ ) {
				s.drawBitmap( mToolPulldownBG, 0, mToolH*i, p );
				s.drawBitmap( mToolAAIcon.get(i), 0, mToolH*i, p );
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight, 0, mToolH*i, p );
				}
			}
		}

		{
			Canvas s = new Canvas(mToolCorrection);
			for( int i = 0; i < 6; i++ ) {
				s.drawBitmap( mToolPulldownBG, 0, mToolH*i, p );
				s.drawBitmap( mToolCorrectionIcon.get(i), 0, mToolH*i, p );
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight, 0, mToolH*i, p );
				}
			}
		}
	}

	/**
	 * The bucket bar is three cells: handle, anti-alias and fill extend. Its extend strip has
	 * three rows.
	 */
	private void initBucketImage() {

		mToolBucket = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
		mToolBucketPanel = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
		Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_bucket);
		highQualityStretch(bmp, mToolBucketPanel);

		mToolExtend = Bitmap.createBitmap(mToolH, mToolH*3, Bitmap.Config.ARGB_8888);
		mToolExtendIcon = new ArrayList<Bitmap>();
		mToolExtendIcon.add( floatResource(R.drawable.bucket_extend0, mToolH, mToolH) );
		mToolExtendIcon.add( floatResource(R.drawable.bucket_extend1, mToolH, mToolH) );
		mToolExtendIcon.add( floatResource(R.drawable.bucket_extend2, mToolH, mToolH) );

		updateBucketImage();
	}

	/**
	 * Rebuilds the bucket bar and its extend strip. The AA strip it shares with the brush is
	 * rebuilt by updateBrushImage instead.
	 */
	private void updateBucketImage() {
		final Paint p = new Paint();
		mToolBucket.eraseColor(0);
		mToolExtend.eraseColor(0xff0000ff);
		Canvas c = new Canvas(mToolBucket);
		c.drawBitmap(mToolBucketPanel, 0, 0, null);
		c.drawBitmap(mToolAAIcon.get(mBucketAAIndex), mToolH*BUCKET_AA,0, null);
		c.drawBitmap(mToolExtendIcon.get(mBucketExtendIndex), mToolH*BUCKET_EXTEND, 0, null);

		{
			Canvas s = new Canvas(mToolExtend);
			for( int i = 0; i < 3; i++ ) {
				s.drawBitmap( mToolPulldownBG, 0, mToolH*i, p );
				s.drawBitmap( mToolExtendIcon.get(i), 0, mToolH*i, p );
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight, 0, mToolH*i, p );
				}
			}
		}
	}

	private void initSelectImage() {
		mToolSelect = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
		mToolSelectPanel = Bitmap.createBitmap(mToolH*5, mToolH, Bitmap.Config.ARGB_8888);
		Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_select);
		highQualityStretch(bmp, mToolSelectPanel);

		mToolSelectMode = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
		mToolSelectModeIcon = new ArrayList<Bitmap>();
		mToolSelectModeIcon.add(floatResource(R.drawable.select_rect, mToolH, mToolH) );
		mToolSelectModeIcon.add(floatResource(R.drawable.select_lasso, mToolH, mToolH) );
		mToolSelectClear = floatResource(R.drawable.select_clear, mToolH, mToolH);

		mToolSelectEdit = Bitmap.createBitmap(mToolH*2, mToolH*4, Bitmap.Config.ARGB_8888);
		mToolSelectEditIcon = new ArrayList<Bitmap>();
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_cut, mToolH*2, mToolH) );
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_copy, mToolH*2, mToolH) );
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_paste, mToolH*2, mToolH) );
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_transform, mToolH*2, mToolH) );
		mToolSelectEditIcon.add(floatResource(R.drawable.select_edit_edit, mToolH*2, mToolH) );

		updateSelectImage();
	}

	/**
	 * Rebuilds the select bar and its two strips, reading selection state from the native view
	 * each time. It therefore has to be called again after that state changes, as
	 * onTouchUpAfterNativeUp does.
	 */
	private void updateSelectImage() {
		final Paint p = new Paint();
		// clear button is dimmed when there is no selection
		Paint pClear = new Paint();
		if( !mNative.selectExists() ) {
			pClear.setAlpha(32);
		}

		mToolSelect.eraseColor(0);
		Canvas c = new Canvas(mToolSelect);
		c.drawBitmap(mToolSelectPanel, 0, 0, null);
		c.drawBitmap(mToolSelectModeIcon.get(mSelectModeIndex), mToolH*SELECT_MODE,0, null);
		c.drawBitmap(mToolSelectClear, mToolH*SELECT_CLEAR, 0, pClear);
		// The bar cell shows the fifth edit icon, two cells wide, covering SELECT_EDIT and
		// SELECT_EDIT2; the pop-up lists only the first four.
		c.drawBitmap(mToolSelectEditIcon.get(4), mToolH*SELECT_EDIT, 0, null);

		{
			Canvas s = new Canvas(mToolSelectMode);
			for( int i = 0; i < 2; i++ ) {
				s.drawBitmap( mToolPulldownBG, 0, mToolH*i, p );
				s.drawBitmap( mToolSelectModeIcon.get(i), 0, mToolH*i, p );
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight, 0, mToolH*i, p );
				}
			}
		}

		{
			Canvas s = new Canvas(mToolSelectEdit);
			// Only four edit rows fit the strip, matching the indexes 0 to 3 that onTouchUp
			// handles.
			for( int i = 0; i < 4; i++ ) {
				s.drawBitmap( mToolPulldownBG2, 0, mToolH*i, p );
				// Alpha is reset before each row so a dimmed icon does not carry its alpha into
				// the next row's background.
				p.setAlpha(255);
				if( !mNative.selectCutCopyPasteEnabled(i) ) {
					p.setAlpha(48);
				}
				s.drawBitmap( mToolSelectEditIcon.get(i), 0, mToolH*i, p );
				p.setAlpha(255);
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight2, 0, mToolH*i, null );
				}
			}
		}
	}

	/**
	 * The gradient bar is three cells: handle, mode and fill. Both of its strips have two rows.
	 */
	private void initGradImage() {

		mToolGrad = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
		mToolGradPanel = Bitmap.createBitmap(mToolH*3, mToolH, Bitmap.Config.ARGB_8888);
		Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_grad);
		highQualityStretch(bmp, mToolGradPanel);

		mToolGradMode = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
		mToolGradModeIcon = new ArrayList<Bitmap>();
		mToolGradModeIcon.add(floatResource(R.drawable.grad_linear, mToolH, mToolH));
		mToolGradModeIcon.add(floatResource(R.drawable.grad_circular, mToolH, mToolH));

		mToolGradFill = Bitmap.createBitmap(mToolH, mToolH*2, Bitmap.Config.ARGB_8888);
		mToolGradFillIcon = new ArrayList<Bitmap>();
		mToolGradFillIcon.add(floatResource(R.drawable.grad_forebg, mToolH, mToolH));
		mToolGradFillIcon.add(floatResource(R.drawable.grad_fore, mToolH, mToolH));

		updateGradImage();
	}

	private void updateGradImage() {
		final Paint p = new Paint();
		mToolGrad.eraseColor(0);
		Canvas c = new Canvas(mToolGrad);
		c.drawBitmap(mToolGradPanel, 0, 0, null);
		c.drawBitmap(mToolGradModeIcon.get(mGradModeIndex), mToolH*GRAD_MODE,0, null);
		c.drawBitmap(mToolGradFillIcon.get(mGradFillIndex), mToolH*GRAD_FILL,0, null);

		{
			Canvas s = new Canvas(mToolGradMode);
			for( int i = 0; i < 2; i++ ) {
				s.drawBitmap( mToolPulldownBG, 0, mToolH*i, p );
				s.drawBitmap( mToolGradModeIcon.get(i), 0, mToolH*i, p );
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight, 0, mToolH*i, p );
				}
			}
		}

		{
			Canvas s = new Canvas(mToolGradFill);
			for( int i = 0; i < 2; i++ ) {
				s.drawBitmap( mToolPulldownBG, 0, mToolH*i, p );
				s.drawBitmap( mToolGradFillIcon.get(i), 0, mToolH*i, p );
				if( mSubIndex == i ) {
					s.drawBitmap( mToolPulldownHilight, 0, mToolH*i, p );
				}
			}
		}
	}

	/**
	 * Builds the buttons and pop-up parts shared by all bars. The OK and cancel images are two
	 * cells wide to match the two-cell background they sit on.
	 */
	private void initEtcImage() {
		mToolOk = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
		Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_ok);
		highQualityStretch(bmp, mToolOk);
		mToolCancel = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_cancel);
		highQualityStretch(bmp, mToolCancel);
		mToolSpoit = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_spoit);
		highQualityStretch(bmp, mToolSpoit);
		mToolSpoitCursor = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.float_spoit_cursor);
		highQualityStretch(bmp, mToolSpoitCursor);
		{
			// The color swatch is 70 percent of a cell, for example 57 pixels when mToolH is 82.
			int w = (int)(mToolH * 0.7);
			mToolSpoitColor = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		}
		mToolPulldownBG = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg);
		highQualityStretch(bmp, mToolPulldownBG);
		mToolPulldownBG2 = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_bg2);
		highQualityStretch(bmp, mToolPulldownBG2);
		mToolPulldownHilight = Bitmap.createBitmap(mToolH, mToolH, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight);
		highQualityStretch(bmp, mToolPulldownHilight);
		mToolPulldownHilight2 = Bitmap.createBitmap(mToolH*2, mToolH, Bitmap.Config.ARGB_8888);
		bmp = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.pd_hilight2);
		highQualityStretch(bmp, mToolPulldownHilight2);
	}

	/**
	 * Turns the toolbar parts on or off; the color pick button is drawn and handled either way.
	 */
	public void setProfessional(boolean pro) {
		mPro = pro;
	}

	/**
	 * Returns the bar image for the native tool mode. Brush is the fallback, so FLOAT_NONE still
	 * yields the brush size for hit tests and clamping.
	 */
	private Bitmap toolBitmap() {
		int m = mNative.floatingToolbarMode();
		Bitmap b = mToolBrush;
		if( m == FLOAT_BUCKET ) b = mToolBucket;
		if( m == FLOAT_SELECT ) b = mToolSelect;
		if( m == FLOAT_GRAD ) b = mToolGrad;
		return b;
	}

	// index of the toolbar cell under (x, y), or -1 when outside
	private int insideIndex(float x, float y)
	{
		// Bounds are inclusive on every side, so the result runs from 0 up to the cell count,
		// reaching the count itself only on the far right edge. Example: with mToolX 4 and mToolH
		// 82, x 200 gives 196/82 = 2, the snap setting cell on the brush bar.
		Bitmap b = toolBitmap();
		if( x < mToolX ) return -1;
		if( y < mToolY ) return -1;
		if( x > mToolX+b.getWidth() ) return -1;
		if( y > mToolY+b.getHeight() ) return -1;
		return (int)((x-mToolX) / mToolH);
	}

	// keep the toolbar inside the view
	private void forceToolPos()
	{
		// Right and bottom are clamped before left and top, so a bar larger than the view ends at
		// 0. Example: a view 300 wide with a 410 wide bar gives 300 - 410 = -110, then 0.
		Bitmap b = toolBitmap();
		if( mToolX + b.getWidth() > mWidth ) mToolX = mWidth - b.getWidth();
		if( mToolY + b.getHeight() > mHeight ) mToolY = mHeight - b.getHeight();
		if( mToolX < 0 ) mToolX = 0;
		if( mToolY < 0 ) mToolY = 0;
	}

	/**
	 * Packs 0 to 255 channel values into opaque ARGB; larger values would spill into the
	 * neighbouring channel. Example: 255, 128, 0 gives 0xffff8000.
	 */
	private int getARGB(int r, int g, int b) {
		return 0xff000000 + (r<<16) + (g<<8) + b;
	}

	/**
	 * Moves a channel 48 toward the middle from its side of 128, so 30 becomes 78 and 200 becomes
	 * 152. Results stay within 48 to 207 and always differ from the input.
	 */
	private int shiftColorValue(int v) {
		if( v < 128 ) {
			return v + (128 - 80);
		} else {
			return v - (128 - 80);
		}
	}

	// spoit button sits on the side opposite to the toolbar
	private int spoitButtonX() {
		// The side is chosen from the brush bar's centre even when another bar is shown. Example:
		// in a view 1080 wide, mToolX 4 and a bar 410 wide give a centre of 209, in the left half,
		// so the button goes to 1080 - 82 = 998, less the layer panel width while that panel is
		// opening. A centre at or past 540 puts the button at 0.
		int x = mToolX + mToolBrush.getWidth()/2;
		int ox = mWidth - mToolSpoit.getWidth();
		if( mAct.mangaView().m_ui.layerPanelOpening() ) {
			ox -= mAct.mangaView().m_ui.layerPanelWidth();
		}
		if( x >= mWidth/2 ) ox = 0;
		return ox;
	}

	/**
	 * Draws the button first, then the cursor and swatch while picking. Then, only in professional
	 * mode with a tool or a pick active, it draws the bar, any open pop-up, OK/cancel during a
	 * transform and the snap guide. It records each hit rectangle as it draws, after first
	 * clamping the bar into the view.
	 */
	public void overlay(Canvas c) {
		final int spx = spoitButtonX();
		final int spy = 0;
		Paint pA = new Paint();
		// The button is drawn faint while the pick drag runs.
		if( mSpoiting ) pA.setAlpha(64);
		Bitmap sp = mToolSpoit;
		c.drawBitmap(sp, spx, spy, pA);
		mSpoitRect.set(spx, spy, spx + sp.getWidth(), spy + sp.getHeight() );
		if( mSpoiting ) {
			int csx = mSpoitCursorX;
			// The cursor is drawn two cells above the finger so the finger does not hide it. The
			// color is sampled one cell above the finger, and onTouchUp picks at that same offset.
			int csy = mSpoitCursorY - mToolH * 2;
			c.drawBitmap(mToolSpoitCursor, csx, csy, null);
			Canvas s = new Canvas(mToolSpoitColor);
			Paint p = new Paint();
			int col[] = mNative.spoitColor(mSpoitCursorX, mSpoitCursorY - mToolH );
			p.setColor( getARGB(col[0], col[1], col[2] ) );

			// frame in a contrasting shade of the picked color
			int bgR = shiftColorValue(col[0]);
			int bgG = shiftColorValue(col[1]);
			int bgB = shiftColorValue(col[2]);
			Rect r = new Rect(2, 2, mToolSpoitColor.getWidth()-2, mToolSpoitColor.getHeight()-2);
			// The whole swatch is filled with the shifted shade, then the picked color covers all
			// but a 2 pixel frame; the swatch sits one cell to the right of the cursor.
			mToolSpoitColor.eraseColor(getARGB(bgR, bgG, bgB));
			s.drawRect(r, p);
			c.drawBitmap(mToolSpoitColor, csx + mToolH, csy, null);
		}

		if( !mPro ) return;

		int	m = mNative.floatingToolbarMode();
		// The bar is skipped only when no tool mode is set and no pick is running.
		if( m == FLOAT_NONE  && !mSpoiting ) return;

		// The bar is clamped here as well as in resize and during a drag, because switching tools
		// changes the bar width.
		forceToolPos();

		if( m == FLOAT_BRUSH ) {
			c.drawBitmap(mToolBrush, mToolX, mToolY, null);
		}

		if( m == FLOAT_BUCKET ) {
			c.drawBitmap(mToolBucket, mToolX, mToolY, null);
		}

		if( m == FLOAT_SELECT ) {
			c.drawBitmap(mToolSelect, mToolX, mToolY, null);
		}

		if( m == FLOAT_GRAD ) {
			c.drawBitmap(mToolGrad, mToolX, mToolY, null);
		}

		// popups open above the toolbar, or below it in the upper half of the view
		if( mSnapDown ) {
			Bitmap p = mToolSnap;
			// A pop-up sits under its cell, so x is the cell index times mToolH from the bar's
			// left. Example: mToolY 4 in a view 1000 tall is in the upper half, so the strip
			// starts below the bar at 4 + 82 = 86. At mToolY 800, a four-row strip starts above
			// the bar at 800 - 328 = 472.
			int x = mToolX+mToolH*BRUSH_SNAP;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			// Every open pop-up writes the same mPopupRect, so the last one drawn sets the rows
			// onTouchMove reads.
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}
		if( mAADown ) {
			int idx = BRUSH_AA;
			// The AA pop-up goes under cell 3 on the brush bar and under cell 1 on the bucket bar.
			if( m == FLOAT_BUCKET ) idx = BUCKET_AA;
			Bitmap p = mToolAA;
			int x = mToolX+mToolH*idx;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}
		if( mCorrectionDown ) {
			Bitmap p = mToolCorrection;
			int x = mToolX+mToolH*BRUSH_CORRECT;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}
		if( mExtendDown ) {
			Bitmap p = mToolExtend;
			int x = mToolX+mToolH*BUCKET_EXTEND;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}
		if( mSelectModeDown ) {
			Bitmap p = mToolSelectMode;
			int x = mToolX+mToolH*SELECT_MODE;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}
		if( mSelectEditDown ) {
			Bitmap p = mToolSelectEdit;
			int x = mToolX+mToolH*SELECT_EDIT;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}
		// OK / cancel buttons while a selection is being transformed
		if( mNative.selectTransforming() ) {
			// The buttons stack in the column of the select edit cell, OK on top and cancel one
			// cell below, two cells high in all. That is why the offset above the bar is twice the
			// button height.
			int x = mToolX+mToolH*3;
			int y = mToolY - mToolOk.getHeight()*2;
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;

			c.drawBitmap(mToolPulldownBG2, x, y, null);
			c.drawBitmap(mToolOk, x, y, null);
			mOkRect.set(x, y, x+mToolOk.getWidth(), y+mToolOk.getHeight());
			c.drawBitmap(mToolPulldownBG2, x, y+mToolH, null);
			c.drawBitmap(mToolCancel, x, y+mToolH, null);
			mCancelRect.set(x, y+mToolH, x+mToolCancel.getWidth(), y+mToolH+mToolCancel.getHeight());
		}

		if( mGradModeDown ) {
			Bitmap p = mToolGradMode;
			int x = mToolX+mToolH*GRAD_MODE;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}
		if( mGradFillDown ) {
			Bitmap p = mToolGradFill;
			int x = mToolX+mToolH*GRAD_FILL;
			int y = mToolY -p.getHeight();
			if( mToolY < mHeight/2 ) y = mToolY + mToolH;
			c.drawBitmap(p, x, y, null);
			mPopupRect.set(x, y, x+p.getWidth(), y+p.getHeight());
		}

		// snap setting: darken the view and show the guide being set
		if( mSnapSetting ) {
			Rect viewRect = new Rect();
			viewRect.set(0,0, mWidth, mHeight);
			Paint a = new Paint();
			a.setColor(0xff000000);
			a.setAlpha(64);
			c.drawRect(viewRect, a);
			// The guide follows the native snap mode. The parallel mode gets a red 5 pixel line
			// from the press to the finger, and the radial mode gets a red dot of radius 10 at the
			// finger.
			int snapMode = mNative.getSnapMode();
			if( snapMode == SNAP_PARA ) {
				a = new Paint();
				a.setColor(0xffff0000);
				a.setStrokeWidth(5);
				c.drawLine(mSnapSettingX, mSnapSettingY, mSnapSettingX2, mSnapSettingY2, a);
			}
			if( snapMode == SNAP_RADIAL ) {
				a = new Paint();
				a.setColor(0xffff0000);
				c.drawCircle(mSnapSettingX2, mSnapSettingY2, 10, a);
			}
		}
	}

	/**
	 * Stores the new view size and pulls the bar back inside it.
	 */
	public void resize(int w, int h)
	{
		mWidth = w;
		mHeight = h;
		forceToolPos();
	}

	/**
	 * Returns true when the press belongs to the overlay: the bar, an OK/cancel button, the color
	 * pick button, or the second press of snap setting. The pop-up flags are assigned from the hit
	 * cell, so a press off the bar closes the pop-ups of the current tool.
	 */
	public boolean onTouchDown(float gx, float gy)
	{
		int	m = mNative.floatingToolbarMode();
		{
			int ix = (int)(gx);
			int iy = (int)(gy);

			if( mPro ) {

				// Second press of snap setting: start and end both begin at the finger, and the
				// press is consumed without any bar hit test.
				if( mSnapSetting ) {
					mSnapSettingX = gx;
					mSnapSettingY = gy;
					mSnapSettingX2 = gx;
					mSnapSettingY2 = gy;
					return true;
				}

				int iidx = insideIndex(gx, gy);
				mTouching = iidx != -1;
				if( mTouching ) {
					// The grab offset is kept for any cell, though only the handle cell sets
					// mDragging.
					mTouchOfsX = (int)(gx) - mToolX;
					mTouchOfsY = (int)(gy) - mToolY;
				}
				// cell 0 is the drag handle
				mDragging = iidx == 0;

				// No row is highlighted until the finger moves over a pop-up.
				mSubIndex = -1;

				if( m == FLOAT_BRUSH ) {
					mAADown = iidx == BRUSH_AA;
					mCorrectionDown = iidx == BRUSH_CORRECT;
					mSnapDown = iidx == BRUSH_SNAP;
					// Snap setting starts only for the parallel and radial modes, the same two the
					// bar does not dim. mSnapSettingFirst lets the release of this press pass
					// without ending the mode.
					if( iidx == BRUSH_SNAPSETTING ) {
						boolean ok = false;
						if( mNative.getSnapMode() == SNAP_PARA ) {
							ok = true;
						}
						if( mNative.getSnapMode() == SNAP_RADIAL ) {
							ok = true;
						}
						if( ok ) {
							mSnapSetting = true;
							mSnapSettingFirst = true;
						}
					}
					updateBrushImage();
				}
				if( m == FLOAT_BUCKET ) {
					mAADown = iidx == BUCKET_AA;
					mExtendDown = iidx == BUCKET_EXTEND;
					updateBucketImage();
				}
				// Select cells are ignored while a transform runs; only OK and cancel respond
				// then.
				if( m == FLOAT_SELECT && !mNative.selectTransforming() ) {
					mSelectModeDown = iidx == SELECT_MODE;
					// Clear acts on the press itself, and the view refresh is left for onTouchUp
					// through mUpdateViewOnUp.
					if( iidx == SELECT_CLEAR ) {
						mUpdateViewOnUp = true;
						mNative.selectClear();
					}
					if( iidx == SELECT_EDIT ) {
						mSelectEditDown = true;
					}
					if( iidx == SELECT_EDIT2 ) {
						mSelectEditDown = true;
					}
					updateSelectImage();
				}

				// The OK and cancel rectangles come from the last overlay call. A hit counts as
				// touching, so the color pick check below does not also fire.
				if( mNative.selectTransforming() ) {
					if( mOkRect.contains(ix, iy) ) {
						mNative.doneSelectTransform();
						mNative.onUpdateView();
						mNative.onUpdateLayerPanel();
						mTouching = true;
					}
					if( mCancelRect.contains(ix, iy) ) {
						mNative.cancelSelectTransform();
						mNative.onUpdateView();
						mNative.onUpdateLayerPanel();
						mTouching = true;
					}
				}

				if( m == FLOAT_GRAD ) {
					mGradModeDown = iidx == GRAD_MODE;
					mGradFillDown = iidx == GRAD_FILL;
					updateGradImage();
				}
			}

			// A color pick starts only when nothing above claimed the press and the press lands on
			// the button. The cursor and the press point both start at the finger.
			if( !mTouching && mSpoitRect.contains(ix, iy) ) {
				mSpoiting = true;
				mSpoitCursorX = ix;
				mSpoitCursorY = iy;
				mSpoitCursorDownX = ix;
				mSpoitCursorDownY = iy;
				return true;
			}

			return mTouching;
		}
	}

	/**
	 * Redraws the select bar after the native side has handled a release, so the clear button
	 * dimming and the enabled edit rows follow the new selection.
	 */
	public void onTouchUpAfterNativeUp() {
		if( mPro && mNative.floatingToolbarMode() == FLOAT_SELECT ) {
			updateSelectImage();
		}
	}

	/**
	 * Applies the highlighted pop-up row, if any, to the native view and to the matching index
	 * field, closes pop-ups and ends the gesture. Returns whether the overlay used this touch,
	 * which includes a finished color pick.
	 */
	public boolean onTouchUp(float gx, float gy) {
		int	m = mNative.floatingToolbarMode();
		int ix = (int)(gx);
		int iy = (int)(gy);
		boolean ret = mTouching;

		// pick the color only when the cursor was dragged far enough from the button
		if( mSpoiting ) {
			// Example with mToolH 82: a press at (1000, 40) and release at (900, 200) gives
			// 100*100 + 160*160 = 35600, with a square root of about 188.7. That is past the 164
			// threshold, so the color is picked.
			int dx = mSpoitCursorX - mSpoitCursorDownX;
			int dy = mSpoitCursorY - mSpoitCursorDownY;
			float len = dx * dx + dy * dy;
			if( len != 0 ) {
				len = FloatMath.sqrt(len);
			}
			if( len >= mToolH * 2 ) {
				// The color is taken at the release point, one cell above the finger as overlay
				// samples it, then copied to the color UI.
				mNative.onSpoit(ix, iy - mToolH);
				int col = mNative.nGetColor();
				mAct.mangaView().m_ui.color().setColor(col);
				mAct.mangaView().m_ui.color().refrectForeBgToBottom();
				ret = true;
			}
		}

		if( mPro ) {
			if( m == FLOAT_BRUSH ) {
				// A snap row applies only when it differs from the native mode; rows map straight
				// to SNAP_NONE through SNAP_RADIAL.
				if( mSnapDown && mSubIndex != -1 ) {
					int mode = mSubIndex;
					int oldMode = mNative.getSnapMode();
					if( mode != oldMode ) {
						mNative.setSnapMode(mode);
						mNative.onUpdateView();
						mBrushSnapIndex = mode;
						updateBrushImage();
					}
				}
				if( mAADown && mSubIndex != -1 ) {
					// Row 0 turns anti-aliasing on and row 1 turns it off, matching the order of
					// the AA icons.
					if( mSubIndex == 0 ) mNative.setBrushAA(true);
					if( mSubIndex == 1 ) mNative.setBrushAA(false);
					mBrushAAIndex = mSubIndex;
					updateBrushImage();
				}
				if( mCorrectionDown && mSubIndex != -1 ) {
					// Correction rows map to even strengths: rows 0 to 5 give 0, 2, 4, 6, 8 and
					// 10.
					int corr = mSubIndex *2;
					mNative.setBrushCorrection(corr);
					mBrushCorrectionIndex = mSubIndex;
					updateBrushImage();
				}
				mSnapDown = false;
				mCorrectionDown = false;
				// Snap setting ends on the release of the guide drag, not on the release of the
				// press on the setting cell, which only clears mSnapSettingFirst.
				if( mSnapSetting && !mSnapSettingFirst ) {
					mSnapSetting = false;
					mNative.onUpdateView();
				}
				mSnapSettingFirst = false;
			}

			if( m == FLOAT_BUCKET ) {
				if( mAADown && mSubIndex != -1 ) {
					if( mSubIndex == 0 ) mNative.setBucketAA(true);
					if( mSubIndex == 1 ) mNative.setBucketAA(false);
					mBucketAAIndex = mSubIndex;
					updateBucketImage();
				}
				if( mExtendDown && mSubIndex != -1 ) {
					mNative.setBucketExtend(mSubIndex);
					mBucketExtendIndex = mSubIndex;
					updateBucketImage();
				}
				mExtendDown = false;
			}

			if( m == FLOAT_SELECT ) {
				// No bar redraw happens here; onTouchUpAfterNativeUp rebuilds the select bar with
				// the new index.
				if( mSelectModeDown && mSubIndex != -1 ) {
					if( mSubIndex == 0 ) mNative.setSelectMode(0);
					if( mSubIndex == 1 ) mNative.setSelectMode(1);
					mSelectModeIndex = mSubIndex;
				}
				if( mSelectEditDown && mSubIndex != -1 ) {
					// After the call, rows 0 and 2 refresh the view and layer panel while row 1
					// does not. Row 3 starts a transform whose anchor range is half a cell, 41
					// pixels when mToolH is 82.
					if( mSubIndex == 0 ) {
						mNative.selectCutCopyPaste(0);
						mNative.onUpdateView();
						mNative.onUpdateLayerPanel();
					}
					if( mSubIndex == 1 ) {
						mNative.selectCutCopyPaste(1);
					}
					if( mSubIndex == 2 ) {
						mNative.selectCutCopyPaste(2);
						mNative.onUpdateView();
						mNative.onUpdateLayerPanel();
					}
					if( mSubIndex == 3 ) {
						mNative.beginSelectTransform();
						mNative.onUpdateView();
						mNative.setAnchorRange(mToolH / 2);
					}
				}
				mSelectModeDown = false;
				mSelectEditDown = false;
			}

			if( m == FLOAT_GRAD ) {
				if( mGradModeDown && mSubIndex != -1 ) {
					if( mSubIndex == 0 ) mNative.setGradMode(0);
					if( mSubIndex == 1 ) mNative.setGradMode(1);
					mGradModeIndex = mSubIndex;
					updateGradImage();
				}
				if( mGradFillDown && mSubIndex != -1 ) {
					if( mSubIndex == 0 ) mNative.setGradFill(0);
					if( mSubIndex == 1 ) mNative.setGradFill(1);
					mGradFillIndex = mSubIndex;
					updateGradImage();
				}
				mGradModeDown = false;
				mGradFillDown = false;
			}
			// Deferred refresh requested by the clear cell on the press.
			if( mUpdateViewOnUp ) {
				mNative.onUpdateView();
			}
			mUpdateViewOnUp = false;

			// The AA flag is cleared here for both brush and bucket, after their own branches have
			// read it.
			mAADown = false;
		}

		// Runs in every mode, so the gesture flags never outlive a release.
		cancelOperation();

		return ret;
	}

	/**
	 * Ends the current gesture without applying anything; the pop-up and snap setting flags are
	 * left as they are.
	 */
	public void cancelOperation() {
		mTouching = false;
		mDragging = false;

		mSpoiting = false;
	}

	/**
	 * Moves the pick cursor, or, in professional mode, does the rest: it recomputes the
	 * highlighted row for any open pop-up and rebuilds its images, feeds the snap guide, and drags
	 * the bar. Returns true while picking or during the guide drag, and otherwise whether the
	 * press hit the bar.
	 */
	public boolean onTouchMove(float gx, float gy) {
		int ix = (int)(gx);
		int iy = (int)(gy);
		boolean ret = mTouching;
		if( mSpoiting ) {
			mSpoitCursorX = ix;
			mSpoitCursorY = iy;
			ret = true;
		} else {
			if( !mPro ) {
				return ret;
			}

			int m = mNative.floatingToolbarMode();
			// No bar is shown, so nothing here claims the move.
			if( m == FLOAT_NONE ) {
				return false;
			}

			// highlight the popup row under the finger
			mSubIndex =  - 1;
			if( mSnapDown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateBrushImage();
			}
			if( mAADown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateBrushImage();
			}
			if( mCorrectionDown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateBrushImage();
			}
			if( mExtendDown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateBucketImage();
			}

			// Guide drag after the second press. The native side gets the press point and the
			// finger for the parallel mode, or only the finger for the radial mode, and the early
			// return skips the bar drag.
			if( mSnapSetting && !mSnapSettingFirst ) {
				int snapMode = mNative.getSnapMode();
				if( snapMode == SNAP_PARA ) {
					mNative.setBrushCorrectionPara(mSnapSettingX, mSnapSettingY, gx, gy);
				}
				if( snapMode == SNAP_RADIAL ) {
					mNative.setBrushCorrectionRadial(gx, gy);
				}
				mSnapSettingX2 = gx;
				mSnapSettingY2 = gy;
				return true;
			}

			if( mSelectModeDown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateSelectImage();
			}
			if( mSelectEditDown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateSelectImage();
			}

			if( mGradModeDown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateGradImage();
			}
			if( mGradFillDown ) {
				if( mPopupRect.contains(ix, iy) ) {
					mSubIndex = (iy - mPopupRect.top) / mToolH;
				}
				updateGradImage();
			}

			// The bar follows the finger minus the grab offset, then is clamped into the view.
			if( mDragging ) {
				mToolX = (int)(gx) - mTouchOfsX;
				mToolY = (int)(gy) - mTouchOfsY;
				forceToolPos();
			}
		}
		return ret;
	}
}
