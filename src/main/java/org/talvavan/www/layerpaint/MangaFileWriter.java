/*
 * Writes the drawing to storage as PNG or PSD. PNG saves take NativeMangaView's flattened image,
 * cropped to the selection when there is one. PSD saves let the native writer fill a scratch file
 * that is then renamed into place. Files go in a LayerPaint directory on external storage, or its
 * tmp subdirectory for the fixed temp and auto-save names; public PNG saves are also added to the
 * media store and scanned.
 */
package org.talvavan.www.layerpaint;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MangaFileWriter {

	private ContentResolver m_contentResolver;
	private NativeMangaView m_native;
	private Context m_ctx;
	private MangaView m_mangaView;

	public MangaFileWriter(Context ctx, ContentResolver cr, NativeMangaView nmv, MangaView mangaView) {
		m_ctx = ctx;
		m_contentResolver = cr;
		m_native = nmv;
		m_mangaView = mangaView;
	}
	
	NativeMangaView getNative() { return m_native; }
	MangaView getMangaView() { return m_mangaView; }
	ContentResolver getContentResolver() { return m_contentResolver; }

	/**
	 * Timestamp down to milliseconds (SS pads them to at least two digits), so two saves in the
	 * same millisecond get the same name.
	 */
	public static String createFileBaseName() {
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        return timeStampFormat.format(new Date());
	}

	/**
	 * Returns the File; the media Uri from the inner call is dropped.
	 */
	public File saveAsPng(boolean transparent) throws IOException {
		File dir = getFileStoreDirectory();
		String filename = createFileBaseName();
        File f = new File(dir, filename + ".png"); 
		saveAsPng(dir, f, transparent);
		return f;
	}

    // 仕上がり画像ファイルを保存
	public Uri saveAsPng(File dir, File f, boolean transparent) throws FileNotFoundException,
			IOException {
		saveAsPngWithoutRegisterMIME(f, transparent);
        Uri ret = registerMIMEType(f, "image/png");
        // The directory, not the file, is passed to the scanner.
        scanMedia(dir.getAbsolutePath());
        return ret;
    }

	public void saveAsPngWithoutRegisterMIME(File f, boolean transparent) throws IOException,
			FileNotFoundException {
		// ユーザが選択範囲をしていたら範囲内だけをコピー
		int region[] = m_native.getSelectedRect();
		
		// The array holds width, height, then width*height ARGB pixels, hence offset 2 and stride
		// width below.
		int offScr[] = m_native.onSave(transparent);
		int width  = offScr[0];
		int height = offScr[1];
        Bitmap bmp = Bitmap.createBitmap(offScr, 2, width, width, height, Bitmap.Config.ARGB_8888);

        if (region != null) {
	        // region holds left, top, right, bottom as Rect expects; the crop then uses its width
	        // and height.
	        Rect srcRect = new Rect(region[0], region[1], region[2], region[3]);
	        bmp = Bitmap.createBitmap(bmp, srcRect.left, srcRect.top, srcRect.width(), srcRect.height());
        }

        f.createNewFile();
        FileOutputStream os = new FileOutputStream(f);
        // PNG is lossless, so the quality value 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
	}

	private Uri registerMIMEType(File f, String mime_type) {
        // MIMETYPEをDBに登録
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, f.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime_type);
        values.put(MediaStore.Images.Media.DATA, f.toString());
        try {
            return m_contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // Newer media stores refuse DATA. The file stays unregistered and is named by its file Uri.
            return Uri.fromFile(f);
        }
	}

	public static File getFileStoreDirectory() throws IOException {
		File dir = new File( Environment.getExternalStorageDirectory() , "LayerPaint" );
		ensureDirExist(dir);
		return dir;
	}

	public static void ensureDirExist(File dir) throws IOException {
		if (!dir.exists()) {
			// mkdir makes only the last level, so the parent must exist; getTmpStoreDirectory
			// creates LayerPaint first for this reason.
			if (!dir.mkdir())
				throw new IOException();
		}
	}

	private void scanMedia(final String targetPath) {
		// Connects, requests the scan once connected, and disconnects when the scan reports
		// completion.
		final class Scanner implements MediaScannerConnection.MediaScannerConnectionClient {

			private final MediaScannerConnection connector;

			Scanner(Context context) {
				connector = new MediaScannerConnection(context, this);
				connector.connect();
			}

			public void onMediaScannerConnected() {
				connector.scanFile(targetPath, "image/*");
			}

			public void onScanCompleted(String path, Uri uri) {
				connector.disconnect();
			}
		}

		new Scanner(m_ctx);
	}

	private static File getTmpStoreDirectory() throws IOException {
		File appDir = getFileStoreDirectory();
		File dir = new File(appDir, "tmp");
		ensureDirExist(dir);
		return dir;
	}
	
	public Uri saveAsPngToTmp(boolean transparent) throws FileNotFoundException, IOException {
		File dir = getTmpStoreDirectory();
        File f = new File(dir, "temp.png"); 
		// Each call reuses the name temp.png; deleting first lets createNewFile make a fresh file.
		if (f.exists()) {
			f.delete();
		}
		saveAsPngWithoutRegisterMIME(f, transparent);
        return registerMIMEType(f, "image/png");
	}
	
	public Uri saveAsPsdToTmp() throws FileNotFoundException, IOException {
		File dir = getTmpStoreDirectory();
        File f = new File(dir, "temp.psd"); 
		if (f.exists()) {
			f.delete();
		}
		savePsd(f.getAbsolutePath());
        // Unlike the PNG temp, the PSD is not registered in the media store and is named by its
        // file Uri.
        return Uri.fromFile(f);
	}

	public boolean saveAsNewPsd() throws IOException {
		String baseName = createFileBaseName();
		File dir = getFileStoreDirectory();
        File file = new File(dir, baseName + ".psd");
        
        // Creation is handed to MangaView with a new timestamped path.
        return getMangaView().savePsdAs(file.getAbsolutePath());
	}

	public void savePsd(String path) throws IOException {
        File dir = getFileStoreDirectory();
        File tmp = new File(dir, "tmp_save.psd");
        // The native writer fills a scratch file in the store directory, and the file is renamed
        // onto path only after that call returns. Every save shares this scratch name. No scratch
        // file, or a failed rename, is an error.
        getNative().onSavePSD(tmp.getAbsolutePath());
        if (!tmp.renameTo(new File(path)))
            throw new IOException();
    }
    
    public void saveTmpBuffer() throws IOException {
        // Auto-save writes to tmp/auto_saved.psd through the scratch file in savePsd.
        File tmp = getAutoSavedFile();
        savePsd(tmp.getAbsolutePath());
    }
    public static File getAutoSavedFile() throws IOException {
        File dir = getTmpStoreDirectory();
        return new File(dir, "auto_saved.psd");
    }
}
