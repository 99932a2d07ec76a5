// Stand-in for devsmart's HorizontalListView, outside code that no registry serves: a small horizontal
// list of its adapter's views.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;

/**
 * Lays its adapter's views out left to right, all as wide as the first one, and holds as children
 * only those that show. A drag, or scrollTo(int), moves the list.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** How far, in pixels, the list is scrolled from its first view. */
	private int offset;
	private int itemWidth;
	private boolean dragging;
	private final LinkedList<View> recycled = new LinkedList<View>();
	private final GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			itemWidth = 0;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only onScroll is handled, with no fling and no tap, so an OnItemClickListener set on
		// this list is never called; devsmart's list flings and reports taps through
		// onSingleTapConfirmed.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
				dragging = true;
				scrollTo(offset + (int) distanceX);
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		offset = 0;
		itemWidth = 0;
		removeAllViewsInLayout();
		recycled.clear();
		requestLayout();
	}

	/**
	 * Scrolls so that x pixels of the list lie left of the view, within the list's bounds.
	 */
	public void scrollTo(int x) {
		// Jumps at once, whereas devsmart's scrollTo starts an animated Scroller movement.
		offset = x;
		layoutChildren();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollTo(position * itemWidth);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutChildren();
	}

	private void layoutChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			recycled.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (adapter == null || adapter.getCount() == 0 || getWidth() == 0) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		if (itemWidth == 0) {
			View first = adapter.getView(0, recycled.poll(), this);
			measureChild(first, height);
			itemWidth = Math.max(1, first.getMeasuredWidth());
			recycled.add(first);
		}
		offset = Math.max(0, Math.min(offset, adapter.getCount() * itemWidth - width));
		for (int position = offset / itemWidth; position < adapter.getCount() && position * itemWidth - offset < width; position++) {
			View child = adapter.getView(position, recycled.poll(), this);
			measureChild(child, height);
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			int childLeft = position * itemWidth - offset;
			child.layout(childLeft, 0, childLeft + itemWidth, child.getMeasuredHeight());
		}
	}

	private void measureChild(View child, int height) {
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}
		int widthSpec = itemWidth == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
		child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			dragging = false;
		}
		gestureDetector.onTouchEvent(event);
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
	}
}
