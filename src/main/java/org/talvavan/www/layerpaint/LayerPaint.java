/*
 * Hosts the paint canvas view and acts as its controller. It wires the view's listeners, routes
 * menu items to the native engine, the file writer and the raster reader, and keeps the window
 * title in the form "zoom% widthxheight". Image and PSD pickers return through onActivityResult,
 * and images too large to load directly detour through a size-limit dialog whose listener loads
 * them at a reduced factor. Dialogs use the managed showDialog ids: fields such as m_imgUrl,
 * m_imgWidth, m_imgHeight and m_brushPropertyDialogArg must be set before showDialog, because
 * onCreateDialog and onPrepareDialog read them later. Every view access goes through findViewById,
 * so it only works after setContentView in onCreate.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LogPrinter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LayerPaint extends Activity
{
	/**
	 * Managed dialog ids passed to showDialog and dispatched in onCreateDialog and
	 * onPrepareDialog. They are only compared against each other, never against request codes.
	 */
	final static int NEW_DIALOG = 1;
	final static int RESIZE_DIALOG = 2;
	final static int BRUSH_DIALOG = 3;
	final static int BRUSH_PROP_DIALOG = 4;
	final static int IMAGE_LIMITATION_SIZE_DIALOG = 5;
	final static int IMAGE_LIMITATION_SIZE_FOR_TEXTURE_DIALOG = 6;
	final static int IMAGE_LIMITATION_SIZE_FOR_OPEN = 7;
	final static int BENCH_RESULT_DIALOG = 8;
	final static int PERF_RESULT_DIALOG = 9;
	final static int BENCH_CANVAS_SIZE_DIALOG = 10;
	
	/**
	 * Request code for the calibration activity. It shares the value 5 with
	 * IMAGE_LIMITATION_SIZE_DIALOG without clashing, because request codes arrive in
	 * onActivityResult and dialog ids arrive in the dialog callbacks. It must stay distinct from
	 * the REQUEST_PICK_* codes 1 to 4 that share its switch.
	 */
	final static int REQUEST_CALIBRATION = 5;

	/**
	 * Shared by the static logPrintln, so any class can log under the same tag without an activity
	 * instance.
	 */
	private static LogPrinter m_logprinter = new LogPrinter(Log.DEBUG, "LayerPaint");

	/**
	 * Request codes for startActivityForResult, matched case by case in onActivityResult to pick
	 * the load type for the returned image.
	 */
	final private int REQUEST_PICK_IMAGE = 1;
	final private int REQUEST_PICK_PSD = 2;
	final private int REQUEST_PICK_IMAGE_FOR_IMPORT = 3;
	final private int REQUEST_PICK_IMAGE_FOR_IMPORT_LIKE_TEXTURE = 4;


	/**
	 * Both are created lazily by getMangaFileWriter and getRasterReader, and stay null until first
	 * use.
	 */
	private MangaFileWriter m_mangaWriter;
	private RasterImageReader m_rasterReader;

	/**
	 * -1 means not yet known. updateCaption writes no title until all three have real values.
	 */
	private int m_currentWidth = -1;
	private int m_currentHeight = -1;
	private int m_currentZoom = -1;

	private SharedPreferences m_prefs;
	/**
	 * Output buffer filled by getCanvasSize, with width in [0] and height in [1]. It is shared by
	 * the caption code and both size dialogs, so read it right after calling getCanvasSize.
	 */
	private int [] m_sizeBuf = new int[2];
	/**
	 * Image chosen for loading and its bounds. These are stored here because the size-limit
	 * dialogs are built and prepared later from these fields, not from arguments.
	 */
	private int m_imgWidth, m_imgHeight;
	private Uri m_imgUrl;
	
	/**
	 * Set to true by readDebuggableSetting only when the installed package carries the debuggable
	 * flag. It gates tracing, the performance counter and the debug menu.
	 */
	boolean m_debuggable = false;
	PerformanceCounter m_perfCounter = new PerformanceCounter();

	/**
	 * An image whose width or height exceeds 1536 is not loaded directly;
	 * loadRasterImageWithSizeCheck sends it to a size-limit dialog instead.
	 */
	final static int RESIZE_WIDTH_THRESHOLD = 1536;
	final static int RESIZE_HEIGHT_THRESHOLD = 1536;
	
	/**
	 * Last menu handed to onPrepareOptionsMenu. It stays null until the options menu is first
	 * prepared.
	 */
	Menu m_menu = null;

	/**
	 * Labels and preview bitmaps for the brush dialog, built once on the first BRUSH_DIALOG show
	 * and reused afterwards.
	 */
	int[] m_brushLabels;
	Bitmap[] m_previews;
	
	/**
	 * -1 until ensureBrushPreviewSize derives both values from the display.
	 */
	private int m_brushPreviewWidth = -1;
	private int m_brushPreviewHeight = -1;

    /**
     * The title is redrawn only when the value actually changes, so repeated zoom callbacks with
     * the same percentage cost nothing.
     */
    private void setPercentage(int newZoom) {
    	if(m_currentZoom != newZoom){
    		m_currentZoom = newZoom;
    		updateCaption();
    	}
	}

    private void setSize(int newWidth, int newHeight) {
		if(m_currentWidth != newWidth
				|| m_currentHeight != newHeight){
			m_currentWidth = newWidth;
			m_currentHeight = newHeight;
			updateCaption();
	    }
	}

	/**
	 * Example: with zoom 150 and size 480 by 640, the title becomes "150% 480x640". If any of the
	 * three is still -1, the title is left unchanged.
	 */
	private void updateCaption() {
		if(m_currentHeight == -1 || m_currentWidth == -1 || m_currentZoom == -1){
			return;
		}
		CharSequence caption = new StringBuilder()
		.append(Integer.toString(m_currentZoom)).append("%")
		.append(" ").append(Integer.toString(m_currentWidth))
		.append("x").append(Integer.toString(m_currentHeight))
		.toString();
		setTitle(caption);
	}

	/**
	 * Percentage is refreshed before size, and each step may set the title. On the first call the
	 * title appears only once the size step has filled in the last unknown value.
	 */
	private void updateCaptionIfNecessary() {
		updateCaptionPercentage();
		updateCaptionSize();
	}

	private void updateCaptionSize() {
		getCanvasSize();
		setSize(m_sizeBuf[0], m_sizeBuf[1]);
	}

	/**
	 * An uninitialized view yields 0 by 0 rather than -1, so the caption can then read, for
	 * example, "100% 0x0".
	 */
	public void getCanvasSize() {
		if(!getMangaView().isInitialized()) {
			m_sizeBuf[0] = m_sizeBuf[1] = 0;
		}else{
			getNative().getCanvasSize(m_sizeBuf);
		}
	}

	private void updateCaptionPercentage() {
		setPercentage(getNative().zoomPercent());
	}

	static final int ICE_CREAM_SANDWICH = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/**
	 * Stylus support is reported from API level 14 (Ice Cream Sandwich) onward.
	 */
	public static boolean isSupportStylus() {
		return Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		// Activity-private preferences. They hold last_path, tmp_saved, the toolbar position, the
		// new-canvas size and the trace flag. They are a different store from the default shared
		// preferences read in updatePreferences and the "LayerPaint" preferences used for
		// calibration.
		m_prefs = getPreferences(MODE_PRIVATE);
		
		// Must run before the m_debuggable checks below, since the field starts out false.
		readDebuggableSetting();
		if(m_debuggable) {
			m_perfCounter.start("total");
			boolean isTraceEnabled = m_prefs.getBoolean("debug_trace_enabled", false);
			if(isTraceEnabled) {
				// A trace started here keeps running until the debug menu's stop or toggle item
				// ends it.
				Debug.startMethodTracing("LayerPaintBoot");
			}
		}

		Intent intent = getIntent();
		// For an ACTION_VIEW launch, the file path is written into last_path before the view is
		// configured. setCurrentPath further down then picks it up from the same preferences.
		if(intent.getAction().equals(Intent.ACTION_VIEW)){
			handleOpenPsd(intent);
		}

		// Everything after this line depends on the inflated layout, because getMangaView looks
		// the view up with findViewById.
		setContentView(R.layout.main);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.root_layout);
		linearLayout.requestChildFocus(getMangaView(), getMangaView());

		getMangaView().setDebugMode(m_debuggable);
		getMangaView().setPerformanceCounter(m_perfCounter);
		getMangaView().setPreferences(m_prefs);
		getMangaView().setMangaFileWriter(getMangaFileWriter());
		getMangaView().setCurrentPath(m_prefs.getString("last_path", null));
		// After each pointer release, the zoom and size in the title are re-read from the engine.
		getMangaView().setOnAfterMouseUpListener(new MangaView.OnAfterMouseUpListener() {
			@Override
			public void onAfterMouseUp() {
				updateCaptionIfNecessary();
			}
		});

		getMangaView().setOnCanvasSizeChangeListener(new MangaView.OnCanvasSizeChangeListener(){
			@Override
			public void onCanvasSizeChange() {
				updateCaptionIfNecessary();
			}
		});

		// The preview percentage multiplies the pinch factor by the engine's zoom. For example, a
		// zoom of 1.0 and a magnify of 1.5 give (int)150.0, so the title shows 150%.
		getMangaView().setOnGestureWatcher(new MangaView.OnGestureWatcher() {
			@Override
			public void onZoom(float magnify) {
				// show the zoom percentage while the gesture is in progress
				setPercentage((int) (magnify * getNative().getZoom() * 100.0));
			}
		});

		applyCalibration();
		
		// m_menu is assigned only in onPrepareOptionsMenu. When it is set, its crop and merge-down
		// items are brought in line with the current view state.
		if(m_menu != null) {
			prepareSubMenu(m_menu);
		}

		// The native engine asks for dialogs through this listener. The brush property list is
		// stored in a field before showDialog, because both onCreateDialog and onPrepareDialog
		// read it from there.
		getNative().setDialogListener(new OnDialogListener(){
			@Override
			public void showBrushPropertyDialog(
					ArrayList<BrushPropertyItem> brushPropArg) {
				m_brushPropertyDialogArg = brushPropArg;
				showDialog(BRUSH_PROP_DIALOG);
			}

			@Override
			public void onShowBrushDialog() {
				showDialog(BRUSH_DIALOG);
			}
		});

		// A starting percentage of 100, so the caption can be shown as soon as the canvas size is
		// known.
		setPercentage(100);
		
		updatePreferences();
	}
	
	/**
	 * Calibration lives in the separately named "LayerPaint" preferences. When it is disabled,
	 * null is passed so the view drops any earlier matrix. This is also re-run when
	 * CalibrationActivity returns.
	 */
	public void applyCalibration() {
		SharedPreferences prefs = getSharedPreferences("LayerPaint", MODE_PRIVATE);
		boolean isCalibrationEnabled = prefs.getBoolean("calibration_enabled",
				false);
		if(isCalibrationEnabled) {
			float[] values = LayerPaint.readCalibrationMatrixValues(prefs);
			getMangaView().setCalibrationMatrixValues(values);
		}else{
			getMangaView().setCalibrationMatrixValues(null);
		}
	}

	/**
	 * If the package lookup throws NameNotFoundException, the exception is swallowed and
	 * m_debuggable stays false.
	 */
	public void readDebuggableSetting() {
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
			if((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
				m_debuggable = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * No file is opened here. The method only records the path as last_path and clears tmp_saved.
	 * commit writes synchronously, so onCreate reads the new value a few lines later.
	 */
	public void handleOpenPsd(Intent intent) {
		File file = new File(intent.getData().getPath());
		SharedPreferences.Editor ed = m_prefs.edit();
		ed.putBoolean("tmp_saved", false);
		ed.putString("last_path", file.getAbsolutePath());
		ed.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The superclass runs first, then the view releases its resources.
		getMangaView().finalizeMobileView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The current brush settings are saved each time the activity leaves the screen.
		getMangaView().m_ui.option().saveBrush();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the timer that onPause suspends.
		getMangaView().updateAntsTimer();

		updatePreferences();
	}

	/**
	 * Reads the default shared preferences written by the Settings screen. Because this runs on
	 * every resume, changes made there take effect on return. Missing keys fall back to the shown
	 * defaults, for example grid and checkered background on, pressure off.
	 */
	private void updatePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		getMangaView().setBrushCursorDrawEnabled(prefs.getBoolean("show_brushcursor_checkbox", false));
		getMangaView().setSingleTouchDisabled(prefs.getBoolean("disable_singletouch_checkbox", false));
		getMangaView().setVolumeKeyUndoEnabled(prefs.getBoolean("volumekey_undo_checkbox", false));
		getMangaView().setProModeEnabled(prefs.getBoolean("pro_checkbox", false));
		getMangaView().setHighQualityEnabled(prefs.getBoolean("highquality_checkbox", false));
		getMangaView().setUsePressure(prefs.getBoolean("pressure_checkbox", false));
		
		getMangaView().showGrid(prefs.getBoolean("grid_checkbox", true));
		getMangaView().checkeredBG(prefs.getBoolean("checkered_checkbox", true));
		
		UILP ui = getMangaView().m_ui;
		UILPBottom bottom = ui.bottom();
		final boolean chkedHD = prefs.getBoolean("hd_checkbox", true);
		// hd_checkbox on selects bottom MODE_7 and off selects MODE_5. It defaults to on.
		if(chkedHD) {
			bottom.setMode(UILPBottom.MODE_7);
		}else{
			bottom.setMode(UILPBottom.MODE_5);
		}
		// resizeUI runs only once the view is initialized; before that the bottom mode is just
		// stored.
		if(getMangaView().isInitialized()){
			ui.resizeUI();
		}
		getMangaView().applyPref();
		
		// The toolbar position comes from the activity-private preferences, with 4 as the default
		// for each axis, and is written back in onPause.
		getMangaView().m_fo.mToolX = m_prefs.getInt("toolbar_x", 4);
		getMangaView().m_fo.mToolY = m_prefs.getInt("toolbar_y", 4);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// When the view was never initialized, nothing is suspended or saved.
		if(getMangaView().isInitialized()) {
			getMangaView().suspendAntsTimer();
			SharedPreferences.Editor ed = m_prefs.edit();
			// The auto-save flag, last path and toolbar position all go into one editor and are
			// written by a single commit below.
			autoSaveIfNecessary(ed);
			getMangaView().putCurrentPathToLastPath(ed);
			// toolbarの場所を保存
			ed.putInt("toolbar_x", getMangaView().m_fo.mToolX);
			ed.putInt("toolbar_y", getMangaView().m_fo.mToolY);
			ed.commit();
		}
	}

	public static void putTmpSaveFlag(SharedPreferences.Editor ed, boolean isTmpSave) {
		ed.putBoolean("tmp_saved", isTmpSave);
	}

	/**
	 * Saves a temporary copy when the engine reports unsaved changes, or when the document has no
	 * path yet. The tmp_saved flag is set to true in the caller's editor, and the caller commits
	 * it. Any IOException is shown as error #5.
	 */
	public void autoSaveIfNecessary(SharedPreferences.Editor ed) {
		if(getNative().isChanged() || getMangaView().getCurrentPath() == null){
			putTmpSaveFlag(ed, true);
			try {
				getMangaFileWriter().saveTmpBuffer();
			} catch (IOException ex){
				showResourceMessage("#5", R.string.error_dialog_title_label,
						R.string.error_file_create);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Clears tmp_saved and commits immediately. It is called after an explicit save, a duplicate
	 * save or opening an image as the document.
	 */
	public void resetTmpSaveFlag() {
		SharedPreferences.Editor ed = m_prefs.edit();
		putTmpSaveFlag(ed, false);
		ed.commit();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		// The debug submenu is added only in debuggable builds. Its stop-trace item is enabled
		// only while the stored trace flag is on.
		if(m_debuggable) {
			SubMenu sm = menu.addSubMenu("Debug");
			inflater.inflate(R.menu.debug_menu, sm);

			boolean isTraceEnabled = m_prefs.getBoolean("debug_trace_enabled", false);
			sm.findItem(R.id.menu_stop_trace).setEnabled(isTraceEnabled);
		}

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is stored so that the trace toggle in onMenuItemSelected can reach the
		// stop-trace item.
		m_menu = menu;
		prepareSubMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public void prepareSubMenu (Menu menu) {
		prepareCanvasSubMenu(menu);
		prepareLayerSubMenu(menu);
	}

	/**
	 * Merge-down is enabled only when the view reports that the current layer can be merged.
	 */
	void prepareLayerSubMenu(Menu menu) {
		boolean canMerge = getMangaView().canMergeDown();
		menu.findItem(R.id.menu_layer_mergedown).setEnabled(canMerge);		
	}

	/**
	 * Crop is enabled only while a selection exists, detected through the view's need for the
	 * selection timer.
	 */
	void prepareCanvasSubMenu(Menu menu) {
		boolean hasSel = getMangaView().needAntsTimer();
		menu.findItem(R.id.menu_canvas_crop).setEnabled(hasSel);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		// Opening the canvas or layer submenu re-checks its item states. Other ids go to the
		// superclass, and its result is returned.
		switch(item.getItemId()) {
		case R.id.menu_canvas:
			prepareCanvasSubMenu(item.getSubMenu());
			break;
		case R.id.menu_layer:
			prepareLayerSubMenu(item.getSubMenu());
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean returnValue = true;
		switch(item.getItemId()) {

			case R.id.menu_bench:
				startBench();
				break;
			case R.id.menu_show_bench_result:
				showDialog(BENCH_RESULT_DIALOG);
				break;
			case R.id.menu_show_perf:
				showDialog(PERF_RESULT_DIALOG);
				break;
			case R.id.menu_reset_perf:
				m_perfCounter.reset();
				break;
			// Flips the stored trace flag, commits it, and makes the stop item match the new
			// state. It then stops tracing if the flag was on, or starts a "LayerPaint" trace if
			// it was off. m_menu is non-null here because this item came from the prepared menu.
			case R.id.menu_toggle_trace_enable:
				{
					boolean isTraceEnabled = m_prefs.getBoolean("debug_trace_enabled", false);
					SharedPreferences.Editor ed = m_prefs.edit();
					ed.putBoolean("debug_trace_enabled", !isTraceEnabled);
					ed.commit();
					m_menu.findItem(R.id.menu_stop_trace).setEnabled(!isTraceEnabled);
					if(isTraceEnabled) {
						Debug.stopMethodTracing();
					}else{
						Debug.startMethodTracing("LayerPaint");
					}
					break;
				}
			case R.id.menu_stop_trace:
				Debug.stopMethodTracing();
				break;
			case R.id.menu_bench_canvas_size:
				showDialog(BENCH_CANVAS_SIZE_DIALOG);
				break;
			case R.id.menu_new:
				showDialog(NEW_DIALOG);
				break;
			case R.id.menu_canvas_resize:
				showDialog(RESIZE_DIALOG);
				break;
			// Cropping changes the canvas size, so the caption is refreshed straight away.
			case R.id.menu_canvas_crop:
				getNative().onCrop();
				updateCaptionIfNecessary();
				break;
			case R.id.menu_save_psd:
				// The toast and the flag reset happen only when the save reports success; on
				// failure the case just breaks.
				if(!saveAsPsd())
					break;
				Toast.makeText(this, R.string.save_done_label, Toast.LENGTH_SHORT)
						.show();
				resetTmpSaveFlag();
				break;
			case R.id.menu_save_psd_new:
				if(!saveAsNewPsd())
					break;
				Toast.makeText(this, R.string.dup_done_label, Toast.LENGTH_SHORT)
						.show();
				resetTmpSaveFlag();
				break;
			case R.id.menu_share_psd:
				sharePsd();
				break;
			case R.id.menu_share_png:
				shareImage(false);
				break;
			case R.id.menu_share_png_transparent:
				shareImage(true);
				break;
			case R.id.menu_layer_clear:
				getNative().onLayerClear();
				mangaView().m_ui.updateAll();
				break;
			case R.id.menu_layer_duplicate:
				getNative().onLayerDuplicate();
				mangaView().m_ui.updateAll();
				break;
			case R.id.menu_layer_mergedown:
				getNative().onLayerMergeDown();
				mangaView().m_ui.updateAll();
				break;
			case R.id.menu_flip:
				getNative().flip();
				break;
			case R.id.menu_layer_import_normal:
				pickUpImportImage();
				break;
			case R.id.menu_layer_import_like_texture:
				pickUpImportImageAsTexture();
				break;

			case R.id.menu_pick_psd:
				pickUpPsd();
				break;
			case R.id.menu_pick:
				pickUpImage();
				break;
			case R.id.menu_save:
				saveAsPng(false);
				break;
			case R.id.menu_save_transparent:
				saveAsPng(true);
				break;

			case R.id.menu_settings:
				{
					Intent intent = new Intent(this, Settings.class);
					startActivity(intent);
				}
				// Settings returns true at once and skips the superclass call that every other
				// case reaches.
				return returnValue;
			case R.id.menu_calibration:
				{
					Intent intent = new Intent(this, CalibrationActivity.class);
					this.startActivityForResult(intent, REQUEST_CALIBRATION);
				}
				break;
			case R.id.menu_exit:
				finish();
				break;
			default:
				break;
		}

		// All cases except settings end here, and the superclass's result becomes the return
		// value.
		returnValue = super.onMenuItemSelected(featureId, item);
		return returnValue;

	}
	
	/**
	 * Starts from the values of a new identity Matrix, then replaces each of the 9 entries with
	 * "calibration_matrix0" to "calibration_matrix8" when that key is stored. For example, with no
	 * keys stored, the identity values are returned unchanged.
	 */
	public static float[] readCalibrationMatrixValues(SharedPreferences prefs) {
		float[] vals = new float[9];
		Matrix m = new Matrix();
		m.getValues(vals);
		for(int i = 0; i < 9; i++) {
			vals[i] = prefs.getFloat("calibration_matrix" + i, vals[i]);
		}
		return vals;
	}

	private BenchMark m_benchMark;
	/**
	 * The benchmark keeps the canvas-size choice made in BENCH_CANVAS_SIZE_DIALOG. The object is
	 * kept so that BENCH_RESULT_DIALOG can read its results later.
	 */
	private void startBench() {
		m_benchMark = new BenchMark
			(this, getMangaView(), mBenchCanvasSizeIndex);
		m_benchMark.start();
	}

	/**
	 * Writes a PNG to a temporary location through the file writer, then offers it through a send
	 * chooser. Write failures show error #6 or #7 and return before any intent is built. If no app
	 * can receive the file, a toast is shown instead.
	 */
	private void shareImage(boolean transparent) {
		Uri bufUrl;
		try {
			bufUrl = getMangaFileWriter().saveAsPngToTmp(transparent);
		} catch (FileNotFoundException e) {
			showResourceMessage("#6", R.string.error_dialog_title_label,
					R.string.error_file_create);
			e.printStackTrace();
			return ;
		} catch (IOException e) {
			showResourceMessage("#7", R.string.error_dialog_title_label,
					R.string.error_file_create);
			e.printStackTrace();
			return ;
		}

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);

		intent.setType("image/png");

		intent.putExtra(Intent.EXTRA_STREAM, bufUrl);

		try {
			startActivity(Intent.createChooser(intent, getText(R.string.share_image_label)));
		}catch(ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same flow as shareImage, but with a temporary PSD, the "image/psd" type and error ids #18
	 * and #19.
	 */
	private void sharePsd() {
		Uri bufUrl;
		try {
			bufUrl = getMangaFileWriter().saveAsPsdToTmp();
		} catch (FileNotFoundException e) {
			showResourceMessage("#18", R.string.error_dialog_title_label,
					R.string.error_file_create);
			e.printStackTrace();
			return ;
		} catch (IOException e) {
			showResourceMessage("#19", R.string.error_dialog_title_label,
					R.string.error_file_create);
			e.printStackTrace();
			return ;
		}

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);

		intent.setType("image/psd");

		intent.putExtra(Intent.EXTRA_STREAM, bufUrl);

		try {
			startActivity(Intent.createChooser(intent, getText(R.string.share_image_label)));
		}catch(ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
	}

	private void pickUpPsd() {
		Intent intent = new Intent(this, PsdGallery.class);
		startActivityForResult(intent, REQUEST_PICK_PSD);
	}

	/**
	 * Saves in place when the view already has a path; otherwise it falls back to saving as a new
	 * PSD.
	 */
	private boolean saveAsPsd() {
		if(getMangaView().getCurrentPath() != null){
			return getMangaView().savePsd();
		}else{
			return saveAsNewPsd();
		}
	}

	/**
	 * An IOException is reported as error #8, and false is returned so the caller shows no success
	 * toast.
	 */
	private boolean saveAsNewPsd() {
		try {
			return getMangaFileWriter().saveAsNewPsd();
		} catch (IOException ex){
			showResourceMessage("#8", R.string.error_dialog_title_label,
					R.string.error_file_create);
			ex.printStackTrace();
			return false;
		}
	}

	private void pickUpImportImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_PICK_IMAGE_FOR_IMPORT);
	}

	private void pickUpImportImageAsTexture() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_PICK_IMAGE_FOR_IMPORT_LIKE_TEXTURE);
	}

	private void pickUpImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		// Opening a picked image replaces the document, so only this case clears tmp_saved. The
		// two import cases below only refresh the caption. Each load result is false when a size
		// dialog has taken over.
		case REQUEST_PICK_IMAGE:
			if(resultCode == Activity.RESULT_OK){
				boolean loadedNow = loadRasterImageWithSizeCheck(data.getData(),
						RasterImageReader.LOAD_RASTER_IMPORT_AS_OPEN);
				if(loadedNow){
					resetTmpSaveFlag();
					updateCaptionIfNecessary();
				}
			}
			break;

		case REQUEST_PICK_PSD:
			if(resultCode == Activity.RESULT_OK){
				// PsdGallery returns the chosen file in the "path" extra.
				Bundle bundle = data.getExtras();
				loadPsd(bundle.getString("path"));
				resetTmpSaveFlag();
				updateCaptionIfNecessary();
			}
			break;

		case REQUEST_PICK_IMAGE_FOR_IMPORT:
			if(resultCode == Activity.RESULT_OK){
				boolean loadedNow = loadRasterImageWithSizeCheck(data.getData(),
						RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER);
				if(loadedNow){
					updateCaptionIfNecessary();
				}
			}
			break;
			
		case REQUEST_PICK_IMAGE_FOR_IMPORT_LIKE_TEXTURE:
			if(resultCode == Activity.RESULT_OK){
				boolean loadedNow = loadRasterImageWithSizeCheck(data.getData(),
						RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE);
				if(loadedNow){
					updateCaptionIfNecessary();
				}
			}
			break;
		// Calibration is re-read whatever the result code, so a cancelled calibration simply
		// re-applies the stored values.
		case REQUEST_CALIBRATION:
			applyCalibration();
			break;
		}
	}

	/**
	 * Appends the serial id after the resource message, for example "<message> (#5)", so each
	 * failure site can be told apart.
	 */
	private void showResourceMessage(String serialId, int titleId, int msgId) {
		showMessage(this, getText(titleId),
				getText(msgId)
			+ " (" + serialId + ")");
	}

	private void loadPsd(String path)
	{
		getMangaView().openPsd(path);
	}

	/**
	 * The URL and size are kept in fields because the size dialog is shown asynchronously and
	 * onPrepareDialog reads them later. Returns false when loading is deferred to that dialog or
	 * fails.
	 */
	private boolean loadRasterImageWithSizeCheck(Uri url, int loadType)
	{
		boolean ret = true;

		// The URL is stored before the size check so that a size-limit dialog shown below can load
		// the same image.
		m_imgUrl = url;
		Rect outRect;
		try {
			outRect = getBitmapSize(url);
			m_imgWidth = outRect.right;
			m_imgHeight = outRect.bottom;

			// Example: a 2000 by 1000 image exceeds the 1536 width limit, so the dialog for its
			// load type is shown and false is returned. A 1536 by 1536 image passes and loads at
			// factor 1.
			if(m_imgWidth > RESIZE_WIDTH_THRESHOLD || m_imgHeight > RESIZE_HEIGHT_THRESHOLD){
				switch(loadType){
				case RasterImageReader.LOAD_RASTER_IMPORT_AS_OPEN:
					showDialog(IMAGE_LIMITATION_SIZE_FOR_OPEN);
					break;
				case RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER:
					showDialog(IMAGE_LIMITATION_SIZE_DIALOG);
					break;
				case RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE:
					showDialog(IMAGE_LIMITATION_SIZE_FOR_TEXTURE_DIALOG);
					break;
				default:
					// Only the three load types handled above are accepted; any other value
					// throws.
					throw new RuntimeException("Never reached here");
				}
				ret = false;
			}else{
				ret = loadRasterImage(url, 1, loadType);
			}
		} catch (IOException e) {
			showResourceMessage("#20", R.string.error_dialog_title_label,
					R.string.file_not_found_label);
			ret = false;
		}


		return ret;
	}

	/**
	 * Only the bounds are decoded, not the pixels. The returned Rect carries the width in right
	 * and the height in bottom. The stream is closed in finally even when decoding fails.
	 */
	private Rect getBitmapSize(Uri url)
	throws IOException {
		InputStream is = null;

		try {
			is = getContentResolver().openInputStream(url);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// サイズだけを読み込む
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(is,
					null, options);
			return new Rect(0, 0, options.outWidth, options.outHeight);
		}finally{
			if(is != null){
				is.close();
			}
		}
	}


	/**
	 * Takes the ceiling of each dimension divided by its limit, at least 1, and returns the larger
	 * of the two. Example: 4000 by 2000 with limits of 1536 gives (4000+1535)/1536=3 and
	 * (2000+1535)/1536=2, so the result is 3.
	 */
	public int calculateResizeFactor(int orgWidth, int orgHeight,
			int limitWidth, int limitHeight) {

		int widthResizeFactor = Math.max(1,
				(orgWidth + limitWidth - 1) / limitWidth);
		int heightResizeFactor = Math.max(
				1,
				(orgHeight + limitHeight - 1) /
					limitHeight);
		return Math.max(widthResizeFactor, heightResizeFactor);
	}


	/**
	 * Returns true only when the reader finishes. Missing files map to #14, other IO errors to
	 * #15, and IllegalArgumentException to #22 with the unsupported-format message.
	 */
	private boolean loadRasterImage(Uri url, int resizeFactor, int loadType) {
		try {
			getRasterReader().loadRasterImage(url, resizeFactor, loadType);
			return true;
		} catch (FileNotFoundException e) {
			showResourceMessage("#14", R.string.error_dialog_title_label,
					R.string.file_not_found_label);
			e.printStackTrace();
		} catch (IOException e) {
			showResourceMessage("#15", R.string.error_dialog_title_label,
					R.string.file_not_found_label);
			e.printStackTrace();
		} catch (IllegalArgumentException e){
			showResourceMessage("#22", R.string.error_dialog_title_label,
					R.string.file_unsupport_format);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Set by the native dialog listener just before showDialog(BRUSH_PROP_DIALOG).
	 */
	private ArrayList<BrushPropertyItem> m_brushPropertyDialogArg;
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case RESIZE_DIALOG:
			// The resize dialog is cached after its first creation, so the current canvas size is
			// pushed in on each show.
			getCanvasSize();
			SizeDialog resizeDialog = (SizeDialog) dialog;
			resizeDialog.setSize(m_sizeBuf[0], m_sizeBuf[1]);
			break;
		case BRUSH_DIALOG:
			// The engine's brush kinds (pen, iri, pencil, air, wc, edge, eraser), each a bar in a colour of its own.
			// Made on the first show; they never change.
			if (m_previews == null) {
				// Must run before the bitmaps are created, since it replaces the -1 sizes.
				ensureBrushPreviewSize();
				m_brushLabels = new int[] { R.string.brush_label_1, R.string.brush_label_2, R.string.brush_label_3,
						R.string.brush_label_4, R.string.brush_label_5, R.string.brush_label_6, R.string.brush_label_7 };
				int[] colors = { 0xff000000, 0xff1e4fc8, 0xff808080, 0xffc0209a,
						0xff0097a7, 0xff2e8b2e, 0xffd84315 };
				m_previews = new Bitmap[colors.length];
				for (int i = 0; i < colors.length; i++) {
					m_previews[i] = Bitmap.createBitmap(m_brushPreviewWidth, m_brushPreviewHeight, Bitmap.Config.ARGB_8888);
					m_previews[i].eraseColor(colors[i]);
				}
			}
			BrushDialog brushDialog = (BrushDialog) dialog;
			brushDialog.setBrushPreviews(m_previews, m_brushLabels, m_brushPreviewWidth);
			break;
		case BRUSH_PROP_DIALOG:
			BrushPropertyDialog brushPropDialog = (BrushPropertyDialog) dialog;
			brushPropDialog.setProperties(m_brushPropertyDialogArg);
			break;
		// All three size-limit dialogs are re-prepared with the image just picked, because a
		// cached dialog still holds the URL and size of an earlier image.
		case IMAGE_LIMITATION_SIZE_DIALOG: {
			ImageLimitationSizeDialog imgLimitationDialog = (ImageLimitationSizeDialog) dialog;
			imgLimitationDialog.prepare(m_imgUrl, m_imgWidth, m_imgHeight,
					RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER,
					getLimitationDecideListener());
			break;
		}
		case IMAGE_LIMITATION_SIZE_FOR_TEXTURE_DIALOG: {
			ImageLimitationSizeDialog imgLimitationDialog = (ImageLimitationSizeDialog) dialog;
			imgLimitationDialog.prepare(m_imgUrl, m_imgWidth, m_imgHeight,
					RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE,
					getLimitationDecideListener());
			break;
		}

		case IMAGE_LIMITATION_SIZE_FOR_OPEN: {
			ImageLimitationSizeDialog imgLimitationDialog = (ImageLimitationSizeDialog) dialog;
			imgLimitationDialog.prepare(m_imgUrl, m_imgWidth, m_imgHeight,
					RasterImageReader.LOAD_RASTER_IMPORT_AS_OPEN,
					getLimitationDecideListener());
			break;
		}
		}


		super.onPrepareDialog(id, dialog);
	}

	void ensureBrushPreviewSize() {
		if(m_brushPreviewWidth == -1 || m_brushPreviewHeight == -1){
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			// Example: a 1080 by 1920 display gives a width of (int)(1080*0.7)=756 and a height of
			// 756/5=151.
			m_brushPreviewWidth = (int)(Math.min(disp.getWidth(), disp.getHeight()) * 0.7);
			m_brushPreviewHeight = m_brushPreviewWidth / 5;
		}
	}

	ImageLimitationSizeDialog.OnLimitationDecideListener m_limitationDecideListener;
	/**
	 * One listener is created lazily and shared by all three size-limit dialogs. Only the open
	 * load type clears tmp_saved. The caption is refreshed after every load attempt, because
	 * loadRasterImage's result is not checked.
	 */
	private ImageLimitationSizeDialog.OnLimitationDecideListener  getLimitationDecideListener() {
		if(m_limitationDecideListener == null){
			m_limitationDecideListener =
			new ImageLimitationSizeDialog.OnLimitationDecideListener(){
				@Override
				public void onLimitationDecide(int resizeFactor, Uri imgU, int loadType) {
					loadRasterImage(imgU, resizeFactor, loadType);
					if(loadType == RasterImageReader.LOAD_RASTER_IMPORT_AS_OPEN){
						resetTmpSaveFlag();
					}

					updateCaptionIfNecessary();
				}
			};
		}
		return m_limitationDecideListener;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch(id) {
		// The starting size comes from the last confirmed new-canvas size, 480 by 640 if none is
		// stored. Each confirmation stores the new size.
		case NEW_DIALOG:
			dialog = new SizeDialog(this, getText(R.string.new_dialog_title_label),
					m_prefs.getInt("new_width", 480),
					m_prefs.getInt("new_height", 640),
					new SizeDialog.OnSizeDecideListener() {
						@Override
						public void onSizeDecide(int width, int height) {
							getMangaView().newCanvas(width, height);
							mangaView().m_ui.updateAll();
							updateCaptionIfNecessary();

							SharedPreferences.Editor ed = m_prefs.edit();
							ed.putInt("new_width", width);
							ed.putInt("new_height", height);
							ed.commit();
						}

					});
			break;
		// The size shown at creation is the current canvas size. onPrepareDialog refreshes it on
		// later shows.
		case RESIZE_DIALOG:
			getCanvasSize();
			dialog = new SizeDialog(this, getText(R.string.resize_dialog_title_label),
					m_sizeBuf[0],
					m_sizeBuf[1],
					new SizeDialog.OnSizeDecideListener() {
						@Override
						public void onSizeDecide(int width, int height) {
							getNative().onResizeCanvas(width, height);
							updateCaptionIfNecessary();
						}

					});
			break;
		case BRUSH_DIALOG:
			dialog = new BrushDialog(this, new BrushDialog.OnBrushSelectedListener() {
				@Override
				public void onSelect(int index) {
					getNative().setSelectedBrush(index);
				}

				@Override
				public void cancel() {
				}
				
			});
			break;
		case BRUSH_PROP_DIALOG:
			dialog = new BrushPropertyDialog(this, m_brushPropertyDialogArg,
					new BrushPropertyDialog.OnBrushPropertyListener() {
						@Override
						public void propertyChanged(int[] vals) {
							getNative().setBrushProperty(vals);
						}

						@Override
						public void cancel() {
						}
					});
			break;
		
		case IMAGE_LIMITATION_SIZE_DIALOG:

			dialog = new ImageLimitationSizeDialog(
					this, m_imgUrl, m_imgWidth,
					m_imgHeight, RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER,
					getLimitationDecideListener());
			break;
		case IMAGE_LIMITATION_SIZE_FOR_TEXTURE_DIALOG:

			dialog = new ImageLimitationSizeDialog(
					this, m_imgUrl, m_imgWidth,
					m_imgHeight, RasterImageReader.LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE,
					getLimitationDecideListener());
			break;

		case IMAGE_LIMITATION_SIZE_FOR_OPEN:
			dialog = new ImageLimitationSizeDialog(
					this, m_imgUrl, m_imgWidth,
					m_imgHeight, RasterImageReader.LOAD_RASTER_IMPORT_AS_OPEN,
					getLimitationDecideListener());
			break;

		// A snapshot of the counter is taken under the single key "cur". The OK button removes the
		// dialog, so the next show builds a fresh snapshot.
		case PERF_RESULT_DIALOG: {
			HashMap<String, ArrayList<Long>> curResults = new HashMap<String, ArrayList<Long>>();
			curResults.put("cur", m_perfCounter.getResult());
			dialog = createResultTableDialog(id, curResults);
			break;
		}
		case BENCH_RESULT_DIALOG:{
			// m_benchMark is read below when building the results table.
			getMangaView().setPerformanceCounter(m_perfCounter);
			// m_benchMark is only assigned in startBench; before a benchmark the table is empty.
			final HashMap<String, ArrayList<Long>> results = m_benchMark == null
					? new HashMap<String, ArrayList<Long>>() : m_benchMark.getResults();
			dialog = createResultTableDialog(id, results);
			break;
		}
		// Tapping a list entry stores its index immediately. The OK button only dismisses, and the
		// stored index is used by the next startBench.
		case BENCH_CANVAS_SIZE_DIALOG:
			dialog = new AlertDialog.Builder(this)
				.setSingleChoiceItems(R.array.debug_canvas_size_list,
						mBenchCanvasSizeIndex,
						new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog,
				            		int whichButton) {
				            	mBenchCanvasSizeIndex = whichButton;
				            }
				        })
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        })
				.create();
			break;
		default:
			throw new RuntimeException("never reached here");
		}
		return dialog;
	}
	
	/**
	 * Starts on the second entry of debug_canvas_size_list.
	 */
	int mBenchCanvasSizeIndex = 1;

	/**
	 * Wraps the results table in a horizontal scroll view. OK calls removeDialog, so the next
	 * showDialog for the id goes back through onCreateDialog, which has the only code that reads
	 * these results. Share writes the results as a CSV file in the file store directory and sends
	 * it; any IOException shows a plain error message.
	 */
	public Dialog createResultTableDialog(int id,
			final HashMap<String, ArrayList<Long>> results) {
		PerfTableBuilder builder = new PerfTableBuilder(this);
		TableLayout tl = builder.createResultsTable(results);


		HorizontalScrollView sv = new HorizontalScrollView(this);
		sv.addView(tl);

		final int closeId = id;
		return new AlertDialog.Builder(this)
			.setView(sv)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	    			removeDialog(closeId);
	            }
	        })
	        .setNeutralButton("Share", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	    			try {
	    				File dir = MangaFileWriter.getFileStoreDirectory();
	    				File csvFile = new File(dir,
	    						MangaFileWriter.createFileBaseName()
	    						+ "_bench.csv");
	    				saveResultsAsCsv(results, csvFile);

						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_SEND);
						intent.setType("text/csv");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile));
						startActivity(Intent.createChooser(intent, "Export as CSV"));
					} catch (IOException e) {
						showMessage(LayerPaint.this, "error", "benchmark export io exception");
					}
	            }
	        })
			.create();
	}
	
	/**
	 * Writes a header row of the counter titles, then one row per key: the key followed by its
	 * values. For example, key "cur" with values 12 and 30 becomes "cur,12,30". Row order follows
	 * HashMap iteration. The writer is closed in finally even when a write fails.
	 */
	private void saveResultsAsCsv(HashMap<String, ArrayList<Long>> results, File csvFile) throws IOException {
		FileWriter fw = new FileWriter(csvFile);
		try {
			ArrayList<String> titles = PerformanceCounter.getTitles();
			boolean firsttime = true;
			for(String title : titles) {
				if(! firsttime) {
					fw.write(",");
				}
				fw.write(title);
				firsttime = false;
			}
			fw.write("\n");
			
			for(String key : results.keySet()) {
				fw.write(key);
				ArrayList<Long> result = results.get(key);
				for(Long val : result) {
					fw.write(",");
					fw.write(String.valueOf(val));
				}
				fw.write("\n");
			}
		}finally{
			fw.close();
		}
	}
	
	public static void logPrintln(String str){
		m_logprinter.println(str);
	}

	/**
	 * Built once, from the engine and view found at first use. The first call must come after
	 * setContentView.
	 */
	private MangaFileWriter getMangaFileWriter(){
		if(m_mangaWriter == null){
			m_mangaWriter = new MangaFileWriter(this,
					getContentResolver(), getNative(), getMangaView());
		}
		return m_mangaWriter;
	}

	private RasterImageReader getRasterReader(){
		if(m_rasterReader == null){
			m_rasterReader = new RasterImageReader(getContentResolver(), getMangaView());
		}
		return m_rasterReader;
	}

	/**
	 * Reports the exported file's path in a toast. A NullPointerException from the writer is
	 * reported as a content-resolver insert failure with id #12_2.
	 */
	private void saveAsPng(boolean transparent) {
		try {
			File exportedFile = getMangaFileWriter().saveAsPng(transparent);
			Toast.makeText(this,
					getString(R.string.export_done_label) + " "
					+ exportedFile.getAbsolutePath(),
					Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException fe) {
			showResourceMessage("#11", R.string.error_dialog_title_label,
					R.string.error_file_create);
			fe.printStackTrace();
		} catch (IOException e) {
			showResourceMessage("#12", R.string.error_dialog_title_label,
					R.string.error_file_create);
			e.printStackTrace();
		} catch (NullPointerException e){
			showMessage(this, getText(R.string.error_dialog_title_label),
					"Fail to insert to content resolver. (#12_2)");
			e.printStackTrace();
		}
	}



	/**
	 * Static so that any context can show a simple titled message with a single OK button.
	 */
	public static void showMessage(Context ctx, CharSequence title, CharSequence msg) {
		new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setPositiveButton("OK", null)
		.setMessage(msg)
		.show();
	}

	/**
	 * Looked up on every call rather than cached, and null before setContentView has run.
	 */
	private MangaView getMangaView()
	{
		return (MangaView) findViewById(R.id.manga_view);
	}

	public MangaView mangaView()
	{
		return getMangaView();
	}
	public NativeMangaView getNative()
	{
		return getMangaView().getNative();
	}

	public void showBenchResults() {
		showDialog(BENCH_RESULT_DIALOG);
	}
	
	/**
	 * Edits the current brush in a pen layout. Seek bar progress is the minimum radius times 100,
	 * so 0.25 shows as 25. The brush is changed only in the OK handler, so cancelling leaves it
	 * untouched. OK divides the progress by 100, copies the checkboxes and name, pushes the brush
	 * to the engine with setNative, refreshes the option UI, then redraws.
	 */
	public void showBrushPropertyPen() {
		LayoutInflater inflater =
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_pen, (ViewGroup) findViewById(R.id.layout_dialog_pen));
		String strOk = getString(R.string.ok_label);
		String strCancel = getString(R.string.cancel_label);
		String strTitle = getString(R.string.brush_label_1);

		BrushProperty bp = getMangaView().m_ui.option().currentBrush();

		SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarPenMinR);
		sb0.setProgress((int)(bp.mMinR * 100));
		CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxPenPressWidth);
		cb0.setChecked(bp.mPressWidth);
		CheckBox cb1 = (CheckBox) layout.findViewById(R.id.checkBoxPenPressOpaque);
		cb1.setChecked(bp.mPressTrans);
		CheckBox cb2 = (CheckBox) layout.findViewById(R.id.checkBoxPenIri);
		cb2.setChecked(bp.mIriNuki);
		TextView tv0 = (TextView) layout.findViewById(R.id.textViewPenMinRValue);
		tv0.setText(String.valueOf((int)(bp.mMinR * 100)));
		EditText et = (EditText) layout.findViewById(R.id.editTextPenName);
		et.setText(bp.mName);

		// Keeps the number label in step with the seek bar while it is dragged.
		sb0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv0 = (TextView) layout.findViewById(R.id.textViewPenMinRValue);
				tv0.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setView(layout);
        builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarPenMinR);
            	CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxPenPressWidth);
            	CheckBox cb1 = (CheckBox) layout.findViewById(R.id.checkBoxPenPressOpaque);
            	CheckBox cb2 = (CheckBox) layout.findViewById(R.id.checkBoxPenIri);
            	EditText et = (EditText) layout.findViewById(R.id.editTextPenName);
            	// The current brush is fetched again at click time, so the values go to whichever
            	// brush is current when OK is pressed.
            	BrushProperty bp = getMangaView().m_ui.option().currentBrush();
        		bp.mMinR = sb0.getProgress() / 100.0f;
        		bp.mPressWidth = cb0.isChecked();
        		bp.mPressTrans = cb1.isChecked();
        		bp.mIriNuki = cb2.isChecked();
        		bp.mName = et.getText().toString();
        		bp.setNative(getNative());
        		getMangaView().m_ui.option().updateAllSpring();
        		getMangaView().invalidate();
            }
        });
        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
	}
	
	/**
	 * Same pattern as the pen dialog. The third checkbox maps to mSoftEdge instead of mIriNuki,
	 * and the title uses the eraser label.
	 */
	public void showBrushPropertyEraser() {
		LayoutInflater inflater =
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_eraser, (ViewGroup) findViewById(R.id.layout_dialog_eraser));
		String strOk = getString(R.string.ok_label);
		String strCancel = getString(R.string.cancel_label);
		String strTitle = getString(R.string.brush_label_7);

		BrushProperty bp = getMangaView().m_ui.option().currentBrush();

		SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarEraserMinR);
		sb0.setProgress((int)(bp.mMinR * 100));
		CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxEraserPressWidth);
		cb0.setChecked(bp.mPressWidth);
		CheckBox cb1 = (CheckBox) layout.findViewById(R.id.checkBoxEraserPressOpaque);
		cb1.setChecked(bp.mPressTrans);
		CheckBox cb2 = (CheckBox) layout.findViewById(R.id.checkBoxEraserSoft);
		cb2.setChecked(bp.mSoftEdge);
		TextView tv0 = (TextView) layout.findViewById(R.id.textViewEraserMinRValue);
		tv0.setText(String.valueOf((int)(bp.mMinR * 100)));
		EditText et = (EditText) layout.findViewById(R.id.editTextEraserName);
		et.setText(bp.mName);

		sb0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv0 = (TextView) layout.findViewById(R.id.textViewEraserMinRValue);
				tv0.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setView(layout);
        builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarEraserMinR);
            	CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxEraserPressWidth);
            	CheckBox cb1 = (CheckBox) layout.findViewById(R.id.checkBoxEraserPressOpaque);
            	CheckBox cb2 = (CheckBox) layout.findViewById(R.id.checkBoxEraserSoft);
            	EditText et = (EditText) layout.findViewById(R.id.editTextEraserName);
            	BrushProperty bp = getMangaView().m_ui.option().currentBrush();
        		bp.mMinR = sb0.getProgress() / 100.0f;
        		bp.mPressWidth = cb0.isChecked();
        		bp.mPressTrans = cb1.isChecked();
        		bp.mSoftEdge = cb2.isChecked();
        		bp.mName = et.getText().toString();
        		bp.setNative(getNative());
        		getMangaView().m_ui.option().updateAllSpring();
        		getMangaView().invalidate();
            }
        });
        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
	}

	/**
	 * Same pattern as the pen dialog, but with only the two pressure checkboxes; mIriNuki is
	 * neither shown nor written.
	 */
	public void showBrushPropertyAir() {
		LayoutInflater inflater =
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_air, (ViewGroup) findViewById(R.id.layout_dialog_air));
		String strOk = getString(R.string.ok_label);
		String strCancel = getString(R.string.cancel_label);
		String strTitle = getString(R.string.brush_label_4);

		BrushProperty bp = getMangaView().m_ui.option().currentBrush();

		SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarAirMinR);
		sb0.setProgress((int)(bp.mMinR * 100));
		CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxAirPressWidth);
		cb0.setChecked(bp.mPressWidth);
		CheckBox cb1 = (CheckBox) layout.findViewById(R.id.checkBoxAirPressOpaque);
		cb1.setChecked(bp.mPressTrans);
		TextView tv0 = (TextView) layout.findViewById(R.id.textViewAirMinRValue);
		tv0.setText(String.valueOf((int)(bp.mMinR * 100)));
		EditText et = (EditText) layout.findViewById(R.id.editTextAirName);
		et.setText(bp.mName);

		sb0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv0 = (TextView) layout.findViewById(R.id.textViewAirMinRValue);
				tv0.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setView(layout);
        builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarAirMinR);
            	CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxAirPressWidth);
            	CheckBox cb1 = (CheckBox) layout.findViewById(R.id.checkBoxAirPressOpaque);
            	EditText et = (EditText) layout.findViewById(R.id.editTextAirName);
            	BrushProperty bp = getMangaView().m_ui.option().currentBrush();
        		bp.mMinR = sb0.getProgress() / 100.0f;
        		bp.mPressWidth = cb0.isChecked();
        		bp.mPressTrans = cb1.isChecked();
        		bp.mName = et.getText().toString();
        		bp.setNative(getNative());
        		getMangaView().m_ui.option().updateAllSpring();
        		getMangaView().invalidate();
            }
        });
        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
	}

	/**
	 * Three seek bars. Only the minimum radius is scaled by 100; load and mix are stored and shown
	 * as raw progress values. Each bar updates its own label while dragging.
	 */
	public void showBrushPropertyWC() {
		LayoutInflater inflater =
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_wc, (ViewGroup) findViewById(R.id.layout_dialog_wc));
		String strOk = getString(R.string.ok_label);
		String strCancel = getString(R.string.cancel_label);
		String strTitle = getString(R.string.brush_label_5);

		BrushProperty bp = getMangaView().m_ui.option().currentBrush();

		SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarWcMinR);
		sb0.setProgress((int)(bp.mMinR * 100));
		SeekBar sb1 = (SeekBar) layout.findViewById(R.id.seekBarWcLoad);
		sb1.setProgress(bp.mOptionWcLoad);
		SeekBar sb2 = (SeekBar) layout.findViewById(R.id.seekBarWcMix);
		sb2.setProgress(bp.mOptionWcMix);
		TextView tv0 = (TextView) layout.findViewById(R.id.textViewWcMinRValue);
		tv0.setText(String.valueOf((int)(bp.mMinR * 100)));
		TextView tv1 = (TextView) layout.findViewById(R.id.textViewWcLoadValue);
		tv1.setText(String.valueOf(bp.mOptionWcLoad));
		TextView tv2 = (TextView) layout.findViewById(R.id.textViewWcMixValue);
		tv2.setText(String.valueOf(bp.mOptionWcMix));
		EditText et = (EditText) layout.findViewById(R.id.editTextWcName);
		et.setText(bp.mName);

		sb0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv0 = (TextView) layout.findViewById(R.id.textViewWcMinRValue);
				tv0.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv1 = (TextView) layout.findViewById(R.id.textViewWcLoadValue);
				tv1.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv2 = (TextView) layout.findViewById(R.id.textViewWcMixValue);
				tv2.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setView(layout);
        builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarWcMinR);
            	SeekBar sb1 = (SeekBar) layout.findViewById(R.id.seekBarWcLoad);
            	SeekBar sb2 = (SeekBar) layout.findViewById(R.id.seekBarWcMix);
            	EditText et = (EditText) layout.findViewById(R.id.editTextWcName);
            	BrushProperty bp = getMangaView().m_ui.option().currentBrush();
        		bp.mMinR = sb0.getProgress() / 100.0f;
        		bp.mOptionWcLoad = sb1.getProgress();
        		bp.mOptionWcMix = sb2.getProgress();
        		bp.mName = et.getText().toString();
        		bp.setNative(getNative());
        		getMangaView().m_ui.option().updateAllSpring();
        		getMangaView().invalidate();
            }
        });
        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
	}

	/**
	 * Same pattern as the pen dialog, without the pressure-opacity checkbox; only press-width and
	 * mIriNuki are written.
	 */
	public void showBrushPropertyEdge() {
		LayoutInflater inflater =
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_edge, (ViewGroup) findViewById(R.id.layout_dialog_edge));
		String strOk = getString(R.string.ok_label);
		String strCancel = getString(R.string.cancel_label);
		String strTitle = getString(R.string.brush_label_6);

		BrushProperty bp = getMangaView().m_ui.option().currentBrush();

		SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarEdgeMinR);
		sb0.setProgress((int)(bp.mMinR * 100));
		CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxEdgePressWidth);
		cb0.setChecked(bp.mPressWidth);
		CheckBox cb2 = (CheckBox) layout.findViewById(R.id.checkBoxEdgeIri);
		cb2.setChecked(bp.mIriNuki);
		TextView tv0 = (TextView) layout.findViewById(R.id.textViewEdgeMinRValue);
		tv0.setText(String.valueOf((int)(bp.mMinR * 100)));
		EditText et = (EditText) layout.findViewById(R.id.editTextEdgeName);
		et.setText(bp.mName);

		sb0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv0 = (TextView) layout.findViewById(R.id.textViewEdgeMinRValue);
				tv0.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setView(layout);
        builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	SeekBar sb0 = (SeekBar) layout.findViewById(R.id.seekBarEdgeMinR);
            	CheckBox cb0 = (CheckBox) layout.findViewById(R.id.checkBoxEdgePressWidth);
            	CheckBox cb2 = (CheckBox) layout.findViewById(R.id.checkBoxEdgeIri);
            	EditText et = (EditText) layout.findViewById(R.id.editTextEdgeName);
            	BrushProperty bp = getMangaView().m_ui.option().currentBrush();
        		bp.mMinR = sb0.getProgress() / 100.0f;
        		bp.mPressWidth = cb0.isChecked();
        		bp.mIriNuki = cb2.isChecked();
        		bp.mName = et.getText().toString();
        		bp.setNative(getNative());
        		getMangaView().m_ui.option().updateAllSpring();
        		getMangaView().invalidate();
            }
        });
        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
	}

	/**
	 * Offers five brush kinds to add. The order of the item array must match the switch indexes 0
	 * to 4 below, or the wrong add method runs. After each add the view is redrawn.
	 */
	public void selectBrush() {
		String penLabel = getString(R.string.brush_label_1);
		String airLabel = getString(R.string.brush_label_4);
		String wcLabel = getString(R.string.brush_label_5);
		String edgeLabel = getString(R.string.brush_label_6);
		String eraserLabel = getString(R.string.brush_label_7);
		String title = getString(R.string.ui_addbrush);

		String[] items = {penLabel, airLabel, wcLabel, edgeLabel, eraserLabel};
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // pen
					getMangaView().m_ui.option().addBrushPen();
					getMangaView().invalidate();
					break;

				case 1: // air
					getMangaView().m_ui.option().addBrushAir();
					getMangaView().invalidate();
					break;

				case 2: // wc
					getMangaView().m_ui.option().addBrushWc();
					getMangaView().invalidate();
					break;

				case 3: // edge
					getMangaView().m_ui.option().addBrushEdge();
					getMangaView().invalidate();
					break;

				case 4: // eraser
					getMangaView().m_ui.option().addBrushEraser();
					getMangaView().invalidate();
					break;
				}
			}
		})
		.create();

		// Touching outside the list dismisses it without adding a brush.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Appends the current brush's name to the warning, and removes the brush only if OK is
	 * pressed. The removal acts on whichever brush is current when OK is pressed.
	 */
	public void removeBrushCaution() {
		String strOk = getString(R.string.ok_label);
		String strCancel = getString(R.string.cancel_label);
		String strTitle = getString(R.string.title_brush_delete);
		String strMsg = getString(R.string.caution_brush_delete);

		strMsg += "\n\n" + getMangaView().m_ui.option().currentBrush().mName;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setMessage(strMsg);
        builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		mangaView().m_ui.option().removeBrush();
        		mangaView().invalidate();
            }
        });
        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
	}
}
