/*
 * Draws a row of outlined dots, one per adapter page, with a filled dot over the current page.
 * Attaching a pager makes this view the pager's page-change listener. Any outside listener is
 * therefore kept in mListener, and each callback is passed on to it after mCurrentPage and
 * mPageOffset are updated for onDraw. Without snap, the fill follows page plus scroll offset; with
 * snap, only onPageSelected moves it.
 */
package com.fenvitra.callsnap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of its ViewPager, the current page filled. With snap on, the fill
 * jumps when a page is selected; otherwise it follows the scrolling.
 */
public class CirclePageIndicator extends View implements IPageIndicator {

	final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float mRadius;
	ViewPager mViewPager;
	ViewPager.OnPageChangeListener mListener;
	int mCurrentPage;
	float mPageOffset;
	boolean mSnap;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 4 * density;
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(density);
		mPaintStroke.setColor(Color.GRAY);
		mPaintFill.setColor(Color.DKGRAY);
	}

	public void setSnap(boolean snap) {
		mSnap = snap;
		invalidate();
	}

	int getCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0)
			return;
		float step = mRadius * 3;
		// Dot centres are three radii apart, which leaves one radius of gap between dots. left is
		// the first centre, chosen so the row sits centred. With density 2 the radius is 8 and the
		// step is 24; three pages on a 200 px width give left = (200 - 48) / 2 = 76 and centres
		// 76, 100 and 124.
		float left = (getWidth() - step * (count - 1)) / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++)
			canvas.drawCircle(left + i * step, cy, mRadius, mPaintStroke);
		// When not snapping the fill position is fractional. In the example above, page 1 scrolled
		// half way gives 1.5, which is drawn at 76 + 1.5 * 24 = 112.
		float fill = mSnap ? mCurrentPage : mCurrentPage + mPageOffset;
		canvas.drawCircle(left + fill * step, cy, mRadius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is the dot diameter plus the vertical padding plus one pixel; the width takes
		// whatever the parent offers.
		int height = (int) (mRadius * 2 + getPaddingTop() + getPaddingBottom() + 1);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces any listener already set on the pager, so callers that want page events
		// must register through setOnPageChangeListener on this view instead.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// setViewPager must be called first, because mViewPager is used here without a null check.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// With snap on, scroll progress is ignored and the fill stays on its page until
		// onPageSelected fires.
		if (!mSnap) {
			mCurrentPage = position;
			mPageOffset = positionOffset;
			invalidate();
		}
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		mPageOffset = 0;
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
