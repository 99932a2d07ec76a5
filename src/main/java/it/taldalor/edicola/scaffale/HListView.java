/*
 * A horizontal scroll strip that, instead of recycling, places one adapter view per item in a
 * single LinearLayout and rebuilds them all on each setAdapter or dataSetChanged. Clicking an item
 * passes its position, the view pager and the adapter to Edicola.scaffaleClick. The listener reads
 * viewPager at click time, so a pager set after setAdapter still reaches later clicks.
 */
package it.taldalor.edicola.scaffale;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.pager.ViewPagerEdicola;

public class HListView extends HorizontalScrollView {

	private AdapterScaffale adapterScaffale;
	private LinearLayout init_layout;
	private SparseArray<View> views;
	private Edicola edicola;
	private ViewPagerEdicola viewPager;

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		views = new SparseArray<View>();
	}

	public void setAdapter(final AdapterScaffale adapterScaffale, final Edicola edicola) {
		this.adapterScaffale = adapterScaffale;
		this.edicola = edicola;
		// The first call creates the scroll view's single child layout; later calls empty it and
		// refill it.
		if (init_layout == null) {
			init_layout = new LinearLayout(getContext());
			addView(init_layout);
		} else {
			init_layout.removeAllViews();
		}
		for (int i = 0; i < adapterScaffale.getCount(); i++) {
			// Passing the stored view makes getView refill it, and it is re-added after
			// removeAllViews detached it.
			View v = adapterScaffale.getView(i, views.get(i), this);
			views.put(i, v);
			init_layout.addView(v);
			// Each listener captures its own copy of the index.
			final int pos = i;
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					edicola.scaffaleClick(pos, viewPager, adapterScaffale);
				}
			});
		}
	}

	@SuppressLint("NewApi")
	public void scrollTo(int index) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The target is the item's left edge inside the layout, so index must have a stored
			// view.
			int scrollX = views.get(index).getLeft();
			ObjectAnimator xTranslate = ObjectAnimator.ofInt(HListView.this, "scrollX", scrollX);
			xTranslate.setDuration(300);
			xTranslate.setInterpolator(new AccelerateInterpolator());
			xTranslate.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Rebuilds every item view once the scroll has finished.
					dataSetChanged();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			xTranslate.start();
		} else {
			// Scrolls by the item's left offset from the current position rather than to it.
			smoothScrollBy(views.get(index).getLeft(), 0);
		}
	}

	public void dataSetChanged() {
		setAdapter(adapterScaffale, edicola);
	}

	public void setViewPager(ViewPagerEdicola viewPager) {
		this.viewPager = viewPager;
	}
}
