/*
 * Robolectric tests that launch the app through AppDriver and cover zoom, image import, resize,
 * flip and the undo limit. They press the zoom and flip buttons, use the menus and dialogs, then
 * check three things: the title, the document pixels from d.image() and what the view shows in the
 * window. shown turns view coordinates into window coordinates, so a screen pixel can be compared
 * with a document pixel. importImage writes a two-colour PNG to the cache directory and answers
 * the menu's pick intent with it.
 */
package org.talvavan.www.layerpaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Zoom, import, resize and flip: the tool panel's zoom buttons, the menus and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class CanvasMenuTest {
	/**
	 * Opaque ARGB colours that paint the imported PNG and then check the imported layer pixel by
	 * pixel.
	 */
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	/** The pixel that the view shows at x, y. */
	private static int shown(AppDriver d, int x, int y) {
		// getLocationInWindow fills the view's top-left as {x, y} in the window; adding it moves a
		// view point onto the window screenshot.
		int[] at = new int[2];
		d.view().getLocationInWindow(at);
		return d.screen().getPixel(at[0] + x, at[1] + y);
	}

	@Test
	public void theZoomButtonsChangeTheTitle() {
		AppDriver d = AppDriver.launch();
		// From the starting 100%, one zoom-in gives 200% and two zoom-outs then give 50%, so each
		// press doubles or halves the zoom; the title reads "zoom% widthxheight".
		d.tool(UILPTool.TOOL_ZOOMIN);
		assertEquals("200% 480x640", d.title());
		d.tool(UILPTool.TOOL_ZOOMOUT);
		d.tool(UILPTool.TOOL_ZOOMOUT);
		assertEquals("50% 480x640", d.title());
	}

	@Test
	public void aStrokeOnTheZoomedAndMirroredViewLandsWhereTheViewShowsIt() {
		AppDriver d = AppDriver.launch();
		d.tool(UILPTool.TOOL_ZOOMIN);
		d.bottom(UILPBottom.INDEX_FLIP);
		d.drag(100, 150, 140, 150);
		// 200% about the view's centre (160, 207), mirrored: document x = (480 - view x) / 2.
		int[] image = d.image();
		// View x 100 to 140 gives document x (480-100)/2 = 190 down to (480-140)/2 = 170, so 180
		// lies inside the stroke, while document x 120 (the unmirrored view position) stays empty.
		assertEquals(255, AppDriver.alpha(image, 180, 178));
		assertEquals(0, AppDriver.alpha(image, 120, 150));
		// On screen, view point (120, 150) lies inside the dragged span, so it shows black.
		assertEquals(0xFF000000, shown(d, 120, 150));
	}

	/** Picks a 16x8 PNG, red on the left, blue on the right, through the menu item's pick intent. */
	private static void importImage(AppDriver d, int menuId) throws Exception {
		// eraseColor fills all 16x8 pixels red, then columns 8 to 15 are set blue.
		Bitmap bmp = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(RED);
		for (int x = 8; x < 16; x++) {
			for (int y = 0; y < 8; y++) {
				bmp.setPixel(x, y, BLUE);
			}
		}
		File file = new File(d.act.getCacheDir(), "import.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		d.menu(menuId);
		// The menu item starts a pick intent; receiveResult answers it with RESULT_OK and the
		// file's Uri, as a picker would.
		ShadowActivity.IntentForResult pick = shadowOf(d.act).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(d.act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Lets the queued import work finish before the layer count is read.
		d.idle();
		// The starting layer plus the imported one.
		assertEquals(2, d.engine().nGetLayerNum());
	}

	@Test
	public void anImportedImageBecomesALayerAtTheTopLeft() throws Exception {
		AppDriver d = AppDriver.launch();
		importImage(d, R.id.menu_layer_import_normal);
		int[] image = d.image();
		assertEquals(RED, AppDriver.pixel(image, 0, 0));
		assertEquals(BLUE, AppDriver.pixel(image, 15, 7));
		// (16, 0) and (0, 8) are just past the 16x8 image, so the normal import does not spread
		// beyond it.
		assertEquals(0, AppDriver.alpha(image, 16, 0));
		assertEquals(0, AppDriver.alpha(image, 0, 8));
	}

	@Test
	public void anImageImportedAsTextureTilesTheLayer() throws Exception {
		AppDriver d = AppDriver.launch();
		importImage(d, R.id.menu_layer_import_like_texture);
		int[] image = d.image();
		// Tile (5, 7) starts at (80, 56); offset x 3 is under 8, so red, and offset 12 is 8 or
		// more, so blue.
		assertEquals(RED, AppDriver.pixel(image, 16 * 5 + 3, 8 * 7 + 2));
		assertEquals(BLUE, AppDriver.pixel(image, 16 * 5 + 12, 8 * 7 + 2));
		// 479 = 16*29 + 15 and 639 = 8*79 + 7, so the far corner is pixel (15, 7) of a tile: blue,
		// showing the tiling reaches the last row and column.
		assertEquals(BLUE, AppDriver.pixel(image, 479, 639));
	}

	@Test
	public void resizeScalesTheCanvasAndUndoTakesItBack() {
		AppDriver d = AppDriver.launch();
		// At 100% the view's top-left matches the document's, so this stroke covers document x
		// 40..140 at y 100.
		d.drag(40, 100, 140, 100);
		AlertDialog dialog = (AlertDialog) d.dialog(LayerPaint.RESIZE_DIALOG, () -> d.menu(R.id.menu_canvas_resize));
		NumberComboBox width = (NumberComboBox) dialog.findViewById(R.id.width_combo_box);
		// The width field starts at the current canvas width.
		assertEquals(480, width.getValue());
		((EditText) width.findViewById(R.id.number_combo_edit)).setText("240");
		((EditText) dialog.findViewById(R.id.height_combo_box).findViewById(R.id.number_combo_edit)).setText("320");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();
		assertEquals("100% 240x320", d.title());
		int[] image = d.image();
		assertEquals(240, image[0]);
		// Halving both sides moves the stroke to x 20..70 at y 50, so (45, 50) is painted and (45,
		// 60) is not.
		assertEquals(255, AppDriver.alpha(image, 45, 50));
		assertEquals(0, AppDriver.alpha(image, 45, 60));

		d.bottom(UILPBottom.INDEX_UNDO);
		// The resize is a single undo step that restores the 480x640 canvas.
		assertEquals("100% 480x640", d.title());
	}

	@Test
	public void flipMirrorsTheImage() {
		AppDriver d = AppDriver.launch();
		d.drag(40, 100, 90, 100);
		d.menu(R.id.menu_flip);
		int[] image = d.image();
		// The stroke's middle x 65 moves to 479 - 65 = 414 when the document is mirrored.
		assertEquals(255, AppDriver.alpha(image, 479 - 65, 100));
		assertEquals(0, AppDriver.alpha(image, 65, 100));
	}

	@Test
	public void theFlipButtonMirrorsTheViewButNotTheImage() {
		AppDriver d = AppDriver.launch();
		d.drag(40, 100, 90, 100);
		int[] before = d.image();
		assertEquals(0xFF000000, shown(d, 65, 100));
		d.bottom(UILPBottom.INDEX_FLIP);
		// The view is 320 wide, so the view point 65 mirrors to 319 - 65 = 254.
		assertEquals(0xFF000000, shown(d, 319 - 65, 100));
		assertTrue(shown(d, 65, 100) != 0xFF000000);
		// Only the display changes; the document pixels match those taken before the flip.
		assertArrayEquals(before, d.image());
	}

	@Test
	public void undoKeepsFewerStepsOfALargeCanvas() {
		AppDriver d = AppDriver.launch();
		d.menu(R.id.menu_new);
		// The New menu item opens this dialog; its size fields are set directly.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((NumberComboBox) dialog.findViewById(R.id.width_combo_box)).setValue(1600);
		((NumberComboBox) dialog.findViewById(R.id.height_combo_box)).setValue(1600);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.idle();
		assertEquals("100% 1600x1600", d.title());

		// Each flip keeps the whole 10 MB document for undo; 64 MB hold six of seven.
		for (int i = 0; i < 7; i++) {
			d.menu(R.id.menu_flip);
		}
		// 1600*1600*4 = 10,240,000 bytes per step: six steps take 61,440,000 bytes and fit under
		// 67,108,864, while seven take 71,680,000 and do not, so the oldest flip is dropped.
		for (int i = 0; i < 6; i++) {
			assertTrue(d.engine().nCanUndo());
			d.bottom(UILPBottom.INDEX_UNDO);
		}
		assertFalse(d.engine().nCanUndo());
	}
}
