/*
 * Receives the offset and size passed to NativeMangaView.renderCallbackFromJNI.
 */
package org.talvavan.www.layerpaint;

interface OnScreenUpdateListener {
	void onScreenUpdate(int dx, int dy, int width, int height);
}
