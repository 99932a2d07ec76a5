/*
 * Shows the detail screen of one magazine from four string extras in the launching intent: title,
 * HTML description, cover image URL and store link. The cover is loaded by a GetImage task bound
 * to the cover ImageView, and the store button opens the link with ACTION_VIEW. Closing by button
 * or by back plays the translate_out animation.
 */
package it.taldalor.edicola;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.utility.GetImage;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class Magazine extends Activity {

    /**
     * Each field is set once in onCreate from the intent; link is read again later, when the store
     * button is clicked.
     */
    private String descrizioneTestata;
    private String link;
    private String cover;
    private String descrizione;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edicola_magazine);

        descrizioneTestata = getIntent().getStringExtra("descrizioneTestata");
        link = getIntent().getStringExtra("link");
        cover = getIntent().getStringExtra("cover");
        descrizione = getIntent().getStringExtra("descrizione");

        TextView txt_titolo = (TextView)findViewById(R.id.txt_titolo);
        txt_titolo.setText(descrizioneTestata);

        TextView txt_descrizione = (TextView)findViewById(R.id.txt_descrizione);
        // The extra is parsed as HTML, so markup in the description shows as styled text rather
        // than raw tags.
        txt_descrizione.setText(Html.fromHtml(descrizione));

        findViewById(R.id.web_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so translate_out replaces the default transition, used
                // here for both the entering and the exiting animation.
                overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
            }
        });

        ImageView btn_googleplay = (ImageView)findViewById(R.id.btn_googleplay);
        // When Utility.isKindle reports true, only the button image changes to appamazon; the
        // click still opens the same link.
        if (Utility.isKindle("Android")) {
            btn_googleplay.setImageResource(R.drawable.appamazon);
        }
        btn_googleplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
                // The link is parsed into a URI, and the system picks whichever app handles that
                // address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });

        ImageView imgCover = (ImageView)findViewById(R.id.img_cover);
        GetImage getImage = new GetImage(imgCover);
        // GetImage was built with the target ImageView, and execute hands it the cover URL to
        // fetch.
        getImage.execute(cover);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
    }
}
