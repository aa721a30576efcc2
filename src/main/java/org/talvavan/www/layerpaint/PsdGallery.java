/*
 * Shows the .psd files in the LayerPaint folder on external storage as a grid of thumbnails,
 * newest first. Tapping one returns its absolute path to the calling activity as the "path" extra
 * with RESULT_OK. Thumbnails come from the native getPSDThumbnail, which fills a pixel buffer that
 * all grid cells share and that is reallocated when a cell's measured size changes. A long press
 * offers delete, which removes the file and rebuilds the adapter so the grid shows the new
 * listing.
 */
package org.talvavan.www.layerpaint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PsdGallery extends Activity {

    private ImageAdapter m_adapter;

    static {
        // Both libraries load once, z first, when the class is initialized, before any call to
        // getPSDThumbnail.
        System.loadLibrary("z");
        System.loadLibrary("layerpaint-jni");
    }

    /**
     * Callers pass a buffer of at least width*height ints and then build an ARGB_8888 bitmap from
     * it; the boolean result is not checked here.
     */
    public native boolean getPSDThumbnail(String path, int[] buf,
            int width, int height);

    /**
     * The adapter's file list is fixed when it is built, so a fresh adapter is the way the grid
     * picks up a changed folder, on creation and after a delete.
     */
    private void resetAdapter(GridView g)
    {
        m_adapter =
            new ImageAdapter(new File(Environment.getExternalStorageDirectory(),
                                      "LayerPaint"),
                             this);
        g.setAdapter(m_adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psd_gallery);

        GridView g = (GridView) findViewById(R.id.psd_grid);
        resetAdapter(g);

        // This is false both when the folder does not exist and when it holds no .psd file.
        if (!m_adapter.fileExists()) {
            LayerPaint.showMessage(this,
                                   getText(R.string.error_dialog_title_label),
                                   getText(R.string.file_not_found_label));
        }

        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                    View v, int position, long id) {

                // getView tags every cell with its File, so this is the file that was tapped.
                File tag = (File) v.getTag();
                Intent result = new Intent();
                result.putExtra("path", tag.getAbsolutePath());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        registerForContextMenu(g);
    }

    public void onCreateContextMenu( ContextMenu menu,
                                     View v,
                                     ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only one entry is added, so onContextItemSelected treats any selection as delete.
        menu.add(R.string.context_menu_delete_label);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info
            = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // targetView is the long-pressed cell, whose tag holds its File.
        final File f = (File) info.targetView.getTag();
        // The result of delete is not checked; the grid is rebuilt either way.
        f.delete();
        resetAdapter((GridView) findViewById(R.id.psd_grid));
        return super.onContextItemSelected(item);
    }

    public class ImageAdapter extends BaseAdapter implements ListAdapter {

        /**
         * With -1 the stored area is -100, which matches no measured area, so the first onMeasure
         * allocates the buffer.
         */
        private int m_thumbnailWidth  = -1;
        private int m_thumbnailHeight = 100;
        private File m_dir;
        private Context m_context;
        private String [] m_files;
        /**
         * One buffer serves every cell of this adapter. Each cell fills it and then copies it into
         * its own bitmap.
         */
        int[] mColors;

        private class ThumbnailImageView extends ImageView {

            private File m_file;

            public void setFile(File f) {
                m_file = f;
                updateThumbnail();
            }

            public ThumbnailImageView(Context context, File f) {
                super(context);
                m_file = f;
                setMinimumHeight(m_thumbnailHeight);
            }

            @Override
            protected void onMeasure( int widthMeasureSpec,
                                      int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // The buffer is replaced when the area changes. For example, a cell measured 120
                // wide needs 120*120 = 14400 ints, so a later width of 150 (22500) forces a new
                // array.
                if (mColors == null ||
                    m_thumbnailWidth * m_thumbnailHeight !=
                    (getMeasuredWidth() * getMeasuredHeight())) {
                    // Height is set from the width, so thumbnails are square.
                    m_thumbnailHeight = getMeasuredWidth();
                    m_thumbnailWidth  = getMeasuredWidth();
                    mColors = new int[m_thumbnailWidth * m_thumbnailHeight];
                }

                updateThumbnail();
            }

            /**
             * Both sizes use the measured width, matching the square buffer sized in onMeasure. A
             * recycled view calls this from setFile with its earlier measurement.
             */
            private void updateThumbnail() {
                getPSDThumbnail(
                    m_file.getAbsolutePath(),
                    mColors,
                    getMeasuredWidth(),
                    getMeasuredWidth());
                setImageBitmap(
                    Bitmap.createBitmap(
                        mColors,
                        getMeasuredWidth(),
                        getMeasuredWidth(),
                        Bitmap.Config.ARGB_8888));
            }
        }

        public ImageAdapter(File dir, Context context) {

            m_dir     = dir;
            m_context = context;
            File [] files = m_dir.listFiles(
                new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".psd")
                            || filename.endsWith(".PSD");
                    }
                });
            // the folder may not exist yet
            if (files == null) {
                files = new File[0];
            }

            Arrays.sort(files, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    // Arguments are reversed for newest first. With f1 at 200 and f2 at 100, 100
                    // compared to 200 is negative, so f1 sorts first.
                    return Long.valueOf(f2.lastModified())
                        .compareTo(f1.lastModified());
                }
            });

            ArrayList<String> strFiles = new ArrayList<String>();
            for (File f : files) {
                strFiles.add(f.getName());
            }

            // An empty list is stored as null; getCount and fileExists both treat null as no
            // files.
            if (strFiles.size() == 0) {
                m_files = null;
            } else {
                m_files = strFiles.toArray(new String[]{""});
            }
        }

        public boolean fileExists() {
            return (m_files != null && m_files.length > 0);
        }

        public int getCount() {
            return (m_files == null) ? 0 : m_files.length;
        }

        public Object getItem(int position) {
            return m_files[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView only ever comes from this adapter, so the cast holds.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                File f = new File(m_dir, m_files[position]);
                ThumbnailImageView v;

                if (convertView == null) {
                    v = new ThumbnailImageView(m_context, f);
                    v.setBackgroundColor(Color.WHITE);
                } else {
                    v = (ThumbnailImageView) convertView;
                    v.setFile(f);
                }
                v.setTag(f);

                return v;
            }
            catch (NullPointerException neOrg) {
                NullPointerException ne = new NullPointerException(
                    "#21: can't open psd: dir="
                        + m_dir.toString()
                        + ", pos="
                        + position
                        + ", fileName="
                        + m_files[position]);
                ne.setStackTrace(neOrg.getStackTrace());
                throw ne;
            }
        }
    }
}
