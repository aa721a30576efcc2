/*
 * Receives NativeMangaView's requests to show the brush dialog and the property dialog.
 */
package org.talvavan.www.layerpaint;

import java.util.ArrayList;

interface OnDialogListener {
	void onShowBrushDialog();
	void showBrushPropertyDialog(ArrayList<BrushPropertyItem> items);
}
