/*
 * Supplies shelf item views to either a standard ListView or the custom HListView attached through
 * setListView, each view showing the item description, a cover downloaded on a background thread
 * and, for items of type 5, a store icon. Covers are cached by URL, and a second map records the
 * URLs whose download thread has started, so each cover is fetched once. When a download finishes,
 * the bitmap is cached on the UI thread and notifyChange refreshes whichever list is attached.
 * setListView must run before notifyChange or selezionaEdizione, since both read listClass. The
 * selected shelf position is static, shared by every instance and reset to 0 by each constructor.
 */
package it.taldalor.edicola.scaffale;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.taldalor.edicola.Edicola;
import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.models.Edizione;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.utility.Utility;

import java.util.HashMap;

public class AdapterScaffale extends BaseAdapter {
	private Activity activity;
	private HashMap<String, Bitmap> cacheImmagine = new HashMap<String, Bitmap>();
	private HashMap<String, Thread> cacheThread = new HashMap<String, Thread>();
	/**
	 * Static, so every adapter reads and writes the same selection, which setDate uses to pick the
	 * shelf.
	 */
	private static int posizioneSelezionata = 0;
	private AvailIssuesScaffale availIssuesScaffale;
	/**
	 * Maps a shelf position to the index of the edition whose cover it shows; positions without an
	 * entry use edition 0.
	 */
	private HashMap<Object, Object> itemEdizioni = new HashMap<Object, Object>();
	/**
	 * Held as a plain Object; listClass keeps its runtime class name to choose between the
	 * ListView and HListView paths.
	 */
	private Object listView;
	private String listClass;
	/**
	 * Keeps the latest view returned by getView for each position.
	 */
	private SparseArray<View> views;

	public AdapterScaffale(Activity activity,
			AvailIssuesScaffale avaiIssuesScaffale) {
		super();
		posizioneSelezionata = 0;
		this.availIssuesScaffale = avaiIssuesScaffale;
		this.activity = activity;
		views = new SparseArray<View>();
	}

	public void setListView(Object listView) {
		this.listView = listView;
		this.listClass = listView.getClass().getName();
	}

	@Override
	public int getCount() {
		return availIssuesScaffale.getItemsScaffale().size();
	}

	@Override
	public Object getItem(int position) {
		return availIssuesScaffale.getItemsScaffale().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public static int getPosizioneSelezionata() {
		return posizioneSelezionata;
	}

	public static void setPosizioneSelezionata(int posizioneSelezionata) {
		AdapterScaffale.posizioneSelezionata = posizioneSelezionata;
	}

	/**
	 * Records which edition's cover a shelf shows, then refreshes so the next getView builds that
	 * edition's cover URL.
	 */
	public void setImageScaffale(int posizioneScaffale, int posizione) {
		itemEdizioni.put(posizioneScaffale, posizione);
		notifyChange();
	}

	public void notifyChange() {
		
		// Only the exact ListView class name takes the standard path; any other class, a ListView
		// subclass included, is cast to HListView.
		if (listClass.equals("android.widget.ListView")) {
			
			notifyDataSetChanged();
		} else {
			((HListView) listView).dataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View vItemScaffale, ViewGroup container) {
		final LayoutInflater inflater = LayoutInflater.from(container.getContext());
		// HListView passes back the view it stored for this position, so that view is refilled
		// rather than inflated again.
		if (vItemScaffale == null) {
			vItemScaffale = inflater.inflate(R.layout.activity_edicola_itemscaffale, container, false);
		}

		final ItemScaffale itemScaffale = (ItemScaffale) getItem(position);
		final TextView textItem = (TextView) vItemScaffale.findViewById(R.id.itemscaffale_text);
		final ImageView imageView = (ImageView) vItemScaffale.findViewById(R.id.itemscaffale_image);
		int posEdizione = 0;
		if (itemEdizioni.get(position) != null) {
			posEdizione = (Integer) itemEdizioni.get(position);
		}
		final String urlImmagine = getCoverScaffale(activity, itemScaffale, posEdizione);
		// Clears the reused image so it doesn't keep showing another item's cover while this one
		// downloads.
		imageView.setImageBitmap(null);

		final ImageView img_store = (ImageView) vItemScaffale.findViewById(R.id.img_store);
		if (itemScaffale.getType() != 5) {
			img_store.setVisibility(View.GONE);

		} else {

			if (Utility.isKindle("Android")) {
				img_store.setImageResource(R.drawable.magazine_amazon);
			} else {
				img_store.setImageResource(R.drawable.magazine);
			}

			img_store.setVisibility(View.VISIBLE);
		}

		// On a cache miss a download starts only if no thread is recorded for this URL; a repeat
		// getView during the download leaves the image empty until the completion refresh.
		if (cacheImmagine.get(urlImmagine) == null) {
			if (cacheThread.get(urlImmagine) == null) {
				Thread download = new Thread() {
					public void run() {
						final Bitmap b = Utility.getImage(urlImmagine);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs on the UI thread; notifyChange rebuilds the list so every
								// view for this URL picks the bitmap up from the cache.
								cacheImmagine.put(urlImmagine, b);
								imageView.setImageBitmap(b);
								notifyChange();
							}
						});
					}
				};
				cacheThread.put(urlImmagine, download);
				download.start();
			}
		} else {
			imageView.setImageBitmap(cacheImmagine.get(urlImmagine));
		}
		textItem.setText(itemScaffale.getScaffale_descrizione());

		if (views.get(position) != null) {
			views.remove(position);
		}
		views.put(position, vItemScaffale);

		return vItemScaffale;
	}

	/**
	 * Returns the item's own thumb when it is set; otherwise builds a cover-service URL for the
	 * edition at the given index, using the shelf's testata and issue ids when the edition has
	 * none. If that edition can't be read, for example index 3 on a shelf with two editions, the
	 * exception is logged and an empty string is returned.
	 */
	public String getCoverScaffale(Activity activity,
			ItemScaffale itemScaffale, int position) {
		String thumb = itemScaffale.getScaffale_thumb();
		if (thumb == null || thumb.equals("")) {
			try {
				Edizione edizione = itemScaffale.getEdizioni().get(
						position);
				thumb = "http://covers.example/"
						+ "get_cover_scaffale_magazines.php?appname="
						+ "com.example.app"
						+ "&appversion="
						+ Utility.getAppVersion(activity)
						+ "&testata="
						+ (edizione.getTestata() != null ? edizione
								.getTestata() : itemScaffale.getTestata_id())
						+ "&issue="
						+ (edizione.getIssue() != null ? edizione.getIssue()
								: itemScaffale.getIssue_id()) + "&versione="
						+ edizione.getVersione() + "&edizione="
						+ edizione.getId() + "&retina=1";
			} catch (Exception e) {
				Log.e("AdapterScaffale",
						"Impossibile trovare la cover pos: " + position);
				thumb = "";
			}
		}
		return thumb;
	}

	/**
	 * Scrolls only an HListView; vaiAEdizione below scrolls only a ListView, and each does nothing
	 * for the other kind of list or when none is set.
	 */
	public void vaiAEdizionePagina(int position) {
		if (listView != null && !listClass.equals("android.widget.ListView")) {
			((HListView) listView).scrollTo(position);
		}
	}

	public void vaiAEdizione(int position) {
		if (listView != null && listClass.equals("android.widget.ListView")) {
			((ListView) listView).smoothScrollToPosition(position);
		}
	}

	/**
	 * Leaves the list as it is; the cover is downloaded again only on a later getView.
	 */
	public void rimuoviImmagine(int position) {
		if (cacheImmagine != null) {
			// The cache is keyed by the cover URL that getView builds for this position; its thread
			// entry goes too, so the next getView downloads the cover again.
			String urlImmagine = getCoverScaffale(activity, (ItemScaffale) getItem(position),
					itemEdizioni.get(position) != null ? (Integer) itemEdizioni.get(position) : 0);
			cacheImmagine.remove(urlImmagine);
			cacheThread.remove(urlImmagine);
		}
	}

	/**
	 * For a type 2 shelf the date comes from the given edition of the selected shelf; for any
	 * other type, from the shelf's own issue description.
	 */
	public void setDate(int edizione) {
		ItemScaffale scaffale = availIssuesScaffale.getItemsScaffale()
				.get(getPosizioneSelezionata());
		if (scaffale.getType() == 2) {
			Edicola.setDate(scaffale.getEdizioni().get(edizione)
					.getDescrizione_issue());
		} else {
			Edicola.setDate(scaffale.getIssue_descrizione());
		}
	}

	/**
	 * Refreshes only a standard ListView; an attached HListView isn't redrawn here. The result is
	 * always false.
	 */
	public boolean selezionaEdizione(int position) {
		if (position != posizioneSelezionata) {
			posizioneSelezionata = position;
			if (listClass.equals("android.widget.ListView")) {
				notifyDataSetChanged();
			}
		}
		return false;
	}
}
