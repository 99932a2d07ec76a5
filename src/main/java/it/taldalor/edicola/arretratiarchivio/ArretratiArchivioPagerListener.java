/*
 * Passes each newly selected page index to the activity, which updates its toolbar buttons; the
 * scroll-state and scroll-offset callbacks do nothing.
 */
package it.taldalor.edicola.arretratiarchivio;

import android.support.v4.view.ViewPager;

/**
 * Keeps the two toolbar icons in step with the page reached by a swipe.
 */
public class ArretratiArchivioPagerListener implements ViewPager.OnPageChangeListener {

	private ArretratiArchivio activity;

	public ArretratiArchivioPagerListener(ArretratiArchivio activity) {
		this.activity = activity;
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// position is the zero-based index of the page the pager has just selected.
		activity.refreshBottoni(position);
	}
}
