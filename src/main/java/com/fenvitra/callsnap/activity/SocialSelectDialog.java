/*
 * Shows a dimmed floating activity that lists the providers from mApp.getSocialHelper(), where
 * tapping a row signs in or out of that provider. onCreate sizes the window from the display
 * metrics before setting the content, then attaches MySocialAdapter. The adapter both renders the
 * rows and serves as the sign-in and sign-out listener. Its callbacks refresh the list, and
 * onPause removes the helper's listeners.
 */
package com.fenvitra.callsnap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.support.SocialHelper;
import com.fenvitra.tipsupport.ui.RowSelector;

public class SocialSelectDialog extends Activity {
	MyApplication mApp;

	Activity getContext() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApplication) getApplicationContext();

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		final double widthAdjust = 0.85;
		final double heightAdjust = 0.7;

		int w = (int) (dm.widthPixels * widthAdjust);
		// Height is derived from the shorter side: on a 1080 x 1920 screen, w = 918 and h = 756 in
		// portrait, and h stays 756 in landscape so the dialog fits the screen height.
		int h = (int) (Math.min(dm.widthPixels, dm.heightPixels) * heightAdjust);

		// The window's own attributes are edited and written back, and nothing changes until
		// setAttributes runs. dimAmount 0.5 takes effect only because FLAG_DIM_BEHIND was set
		// above.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.height = h;
		lp.width = w;
		lp.alpha = 1.0f;
		lp.dimAmount = 0.5f;

		getWindow().setAttributes(lp);

		setContentView(R.layout.social_select_dialog);

		{
			TextView text = (TextView) findViewById(R.id.textview);
			text.setText(R.string.social_title);

			ListView list = (ListView) findViewById(R.id.listview);

			list.setAdapter(new MySocialAdapter());

			Button done = (Button) findViewById(R.id.done);

			done.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the listeners registered with SocialHelper when the dialog leaves the foreground.
		mApp.getSocialHelper().removeListeners();
	}

	/**
	 * Rows are read straight from the helper's providers array on each call, so the count and
	 * items follow its current contents.
	 */
	class MySocialAdapter extends BaseAdapter implements SocialHelper.SocialSignOutListener,
			SocialHelper.SocialSignInListener {

		class ViewHolder {
			ImageView mIcon;

			TextView mSignText;
			TextView mText;
		}

		boolean mCombinedstatus;

		final LayoutInflater mInflater;
		RowSelector mRS;

		public MySocialAdapter() {
			super();
			mInflater = LayoutInflater.from(mApp);
			// Highlights the tapped row with the highlight colour until a sign-in or sign-out
			// callback clears it.
			mRS = new RowSelector(getResources().getColor(R.color.highlight));
		}

		@Override
		public int getCount() {
			return mApp.getSocialHelper().getProviders().length;
		}

		@Override
		public Object getItem(int position) {
			return mApp.getSocialHelper().getProviders()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ViewHolder holder;

			// Recycled rows reuse the ViewHolder kept in their tag, so findViewById runs only when
			// a row is first inflated.
			if (v == null) {
				v = mInflater.inflate(R.layout.social_select_row, null);

				v.setClickable(true);

				holder = new ViewHolder();

				holder.mText = (TextView) v.findViewById(R.id.providerText);
				holder.mIcon = (ImageView) v.findViewById(R.id.provider);
				holder.mSignText = (TextView) v.findViewById(R.id.signstatus);

				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			final SocialHelper.SocialData item = (SocialHelper.SocialData) getItem(position);

			// The listener is replaced on each bind because it captures this position's item.
			// Without that, a recycled row would act on the provider it showed before.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mRS.selectRow(view);

					// An authorized provider is signed out and any other is signed in, and both
					// report back to this adapter.
					if (item.isAuthorized())
						mApp.getSocialHelper().signOut(getContext(), item, MySocialAdapter.this);
					else
						mApp.getSocialHelper().signIn(getContext(), item, MySocialAdapter.this);
				}
			});

			holder.mText.setText(item.getName());
			holder.mIcon.setImageBitmap(item.getIcon());
			holder.mSignText.setText(item.getSignText());

			return v;
		}

		/**
		 * On error only the rows are refreshed, and the tap highlight stays set.
		 */
		@Override
		public void onError() {
			notifyDataSetChanged();
		}

		// Social listeners.

		@Override
		public void onSignedIn(SocialHelper.SocialData item) {
			// Refreshing re-reads each provider's sign text, and then the highlight is cleared.
			notifyDataSetChanged();
			mRS.selectClear();
		}

		@Override
		public void onSignedOut(SocialHelper.SocialData item) {
			notifyDataSetChanged();
			mRS.selectClear();
		}
	}
}
