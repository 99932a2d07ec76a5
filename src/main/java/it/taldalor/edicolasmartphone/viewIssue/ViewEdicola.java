/*
 * Sets up a ViewPager over a shelf item through AdapterPager and fills a container with one
 * indicator dot per page. PagerListener receives the same container, so the pager's page changes
 * and the dots are linked there.
 */
package it.taldalor.edicolasmartphone.viewIssue;

import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.taldalor.edicola.pager.AdapterPager;
import it.taldalor.edicola.pager.PagerListener;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;

public class ViewEdicola {
	private View viewEdicola;
	private String date;
	private ItemScaffale itemScaffale;

	public ViewEdicola(View vViewEdicola, ItemScaffale itemScaffale, String date) {
		this.viewEdicola=vViewEdicola;
		this.date=date;
		this.itemScaffale=itemScaffale;
		ViewPager viewPager = (ViewPager) viewEdicola.findViewById(R.id.viewpager_edicola);
		final AdapterPager adapterPager = new AdapterPager(itemScaffale, null);
		viewPager.setAdapter(adapterPager);
		final LinearLayout linearLayout=(LinearLayout)viewEdicola.findViewById(R.id.container_pallini);
		// Clears the dots from any earlier setup of the same view, so rebuilding never doubles
		// them.
		linearLayout.removeAllViews();
		viewPager.setOnPageChangeListener(new PagerListener(null, adapterPager, (LinearLayout)viewEdicola.findViewById(R.id.container_pallini)));
		Resources r=linearLayout.getResources();
		// One dimension sets the dot's width, height and right margin. For example, 8 px gives an
		// 8×8 dot followed by an 8 px gap, or 16 px per dot.
		int px = (int) r.getDimension(R.dimen.pallini_edicola);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
		lp.rightMargin=px;
		if(adapterPager!=null)
		{

				// one page indicator dot per page, the first one highlighted
				linearLayout.post(new Runnable() {
					@Override
					public void run() {
						// The loop runs later on the UI thread through post, reading
						// adapterPager.getCount() at that moment.
						for(int i=0; i<adapterPager.getCount(); i++)
						{
							ImageView imageView=new ImageView(linearLayout.getContext());
							imageView.setLayoutParams(lp);
							// The white dot marks page 0, where the pager starts.
							if(i==0)
							{
								imageView.setImageResource(R.drawable.pallino_edicola_bianco);
							}
							else
							{
								imageView.setImageResource(R.drawable.pallino_edicola_grigio);
							}
							linearLayout.addView(imageView);
						}
					}
				});				

			
		}
	}
}
