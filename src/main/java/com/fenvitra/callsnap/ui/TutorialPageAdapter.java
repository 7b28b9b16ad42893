package com.fenvitra.callsnap.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages the tutorial fragments and reports each page that becomes the current one to the
 * listener.
 */
public class TutorialPageAdapter extends FragmentPagerAdapter {

	public interface IShowActivate {
		void setPosition(int pos);
	}

	final IShowActivate mListener;
	final List<Fragment> mFragments;

	public TutorialPageAdapter(IShowActivate listener, FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mListener = listener;
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	/** Also called with null container and object, then it only reports the position. */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if (object != null)
			super.setPrimaryItem(container, position, object);
		mListener.setPosition(position);
	}
}
