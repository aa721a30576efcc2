/*
 * Receives the pixel and shape draws forwarded by NativeMangaView; the constants, implicitly
 * final, name shape types.
 */
package org.talvavan.www.layerpaint;

interface OnDrawPrimitiveListener {
	static int PRIMITIVE_LINE = 1;
	static int PRIMITIVE_ELLIPSE = 2;

	void onDrawPixel(int x, int y, int color);
	void onDrawPrimitive(int left, int top, int right, int bottom, int primitiveId);
}
