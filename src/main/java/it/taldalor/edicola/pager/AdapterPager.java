/*
 * Builds one pager page per issue of an ItemScaffale, inflating each page once and caching it by
 * position. destroyItem leaves the page in the container and in the cache and only releases its
 * background cover. instantiateItem fills the texts and hooks the cover click that opens the
 * issue. It then waits for the first layout of the cover view, takes its height, derives the width
 * from the issue's aspect ratio, and calls loadImage. loadImage downloads a cover of that size on
 * a background thread and fades it in on the UI thread; the thread is kept in the image view's tag
 * so a newer load interrupts the older one.
 */
package it.taldalor.edicola.pager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.scaffale.AdapterScaffale;
import it.taldalor.models.IssueMag;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class AdapterPager extends PagerAdapter{

	private ItemScaffale itemPager;
	/**
	 * Position to page view; entries are added and never removed.
	 */
	SparseArray<View> views = new SparseArray<View>();
	
	public AdapterPager(ItemScaffale itemPager, AdapterScaffale adapterScaffale) {
		
		this.itemPager=itemPager;
	}
	
	@Override
	public int getCount() {
		
		return this.itemPager.getIssues().size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		// Works because instantiateItem returns the page view itself as the key object.
		return view==object;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		//setto la cover
		final int finalPosition = position;
		
		final IssueMag issue=this.itemPager.getIssues().get(position);
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View vItemPager;
		// A cached page is not added again, since destroyItem never removes it from the container.
		if(views.get(position)==null){
			
			vItemPager=inflater.inflate(R.layout.activity_edicola_itempager, null);
			container.addView(vItemPager);
			views.put(finalPosition, vItemPager);
		}else{
			
			vItemPager = views.get(finalPosition);
		}
		
		TextView txt_edizione_descrizione = (TextView)vItemPager.findViewById(R.id.txt_edizione_descrizione);
		TextView txt_issue_descrizione = (TextView)vItemPager.findViewById(R.id.txt_issue_descrizione);
		txt_edizione_descrizione.setText(issue.getSub_descrizione());
		txt_issue_descrizione.setText(issue.getIssue_descrizione());
		
		
		//setto immagine intera e bg:
		ImageView imageCover = (ImageView)vItemPager.findViewById(R.id.itempager_img_cover);
		ImageView realImageCover =  (ImageView)vItemPager.findViewById(R.id.itempager_img_cover_bg);
		
		setOnClickListener(vItemPager.findViewById(R.id.itempager_container_cover), vItemPager, finalPosition);

		// Kept as double so the width calculation below does not use integer division.
		double coverHeight = issue.getCover_height();
		double coverWidth = issue.getCover_width(); 
		
		resizeImageCover(imageCover, issue, itemPager, realImageCover,
				coverWidth, coverHeight);
		
		return vItemPager;
	}
	private void setOnClickListener(View v, final View vItemPager,
			final int position) {
		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AnimationUtility.highlight(v);
				// The issue is looked up by position when tapped, from the current issue list.
				IssueMag issue = itemPager.getIssues().get(position);
				try {
					Edicola.apriIssue((Activity) v.getContext(), itemPager.getTestata_id(), issue.getEdizione(), issue.getId(), issue
							.getVersione(), issue.getAvail_start_dttm(), String.valueOf(issue.getPosition()));
				} catch (Exception e) {

					// When the first call throws any exception, the same issue is opened through
					// the Edicola class of the edicolasmartphone package, with the same arguments.
					it.taldalor.edicolasmartphone.Edicola.apriIssue((Activity) v.getContext(), itemPager.getTestata_id(), issue
							.getEdizione(), issue.getId(), issue.getVersione(), issue.getAvail_start_dttm(), String.valueOf(issue
							.getPosition()));
				}
			}
		});
	}


	public static Thread loadImage(final Activity activity, final  ImageView realImageCover,final IssueMag issue,final ItemScaffale itemScaffale,final int width,final int height){
		
		// A load still running for this view is interrupted, so only the newest request updates
		// it.
		if(realImageCover.getTag() != null){
			
			Thread t = (Thread)realImageCover.getTag();
			t.interrupt();
			realImageCover.setTag(null);
		}
		
		Thread t = new Thread(){
			
			@Override
			public void run() {	
				
				// Width and height are the pixel size of the laid-out cover, so the requested
				// image matches it.
				String pathTHUMB="http://covers.example/get_cover_container.php" +
						"?versione="+ issue.getVersione() +
						"&edizione="+ issue.getEdizione() +
						"&issue="+ issue.getId() +
						"&testata="+itemScaffale.getTestata_id() +
						"&appname=com.example.newsstand"+
						"&appversion="+ Utility.getAppVersion(activity)+
						"&width="+width +
						"&height="+height +"&devicetype=android";
				
				
				// Runs on the worker thread, never on the UI thread.
				final Bitmap b = Utility.getImage(pathTHUMB);
				
				// isInterrupted is checked only after the download returns, so an interrupted
				// thread still downloads but its bitmap is not shown.
				if(!isInterrupted()){
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							realImageCover.setImageBitmap(b);
							realImageCover.setVisibility(View.VISIBLE);
							realImageCover.startAnimation(AnimationUtility.getFadeInAnimation());
						}
					});
				}
			}
		};
		
		t.start();
		// Set after start so the next call to loadImage on this view can interrupt this thread.
		realImageCover.setTag(t);
		
		return t;
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		
		// The view stays in the container and in the cache. Only the background cover is released
		// and hidden, until loadImage shows it again.
		View vItempager = (View)object;
		ImageView cover  = (ImageView)vItempager.findViewById(R.id.itempager_img_cover_bg);
		if(cover!=null){
			// Hidden until loadImage makes it visible again.
			Utility.clearIMG(cover);
			cover.setVisibility(View.INVISIBLE);
		}
    }
	private void resizeImageCover(final ImageView imageCover,
			final IssueMag issue, final ItemScaffale itemScaffale,
			final ImageView realImageCover, final double coverWidth, final double coverHeight) {
		
		ViewTreeObserver vto = imageCover.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    public void onGlobalLayout() {
		        
		    	// Removed right away so the sizing and loading run only after the first layout.
		    	imageCover.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	int height = imageCover.getHeight();
		    	// Width keeps the cover's aspect ratio: height 600 with a 750×1000 cover gives
		    	// 600/1000*750 = 450.
		    	int width = (int) (((height/coverHeight)*coverWidth));
		    	imageCover.getLayoutParams().width = width;
		    	loadImage((Activity) imageCover.getContext(), realImageCover, issue, itemScaffale, width, height);
		    }
		});
	}
}
