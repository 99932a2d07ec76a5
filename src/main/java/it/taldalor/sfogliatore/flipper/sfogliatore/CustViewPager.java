/*
 * Extends ViewPager so that paging can be frozen from anywhere through static flags shared by all
 * instances. While drawing, while a ZoomLayout is selected, or while disabled, the pager leaves
 * touches to its children. setActivity must run before setPage or setCurrentItem, because it
 * creates the GalleryChangePage those calls update.
 */
package it.taldalor.sfogliatore.flipper.sfogliatore;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.taldalor.sfogliatore.flipper.ZoomLayout;

public class CustViewPager extends ViewPager{

	private static boolean enabled=true;
	private static boolean drawing=false;
	private GalleryChangePage classeScrolling;

	public CustViewPager(Context context) {
		super(context);
		// Only this constructor resets the shared flags; the XML constructor keeps whatever values
		// they last had.
		enabled=true;
		drawing=false;
	}
	
	public static void setDrawing(boolean disegnando){
		drawing=disegnando;
	}
	
	public static boolean isDrawing(){
		return drawing;
	}
	@Override
	public void setAdapter(PagerAdapter adapter) {
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		super.setAdapter(adapter);
	}

	public static void impostaAbilitato(boolean abilitato){
		enabled=abilitato;
	}
	
	public static boolean getAbilitato(){
		return enabled;
	}
	public void setActivity(Activity activity) {

		classeScrolling=new GalleryChangePage(activity);
		this.setOnPageChangeListener(classeScrolling);
		// Keeps one item alive on each side of the current one, so at most three ZoomLayouts are
		// attached at a time.
		this.setOffscreenPageLimit(1);
	}
	
	public void setPage(int nPagina){
		classeScrolling.setnPagina(nPagina);
	}

	@Override
	public void setCurrentItem(int position) {
		super.setCurrentItem(position);
		// Keeps the listener's page in step with jumps made from code, not only with swipes.
		classeScrolling.setnPagina(position);
	}

	public CustViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
			//Non intercetta durante il disegno, con una ZoomLayout selezionata o se disabilitata
			return drawing==false && ZoomLayout.selezionata==null && enabled ? 
					super.onInterceptTouchEvent(ev) : 
					 false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, returning false stops swipes from paging even if events reach the pager
		// directly.
		if (enabled)
			return super.onTouchEvent(ev);
		else 
			return false;
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}


}
