/*
 * Loads an image from a content URI through the ContentResolver and hands it to the MangaView in
 * one of three ways chosen by the load type. loadRasterImage is the entry point. It calls
 * loadFileToARGB8888Bitmap, which uses loadFileToBitmap to pick a full-size decode or a subsampled
 * decode, and then converts the result to ARGB_8888. It then dispatches on one of the three
 * LOAD_RASTER_ constants. Each decode opens and closes its own stream.
 */
package org.talvavan.www.layerpaint;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RasterImageReader {
	/**
	 * Accepted loadType values for loadRasterImage; any other value throws a RuntimeException, but
	 * only after the image has already been decoded.
	 */
	public final static int LOAD_RASTER_IMPORT_AS_OPEN = 1;
	public final static int LOAD_RASTER_IMPORT_TO_LAYER = 2;
	public final static int LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE = 3;

	ContentResolver getContentResolver() {
		return m_contentResolver;
	}
	private ContentResolver		m_contentResolver;
	
	public RasterImageReader(ContentResolver contentResolver,
			MangaView mangaView) {
		super();
		m_contentResolver = contentResolver;
		m_mangaView = mangaView;
	}

	private MangaView m_mangaView;

	/**
	 * Bitmaps in another config are replaced by an immutable ARGB_8888 copy; a null result passes
	 * through so that loadRasterImage can reject it.
	 */
	private Bitmap loadFileToARGB8888Bitmap(Uri url, int resizeFactor)
			throws FileNotFoundException, IOException {
		Bitmap bmp = loadFileToBitmap(url, resizeFactor);
		if (bmp != null && bmp.getConfig() != Bitmap.Config.ARGB_8888) {
			bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
		}
		return bmp;
	}

	private Bitmap loadFileToBitmap(Uri url, int resizeFactor)
			throws FileNotFoundException, IOException {
		InputStream is = null;
		Bitmap bmp;
		// A factor of 1 decodes at full size with no options; any other value becomes
		// inSampleSize, so for example 2 yields half the width and half the height.
		if (resizeFactor == 1) {
			bmp = decodeWithNoScale(url);
		}
		else {
			try {
				is = getContentResolver().openInputStream(url);
				BitmapFactory.Options options = getOptionsWithResizeFactor(resizeFactor);
				bmp = BitmapFactory.decodeStream(is, null, options);
			}
			finally {
				// The stream is closed in finally, so it is released even when decodeStream
				// throws.
				if (is != null) {
					is.close();
				}
			}
		}
		return bmp;
	}

	private Bitmap decodeWithNoScale(Uri url) throws IOException {
		InputStream is = getContentResolver().openInputStream(url);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	private BitmapFactory.Options getOptionsWithResizeFactor(int resizeFactor) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Pixels are fully decoded, not just the bounds.
		options.inJustDecodeBounds = false;
		options.inSampleSize = resizeFactor;
		return options;
	}

	public void loadRasterImage(Uri url, int resizeFactor, int loadType)
			throws IOException {
		Bitmap bitmap = loadFileToARGB8888Bitmap(url, resizeFactor);
		// A null bitmap means the data could not be decoded, and this is reported as
		// IllegalArgumentException rather than IOException.
		if (bitmap == null) {
			throw new IllegalArgumentException();
		}
		switch (loadType) {
		case LOAD_RASTER_IMPORT_AS_OPEN:
			getMangaView().openFile(url.toString(), bitmap);
			break;
		case LOAD_RASTER_IMPORT_TO_LAYER:
			getMangaView().addLayer(bitmap);
			break;
		case LOAD_RASTER_IMPORT_TO_LAYER_LIKE_TEXTURE:
			getMangaView().addLayerLikeTexture(bitmap);
			break;
		default:
			throw new RuntimeException("never reached here");
		}
	}

	private MangaView getMangaView() {
		return m_mangaView;
	}
}
