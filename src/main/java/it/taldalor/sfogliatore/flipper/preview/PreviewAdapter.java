/*
 * Supplies one thumbnail per page of Sfogliatore.timone. For each position it reduces that page's
 * enrichments to one type: the shared type when all are the same, MULTI when they differ, empty
 * when there are none. That type picks the icon and border and is handed to ImagePreview. Each
 * bind also cancels any earlier decode on the reused view, starts a new GetPreviewImage for the
 * page and attaches a PreviewListener holding the position.
 */
package it.taldalor.sfogliatore.flipper.preview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.timone.pagine.Arrichimento;
import it.taldalor.telnomex.R;

import java.util.ArrayList;

public class PreviewAdapter extends BaseAdapter {
	
	private Activity activity;
	private Preview preview;
	
	public PreviewAdapter( Activity activity, Preview preview ) {
		this.activity = activity; 
		this.preview = preview;
	}

	@Override
	public int getCount() {
		return Sfogliatore.timone.nPagine;
	}

	@Override
	public Object getItem(int position) {
		// Items and ids are not exposed; a thumbnail knows its page only through the position set
		// on its views.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Reused views keep their earlier state, so the icon, background, texts and task are all
		// reset below.
		if( convertView==null ) {
		    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.activity_sfogliatore_thumbnail, null);
		}

		// Enrichments are keyed by one-based page number, while the pages list is zero-based,
		// hence position+1.
		ArrayList<Arrichimento> arricchimentiPagina = Sfogliatore.timone.arrichimenti.get(position+1);
		String tipo = "";
		if(arricchimentiPagina!=null) {
			// Example: GLL then GLL stays GLL; GLL then VID becomes MULTI and stays MULTI. Types
			// other than GLL, LNK and VID are skipped.
			for (Arrichimento arr : arricchimentiPagina) {
				if(arr.tipo.equals("GLL")) {
					if(tipo.equals("GLL") || tipo.equals("")) {
						tipo = "GLL";
					} else {
						tipo = "MULTI";
					}
				}
				if(arr.tipo.equals("LNK")) {
					if(tipo.equals("LNK") || tipo.equals("")) {
						tipo = "LNK";
					} else {
						tipo = "MULTI";
					}
				}
				if(arr.tipo.equals("VID")) {
					if(tipo.equals("VID") || tipo.equals("")) {
						tipo = "VID";
					} else {
						tipo = "MULTI";
					}
				}
			}
		}
		
		//id immagine
		final ImagePreview imgView = (ImagePreview) convertView.findViewById(R.id.immagine_issue);
		//icona arricchimento
		final ImageView img_thumb = (ImageView) convertView.findViewById(R.id.img_thumb_arricchimento);
		//evidenzio le pagine con arricchimenti?
		if (tipo.equals("MULTI")) {
			img_thumb.setImageResource(R.drawable.thumb_arricchimento_multi);
			imgView.changeBackground(R.drawable.preview_border_blue);
		} else if (tipo.equals("GLL")) {
			img_thumb.setImageResource(R.drawable.thumb_arricchimento_foto);
			imgView.changeBackground(R.drawable.preview_border_blue);
		} else if (tipo.equals("VID")) {
			img_thumb.setImageResource(R.drawable.thumb_arricchimento_video);
			imgView.changeBackground(R.drawable.preview_border_blue);
		} else if (tipo.equals("LNK")) {
			img_thumb.setImageResource(R.drawable.thumb_arricchimento_listino);
			imgView.changeBackground(R.drawable.preview_border_blue);
		} else {
			img_thumb.setImageBitmap(null);
			imgView.setBackgroundColor(0x00000000);
		}
			
		// setPosition clears the background again, so until the next draw only a red border set
		// below is shown; onDraw then applies borders from tipo.
		imgView.setPosition(tipo,position);

		// Current-page red is applied last so it wins over the blue enrichment border.
		if( position == Sfogliatore.CURRENT_PAGE ) {
			imgView.changeBackground(R.drawable.preview_border_red);
		}
		
		//colore sfondo e margine intorno
		RelativeLayout container = (RelativeLayout) convertView.findViewById(R.id.preview_container);
		
		TextView txtSezione = (TextView)convertView.findViewById(R.id.text_sezione);
		txtSezione.setText(Sfogliatore.timone.pagine.get(position).sezione);
		
		TextView tx = (TextView)convertView.findViewById(R.id.testoPagina);
		tx.setText(""+(position+1));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tx.getLayoutParams();
		// The page number sits at the container's right edge.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tx.setLayoutParams(params);
		
		//tipo layout per margini
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
		// The right margin is 15 raw pixels, not scaled by density.
		layoutParams.rightMargin = 15;
		
		//IMMAGINE
		// A recycled view may still be decoding its earlier page.
		if (imgView.getTask() != null)
			imgView.getTask().cancel(true);
		// A new task per bind loads the preview of the page at the same zero-based index.
		imgView.setTask(new GetPreviewImage(imgView));
		imgView.getTask().execute(Sfogliatore.timone.pagine.get(position));

		//CLICK
		convertView.setOnTouchListener(new PreviewListener(this.preview, position, activity));
		
		return convertView;
	}
	
}
