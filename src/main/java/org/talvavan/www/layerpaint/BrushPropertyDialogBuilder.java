/*
 * Collects BrushPropertyItems for BrushPropertyDialog, resolving each string resource name to an
 * id through NativeMangaView. A name that resolves to 0 is logged and skipped, so the list can end
 * up shorter than the number of addItem calls.
 */
package org.talvavan.www.layerpaint;

import android.util.Log;

import java.util.ArrayList;

public class BrushPropertyDialogBuilder {
	ArrayList<BrushPropertyItem> m_propItems;
	
	public BrushPropertyDialogBuilder() {
		m_propItems = new ArrayList<BrushPropertyItem>();
	}
	public ArrayList<BrushPropertyItem> getItems() {
		return m_propItems;
	}
	
	public void addItem(String resIdStr, int cur, int ma) {
		int resId = getStringResourceId(resIdStr);
		if (resId == 0) {
			Log.d("LayerPaint", "Unknown resource: " + resIdStr);
			return;
		}
		m_propItems.add(new BrushPropertyItem(resId, cur, ma));
	}
	public static int getStringResourceId(String resName) {
		return NativeMangaView.getStringResourceId(resName);
	}
}
