// A plain stand-in for the Facebook SDK 3.x RequestAsyncTask (a sign-in service that cannot be had here).
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	final Request mRequest;

	public RequestAsyncTask(Request request) {
		mRequest = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return mRequest.executeAndWait();
	}

	@Override
	protected void onPostExecute(Response response) {
		if (mRequest.mCallback != null)
			mRequest.mCallback.onCompleted(response);
	}
}
