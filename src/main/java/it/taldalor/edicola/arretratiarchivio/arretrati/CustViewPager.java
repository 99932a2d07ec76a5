/*
 * Adds a flag to ViewPager; when the flag is false, both touch hooks answer false without reaching
 * ViewPager.
 */
package it.taldalor.edicola.arretratiarchivio.arretrati;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The back-issues/archive pager. With swiping off it ignores touches, so only setCurrentItem
 * changes the page.
 */
public class CustViewPager extends ViewPager {

	/**
	 * Starts true, so the pager swipes normally until setSwipeable(false).
	 */
	private boolean swipeable = true;

	public CustViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Answering false leaves the touch to the pager's children, so taps inside a page still
		// work with swiping off.
		return swipeable ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipeable ? super.onTouchEvent(ev) : false;
	}
}
