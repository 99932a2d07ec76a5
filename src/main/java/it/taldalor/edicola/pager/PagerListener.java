/*
 * Listens to page changes of a pager. When built with a shelf adapter, it first aligns the shelf
 * with the stored selection: the selected item, its page, and the chosen date index. Any scroll
 * callback turns touch back on for every ViewPagerEdicola. A page selection stores the page in a
 * static field and redraws a row of dots, one per page, with the selected page in white.
 */
package it.taldalor.edicola.pager;

import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.taldalor.edicola.AdapterEdizioni;
import it.taldalor.edicola.scaffale.AdapterScaffale;
import it.taldalor.telnomex.R;

public class PagerListener implements ViewPager.OnPageChangeListener {

	/**
	 * The page last selected in any pager (static, so every listener shares it).
	 */
	private static int position;
	private AdapterScaffale adapterScaffale;
	private AdapterPager adapterPager;
	private LinearLayout container_pallini;

	public PagerListener(AdapterScaffale adapterScaffale, AdapterPager adapterPager, LinearLayout container_pallini) {

		// With no shelf adapter the alignment is skipped.
		if(adapterScaffale != null){
			this.adapterScaffale=adapterScaffale;
			// Looks up the chosen date index stored for the shelf's selected item (keyed as a
			// string), defaulting to 0, and aligns the shelf with it.
			int scaffale = AdapterScaffale.getPosizioneSelezionata();
			// With scaffale 3 and an entry "3" holding 2, edizioneScelta is 2; with no entry it is
			// 0.
			int edizioneScelta = AdapterEdizioni.posizioniSelezionate.get(String.valueOf(scaffale))!=null ? AdapterEdizioni.posizioniSelezionate.get(String.valueOf(scaffale)).intValue() : 0;
			this.adapterScaffale.selezionaEdizione(scaffale);
			this.adapterScaffale.vaiAEdizionePagina(scaffale);
			this.adapterScaffale.setDate(edizioneScelta);
		}
		this.adapterPager=adapterPager;
		this.container_pallini = container_pallini;

	}

	public void onPageScrollStateChanged(int state) {

		// Any scroll activity re-enables touch for all ViewPagerEdicola instances through the
		// shared static flag.
		ViewPagerEdicola.setAbilitato(true);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		ViewPagerEdicola.setAbilitato(true);
	}

	public void onPageSelected(final int position) {

		// Stored even when adapterPager is null, in which case the dots are left as they are.
		PagerListener.position=position;
		Resources r = container_pallini.getResources();
		int px = (int) r.getDimension(R.dimen.pallini_edicola);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px,px);
		// One dimension sets both the dot size and the gap after each dot.
		lp.rightMargin = px;
		if(adapterPager != null){
			container_pallini.post(new Runnable() {
				
				@Override
				public void run() {
					
					// Posted to the container's message queue; the page count is read when the
					// rebuild runs.
					container_pallini.removeAllViews();
					//un pallino per pagina, bianco quello della pagina selezionata
					for (int i = 0; i < adapterPager.getCount(); i++) {
						
						ImageView imageView = new ImageView(container_pallini.getContext());
						imageView.setLayoutParams(lp);
						if(i==position){
							
							imageView.setImageResource(R.drawable.pallino_edicola_bianco);
						}else{
							
							imageView.setImageResource(R.drawable.pallino_edicola_grigio);
						}
						container_pallini.addView(imageView);
					}
				}
			});
		}		
	}


	public int getPosition() {


		// Static, so every listener returns the last page selected in any pager.
		return position;
	}



}
