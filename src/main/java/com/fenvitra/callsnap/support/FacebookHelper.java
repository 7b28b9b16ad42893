/*
 * Drives posting a link to the signed-in user's Facebook feed from one activity. The host activity
 * must forward its lifecycle calls and onActivityResult, which pass through to the SDK's
 * UiLifecycleHelper, and must call onCreate before performShare, because onCreate finds the login
 * button. performShare either posts at once through performShare2 or records a pending
 * POST_ON_FEED and starts login or a permission request. The pending action is resumed by the
 * login button's user-info callback or by a token-update session event. It is kept in the saved
 * instance state so it survives activity recreation.
 */
package com.fenvitra.callsnap.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered on the login button in onCreate, so the button reports each fetched user, or null, to
 * onUserInfoFetched.
 */
public class FacebookHelper implements LoginButton.UserInfoChangedCallback {
	Activity mAct;
	MyApplication mApp;
	LoginButton mLoginButton;
	UiLifecycleHelper mUIHelper;
	
	/**
	 * Every permission listed here must be granted before performShare2 posts; it is checked with
	 * isSubsetOf.
	 */
	static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	static final Boolean LOG = MyApplication.LOG;
	/**
	 * While false, the signature-hash logging block in onCreate never runs.
	 */
	static final Boolean SHOW_HASHKEY = false;
	static final String TAG = "CallSnap-Facebook";
	
	static final String PICTURE = "http://app.example/logo.png";
	
	enum PendingAction {
        NONE,
        POST_ON_FEED
    }
	
	/**
	 * Set to POST_ON_FEED while waiting for login or permission. It is reset to NONE when the post
	 * completes or when authorization is cancelled.
	 */
	PendingAction mPendingAction = PendingAction.NONE;
	/**
	 * link to post
	 */
    String mShareLink;
    
    boolean mIsPendingPublishReauthorization;
	
	/**
	 * Constructor
	 * @param act
	 */
	public FacebookHelper(Activity act) {
		mAct = act;
		mApp = (MyApplication) mAct.getApplicationContext();
		// mCallback is declared further down, but field initializers run before the constructor
		// body, so it is already assigned here.
		mUIHelper = new UiLifecycleHelper(act, mCallback);
	}
	
    String getPendingActionBundleKey() {
        // The same key is used to write the action in onSaveInstanceState and to read it back in
        // onCreate.
        return mAct.getPackageName() + ":PendingAction";
    }
    
	/**
	 * Act on the pending action once we have a user.
	 */
	void handlePendingAction() {
        // mUser is only set by onUserInfoFetched; without a user the pending action is kept, so a
        // later user fetch can still complete it.
        if (mUser != null) {
        	if (LOG) mApp.log("Facebook:: Pending action was " + mPendingAction.toString());
            if (mPendingAction == PendingAction.POST_ON_FEED) {
                // Cleared before the call because performShare2 sets it back to POST_ON_FEED if
                // permissions are still missing.
                mPendingAction = PendingAction.NONE;
                performShare2();
            }
        } else {
        	if (LOG) mApp.log("Facebook: Pending action ignored for now...we don't have a user.");
        }
    }
     
	boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }
	
	/**
	 * An empty subset yields true. For example, subset [publish_actions] against superset [email]
	 * returns false at the first element.
	 */
	boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needed so the SDK can finish login and permission requests that return a result to the
        // activity.
        mUIHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    
    @SuppressLint("NewApi") 
	public void onCreate(Bundle savedInstanceState) {
        // The activity's layout with login_button must already be set; performShare later clicks
        // this button.
        mLoginButton = (LoginButton) mAct.findViewById(R.id.login_button);
        mLoginButton.setUserInfoChangedCallback(this);
		
        mUIHelper.onCreate(savedInstanceState);
     	if (savedInstanceState != null) {
            String name = savedInstanceState.getString(getPendingActionBundleKey());
            // Expects the name written by onSaveInstanceState. An absent key gives null, which
            // valueOf does not accept.
            mPendingAction = PendingAction.valueOf(name);
        }
     	
     	// hash key: invoking activity will need this
    	if (SHOW_HASHKEY) {
    		try {
                PackageInfo info = mAct.getPackageManager().getPackageInfo(
                                mAct.getPackageName(), 
                                PackageManager.GET_SIGNATURES);
                // For each signing certificate, its SHA digest is Base64-encoded and written to
                // the verbose log.
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.v(TAG, Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
    	}
     	
      	
    }
	
    public void onDestroy() {
        mUIHelper.onDestroy();
    }
    
    public void onPause() {
        mUIHelper.onPause();
    }
    
    public void onResume() {
        mUIHelper.onResume();
        if (LOG) mApp.log("Facebook.onResume()");
    }
    
    
    public void onSaveInstanceState(Bundle outState) {
        mUIHelper.onSaveInstanceState(outState);
 
        // Stored by enum name so onCreate can rebuild it with valueOf.
        outState.putString(getPendingActionBundleKey(), mPendingAction.name());
    }
    
    /**
     * Called when the session state changes.
     */
    void onSessionStateChange(Session session, SessionState state, Exception exception) {
       // Only a cancellation or authorization failure during a pending share shows the dialog and
       // drops the share; other exceptions take neither branch.
       if (mPendingAction != PendingAction.NONE &&
                (exception instanceof FacebookOperationCanceledException ||
                exception instanceof FacebookAuthorizationException)) {
                new AlertDialog.Builder(mAct)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.permission_not_granted)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            mPendingAction = PendingAction.NONE;
            
            if (LOG) mApp.log("Facebook.onSessionStateChanged(): cleared pending action state");
            
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            handlePendingAction();
        }
       
    }
 
    Session.StatusCallback mCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
        	onSessionStateChange(session, state, exception);
        }
    };

	GraphUser mUser;


	@Override
	/**
	 * User info arrived from the login button (or null if there is no user);
	 * remember it and act on any pending action.
	 */
	public void onUserInfoFetched(GraphUser user) {
		if (LOG) mApp.log("Facebook.onUserInfoFetched(" + 
				(user == null ? "NO USER" : user.getLastName()) + 
				"): " + mPendingAction.toString());
		
		// A null user clears mUser, so later pending actions wait for the next fetch.
		mUser  = user;
		handlePendingAction();
	}


	public void performShare(String link) {
		mPendingAction = PendingAction.NONE;

		Session session = Session.getActiveSession();
		if (session == null) {
			mApp.err("Can't get active facebook session");
			return;
		}
	    // With no open session, the link is stored and the login button is clicked
	    // programmatically; the post continues from onUserInfoFetched after login.
	    if (!session.isOpened()) { 
	    	if (mPendingAction == PendingAction.NONE) {
	    		if (LOG) mApp.log("Facebook: session not yet open: invoking login button link");
	    		mShareLink = link;
	    	 	mPendingAction = PendingAction.POST_ON_FEED;
	    		mLoginButton.performClick();
	    	} else {
	    		if (LOG) mApp.log("Facebook: session not yet open: already called login button link");
	    	}
	    } else {
	    	if (mPendingAction == PendingAction.NONE) {
	    		if (hasPublishPermission()) {
	    			if (LOG) mApp.log("Facebook: session opened: initiating next step.");
	    			performShare2();
	    		} else {
	    			mPendingAction = PendingAction.POST_ON_FEED;
	    			if (LOG) mApp.log("Facebook: session opened: requesting permissions.");
	    			// When the permission is granted, the OPENED_TOKEN_UPDATED state event reaches
	    			// handlePendingAction and finishes the share.
	    			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mAct, PERMISSIONS));
	    		}
	    	} else {
	    		if (LOG) mApp.log("Facebook: Already have a Facebook REQUEST pending");
	    	}
	    }
	    
	}
	
	/**
	 * Posts the share link to the user's feed. Requests publish permissions
	 * first if the session doesn't have them yet.
	 */
	public boolean performShare2() {
		Session session = Session.getActiveSession();
		if (session == null) {
			mApp.err("Facebook: Can't get active facebook session");
			return false;
		}
		
        List<String> permissions = session.getPermissions();
        // For example, if the session holds only [public_profile], publish permission is requested
        // and false is returned. The post is retried from the state callback.
        if (!isSubsetOf(PERMISSIONS, permissions)) {
        	if (LOG) mApp.err("Facebook: No permission for facebook sharing.");
        	mPendingAction = PendingAction.POST_ON_FEED;
            mIsPendingPublishReauthorization = true;
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mAct, PERMISSIONS);
            session.requestNewPublishPermissions(newPermissionsRequest);
            return false;
        }
        
        
        // here we have all permissions and the session is good.  We can
        // directly do the post.
        
        
        if (LOG) mApp.log("Facebook: sharing...");
        
        // These bundle entries become the fields of the feed post; the link comes from mShareLink,
        // set earlier by performShare.
        Bundle params = new Bundle();
		String name = mAct.getString(R.string.share_title);
		String description = mAct.getString(R.string.share_text_long);
		String caption = mAct.getString(R.string.share_caption);
		
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", mShareLink);
		params.putString("picture", PICTURE);
		
	    
	    Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getGraphObject() != null) {
		    		JSONObject json = response.getGraphObject().getInnerJSONObject();
		        	try {
		            	// The returned id is read only so a malformed response gets logged; its
		            	// value is not used.
		            	json.getString("id");
		            } catch (JSONException e) {
		            	mApp.err("Facebook.JSON error " + e.getMessage());
		            }
				}
	            FacebookRequestError error = response.getError();
	            if (error != null) {
	                mApp.err(error.getErrorMessage());
	            } else {
	            	if (LOG) mApp.log("Facebook: sharing successful" );
	                Toast.makeText(mApp, R.string.share_facebook_complete, Toast.LENGTH_LONG).show();
	            }
	            
	            // Cleared after both success and error, so a failed post is not retried
	            // automatically.
	            mShareLink = null;
	            mPendingAction = PendingAction.NONE;
	        }
	    };
	 
	    // Create a new request for an HTTP POST with the
	    // facebook session and request object.
	    Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);
	 
	    // Create a new RequestAsyncTask and execute the request. This
	    // starts the request asynchronously.
	    RequestAsyncTask task = new RequestAsyncTask(request);
	    task.execute();
		
		
		// True means the request was started, not that the post succeeded; the outcome is reported
		// only in the callback.
		return true;
	}

	
}
