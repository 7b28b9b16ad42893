package com.fenvitra.tipsupport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitra.tipsupport.R;

/**
 * Menu placed in XML: the child arcmenu_control_icon sits at the bottom centre, the other
 * children are the items, laid out on a half circle above it. A tap on the control icon opens or
 * closes the items (watched here, since the icon's click listener belongs to the caller); a tap on
 * an item closes them and reports the item to the child click listener.
 */
public class ArcMenu extends ViewGroup {

	View mControl;
	boolean mExpanded;
	boolean mControlDown;
	View.OnClickListener mChildClickListener;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildClickListener(View.OnClickListener listener) {
		mChildClickListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mControl = findViewById(R.id.arcmenu_control_icon);
		for (int i = 0; i < getChildCount(); i++) {
			View item = getChildAt(i);
			if (item == mControl)
				continue;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setExpanded(false);
					if (mChildClickListener != null)
						mChildClickListener.onClick(v);
				}
			});
		}
		setExpanded(false);
	}

	void setExpanded(boolean expanded) {
		mExpanded = expanded;
		for (int i = 0; i < getChildCount(); i++) {
			View item = getChildAt(i);
			if (item != mControl)
				item.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
		}
	}

	boolean onControl(MotionEvent ev) {
		return mControl != null && ev.getX() >= mControl.getLeft() && ev.getX() < mControl.getRight()
				&& ev.getY() >= mControl.getTop() && ev.getY() < mControl.getBottom();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mControlDown = onControl(ev);
		} else if (action == MotionEvent.ACTION_UP && mControlDown && onControl(ev)) {
			mControlDown = false;
			setExpanded(!mExpanded);
		}
		return super.dispatchTouchEvent(ev);
	}

	/** The largest child side; the half circle's radius is twice that. */
	int itemSize() {
		int size = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			size = Math.max(size, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}
		return size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int size = itemSize();
		setMeasuredDimension(resolveSize(5 * size, widthMeasureSpec), resolveSize(3 * size, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int size = itemSize();
		int radius = 2 * size;
		int cx = (r - l) / 2;
		int cy = (b - t) - size / 2;
		int items = getChildCount() - (mControl != null ? 1 : 0);
		int n = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int x = cx, y = cy;
			if (child != mControl) {
				// from the left end of the half circle over the top to its right end
				double angle = items > 1 ? Math.PI - Math.PI * n / (items - 1) : Math.PI / 2;
				x += (int) (radius * Math.cos(angle));
				y -= (int) (radius * Math.sin(angle));
				n++;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
		}
	}
}
