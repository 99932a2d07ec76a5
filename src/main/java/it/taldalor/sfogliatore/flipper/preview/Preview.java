/*
 * Keeps one thumbnail-strip overlay in the static preview field. init builds all of it: a marker
 * bitmap scaled to 40 dp high, the adapter, and the strip inflated and added hidden to the main
 * layout. mostra builds it on first use and then toggles it, nascondi hides it, impostaPagina
 * scrolls to a page and refresh redraws the visible thumbnails. destroy clears the singleton, so
 * the next mostra builds everything again.
 */
package it.taldalor.sfogliatore.flipper.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.telnomex.R;

public class Preview  {

	/**
	 * Visibility is tracked in this flag instead of being read from the view; isVisible and mostra
	 * rely on it.
	 */
	private boolean visible = false;
	private RelativeLayout mainLayout;
	public HorizontalListView listaPagine;
	public PreviewAdapter previewAdapter;
	public Bitmap bBookmark;
	private View vPreview;
	public static Preview preview;
	public int position = 0;


	public static void init(Activity activity) {
		preview = new Preview();
		preview.bBookmark = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bookmark_thumb);
		// The marker is scaled to 40 dp high with its aspect ratio kept: a 60x120 image at density
		// 2 becomes 40x80 px.
		preview.bBookmark = Bitmap.createScaledBitmap(preview.bBookmark, (int)(preview.bBookmark.getWidth()/(float)preview.bBookmark.getHeight() * Preview.DPtoPX(40)), Preview.DPtoPX(40), false);
		preview.previewAdapter = new PreviewAdapter(activity, preview);
		preview.mainLayout = (RelativeLayout)activity.findViewById(R.id.id_sfogliatore);
		preview.vPreview = activity.getLayoutInflater().inflate(R.layout.activity_sfogliatore_thumbnails, preview.mainLayout, false);
		preview.listaPagine = (HorizontalListView)preview.vPreview.findViewById(R.id.pagerPreview);
		// The adapter is set only if the list has none yet.
		if(preview.listaPagine.getAdapter() == null) {
			preview.listaPagine.setAdapter(preview.previewAdapter);
		}
		preview.vPreview.findViewById(R.id.pagine_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nascondi();
			}
		});

		// A view with a parent cannot be added again, so any earlier parent is detached first.
		if(preview.vPreview!=null && preview.vPreview.getParent()!=null) 
			((ViewGroup)preview.vPreview.getParent()).removeView(preview.vPreview);
		preview.vPreview.setVisibility(View.GONE);
		preview.mainLayout.addView(preview.vPreview);
		preview.setVisible(false);
		refresh();
	}

	///////////////////
	///INSTANTE
	//////////////////
	public static Preview getIstance( Activity activity ) {
		// Creates an empty instance with no views; only init builds them.
		if( preview == null ) preview = new Preview();
		return preview;
	}
	
	/**
	 * Nasconde
	 */
	public static void nascondi() {
		if( preview != null && isVisible() ) {
			preview.vPreview.setVisibility(View.GONE);
			preview.setVisible(false);
		}
	}

	/**
	 * Mostra le preview
	 */
	public static void mostra(Activity activity) {
		// The first call with no view builds the strip and then shows it. Later calls toggle
		// visibility.
		if( preview == null ) preview = new Preview();
		// init leaves vPreview set and the flag false, so the recursive call shows the strip after
		// one level.
		if( !isVisible() && preview.vPreview == null) {
			init(activity);
			mostra(activity);
		} else {
			//altrimenti la mostra o la nasconde
			if( !isVisible() ) {
				preview.setVisible(true);
				preview.vPreview.setVisibility(View.VISIBLE);
			} else nascondi();
		}
	}

	/**
	 * Calcolo pixel
	 */
	public static int DPtoPX(int dp) {
		DisplayMetrics displaymetrics = Sfogliatore.sfogliatore.getResources().getDisplayMetrics();
		// Adding 0.5 rounds to the nearest pixel: 175 dp at density 1.5 is 262.5, giving 263.
		int px = (int) (dp * displaymetrics.density + 0.5);
		return px;
	}

	/**
	 * Posiziona la lista di preview sulla 
	 * pagina richiesta.
	 * 
	 * @param position 
	 */
	public static void impostaPagina(int position) {
    	if( preview != null ) {
	    	preview.position = position;
	    	//DPtoPX(175)*position sono pixel
	    	int x = DPtoPX(175)*position;
	    	if( preview.listaPagine != null ) {
	    		preview.listaPagine.scrollTo(x);
	    	}
	    	refresh();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static RelativeLayout inserisciScrollView(int id, HorizontalScrollView scrollView, LinearLayout scrollLayout, int counter, int widthSezioni,  String lastSezione) {
		RelativeLayout relativeLayout = new RelativeLayout(preview.vPreview.getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DPtoPX(175)*(counter), DPtoPX(40));
		relativeLayout.setLayoutParams(layoutParams);
	    TextView textView = new TextView(scrollView.getContext());
		textView.setId(id);
	    textView.setHeight(DPtoPX(40));
	    textView.setWidth(widthSezioni);
	    textView.setText(lastSezione);
	    textView.setGravity(Gravity.CENTER);
	    textView.setTypeface(null, Typeface.BOLD);
	    relativeLayout.addView(textView);
	    scrollLayout.addView(relativeLayout);
	    return relativeLayout;
	}

	public void setVisible(boolean visible) {
		// Although an instance method, it writes to the singleton, not to this.
		if( preview != null ) 
			preview.visible = visible;
	}
	
	public static boolean isVisible() {
		return preview != null ? preview.visible : false;
	}
	
	/**
	 * After this isVisible returns false and vPreview is gone, so mostra takes the init path
	 * again.
	 */
	public static void destroy() {
		nascondi();
		preview.listaPagine = null;
		preview.previewAdapter = null;
		preview = null;
	}
	
	/**
	 * Ridisegna
	 */
	public static void refresh() {
		// Only the children laid out now are invalidated, so their onDraw checks the bookmark and
		// current page again; off-screen thumbnails pick these up when they are bound.
		if (preview.listaPagine != null && preview.previewAdapter != null && preview.listaPagine!=null) {
			for (int i = 0; i < preview.listaPagine.getChildCount(); i++) {
				ImagePreview imgView = (ImagePreview) preview.listaPagine.getChildAt(i).findViewById(R.id.immagine_issue);
				imgView.invalidate();
			}
		}
	}
		
}
