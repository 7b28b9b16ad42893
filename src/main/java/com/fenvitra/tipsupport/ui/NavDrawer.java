/*
 * The constructor installs an ActionBarDrawerToggle as the drawer listener. initDrawer fills the
 * list with rows that show each NavItem's title and icon, and its click handler closes the drawer
 * and reports the item. The hosting activity must forward onPostCreate, configuration changes and
 * options-item taps to the matching methods here, or the toggle's icon and state fall out of step
 * with the drawer.
 */
package com.fenvitra.tipsupport.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitra.tipsupport.R;

import java.util.List;

/**
 * A navigation drawer on the left side of a DrawerLayout: a list of items, each with an icon and a
 * title, that tells its listener which item was picked and then closes.
 */
public class NavDrawer {

    public static class NavItem {
        final int mItemId;
        final int mOrder;
        final int mIconRes;
        final String mTitle;

        public NavItem(int itemId, int order, int iconRes, String title) {
            mItemId = itemId;
            mOrder = order;
            mIconRes = iconRes;
            mTitle = title;
        }

        public int getItemId() {
            return mItemId;
        }
    }

    public interface NavListener {
        void onItemSelected(NavItem item);
    }

    final Activity mAct;
    final DrawerLayout mLayout;
    final ListView mList;
    final NavListener mListener;
    final ActionBarDrawerToggle mToggle;

    public NavDrawer(Activity act, DrawerLayout layout, ListView list, NavListener listener) {
        mAct = act;
        mLayout = layout;
        mList = list;
        mListener = listener;
        // The toggle uses ic_drawer as the action bar indicator and the two strings as its open
        // and close descriptions.
        mToggle = new ActionBarDrawerToggle(act, layout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        mLayout.setDrawerListener(mToggle);
    }

    public void initDrawer(final List<NavItem> items) {
        mList.setAdapter(new ArrayAdapter<NavItem>(mAct, R.layout.nav_drawer_row, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row layout's root must be a TextView, because the adapter's view is cast to
                // one.
                TextView row = (TextView) super.getView(position, convertView, parent);
                NavItem item = getItem(position);
                row.setText(item.mTitle);
                // The icon resource goes on the left; 0 leaves the other three sides empty.
                row.setCompoundDrawablesWithIntrinsicBounds(item.mIconRes, 0, 0, 0);
                return row;
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer starts closing before the listener runs. The item comes from the same
                // list the adapter shows, so position maps to the row that was tapped.
                mLayout.closeDrawer(GravityCompat.START);
                mListener.onItemSelected(items.get(position));
            }
        });
    }

    public void toggleDrawer() {
        // Whichever state the left drawer is in, this switches to the other one.
        if (mLayout.isDrawerOpen(GravityCompat.START)) {
            mLayout.closeDrawer(GravityCompat.START);
        } else {
            mLayout.openDrawer(GravityCompat.START);
        }
    }

    public void onConfigurationChange(Configuration newConfig) {
        mToggle.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // True when the toggle handled the tap on the action bar home icon; the caller should then
        // stop its own handling.
        return mToggle.onOptionsItemSelected(item);
    }

    public void onPostCreate() {
        // Brings the indicator in line with whether the drawer is open, for example after the
        // activity state has been restored.
        mToggle.syncState();
    }
}
