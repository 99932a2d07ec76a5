/*
 * Reacts to pager movement. Each selection updates the preview strip, records the new item,
 * reports a page flip with the 1-based page shown, and shows an interstitial on the UI thread
 * every tenth flip. When scrolling settles, it re-enables the pager, re-allows page changes after
 * a short delay and publishes the current item. It then enables the pencil button only if a
 * visible page is paintable. Landscape items are mapped to page indexes with the same 2n-1 rule
 * the adapter uses.
 */
package it.taldalor.sfogliatore.flipper.sfogliatore;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import it.taldalor.edicola.ADVGoogle;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.preview.Preview;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.telnomex.R;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;

public class GalleryChangePage implements ViewPager.OnPageChangeListener {

	private int nPagina = 0;
	/**
	 * Static, so the flip count carries over across listener instances.
	 */
	public static int pagineSfogliate = 0;
	public static final int NPAGINE_INTERSTITIAL = 10;
	private Activity activity;

	public GalleryChangePage(Activity activity) {
		this.activity = activity;
	}

	public void setnPagina(int nPagina) {
		this.nPagina = nPagina;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			if (Sfogliatore.adapter != null && Sfogliatore.timone != null) {

				eliminaPrev(nPagina);

				caricaImmagine(nPagina);

				CustViewPager.impostaAbilitato(true);

				// Sets the flag from a background thread after about 100 ms, so page changes stay
				// blocked briefly after the pager settles.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						Sfogliatore.enableCambioPagina = true;
					}
				}.start();

				Sfogliatore.setCurrentPage(nPagina);
				((Sfogliatore) this.activity).refreshBottoni();

				boolean paintable = false;

				int position = nPagina;
				
				
				// Item n in landscape starts at page 2n-1, so item 3 checks pages 5 and 6.
				if (Sfogliatore.adapter.isLandScape()) {
					if (position != 0)
						position = 2 * position - 1;
					else
						position = 0;
				}
				
				if(Sfogliatore.timone.pagine!=null){
					
					Pagina pagina = Sfogliatore.timone.pagine.get(position);
					if (pagina.paintable)
						paintable = true;

					// On the last spread the second index can lie past the end of the list; the
					// exception is swallowed and only the first page counts.
					try {
						if (Sfogliatore.adapter.isLandScape()) {
							if (position != 0) {
								Pagina pagina1 = Sfogliatore.timone.pagine.get(position+1);
								if (pagina1.paintable)
									paintable = true;
							}
							
						}
					} catch (Exception e) {
					}
				}

				// If no visible page is paintable, the pencil is dimmed to alpha 100 and disabled;
				// otherwise it is fully opaque and clickable.
				View pencil = activity.findViewById(R.id.btn_pencil);
				if (!paintable)
					((ImageButton) pencil).setAlpha(100);
				else
					((ImageButton) pencil).setAlpha(255);

				pencil.setFocusable(paintable);
				pencil.setClickable(paintable);
				pencil.setEnabled(paintable);
			}
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int nPagina) {
		Preview.impostaPagina(nPagina);
		
		this.nPagina = nPagina;
		
		// Searches only the pager's current children, so it returns null when no attached view
		// matches, and then no flip is reported.
		ZoomLayout zoomLayout=findZoomlayout(nPagina);
		if(zoomLayout!=null){
			Log.d("GalleryChangePage", "SELECTED PAGE POSITION: "+zoomLayout.position);
			UtilAppFlyer.pageFlip(this.activity, Timone.testata, Timone.issue, Timone.edizione, zoomLayout.position+1);	
			UtilGoogleAnalytics.pageFlip(this.activity, "UA-00000000-0", Timone.testata, Timone.issue, Timone.edizione, zoomLayout.position+1);	
		}
		
		pagineSfogliate++;

		// The counter resets to zero after the interstitial is shown, so it repeats every ten
		// selections.
		if (pagineSfogliate == NPAGINE_INTERSTITIAL) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ADVGoogle.showInterstitial(activity, R.layout.activity_interstitial_flipper, "/0000/example/interstitial");
				}
			});

			pagineSfogliate = 0;
		}
	}

	public void caricaImmagine(int nPagina) {

	}

	public void eliminaPrev(int nPagina) {

	}
	
	public static ZoomLayout findZoomlayout(int nPosition){
		int nChildZoomLayout = Sfogliatore.viewPager.getChildCount();
		for (int i = 0; i < nChildZoomLayout; i++) {
			
			ZoomLayout zoomlayout = (ZoomLayout) Sfogliatore.viewPager.getChildAt(i);
			if (!Sfogliatore.adapter.isLandScape()) {
				if (nPosition == zoomlayout.position){
					return zoomlayout;
				}
			} else {
				
				int position=zoomlayout.position;
				// Reverses the adapter mapping: first page index 5 gives item (5+1)/2 = 3, while
				// indexes 0 and 1 already equal item numbers 0 and 1.
				if(zoomlayout.position!=0 && zoomlayout.position!=1) position =  (zoomlayout.position+1)/2;
				
				if (nPosition == position){
					return zoomlayout;
				}
				
			}
		}
		return null;
	}
}
