/*
 * Detects a secret gesture on an image view and toggles developer mode. A touch must start in the
 * top-left corner band, then pass through the bottom-left, bottom-right and top-right corners and
 * return to the top-left, all without leaving the edge band, and then lift. mState counts the
 * corners reached, and reaching five toggles the application's developer-mode flag and shows a
 * toast.
 */
package com.fenvitra.callsnap.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;

public class DeveloperGestureDetect implements View.OnTouchListener
{
	final ImageView mImage;
	/**
	 * Width in whole pixels of the border band: the dimension resource cast to int, which drops
	 * any fraction.
	 */
	int mEdge;
	final Activity mAct;
	final MyApplication mApp;
	/**
	 * Gesture progress: 0 is idle, 1 to 4 are corners reached, and 5 means the loop is complete.
	 */
	int mState;
	
	public DeveloperGestureDetect(Activity act, ImageView image)
	{
		mAct = act;
		mApp = (MyApplication) act.getApplicationContext();
		mImage = image;
		mImage.setOnTouchListener(this);
		mImage.setClickable(true);
		
		mEdge = (int) mApp.getResources().getDimension(R.dimen.developer_detect_edge);
	}

	boolean onDrag(float x, float y)
	{
		boolean isProcessed = false;
		int right = mImage.getWidth()-mEdge;
		int bottom = mImage.getHeight()-mEdge;
		// The point lies inside the border band. Any move into the interior falls to the else
		// branch and restarts the gesture.
		if (x <= mEdge || x >= right || y <= mEdge || y >= bottom)
		{
			isProcessed = true;
			switch(mState)
			{
			// States 0 and 5 land here and stay unchanged while the touch moves along the band.
			default:
				// error state
				break;
				
			case 1:	//top left corner
				// The case labels name the corner just reached, but each test checks for the next
				// one. For example, state 1 advances only when x ≤ mEdge and y ≥ height − mEdge,
				// which is the bottom-left corner.
				if (x <= mEdge && y >= bottom)
					mState ++;
				break;
				
			case 2:	// bottom left corner
				if (x >= right && y >= bottom)
					mState ++;
				break;
				
			case 3:	// bottom right corner
				if (x >= right && y < mEdge)
					mState ++;
				break;
				
			case 4:	// top right corner
				if (x <= mEdge && y <= mEdge)
					mState ++;
				break;
			}
		}
		else
		{
			mState = 0;
		}
				
		return isProcessed;
	}

	void onFinish()
	{
		// State 5 is reached only after all four corner steps.
		if (mState == 5)
		{
			if (mApp.isDeveloperMode())
			{
				Toast.makeText(mAct, R.string.developer_mode_off, Toast.LENGTH_LONG).show();
				mApp.setDeveloperMode(false);
			}
			else
			{
				Toast.makeText(mAct, R.string.developer_mode_on, Toast.LENGTH_LONG).show();
				mApp.setDeveloperMode(true);
			}
		}
		// Reset after every lift, whether or not the gesture succeeded.
		mState = 0;
	}
	
	boolean onStart(float x, float y)
	{
		boolean isProcessed = false;
		if (x <= mEdge && y <= mEdge)
		{
			mState = 1;
			isProcessed = true;
		}
		return isProcessed;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean isProcessed = false;	// if true then do not process other events

		// The event is consumed only when the touch begins in the top-left corner. An up event
		// returns false, so it is never consumed here.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			isProcessed = onStart(event.getX(), event.getY());
		}
		else if (mState != 0)
		{
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				isProcessed = onDrag(event.getX(), event.getY());
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				onFinish();
			}
		}
		else
			isProcessed = false;
		
		return isProcessed;
	}

	
}
