/*
 * Children are sized to the view and laid side by side, so the page shown is the scroll offset, a
 * multiple of the width. Touches drag the offset directly; on release snapToScreen picks a screen,
 * a Scroller animates to it frame by frame through computeScroll, and the callback is told the
 * index. mCurScreen is the index kept in step across layout, touch and snapping.
 */
package com.aldavan.finance.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one screen wide; a swipe snaps to the next or previous screen.
 */
public class LinearScrollView extends ViewGroup {
	/**
	 * Pixels per second, compared with the tracker's velocity computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX, mDownX, mDownY;
	private ILinearScrollCallback mCallback;

	public LinearScrollView(Context context) {
		this(context, null);
	}

	public LinearScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScrollCallback(ILinearScrollCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
				left += child.getMeasuredWidth();
			}
		}
		if (changed) {
			mScroller.abortAnimation();
			// After a resize the offset becomes the current screen times the new width, so the
			// same page stays in view.
			scrollTo(mCurScreen * (r - l), 0);
		}
	}

	@Override
	public void computeScroll() {
		// computeScroll runs while drawing; postInvalidate asks for another frame until the
		// Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public void snapToScreen(int whichScreen) {
		// Clamped to the child range; the duration equals the distance in milliseconds, so moving
		// 720 px takes 720 ms.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		}
		mCurScreen = whichScreen;
		invalidate();
		if (mCallback != null) {
			mCallback.LinearScrollCallback(mCurScreen);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mDownX = x;
			mDownY = ev.getY();
			// A press while a snap is still running is taken from the children so the page can be
			// caught mid-motion.
			return !mScroller.isFinished();
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - mDownX);
			// Only a horizontal move past the touch slop, and larger than the vertical one, is
			// taken; mLastMotionX is reset so the drag starts without a jump.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mLastMotionX = x;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = mDownX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left raises the offset by the same number of pixels.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A fast fling or a drag over a third of the width turns the page.
			float dragged = mDownX - x;
			// A positive velocity is a finger moving right, towards the previous screen. On a 900
			// px view a finger going from 720 to 180 gives dragged 540, over 300, so the next
			// screen is chosen.
			if ((velocityX > SNAP_VELOCITY || dragged < -getWidth() / 3) && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if ((velocityX < -SNAP_VELOCITY || dragged > getWidth() / 3)
					&& mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToScreen(mCurScreen);
			}
			// The tracker is recycled on release and obtained again with the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}
}
