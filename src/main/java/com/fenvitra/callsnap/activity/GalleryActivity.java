/*
 * Shows a grid of fixed stock drawables for the user to pick and send. A tap copies the matching
 * stock JPEG from the stock camera directory to a new gallery file. SendHelper then asks for the
 * number to send to, starting from the phone_number extra of the launching intent, and sends the
 * copy. Unless sending failed, a promise alarm is set for that file and number. Up navigation
 * targets the class in mHomeClass.
 */
package com.fenvitra.callsnap.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.config.ISendListener;
import com.fenvitra.callsnap.support.FileHelper;
import com.fenvitra.callsnap.support.SendHelper;
import com.fenvitra.tipsupport.common.NavigationUtil;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Static, so a SetHome call applies to every later instance until it is changed again; the
     * default is PromisesActivity.
     */
    static Class mHomeClass = PromisesActivity.class;

    public static void SetHome(Class clas) {
        mHomeClass = clas;
    }

    MyApplication mApp;
    String mPhoneNumber;

    ArrayList<String> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mApp = (MyApplication) getApplicationContext();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        View customView = getLayoutInflater().inflate(R.layout.custom_title_gallery, null);
        bar.setCustomView(customView, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // setDisplayOptions replaces every earlier flag, and SHOW_TITLE is not among these, so the
        // custom view shows and the plain title does not.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);

        GridView gridView = (GridView) findViewById(R.id.grid);
        gridView.setAdapter(new ImageAdapter(this));
        gridView.setOnItemClickListener(this);

        mList = FileHelper.getSmsImages(mApp);
    }

    /**
     * Item and id are both the position; each view carries its drawable id in its tag, which
     * onItemClick reads back.
     */
    public class ImageAdapter extends BaseAdapter {
        FileHelper fileHelper = new FileHelper(mApp);
        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            // The grid holds 24 entries, one for each drawable in images.
            return images.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.gallery_image);
            imageView.setAdjustViewBounds(true);
            imageView.setImageResource(images[position]);
            imageView.setTag(images[position]);

            return imageView;
        }

        Integer[] images = { R.drawable.cg_meeting, R.drawable.cg_eating, R.drawable.cg_family,
                R.drawable.cg_working, R.drawable.cg_exercizing, R.drawable.cg_out, R.drawable.cg_cooking,
                R.drawable.cg_studying, R.drawable.cg_driving, R.drawable.cg_watching, R.drawable.cg_stop,
                R.drawable.cg_phone, R.drawable.cg_concert, R.drawable.cg_commuting, R.drawable.cg_date,
                R.drawable.cg_gaming, R.drawable.cg_hegettingready, R.drawable.cg_shegettingready,
                R.drawable.cg_outeat, R.drawable.cg_shopping, R.drawable.cg_sleep, R.drawable.cg_travelling,
                R.drawable.cg_vacation, R.drawable.cg_sightseeing };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        final FileHelper fileHelper = new FileHelper(mApp);
        File root = fileHelper.getStockCameraDir();

        // The tag set in getView is the drawable id. getFileNameToSend maps it to a base name, so
        // a name N gives N.jpg to copy and N-promise as the gallery file prefix.
        int picId = (Integer) v.getTag();
        String stockName = FileHelper.getFileNameToSend(mApp, picId);
        String fileString = root + File.separator + stockName + ".jpg";
        String promiseName = stockName + "-promise";
        Uri uri = Uri.parse(fileString);
        final SendHelper sendHelper = new SendHelper(mApp);

        int imageCounter = mApp.getImageCounter();
        // The target name comes from the promise name and the image counter, so the file that is
        // sent is a copy, separate from the stock original.
        String galleryFile = mApp.getFileHelper().genNextTakenFileGallery(promiseName, imageCounter);
        final File sendFile = new File(galleryFile);
        File srcFile = new File(uri.getPath());
        mApp.getFileHelper().fileCopy(srcFile, sendFile);
        // mPhoneNumber is null when the intent carried no extras, and sendQuery receives it as is.
        sendHelper.sendQuery(this, mPhoneNumber, new SendHelper.SendListener() {
            @Override
            public void send(String phoneNumber) {
                sendHelper.send(GalleryActivity.this, phoneNumber, sendFile, new ISendListener() {
                    @Override
                    public void onSent(SendHelper.Status status) {
                        // Every status except FAILED sets the alarm.
                        if (status != SendHelper.Status.FAILED) {
                            mApp.setPromiseAlarm(GalleryActivity.this, sendFile, phoneNumber);
                        }
                    }
                });
            }

            @Override
            public void sendCancelled() {
                return;
            }
        });

        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // A failure to navigate is logged, and the item still counts as handled.
        if (item.getItemId() == android.R.id.home) {
            try {
                NavigationUtil.navigateUp(this, mHomeClass);
            } catch (Exception ex) {
                MyApplication.Err(ex);
            }

        } else
            res = super.onOptionsItemSelected(item);
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read in onResume, so the number is in place before any tap can reach onItemClick.
            mPhoneNumber = extras.getString("phone_number");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

}
