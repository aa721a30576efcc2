/*
 * Hosts a drawing surface whose pixels live in an offscreen ARGB bitmap that a native engine
 * (NativeMangaView) fills, and draws that bitmap to the screen with the UI and floating-overlay
 * layers on top. Touch, hover, key and trackball input is calibrated first. It then goes to the
 * overlay and UI layers, or else to the native side as mouse-style down/move/up calls. A
 * two-finger move builds a temporary zoom or pan matrix that is only handed to the native side on
 * commit. The native side calls back through onScreenUpdate, onDrawPrimitive and onDrawPixel to
 * paint into the same bitmap and request redraws. Startup runs on the first size change and reads
 * SharedPreferences, so setPreferences and the canvas-size listener must be set before layout.
 */
package org.talvavan.www.layerpaint;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class MangaView extends View implements OnScreenUpdateListener, OnDrawPrimitiveListener{
	// debug用の性能監視カウンタ
	private PerformanceCounter m_perf_counter = new PerformanceCounter();
	
	/**
	 * Holds the preview transform of the gesture in progress; it is replaced with a fresh identity
	 * matrix at each gesture step and after each commit.
	 */
	Matrix m_multiTouchMatrix = new Matrix();
	/**
	 * Together with m_isTranslate, records which kind of gesture last updated the matrix, so
	 * commitMultiTouchResult knows whether to read its scale or its translation.
	 */
	boolean  m_isZoom = false;
	boolean m_isTranslate = false;
	/**
	 * Scratch array reused by getValue so that reading one matrix entry does not allocate.
	 */
	private final float[] m_matrixValues = new float[9];
	/**
	 * Reused rectangles for the parts of the offscreen bitmap that stay untransformed during a
	 * gesture: the tool strip below the display rect and the layer palette to its right.
	 */
	Rect m_toolRegion= new Rect();
	Rect m_layerRegion= new Rect();
	/**
	 * One-shot callback run after the next onDraw; see afterOnDraw.
	 */
	Runnable m_onDrawDone=null;

	/**
	 * Zoom percent passed to the native side on the next DPAD_CENTER press; it is replaced by
	 * whatever value that call returns.
	 */
	private int m_prevZoom=100;
	
	enum MultiTouchMode {INIT, TRANSLATE, PINCH};
	/**
	 * Reflective wrappers for MotionEvent methods that take a pointer index or report tool type
	 * and button state, each built from a method name, argument types and a value.
	 */
	private MotionEventMethod 
		m_getPointerCountMethod = new MotionEventMethod("getPointerCount", null, 1),
		m_getToolTypeMethod = new MotionEventMethod("getToolType", new Class[]{int.class}, TOOL_TYPE_FINGER),
		m_getButtonStateMethod = new MotionEventMethod("getButtonState", null, BUTTON_STATE_NO);
	static final int TOOL_TYPE_FINGER = 1, TOOL_TYPE_STYLUS = 2, BUTTON_STATE_NO=0;
	private ReflectionInvoker m_getX = new ReflectionInvoker("getX", new Class[] {int.class});
	private ReflectionInvoker m_getY = new ReflectionInvoker("getY", new Class[] {int.class});
	

	/**
	 * Time of the last stylus-button tap that was handled, or -1 if none has been handled yet.
	 */
	long m_lastTapTime = -1;
	/**
	 * One second, in milliseconds. It sets the minimum gap between button taps in onHoverEvent,
	 * and how long a move may go without an up before ensureMouseUp closes it.
	 */
	final long EXIT_INTERVAL_THRESHOLD = 1*1000;
	
	/**
	 * The brush-cursor oval that onDraw last painted, and the one it should paint next. A right
	 * edge of 0 means "none" in both.
	 */
	RectF m_lastDrawnBrushCursorRegion = new RectF(0,0,0,0),  m_requestDrawBrushCursorRegion = new RectF(0,0,0,0);
	
	Paint m_pointerPaint;
	private boolean m_drawBrushCursorEnable = false;
	
	/**
	 * The context must be a LayerPaint activity, because it is cast for the overlay and UI
	 * objects; any other context throws ClassCastException.
	 */
	public MangaView(Context context, AttributeSet attrs) {
		super(context, attrs);

		m_native = new NativeMangaView(this, this, m_perf_counter);
		m_canvas = new Canvas();

		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paint.setStyle(Paint.Style.STROKE);
		float[] pathIntervals = new float[2];
		pathIntervals[0] = 5;
		pathIntervals[1] = 2;
		// Primitive outlines from onDrawPrimitive are stroked as dashes: 5 pixels drawn, then 2
		// skipped.
		m_paint.setPathEffect(new DashPathEffect(pathIntervals, 0));
		m_fo = new FloatingOverlay((LayerPaint)context, m_native, 0.0f);
		m_fo.setProfessional(false);
		
		// The UI layer shares the overlay's tool unit, so tool changes made through either layer
		// are seen by both.
		m_ui = new org.talvavan.www.layerpaint.UILP((LayerPaint)context, m_fo.toolUnit());
		
		m_pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_pointerPaint.setStyle(Paint.Style.STROKE);
		
		m_onGestureListener = new MultiTouchListener.OnGestureListener() {
			
			@Override
			public void onZoom(double magnify) {
				// Each call builds the matrix from scratch, so magnify is the total scale for the
				// gesture so far, not a step on top of the last one. It scales about the centre of
				// m_displayRect, which setupDisplayRect must have filled beforehand.
				m_isZoom = true;
				m_isTranslate = false;
				m_multiTouchMatrix = new Matrix();
				// Example: a display rect of 0,0 to 480,600 gives a pivot of (240, 300).
				float cx = (m_displayRect.left+m_displayRect.right)/2.0f;
				float cy = (m_displayRect.top+m_displayRect.bottom)/2.0f;
				m_multiTouchMatrix.postScale((float)magnify, (float)magnify,cx,cy);
				invalidate(m_displayRect);
				
				// Reports the scale actually held in the matrix, so a watcher sees the same value
				// that commitMultiTouchResult will later send.
				m_gestureWatcher.onZoom(getValue(m_multiTouchMatrix, Matrix.MSCALE_X));
			}
			
			@Override
			public void onTranslate(double distanceX, double distanceY) {
				m_isZoom = false;
				m_isTranslate = true;
				// As with zoom, the distance is the total offset since the gesture began, so the
				// matrix is rebuilt rather than added to.
				m_multiTouchMatrix = new Matrix();
				m_multiTouchMatrix.postTranslate((float)distanceX, (float)distanceY);
				invalidate(m_displayRect);
			}
		};
		m_multiTouch = new MultiTouchListener(m_onGestureListener);
		
		// 1 ピクセル点を描画するのに stroke は必須だった
		m_drawPixelPaint.setStrokeWidth(0);
	}
	public void setPerformanceCounter(PerformanceCounter pc) {
		m_perf_counter = pc;
		getNative().setPerformanceCounter(pc);
	}
	public void setOnGestureWatcher(OnGestureWatcher watcher) {
		m_gestureWatcher = watcher;
	}
	
	Rect m_displayRect;
	public void setupDisplayRect(){
		int[] rectInfo = getDisplayRect();
		m_displayRect = new Rect(rectInfo[0],rectInfo[1],rectInfo[2],rectInfo[3]);
	}
	public int[] getDisplayRect() {
		return m_native.getDisplayRect();
	}
	/**
	 * Applies a whole zoom in one step, outside of touch handling: it refreshes the display rect,
	 * builds the preview matrix and commits it to the native side straight away.
	 */
	public void doZoom(double magnify) {
		setupDisplayRect();
		m_onGestureListener.onZoom(magnify);
		commitMultiTouchResult();
	}
	public void doTranslate(double distanceX, double distanceY) {
		setupDisplayRect();
		m_onGestureListener.onTranslate(distanceX,distanceY);
		commitMultiTouchResult();
	}
	public void setOnAfterMouseUpListener(OnAfterMouseUpListener listener){
		m_afterMouseUpListener = listener;
	}
	public void setOnCanvasSizeChangeListener(
			OnCanvasSizeChangeListener listener) {
		m_canvasSizeChangeListener = listener;
	}
	/**
	 * Creates the ants timer on first use only. Each tick is ignored once the view is not alive,
	 * so a tick that was already queued does nothing after finalization.
	 */
	private void ensureTimer(){
		if(m_timer!=null)return;
		m_timer = new UITimer(new OnTickListener() {
			@Override
			public void onTick() {
				if(isMangaViewAlive()) {
					getNative().onAnts();
				}
			}
		});
	}
	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(m_matrixValues);
		return m_matrixValues[whichValue];
	}
	public void setOneShotOnDrawCallback(Runnable onDrawDone) {
		m_onDrawDone = onDrawDone;
	}
	/**
	 * While a gesture is active, only the canvas area inside m_displayRect is drawn through the
	 * preview matrix, clipped to that rect. The tool strip and the layer palette are copied from
	 * the same bitmap without the transform, so they stay still. Otherwise the bitmap is drawn 1:1
	 * and any pending brush cursor is painted over it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		m_perf_counter.start("draw");
		super.onDraw(canvas);
		if(m_offScr != null) {
			if(m_multiTouch.isActive()) {
				// 変形パラメータを canvas に設定する。
				int saveCount = canvas.getSaveCount(); 
				canvas.save();
				canvas.clipRect(m_displayRect);
				canvas.concat(m_multiTouchMatrix);
				// 変形された  canvas に、offscreen画像を描画する。
				canvas.drawBitmap( m_offScr,m_displayRect,m_displayRect,null);
				// 変形した canvas を、元に戻す
				canvas.restoreToCount(saveCount);
				// UI層を非変形 canvas に描画する。
				m_toolRegion.set(m_displayRect.left, m_displayRect.bottom, m_displayRect.right, m_offScr.getHeight());
				canvas.drawBitmap( m_offScr,m_toolRegion, m_toolRegion,null);
				// レイヤーパレットも非変形canvas に描画する。
				if(m_displayRect.right != m_offScr.getWidth()){
					m_layerRegion.set(m_displayRect.right, 0, m_offScr.getWidth(), m_offScr.getHeight());
					canvas.drawBitmap( m_offScr,m_layerRegion, m_layerRegion ,null);
				}
			}else {
				canvas.drawBitmap( m_offScr , 0 ,0 , null);
				if(isBrushCursorDrawRequested()) {
					// Painting the requested oval moves it into m_lastDrawnBrushCursorRegion and
					// clears the request. A later move can then invalidate the old oval's area so
					// that it gets erased.
					canvas.drawOval(m_requestDrawBrushCursorRegion, m_pointerPaint);
					m_lastDrawnBrushCursorRegion.set(m_requestDrawBrushCursorRegion);
					m_requestDrawBrushCursorRegion.set(0,0,0,0);
				}
			}
			m_ui.overlay(canvas);
			m_fo.overlay( canvas);
		}
		m_perf_counter.stop("draw");
		// Runs after the performance counter stops, so the one-shot callback's time is not counted
		// as drawing time.
		afterOnDraw();
	}
	public void afterOnDraw() {
		if(m_onDrawDone == null) return;
		// The field is cleared before the callback runs, so the callback can register a new
		// one-shot callback without it being lost.
		Runnable callback = m_onDrawDone;
		m_onDrawDone = null;
		callback.run();
	}
	/**
	 * The bitmap is created again only when the size really changes, and native initialization
	 * happens only once. The native side, overlay and UI are told about every size change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(!(m_offScr!= null && m_offScr.getWidth()==w && m_offScr.getHeight()==h)){
			setupOffScreen(w, h);
		}
		if(!m_initialized){
			initializeNative(w, h);
		}
		m_native.onResize(w, h, m_offScr);
		m_fo.resize(w,h);
		m_ui.resize(w, h);
	}
 
	/**
	 * Recycles the old bitmap before making a new one at the view size, and binds a new Canvas to
	 * it. The native callbacks draw through that canvas.
	 */
	private void setupOffScreen(int w, int h) {
		m_canvas = new Canvas();
		if(m_offScr!=null){
			m_offScr.recycle();
		}
		m_offScr = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		m_canvas.setBitmap( m_offScr);
	}
	
	private String storedLastPath(){
		return m_prefs.getString("last_path", null);
	}
	
	/**
	 * Throws if the first native stage fails. The second stage sets the logical canvas to
	 * CANVAS_WIDTH by CANVAS_HEIGHT, and the stored view settings are pushed before any document
	 * is opened.
	 */
	private void initializeNative(int w,int h){
		if (!m_native.initializeMobileViewFirst( w, h, m_offScr)){
			throw new RuntimeException("initialize fail");
		}
		
		m_native.initializeMobileViewSecond(CANVAS_WIDTH, CANVAS_HEIGHT);
		
		getNative().checkeredBG( m_checkeredBG); 
		getNative().setHDViewQualityShowGrid(m_hdMode, m_quality, m_showGrid);
		
		// The last_launch_fail flag is set to true around the restore and set back to false
		// afterwards. If the process dies while the saved document is being reopened, the flag is
		// still true on the next launch, so that launch skips the reopen, shows error #1 and
		// clears the stored path.
		if(lastLaunchFail()){
			showResourceMessage("#1", R.string.error_dialog_title_label, R.string.error_last_file_open);
			resetLastPath();
			setLastLaunchFail(false);	
		}else{
			setLastLaunchFail(true);	
			restoreLastModifiedCanvas();
			setLastLaunchFail(false);	
		}
		m_initialized = true;
		// The listener has no null check here, so it must be set before the first size change.
		m_canvasSizeChangeListener.onCanvasSizeChange();
		m_perf_counter.stop("total");
	}
	/**
	 * An auto-save flag takes priority over the stored last path. Without either of them, the view
	 * starts with the native default canvas. An IOException from the auto-save shows error #2; a
	 * stored path that no longer exists shows error #3.
	 */
	private void restoreLastModifiedCanvas() {
		m_currentPath = storedLastPath();
		if( m_currentPath!=null || tmpSaveFlagExist()) {
			if(tmpSaveFlagExist()){
				try {
					openAutoSavedFile();
					Toast.makeText(getContext(), R.string.notification_regenerate_text, Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					showResourceMessage("#2", R.string.error_dialog_title_label, R.string.file_not_found_label);
					e.printStackTrace();
				}
			}else{
				File f = new File( m_currentPath);
				if(f.exists()){
					m_native.onOpenPSD( m_currentPath);
					Toast.makeText(getContext(), R.string.notification_regenerate_text, Toast.LENGTH_SHORT).show();
				}else{
					showResourceMessage("#3", R.string.error_dialog_title_label, R.string.file_not_found_label);
				} 
			}
		} 
	}
	private void openAutoSavedFile() throws IOException {
		getNative().onOpenPSD( MangaFileWriter.getAutoSavedFile().getAbsolutePath()); 
	}
	/**
	 * Clearing the current path means a later plain savePsd has no target until savePsdAs is used.
	 */
	public void newCanvas(int width, int height){
		setCurrentPath(null);
		getNative().onNew( width, height, m_offScr);
	}
	public void  openFile(String name, Bitmap bitmap){
		setCurrentPath(null);
		getNative().onOpen(  name, bitmap, m_offScr);
	}
	public void addLayer(Bitmap layerBitmap) {
		getNative().onAddLayer( layerBitmap);
	}
	public void addLayerLikeTexture(Bitmap layerBitmap) {
		getNative().onAddLayerLikeTexture( layerBitmap);
	}
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Falls back to the default handling only when the native side does not consume the
		// trackball motion.
		return getNative().onTrackball(event.getX(), event.getY()) ? 
				true : super.onTrackballEvent(event);
	}
	/**
	 * Redoes the UI state that depends on the document after an undo or redo, then requests a full
	 * repaint.
	 */
	private void afterVolumeUndoRedo() {
		m_ui.onTouchUpAfterNativeUp();
		invalidate();
	}
	/**
	 * Volume keys act on key-up: down undoes and up redoes. ensureMouseUp first closes any stroke
	 * that has stalled, so the undo does not land in the middle of an open track.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(volumeKeyUndoEnabled()){
			ensureMouseUp();
			if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				getNative().undo();
				afterVolumeUndoRedo();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
				getNative().redo();
				afterVolumeUndoRedo();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back closes an open UI panel first. Only when no panel is open does it ask for
		// confirmation, and it finishes the activity only if the context is a LayerPaint.
		if( (keyCode == KeyEvent.KEYCODE_BACK)){
			if(m_ui.panelOpening()){
				m_ui.closePanel();
				invalidate();
			}else{
				new AlertDialog.Builder( getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.query_back_message)
		        .setCancelable(true) 
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	Context ctx = getContext();
		            	
		        		if(ctx instanceof LayerPaint){
		        			((LayerPaint)ctx).finish();
		        		}
		            }
		        })
		        .setNegativeButton(android.R.string.no, null)
		        .show();
			}
		}else if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			// The listener is called without a null check on this path.
			m_prevZoom =  getNative().setZoomPercent(m_prevZoom);
			m_afterMouseUpListener.onAfterMouseUp();
		}else if(volumeKeyUndoEnabled() && 
		 ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))){
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private int getPointerCount(MotionEvent event) {
		return 
			(Integer)m_getPointerCountMethod.invoke( event, null);
	}
	
	private int getToolType(MotionEvent event, int pointer) {
		return 
				(Integer)m_getToolTypeMethod.invoke(event, new Object[] {pointer});	
	}
	private int getButtonState(MotionEvent event) {
		return 
				(Integer)m_getButtonStateMethod.invoke(event, null);
	}
	private float getX(MotionEvent event, int pointer){
		return m_getX.call(event, new Object[] {pointer});
	}
	private float getY(MotionEvent event, int pointer){
		return m_getY.call(event, new Object[] {pointer});
	}
	
	/**
	 * An unset time (-1) counts as elapsed. Otherwise the gap must be strictly longer than the
	 * threshold: last 5000, now 5800 and threshold 1000 gives 800, which is not elapsed.
	 */
	boolean isEllapsed(long lastTime, long curTime, long threashold) {
		return 
			lastTime == -1  ||
			((curTime-lastTime ) > threashold);
	}
	int getBrushSizeForCursor(float x, float y, int toolType) {
		return getNative().getBrushSizeForCursor(x, y, toolType);
	}
	/**
	 * The half size uses integer division, so an odd size shrinks by one. A size of 7 gives a half
	 * of 3, which makes a 6-pixel box from x-3 to x+3.
	 */
	RectF pointToBrushCursorRegion(float x, float y, int toolType) {
		int size = getBrushSizeForCursor(x, y, toolType);
		return new RectF(
				x-(size/2), 
				y-(size/2), 
				x+(size/2) , 
				y+(size/2)
			);
	}
	boolean floatEqual(float x, float y) {
		final float EPS = 1e-3f;
		return Math.abs(x-y) < EPS;
	}
	/**
	 * A right edge within 0.001 of zero is the "no cursor" marker, so a real oval whose right edge
	 * sits at x=0 also counts as none.
	 */
	boolean isBrushCursorDrawRequested() {
		return !floatEqual(m_requestDrawBrushCursorRegion.right, 0);
	}
	
	boolean isBrushCursorDrawn() {
		return !floatEqual(m_lastDrawnBrushCursorRegion.right, 0);
		
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onHoverEvent(MotionEvent event) {
		boolean result = true;
		int buttonState = getButtonState(event);
		long cur = System.currentTimeMillis();
		if( (buttonState != BUTTON_STATE_NO) && 
				event.getAction() == MotionEvent.ACTION_HOVER_EXIT && 
				isEllapsed(m_lastTapTime, cur, EXIT_INTERVAL_THRESHOLD)){
			m_lastTapTime = cur;
			getNative().onTapWithButton(buttonState);
		}else {
			if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
				requestHideBrushCursor();
			}else if(event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
					 event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
				m_pointsBuf[0] = event.getX();
				m_pointsBuf[1] = event.getY();
				applyCalibration(m_pointsBuf);
				requestDrawBrushCursor(m_pointsBuf[0], m_pointsBuf[1], getToolType(event, 0));
			}
			
			result = super.onHoverEvent(event);
		}
		return result;
	}
	public void setBrushCursorDrawEnabled(boolean isEnable){
		m_drawBrushCursorEnable = isEnable;
	}
	public boolean isBrushCursorDrawEnabled() {
		return m_drawBrushCursorEnable;
	}
	/**
	 * The invalidated area is the union of the new oval and the last drawn one, so one redraw
	 * paints the new cursor and erases the old. Nothing happens while cursor drawing is disabled.
	 */
	private void requestDrawBrushCursor(float x, float y, int toolType) {
		if(isBrushCursorDrawEnabled()){
			RectF invalRec = pointToBrushCursorRegion(x, y,toolType);
			m_requestDrawBrushCursorRegion.set(invalRec);
			if(isBrushCursorDrawn()){
				invalRec.union(m_lastDrawnBrushCursorRegion);
			}
			postInvalidateRect(invalRec);
		}
	}
	
	private void requestHideBrushCursor() {
		if(isBrushCursorDrawEnabled()){
			// Clearing the request makes the next onDraw skip the cursor, and invalidating the old
			// oval's area erases it.
			m_requestDrawBrushCursorRegion.set(0,0,0,0);
			if(isBrushCursorDrawn()){
				postInvalidateRect(m_lastDrawnBrushCursorRegion);
			}
		}
	}
	/**
	 * Rounds outward (floor for left and top, ceil for right and bottom) and adds 2 pixels on each
	 * side. For example, left 10.4 and right 20.1 become 8 and 23. Because postInvalidate is used,
	 * this may be called off the UI thread.
	 */
	public void postInvalidateRect(RectF reg) {
		postInvalidate(
				(int)FloatMath.floor(reg.left)-2,
				(int)FloatMath.floor(reg.top)-2,
				(int)FloatMath.ceil(reg.right)+2,
				(int)FloatMath.ceil(reg.bottom)+2);
	}
	
	/**
	 * Records the last move that reached the native side, so ensureMouseUp can close the stroke at
	 * that point if no up arrives.
	 */
	private void saveLastMove(int x, int y, int toolType) {
		m_lastMoveX = x;
		m_lastMoveY = y;
		m_lastToolType = toolType;
		m_lastMoveMillSec = System.currentTimeMillis();
	}
	private void resetLastMove() {
		m_lastMoveMillSec = -1;
	}
	int m_lastMoveX = -1, m_lastMoveY = -1, m_lastToolType = -1;
	long m_lastMoveMillSec = -1;
	
	/**
	 * When a move was recorded and more than a second has passed since it, a mouse-up is sent at
	 * the last move position with the last tool type, and the record is cleared. This ends a
	 * stroke whose up event was lost.
	 */
	private void ensureMouseUp(){
		long cur = System.currentTimeMillis();
		if( (m_lastMoveMillSec != -1) && 
				isEllapsed(m_lastMoveMillSec, cur, EXIT_INTERVAL_THRESHOLD)){
			m_native.onMouseUp(m_lastMoveX, m_lastMoveY, m_lastToolType);
			
			resetLastMove();
		}
	}
	/**
	 * Times the whole event under a name chosen from its action. The finally block stops the
	 * counter even if handling throws.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String perfEntry = getPerfEntry(event);
		m_perf_counter.start(perfEntry);
		try{
			return onTouchInternal(event);
		}finally{
			m_perf_counter.stop(perfEntry);
		}
	}
	/**
	 * Every pointer is mapped through the calibration matrix before hit testing, so the overlay,
	 * UI and native layers all see the same corrected coordinates. Pressure is fixed at 1.0 unless
	 * pressure input is enabled. The method always returns true, so the view keeps receiving the
	 * rest of the gesture.
	 */
	public boolean onTouchInternal(MotionEvent event) {
		// タッチ位置に補正行列を適用する
		m_pointsBuf[0] = event.getX();
		m_pointsBuf[1] = event.getY();
		applyCalibration(m_pointsBuf);
		
		int x = (int)m_pointsBuf[0], y = (int)m_pointsBuf[1];
		float p = event.getPressure();
		if(!m_usePressure) {
			p = 1.0f;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With single touch disabled, a finger down is dropped completely, so only a
				// stylus or a two-finger gesture can act.
				if(singleTouchDisabled() && isFinger(event)){
					break;
				}
			
				m_perf_counter.start("m down"); 
				
				ensureMouseUp();
				// A stylus touching down during a gesture ends it, commits the preview, and leaves
				// the stylus stroke to start normally.
				if(m_multiTouch.isActive() && !isFinger(event)) {
					m_multiTouch.onMouseMoveEnd();
					commitMultiTouchResult();
					m_native.setMultiTouched(false);
				}
				// The floating overlay is hit-tested first. A touch on the overlay or outside the
				// UI's canvas area only repaints; the native side gets the down only when neither
				// layer claims it. The UI also sees downs that fall outside the overlay.
				boolean onOverlay = m_fo.onTouchDown(x, y);
				boolean onUI = !m_ui.insideCanvas(x, y);
				if(onOverlay || onUI){
					invalidate();
				}else{
					m_native.onMouseDown(x, y, p,getToolType(event,0));
				}
				if(!onOverlay){
					m_ui.onTouchDown(x, y);
				}
				requestDrawHoverIconIfStylus(event, x, y);
				resetLastMove();
				m_perf_counter.stop("m down");
				break;
			case MotionEvent.ACTION_UP:
				// In single-touch-disabled mode, a lone finger's up is dropped, unless it ends a
				// gesture that is still active.
				if(singleTouchDisabled() && isSingleTouch(event) && !m_multiTouch.isActive()) {
					break;
				}
				m_perf_counter.start("m up");
				if(m_multiTouch.isActive()){
					// pinch する code はここにある。
					m_multiTouch.onMouseMoveEnd();
					commitMultiTouchResult();
					// Ending a gesture still sends the native side a mouse-up at the lifting
					// point, then clears its multi-touch state.
					m_native.onMouseUp(x,y,getToolType(event,0));
					m_native.setMultiTouched(false);
				}else{
					m_ui.onTouchUp(x,y);
					boolean upOnOverlay = m_fo.onTouchUp(x, y);
					// The native side gets the up only when the overlay did not consume it. The
					// after-up hooks of both layers run either way.
					if(!upOnOverlay){
						m_native.onMouseUp(x,y,getToolType(event,0));
					}
					m_fo.onTouchUpAfterNativeUp();
					m_ui.onTouchUpAfterNativeUp();
					invalidate();
					requestDrawHoverIconIfStylus(event, x, y);
				}
				if(m_afterMouseUpListener != null){
					m_afterMouseUpListener.onAfterMouseUp();
				}
				resetLastMove();
				m_perf_counter.stop("m up");
				break;
			case MotionEvent.ACTION_MOVE:
				if(singleTouchDisabled() && isSingleTouch(event)){
					break;
				}
				// Exactly two pointers, on an engine that accepts multi-touch, drive the gesture.
				// The first such move cancels the native stroke under pointer 0 and sets up the
				// display rect.
				if(canHandleMultiTouch() && getPointerCount(event) == 2) {
					if(!m_multiTouch.isActive()){
						initMultiTouch( (int)getX(event,0), (int)getY(event,0));
					}
					m_multiTouch.onMouseMove(
							getX(event,0), getY(event,0), 
							getX(event,1), getY(event,1));
				}else{
					m_perf_counter.start("m move");
					int toolType = getToolType(event,0);
					boolean doHist= false;
					// Historical brushes replay every batched point with its own pressure. The
					// current point follows them below.
					if(m_ui.option().currentBrush().historicalBrush( m_native)){
						doHist = m_ui.tool().brushOrEraser();
						// 履歴点がなければ履歴描画しない
						if(event.getHistorySize() == 0) {
							doHist = false;
						}
					}
					if(doHist) {
						// Each batched sample is calibrated and uses its own pressure (1.0 when
						// pressure is off) before the current point is sent below.
						for(int index=0; index < event.getHistorySize(); index++) {
							m_pointsBuf[0] = event.getHistoricalX(index);
						    m_pointsBuf[1] = event.getHistoricalY(index);
						    float hp = event.getHistoricalPressure(index);
						    if(!m_usePressure) {
								hp = 1.0f;
							}
						    applyCalibration(m_pointsBuf);
							m_native.onMouseMove((int)m_pointsBuf[0], 
									(int)m_pointsBuf[1], hp,toolType);
						}
					}
					m_ui.onTouchMove(x,y);
					boolean uiTouching = m_ui.touching();
					boolean moveOnOverlay = m_fo.onTouchMove(x, y);
					// A move that the UI or overlay is tracking only repaints; other moves go to
					// the native side, and the move is recorded for ensureMouseUp.
					if(moveOnOverlay || uiTouching){
						invalidate();
					}else{
						m_native.onMouseMove(x,y,p, toolType);
					}
					requestDrawHoverIconIfStylus(event, x, y);
					saveLastMove(x,y, toolType);
					m_perf_counter.stop("m move");
				}
				break;
			case MotionEvent.ACTION_CANCEL:

				break;
		}
		// Runs after every event, since an action may start or end a selection that needs the ants
		// timer.
		updateAntsTimer();
		
		return true;
	}
	public String getPerfEntry(MotionEvent event) {
		// Any action other than up or move, including cancel, is counted as "m down".
		String perfEntry = "m down";
		switch(event.getAction()){
			case MotionEvent.ACTION_UP:
				perfEntry = "m up";
				break;
			case MotionEvent.ACTION_MOVE:
				perfEntry = "m move";
				break;
			default:
				perfEntry = "m down";
		}
		return perfEntry;
	}
	public void requestDrawHoverIconIfStylus(MotionEvent event, int x, int y) {
		if(!isFinger(event)) {
			requestDrawBrushCursor(x, y,getToolType(event,0));
		}
	}
	/**
	 * Only one kind of gesture is committed: the zoom's X scale if the last step was a zoom,
	 * otherwise the matrix translation. The matrix is then reset to identity so the next gesture
	 * starts clean.
	 */
	public void commitMultiTouchResult() {
		// pinch, もしくは、translate だけ考える。不確定な意思は排除する
		if(m_isZoom){
			float magnify = getValue(m_multiTouchMatrix, Matrix.MSCALE_X);
			m_native.onZoom(magnify);
		}else {
			float translateX = getValue(m_multiTouchMatrix, Matrix.MTRANS_X);
			float translateY = getValue(m_multiTouchMatrix, Matrix.MTRANS_Y);
			m_native.onTranslate(translateX,translateY);
		}
		m_multiTouchMatrix = new Matrix();
		
	}
	public boolean isFinger(MotionEvent event) {
		return TOOL_TYPE_FINGER == getToolType(event, 0);
	}
	/**
	 * True only for a finger with exactly one pointer down; a stylus is never a single touch.
	 */
	public boolean isSingleTouch(MotionEvent event) {
		return isFinger(event) && getPointerCount(event) == 1;
	}
	private boolean canHandleMultiTouch() {
		return getNative().canHandleMultiTouch();
	}
	/**
	 * Marks the native side as multi-touched, cancels the stroke that the first finger started,
	 * aborts any overlay operation, and captures the display rect that the preview matrix pivots
	 * on.
	 */
	void initMultiTouch(int x, int y) {
		m_native.setMultiTouched(true);
		m_nativeTrackCanceller.cancel(x, y);
		m_fo.cancelOperation();
		setupDisplayRect();
	}
	private boolean singleTouchDisabled() {
		return m_singleTouchDisabled;
	}
	/**
	 * Picks the canceller that initMultiTouch uses. In disabled mode, finger downs never start a
	 * native stroke, so there is nothing to cancel.
	 */
	public void setSingleTouchDisabled(boolean newVal){
		m_singleTouchDisabled = newVal;
		if(m_singleTouchDisabled){
			m_nativeTrackCanceller =  new NullCanceller();
		}else{
			m_nativeTrackCanceller = new NormalTrackCanceller();
		}
	}
	public void setVolumeKeyUndoEnabled(boolean val){
		m_volumeKeyUndoEnabled = val;
	}
	private boolean volumeKeyUndoEnabled() {
		return m_volumeKeyUndoEnabled;
	}
	public void setProModeEnabled(boolean val){
		m_fo.setProfessional(val);
	}

	/**
	 * Both checks return false before initialization and after finalization, without calling the
	 * native side.
	 */
	public boolean needAntsTimer(){
		return 	!isMangaViewAlive() ? false : m_native.needAntsTimer();
	}
	public boolean canMergeDown(){
		return 	!isMangaViewAlive() ? false : m_native.canMergeDown();
	}
	/**
	 * Starts or stops the ants timer to match what the native side needs, and does nothing while
	 * the view is not alive.
	 */
	public void updateAntsTimer() {
		if(isMangaViewAlive()){
			if(needAntsTimer()){
				getAntsTimer().start();
			}else{
				getAntsTimer().stop();
			}	
		}
	}
	private boolean isMangaViewAlive(){
		return m_initialized && !m_finalized;
	}
	public void suspendAntsTimer() {
		getAntsTimer().stop();
	}
	
	public NativeMangaView getNative(){
		return m_native;
	}

	/**
	 * Native callback. It turns width and height into right and bottom edges, so dx=10, dy=20,
	 * width 30 and height 40 invalidate 10,20 to 40,60. Using postInvalidate allows the call to
	 * come from a non-UI thread.
	 */
	@Override
	public void onScreenUpdate(int dx, int dy, int width, int height) {
		if(m_offScr != null && isMangaViewAlive()){
			m_perf_counter.start("inval");
			postInvalidate(dx, dy, dx+width, dy+height);
			m_perf_counter.stop("inval");
		}
	}
	@Override
	public void onDrawPrimitive(int sx, int sy, int ex, int ey, int type) {
		switch (type) {
			case PRIMITIVE_LINE:
				m_canvas.drawLine(sx, sy, ex, ey, m_paint);
				break;
			case PRIMITIVE_ELLIPSE:
				m_canvas.drawOval(new RectF(sx, sy, ex, ey ), m_paint);
				break;
		}
	}
	public void setCurrentPath(String currentPath) {
		this.m_currentPath = currentPath;
	}
	public String getCurrentPath() {
		return m_currentPath;
	}
	public void openPsd(String currentPath) {
		setCurrentPath(currentPath);
		getNative().onOpenPSD( getCurrentPath());
	}
	/**
	 * Changes the current path before saving, so the new path stays current even if the save
	 * fails.
	 */
	public boolean savePsdAs(String path) {
		setCurrentPath(path);
		return savePsd();
	}
	private void showResourceMessage(String serialId, int ridTitle, int ridMsg) {
		LayerPaint.showMessage(getContext(), getText(ridTitle), 
				getText(ridMsg)+ " ("+ serialId+ ")");
	}
	private CharSequence getText(int r) {
		return getContext().getText(r);
	}
	/**
	 * Writes to the current path through the file writer, which must have been set. An IOException
	 * shows error #4 and returns false.
	 */
	public boolean savePsd() {
		try {
			getMangaFileWriter().savePsd( getCurrentPath());
			return true;
		} catch (IOException e) {
			showResourceMessage("#4", R.string.error_dialog_title_label, R.string.error_file_create);
			e.printStackTrace();
			return false;
		}
	}
	private Paint m_drawPixelPaint = new Paint();
	@Override
	public void onDrawPixel(int x, int y, int color) {
		// Forces full alpha, so 0x123456 is drawn as 0xff123456. The zero-width stroke set in the
		// constructor makes drawPoint cover exactly one pixel, which is then invalidated.
		m_drawPixelPaint.setColor( 0xff000000|color);
		m_canvas.drawPoint(x, y, m_drawPixelPaint);
		invalidate(x, y, x+1, y+1);
	}

	/**
	 * Sets m_finalized first so that ticks and screen updates arriving during teardown see the
	 * view as not alive. It then stops the timer, shuts down the native side and drops the bitmap,
	 * canvas, native and timer references.
	 */
	public void finalizeMobileView() {
		m_finalized = true;
		getAntsTimer().stop();
		getNative().finalizeMobileView();
		m_initialized = false;
		m_offScr = null;
		m_canvas = null;
		m_native = null;
		m_timer = null;
	}
	private UITimer getAntsTimer(){
		ensureTimer();
		return m_timer;
	}
	
	/**
	 * Runs onTick on a Handler every 200 ms until stopped. start only posts again after a stop, so
	 * calling it while running does not queue a second callback. The Handler is created on the
	 * thread of the first start that posts, which must have a Looper.
	 */
	class UITimer implements Runnable{
		
		private Handler m_handler;
		private static final int ANTS_DELAY = 200;
		private boolean m_stop = false;
		private OnTickListener m_listener;
		
		public UITimer(OnTickListener listener){
			m_listener = listener;
		}
		@Override
		public void run() {
			// Checking the flag before running and reposting lets stop end the loop even when a
			// callback is already queued.
			if(!m_stop){
				m_listener.onTick();
				m_handler.postDelayed(this, ANTS_DELAY);
			}
		}
		
		public void start(){
			if(m_stop){
				m_stop = false;
				if(m_handler == null){
					m_handler = new Handler();
				}
				m_handler.postDelayed(this, ANTS_DELAY);
			}
		}
		public void stop(){
			m_stop = true;	
			if(m_handler != null){
				m_handler.removeCallbacks(this);
			}
		}
	}
	interface NativeTrackCanceller{
		void cancel(int x, int y);
	}
	class NullCanceller implements NativeTrackCanceller {
		@Override
		public void cancel(int x, int y) {}
	}
	class NormalTrackCanceller implements NativeTrackCanceller{
		@Override
		public void cancel(int x, int y){
			m_native.cancelCurrentTrack(x, y);
		}
	}
	public interface OnAfterMouseUpListener{
		void onAfterMouseUp();
	}
	public interface OnTickListener{
		void onTick();
	}
	
	public interface OnCanvasSizeChangeListener {
		void onCanvasSizeChange();
	}
	public interface OnGestureWatcher {
		void onZoom(float value);
	}
	/**
	 * Finds a MotionEvent method by name on the event's runtime class the first time it is called,
	 * and keeps it for later calls. If the lookup or the call fails, it returns 0.0f and prints
	 * the stack trace.
	 */
	static class ReflectionInvoker {

		private Method m_method = null;
		private String m_name;
		private Class<?>[] m_argTypes;

		public ReflectionInvoker(String name, Class<?>[] argTypes) {
			this.m_name = name;
			this.m_argTypes = argTypes; 
		}
		float callReferencedMethod(MotionEvent event, Object[] args) {
			if (m_method == null)
				return 0.0f;
			float result = 0.0f;
			try {
				result = ((Float) m_method.invoke(event, args)).floatValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		public float call(MotionEvent event, Object[] args) {
			ensureMethodReference(event);
			return callReferencedMethod(event, args);
		}

		void ensureMethodReference(MotionEvent event) {
			if (m_method != null) return;
			try {
				m_method = event.getClass().getMethod(m_name, m_argTypes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Committed at once, not applied later, so the flag is on disk before a restore that may
	 * crash.
	 */
	private void setLastLaunchFail(boolean flag){
		SharedPreferences.Editor ed = m_prefs.edit();
		ed.putBoolean("last_launch_fail", flag);
		ed.commit();		
	}
	/**
	 * Must be called before the first layout, because initialization reads these preferences. It
	 * also loads the stored last path as the current path.
	 */
	public void setPreferences(SharedPreferences prefs){
		m_prefs = prefs;
		setCurrentPath(getLastPath());
	}
	private boolean lastLaunchFail(){
		return m_prefs.getBoolean("last_launch_fail", false);		
	}
	private String getLastPath(){
		return m_prefs.getString("last_path", null);		
	}
	public void putCurrentPathToLastPath(SharedPreferences.Editor ed){
		putLastPath(ed, getCurrentPath());
	}
	private void putLastPath(SharedPreferences.Editor ed, String val){
		ed.putString("last_path", val);		
	}
	/**
	 * Clears the stored path and the temporary-save flag in one commit, so the next launch tries
	 * neither of them.
	 */
	private void resetLastPath(){
		SharedPreferences.Editor ed = m_prefs.edit();
		putLastPath(ed, null);		
		LayerPaint.putTmpSaveFlag(ed, false); 
		ed.commit();		
		setCurrentPath(null);
	}
	public void setMangaFileWriter(MangaFileWriter mangaFileWriter) {
		m_fileWriter = mangaFileWriter;
	}
	private MangaFileWriter getMangaFileWriter(){
		return m_fileWriter;  
	}
	public boolean tmpSaveFlagExist(){
		return m_prefs.getBoolean("tmp_saved", false);		
	}
	
	private SharedPreferences m_prefs;
	/**
	 * A no-op default, so onZoom can call the watcher without checking for null.
	 */
	private OnGestureWatcher m_gestureWatcher = new OnGestureWatcher() {
		@Override
		public void onZoom(float value) {}
	};
	private boolean m_finalized;
	private boolean m_singleTouchDisabled;
	private boolean m_volumeKeyUndoEnabled;
	private NativeMangaView m_native;
	private Bitmap m_offScr;
	private Canvas m_canvas;
	private Paint m_paint;
	private OnAfterMouseUpListener m_afterMouseUpListener;
	private OnCanvasSizeChangeListener m_canvasSizeChangeListener;

	private MultiTouchListener m_multiTouch;
	MultiTouchListener.OnGestureListener m_onGestureListener;
	private MangaFileWriter m_fileWriter;

	public	FloatingOverlay m_fo;
	public org.talvavan.www.layerpaint.UILP m_ui;
	private UITimer m_timer;

	private boolean m_initialized;
	
	/**
	 * Logical canvas size passed to the native side at initialization. These are static and can be
	 * changed, so a new value must be set before the first layout.
	 */
	public static int CANVAS_WIDTH=480;
	public static int CANVAS_HEIGHT=640;

	NativeTrackCanceller m_nativeTrackCanceller = new NormalTrackCanceller() ;

	private String m_currentPath;

	public boolean isInitialized() {
		return m_initialized;
	}
	private int m_quality=0;

	private boolean m_usePressure=false;
	private boolean m_showGrid = true;
	private boolean m_checkeredBG = true;
	private boolean m_hdMode = true;
	/**
	 * Each setter stores its value and, after initialization, pushes it to the native side at
	 * once. Before initialization the stored values are applied in initializeNative. applyPref
	 * then asks the native side to redraw with them.
	 */
	public void setHighQualityEnabled(boolean highQualityEnabled) {
		m_quality = highQualityEnabled ? 1 : 0 ;
		if(m_initialized) {
			getNative().setViewQuality(m_quality);
		}
	}
	public void setUsePressure(boolean penPressureEnabled){
		m_usePressure = penPressureEnabled;
	}
	public void showGrid(boolean showGrid) {
		m_showGrid = showGrid;
		if(m_initialized){
			getNative().showGrid( m_showGrid);
		}
	}
	public void checkeredBG(boolean checkered) {
		m_checkeredBG  = checkered; 
		if(m_initialized) {
			getNative().checkeredBG( m_checkeredBG);
		}
	}
	public void setHDMode(boolean hdMode) {
		m_hdMode = hdMode;
		if(m_initialized) {
			getNative().setHDMode( m_hdMode);
		}
	}

	public void applyPref() {
		if(m_initialized){
			getNative().onUpdateView();
		}
	}
	public void setDebugMode(boolean isDebug) {
		getNative().setPerfCounterEnabled(isDebug);
	}
	public void applyCalibration(float[] points){
		m_calibrationMatrix.mapPoints(points);
	}
	private Matrix m_calibrationMatrix = new Matrix();
	private float[] m_pointsBuf = new float[2];

	/**
	 * A null argument resets calibration to identity. Otherwise the array gives the nine Matrix
	 * values that map raw touch coordinates to canvas coordinates.
	 */
	public void setCalibrationMatrixValues(float[] values) {
		if(values == null){
			m_calibrationMatrix.reset();
		}else{
			m_calibrationMatrix.setValues(values);
		}
	}
	
}
