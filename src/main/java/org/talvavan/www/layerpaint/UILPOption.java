/*
 * Runs the brush options panel of the paint screen: two brush lists (pens and erasers), a size
 * slider, an opacity slider, a scrollable list of brushes and four buttons that add, remove, move
 * up and move down the selected entry. resize must run before any drawing or touch handling,
 * because every layout rect and hit test is measured from the bitmaps it creates. Touch events
 * update the selected BrushProperty, the update methods redraw the panel into offscreen bitmaps,
 * and overlay copies that panel onto the screen canvas. Whenever the selection or its values
 * settle, setNative pushes the current brush to the native view, and saveBrush and loadBrush keep
 * both lists in the default SharedPreferences.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class UILPOption {

	/**
	 * Mode values; the mode picks which list, index and bitmap content every current* accessor and
	 * touch handler works on.
	 */
	final static int MODE_BRUSH=0;
	final static int MODE_ERASER=1;

	private int mMode=MODE_BRUSH;

	private int mFullWidth=100;
	private int mFullHeight=100;
	/**
	 * Side length of one button cell in pixels, read from the parent; the panel is 4 units tall, a
	 * list row is 2/3 of a unit and each op button is 1 unit square.
	 */
	private int mToolUnit=10;

	private UILP mParent=null;

	private SpringScroll mSpring=null;

	private Bitmap mView=null;
	private Bitmap mViewBrushList=null;

	private int mDownX=0;
	private int mDownY=0;
	private boolean mTouching=false;
	private boolean mScrolling=false;
	private boolean mMoved=false;
	/**
	 * Row under the finger while the list is pressed, or -1 when there is none; it is drawn with a
	 * second highlight only until the finger moves.
	 */
	private int mHilightIndex=-1;

	private boolean mWidthChanging=false;
	private boolean mOpaqueChanging=false;

	private int mBrushIndex=0;
	private int mEraserIndex=0;

	private ArrayList<BrushProperty> mBrushList=null;
	private ArrayList<BrushProperty> mEraserList=null;

	private Bitmap mIconAdd=null;
	private Bitmap mIconRemove=null;
	private Bitmap mIconUpper=null;
	private Bitmap mIconLower=null;
	private Bitmap mSliderWidth=null;
	private Bitmap mSliderOpaque=null;

	private Bitmap mProp=null;

	/**
	 * Width in pixels of the scrollbar strip at the right edge of the brush list.
	 */
	final static int SCR_M=8;

	public UILPOption(UILP parent){
		mParent=parent;
		mSpring=new SpringScroll();
		mToolUnit=mParent.toolUnit();
		mBrushList=new ArrayList<BrushProperty>();
		mEraserList=new ArrayList<BrushProperty>();

		// initBrush fills both lists with built-in defaults first, and loadBrush then replaces a
		// list only when a stored count for it exists.
		initBrush();
		loadBrush();
	}

	public int brushListHeight(){
		return (mToolUnit*2)/3;
	}

	/**
	 * The list sits in the panel's top-right corner, so these rects are in panel-local
	 * coordinates, the same ones the touch handlers compare against.
	 */
	private Rect brushListRect(){
		int x=width()-mViewBrushList.getWidth();
		int y=0;
		return new Rect(x, y, x+mViewBrushList.getWidth(), y+mViewBrushList.getHeight());
	}

	private Rect widthSliderRect(){
		int ofsx=width()-mToolUnit*4;
		ofsx/=2;
		ofsx-=mSliderWidth.getWidth()/2;
		int x=ofsx;
		int y=mToolUnit/2;
		// Both slider bitmaps are created with the same size in resize, so mixing their dimensions
		// here gives the same rect.
		return new Rect(x, y, x+mSliderWidth.getWidth(), y+mSliderOpaque.getHeight());
	}

	private Rect opaqueSliderRect(){
		int ofsx=width()-mToolUnit*4;
		ofsx/=2;
		ofsx-=mSliderWidth.getWidth()/2;
		int x=ofsx;
		int y=mToolUnit*2;
		return new Rect(x, y, x+mSliderOpaque.getWidth(), y+mSliderOpaque.getHeight());
	}

	/**
	 * Op buttons sit in the bottom row under the list column, one tool unit apart; idx 0..3 is
	 * add, remove, up, down, matching the loop in updatePanel.
	 */
	private Rect brushOpRect(int idx){
		int x=width() - mViewBrushList.getWidth() + mToolUnit*idx;
		int y=height()-mToolUnit;
		return new Rect(x, y, x+mToolUnit, y+mToolUnit);
	}

	private Rect brushAddRect(){
		return brushOpRect(0);
	}

	private Rect brushRemoveRect(){
		return brushOpRect(1);
	}

	private Rect brushUpperRect(){
		return brushOpRect(2);
	}

	private Rect brushLowerRect(){
		return brushOpRect(3);
	}

	public void setBrush(){
		mMode=MODE_BRUSH;
		setCurrentBrush();
		updateAll();
	}

	public void setEraser(){
		mMode=MODE_ERASER;
		setCurrentBrush();
		updateAll();
	}

	public void setCurrentBrush(){
		currentBrush().setNative(ndk());
	}

	public boolean isBrush(){
		return mMode==MODE_BRUSH;
	}

	public boolean isEraser(){
		return mMode==MODE_ERASER;
	}

	public BrushProperty currentBrush(){
		// Never empty: removeBrush stops at one entry and loadBrush adds a fallback, so get()
		// stays in range as long as the index has been clamped.
		return isEraser() ? mEraserList.get(mEraserIndex) : mBrushList.get(mBrushIndex);
	}

	public ArrayList<BrushProperty> currentBrushList(){
		return isEraser() ? mEraserList : mBrushList;
	}

	public int currentBrushIndex(){
		return isEraser() ? mEraserIndex : mBrushIndex;
	}

	public int currentBrushNum(){
		return isEraser() ? mEraserList.size() : mBrushList.size();
	}

	int width(){
		return mView.getWidth();
	}

	int height(){
		return mView.getHeight();
	}

	public Rect rect(){
		int bh=mParent.bottom().height();
		int x=0;
		// Places the panel directly above the parent's bottom bar, flush with the left edge of the
		// full screen.
		int y=mFullHeight-bh-height();
		return new Rect(x, y, x+width(), y+height());
	}

	private NativeMangaView ndk(){
		return mParent.act().getNative();
	}

	public void initSpring(){
		mSpring.onResize(
						 mViewBrushList.getWidth(),
						 mViewBrushList.getHeight()
						 );
		// Sets the scroll content to one row per brush in the current list, so this must run again
		// whenever the list length or the mode changes.
		mSpring.setItemSize(brushListHeight(), currentBrushList().size());
		mSpring.init();
	}

	private BrushProperty createDefaultPen(){
		String strPen=mParent.act().getString(R.string.brush_label_1);
		return new BrushProperty(BrushProperty.PEN, true, false, false, 8.0f, 0.0f, 1.0f, strPen);
	}

	private BrushProperty createDefaultEraser(){
		String strEraser=mParent.act().getString(R.string.brush_label_7);
		return new BrushProperty(BrushProperty.ERASER, true, true, true, 30.0f, 0.5f, 1.0f, strEraser);
	}

	private BrushProperty createDefaultAir(){
		String strAir=mParent.act().getString(R.string.brush_label_4);
		return new BrushProperty(BrushProperty.AIR, true, true, true, 30.0f, 0.5f, 0.3f, strAir);
	}

	private BrushProperty createDefaultWc(){
		String strWc=mParent.act().getString(R.string.brush_label_5);
		return new BrushProperty(BrushProperty.WC, true, true, false, 30.0f, 0.5f, 1.0f, strWc);
	}

	private BrushProperty createDefaultEdge(){
		String strEdge=mParent.act().getString(R.string.brush_label_6);
		return new BrushProperty(BrushProperty.EDGE, true, false, false, 8.0f, 0.0f, 1.0f, strEdge);
	}

	/**
	 * The pen list starts with seven entries and the eraser list with two; only the eraser entries
	 * set mSoftEdge explicitly.
	 */
	private void initBrush(){
		Activity act=mParent.act();

		String strPencil=act.getString(R.string.brush_label_3);
		String strIri=act.getString(R.string.brush_label_2);
		String strEraser=act.getString(R.string.brush_label_7);

		// pen
		BrushProperty b0=createDefaultPen();
		mBrushList.add(b0);

		// pencil
		BrushProperty b1=new BrushProperty(BrushProperty.PEN, true, true, false, 5.0f, 0.3f, 0.7f, strPencil);
		mBrushList.add(b1);

		// iri
		BrushProperty b2=new BrushProperty(BrushProperty.PEN, true, false, false, 8.0f, 0.0f, 1.0f, strIri);
		b2.mIriNuki=true;
		mBrushList.add(b2);

		// eraser
		BrushProperty b3=createDefaultEraser();
		mBrushList.add(b3);

		// air
		BrushProperty b4=createDefaultAir();
		mBrushList.add(b4);

		// wc
		BrushProperty b5=createDefaultWc();
		mBrushList.add(b5);

		// edge
		BrushProperty b6=createDefaultEdge();
		mBrushList.add(b6);

		// eraser hard
		BrushProperty e0=new BrushProperty(BrushProperty.ERASER, true, false, true, 10.0f, 0.5f, 1.0f, strEraser);
		e0.mSoftEdge=false;
		mEraserList.add(e0);

		// eraser soft
		BrushProperty e1=new BrushProperty(BrushProperty.ERASER, true, false, true, 50.0f, 0.5f, 1.0f, strEraser);
		e1.mSoftEdge=true;
		mEraserList.add(e1);
	}

	public void resize(int w, int h){
		mFullWidth=w;
		mFullHeight=h;

		mToolUnit=mParent.toolUnit();
		int tu=mToolUnit;

		if(mView!=null)
			mView.recycle();
		// The panel is 4 tool units tall; the list takes the height above the bottom button row,
		// but never less than 10 pixels.
		mView=Bitmap.createBitmap(mFullWidth, tu*4, Bitmap.Config.ARGB_8888);

		int lh=height()-tu;
		if(lh<10)
			lh=10;
		if(mViewBrushList!=null)
			mViewBrushList.recycle();
		mViewBrushList=Bitmap.createBitmap(tu*4, lh, Bitmap.Config.ARGB_8888);

		LayerPaint act=mParent.act();

		Bitmap tmp=BitmapFactory.decodeResource(act.getResources(), R.drawable.op_add);
		mIconAdd=UILP.fitHeight(tmp, tu);
		mIconRemove=UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_remove), tu);
		mIconUpper=UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_upper), tu);
		mIconLower=UILP.fitHeight(BitmapFactory.decodeResource(act.getResources(), R.drawable.op_lower), tu);

		tmp=BitmapFactory.decodeResource(act.getResources(), R.drawable.brush_prop);
		mProp=UILP.fitHeight(tmp, brushListHeight());

		// Both sliders are 3.5 units wide and 1 unit tall; their content is redrawn by
		// updateSlider rather than loaded from resources.
		mSliderWidth=Bitmap.createBitmap((int)(tu*3.5), tu, Bitmap.Config.ARGB_8888);
		mSliderOpaque=Bitmap.createBitmap((int)(tu*3.5), tu, Bitmap.Config.ARGB_8888);

		// Order matters: the scroll model must know the list bitmap size before updateScroll draws
		// rows with its offset, and updatePanel composes the slider and list bitmaps the two
		// earlier calls just drew.
		initSpring();
		updateSlider();
		updateScroll();
		updatePanel();
		setCurrentBrush();
	}

	private void updateScroll(){
		ArrayList<BrushProperty> list=currentBrushList();
		int act=currentBrushIndex();

		Paint paint=new Paint();
		mViewBrushList.eraseColor(0xffa0a0a0);
		Canvas canvas=new Canvas(mViewBrushList);
		for(int i=0; i<list.size(); i++){
			paint.setColor(0xffffffff);
			BrushProperty bp=list.get(i);

			int lh=brushListHeight();
			int x=0;
			// Rows are stacked by index and shifted by the scroll offset, so rows outside the
			// bitmap simply get clipped.
			int y=i*lh + mSpring.ofsy();
			Rect r=new Rect(1,y+1,mView.getWidth()+x-1,y+lh-1);
			canvas.drawRect(r, paint);
			if(i==act){
				paint.setColor(UILP.Hilight);
				canvas.drawRect(r, paint);
			}
			if(i==act){
			}else{
				if(i==mHilightIndex && !mMoved){
					paint.setColor(UILP.Hilight2);
					canvas.drawRect(r, paint);
				}
			}
			// Half-size of the colour swatch: with a 40 px row, 40/5*3/2 = 12, so a 24 px square
			// centred in the row's left square.
			int n=lh/5*3/2;
			Rect r1=new Rect(lh/2+x-n,lh/2+y-n,lh/2+x+n,lh/2+y+n);

			paint.setColor(bp.viewColor());
			canvas.drawRect(r1, paint);

			paint.setColor(0xff404040);
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(r1, paint);

			paint.setStyle(Paint.Style.FILL);
			int tu=mToolUnit;
			int ofs=(int)(tu*0.75);
			int cs=tu/3;
			// Shows the brush size as a truncated integer followed by the brush name, both
			// vertically centred in the row.
			UILP.drawText(canvas, cs, x+lh, lh/2+y-cs/2, String.valueOf((int)(bp.mR)));
			UILP.drawText(canvas, cs, x+lh+ofs, lh/2+y-cs/2, bp.mName);

			if(i==act){
				int dx=mViewBrushList.getWidth()-mProp.getHeight()-SCR_M;
				int dy=y;
				canvas.drawBitmap(mProp, dx, dy, null);
			}
		}
		// The thumb's top and length are the scroll position and visible fraction multiplied by
		// the list height.
		if(mSpring.canScroll()){
			int w=mViewBrushList.getWidth();
			int h=mViewBrushList.getHeight();
			Rect r=new Rect(w-SCR_M, 0, w, h);
			int sy=(int)((h)*mSpring.scrollPosRatio());
			Rect r2=new Rect(w-SCR_M+1, sy, w-1
							 , sy+(int)(mSpring.scrollAreaRatio()*h)
							 );
			Paint p=new Paint();
			p.setColor(0xff808080);
			canvas.drawRect(r, p);

			p.setColor(0xffd0d0d0);
			canvas.drawRect(r2, p);
		}
	}

	// maps a brush size (percent) onto a logarithmic slider position; sizes above 100 pass through
	double sizeToPxRatio(float sizeHundred){
		double size=sizeHundred/100.0;
		if(size>1){
		}else{
			// Worked values: a size of 8 gives (1.6+ln(0.2+20.2*0.07))/4.60517 = (1.6+0.479)/4.605
			// ≈ 0.45 of the slider, and 100 gives ≈ 1.0001, clamped to 1.0.
			size=(1.6+Math.log(0.2+20.2*(size-0.01)))*1.0/4.60517;
			size=Math.min(1.0, Math.max(0.01, size));
		}
		return size;
	}

	// inverse of sizeToPxRatio
	double pxRatioToSize(float pxRatio){
		// Ratios above 1 are returned unchanged, which lets a drag past the slider end reach sizes
		// up to 200 when the caller allows a max of 2.0.
		if(pxRatio>1.0f){
			return pxRatio;
		}else{
			// Worked value: a ratio of 0.5 gives 0.01+(e^(2.3026-1.6)-0.2)/20.2 = 0.01+1.819/20.2
			// ≈ 0.10, so the slider's midpoint is a size of about 10.
			return Math.min(1.0,Math.max(0.0,
				(  0.01
				   +
				   (   Math.exp(4.60517*pxRatio-1.6) - 0.2   )/20.2
				   )
										 ));
		}
    }

	private void updateSlider(){
		mSliderWidth.eraseColor(UILP.SliderBG);
		mSliderOpaque.eraseColor(UILP.SliderBG);

		Paint p=new Paint();
		p.setColor(0xffffffff);

		BrushProperty bp=currentBrush();

		// The size bar uses the log mapping and the opacity bar is linear; the 2 px inset leaves a
		// border of the background colour.
		double px=sizeToPxRatio(bp.mR);
		int w1=(int)(mSliderWidth.getWidth()*px);
		int w2=(int)(mSliderOpaque.getWidth()*bp.mOpaque);

		Canvas c1=new Canvas(mSliderWidth);
		Rect r1=new Rect(2,2,w1-2,mSliderWidth.getHeight()-2);
		c1.drawRect(r1, p);

		Canvas c2=new Canvas(mSliderOpaque);
		Rect r2=new Rect(2,2,w2-2,mSliderOpaque.getHeight()-2);
		c2.drawRect(r2, p);

		// Label shows one decimal below 10 and drops the fraction above 10: mR 8.37 prints 8.3, mR
		// 25.6 prints 25.0.
		int iv=(int)(bp.mR*10);
		float fv=iv/10.0f;
		if(fv>10)
			fv=(int)fv;

		String s1=String.valueOf(fv);
		int per=(int)(bp.mOpaque*100);

		int tu=mToolUnit;
		int cs=tu/3;

		UILP.drawText(c1, cs, cs/2, tu/2-cs/2, s1);
		UILP.drawText(c2, cs, cs/2, tu/2-cs/2, String.valueOf(per)+" %");
	}

	public void updatePanel(){
		mView.eraseColor(UILP.PanelBG);

		Paint p=new Paint();
		Paint p2=new Paint();
		p.setColor(UILP.OpBG);

		Canvas c=new Canvas(mView);
		int tu=mToolUnit;

		Rect rs=widthSliderRect();
		c.drawBitmap(mSliderWidth, rs.left, rs.top, null);

		Rect ro=opaqueSliderRect();
		c.drawBitmap(mSliderOpaque, ro.left, ro.top, null);

		c.drawBitmap(mViewBrushList, width() - mViewBrushList.getWidth(), 0, null);

		// Each button is drawn at full alpha, except that remove, up and down are dimmed when
		// their can* check fails; add is never dimmed.
		for(int i=0; i<4; i++){
			int x=width()-tu*4 + i*tu;
			int y=height()-tu;
			Rect r=new Rect(x+2, y+2, x+tu-2, y+tu-2);
			c.drawRect(r, p);

			p2.setAlpha(255);
			Bitmap src=null;
			if(i==0){
				src=mIconAdd;
			}
			if(i==1){
				src=mIconRemove;
				if(!canBrushRemove())
					p2.setAlpha(0x30);
			}
			if(i==2){
				src=mIconUpper;
				if(!canBrushUpper())
					p2.setAlpha(0x30);
			}
			if(i==3){
				src=mIconLower;
				if(!canBrushLower())
					p2.setAlpha(0x30);
			}
			c.drawBitmap(src, x, y, p2);
		}
	}

	public void overlay(Canvas canvas){
		Rect bm=rect();
		canvas.drawBitmap(mView, bm.left, bm.top, null);

		// While the size slider is held, a white-and-black ring of diameter mR times the native
		// zoom is drawn at screen centre as a live size preview.
		if(mWidthChanging){
			Paint p=new Paint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.STROKE);
			float cr=currentBrush().mR * (float)ndk().getZoom() / 2.0f;
			p.setColor(0xffffffff);
			canvas.drawCircle(mFullWidth/2, mFullHeight/2, 1+cr, p);
			p.setColor(0xff000000);
			canvas.drawCircle(mFullWidth/2, mFullHeight/2, cr, p);
		}
	}

	/**
	 * Converts the touch x to a 0..1 fraction of the slider width, maps it through the inverse log
	 * curve, then clamps it to [min, max].
	 */
	private float sliderValueWithLog(Rect r, int ix, float min, float max){
		int px=ix - (r.left);
		float fx=(float)px/r.width();
		fx=(float)pxRatioToSize(fx);
		if(fx<min)	fx=min;
		if(fx>max)	fx=max;
		return fx;
	}

	private float sliderValue(Rect r, int ix, float min, float max){
		int px=ix - (r.left);
		float fx=(float)px/r.width();
		if(fx<min)	fx=min;
		if(fx>max)	fx=max;
		return fx;
	}

	private void addBrush(){
		mParent.act().selectBrush();
	}

	/**
	 * Appends to the current mode's list and selects the new last entry, then resets the scroll
	 * model because the row count changed.
	 */
	private void addBrush(BrushProperty bp){
		currentBrushList().add(bp);
		if(isBrush())
			mBrushIndex=mBrushList.size()-1;
		if(isEraser())
			mEraserIndex=mEraserList.size()-1;
		setCurrentBrush();
		updateAllSpring();
	}

	public void addBrushPen(){
		addBrush(createDefaultPen());
	}

	public void addBrushEraser(){
		addBrush(createDefaultEraser());
	}

	public void addBrushWc(){
		addBrush(createDefaultWc());
	}

	public void addBrushAir(){
		addBrush(createDefaultAir());
	}

	public void addBrushEdge(){
		addBrush(createDefaultEdge());
	}

	public void removeBrush(){
		int idx=currentBrushIndex();
		int s=currentBrushList().size();
		// Refuses to remove the last remaining entry, which keeps currentBrush valid;
		// forceBrushIndex then pulls an index that now points past the end back onto the last row.
		if(idx>=0 && idx<s && s>1){
			currentBrushList().remove(idx);
			forceBrushIndex();
			setCurrentBrush();
			initSpring();
			updateAll();
		}
	}

	private void forceBrushIndex(){
		if(mBrushIndex>=mBrushList.size())
			mBrushIndex=mBrushList.size()-1;
		if(mEraserIndex>=mEraserList.size())
			mEraserIndex=mEraserList.size()-1;
	}

	private boolean canBrushUpper(){
		return currentBrushList().size()>1 && currentBrushIndex()!=0;
	}

	private boolean canBrushLower(){
		int s=currentBrushList().size();
		return s>1 && currentBrushIndex()!=s-1;
	}

	private boolean canBrushRemove(){
		return currentBrushList().size()>1;
	}

	/**
	 * Swaps the selection with its neighbour and moves the index along with it, so the same brush
	 * stays selected at its new position.
	 */
	private void currentBrushUpper(){
		if(currentBrushNum()>=2){
			int bi=currentBrushIndex();
			if(bi!=0){
				ArrayList<BrushProperty> list=currentBrushList();
				BrushProperty tmp=list.get(bi-1);
				list.set(bi-1,list.get(bi));
				list.set(bi, tmp);
				if(mMode==MODE_BRUSH)
					mBrushIndex--;
				if(mMode==MODE_ERASER)
					mEraserIndex--;
				setCurrentBrush();
				updateAll();
			}
		}
	}

	private void currentBrushLower(){
		int num=currentBrushNum();
		if(num>=2){
			int bi=currentBrushIndex();
			if(bi<num-1){
				ArrayList<BrushProperty> list=currentBrushList();
				BrushProperty tmp=list.get(bi+1);
				list.set(bi+1,list.get(bi));
				list.set(bi,tmp);
				if(mMode==MODE_BRUSH)
					mBrushIndex++;
				if(mMode==MODE_ERASER)
					mEraserIndex++;
				setCurrentBrush();
				updateAll();
			}
		}
	}

	/**
	 * Dispatches by region: the list, either slider, or one of the op buttons; the slider flags
	 * set here drive onTouchMove and onTouchUp.
	 */
	public void onTouchDown(int ix, int iy){
		mDownX=ix;
		mDownY=iy;
		mTouching=true;
		if(isBrush() || isEraser()){
			Rect r=brushListRect();
			if(r.contains(ix, iy)){
				int lx=ix-r.left;
				int ly=iy-r.top;
				// The strip at the right holding the properties icon and the scrollbar does not
				// scroll. A tap there opens the property dialog only on the row that is already
				// selected.
				if(lx < mViewBrushList.getWidth()-mProp.getWidth()-SCR_M){
					// Pressing the scrollable part only starts a scroll and marks the row;
					// selection happens on release, and only if the finger did not move.
					mSpring.onDown(lx, ly);
					mScrolling=true;
					mHilightIndex=activeBrushIndex(ly);
				}else{
					int act=activeBrushIndex(ly);
					if(act==currentBrushIndex()){
						BrushProperty bp=currentBrush();
						if(bp.mType==BrushProperty.PEN)
							mParent.act().showBrushPropertyPen();
						if(bp.mType==BrushProperty.ERASER)
							mParent.act().showBrushPropertyEraser();
						if(bp.mType==BrushProperty.AIR)
							mParent.act().showBrushPropertyAir();
						if(bp.mType==BrushProperty.WC)
							mParent.act().showBrushPropertyWC();
						if(bp.mType==BrushProperty.EDGE)
							mParent.act().showBrushPropertyEdge();
					}
				}
				updateAll();
			}
			r=widthSliderRect();
			if(r.contains(ix, iy)){
				// On press the size is clamped to at most 100, while onTouchMove allows up to 200.
				float v=sliderValueWithLog(r, ix, 0.01f, 1.0f);
				currentBrush().mR=100.0f*v;
				mWidthChanging=true;
				updateAll();
			}

			r=opaqueSliderRect();
			if(r.contains(ix, iy)){
				float v=sliderValue(r, ix, 0.01f, 1.0f);
				currentBrush().mOpaque=v;
				mOpaqueChanging=true;
				updateAll();
			}

			// In brush mode add goes through the activity's brush picker; in eraser mode a default
			// eraser is appended directly.
			if(brushAddRect().contains(ix, iy)){
				if(isBrush())
					addBrush();
				if(isEraser())
					addBrushEraser();
			}
			if(brushRemoveRect().contains(ix, iy)){
				// Removal is left to the activity, which calls removeBrush if the user confirms.
				mParent.act().removeBrushCaution();
			}
			if(brushUpperRect().contains(ix, iy)){
				currentBrushUpper();
			}
			if(brushLowerRect().contains(ix, iy)){
				currentBrushLower();
			}
		}
	}

	private void updateAll(){
		updateSlider();
		updateScroll();
		updatePanel();
	}

	public void updateAllSpring(){
		initSpring();
		updateAll();
	}

	public void onTouchMove(int ix, int iy){
		if(isBrush() || isEraser()){
			Rect r=brushListRect();
			// The scroll model gets every move, and the panel is redrawn only while a scroll or
			// slider drag is in progress.
			mSpring.onMove(ix - r.left, iy - r.top, true);
			if(mScrolling || mWidthChanging || mOpaqueChanging){
				if(mWidthChanging){
					r=widthSliderRect();
					float v=sliderValueWithLog(r, ix, 0.01f, 2.0f);
					currentBrush().mR=100.0f*v;
				}
				if(mOpaqueChanging){
					r=opaqueSliderRect();
					float v=sliderValue(r, ix, 0.01f, 1.0f);
					currentBrush().mOpaque=v;
				}
				updateSlider();
				updateScroll();
				updatePanel();
			}

			double len=moveDistance(ix, iy);
			// A drag of a third of a tool unit (20 px when the unit is 60) counts as a move and
			// cancels tap selection and the pressed-row highlight.
			if(len>=mToolUnit/3){
				mMoved=true;
			}
		}
	}

	public double moveDistance(int ix, int iy){
		double len=(ix - mDownX)*(ix - mDownX) + (iy - mDownY)*(iy - mDownY);
		if(len!=0)
			len=Math.sqrt(len);
		return len;
	}

	private int activeBrushIndex(int iy){
		// Row under a list-local y after undoing the scroll offset: with 40 px rows and offset
		// -30, y=50 gives (50+30)/40 = 2; integer division truncates toward zero, so callers
		// range-check the result.
		return (iy-mSpring.ofsy())/brushListHeight();
	}

	public void onTouchUp(int ix, int iy){
		if(isBrush() || isEraser()){
			Rect r=brushListRect();
			mSpring.onUp(ix - r.left, iy - r.top);
			if(mScrolling){
				if(!mMoved){
					ArrayList<BrushProperty> list=currentBrushList();
					int idx=activeBrushIndex(iy - r.top);
					if(idx>=0 && idx<list.size()){
						if(mMode==MODE_BRUSH)
							mBrushIndex=idx;
						if(mMode==MODE_ERASER)
							mEraserIndex=idx;
						setCurrentBrush();
					}
				}
				updateSlider();
				updateScroll();
				updatePanel();
				mScrolling=false;
			}
			if(mWidthChanging){
				// The native brush is only refreshed on release, so a drag changes the
				// BrushProperty fields without resending them on every move.
				currentBrush().setNative(ndk());
				mWidthChanging=false;
			}
			if(mOpaqueChanging){
				currentBrush().setNative(ndk());
				mOpaqueChanging=false;
			}

			mMoved=false;
			mHilightIndex=-1;
		}
		mTouching=false;
	}

	final static String STR_BRUSH="Brush";
	final static String STR_BRUSH_NUM="BrushNum";
	final static String STR_ERASER="Eraser";
	final static String STR_ERASER_NUM="EraserNum";

	/**
	 * Each entry is stored under its prefix and index, and the counts are written last so
	 * loadBrush knows how many indexed entries to read.
	 */
	public void saveBrush(){
		Activity act=mParent.act();
		int i;
		for(i=0; i<mBrushList.size(); i++){
			mBrushList.get(i).saveProperty(act, STR_BRUSH, i);
		}
		for(i=0; i<mEraserList.size(); i++){
			mEraserList.get(i).saveProperty(act, STR_ERASER, i);
		}

		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor editor=settings.edit();
		editor.putInt(STR_BRUSH_NUM, mBrushList.size());
		editor.putInt(STR_ERASER_NUM, mEraserList.size());

		editor.commit();
	}

	public void loadBrush(){
		Activity act=mParent.act();
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(act);

		int brushNum=settings.getInt(STR_BRUSH_NUM , 0);
		int i;
		// A missing or zero count keeps the defaults from initBrush; a positive count discards
		// them and rebuilds the list from storage.
		if(brushNum>0){
			mBrushList.clear();
			for(i=0; i<brushNum; i++){
				BrushProperty bp=new BrushProperty();
				bp.loadProperty(act, STR_BRUSH, i);
				mBrushList.add(bp);
			}
		}

		int eraserNum=settings.getInt(STR_ERASER_NUM , 0);
		if(eraserNum>0){
			mEraserList.clear();
			for(i=0; i<eraserNum; i++){
				BrushProperty bp=new BrushProperty();
				bp.loadProperty(act, STR_ERASER, i);
				mEraserList.add(bp);
			}
		}

		// Guarantees each list has at least one entry, which currentBrush and the index accessors
		// rely on.
		if(mBrushList.size()==0){
			BrushProperty bp=new BrushProperty();
			mBrushList.add(bp);
		}

		if(mEraserList.size()==0){
			BrushProperty bp=new BrushProperty();
			mEraserList.add(bp);
		}
    }
}
