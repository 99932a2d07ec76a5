/*
 * Shows one shelf item: a title taken from its first edition, an optional edition spinner, and a
 * cover. The cover's width is derived from its aspect ratio once layout gives the view a height.
 * loadImage fetches the sized cover on a thread and stores that thread in the view's tag, so a
 * newer load cancels an older one and stale results are dropped. Clicking the cover opens the
 * currently chosen edition through Edicola.apriIssue.
 */
package it.taldalor.edicolasmartphone.viewIssue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.models.Edizione;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class ViewIssue {
    private View vViewIssue;
    private ImageView imageCover;
    private ImageView realImageCover;
    private ItemScaffale itemScaffale;
    private Spinner spinner;

    public ViewIssue(View vViewIssue, ItemScaffale itemScaffale, String date) {
        this.vViewIssue = vViewIssue;
        this.itemScaffale = itemScaffale;
        imageCover=(ImageView) vViewIssue.findViewById(R.id.itempager_img_cover);
        // Edition 0 supplies the title and the first cover. An empty edition list throws
        // IndexOutOfBoundsException here.
        final Edizione edizione= itemScaffale.getEdizioni().get(0);
        realImageCover=(ImageView) vViewIssue.findViewById(R.id.itempager_img_cover_bg);
        spinner= (Spinner) vViewIssue.findViewById(R.id.spinner_edizioni);
        TextView textTitolo= (TextView) vViewIssue.findViewById(R.id.txtTestoIssue);
        textTitolo.setText("Edicola " + edizione.getDescrizione_issue());
        // "CEM" always gets the spinner. Otherwise show_edizioni 0 hides it, 1 shows it, and any
        // other value leaves the layout as inflated.
        if (itemScaffale.getTestata_id().equals("CEM")) {
            initSpinner();
        } else {
            if (itemScaffale.getShow_edizioni() == 0) {
                spinner.setVisibility(View.GONE);
                vViewIssue.findViewById(R.id.spinner_holder).setVisibility(View.GONE);
            } else if (itemScaffale.getShow_edizioni() == 1) {
                initSpinner();
            }
        }
        apriEdizione(edizione);
    }

    /**
     * Called at construction and by AdapterEdizioni on each selection. Each call resizes the cover
     * and replaces the click listener, so a click always opens the most recently chosen edition.
     */
    public void apriEdizione(final Edizione edizione) {
        resizeImageCover(imageCover, itemScaffale, edizione, realImageCover, edizione.getCover_width(), edizione.getCover_height());
        realImageCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 editions carry their own testata and issue; every other type uses the
                // shelf item's ids.
                Edicola.apriIssue((Activity) v.getContext(),
                        edizione.getType() == 2 ? edizione.getTestata() : itemScaffale.getTestata_id(),
                        edizione.getId(),
                        edizione.getType() == 2 ? edizione.getIssue() : itemScaffale.getIssue_id(),
                        edizione.getVersione(), edizione.getAvail_start_dttm(), edizione.getPosition());
            }
        });
    }

    private void initSpinner() {
        vViewIssue.findViewById(R.id.spinner_holder).setVisibility(View.VISIBLE);
        TextView textView = (TextView) vViewIssue.findViewById(R.id.txtEdizione);
        AdapterEdizioni adapter = new AdapterEdizioni(itemScaffale, realImageCover, textView, this);
        spinner.setAdapter(adapter);
        // The spinner is kept invisible while the holder forwards taps to it through performClick.
        // The holder and the txtEdizione label therefore act as the visible control.
        spinner.setVisibility(View.INVISIBLE);
        spinner.setOnItemSelectedListener(adapter);
        vViewIssue.findViewById(R.id.spinner_holder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
    }

    private void resizeImageCover(final ImageView imageCover, final ItemScaffale itemScaffale, final Edizione edizione,
                                  final ImageView realImageCover, final double coverWidth, final double coverHeight) {
        ViewTreeObserver vto = imageCover.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so each apriEdizione call measures and loads exactly once.
                imageCover.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = imageCover.getHeight();
                // Keeps the cover's aspect ratio from the measured height. For example, height 600
                // and a 300×400 cover give 600 / 400.0 × 300 = 450 px. The division is done in
                // doubles because the cover dimensions are doubles.
                int width = (int) (height / coverHeight * coverWidth);
                imageCover.getLayoutParams().width = width;
                loadImage((Activity) imageCover.getContext(), realImageCover, itemScaffale, edizione, width, height);
            }
        });
    }

    static public Thread loadImage(final Activity activity, final ImageView realImageCover, final ItemScaffale itemScaffale, final Edizione edizione, final int width, final int height) {
        // a pending load for the same view is stored in its tag and interrupted
        if (realImageCover.getTag() != null) {
            Thread t = (Thread) realImageCover.getTag();
            // Interrupting only marks the old thread; it still finishes its download, but then
            // skips posting its result.
            t.interrupt();
            realImageCover.setTag(null);
        }
        Thread t = new Thread() {
            @Override
            public void run() {
                // Requests a cover container rendered at the exact measured size, with the same
                // type-2 choice of issue and testata as the click handler.
                String pathTHUMB =
                        "http://magazine.example/get_cover_container.php?" +
                                "versione=" + edizione.getVersione() +
                                "&edizione=" + edizione.getId() +
                                "&issue=" + (edizione.getType() == 2 ? edizione.getIssue() : itemScaffale.getIssue_id()) +
                                "&testata=" + (edizione.getType() == 2 ? edizione.getTestata() : itemScaffale.getTestata_id()) +
                                "&appname=" + "com.example.newsstand" +
                                "&appversion=" + Utility.getAppVersion(activity) +
                                "&width=" + width +
                                "&height=" + height +
                                "&devicetype=" + "android";

                final Bitmap b = Utility.getImage(pathTHUMB);
                // Keeps this thread's identity for the tag comparison on the UI thread.
                final Thread load = this;
                if (!isInterrupted()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // a newer load for the same view has taken its tag
                            if (realImageCover.getTag() != load) return;
                            realImageCover.setImageBitmap(b);
                            realImageCover.startAnimation(AnimationUtility.getFadeInAnimation());
                        }
                    });
                }
            }
        };
        t.start();
        // The tag is set after start. When loadImage is called on the UI thread, as from
        // onGlobalLayout, the posted check cannot run before this line, so the comparison sees
        // this thread.
        realImageCover.setTag(t);
        return t;
    }
}
