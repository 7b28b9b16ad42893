/*
 * Shows a swipeable tutorial of seven image pages, and once the user swipes left while on the last
 * page, it opens PromisesActivity and closes itself. The adapter reports the current page through
 * setPosition into mPosition. A touch listener on the ViewPager compares that index with the last
 * page each time a finger lifts. The tutorial is marked as shown as soon as the screen is created,
 * whether or not the user reaches the end.
 */
package com.fenvitra.callsnap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.ui.CirclePageIndicator;
import com.fenvitra.callsnap.ui.TutorialFragment;
import com.fenvitra.callsnap.ui.TutorialPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends FragmentActivity implements TutorialPageAdapter.IShowActivate {

	FrameLayout mCustom;
	View mCustomView;
	TutorialPageAdapter mPageAdapter;
	/**
	 * Page index last reported by the adapter through setPosition, compared against the last page
	 * on each touch-up.
	 */
	int mPosition;
	
	/**
	 * Touch-down and touch-up coordinates of the current gesture; only the X values decide whether
	 * the gesture moved left.
	 */
	float mStartX, mStartY, mEndX, mEndY;

	private List<Fragment> getFragments() {
		List<Fragment> list = new ArrayList<Fragment>();

		list.add(TutorialFragment.newInstance(R.drawable.callsnaptutorial1));
		list.add(TutorialFragment.newInstance(R.drawable.callsnaptutorial2));
		list.add(TutorialFragment.newInstance(R.drawable.callsnaptutorial3));
		list.add(TutorialFragment.newInstance(R.drawable.callsnaptutorial4));
		list.add(TutorialFragment.newInstance(R.drawable.callsnaptutorial5));
		list.add(TutorialFragment.newInstance(R.drawable.callsnaptutorial6));
		list.add(TutorialFragment.newInstance(R.drawable.callsnaptutorial7));

		return list;
	}

	/** Swiping past the last page moves on to the promises screen */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tutorial);
		
		final MyApplication app = (MyApplication) getApplicationContext();
		// This is set before any page is seen, so leaving the tutorial early still counts as
		// shown.
		app.getPrefHelper().setTutorialShown(true);

		mCustom = (FrameLayout) findViewById(R.id.customWelcome);
		// Inflating with a root attaches the page viewer layout inside the customWelcome frame, so
		// the pager has to be looked up through that container.
		getLayoutInflater().inflate(R.layout.tutorial_pageviewer, mCustom);
		LinearLayout pageviewer = (LinearLayout) mCustom.findViewById(R.id.pageViewLinearLayout);

		// Add the "view pager", which is in its own layout file
		List<Fragment> fragments = getFragments();
		mPageAdapter = new TutorialPageAdapter(this, getSupportFragmentManager(), fragments);

		ViewPager pager = (ViewPager) pageviewer.findViewById(R.id.viewpager);
		pager.setAdapter(mPageAdapter);
		pager.setOnTouchListener(new View.OnTouchListener() {
			 public boolean onTouch(View v, MotionEvent event) {

		            switch (event.getAction()) {

		                case MotionEvent.ACTION_DOWN: {
		                    mStartX = event.getX();
		                    mStartY = event.getY();
		                    break;
		                }

		                case MotionEvent.ACTION_UP: {
		                    mEndX = event.getX();
		                    mEndY = event.getY();
		                    // Any leftward movement counts, however short: with mStartX 300 and
		                    // mEndX 250 the finger moved left, toward the next page.
		                    if(mStartX>mEndX)
		                    {
		                    	// A left swipe leaves the tutorial only when the adapter last
		                    	// reported the final page; on earlier pages the pager just turns
		                    	// the page.
		                    	if (mPosition == mPageAdapter.getCount()-1)
		                    	{
		                    		Intent intent = new Intent(TutorialActivity.this, PromisesActivity.class);
		        					startActivity(intent);
		        					finish();
		                    	}
		                    }
		                }

		            }

		            // Returning false leaves the event unconsumed, so the ViewPager still does its
		            // own paging.
		            return false;
		        }
		});

		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		indicator.setSnap(true);

	}
	
	public void roboPressSwipe(int pos)
	{
		mPageAdapter.setPrimaryItem(null,pos,null);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Unlike the swipe path, this opens the promises screen without finishing the tutorial, so the
	 * tutorial stays on the back stack.
	 */
	public void showPromisesActivity()
	{
		Intent intent = new Intent(TutorialActivity.this, PromisesActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void setPosition(int pos) 
	{
		mPosition = pos;
	}


}
