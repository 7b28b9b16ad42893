/*
 * Gathers diagnostic text and hands it to an email app as a bug report. Send dumps the logcat
 * buffer through getLog, and SendFile reads a text file through getFile. Both put the telephony
 * device id and a divider before the body, then the four-argument Send builds an ACTION_SEND
 * intent and shows it through a chooser. GetDeviceInfo builds a one-line summary of the device and
 * its OS level.
 */
package com.fenvitra.tipsupport.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SendLog {
	static final String TAG = "SendLog";
	
    public static String GetDeviceId(Context cx)
	{
		TelephonyManager tm = (TelephonyManager)cx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	public static String GetDeviceInfo() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("DEVICE=");
		sbuf.append(android.os.Build.DEVICE);
		sbuf.append(", MANUFACTURER=");
		sbuf.append(android.os.Build.MANUFACTURER);
		sbuf.append(", BRAND=");
		sbuf.append(android.os.Build.BRAND);
		sbuf.append(", OS=");
		sbuf.append(Build.VERSION.SDK_INT);
		sbuf.append("\n");
		return sbuf.toString();
	}
	
	/**
	 * Returns the file's lines, each ending in a newline, or an empty string when the file does
	 * not exist. A read error is logged, and whatever was read before it is kept.
	 */
	static String getFile(String filePath) {
		StringBuffer sbuf = new StringBuffer();
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream fis = null;
            BufferedReader reader = null;
            try {
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));
                String str;
                while ((str = reader.readLine()) != null) {
            		sbuf.append(str);
            		sbuf.append("\n");
                }
            } catch (Exception ex) {
            	Log.e(TAG, ex.toString());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {}
				}
			}
        }
        return sbuf.toString();
	}
	
    /**
     * Runs logcat with -d, which prints the current log and exits, and collects its output line by
     * line.
     */
    public static String getLog() {
		Runtime runtime = Runtime.getRuntime();
		StringBuffer sbuf = new StringBuffer();
		Process child = null;
		try {
			String[] args = { "/system/bin/logcat","-d" };
			child = runtime.exec(args);
			int counter = 0;
			DataInputStream in = new DataInputStream(child.getInputStream());
			String str;
			while ((str = in.readLine()) != null) {
				sbuf.append(str);
				sbuf.append("\n");
				counter++;
			}
			in.close();
			// If logcat wrote no lines, its error output is logged instead and the buffer is
			// emptied, so the result is an empty string.
			if (counter == 0) {
				in = new DataInputStream(child.getErrorStream());
				while ((str = in.readLine()) != null) {
					sbuf.append(str);
					sbuf.append("\n");
				}
				in.close();
				Log.e(TAG, sbuf.toString());
				sbuf.setLength(0);
			}
		} catch (Exception e) {
            Log.e(TAG, e.getMessage());
		} finally {
			// destroy also closes the streams left open
			if (child != null) {
				child.destroy();
			}
		}
		return sbuf.toString();
	}
	
	/**
	 * Returns false and opens no email app when getLog comes back empty.
	 */
	public static boolean Send(Activity act, String sendTo) {
		String devId = GetDeviceId(act);
		String body = getLog();
		boolean ret = false;
		if (body.length() > 0) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(devId);
			sbuf.append("\n---------------\n");
			sbuf.append(body);
	        Send(act, sbuf.toString(), "Bug Report from " + devId, sendTo);
	        ret = true;
		}
        return ret;
	}
	
	public static void Send(Activity act, String body, String subject, String sendTo) {		
    	StringBuffer sbuf = new StringBuffer();
    	
    	try {
    		sbuf.append(body);		
	    	
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type steers the chooser toward email clients.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {sendTo});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, sbuf.toString());
            act.startActivity(Intent.createChooser(i, "Select email application."));

    	} catch (Exception ex) {
    		Log.e(TAG, ex.getMessage());
    		Toast toast = Toast.makeText(act, ex.getMessage(), Toast.LENGTH_LONG);
    		toast.show();
    	}
	}
    
    /**
     * Unlike Send(Activity, String), this sends even when the file is empty or missing, giving a
     * body with only the device id and the divider.
     */
    public static void SendFile(Activity act, String filePath, String sendTo) {
    	String body = getFile(filePath);
    	String devId = GetDeviceId(act);
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(devId);
        sbuf.append("\n---------------\n");
        sbuf.append(body);
        Send(act, sbuf.toString(), "Bug Report from " + devId, sendTo);
    }
}
