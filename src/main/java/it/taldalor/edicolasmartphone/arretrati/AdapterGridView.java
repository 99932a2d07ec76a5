/*
 * Fills a grid with one cell per issue, each cell showing the issue's description and a cover
 * loaded asynchronously by GetImage. Without archivio, covers come from a remote endpoint; with
 * archivio, they come from a local cover folder. In archivio mode each cell also gets a delete
 * button that removes the issue's folder and archive record and reloads the archive through
 * Arretrati. Tapping a cover opens the issue with Edicola.apriIssue. Started loads are kept so
 * finalize can cancel them and clear the static image cache, which the constructor also clears.
 */
package it.taldalor.edicolasmartphone.arretrati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.taldalor.db.DBArchivio;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.models.AvailIssuesArretrati.Issue;
import it.taldalor.models.AvailIssuesArretrati.Issues;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.GetImage;

import java.io.File;
import java.util.Vector;

public class AdapterGridView extends BaseAdapter {

	private Issues issues;
	/**
	 * Every GetImage started by getView, added one per call and drained only in finalize.
	 */
	private Vector<GetImage>	getImages		= new Vector<GetImage>();
	private boolean		archivio	= false;
	private AdapterArretrati 	adapterArretrati;
	
	public AdapterGridView(Issues issues, boolean archivio,AdapterArretrati adapterArretrati) {
		super();
		this.issues				= issues;
		this.archivio			= archivio;
		this.adapterArretrati	= adapterArretrati;
		// Clears the static GetImage cache whenever a new grid adapter is built, which happens on
		// each refreshGriglia that finds issues.
		GetImage.clearCache();
	}

	@Override
	public int getCount() {
		return issues.getIssues().size();
	}

	@Override
	public Object getItem(int position) {
		return issues.getIssues().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Runs only when the garbage collector reclaims the adapter, so the moment pending loads are
	 * cancelled is not fixed.
	 */
	@Override
	protected void finalize() throws Throwable {

		for(GetImage getImage : getImages) {
			getImage.cancel(true);
		}
		getImages.clear();
		GetImage.clearCache();
		super.finalize();
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		final Issue issue = (Issue) getItem(position);

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.activity_arretrati_immagini, null);

		TextView textTitolo = ((TextView)v.findViewById(R.id.activity_arretrati_titolo));
		textTitolo.setText(Html.fromHtml(issue.getDescrizione()));

		// The query values are concatenated as the getters return them.
		String pathTHUMB 	= "http://magazine.example/get_cover_arretrati.php"	+
				"?testata="		+ issue.getTestata()										+
				"&issue="		+ issue.getId()												+
				"&edizione="	+ issue.getEdizione()										+
				"&versione="	+ issue.getVersione();

		final ImageView immagineCover		= (ImageView)	v.findViewById(R.id.activity_arretrati_immagine);
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.activity_arretrati_progress);
		ImageView btn_elimina  = (ImageView)  v.findViewById(R.id.activity_arretrati_elimina);
		
		// Outside archivio mode the delete button is removed from the layout entirely.
		if(archivio==false) {
			btn_elimina.setVisibility(View.GONE);
		} else {
			btn_elimina.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnimationUtility.highlight(v);										
					final AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
			  		dialog.setTitle("Edicola Digitale");
			  		dialog.setMessage("Sei sicuro di voler eliminare questa pubblicazione?");
			  		dialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			  			public void onClick(DialogInterface dialog, int which) {			  				
			   				dialog.dismiss();
			  			}
			  		});
			  		dialog.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
			  			public void onClick(DialogInterface dialog, int which) {
			  				// The folder is appFolder/testata/id/edizione/versione/, and the
			  				// grid's context is cast to Activity, so the grid must sit inside an
			  				// Activity.
			  				String pathCartella 			= FileUtility.getApplicationFolder((Activity)parent.getContext())+"/"+issue.getTestata()+"/"+issue.getId()+"/"+issue.getEdizione()+"/"+issue.getVersione()+"/";
			  				File cartella					= new File(pathCartella);
			  				FileUtility.deleteFolder(cartella);
			  				// The arguments follow the order testata, edizione, id, versione,
			  				// which differs from the folder path above.
			  				DBArchivio.eliminaIssue((Activity)parent.getContext(), issue.getTestata(), issue.getEdizione(), issue.getId(), issue.getVersione(),"com.example.magazineapp");
			  				// The reload rebuilds the list and grid adapters; if the archive is
			  				// now empty, caricaArchivio shows its empty-archive message.
			  				adapterArretrati.getArretrati().caricaArchivio((Activity)parent.getContext());				
			   				dialog.dismiss();	
			  			}
			  		});				  											
			  		dialog.show();	
				}
			});			
		}
		immagineCover.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				AnimationUtility.highlight(v);

				Edicola.apriIssue((Activity)v.getContext(), issue.getTestata(), issue.getEdizione(), issue.getId(), issue.getVersione(),issue.getAvail_start_dttm(),issue.getPosition());
			}
		});			
		// A remote load passes only the URL, while an archive load passes the local path plus a
		// second argument "true".
		if(archivio==false) {			
			
			GetImage getImage =  new GetImage(immagineCover,progressBar,true);
			getImage.execute(new String[]{pathTHUMB});
			getImages.add(getImage);
		} else {
			// The id and versione are joined with no separator; testata A, edizione 1, id 7 and
			// versione 2 give A_1_72_low.jpg.
			String pathImmagine 	= FileUtility.getFolderCover((Activity)parent.getContext())+issue.getTestata()+"_"+issue.getEdizione()+"_"+issue.getId()+issue.getVersione()+"_low.jpg";
			GetImage getImage =  new GetImage(immagineCover,progressBar,true);
			getImage.execute(new String[]{pathImmagine,"true"});
			getImages.add(getImage);
		}			
		return v;
	}
}
