/*
 * Shows one special shelf item received as the serializable "speciale" extra: a list of its
 * editions, plus the title and cover of the selected edition. It opens with edition 0; tapping a
 * different row selects it and swaps title and cover, and tapping the cover opens the selected
 * edition through Edicola.apriIssue. The cover is sized only after layout and downloaded on a
 * background thread kept in the view's tag, so a newer load interrupts the older one. Both the
 * close button and back finish with the translate_out animation.
 */
package it.taldalor.edicola.speciali;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.taldalor.edicola.Edicola;
import it.taldalor.edicolasmartphone.viewIssue.AdapterEdizioni;
import it.taldalor.models.Edizione;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class Speciali extends Activity {
	private ImageView img_real_cover, img_cover;
	private ItemScaffale itemScaffale;
	private TextView txt_titolo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edicola_speciali);
		findViewById(R.id.web_btn_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.animator.translate_out,
								R.animator.translate_out);
					}
				});

		txt_titolo = (TextView) findViewById(R.id.txt_titolo);

		itemScaffale = (ItemScaffale) getIntent().getSerializableExtra(
				"speciale");
		Log.e("Speciale", itemScaffale.getTestata_descrizione());

		ListView listEdizioni = (ListView) findViewById(R.id.itempager_listedizioni);
		img_real_cover = (ImageView) findViewById(R.id.itempager_img_cover);
		img_cover = (ImageView) findViewById(R.id.itempager_img_cover_bg);
		TextView txt_cover = (TextView) findViewById(R.id.txt_cover);

		final AdapterEdizioni adapterEdizioni = new AdapterEdizioni(
				itemScaffale, img_real_cover, txt_cover, null);
		listEdizioni.setAdapter(adapterEdizioni);
		listEdizioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View vContainer,
					int position, long id) {
				// Tapping the row already selected does nothing.
				if (position != adapterEdizioni.getSelectedPosition()) {
					adapterEdizioni.setSelectedPosition(position);
					adapterEdizioni.notifyDataSetChanged();
					AnimationUtility.highlight(vContainer);

					Edizione edizione = itemScaffale.getEdizioni().get(position);
					apriEdizione(edizione);
				}
			}
		});

		// Outside any try, so the item must have at least one edition.
		final Edizione edizione = itemScaffale.getEdizioni().get(0);

		img_cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the selection at click time, so the cover opens whichever row was tapped
				// last.
				Edizione edizione = itemScaffale.getEdizioni().get(
						adapterEdizioni.getSelectedPosition());
				AnimationUtility.highlight(v);
				Edicola.apriIssue(Speciali.this, itemScaffale.getTestata_id(),
						edizione.getId(), edizione.getIssue(), edizione.getVersione(),
						edizione.getAvail_start_dttm(), edizione.getPosition());

			}
		});

		apriEdizione(edizione);

	}

	/**
	 * Any exception from setting the title or starting the cover load is caught and ignored,
	 * leaving the screen open.
	 */
	private void apriEdizione(Edizione edizione) {
		try {
			txt_titolo.setText(edizione.getDescrizione_issue());

			setImage(img_real_cover, img_cover, edizione);
		} catch (Exception e) {
		}
	}

	/**
	 * The first view is measured, resized and whitened while the second fades out; loadImage later
	 * draws the bitmap into the faded view and clears the first one's background.
	 */
	public void setImage(final ImageView imageCover,
			final ImageView realImageCover, final Edizione edizione) {
		realImageCover.startAnimation(AnimationUtility.getFadeOutAnimation());
		imageCover.setBackgroundColor(Color.WHITE);

		final ViewTreeObserver vto = imageCover.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed on its first call, so sizing runs once per setImage even though each
				// call adds a new listener.
				imageCover.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				int originalHeight = imageCover.getHeight();
				// Scales the width from the measured height to keep the edition's cover
				// proportions.
				int originalWidth = (int) (originalHeight / edizione.getCover_height() * edizione.getCover_width());

				imageCover.getLayoutParams().width = originalWidth;

				loadImage((Activity) imageCover.getContext(), realImageCover,
						imageCover, itemScaffale, edizione, originalWidth,
						originalHeight);
			}
		});
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
    }
	
	public static Thread loadImage(final Activity activity,
			final ImageView realImageCover, final ImageView imageCover,
			final ItemScaffale itemScaffale, final Edizione edizione,
			final int width, final int height) {

		// The tag holds the previous load for this view; interrupting it sets a flag the old
		// thread checks only after its download returns.
		if (realImageCover.getTag() != null) {
			Thread t = (Thread) realImageCover.getTag();
			t.interrupt();
			realImageCover.setTag(null);
		}

		Thread t = new Thread() {
			@Override
			public void run() {

				// Requests the cover at the measured width and height.
				String pathTHUMB = "http://covers.example/"
						+ "get_cover_container.php?versione="
						+ edizione.getVersione() + "&edizione="
						+ edizione.getId() + "&issue=" + edizione.getIssue()
						+ "&testata=" + itemScaffale.getTestata_id()
						+ "&appname=com.example.app"
						+ "&appversion=" + Utility.getAppVersion(activity)
						+ "&width=" + width + "&height=" + height
						+ "&devicetype=android";

				final Bitmap b = Utility.getImage(pathTHUMB);

				// An interrupted load skips the UI update, so a superseded cover never replaces
				// the newer one.
				if (!isInterrupted()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							imageCover.setBackgroundColor(Color.TRANSPARENT);
							realImageCover.setImageBitmap(b);
							realImageCover.startAnimation(AnimationUtility.getFadeInAnimation());
						}
					});
				}
			}
		};
		
		t.start();
		// Stored after start so the next loadImage on this view can interrupt it.
		realImageCover.setTag(t);
		return t;
	}
}
