/*
 * Turns a tap on a preview thumbnail into navigation. A GestureDetector filters the touch stream,
 * and on a single tap the stored position becomes the preview's selection. The thumbnail strip
 * then scrolls to it and the main pager jumps to the matching item. Finally the preview is hidden
 * and zooming is re-enabled.
 */
package it.taldalor.sfogliatore.flipper.preview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;

public class PreviewListener implements View.OnTouchListener{
	private Preview preview;
	private int position;
	private GestureDetector gestureDetector;

	//---------------------------------------------------------------------------------------------
	public PreviewListener(Preview anteprima,int posizione,Context context) {
		super();
		preview=anteprima;
		position=posizione;
		gestureDetector = new GestureDetector(context,new PreviewGListener());		

	}

	private class PreviewGListener implements  GestureDetector.OnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// p starts as the page index, which is right for portrait, where pager items and pages
			// match one to one.
			int  p=position;
			preview.position=position;
			Preview.refresh();
			// The offset is the index times 175dp converted to pixels, so index 4 scrolls to
			// 700dp.
			int x=Preview.DPtoPX(175)*position;
			
			preview.listaPagine.scrollTo(x);
			
			// In landscape each pager item is a spread, so page 5 maps to item (5+1)/2 = 3, page 2
			// to item 1, and page 0 stays on item 0.
			if(Sfogliatore.adapter.isLandScape())
				p=(int)Math.floor((position+1)/2);
			Sfogliatore.viewPager.setCurrentItem(p,true);
			Preview.nascondi();
			ZoomLayout.enable(true);
			return true;
		}

	};
	//---------------------------------------------------------------------------------------------
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every event, whatever the detector reports, so the detector
		// keeps receiving the whole gesture.
		if (gestureDetector.onTouchEvent(event)){}
		return true;
	}

}
