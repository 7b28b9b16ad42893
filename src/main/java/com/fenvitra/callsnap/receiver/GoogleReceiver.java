/*
 * Shows a branded toast for any broadcast that has an action, and logs the action. It then looks
 * at the "referrer" string extra. Only when that extra contains both "appcow" and "gallery" does
 * it show a second toast and rebuild the stock files through the application's FileHelper. Each
 * onReceive call sets the fields it uses, so nothing carries over between broadcasts.
 */
package com.fenvitra.callsnap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.database.DatabaseManager;

public class GoogleReceiver  extends BroadcastReceiver {
    /**
     * Reassigned at the start of every onReceive; refillGalleryPaid depends on it being set there
     * first.
     */
    MyApplication mApp;
    protected DatabaseManager mDb;
    
    @Override 
    public void onReceive(Context context, Intent intent) {
        mApp = (MyApplication) context.getApplicationContext();  // ie not necessarily an Activity 
        if (intent == null || intent.getAction() == null) return;

        LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because a toast owns its view; the layout must contain
        // toastimage and toasttext.
        View layout = inflater.inflate(R.layout.toast, null);
        ImageView image = (ImageView)layout.findViewById(R.id.toastimage);
        image.setImageResource(R.drawable.logo);
         
        TextView text = (TextView)layout.findViewById(R.id.toasttext);
        text.setText(R.string.appcow_title1);
        text.setTextColor(Color.parseColor("white"));
        text.setTextSize(18);
         
        // Built from the application context with a custom view, since a receiver has no Activity
        // to attach to.
        Toast toast = new Toast(mApp);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        mApp.log("Googleplay receiver.Intent " + intent.getAction());    
            
        Bundle extras = intent.getExtras();
        String referrerString = null;
    
        if (extras != null) {
            if(extras.getString("referrer") != null){
                // Stays null when the extra is absent, which the check below relies on.
                referrerString = extras.getString("referrer");
                if(referrerString.contains("newsletter")){
                }
            }
            // Both substrings are matched case-sensitively:
            // "utm_source=appcow&utm_content=gallery" passes, while "AppCow gallery" does not.
            if (referrerString != null && referrerString.contains("appcow") && referrerString.contains("gallery")){
                Log.d("Referrer from Googlplay",referrerString);
                mApp.log("Referrer from Googlplay " + referrerString);
                
                LayoutInflater inflater1 = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout1 = inflater1.inflate(R.layout.toast, null);
                ImageView image1 = (ImageView)layout1.findViewById(R.id.toastimage);
                image1.setImageResource(R.drawable.appcow);
                 
                TextView text1 = (TextView)layout1.findViewById(R.id.toasttext);
                text1.setText(R.string.appcow_title2);
                text1.setTextColor(Color.parseColor("red"));
                text1.setTextSize(22);
                 
                Toast toast1 = new Toast(mApp);
                toast1.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast1.setDuration(Toast.LENGTH_LONG);
                toast1.setView(layout1);
                toast1.show();
                
                // Stock and gallery stock files are cleared before initStockFiles2 is called, all
                // through the application's FileHelper.
                mApp.getFileHelper().clearStockFiles();
                mApp.getFileHelper().clearGalleryStockFiles();
                mApp.getFileHelper().initStockFiles2();
                
                refillGalleryPaid();
            }
        }
    }
    
    
  
    /**
     * Clears gallery stock, then stock files, then calls initStockFiles2; its only caller here is
     * onReceive, after mApp is set.
     */
    void refillGalleryPaid() {
        mApp.getFileHelper().clearGalleryStockFiles();
        mApp.getFileHelper().clearStockFiles();
        mApp.getFileHelper().initStockFiles2();
    }
}
