/*
 * Copies every vertical scroll offset of the view into a static field, which other code reads
 * without a reference to the view.
 */
package it.taldalor.sfogliatore.articolo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The article's scroll view. Its vertical scroll is kept statically, so the photo gallery can
 * place its full-screen copy where the photo is shown.
 */
public class ArticoloScrollView extends ScrollView {

	private static int scrollY = 0;

	public ArticoloScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A new view resets the offset, so a freshly shown article reads 0 until it is scrolled.
		scrollY = 0;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		scrollY = t;
	}

	public static int scrollY() {
		return scrollY;
	}
}
