// A plain stand-in for the Facebook SDK 3.x widget.LoginButton (a sign-in service that cannot be had here).
// A click logs in through the active Session, which has no account; the user info then comes back as none.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	UserInfoChangedCallback mUserInfoChangedCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		mUserInfoChangedCallback = callback;
	}

	void login() {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session();
			Session.setActiveSession(session);
		}
		if (!session.isOpened() && getContext() instanceof Activity)
			session.openForRead((Activity) getContext());
		if (mUserInfoChangedCallback != null)
			mUserInfoChangedCallback.onUserInfoFetched(null);
	}
}
