/*
 * onCreate reads the extras, fills mFiles through listPictures, and builds a vertical layout of
 * one text above a grid whose adapter reads mFiles. The font, font size and thumbnail size are
 * stored before newText or the adapter first run, because both read them. Each cell decodes a
 * downsampled thumbnail of its file and shows it above the file's date. A tap hands the file to
 * any viewer app.
 */
package com.fenvitra.gallery.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitra.tipsupport.common.Font;
import com.fenvitra.tipsupport.common.NavigationUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Lists the pictures of the folder that the intent's data names, newest first, read from the
 * folder itself. The extras give the title, the text shown when there are no pictures, the
 * instruction shown for the first "instruction_count" openings, the asset font and size of the
 * texts, and the orientation. Up goes to the class last given to SetHome.
 */
public class ImageGallery extends NoSearchActivity implements AdapterView.OnItemClickListener {

    /**
     * Preferences file that holds how many times the instruction text has been shown, across all
     * launches.
     */
    static final String PREFS = "image_gallery";
    static final String PREF_INSTRUCTION_SHOWN = "instruction_shown";

    /**
     * Static, so a SetHome call changes the up target for every later instance until changed
     * again.
     */
    static Class mHomeClass;

    public static void SetHome(Class clas) {
        mHomeClass = clas;
    }

    File[] mFiles;
    Font mFont;
    int mFontSize;
    int mThumbSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Orientation comes from the extra and falls back to unspecified when the extra is absent.
        setRequestedOrientation(intent.getIntExtra("android.intent.extra.screenOrientation",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        if (intent.getStringExtra("title") != null)
            setTitle(intent.getStringExtra("title"));
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        // The font and size must be set before newText is first called below, otherwise the top
        // text would keep the default look.
        if (intent.getStringExtra("alt_font") != null)
            mFont = new Font(this, intent.getStringExtra("alt_font"));
        mFontSize = intent.getIntExtra("alt_font_size", 0);
        // 120 dp in pixels, for example 240 at density 2. It is used both as the grid column width
        // and as the target size for thumbnail sampling.
        mThumbSize = (int) (120 * getResources().getDisplayMetrics().density);
        // An intent without data gives a null folder, which yields an empty array and so the empty
        // text.
        mFiles = listPictures(intent.getData() != null ? new File(intent.getData().getPath()) : null);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = newText();
        // The empty text takes priority. The instruction is counted only when there are pictures
        // to show it over. The default of Integer.MAX_VALUE means it is shown on every opening.
        if (mFiles.length == 0)
            text.setText(intent.getStringExtra("empty_text"));
        else if (countInstruction(intent.getIntExtra("instruction_count", Integer.MAX_VALUE)))
            text.setText(intent.getStringExtra("instruction_text"));
        else
            text.setVisibility(View.GONE);
        root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(mThumbSize);
        grid.setAdapter(new PictureAdapter());
        grid.setOnItemClickListener(this);
        // A height of 0 with weight 1 lets the grid fill all the space the text leaves.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /** The folder's pictures, newest first; none when the folder can't be read. */
    static File[] listPictures(File dir) {
        // Only regular files whose lower-cased names end in .jpeg, .jpg or .png are kept.
        // listFiles gives null when dir is not a readable folder.
        File[] files = dir == null ? null : dir.listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File f) {
                String name = f.getName().toLowerCase();
                return f.isFile() && (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png"));
            }
        });
        if (files == null)
            return new File[0];
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared before a, so the sort is by descending modification time, newest
                // first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return files;
    }

    /** True, and counted, while the instruction has been shown fewer than max times. */
    boolean countInstruction(int max) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        int shown = prefs.getInt(PREF_INSTRUCTION_SHOWN, 0);
        if (shown >= max)
            return false;
        // The count is stored at once with commit, so the next opening sees the new value.
        prefs.edit().putInt(PREF_INSTRUCTION_SHOWN, shown + 1).commit();
        return true;
    }

    TextView newText() {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        if (mFont != null)
            mFont.setFont(tv);
        if (mFontSize > 0)
            tv.setTextSize(mFontSize);
        return tv;
    }

    Bitmap thumbnail(File f) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), opts);
        opts.inJustDecodeBounds = false;
        // The first decode reads only the size. For a 4000x3000 picture with mThumbSize 240, 4000
        // / 240 = 16, so the bitmap is decoded at about 250x187. Math.max keeps the factor at
        // least 1 for small or unreadable files.
        opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / mThumbSize);
        return BitmapFactory.decodeFile(f.getPath(), opts);
    }

    class PictureAdapter extends BaseAdapter {
        public int getCount() {
            return mFiles.length;
        }

        public Object getItem(int position) {
            return mFiles[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused when it is a TextView; otherwise a new styled text is
            // made.
            TextView item = convertView instanceof TextView ? (TextView) convertView : newText();
            File f = mFiles[position];
            item.setText(DateFormat.getDateFormat(ImageGallery.this).format(new Date(f.lastModified())));
            Bitmap bm = thumbnail(f);
            item.setCompoundDrawablesWithIntrinsicBounds(null,
                    bm != null ? new BitmapDrawable(getResources(), bm) : null, null, null);
            return item;
        }
    }

    /** Opens the tapped picture in the device's picture viewer. */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mFiles[position]), "image/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // no picture viewer on this device
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When SetHome has given a class, up navigation goes to it; otherwise the activity
            // just closes.
            if (mHomeClass != null)
                return NavigationUtil.navigateUp(this, mHomeClass);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
