/*
 * Extends ViewPager so that touch handling can be switched off for every instance through one
 * static flag; while it is off, both touch methods return false. It also keeps the page listener
 * it was given.
 */
package it.taldalor.edicola.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEdicola extends ViewPager {

	/**
	 * Shared by all instances; PagerListener sets it back to true on any scroll.
	 */
	private static boolean abilitato = true;
	private PagerListener listener;

	public ViewPagerEdicola(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public ViewPagerEdicola(Context context) {

		super(context);
	}

	public static void setAbilitato(boolean abilitato) {

		ViewPagerEdicola.abilitato = abilitato;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {

		// Throws ClassCastException for any listener that is not a PagerListener.
		this.listener = (PagerListener) listener;
		super.setOnPageChangeListener(listener);
	}


	public PagerListener getListener() {

		return listener;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return abilitato?super.onInterceptTouchEvent(ev):false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return abilitato?super.onTouchEvent(ev):false;
	}

}
