/*
 * Java side of a native painting engine. The static block loads the native libraries, and the
 * native methods pass canvas, layer, brush, selection and file commands into them. The methods
 * ending in FromJNI forward their arguments unchanged to the listeners supplied by the constructor
 * and setDialogListener. The brush property dialog is assembled in steps: begin creates a builder,
 * each addPropertyItem appends to it, and startPropertyDialog hands its items to the dialog
 * listener. The watch methods turn an integer index into a PERF_KEYS name so timings land in the
 * shared PerformanceCounter.
 */
package org.talvavan.www.layerpaint;

import android.graphics.Bitmap;

public class NativeMangaView {
	static {
		System.loadLibrary("z");
		System.loadLibrary("layerpaint-jni");
	}

	private OnScreenUpdateListener m_updateListener;
	private OnDrawPrimitiveListener m_primitiveListener;
	/**
	 * Stays null until setDialogListener, so both dialog callbacks need it set first.
	 */
	private OnDialogListener m_dialogListener;
	/**
	 * Holds the builder between beginProperyDialogBuilderFromJNI and startPropertyDialogFromJNI;
	 * it is null before the first begin.
	 */
	private BrushPropertyDialogBuilder m_builder;
    /**
     * Replaced by setPerformanceCounter; the watch methods always use whichever instance is
     * current.
     */
    private PerformanceCounter m_perfCounter;

    public void setPerformanceCounter(PerformanceCounter pc) {
        m_perfCounter = pc;
    }

	public NativeMangaView(OnScreenUpdateListener listener, OnDrawPrimitiveListener primitiveListener, PerformanceCounter pc) {
		m_updateListener = listener;
		m_primitiveListener = primitiveListener;
		m_perfCounter = pc;
	}

	public void setDialogListener(OnDialogListener dialogListener) {
		m_dialogListener = dialogListener;
	}

	public int zoomPercent() {
		// The cast truncates toward zero: a zoom of 1.257 gives 125, and 0.999 gives 99.
		return (int)(getZoom() * 100);
	}

	public void renderCallbackFromJNI(int dx, int dy, int width, int height) {
		// Passes the reported offset and size to the update listener from the constructor.
		m_updateListener.onScreenUpdate(dx, dy, width, height);
	}

	public void drawPrimitiveCallbackFromJNI(int left, int top, int right, int bottom, int type) {
		m_primitiveListener.onDrawPrimitive(left, top, right, bottom, type);
	}

	public void drawPixelCallbackFromJNI(int x, int y, int color) {
		m_primitiveListener.onDrawPixel(x, y, color);
	}

	public void showBrushDialogCallbackFromJNI() {
		m_dialogListener.onShowBrushDialog();
	}

	public void beginProperyDialogBuilderFromJNI() {
		// A fresh builder per dialog discards the items of the previous one.
		m_builder = new BrushPropertyDialogBuilder();
	}

	public void addPropertyItemFromJNI(String resName, int cur, int max) {
		// Requires a prior begin call; otherwise m_builder is null and this throws
		// NullPointerException.
		m_builder.addItem(resName, cur, max);
	}

	public void startPropertyDialogFromJNI() {
		m_dialogListener.showBrushPropertyDialog(m_builder.getItems());
	}

	/**
	 * Looks up a generated R.string constant by field name through reflection; getInt(null) works
	 * because those fields are static. Returns 0 when the name is missing or any of the caught
	 * exceptions occurs, after printing its stack trace.
	 */
	public static int getStringResourceId(String resName) {
		int id = 0;
		Class<R.string> clazz = R.string.class;
		try {
			id = clazz.getField(resName).getInt(null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return id;
	}

    public void startWatch(int idx) {
        // idx indexes PERF_KEYS, so it must be 0 to 13; any other value throws
        // ArrayIndexOutOfBoundsException. The named watch is created on first use.
        m_perfCounter.start(PerformanceCounter.PERF_KEYS[idx]);
    }

    public void stopWatch(int idx) {
        m_perfCounter.stop(PerformanceCounter.PERF_KEYS[idx]);
    }

    public void addWatch(int idx, long milSec) {
        // Adds a duration measured elsewhere to the named watch instead of timing it here.
        m_perfCounter.add(PerformanceCounter.PERF_KEYS[idx], milSec);
    }

	// ツールバーの状態を取得。
	public native int floatingToolbarMode();
	public native boolean layerPanelVisible();
	public native int layerPanelWidth();

	// 汎用
	public native boolean canHandleMultiTouch();
	public native void finalizeMobileView();


	// キャンバス操作全般。
	public native boolean initializeMobileViewFirst(int width, int height, Bitmap bmp);
	public native boolean initializeMobileViewSecond(int backwidth, int backheight);
	public native void setHDMode(boolean enabled);
	public native void onSpoit(int x, int y);
	public native int[] spoitColor(int x, int y);


	/**
	 * Also read by zoomPercent, which reports it scaled by 100.
	 */
	public native double getZoom();

	public native void onZoomIn();
	public native void onZoomOut();
	public native void onZoom(float zoom);

	public native void onTranslate(float dx, float dy);
	public native void onResize(int width, int height, Bitmap bmp);
	public native void onResizeCanvas(int width, int height);

	public native int getSnapMode();
	public native void setSnapMode(int snapMode);

	public native void flip();

	// Undo/Redo
	public native boolean nCanUndo();
	public native boolean nCanRedo();
	public native void undo();
	public native void redo();

	// マウス・ペン
	public native void onMouseDown(int x, int y, float pressure, int toolType);
	public native void onMouseMove(int x, int y, float pressure, int toolType);
	public native void onMouseUp(int x, int y, int toolType);
	public native boolean needAntsTimer();
	public native void onAnts();
	public native void setMultiTouched(boolean mode);

	// トラックボール
	public native boolean onTrackball(float x, float y);
	public native void onTapWithButton(int buttonState);

	// ツール選択
	public native void nSetTool(int tool);
	public native void setGradFill(int gradindex);
	public native void setGradMode(int mode);
	public native void setSelectedBrush(int id);

	// キャンバス操作全般。
	public native void cancelCurrentTrack(int x, int y);
	public native void checkeredBG(boolean enabled);
	public native void getCanvasSize(int[] size);

	// ダイアログ処理
	public native void onBalanceFilterApply(int brightness, int contrast, int saturation);
	public native void onBalanceFilterUpdate(int brightness, int contrast, int saturation);
	public native void onFilterCancel();

	// レイヤー操作。
	public native void selectClear();
	public native void addNewLayer();
	public native void setActiveLayer(int index);
	public native void nAddLayer();
	public native void nDeleteLayer();
	public native void nLayerLower();
	public native void nLayerUpper();
	public native boolean nLayerClippable(int idx);
	public native void nSetLayerClipping(int idx, boolean clipping);
	public native void nSetActiveLayer(int nIndex);

	public native boolean canMergeDown();

	// param: true is valid
	public native void nSetLayerVisible(int index, boolean checked);
	// param: true is valid
	public native void nSetLayerLockAlpha(int index, boolean setLock);

	public native boolean nCanLayerUpper();
	public native boolean nCanLayerLower();
	public native boolean nCanLayerAdd();
	public native boolean nCanLayerRemove();
	public native int nGetLayerNum();
	public native int nGetActiveLayer();
	public native int nGetLayerAlpha(int layer);
	public native int nGetLayerBlend(int layer);
	public native void nSetLayerAlpha(int layer, int alpha);
	public native void nSetLayerBlend(int layer, int blend);
	public native boolean nGetLayerVisible(int layer);
	public native boolean nGetLayerClipping(int layer);
	public native boolean nGetLayerLockAlpha(int layer);
	public native void nGetLayerThumb(int layer, Bitmap bmp);
	public native int[] nGetLayerThumbSize(int layer);
	public native int nGetColor();
	public native void nSetColor(int rr, int gg, int bb);
	public native void nSetColorBG(int rr, int gg, int bb);

	public native void nFlipView();
	public native boolean nFlipping();
	public native void nZoomInView();
	public native void nZoomOutView();


	// ブラシ操作全般。
	public native void nSetBrushSize(float size);
	public native void nSetBrushMinR(float minr);

	public native int getBrushCount();
	public native int getBrushSizeForCursor(float x, float y, int toolType);

	public native boolean getBrushAA();
	public native void setBrushAA(boolean on);

	public native int getBrushCorrection();
	public native void setBrushCorrection(int mode);
	public native void setBrushCorrectionPara(float x1, float y1, float x2, float y2);
	public native void setBrushCorrectionRadial(float x, float y);

	public native int getBucketExtend();
	public native void setBucketExtend(int mode);
	public native boolean getBucketAA();
	public native void setBucketAA(boolean on);

	public native int getSelectMode();
	public native void setSelectMode(int mode);
	public native void setAnchorRange(float val);

	public native void nSetBrushPressWidth(boolean enable);
	public native void nSetBrushPressTrans(boolean enable);
	public native void nSetBrushSoftEdge(boolean enable);
	public native void nSetBrushIriNuki(boolean enable);
	public native void nSetBrushMode(int mode);
	public native void nSetBrushOpaque(float val);
	public native void nSetBrushOption(int idx, int val);
	public native void setBrushProperty(int[] values);

	// Bitmap related
	public native void setBitmapBrush(Bitmap bmp);


	// View quality and grid.
	public native void setViewQuality(int quality);
	public native void setHDViewQualityShowGrid(boolean hdMode, int quality, boolean showGrid);
	public native void showGrid(boolean yes);

	// Perf measurement.
	public native void setPerfCounterEnabled(boolean yes);

	// Zoom.
	public native int setZoomPercent(int percent);

	// File operation.
	public native void onAddLayer(Bitmap bmp);
	public native void onAddLayerLikeTexture(Bitmap bmp);

	public native void onOpen(String name, Bitmap bitmap, Bitmap offscreen);
	public native void onNew(int width, int height, Bitmap bmp);

	public native int[] onSave(boolean transparent);

	public native void onSavePSD(String filePath);
	public native void onOpenPSD(String filePath);

	// Edit operations.
	public native void onCrop();

	public native void onLayerClear();
	public native void onLayerDuplicate();
	public native void onLayerMergeDown();

	public native void onUpdateLayerPanel();
	public native void onUpdateView();


	//選択範囲操作
	native public boolean selectTransforming();

	native public void beginSelectTransform();
	native public void doneSelectTransform();
	native public void cancelSelectTransform();
	native public boolean selectExists();

	native public void selectCutCopyPaste(int mode);
	native public boolean selectCutCopyPasteEnabled(int mode);
	native public int [] getSelectedRect();

	native public int [] getDisplayRect();

	native public boolean isChanged();
}
