/*
 * Lists the editions of one shelf item and tracks which one is selected. The selected index is
 * kept in the static posizioniSelezionate map, keyed by the item's shelf position as a string, so
 * a new adapter for the same position restores it. Clicking a row calls selezionaEdizione, which
 * records the choice and updates Edicola's date. Only when the index changes does the click fade
 * the cover, resize its placeholder and ask AdapterScaffale to refresh.
 */
package it.taldalor.edicola;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.edicola.pager.ViewPagerEdicola;
import it.taldalor.edicola.scaffale.AdapterScaffale;
import it.taldalor.models.Edizione;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.util.HashMap;
import java.util.Vector;

public class AdapterEdizioni extends BaseAdapter {

	private Vector<Edizione> edizioni;
	private Vector<View> views;
	private ImageView realImageCover;
	private ImageView imageCover;
	private ItemScaffale itemScaffale;
	private AdapterScaffale adapterScaffale;
	private int position;
	/**
	 * Shared by all adapters: each key is a shelf position such as "3", and each value is an
	 * edition index.
	 */
	public static HashMap<String, Integer> posizioniSelezionate = new HashMap<String, Integer>();
	private int edizioneSelezionata = 0;

	public AdapterEdizioni(AdapterScaffale adapterScaffale, Vector<Edizione> edizioni, ImageView realImageCover, ImageView imageCover, ItemScaffale itemScaffale, int position) {
		this.edizioni = edizioni;
		this.views = new Vector<View>();
		this.position = position;
		this.adapterScaffale = adapterScaffale;
		this.realImageCover = realImageCover;
		this.imageCover = imageCover;
		this.itemScaffale = itemScaffale;
		this.edizioneSelezionata = 0;
		
		
		// With no stored entry, the first edition (index 0) stays selected.
		if (posizioniSelezionate != null) {
			if (posizioniSelezionate.get(String.valueOf(this.position)) != null) {
				this.edizioneSelezionata = posizioniSelezionate.get(String.valueOf(this.position));
			}
		}
	}

	@Override
	public int getCount() {
		return edizioni.size();
	}

	@Override
	public Object getItem(int position) {
		return edizioni.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflate = LayoutInflater.from(parent.getContext());
		final Edizione edizione = (Edizione) getItem(position);
		if (view == null) {
			view = inflate.inflate(R.layout.activity_edicola_edizioni_item, null);
		}
		TextView titolo = (TextView) view.findViewById(R.id.itemEdizioni_titolo);
		titolo.setText(edizione.getDescrizione());
		
		// The selected row hides its border and gets a dark background with alpha 66 out of 255.
		if (position == edizioneSelezionata) {
			view.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.INVISIBLE);
			view.setBackgroundColor(Color.argb(66, 0, 0, 0));
		}
		else {
			view.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.VISIBLE);
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnimationUtility.highlight(view);

				Edizione edizione = edizioni.get(position);

				if (selezionaEdizione(position)) {
					realImageCover.startAnimation(AnimationUtility.getFadeOutAnimation());

					// Keeps the cover's aspect ratio at the current width: a 300 px wide view with
					// a 600x900 cover gets a height of 300 / 600 * 900 = 450.
					imageCover.getLayoutParams().height = (int) ((float) imageCover.getWidth() / (float) edizione.getCover_width() * (float) edizione.getCover_height());

					ViewPagerEdicola viewPager = (ViewPagerEdicola) ((Activity) realImageCover.getContext()).findViewById(R.id.edicola_pager);

					// Passes the pager's current page and the index of the chosen edition.
					adapterScaffale.setImageScaffale(viewPager.getListener().getPosition(), position);
					adapterScaffale.notifyDataSetChanged();

				}
			}
		});
		views.add(view);
		return view;
	}

	public int getEdizioneSelezionata() {
		return this.edizioneSelezionata;
	}

	/**
	 * Always stores the choice and updates the date, even when the same edition is clicked again.
	 * Returns true only if the index changed, and in that case first notifies the adapter so rows
	 * redraw their highlight.
	 */
	public boolean selezionaEdizione(int position) {
		
		if (posizioniSelezionate.get(String.valueOf(this.position)) != null) {
			posizioniSelezionate.remove(String.valueOf(this.position));
		}
		
		posizioniSelezionate.put(String.valueOf(this.position), position);
		
		// Type 2 takes the date from the chosen edition and type 1 from the item itself; any other
		// type leaves the date unchanged.
		if(itemScaffale.getType() == 2) {
			Edicola.setDate(itemScaffale.getEdizioni().get(position).getDescrizione_issue());
		}else if(itemScaffale.getType() == 1) {
			Edicola.setDate(itemScaffale.getIssue_descrizione());
		}
		
		boolean isDiverso = false;
		if (this.edizioneSelezionata != position) {
			edizioneSelezionata = position;
			notifyDataSetChanged();
			isDiverso = true;
		}
		return isDiverso;
	}

}
