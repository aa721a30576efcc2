/*
 * Models a vertically scrolling list with springy edges. mOfsY is 0 at the top and grows more
 * negative as the list scrolls down. Dragging past either end is damped, release snaps the offset
 * back into range, and onTimer continues a fling with decaying speed. Callers feed onDown, onMove
 * and onUp in touch order, call onTimer periodically, and draw using ofsy(); setItemSize and
 * onResize set the list and view heights that bound the offset.
 */
package org.talvavan.www.layerpaint;

import java.util.ArrayList;

/** リストのバネスクロールのモデル */
public class SpringScroll {	
	
	private int mWidth  = 10;
	private int mHeight = 10;
	
	private int     mLastY = 0;
	private boolean mTouching = false;
	/**
	 * Read by onUp so that touches shorter than 100 ms start no fling.
	 */
	private long    mTouchTime = 0;  // スクロール開始時が小さく連動する点対応
	
	private int     mItemNum = 1;
	private int     mItemHeight = 10;
	
	private float   mOfsY = 0;
	private float   mVelocity = 0;
	/**
	 * Drag multiplier: 1.0 in range, multiplied by 0.8 on each move made while out of range, and
	 * reset to 1.0 on returning to range or on release.
	 */
	private float   mViscosity = 1.0f;
	
	private ArrayList<Float> mVelocityList = new ArrayList<Float>();
	
	public void setItemSize(int itemHeight, int itemNum){
		mItemHeight = itemHeight;
		mItemNum    = itemNum;
	}
	
	public void onResize(int newWidth, int newHeight){
		mWidth  = newWidth;
		mHeight = newHeight;
	}
	
	public int ofsy(){
		return (int)mOfsY;
	}
	
	public void init(){
		mOfsY = 0;
		mVelocity = 0;
	}
	
	public boolean autoScrolling(){
		return Math.abs(mVelocity) > 0.1;
	}
	
	// y  : 現在の座標
	// lasty : 一つ前の座標
	public void updateVelocity(int y, int lasty){
		// The velocity kept is the largest-magnitude delta among the last three moves; for
		// example, deltas 5, -12 and 3 give -12.
		float v = 1.0f * (y - lasty);
		mVelocityList.add(v);
		if (mVelocityList.size() > 3) mVelocityList.remove(0);
		mVelocity = mVelocityList.get(0);
		for (int i = 1; i < mVelocityList.size(); i++){
			float a = mVelocityList.get(i);
			if (Math.abs(a) > Math.abs(mVelocity)) mVelocity = a;
		}
	}
	
	// 範囲外の時、範囲内に押し戻す
	public void forceOfs(){
		if (!canScroll()){
			mOfsY = 0.0f;
		}
		else {
			if (mOfsY > 0) mOfsY = 0;
			// dif is the scrollable distance; for example, 20 items of 10 px in a 100 px view give
			// dif 100, clamping the offset to the range -100 to 0.
			int dif = listHeight() - mHeight;
			if (mOfsY < -dif) mOfsY = -dif;
		}
	}
	// リストのスクロールが範囲外になっているか
	// +1:下 0:範囲内 -1:上
	public int outOfScroll(){
		if (mOfsY > 0) return -1;
		int dif = listHeight() - mHeight;
		if (mOfsY < -dif) return 1;
		return 0;
	}
	
	// スクロール可能か
	public boolean canScroll(){
		return listHeight() > mHeight;
	}
	// スクロール位置の比率 (スクロールバー描画用)
	public float scrollPosRatio(){
		return -mOfsY / listHeight();
	}
	
	// スクロール可能領域の比率 (スクロールバー描画用)
	public float scrollAreaRatio(){
		return (float)mHeight / listHeight();
	}
	
	// リストの縦幅
	public int listHeight(){
		return mItemHeight * mItemNum;
	}
	
	public void clearVelocity(){mVelocity = 0;}
	
	public void onDown(int x, int y){
		if (y < 0) return;
		if (y > mHeight) return;
		mVelocity = 0;
		mLastY = y;
		mTouching = true;
        mTouchTime = System.currentTimeMillis();
	}
	public void onMove(int x, int y, boolean insideList){
		// Velocity is tracked even for moves that began outside the list, but the offset is only
		// changed when insideList is true.
		updateVelocity(y, mLastY);  // タッチ中に速度の更新
		if (!insideList) return;  // リストに範囲外からフリックして来た時
		if (!mTouching) mVelocity = 0;
		else {
			if (outOfScroll() != 0){
				mViscosity *= 0.8f;
			}
			int dify = y - mLastY;
			// 範囲外では移動量を要素の高さの1/10までに制限
			if (mViscosity != 1.0f){
				// While damped, each move is capped at a tenth of the item height by integer
				// division, so items under 10 px allow no movement.
				int ms = mItemHeight / 10;
				if (dify > +ms) dify = +ms;
				if (dify < -ms) dify = -ms;
			}
			mOfsY += dify * mViscosity;
			// Once a damped drag heads back toward the range, the offset is clamped and full-speed
			// dragging resumes.
			if (mViscosity < 1.0f){
				// 範囲外から範囲内に戻ってきた時
				int os = outOfScroll();
				if (os == -1){
					if (dify < 0){
						forceOfs();
						mViscosity = 1.0f;
					}
				}
				if (os ==  1){
					if (dify > 0){
						forceOfs();
						mViscosity = 1.0f;
					}
				}
			}
			mLastY = y;
		}
	}
	public void onUp(int x, int y){
		// Releasing outside the horizontal bounds or without a tracked touch cancels the fling.
		if (x < 0) mVelocity = 0;
		if (x >= mWidth) mVelocity = 0;
		if (!mTouching) mVelocity = 0;
		if (System.currentTimeMillis() - mTouchTime < 100) mVelocity = 0;
		// タッチ終了
		forceOfs();
		mViscosity = 1.0f;
		mTouching = false;
	}

	// タイマーイベント 戻り値true:スクロール位置を更新した
	public boolean onTimer(){
		if (mTouching) return false;
		if (!canScroll()) return false;
		if (!autoScrolling()) return false;
		// Speed decays 10% per tick until autoScrolling sees 0.1 or less; for example, 20 px per
		// tick stops after about 51 ticks.
		mVelocity *= 0.9;
		mOfsY += mVelocity;
		forceOfs();
		return true;
	}
	
}
