/*
 * Full-screen photo gallery for one enrichment. onCreate reads the item children of the static
 * arr's element and rebuilds the static foto vector, which GalleryAdapter reads by position. A
 * ViewPager shows the photos, and a "n di totale" label follows the selected page.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import it.taldalor.sfogliatore.timone.pagine.Arrichimento;
import it.taldalor.telnomex.R;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Arr_Gallery extends Activity {
	/**
	 * Must be set by the caller before this activity starts; onCreate dereferences it directly.
	 */
	public static Arrichimento arr;
	/**
	 * Shared with GalleryAdapter and rebuilt on every onCreate.
	 */
	public static Vector<Foto> foto;
	public static int totale = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        
		
		setContentView(R.layout.activity_sfogliatore_arricchimenti_gallery);
		
        NodeList nodi = arr.elemento.getElementsByTagName("item");
		foto = new Vector<Foto>();

		for(int i = 0; i<nodi.getLength(); i++)
		{			
			Foto foto = new Foto(); 
			Element nodo = (Element)nodi.item(i);		
			// nFoto is 1-based, while the pager position is 0-based.
			foto.nFoto = i+1;
			foto.url = nodo.getElementsByTagName("url").item(0).getTextContent();
			Arr_Gallery.foto.add(foto);	
		}				
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.foto_gallery);
				
		GalleryAdapter adapter = new GalleryAdapter();
		viewPager.setAdapter(adapter);
		
	    final Activity gallery = this; 
	    
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){   

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				final TextView testoPagine = (TextView) gallery.findViewById(R.id.testo_npagine);
					// For example, position 2 of 5 shows "3 di 5".
					testoPagine.setText(position+1 + " di " + totale);
			}

		});
		TextView testoPagine = (TextView) findViewById(R.id.testo_npagine);
		// Taken from the adapter after foto is filled, so it equals the number of item elements.
		totale = adapter.getCount();
		testoPagine.setText("1" + " di " + totale);
	}
	
	public void ChiudiActivity(View view) {
		this.finish();
		overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
	}
}
