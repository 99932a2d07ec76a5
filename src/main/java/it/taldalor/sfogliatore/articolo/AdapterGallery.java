/*
 * Builds one gallery page per Foto: each page inflates a layout holding an image and a caption,
 * then loads the picture on a background thread, downloading it into the folder from Timone first
 * if it is not there yet, and hands the scaled bitmap to the UI thread. Tapping a page's image
 * adds a black overlay to the activity's decor view with a copy of the picture, placed over the
 * thumbnail and animated to fill the screen. The overlay is kept in the public rl field so the
 * hosting activity can remove it. setOffset has to be called before pages are built, because every
 * caption's bottom padding reads it.
 */
package it.taldalor.sfogliatore.articolo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.util.Vector;

import org.jsoup.Jsoup;

public class AdapterGallery extends PagerAdapter{
	
	private Vector<Foto> fotos;
	private Activity activity;
	/**
	 * Extra bottom padding in pixels for captions, meant for the height of the page-indicator row;
	 * a nonzero value keeps the caption view visible even without a description, so pages leave
	 * room for the indicator.
	 */
	private int offset;
	/**
	 * Overlay currently on screen, or null; each tap replaces it, and the host removes it and
	 * clears it on back.
	 */
	public RelativeLayout rl;
	
	public AdapterGallery(Vector<Foto> fotos, Activity activity) {
		super();
		this.fotos = fotos;
		this.activity = activity;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}

	
	@Override
	public int getCount() {
		return fotos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by their own root view, which instantiateItem returns.
		return view == object;
	}
	

	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View v = inflater.inflate(R.layout.activity_sfogliatore_articolo_imagegallery, null);		
		final Foto foto = fotos.get(position);
		final ImageView fotoImage    = (ImageView)v.findViewById(R.id.articolo_foto);
		TextView fotoDescrizione = (TextView)v.findViewById(R.id.articolo_foto_descrizione);
		
		// The caption is kept when there is a description or an offset to reserve; for example, an
		// empty description with offset 0 makes it GONE.
		if ((foto.getDescrizione() != null && !foto.getDescrizione().equals("")) || offset != 0) {
			// Jsoup.parse(...).text() drops the HTML tags and leaves only the plain text.
			fotoDescrizione.setText(foto.getDescrizione() != null ? Jsoup.parse(foto.getDescrizione()).text() : "");
			
			if (foto.getDescrizione() != null && !foto.getDescrizione().equals("")) {
				// With a description, the layout's own padding is kept and offset is added below
				// it; without one, the padding is replaced by offset alone.
				fotoDescrizione.setPadding(fotoDescrizione.getPaddingLeft(), fotoDescrizione.getPaddingTop(), fotoDescrizione.getPaddingRight(), fotoDescrizione.getPaddingBottom()+offset);
			}
			else {
				fotoDescrizione.setPadding(0, 0, 0, offset);
			}
		}
		else
			fotoDescrizione.setVisibility(View.GONE);
		
		fotoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rl = new RelativeLayout(v.getContext());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rl.setLayoutParams(lp);
				rl.setBackgroundColor(Color.argb(255, 0, 0, 0));
				ImageView imageView = new ImageView(v.getContext());
				RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lpImg.addRule(RelativeLayout.CENTER_IN_PARENT);
				// Places the copy where the thumbnail is on screen: the vertical margin is the
				// container's top summed up to the root view, plus the image's top, minus the
				// article's current scroll.
				lpImg.setMargins(fotoImage.getLeft(), getRelativeTop(container)+fotoImage.getTop()-ArticoloScrollView.scrollY(), lpImg.rightMargin, lpImg.bottomMargin);
				lpImg.width=fotoImage.getWidth();
				lpImg.height=fotoImage.getHeight();
				imageView.setLayoutParams(lpImg);
				String pathImmagine = Timone.getFolder()+FileUtility.getFileNameFromUrl(foto.getPath());
				// Decoded again from the local file on each tap; if the download has not finished,
				// b is null and the overlay shows no image.
				Bitmap b = BitmapFactory.decodeFile(pathImmagine);
				
				if (b != null) {
					b = scalaImmagine(b);
				}
				
				imageView.setImageBitmap(b);
				rl.addView(imageView);
				rl.setFocusable(true);
				rl.setClickable(true);
				rl.setVisibility(View.INVISIBLE);
				((ViewGroup)activity.getWindow().getDecorView()).addView(rl);
				rl.startAnimation(AnimationUtility.getFadeInAnimation());
				
				//CALCOLO LO SCALE
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// x and y are the screen-to-thumbnail ratios; the height ratio is used only if the
				// width scaled by it still fits the screen. Example: screen 1080x1920, thumbnail
				// 540x300 gives x=2 and y=6.4; 540*6.4=3456 > 1080, so the scale is 2.
				float x = (float)((double)displaymetrics.widthPixels/(double)fotoImage.getWidth());
				float y = (float)((double)displaymetrics.heightPixels/(double)fotoImage.getHeight());
				float finalScale = (displaymetrics.widthPixels >= (fotoImage.getWidth()*y))? y : x;
				imageView.startAnimation(AnimationUtility.getScaleAnimation(finalScale, finalScale, lpImg.width/2, lpImg.height/2));
			}
		});					
		
		// Download and decoding are file and network work, so they run off the UI thread; a new
		// thread is started for each page built.
		new Thread() {
			public void run() {
				String pathImmagine = Timone.getFolder()+FileUtility.getFileNameFromUrl(foto.getPath());
				File imagefile = new File(pathImmagine);
				if (!imagefile.exists()) {
					String urlImmagine = "http://cdn.publisher.example/_deploy//" + Timone.testata + "/" + Timone.issue + "/" + Timone.edizione + "/" + Timone.versione + "/" + foto.getPath();
					Utility.download(urlImmagine,pathImmagine, (Activity)container.getContext(), "com.example.reader");
				}				
				Bitmap b = BitmapFactory.decodeFile(pathImmagine);

				if (b != null) {
					b = scalaImmagine(b);
				}		
				
				// Views may only be touched on the UI thread, so the bitmap is posted there.
				setFotoImage(container, fotoImage, b);
			};
		}.start();
		
		container.addView(v);
		return v;
	}

	
	
	/**
	 * Caps the longer side at 2000 pixels and keeps the aspect ratio; smaller bitmaps come back as
	 * the same instance. Example: 4000x3000 becomes 2000x1500; squares take the second branch.
	 */
	public static Bitmap scalaImmagine(Bitmap b) {
		double maxDim = 2000;
		if (b.getWidth() > maxDim || b.getHeight() > maxDim) {
			int height = 0;
			int width  = 0;
			
			if (b.getWidth() > b.getHeight()) {
				height = (int)(maxDim/b.getWidth()*b.getHeight());
				width = (int)maxDim;
			}
			else if (b.getHeight() >= b.getWidth()) {
				height = (int)maxDim;
				width = (int)(maxDim/b.getHeight()*b.getWidth()); 
			}
			
			b = Bitmap.createScaledBitmap(b, width, height, true);
		}
		return b;
	}
	
	private void setFotoImage(View container, final ImageView fotoImage, final Bitmap b) {
		((Activity) container.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fotoImage.setImageBitmap(b);
			}
		});
	}
	
	/**
	 * Adds up getTop of the view and of each ancestor until the parent is the root view, giving
	 * the view's top within the window.
	 */
	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent()); 
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Clears the page's image through Utility.clearIMG before the page leaves the pager.
		View view = (View) object;
		ImageView img = (ImageView) view.findViewById(R.id.articolo_foto);
		Utility.clearIMG(img);
		container.removeView(view);
	}

}
