/*
 * Slides a side menu, found by id in the hosting Activity, in and out with horizontal swipes on
 * this layout. A GestureDetector takes every touch, and its onScroll toggles the menu through
 * mostraMenu, which acts only in portrait. setVisibility is overridden to take a left margin
 * instead of a visibility constant: 0 opens the menu and minus its width hides it, with the margin
 * animated over 300 ms. muoviMenu sets the margin directly without animation.
 */
package it.taldalor.edicola.preferiti;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import it.taldalor.telnomex.R;

@SuppressLint("NewApi")
public class ScrollContainer extends RelativeLayout {
	private View menu = null;
	/**
	 * True after setVisibility(0); any other margin marks the menu as hidden.
	 */
	private boolean visible = false;
	private int resMenu = R.id.menu;
	private GestureDetector mGestureDetector;
	
	public ScrollContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
		mGestureDetector = new GestureDetector(context, new ScrollDetector());
	}

	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Opening animates the margin to 0; closing animates it to minus the menu width, e.g. a 240 px
	 * wide menu ends at -240. In landscape nothing happens.
	 */
	public void mostraMenu() {
		Configuration config = getContext().getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (visible) {
				setVisibility(-getMenu().getWidth());
			} else {
				setVisibility(0);
			}
		}
	}
	
	/**
	 * Looked up lazily and cached; the context must be an Activity for this cast.
	 */
	private View getMenu() {
		if (menu == null) {
			menu = ((Activity)getContext()).findViewById(resMenu);
		}
		return menu;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return mGestureDetector.onTouchEvent(e);
	}
	
	class ScrollDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        return true;
	    }
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	        // distanceX is previous minus current x, so it is positive on a leftward drag: that
	        // closes an open menu, while a rightward drag that began within the menu's width from
	        // the left edge opens a closed one.
	        if (Math.abs(distanceX) > Math.abs(distanceY)) {
	    		if ((isVisible() && distanceX > 0) || (!isVisible() && distanceX < 0 && e1.getX() < getMenu().getWidth())) {
	    			mostraMenu();
	    		}
	    	}
			return true;
	    }
	}

	public GestureDetector getmGestureDetector() {
		return mGestureDetector;
	}
	
	/**
	 * x is how much of the menu shows, e.g. x 100 on a 240 px menu gives margin -140; x larger
	 * than the width is ignored.
	 */
	public void muoviMenu(int x) {
		if (x <= getMenu().getWidth()) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMenu().getLayoutParams());
			layoutParams.leftMargin = x-getMenu().getWidth();
			getMenu().setLayoutParams(layoutParams);			
		}
	}
	
	@SuppressLint("NewApi") @Override
	public void setVisibility(int x) {
		// super is not called, so this layout's own visibility never changes; the animation runs
		// from the menu's current left edge to x, and the same params copy is updated on each
		// frame.
		visible = x == 0;
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMenu().getLayoutParams());
		ValueAnimator menuAnimation = ValueAnimator.ofInt(getMenu().getLeft(), x);
		menuAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
			    layoutParams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
			    getMenu().setLayoutParams(layoutParams);   
			}
		});
		menuAnimation.setDuration(300);
	    menuAnimation.start();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
