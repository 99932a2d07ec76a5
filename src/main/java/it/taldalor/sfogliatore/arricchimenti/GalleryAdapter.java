package it.taldalor.sfogliatore.arricchimenti;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.taldalor.telnomex.R;
import it.taldalor.utility.GetImage;

/**
 * Serves pages from the static Arr_Gallery.foto. Each page wraps the inflated photo layout in a
 * new RelativeLayout and starts GetImage to load the photo's url into it asynchronously.
 * destroyItem frees the bitmap and removes the page.
 */
public class GalleryAdapter extends PagerAdapter {
	@Override
	public int getCount() {
		return Arr_Gallery.foto.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The RelativeLayout returned by instantiateItem is itself the page key.
		return view==object;
	}

	@Override
	public RelativeLayout instantiateItem(ViewGroup container, int position) {
		LayoutInflater in = LayoutInflater.from(container.getContext());
		View viewFoto = in.inflate(R.layout.activity_sfogliatore_arricchimenti_gallery_foto, null);
	    RelativeLayout rl = new RelativeLayout(container.getContext());
		rl.addView(viewFoto);		
		ImageView imgView = (ImageView) rl.findViewById(R.id.img_fotogallery); 
		Foto foto = Arr_Gallery.foto.get(position);
		new GetImage(imgView).execute(foto.url);
		
		container.addView(rl);		
		return rl;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		RelativeLayout rl = (RelativeLayout) object;
		if(rl != null)
		{
			ImageView img = (ImageView) rl.findViewById(R.id.img_fotogallery);  			
			if(img.getDrawable() != null)
			{
				// The bitmap is recycled to free its pixel memory as soon as the page leaves the
				// pager.
				Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
				
				if(b!=null)
					b.recycle();
			}
			
			// The image is cleared after recycling so the view never draws the recycled bitmap.
			img.setImageBitmap(null);
			container.removeView(rl);
		}
	}
}
