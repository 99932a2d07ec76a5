/*
 * Fills a magazine view from the weblink fields of a shelf item: the title, the description
 * rendered from HTML, and a cover image loaded by `GetImage`. Tapping the store button opens
 * `link` through an `ACTION_VIEW` intent.
 */
package it.taldalor.edicolasmartphone;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.models.ItemScaffale;
import it.taldalor.utility.GetImage;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class Magazine {
	/**
	 * Set once in the constructor and read by the click listener when the button is tapped.
	 */
	private String link = "";

	public Magazine(final ItemScaffale itemScaffale, final View viewContainer) {

		link = itemScaffale.getWeblink_link();
		String cover = itemScaffale.getWeblink_cover();
		String descrizione = itemScaffale.getWeblink_descrizione();

		TextView txt_titolo = (TextView) viewContainer.findViewById(R.id.txtTestoIssue);
		txt_titolo.setText(itemScaffale.getScaffale_descrizione());

		TextView txt_descrizione = (TextView) viewContainer.findViewById(R.id.txt_descrizione);
		txt_descrizione.setText(Html.fromHtml(descrizione));

		ImageView btn_googleplay = (ImageView) viewContainer.findViewById(R.id.btn_googleplay);
		// On Kindle devices only the button image changes, and the button still opens the same
		// `link`.
		if (Utility.isKindle("Android")) {
			btn_googleplay.setImageResource(R.drawable.appamazon);
		}

		btn_googleplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				viewContainer.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		});

		ImageView imgCover = (ImageView) viewContainer.findViewById(R.id.img_cover);
		GetImage getImage = new GetImage(imgCover);
		getImage.execute(cover);
	}

}
