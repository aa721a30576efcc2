/*
 * One slider's label string resource id, starting value and maximum, as laid out in a
 * BrushPropertyDialog row.
 */
package org.talvavan.www.layerpaint;

public class BrushPropertyItem {
	public int resourceId;
	public int current;
	public int max;
	public BrushPropertyItem(int resId, int cur, int ma) {
		resourceId = resId;
		current = cur;
		max = ma;	
	}
}
