/*
 * Shows the about screen, titled with the application's package version. On API 11 and above it
 * enables the action bar's up arrow, and it applies the application's formal typeface to the three
 * text views of the about layout. The home item navigates up to MainActivity through
 * NavigationUtil.
 */
package com.fenvitra.callsnap.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.tipsupport.common.NavigationUtil;

public class AboutActivity extends Activity {

    MyApplication mApp;

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (MyApplication) getApplicationContext();

        if (Build.VERSION.SDK_INT >= 11) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.about);

        setTitle();
        Typeface fontFormal = mApp.getFontFormal();
        TextView lead = (TextView) findViewById(R.id.about_lead);
        TextView purpose = (TextView) findViewById(R.id.about_purpose);
        TextView tip = (TextView) findViewById(R.id.about_tip);

        lead.setTypeface(fontFormal);
        purpose.setTypeface(fontFormal);
        tip.setTypeface(fontFormal);
    }

    /**
     * Overloads Activity.setTitle with no arguments, so the window title becomes the string from
     * getPackageVersion.
     */
    void setTitle() {
        setTitle(mApp.getPackageVersion());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate on API 11 and above; every other
        // item gets the default handling.
        if (item.getItemId() == android.R.id.home) {
            return NavigationUtil.navigateUp(this, MainActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

}
