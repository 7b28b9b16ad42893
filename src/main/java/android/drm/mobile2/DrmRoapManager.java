/*
 * Connects Java callers to the native drm2_jni library for ROAP work: callers hand triggers,
 * content paths or rights queries to native methods, and native code reports back through
 * postCallBackfromNative with a numeric event code. Event 0 asks for an HTTP request, which
 * sendHttpRequest runs on a new worker thread through HttpManager. Messages carrying a
 * DrmHttpEvent reach a handler on the main looper, which passes each one to native
 * ProcessHttpResponse. The other event codes are forwarded to listeners held by the shared
 * OMADRMManager.
 */
package android.drm.mobile2;

import android.net.Proxy;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class DrmRoapManager implements HttpConstants {

	private String TAG = "SISODRM";
	public OMADRMManager omaDrmManager = null;	
	private Thread httpThread = null;	
	
	static {
		// A missing library only prints a warning, so the class still loads; the first native call
		// then fails with UnsatisfiedLinkError.
		try {
			System.loadLibrary("drm2_jni");
		} catch(UnsatisfiedLinkError e) {			
			System.err.println("WARNING: Could not load libdrm2_jni.so");
		}
	}
	
	DrmRoapManager(OMADRMManager drmManager){
		omaDrmManager=drmManager;		
		// roapInit runs once per instance, before any caller can reach the other native methods.
		roapInit();
		}
	
	
	
	/**
	 * Runs on the looper it is given; sendHttpRequest gives the main looper, so
	 * ProcessHttpResponse is called on the main thread, one message at a time.
	 */
	class DataHandler extends Handler {
		DataHandler(Looper looper) { 
			super(looper); 
		}	
		
			public void handleMessage(Message msg) {												
				   
				DrmHttpEvent drmHttp = (DrmHttpEvent)msg.obj;
				ProcessHttpResponse(drmHttp);
			}
		}					
	
	private void sendHttpRequest(HttpConfig config , int type){
		Log.i(TAG, 
			"Url is" + config.pUrl + 
			"\n Method is:" + config.method+ 
			"\n config post data:" +new String( config.postData) +  
			"\nconfig header" + config.pSendHeader);
		System.out.println("Http request rcvd");
		// A new handler is made for each request.
		DataHandler datahandle = new DataHandler(Looper.getMainLooper());	
		// httpThread keeps only the latest thread, so an earlier request still running can no
		// longer be interrupted through this field.
		httpThread = new Thread(new HttpThread(config, datahandle));
		httpThread.start();		
	}
	
	/**
	 * Performs one blocking HTTP exchange off the main thread and reports through the handler it
	 * was given.
	 */
	class HttpThread implements Runnable {
     DataHandler dataHandle = null;
     HttpConfig config ;
	 HttpThread(HttpConfig config , DataHandler datahandle){		 
		this.config = config ;
		dataHandle = datahandle ;
	 }
	
	/**
	 * Entry point for the thread.
	 */
	public void run(){
		Log.i(TAG, "Inside a Thread");
		try{
			boolean isProxySet = false;
			// The system default proxy picks the route: with a null host or port -1 the request
			// goes direct, with null host and port 0; otherwise host and port are passed and
			// isProxySet is true.
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			if(host == null || port == -1){				
				HttpManager.httpConnection(
												null,
												config.trId,
												config.pUrl, 
												config.method, 
												isProxySet, 
												null, 
												0, 
												new String(config.postData),
												config.pSendHeader, 
												0, 0,dataHandle);																				
			}
			else{
				isProxySet = true;
				HttpManager.httpConnection(
							null,
							config.trId,
							config.pUrl, 
							config.method, 
							isProxySet, 
							host, 
							port, 
							new String(config.postData),
							config.pSendHeader, 
							0, 0,dataHandle);				
			}			
		}
		catch(IOException e){
			// A failed request still gets a response, with no HTTP status, so native code ends
			// the transaction instead of waiting for it.
			e.printStackTrace();
			DrmHttpEvent event = new DrmHttpEvent();
			event.trId = config.trId;
			// The handler reads only obj, so the what value of 0 does not affect processing.
			Message.obtain(dataHandle, 0, event).sendToTarget();
		}		
		}
	}
	public native void  ProcessHttpResponse(DrmHttpEvent event);		
	public native void  SubmitUserConsent(long clientid , boolean value , boolean timerlock);
	public native boolean Drm2GoSilentURL(String urlToFetchRo);
	public native boolean Drm2TransactionTracking(boolean value);
	/**
	 * The thread is interrupted only when closeHttpConnection returns true. Drm2DownloadCancel
	 * runs either way and its result alone is returned, so a false from the close step does not
	 * make the cancel fail.
	 */
	public boolean cancelRoapProcess()throws OMADRMException {
		boolean status;	
		status = HttpManager.closeHttpConnection();
		if(status ){
				Log.i(TAG,"Client is closed succesfully.Interrupt the thread");
				if(httpThread != null){
						httpThread.interrupt();
					}
		}else
		{
			Log.i(TAG,"Client is already closed");
		}
		status = Drm2DownloadCancel();
		Log.i(TAG,"Drm2DownloadCancel success: "+status);
		return status;
	}
	private native boolean Drm2DownloadCancel()throws OMADRMException;

	/**
	 * This overload passes the trigger text with its length plus a target file name and size to
	 * DrmStore2Ro; the byte-array overload passes only the raw trigger to DrmStore2RoTrigger.
	 */
	public boolean processRoap(String strRoap, int strRoapSize,String fileName,
			long fileSize) {
		Log.i(TAG, "Inside ProcessRoap");
		Log.i(TAG, "trigger is" + strRoap +"size:"+ strRoapSize );
		return DrmStore2Ro(strRoap,strRoapSize,fileName,fileSize);

	}
	public boolean processRoap(byte[] buf, int size) {
		Log.i(TAG, "Inside ProcessRoap");
		Log.i(TAG, "trigger is" + buf +"size:"+ size );
		return DrmStore2RoTrigger(size,buf);

	}


	public DCFHeaderInfo getDCFHeaderInfo(String dcfFilePath) throws OMADRMException {
		return dcfHeaderInfo(dcfFilePath);

	}

	
public native boolean native_drm_init();

public static final String DRM_RINGTONE_ALERT = "DrmRingtoneExpiry";
public int RTAlarmID = 0;
public int RTAlarmtype = 0;
public String RTFileName;
public int RTAlarmPopup = 0;
public long time = 0;
/**
 * Entry point for native callbacks; dispatch is synchronous, so listener methods run on the thread
 * that made this call.
 */
void postCallBackfromNative(int what, int arg1, int arg2, Object data, long fileSize) {
	   Log.i(TAG,"GOT THE CALLBACK FROM  NATIVE what is:"+what+" arg1:"+arg1);
	   handlenativecallback(what, arg1, arg2, data,fileSize);
   }
/**
 * The type of data depends on what: HttpConfig for 0, Long for 3, a String path for 4, a byte[]
 * chunk with arg1 for 5, an int[] for 7; for 6 and 8 data is not read. A mismatched type throws
 * ClassCastException, and any other code is only logged.
 */
private void handlenativecallback(int what, int arg1, int arg2, Object  data, long fileSize) { 
	   switch (what) {
	   case 0:{ // HTTP session start request
		   Log.i(TAG, "Request rcvd for Http create session");
		   // data must be non-null for code 0, since toString is called before the cast.
		   Log.i(TAG, "Request rcvd for Http create session obj is:"+data.toString());
		   HttpConfig hconf=(HttpConfig)data;	
		   Log.i(TAG, "Call from config obj"+HttpConfig.getHttpSocketTimeout());		
		   sendHttpRequest(hconf,what);
		   break;
	   }
	   case 3: // user consent for registration / RO acquisition
		   Log.i(TAG,"DRM_ROAP_USER_CONSENT_REGIST_OF_ROACQ:"+((Long)data).longValue());
		   // A missing listener is logged, not thrown, and the event is then dropped; the other
		   // cases handle this the same way.
		   if(omaDrmManager.mOnRoapListener!=null){
			   omaDrmManager.mOnRoapListener.onRoapUserConcent((Long)data);	        
		   }
		   else
			   Log.e(TAG,"ROAP LISTENER is NOT SET");
		   break;
	   case 4: // content download started
		   Log.i(TAG,"ODF_START_DOWNLOAD:"+"file path is:"+(String)data+"\nfile size is:"+fileSize);
		   if(omaDrmManager.mOnDownloadListener != null)
			   omaDrmManager.mOnDownloadListener.onStartDownload((String)data ,fileSize);
		   else
			   Log.e(TAG,"mOnDownloadListener is NOT SET");
	       break;
		case 5: // content download progress
				Log.i(TAG, "CO_DOWNLOAD_PROGRESS:");
			
				if(omaDrmManager.mOnDownloadListener != null )
				 omaDrmManager.mOnDownloadListener.onProgressDownload((byte[])data,arg1);	 
				else
					 Log.e(TAG,"mOnDownloadListener is NOT SET");
			Log.i(TAG,"ByteArrayOutputStream: Success");
			break;
		case 6: // content download finished
			Log.i(TAG, "CO_DOWNLOAD_FINISH:");
			if(omaDrmManager.mOnDownloadListener != null)
				omaDrmManager.mOnDownloadListener.onStopDownload(true);
			else
				Log.e(TAG,"mOnDownloadListener is NOT SET");
			break;
			case 7: // ROAP progress: pdu, protocol and status types
				Log.i(TAG, "DRM_ROAP_PROGRESS_NOTIFY ");
				// The array must hold at least three entries, in the order pdu, protocol and
				// status type; a shorter one throws ArrayIndexOutOfBoundsException.
				int[] intData = (int[]) data;
				Log.i(TAG, "DRM_ROAP_PROGRESS_NOTIFY:pduType" + intData[0]);
				Log.i(TAG, "DRM_ROAP_PROGRESS_NOTIFY:protocolType" + intData[1]);
				Log.i(TAG, "DRM_ROAP_PROGRESS_NOTIFY:statusType" + intData[2]);
				if(omaDrmManager.mOnRoapListener!=null){
				    omaDrmManager.mOnRoapListener.onRoapProgress(intData[0],intData[1],intData[2]);	        
				}
				else
					   Log.e(TAG,"ROAP LISTENER is NOT SET");
				break;
			case 8: // ROAP result
				Log.i(TAG, "DRM_ROAP_RESULT_NOTIFY msg.arg2:"
						+ arg2+ "msg.arg1:"+arg1);
				if(omaDrmManager.mOnRoapListener!=null){
				   omaDrmManager.mOnRoapListener.onRoapResult(arg1,arg2);	        
				}
				else
					   Log.e(TAG,"ROAP LISTENER is NOT SET");
				break;
			default:
				Log.i(TAG, "Default case:");
				break;

		}
	}

	private native void roapInit();
	private native boolean DrmStore2RoTrigger(int triggerLen, byte[] trigger);
	private native boolean DrmStore2Ro(String trigger, int triggerLen ,String  fileName  , long fileSize);


private native DCFHeaderInfo dcfHeaderInfo(String dcfUri);	
	

    /**
     * Synchronized on this instance, so only one rights query at a time runs through a given
     * manager; no other method here is synchronized.
     */
    synchronized boolean queryRights(String file,
            OMADRMConstraintsInfo drmConInfo)
            throws OMADRMException,IOException {
        return drm2QueryRights(file, drmConInfo);
    };
    private  native boolean drm2QueryRights(String uri, OMADRMConstraintsInfo contentInfo)
                                                 throws OMADRMException,IOException;

}
