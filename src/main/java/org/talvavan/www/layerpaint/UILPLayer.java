/*
 * Draws and handles touches for a layer panel: an opacity bar, a blend-mode row, clipping and
 * alpha-lock toggles, a scrollable list of layers with visibility dots and thumbnails, and a row
 * of four layer-operation buttons. Layer state is read from and written to the native view reached
 * through the parent. mList caches each layer's thumbnail, visibility, alpha and clipping for
 * drawing. resize must run before any drawing, because it loads the icon bitmaps and then calls
 * resizeUI, which creates mView and mScrollArea and rebuilds the list. Touches go through
 * onTouchDown, onTouchMove and onTouchUp; down and up always redraw the panel into mView, which
 * overlay copies onto the caller's canvas.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class UILPLayer {
    static final int SCR_M=8;//scroll bar width
    /**
     * Blend codes as returned by nGetLayerBlend; tapping the blend row cycles 0, 1, 2 and back to
     * 0.
     */
    static final int BLEND_NORMAL=0;
    static final int BLEND_MUL=1;
    static final int BLEND_ADD=2;

    /**
     * Placeholder sizes used until resize supplies the real screen size and tool unit.
     */
    private int mFullWidth=100;
    private int mFullHeight=100;
    private int mToolUnit=100;
    /**
     * Whole panel image, four tool units wide; mScrollArea is drawn into it below the top panel.
     */
    private Bitmap mView=null;
    private Bitmap mScrollArea=null;
    private SpringScroll mSpring=null;
    /**
     * Touch-down position, used by moveDistance to tell a tap from a drag.
     */
    private int mDownX=0;
    private int mDownY=0;
    private boolean mLayerDown=false;
    private boolean mMoved=false;
    /**
     * Row pressed in the list, or -1 for none; it is drawn with Hilight2 only until the finger
     * moves.
     */
    private int mHilightIndex=-1;
    private boolean mTouching=false;
    /**
     * While an opacity drag is active, mDragOpaque is shown in place of the layer's alpha and is
     * committed on touch up.
     */
    private boolean mOpaqueChanging=false;
    private int mDragOpaque=255;
    
    private Bitmap mClipping=null;
    private Bitmap mClippingBase=null;
    private Bitmap mClippingCheck=null;
    private Bitmap mLockAlphaBase=null;
    private Bitmap mLayerOpAdd=null;
    private Bitmap mLayerOpRemove=null;
    private Bitmap mLayerOpUpper=null;
    private Bitmap mLayerOpLower=null;
    
    /**
     * One entry per native layer, where the list position equals the layer index.
     */
    private ArrayList<LayerProperty> mList=null;
    private UILP mParent;
    
    //constructor
    public UILPLayer(UILP parent)
    {
        mParent=parent;
        mSpring=new SpringScroll();
        mToolUnit=mParent.toolUnit();
    }
    public int width()
    {
        return mView.getWidth();
    }
    public int height()
    {
        return mView.getHeight();
    }
    public int layerHeight()
    {
        // Row height of the layer list, for example 150 for a tool unit of 100.
        return (int)(mToolUnit*1.5f);
    }
    public int topPanelHeight()
    {
        // Three rows, each one tool unit tall: opacity, blend mode, then clipping and alpha lock.
        return mToolUnit*3;
    }
    public int bottomPanelHeight()
    {
        return mToolUnit;
    }
    public int visibleWidth()
    {
        return mToolUnit;
    }
    public Rect rect()
    {
        // The panel is anchored to the right edge, for example full width 1080 and tool unit 100
        // give a 400-wide view at x=680.
        int x=mFullWidth-mView.getWidth();
        int y=0;
        return new Rect(x, y, x+mView.getWidth(), y+mView.getHeight());
    }
    public Rect scrollAreaRect()
    {
        int x=0;
        int y=topPanelHeight();
        return new Rect(x,y,x+mScrollArea.getWidth(),y+mScrollArea.getHeight());
    }
    private int activeIndex(int iy)
    {
        // Rows are drawn with the highest layer on top, so the row number is flipped; with 5
        // layers, row height 150, offset 0 and y=200, row 1 maps to layer 3.
        int act=(iy-mSpring.ofsy())/layerHeight();
        return ndk().nGetLayerNum()-act-1;
    }
    private boolean actOk(int idx)
    {
        // Rejects rows below the last layer, where activeIndex goes negative.
        return idx>=0 &&
               idx<ndk().nGetLayerNum();
    }
    private NativeMangaView ndk()
    {
        return mParent.act().getNative();
    }
    public void updateList()
    {
        // Old entries release their thumbnails before the list is replaced.
        if ( mList!=null) {
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).clearThumb();
            }
        }
        mList=new ArrayList<LayerProperty>();
        int num=ndk().nGetLayerNum();
        for ( int i=0; i<num; i++) {
            mList.add(new LayerProperty());
        }
        for ( int i=0; i<mList.size(); i++) {
            updateList(i);
        }
        // The spring needs row size and count to limit how far the list can scroll.
        mSpring.setItemSize(layerHeight(), mList.size());
    }
    public void updateList(int layerIndex)
    {
        // Indices outside the cached list are ignored.
        if ( layerIndex>=0 && layerIndex<mList.size() ) {
            LayerProperty prop=mList.get(layerIndex);
            prop.updateThumb(ndk(), layerIndex);
            
            prop.mVisible=ndk().nGetLayerVisible(layerIndex);
            prop.mAlpha=ndk().nGetLayerAlpha(layerIndex);
            prop.mClipping=ndk().nGetLayerClipping(layerIndex);
        }
    }
    public void initSpring()
    {
        mSpring.setItemSize(layerHeight(), mList.size());
        mSpring.init();
    }

    //ui
    public void resizeUI()//works real size from max size
    {
        // bh sums the bottom bar plus each visible color, option and tool panel with a half-unit
        // gap; the layer panel takes the remaining height.
        int bh=mParent.bottom().height();
        if ( mParent.bottom().colorVisible()) {
            bh+=mParent.color().height()+mToolUnit/2;
        }
        if ( mParent.bottom().optionVisible()) {
            bh+=mParent.option().height()+mToolUnit/2;
        }
        if ( mParent.bottom().toolVisible()) {
            bh+=mParent.tool().height()+mToolUnit/2;
        }
        
        // Old bitmaps are recycled before being replaced on every resize.
        if ( mView!=null) {
            mView.recycle();
        }
        mView=Bitmap.createBitmap(
            mToolUnit*4,
            mFullHeight-bh,
            Bitmap.Config.ARGB_8888);
        int sh=mView.getHeight()-topPanelHeight()-bottomPanelHeight();
        // Keeps the scroll area at least 10 pixels tall, because Bitmap.createBitmap rejects a
        // non-positive height.
        if ( sh<10) {
            sh=10;
        }
        if ( mScrollArea!=null) {
            mScrollArea.recycle();
        }
        mScrollArea=Bitmap.createBitmap(
            mView.getWidth(),
            sh,
            Bitmap.Config.ARGB_8888);
        // The spring is resized before the list is rebuilt, so setItemSize works against the new
        // area.
        mSpring.onResize(mScrollArea.getWidth(), mScrollArea.getHeight());
        updateList();
        updatePanel();
    }
    public void resize(int w,int h) //use max size
    {
        mFullWidth=w;
        mFullHeight=h;
        // The tool unit is read again because every icon size below is derived from it.
        mToolUnit=mParent.toolUnit();

        LayerPaint act=mParent.act();
        Bitmap bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.clipping);
        // The clipping marker is scaled to row height, while the other icons are scaled to one
        // tool unit.
        mClipping=UILP.fitHeight(bmp,layerHeight());
        bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.clipping_base);
        mClippingBase=UILP.fitHeight(bmp,mToolUnit);
        bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.clipping_check);
        mClippingCheck=UILP.fitHeight(bmp,mToolUnit);
        bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.lockapha_base);
        mLockAlphaBase=UILP.fitHeight(bmp,mToolUnit);
        bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.layer_op_add);
        mLayerOpAdd=UILP.fitHeight(bmp,mToolUnit);
        bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.layer_op_remove);
        mLayerOpRemove=UILP.fitHeight(bmp,mToolUnit);
        bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.layer_op_upper);
        mLayerOpUpper=UILP.fitHeight(bmp,mToolUnit);
        bmp=BitmapFactory.decodeResource(
            act.getResources(), R.drawable.layer_op_lower);
        mLayerOpLower=UILP.fitHeight(bmp,mToolUnit);
        
        resizeUI();
    }

    //draw
    private void updateScrollArea()
    {
        // Cleared to transparent so rows scrolled away leave nothing behind.
        mScrollArea.eraseColor(0);
        Paint paint=new Paint();
        Canvas canvas=new Canvas(mScrollArea);
        
        Paint paint2=new Paint();
        paint2.setColor(0xff606060);
        paint2.setStyle(Paint.Style.STROKE);
        
        int act=ndk().nGetActiveLayer();
        for ( int i=0; i<mList.size(); i++) {
            // Row i from the top shows layer idx counted from the end, so the top row is the
            // highest layer.
            int idx=mList.size()-i-1;
            LayerProperty prop=mList.get(idx);
            //rect
            int x=0;
            // The spring offset shifts every row, so rows may fall partly outside the bitmap.
            int y=layerHeight()*i+mSpring.ofsy();
            Rect rect=new Rect(
                x+1,y+1,x+mScrollArea.getWidth()-1,y+layerHeight()-1);
            paint.setColor(0xffffffff);
            canvas.drawRect(rect,paint);
            // The active layer always gets Hilight; a pressed, inactive row gets Hilight2 only
            // while the touch has not moved.
            if ( idx==act) {
                paint.setColor(UILP.Hilight);
                canvas.drawRect(rect,paint);
            }
            if ( idx!=act && idx==mHilightIndex && mMoved==false ) {
                paint.setColor(UILP.Hilight2);
                canvas.drawRect(rect,paint);
            }
            //visible
            paint.setColor(0xffffffff);
            paint.setAntiAlias(true);
            // Outer white dot at half of visibleWidth, which is also mToolUnit/2, so the grey
            // inner dot marks a visible layer in its center.
            canvas.drawCircle(visibleWidth()/2+x,layerHeight()/2+y,mToolUnit/6,paint);
            if ( prop.mVisible) {
                paint.setColor(0xffc0c0c0);
                canvas.drawCircle(mToolUnit/2+x,layerHeight()/2+y,mToolUnit/8,paint);
            }
            if ( prop.mThumb!=null) {
                // Fits the thumbnail in 90% of a box 1.5 rows wide and one row tall using the
                // smaller scale; row 150 and a 400x300 thumb give zx 0.506, zy 0.45, so z=0.45 and
                // 180x135.
                float zx=layerHeight()*1.5f/prop.mThumb.getWidth()*0.9f;
                float zy=(float)layerHeight()/prop.mThumb.getHeight()*0.9f;
                float z=zx;
                if ( zy<zx) z=zy;
                int tw=(int)(prop.mThumb.getWidth()*z);
                int th=(int)(prop.mThumb.getHeight()*z);
                int dx=x+mToolUnit;
                int dy=layerHeight()/2+y-th/2;
                // A clipped layer shows the clipping marker first and shifts its thumbnail right
                // by the marker width.
                if ( prop.mClipping) {
                    canvas.drawBitmap(mClipping,dx,dy,null);
                    dx+=mClipping.getWidth();
                }
                Matrix m=new Matrix();
                m.postScale(z,z);
                m.postTranslate(dx,dy);
                Paint p2=new Paint();
                p2.setFilterBitmap(true);
                canvas.drawBitmap(prop.mThumb,m,p2);
                Rect r=new Rect(dx,dy,dx+tw,dy+th);
                canvas.drawRect(r,paint2);
            }
        }
        // Scroll bar only when content exceeds the area; the thumb starts at h times
        // scrollPosRatio and spans h times scrollAreaRatio.
        if ( mSpring.canScroll()) {
            int w=mScrollArea.getWidth();
            int h=mScrollArea.getHeight();
            Rect r=new Rect(w-SCR_M,0,w,h);
            int sy=(int)(h*mSpring.scrollPosRatio());
            Rect r2=new Rect(
                w-SCR_M+1,
                sy,
                w-1,
                (int)(h*mSpring.scrollAreaRatio())+sy);
            Paint p=new Paint();
            p.setColor(0xff808080);
            canvas.drawRect(r,p);
            p.setColor(0xffd0d0d0);
            canvas.drawRect(r2,p);
        }
    }
    public void updateAll()
    {
        updateList();
        updatePanel();
    }
    public void updatePanel()
    {
        // Rebuilds the whole panel, so any change to layer state only needs this call to show up.
        mView.eraseColor(UILP.PanelBG);
        Canvas canvas=new Canvas(mView);
        Paint paint=new Paint();
        paint.setColor(0xffffffff);
        
        int ofsy=0;
        //opacity
        int act=ndk().nGetActiveLayer();
        int alpha=ndk().nGetLayerAlpha(act);
        if ( mOpaqueChanging) {
            alpha=mDragOpaque;
        }
        // Text size is 0.4 of a tool unit.
        int cs=(int)(mToolUnit*0.4);
        // Bar width is 0.8 of the view scaled by alpha/255; width 400 and alpha 128 give 160, so
        // the right edge is 158.
        Rect r=new Rect(
            2,
            2,
            (int)(0.8f*alpha*mView.getWidth()/255.0f)-2,
            ofsy+mToolUnit-2);
        canvas.drawRect(r,paint);
        // Integer percent, for example 128*100/255 gives 50%.
        String per=String.valueOf(alpha*100/255)+"%";
        UILP.drawText(canvas,cs,
            r.left+cs/4,
            r.top+mToolUnit/2-cs/2,
            per);
        ofsy+=mToolUnit;
        
        //blend
        Rect r1=new Rect(
            2,
            ofsy+2,
            mToolUnit*4-2,
            ofsy+mToolUnit-2);
        paint.setColor(0xffe0e0e0);
        canvas.drawRect(r1,paint);
        // Any blend value other than multiply or add shows the normal label.
        int bm=ndk().nGetLayerBlend(act);
        String s=mParent.act().getString(R.string.blend_normal);
        if ( bm==BLEND_MUL) s=mParent.act().getString(R.string.blend_mul);
        if ( bm==BLEND_ADD) s=mParent.act().getString(R.string.blend_add);
        UILP.drawText(canvas,cs,
            r1.left+cs/4,
            ofsy+mToolUnit/2-cs/2,
            s);
        
        //clipping
        boolean clippable=ndk().nLayerClippable(act);
        Paint cp=new Paint();
        // The clipping toggle is dimmed to alpha 64 when the active layer cannot be clipped.
        if ( ! clippable) {
            cp.setAlpha(64);
        }
        ofsy=mToolUnit*2;
        // The alpha-lock toggle sits right after the clipping base image.
        int lockx=mClippingBase.getWidth();
        canvas.drawBitmap(mClippingBase,0,ofsy,cp);
        canvas.drawBitmap(mLockAlphaBase,lockx,ofsy,null);
        if ( ndk().nGetLayerClipping(act)) {
            canvas.drawBitmap(mClippingCheck,0,ofsy,cp);
        }
        if ( ndk().nGetLayerLockAlpha(act)) {
            canvas.drawBitmap(mClippingCheck,lockx,ofsy,null);
        }

        //layer
        updateScrollArea();
        // The scroll area is copied below the top panel, and the op row is drawn last so it covers
        // the list's bottom.
        Canvas canvas1=new Canvas(mView);
        canvas1.drawBitmap(mScrollArea,0,topPanelHeight(),null);
        
        //op
        ofsy=mView.getHeight()-mToolUnit;
        paint.setColor(UILP.OpBG);
        // Four buttons of one tool unit each: add, remove, move up, move down; each is dimmed when
        // native says it cannot act.
        for ( int i=0; i<4; i++) {
            int dx=i*mToolUnit;
            Rect fr=new Rect(dx+1,ofsy+1,dx+mToolUnit-1,ofsy+mToolUnit-1);
            canvas1.drawRect(fr,paint);
            Bitmap src=mLayerOpAdd;
            if ( i==1) src=mLayerOpRemove;
            if ( i==2) src=mLayerOpUpper;
            if ( i==3) src=mLayerOpLower;
            Paint p=new Paint();
            if ( i==0 && ndk().nCanLayerAdd()==false)
                p.setAlpha(UILP.DisableOpaque);
            if ( i==1 && ndk().nCanLayerRemove()==false)
                p.setAlpha(UILP.DisableOpaque);
            if ( i==2 && ndk().nCanLayerUpper()==false)
                p.setAlpha(UILP.DisableOpaque);
            if ( i==3 && ndk().nCanLayerLower()==false)
                p.setAlpha(UILP.DisableOpaque);
            canvas1.drawBitmap(src,dx,ofsy,p);
        }
    }
    public void overlay(Canvas canvas)
    {
        Rect r=rect();
        canvas.drawBitmap(mView,r.left,r.top,null);
    }
    
    //edit
    private void afterEdit(boolean doPaint)
    {
        updateList();
        updatePanel();
        if ( doPaint) {
            mParent.act().getNative().onUpdateView();
        }
    }
    
    //input
    public void onTouchDown(int ix,int iy)
    {
        mDownX=ix;
        mDownY=iy;
        mTouching=true;
        if ( iy<topPanelHeight()) {
            // Each top-panel row is one tool unit tall.
            int yidx=iy/mToolUnit;
            if ( yidx==0) {
                mOpaqueChanging=true;
                // Pressing the opacity row sets the drag value from x at once, through
                // onTouchMove.
                onTouchMove(ix,iy);
            }
            if ( yidx==1) {
                int act=ndk().nGetActiveLayer();
                // Blend codes above BLEND_ADD wrap to BLEND_NORMAL.
                int bm=ndk().nGetLayerBlend(act)+1;
                if ( bm>=3) bm=BLEND_NORMAL;
                ndk().nSetLayerBlend(act,bm);
                ndk().onUpdateView();
            }
            if ( yidx==2) {
                int act=ndk().nGetActiveLayer();
                // The clipping toggle covers the first two tool units and alpha lock the next two;
                // the lock change shows through the final updatePanel.
                int idx=ix/(mToolUnit*2);
                if ( idx==0) {
                    boolean clippable=ndk().nLayerClippable(act);
                    if ( clippable) {
                        boolean b=ndk().nGetLayerClipping(act);
                        ndk().nSetLayerClipping(act,!b);
                        afterEdit(true);
                    }
                }
                if ( idx==1) {
                    boolean b=ndk().nGetLayerLockAlpha(act);
                    ndk().nSetLayerLockAlpha(act,!b);
                }
            }
        }
        Rect sr=scrollAreaRect();
        if ( sr.contains(ix, iy)) {
            int x=ix-sr.left;
            int y=iy-sr.top;
            // The scroll area starts at x=0, so ix equals the local x; the visibility column
            // toggles immediately on touch down.
            if ( ix<visibleWidth()) {
                int act=activeIndex(y);
                if ( actOk(act)) {
                    ndk().nSetLayerVisible(act,! ndk().nGetLayerVisible(act));
                    afterEdit(true);
                }
            } else {
                // Elsewhere in the list the press starts scrolling and highlights the row;
                // selection waits for touch up.
                mLayerDown=true;
                mSpring.onDown(x,y);
                mHilightIndex=activeIndex(y);
            }
        }
        // Bottom button row; adding a layer passes false, so only remove, up and down repaint the
        // main view.
        if ( iy>=mView.getHeight()-bottomPanelHeight()) {
            int idx=ix/mToolUnit;
            if ( idx==0) {
                ndk().nAddLayer();
            }
            if ( idx==1) {
                ndk().nDeleteLayer();
            }
            if ( idx==2) {
                ndk().nLayerUpper();
            }
            if ( idx==3) {
                ndk().nLayerLower();
            }
            afterEdit(idx!=0);
        }
        // Redrawn at the end of every touch down, whichever zone was hit.
        updatePanel();
    }
    public void onTouchMove(int ix,int iy)
    {
        if ( mTouching) {
            if ( mOpaqueChanging) {
                // Inverse of the bar width mapping: width 400 and ix 160 give f=0.5 and alpha 127,
                // clamped to 0..255.
                float f=(float)ix/mView.getWidth()/0.8f;
                int alpha=(int)(255*f);
                if ( alpha<0) alpha=0;
                if ( alpha>255) alpha=255;
                mDragOpaque=alpha;
            }
            // Every move while touching is passed to the spring in scroll-area coordinates.
            mSpring.onMove(ix,iy-topPanelHeight(),true);
            updatePanel();
        }
        double len=moveDistance(ix,iy);
        // Moving a third of a tool unit (33 for a unit of 100) marks a drag, which cancels the
        // pressed highlight and tap selection.
        if ( len>=mToolUnit/3) {
            mMoved=true;
        }
    }
    private double moveDistance(int ix,int iy)
    {
        // Squared distance from the touch-down point; the root is skipped when it is zero.
        double len=(ix-mDownX)*(ix-mDownX)+(iy-mDownY)*(iy-mDownY);
        if ( len!=0) len=Math.sqrt(len);
        return len;
    }
    public void onTouchUp(int ix,int iy)
    {
        mSpring.onUp(ix,iy-topPanelHeight());
        // The dragged opacity is written to native only on release.
        if ( mOpaqueChanging) {
            int act=ndk().nGetActiveLayer();
            ndk().nSetLayerAlpha(act,mDragOpaque);
            ndk().onUpdateView();
        }
        // A tap selects a layer only when the press began in the list and never passed the move
        // threshold.
        if ( mLayerDown && mMoved==false) {
            double len=moveDistance(ix,iy);
            if ( len<mToolUnit/3) {
                int act=activeIndex(iy-topPanelHeight());
                if ( actOk(act)) {
                    ndk().nSetActiveLayer(act);
                }
            }
        }
        // All touch state is reset so the next gesture starts clean.
        mTouching=false;
        mOpaqueChanging=false;
        mLayerDown=false;
        mMoved=false;
        mHilightIndex=-1;
        updatePanel();
    }
}
