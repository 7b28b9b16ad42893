/*
 * Handles sign-in, sign-out and image upload for two social providers through the socialauth
 * adapter, with one SocialData entry per provider that holds its adapter, cached login state,
 * pending listener and pending upload. Each operation stores a listener on the entry and starts
 * authorization. ResponseListener.onComplete then acts on the listener's type: it marks the entry
 * signed in, finishes a sign-out, or asks for a message and runs UploaderTask. Login state is
 * written to the app database. For voice input, the host activity must forward onActivityResult
 * here, and mCurRequest carries the entry between queryMessage and that call.
 */
package com.fenvitra.callsnap.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class SocialHelper {

	static final String TAG = "CallSnap.SocialHelper";
	static final Boolean LOG = MyApplication.LOG;

	/**
	 * Request code passed to startActivityForResult for speech recognition; onActivityResult
	 * handles a result only when this code matches.
	 */
	final static int REQUEST_OK_VOICE = 5;

	// base interface for sign-in, sign-out and upload callbacks
	interface SocialListener {
        public void onError();
	}
	
	public interface SocialSignInListener extends SocialListener {
		void onSignedIn(SocialData item);
	}

	public interface SocialSignOutListener extends SocialListener {
		void onSignedOut(SocialData item);
	}

	public interface SocialUpLoadListener extends SocialListener {
		public void onUploadFailed(SocialData item);
		public void onUploadedFinished(SocialData item);
	}
	
	/**
	 * One entry per provider, kept for the helper's lifetime, so its fields carry state from one
	 * adapter callback to the next.
	 */
	public class SocialData {
		
		Activity mAct;
		Boolean mAuthorized;			// do we know who you are
		String mCallback;
		Bitmap mIcon;
		/**
		 * Listener of the pending operation; its runtime type picks the branch in
		 * ResponseListener.onComplete, and null means callbacks are ignored.
		 */
		SocialListener mListener;
		String mName;
		final int mImageResId;
		final Provider mProvider;
		SocialAuthAdapter mSocialAdapter;
		/**
		 * Set while a sign-out must authorize first, which keeps onComplete off the sign-in branch
		 * even if the listener also implements SocialSignInListener.
		 */
		boolean mSigningOut;
		Bitmap mUploadBitmap;
		/**
		 * A null message makes onComplete ask the user for one before uploading.
		 */
		String mUploadMsg;		 

		public SocialData(Provider provider, int imageResId) {
			mProvider = provider;
			mImageResId = imageResId;
		}

		public SocialData(Provider provider, int imageResId, String acCallback) {
			mProvider = provider;
			mImageResId = imageResId;
			mCallback = acCallback;
		}

		public void authorize(Activity act) {
			mAct = act;
			getAdapter().authorize(act, getProvider());
		}
		
		public void authorize(Activity act, SocialListener changeListener) {
			mListener = changeListener;
			authorize(act);
		}

		/**
		 * Creates the adapter on first use and reuses it afterwards; SocialHelper.signOut checks
		 * whether it exists yet. A callback URL is registered only when the entry was built with
		 * one, as the Twitter entry is.
		 */
		SocialAuthAdapter getAdapter() {
			if ( mSocialAdapter == null ) {
				mSocialAdapter = new SocialAuthAdapter(new ResponseListener(this));
				if ( mCallback != null )
					mSocialAdapter.addCallBack(mProvider, mCallback);	
			}
			return mSocialAdapter;
		}
		
		/**
		 * The bitmap is decoded once and cached.
		 */
		public Bitmap getIcon() {
			if ( mIcon == null )
				mIcon = BitmapFactory.decodeResource(mApp.getResources(), mImageResId);
			return mIcon;
		}
		
		public int getImageResId() {
			return mImageResId;
		}

		/**
		 * Upper-cases the first character of the provider's toString and caches the result, so
		 * "twitter" becomes "Twitter".
		 */
		public String getName() {
			if ( mName == null ) {
				String name = mProvider.toString();
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(String.valueOf(name.charAt(0)).toUpperCase());
				sbuf.append(name.substring(1,name.length()));
				mName = sbuf.toString();
			}
			return mName;
		}

		public Provider getProvider() {
			return mProvider;
		}
		
		public String getSignText() {
			if ( isAuthorized() ) 
				return mApp.getString(R.string.sign_out);
			else
				return mApp.getString(R.string.sign_in);
		}
		
		/**
		 * On the first call, reads the stored login flag for the provider's toString key from the
		 * database; later calls use the cached value.
		 */
		public boolean isAuthorized() {
			if ( mAuthorized == null )
				mAuthorized = mApp.getDb().isProviderLoggedIn(getProvider().toString());
			return mAuthorized;
		}
		
		/**
		 * Updates both the cache and the database so the state survives restarts.
		 */
		public void setAuthorized(boolean authorized) {
			mAuthorized = authorized;
			mApp.getDb().setProviderLogin(getProvider().toString(), mAuthorized);
		}
		
		/**
		 * Uses the activity from the last authorize or signOut(Activity) call, and notifies no
		 * listener.
		 */
		public void signOut() {
			getAdapter().signOut(mAct, getProvider().toString());
			setAuthorized(false);
		}

		public void signOut(Activity act) {
			mAct = act;
			signOut();
		}

		public String toString() {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("[");
			sbuf.append(mProvider.toString());
			sbuf.append(", signingout=");
			sbuf.append(mSigningOut);
			if ( mAuthorized != null ) {
				sbuf.append(", authorized=");
				sbuf.append(mAuthorized);
			}
			if ( mListener != null ) {
				sbuf.append(", listener=");
				sbuf.append(mListener.getClass().getSimpleName());
			}
			sbuf.append("]");
			return sbuf.toString();
		}
	}
	final MyApplication mApp;
	AlertDialog mAlertDialog;
	SocialData mCurRequest;
	ProgressDialog mCustomDialog;
	
	/**
	 * Fixed provider list searched by both getProvider overloads; only the Twitter entry has a
	 * callback URL.
	 */
	SocialData[] mItems = {
			new SocialData(Provider.FACEBOOK, R.drawable.facebooknormal),
			new SocialData(Provider.TWITTER, R.drawable.twitternormal, "http://socialauth.in/socialauthdemo/socialAuthSuccessAction.do")
			};

	/**
	 * Adapter dialog callbacks bound to one entry; each entry's adapter gets its own instance.
	 */
	class ResponseListener implements DialogListener {

		final SocialData mItem;
		
		public ResponseListener(SocialData item) {
			mItem = item;
		}
		
		/**
		 * Going back counts as a failure, as does cancelling.
		 */
		public void onBack() {
			onError();
		}

		public void onCancel() {
			onError();
		}

		public void onComplete(Bundle values) {
			// Looks up the entry by the bundle's "provider" value only to log it.
			if ( LOG ) {
				String provider = values.getString("provider");
				SocialData item = getProvider(provider);
				Log.d(TAG, "onComplete provider=" + values.getString("provider") +
						", grant=" + values.getString("access_grant") +
						", mail=" + values.getString("share_mail") +
						", mms=" + values.getString("share_mms") +
						", item=" + item.toString()
						);
			}
			// No pending operation, for example after removeListeners, so the result is dropped.
			if ( mItem.mListener == null )
				return;
			// Sign-in: persists the login, notifies the listener, then clears it so a repeated
			// callback does nothing.
			if ( !mItem.mSigningOut && mItem.mListener instanceof SocialSignInListener ) {
				mItem.setAuthorized(true);
				((SocialSignInListener)mItem.mListener).onSignedIn(mItem);
				mItem.mListener = null;
			}
			else if ( mItem.mListener instanceof SocialSignOutListener ) {
                // The flag is cleared before signing out; signOut then persists false before the
                // listener hears about it.
                mItem.mSigningOut = false;
                mItem.signOut();
                ((SocialSignOutListener)mItem.mListener).onSignedOut(mItem);
                mItem.mListener = null;
			}
			else if ( mItem.mListener instanceof SocialUpLoadListener ) {
				// The listener stays set here so UploadImageListener can report the upload result
				// later.
				mItem.setAuthorized(true);
				if (mItem.mUploadMsg == null)
					queryMessage(mItem);
				else
					new UploaderTask(mItem).execute();
			}
		}
		
		/**
		 * Marks the entry signed out and clears the listener for sign-in and upload listeners; a
		 * sign-out listener gets no call here.
		 */
		void onError() {
			if ( mItem.mListener == null )
				return;
			if ( mItem.mListener instanceof SocialSignInListener ) {
				mItem.setAuthorized(false);
				((SocialSignInListener)mItem.mListener).onError();
				mItem.mListener = null;
			}
			else if ( mItem.mListener instanceof SocialUpLoadListener ) {
				mItem.setAuthorized(false);
				((SocialUpLoadListener)mItem.mListener).onError();
				mItem.mListener = null;
			}
		}

		public void onError(SocialAuthError error) {
			onError();
		}
		
	}


	// Receives the result of an image upload
	class UploadImageListener implements SocialAuthListener<Integer> {

		final SocialData mItem;

		public UploadImageListener(SocialData item) {
			mItem = item;
		}

		// The listener is gone when the listening screen called removeListeners meanwhile.
		public void onError(SocialAuthError e) {
			if ( mItem.mListener == null )
				return;
			((SocialUpLoadListener)mItem.mListener).onUploadFailed(mItem);
		}

		/**
		 * Status 200, 201 or 204 counts as success; any other code, such as 500, reports a failed
		 * upload. The listener is not cleared here.
		 */
		public void onExecute(String provider, Integer status) {
			if ( mItem.mListener == null )
				return;
			if (status.intValue() == 200 || status.intValue() == 201
					|| status.intValue() == 204) {
				((SocialUpLoadListener)mItem.mListener).onUploadedFinished(mItem);
			} 
			else {
				((SocialUpLoadListener)mItem.mListener).onUploadFailed(mItem);
			}

		}
	}

	/**
	 * Starts the adapter's asynchronous upload off the UI thread, with a progress dialog shown
	 * around the call.
	 */
	class UploaderTask extends AsyncTask<String, Integer, Void> {

		final SocialData mItem;

		public UploaderTask(SocialData item) {
			mItem = item;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				mItem.getAdapter().uploadImageAsync(
					mItem.mUploadMsg,
					"icon.png", mItem.mUploadBitmap,
					0,
					new UploadImageListener(mItem)
					);
			} 
			catch (Exception e) {
				e.printStackTrace();
				// An exception is reported on the UI thread as a failed upload; onError ignores
				// its error argument, so null is passed.
				mItem.mAct.runOnUiThread(new Runnable() {
					public void run() {
						new UploadImageListener(mItem).onError(null);
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismisses the dialog one second after the async upload call is queued, not when the
			// upload ends; the timer then ends its thread.
			final Timer myTimer = new Timer();
			myTimer.schedule(new TimerTask() {
				public void run() {
					mCustomDialog.dismiss();
					myTimer.cancel();
				}
			}, 1000);
		}

		@Override
		protected void onPreExecute() {
			// mCustomDialog is shared across tasks, so an earlier dialog is closed before the
			// field is replaced.
			if ( mCustomDialog != null )
				mCustomDialog.dismiss();
			mCustomDialog = new ProgressDialog(mItem.mAct, ProgressDialog.THEME_HOLO_LIGHT);
			mCustomDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCustomDialog.setIcon(R.drawable.logo);
			mCustomDialog.setTitle(R.string.please_wait);
			mCustomDialog.setMessage(mApp.getString(R.string.uploading_image));
			mCustomDialog.show();
		}
	}
	
	public SocialHelper(MyApplication app) {
		mApp = app;
	}
	
	/**
	 * Matches by enum identity and returns null when no entry matches.
	 */
	public SocialData getProvider(Provider provider) {
		for ( SocialData item : mItems )
			if ( item.getProvider() == provider )
				return item;
		return null;
	}

	/**
	 * Matches the provider's toString while ignoring case, as needed for the string from the
	 * callback bundle.
	 */
	public SocialData getProvider(String provider) {
		for ( SocialData item : mItems )
			if ( item.getProvider().toString().equalsIgnoreCase(provider) )
				return item;
		return null;
	}

	/**
	 * Returns the backing array itself, so callers see and share the live entries.
	 */
	public SocialData[] getProviders() {
		return mItems;
	}
	
	/**
	 * Must be called from the host activity. It takes the first recognition result as the message,
	 * rebinds the entry to the given activity and starts the upload.
	 */
	public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		if ((requestCode == REQUEST_OK_VOICE) && ( resultCode ==  Activity.RESULT_OK )) {
			ArrayList<String> voiceResponse = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			mCurRequest.mUploadMsg = voiceResponse.get(0);
			mCurRequest.mAct = act;
			new UploaderTask(mCurRequest).execute();
		}
	}
	
	/**
	 * Shows a dialog the user cannot dismiss: OK uploads the typed text, even if it is empty, the
	 * neutral button starts speech recognition, and Cancel does nothing.
	 */
	void queryMessage(final SocialData item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(item.mAct);
		builder.setTitle(R.string.type_or_speak);
		builder.setIcon(R.drawable.logo);
		builder.setMessage(R.string.type_message);
		builder.setCancelable(false);

		final EditText editText = new EditText(item.mAct);
		builder.setView(editText);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				item.mUploadMsg = editText.getText().toString();
				new UploaderTask(item).execute();
			}

		});
		builder.setNeutralButton(R.string.instant_voice,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Intent i = new Intent(
								RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
						try {
							// Set before launching so onActivityResult knows which entry the
							// speech result belongs to.
							mCurRequest = item;
							item.mAct.startActivityForResult(i, REQUEST_OK_VOICE);
						} catch (Exception e) {
							// Shown when no recognizer can be started; the upload stays pending.
							Toast.makeText(item.mAct,
									"Error initializing speech to text engine.",
									Toast.LENGTH_LONG).show();
						}
					}
				});
		// Cancelling leaves the entry's listener set and calls no listener.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	/**
	 * Clears every pending listener so later adapter or upload callbacks return early.
	 */
	public void removeListeners() {
		for ( SocialData item : mItems )
			item.mListener = null;
	}
	
	public void signIn(Activity act, SocialData item, SocialSignInListener listener) {
		item.authorize(act, listener);
	}
	
	/**
	 * If the entry is not signed in, the listener is called at once. Without an adapter, for
	 * example when the login flag came from the database after a restart, it authorizes first and
	 * onComplete finishes the sign-out; otherwise it signs out and notifies at once.
	 */
	public void signOut(Activity act, SocialData item, SocialSignOutListener listener) {
		if ( item.isAuthorized() ) { // if not authorized, don't sign out
			item.mListener = listener;
			if ( item.mSocialAdapter == null ) {
				item.mSigningOut = true;
				item.authorize(act); // do authorize then signOut
			}
			else {
				item.signOut(act);
				listener.onSignedOut(item);
			}
		}
		else {
			listener.onSignedOut(item);
		}
	}

	/**
	 * A null message makes onComplete ask the user for one.
	 */
	public void uploadImage(Activity act, Provider provider, Bitmap bitmap, SocialUpLoadListener listener) {		
		uploadImage(act, getProvider(provider), bitmap, null, listener);
	}

	public void uploadImage(Activity act, Provider provider, Bitmap bitmap, String uploadMessage, SocialUpLoadListener listener) {		
		uploadImage(act, getProvider(provider), bitmap, uploadMessage, listener);
	}

	/**
	 * Stores the bitmap and message on the entry and starts authorization; the upload itself
	 * starts from ResponseListener.onComplete.
	 */
	void uploadImage(Activity act, SocialData item, Bitmap bitmap, String uploadMessage, SocialUpLoadListener listener) {		
		item.mUploadBitmap = bitmap;
		item.mUploadMsg = uploadMessage;
		item.authorize(act, listener);
	}

}
