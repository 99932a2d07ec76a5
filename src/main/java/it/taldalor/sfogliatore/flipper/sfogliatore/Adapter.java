/*
 * Supplies the reading pager with one ZoomLayout per item, built from the page list in
 * Sfogliatore.timone. In portrait each item is one page. In landscape item 0 is the first page
 * alone and each later item n shows pages 2n-1 and 2n, falling back to the single-page layout when
 * no second page exists. Each item inflates its layout, labels it with 1-based page numbers and
 * starts a TaskImg for each page slot it holds. Items report POSITION_NONE, so any data change
 * rebuilds them all.
 */
package it.taldalor.sfogliatore.flipper.sfogliatore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.adapters.TaskImg;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.telnomex.R;

import java.util.Vector;

public class Adapter extends PagerAdapter{
	public Vector<Pagina> pagine;
	private Context context;
	public static Vector<ZoomLayout> zoomViste;
	
	private Sfogliatore activity;
	
	//---------------
	public Adapter(Context context,Activity activity){
		this.context=context;
		this.activity=(Sfogliatore)activity;
		if(Sfogliatore.timone!=null)
			pagine = Sfogliatore.timone.pagine;
		zoomViste=new Vector<ZoomLayout>();

	}
	//---------------
	@Override
	public int getCount() {
		// With 10 pages the landscape count is 10/2+1 = 6: the first page plus five more items,
		// the last of which shows page index 9 alone.
		if(isLandScape())
			return getRealCount()/2+1;
		else
			return getRealCount();
		
	}
	//---------------
	public int getRealCount(){
		return Sfogliatore.timone.nPagine;
	}
	//---------------
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		boolean porta=true;
		if(Sfogliatore.CURRENT_PAGE>position && Math.abs(Sfogliatore.CURRENT_PAGE-position)<=1)
			porta=true;
		
		
		boolean isSinglePage=(isFirstPage(position) || isLastPage(position));
		
		boolean isLandScape=isLandScape();

		int realCount=getRealCount();
	
		// realPosition keeps the pager index, while position is rewritten below into a page index.
		ZoomLayout zl=new ZoomLayout(context,activity);
		zl.realPosition=position;
		if(isLandScape){
			// Maps pager item n to its first page index 2n-1, so item 3 starts at page 5.
			if(position!=0)
				position=2*position-1;
			else
				position=0;
			
		}
		
		
		//In landscape, se la pagina e' la prima o l'ultima, si usa il layout a pagina singola.
		View page;
		// With 11 pages, item 5 starts at index 9, and 9+2 is not over 11, so it stays a spread of
		// indexes 9 and 10; with 10 pages the same item turns single.
		if((isLandScape && isSinglePage) || (position+2>realCount && isLandScape)){
			isSinglePage=true;
			page=activity.getLayoutInflater().inflate(R.layout.single_page, container, false);
		}else
			page=activity.getLayoutInflater().inflate(R.layout.page, container, false);
		
		TextView numeroPagina=(TextView)page.findViewById(R.id.txtNumeroPagina);
		numeroPagina.setText(Integer.toString(position+1));
		

		zl.task1=new TaskImg(zl,1,true,position);
		if(porta)
			zl.task1.start();
		
		zl.position=position;
		if(isLandScape() && !isSinglePage){
		
				position=position+1;
				if(position<getRealCount()){

					zl.position2=position; //Assegno la posizione alla pagina.
					// Labels are 1-based, so indexes 5 and 6 read as "6 / 7".
					numeroPagina.setText(Integer.toString(position)+" / "+Integer.toString(position+1));//Imposto la numerazione corrispondente alle 2 pagine
					zl.isSinglePage=false;

					zl.task2=new TaskImg(zl,2,false,position);
					if(porta) zl.task2.start();
					
					
				}
			
		}	
		
		// The tag carries the pager index so a view can be matched back to its item.
		zl.setTag(zl.realPosition);
		zl.addView(page);
		container.addView(zl);
		return zl;
	}
	public float getPageWidth(int position) {
		return 1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		// Detaches the view from its parent and calls clear on it before it is dropped.
		ZoomLayout zl=(ZoomLayout)object;

		if(zl!=null){
			zoomViste.remove(zl);
			if(zl.getParent()!=null)
				((ViewGroup) zl.getParent()).removeView(zl);

			zl.clear();
			zl.invalidate();
	
			System.gc();
		
			
		}
	}
	@Override
	public void finishUpdate(ViewGroup container) {
		
	}
	@Override
	public Parcelable saveState() {
		return null;
	}
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}
	@Override
	public void startUpdate(ViewGroup container) {
		
	}
	
	private boolean isFirstPage(int nPagina){
		return (nPagina==0) ? true : false;
	}
	
	private boolean isLastPage(int nPagina){
		return (nPagina==getCount()) ? true : false;
	}
	
	public boolean isLandScape(){
		return activity.getOrientation()==Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public int getItemPosition(Object object) {
		// Forces the pager to destroy and recreate every item whenever notifyDataSetChanged is
		// called.
		return POSITION_NONE;
	}

}
