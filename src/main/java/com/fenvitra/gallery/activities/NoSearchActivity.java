package com.fenvitra.gallery.activities;

import android.app.Activity;

public class NoSearchActivity extends Activity {
    // Disable search UI when onSearchRequested is called.
    @Override
    public boolean onSearchRequested() {
        // Returning false means the search UI is never shown.
        return false;
    }
}
