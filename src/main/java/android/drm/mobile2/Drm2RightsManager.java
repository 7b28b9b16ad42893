/*
 * Wraps a native OMA DRM engine for registering files and rights objects, converting .dm files to
 * .dcf, decrypting content, reading protected files through handles, and ringtone expiry alarms.
 * Most methods pass their arguments straight to a private native method and return its result
 * unchanged. The rights and content wrappers are synchronized on this instance, so those native
 * calls run one at a time. The ringtone methods pair a native registration with AlarmManager: the
 * native side fills a Drm2RingToneInfo with an alarm id and an expiry time in seconds, and
 * setRTAlarm schedules a wake-up broadcast carrying that id. File access starts with openDrmFile,
 * then uses the returned handle for read, seek and tell, and ends with closeDrmFile.
 */
package android.drm.mobile2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class Drm2RightsManager implements DRMConstants {
    
    private static final String TAG = "Drm2RightsManager";
    /**
     * Action of the broadcast that setRTAlarm schedules and deleteRTAlarm cancels; a receiver must
     * listen for this exact action to get the alarm.
     */
    public static final String DRM_RINGTONE_ALERT   = "DrmRingtoneExpiry";

    /**
     * Manager handed in at construction. The constructor is package-private, so only code in this
     * package can create instances.
     */
    private OMADRMManager drmManager = null;
    
    Drm2RightsManager(OMADRMManager manager) {
        drmManager = manager;
    }
    
    // Checks the drm file and imports it
    synchronized boolean addDrmFile(String fileName) throws OMADRMException,IOException{ 
    	return Drm2RegisterFile(fileName);   	     	
    }
    
    synchronized boolean deleteDrmFile(String fileName, boolean removeRights) throws OMADRMException, IOException {
        return Drm2UnRegisterFile(fileName, removeRights);
    }
    
    
    /**
     * Returns one of four results. A .dm file that converts gives the new .dcf path. A failed
     * conversion gives null. A path ending in .dcf comes back unchanged. Any other ending gives
     * null. For example, "/a/b.dm" becomes "/a/b.dcf", which the native converter writes.
     */
    synchronized String convertDM2DCF(String filePath) throws OMADRMException, IOException {
    	
        String fileName = null;
        if (filePath.endsWith(".dm")) {
        	// Only the trailing ".dm" is swapped, so a directory name holding ".dm" stays as it is.
        	fileName = filePath.substring(0, filePath.length() - 3) + ".dcf";
        	if(!Drm2ConvertDM2DCF(filePath,fileName)){
        		Log.i(TAG,"Drm2ConvertDM2DCF failed so retun null");
        		return null;
        	}else{
        		return fileName;
        	}
        	
        }else if(filePath.endsWith(".dcf")){
        	Log.i(TAG,"it is a DM File no need to call Drm2ConvertDM2DCF ");
        	return filePath;
        }
        
        // Reached only when the path ends in neither extension, so fileName is still null here.
        return fileName;
    }

    
    /**
     * A null roData prints first and then throws NullPointerException at roData.length.
     */
    synchronized String installDrmRights(byte[] roData) throws OMADRMException, IOException {
    	System.out.println(" installDrmRights called with data : : "+ roData);
        // The native side gets the length apart from the array, so the whole array is taken as the
        // rights object.
        return Drm2RegisterRO(roData.length, roData);
    }


    
    synchronized int consumeDrmRights(String filePath, int permission) throws OMADRMException, IOException {
    	System.out.println(" consumeDrmRights called with data : : "+ filePath);
        return Drm2ConsumeRights(filePath, permission);
    }
    
    synchronized byte[] getDecryptedContent(String filePath, int permission) throws OMADRMException, IOException {
    	// File.length() is 0 when the path does not exist, so the native call then receives a zero
    	// length. readLen is always passed as 0.
    	File file = new File(filePath);
    	System.out.println(" getDecryptedContent called with file : : "+filePath +"-- Length -- " + file.length());
    	long readLen =0;
        return Drm2DecryptContent(filePath, permission, file.length(),readLen);
    }
    
    synchronized void queryRights(String filePath) throws OMADRMException, IOException {
         drm2QueryRights(filePath);
    }
    
    synchronized String getRightsIssuer(String filePath) throws OMADRMException, IOException{
    	return Drm2GetNthRightUrlOfDcf(filePath);
    }
    synchronized String getMimeType(String filePath) throws OMADRMException, IOException{
    	return Drm2GetMimeType(filePath);
    }
    
    synchronized String getMetaData(String filePath,int tagValue) throws OMADRMException, IOException{
    	return Drm2GetMetaData(filePath,tagValue);
    }
    
    
    /**
     * Not synchronized, unlike the wrappers above, so it can run while another thread is inside
     * one of them.
     */
    boolean	setTransferTracking(boolean tracking){
    	return 	Drm2SetTransactionTracking(tracking);
    }

	// RingTones APIs
	/**
	 * Sets the file in input as a ringtone and schedules an alarm for the
	 * expiry of its rights.
	 * 
	 * @return boolean true if it is ringtone, false if it is not a ringtone and
	 *         thereby could not be set as ringtone
	 */
	public boolean setFileAsRingTone(Context appContext, String fileName) throws OMADRMException {
		boolean ret ;
		log("setFileAsRingTone : in: filePath :" + fileName);
		// check whether it is Ring tone
		ret = canSetAsRingTone(fileName);
		log("canSetAsRingTone :result :" + ret);
		if (ret) {
			// A fresh info object is filled in by the native registration. Its alarm id and time
			// then drive setRTAlarm.
			Drm2RingToneInfo ringToneInfo = new Drm2RingToneInfo();
			// Register the ringtone; this fills in the alarm id to use.
			ret = drm2RegisterSetAs(fileName, ringToneInfo);
			log("drm2RegisterSetAs :result :" + ret);
			if (ret) {
				// Set Alarm using regular android API calls
				setRTAlarm(appContext, ringToneInfo);
			} else {
				log("drm2RegisterSetAs fail!! :" + ret);
			}
		}
		log("setFileAsRingTone : out: result :" + ret);
		return ret;
	}

	/**
	 * Removes the file as a ringtone and cancels its expiry alarm.
	 * 
	 * @return boolean true if it is ringtone, false if it is not a ringtone and
	 *         thereby could not be removed as ringtone
	 */
	public boolean removeFileAsRingTone(Context appContext, String fileName) {
		boolean ret;
		log("removeFileAsRingTone : in: filePath :" + fileName);
		Drm2RingToneInfo ringToneInfo = new Drm2RingToneInfo();
		// The native unregister fills in the alarm id, which deleteRTAlarm needs to rebuild the
		// matching PendingIntent.
		ret = drm2UnRegisterSetAs(fileName, ringToneInfo);
		if (ret) {
			deleteRTAlarm(appContext, ringToneInfo);
		} else {
			log("drm2UnRegisterSetAs : result :" + ret);
		}
		log("removeFileAsRingTone : out: result :" + ret);
		return ret;
	}

	/**
	 * Called from the intent receiver when the alarm goes off. Returns 0 when
	 * the next alarm was scheduled, else 1 so the caller can show a popup.
	 */
	public int getRTAlarmInfo(Context appContext) {
		log("getRTAlarmInfo : in ");
		int ret;
		Drm2RingToneInfo ringToneInfo = new Drm2RingToneInfo();
		// ret stays 0 when the stored alarm info cannot be read, so a failed lookup returns the
		// same value as a rescheduled alarm.
		ret = 0;
		// Retrieving the data saved earlier.
		boolean result = drm2GetAlarmInfo(ringToneInfo);
		log("drm2GetAlarmInfo : result :" + result +  "ringToneInfo.time :" + ringToneInfo.time );
		if (result) {
			// Updating the alarm data and save it back.
			result = drm2UpdateAlarm(ringToneInfo.rtAlarmID, ringToneInfo);
			log("drm2UpdateAlarm : result :" + result +
					" Alaram Popup :" + ringToneInfo.rtAlarmPopup + " ringToneInfo.time :" + ringToneInfo.time);
			
			// Case trace: if the update succeeded and the popup flag is 0, the alarm is
			// rescheduled and 0 is returned. If the update failed or the flag is nonzero, 1 is
			// returned.
			if (result && ringToneInfo.rtAlarmPopup == 0) {
				// Requesting next alaram getting scheduled
				setRTAlarm(appContext, ringToneInfo);
			} else {
				// Calling application will post the popup box.
				ret = 1;
			}
		} else {
			log("drm2GetAlarmInfo : result :" + result);
		}

		return ret;
	}

	private void setRTAlarm(Context appContext, Drm2RingToneInfo ringToneInfo) {
		log("setRTAlarm : in ");
		Intent intent = new Intent(DRM_RINGTONE_ALERT);
		intent.putExtra("ALARM_ID", ringToneInfo.rtAlarmID);

		// The alarm id is the request code, so each ringtone gets its own PendingIntent. The same
		// action and id in deleteRTAlarm yield a matching one to cancel.
		PendingIntent sender = PendingIntent.getBroadcast(appContext, ringToneInfo.rtAlarmID, intent, 0);

		log("this is verification by Tester ===========================");

		Calendar c = Calendar.getInstance();
		
		c.setTimeInMillis(System.currentTimeMillis());
		Log.i(TAG, "YEAR :" + c.get(Calendar.YEAR));
		Log.i(TAG, "Month :" + c.get(Calendar.MONTH));
		Log.i(TAG, "DAY_OF_MONTH :" + c.get(Calendar.DAY_OF_MONTH));
		Log.i(TAG, "HOUR_OF_DAY :" + c.get(Calendar.HOUR_OF_DAY));
		Log.i(TAG, "MINUTE :" + c.get(Calendar.MINUTE));
		
		long mobileTime = c.getTimeInMillis();
		
		Log.i(TAG, "JAVA SIDE PRESENT TIME in Millis :" + mobileTime);
		
		//------------------ time from DRM Engine -----------------
		long drmEngineExpiryTime = ringToneInfo.time * 1000L;	//time returned is in seconds that's why we multiply by 1000.
		// Worked number: a time of 90 seconds gives 90000 ms. The 1000L factor keeps the product
		// in long arithmetic.
		Log.i(TAG, "DRM Engine Milli seconds :" + drmEngineExpiryTime);
		
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(drmEngineExpiryTime);
		Log.i(TAG, "YEAR :" + c1.get(Calendar.YEAR));
		Log.i(TAG, "Month :" + c1.get(Calendar.MONTH));
		Log.i(TAG, "DAY_OF_MONTH :" + c1.get(Calendar.DAY_OF_MONTH));
		Log.i(TAG, "HOUR_OF_DAY :" + c1.get(Calendar.HOUR_OF_DAY));
		Log.i(TAG, "MINUTE :" + c1.get(Calendar.MINUTE));

		// Copy the expiry date and time onto the current calendar.
		c.set(c1.YEAR , c1.get(Calendar.YEAR));
		// Fields are copied from year down to second. The millisecond field of c still holds the
		// current time, so the alarm lands within the expiry second rather than exactly on it.
		// c1.MONTH is the static Calendar.MONTH constant.
		c.set(c1.MONTH , c1.get(Calendar.MONTH));
		c.set(c1.DAY_OF_MONTH , c1.get(Calendar.DAY_OF_MONTH));
		c.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE,   c1.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, c1.get(Calendar.SECOND));
		
		log("this is verification by Tester ===========================");
		log("SetRTAlarm: Setting alarm finnaly time = " + ringToneInfo.time);
		
		AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at this wall-clock time. If the time has already passed, the
		// broadcast fires at once.
		am.set(AlarmManager.RTC_WAKEUP , c.getTimeInMillis(), sender);
		log("SetRTAlarm: Setting alarm All done");
		return;

	}

	/**
	 * Rebuilds the intent and request code that setRTAlarm used. Extras take no part in intent
	 * matching, so the action and the alarm id decide which alarm is cancelled.
	 */
	public void deleteRTAlarm(Context appContext, Drm2RingToneInfo ringToneInfo) {
		log("deleteRTAlarm : in ");
		Intent intent = new Intent(DRM_RINGTONE_ALERT);
		intent.putExtra("ALARM_ID", ringToneInfo.rtAlarmID);

		PendingIntent sender = PendingIntent.getBroadcast(appContext, ringToneInfo.rtAlarmID, intent, 0);

		AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		log("deleteRTAlarm : out ");
	}

	/**
	 * Called from the application that registered the alarm. Updates the
	 * stored alarm data and reschedules the alarm; returns 0 when rescheduled,
	 * else 1.
	 */
	public int updateRTAlarm(Context appContext, int alarmID) {
		log("updateRTAlarm : in : alarmID " + alarmID);
		Drm2RingToneInfo ringToneInfo = new Drm2RingToneInfo();
		// Starts at 1, so a failed update or a nonzero popup flag returns 1 without scheduling.
		int ret = 1;
		boolean result = drm2UpdateAlarm(alarmID, ringToneInfo);
		log("drm2UpdateAlarm : result :" + result +
				" Alaram Popup :" + ringToneInfo.rtAlarmPopup);
		
		if((result)&&(ringToneInfo.rtAlarmPopup == 0)){
			ret = 0;
			setRTAlarm(appContext, ringToneInfo);
		}
		return ret;
	}
	
	/**
	 * The returned native handle is what read, seek, tell and close take. These handle methods are
	 * not synchronized.
	 */
	public long openDrmFile(String filePath, String mode) throws OMADRMException, IOException{
    	long fhandle = drm2OpenFile(filePath,mode);
		
		log("openDrmFile : out : fhandle " + fhandle);
		
		return fhandle;
    }
    
    /**
     * Asks for at most buflen bytes into buffer and returns the count the native side reports.
     */
    public long readDrmFile(long fhandle, byte[] buffer, long buflen) throws OMADRMException, IOException{
		long readsize = drm2ReadFile(fhandle, buffer, buflen);
		
		log("readDrmFile : out : readsize " + readsize);
    	
    	return readsize;    	
    }
    
    /**
     * The origin is one of DRM_SEEK_SET, DRM_SEEK_CUR or DRM_SEEK_END.
     */
    public boolean seekDrmFile(long fhandle, long position, long origin) throws OMADRMException, IOException{
    	boolean result = drm2SeekFile(fhandle, position, origin);
		
		log("seekDrmFile : out : result " + result);
    	
    	return result;    
    }
    
    public long tellDrmFile(long fhandle) throws OMADRMException, IOException{
		long currfileptr = drm2TellFile(fhandle);
		
		log("tellDrmFile : out : currfileptr " + currfileptr);
    	
    	return currfileptr;    	
    }
    
    public boolean closeDrmFile(long fhandle) throws OMADRMException, IOException{
    	boolean status = drm2CloseFile(fhandle);
    	log("closeDrmFile : out : fhandle " + status);
    	return 	status;
    }
	private void log(String s) {
		Log.i(TAG, s);
	}
	
	/**
	 * Private natives back the wrappers above, and their return values reach callers unchanged.
	 */
	private native boolean Drm2RegisterFile(String filename);
	
	private native byte[] Drm2DecryptContent(String filename, int permission, long fileLength,long readLen); 

	private native boolean Drm2UnRegisterFile(String filename, boolean removeRights);

	private native String Drm2GetMetaData(String filename, int tagValue);
	private native String Drm2GetMimeType(String filename);

	private native String Drm2GetNthRightUrlOfDcf(String filePath);

	private native boolean Drm2SetTransactionTracking(boolean tracking);

	private native boolean Drm2ConvertDM2DCF(String srcFilePath,String dstFilePath);

	private native int Drm2ConsumeRights(String filePath, int permission);

	private native String Drm2RegisterRO(int roLen, byte[] roBuff);
	  
	private native void drm2QueryRights(String path);

	private native boolean drm2SeekFile(long fh, long pos, long origin) throws OMADRMException, IOException;
    private native long drm2TellFile(long fh) throws OMADRMException, IOException;
    private native boolean drm2CloseFile(long fh) throws OMADRMException, IOException;
	
	/**
	 * Public natives are called directly on an instance, outside the synchronized wrappers of this
	 * class.
	 */
	public native boolean drmMoveFile(String srcFilePath, String dstFilePath) throws OMADRMException;
	public native boolean drmCopyFile(String srcFilePath, String dstFilePath) throws OMADRMException;
	public native int Drm2HasValidRight(String path, int permission) throws OMADRMException, IOException;
	public native void getDrmFileInfo(String filename, int[] drmInfo) throws OMADRMException;
	public native boolean Drm2IsConvertedFL(String path) throws OMADRMException, IOException;
	public native boolean Drm2GetBestMergedRO(String path, DrmBestRights rights, int permission)  throws OMADRMException, IOException;
	public native boolean Drm2GetOptionMenu(String src, Drm2Options output, int permission)  throws OMADRMException, IOException;
	public native int Drm2GetPermissionTypeFromDrmFile(String path)  throws OMADRMException, IOException;
	
	/**
	 * These natives read and write the alarm id, the expiry time in seconds and the popup flag in
	 * the passed Drm2RingToneInfo, which the alarm methods above then use.
	 */
	private native boolean drm2RegisterSetAs(String filePath, Drm2RingToneInfo RTInfo);
	private native boolean drm2UnRegisterSetAs(String filePath, Drm2RingToneInfo RTInfo);
	private native boolean drm2GetAlarmInfo(Drm2RingToneInfo RTInfo);
	private native boolean drm2UpdateAlarm(int alarmID, Drm2RingToneInfo RTInfo);
	private native long drm2OpenFile(String path, String mode) throws OMADRMException, IOException;
    private native long drm2ReadFile(long fh, byte[] buf, long buflen) throws OMADRMException, IOException;
    
	public native String drm2GetAllFilePathByCID(String contentID) throws OMADRMException;
	public native boolean canSetAsRingTone(String filePath) throws OMADRMException;
	public native boolean Drm2IsDrmFileByExt(String path) throws OMADRMException, IOException;
	public native boolean setSecureClock(int year, int month, int day, int hour, int minute, int seconds) throws OMADRMException;
	public native boolean drm2UpdateSecureClock(long timezone, long hasTimeLatency) throws OMADRMException;
	public native boolean drm2ClearAllRights() throws OMADRMException;
}
