/*
 * Fills a grid with the issues of one AvailIssuesArretrati.Issues list: each cell shows the
 * description rendered as HTML and a cover loaded by a GetImage task, and tapping the cover opens
 * the issue through Edicola.apriIssue. The archivio flag decides the source of the cover and the
 * delete action: when it is false the cover comes from a remote address and the delete button is
 * hidden. When it is true the cover is read from the device's cover folder, and the delete button
 * asks for confirmation. Confirming removes the issue's folder and its database record, then asks
 * the archive adapter to refresh. Started tasks are kept so finalize can cancel them.
 */
package it.taldalor.edicola.arretratiarchivio.arretrati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.Edicola;
import it.taldalor.models.AvailIssuesArretrati;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.GetImage;

import java.io.File;
import java.util.Vector;

public class AdapterGridView extends BaseAdapter{

	//Classe adapter per la gestione delle pubblicazioni disponibili nella sezione archivio/arretrati
	
	private AvailIssuesArretrati.Issues issues;
	/**
	 * Fixed for the life of the adapter, so a recycled cell never needs the delete button made
	 * visible again.
	 */
	private boolean archivio=false;
	/**
	 * Grows by one task per getView call until finalize clears it.
	 */
	private Vector<GetImage> getImages=new Vector<GetImage>();
	private AdapterArretrati adapterArretrati;
		
	public AdapterGridView(AvailIssuesArretrati.Issues issues,boolean archivio,AdapterArretrati adapterArretrati){
		
		this.issues=issues;
		this.archivio=archivio;
		this.adapterArretrati=adapterArretrati;
		// The static GetImage cache is cleared each time a new grid adapter is built.
		GetImage.clearCache();
	}
	
	protected void finalize() throws Throwable {
		
		// Runs only when the garbage collector reclaims this adapter, so loads started by a
		// replaced adapter can keep running until then.
		for(GetImage g:getImages){
			
			g.cancel(true);
		}
		getImages.clear();
		GetImage.clearCache();
		super.finalize();	
		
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
		
		// Every item has id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		
		final AvailIssuesArretrati.Issue issue=(AvailIssuesArretrati.Issue)getItem(position);
		// A recycled cell is reused, so text, listeners, image and background are all set again
		// below.
		if(view==null){
		
    		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    		view=inflater.inflate(R.layout.activity_arretrati_immagini, null);
		}
		TextView textTitolo=(TextView)view.findViewById(R.id.activity_arretrati_titolo);
		textTitolo.setText(Html.fromHtml(issue.getDescrizione()));
		// Query built from testata, id, edizione and versione; used only when archivio is false.
		String pathTHUMB="http://covers.example/get_cover_arretrati.php?testata="+issue.getTestata()+"&issue="+issue.getId()+"&edizione="+issue.getEdizione()+"&versione="+issue.getVersione();
		
		
		final ImageView iv_img=(ImageView)view.findViewById(R.id.activity_arretrati_immagine);
		ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.activity_arretrati_progress);
		// Cleared so a recycled cell does not show the previous cover while the new one loads.
		iv_img.setImageBitmap(null);
		
		ImageView btn_elimina = (ImageView)view.findViewById(R.id.activity_arretrati_elimina);
		
		if(!archivio){
		
			btn_elimina.setVisibility(View.GONE);
			
		}else{
			btn_elimina.setOnClickListener(new View.OnClickListener() {				
				public void onClick(final View v) {
					AnimationUtility.highlight(v);
					AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
					builder.setTitle("Edicola Digitale");
					builder.setMessage("Sei sicuro di voler eliminare questa pubblicazione?");
					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Folder is application folder/testata/id/edizione/versione/, e.g.
							// testata 12, id 5, edizione 1, versione 2 gives ".../12/5/1/2/".
							String pathCartella = FileUtility.getApplicationFolder((Activity) parent.getContext())+"/"+issue.getTestata()+"/"+issue.getId()+"/"+issue.getEdizione()+"/"+issue.getVersione()+"/";
							File cartella = new File(pathCartella);
							FileUtility.deleteFolder(cartella);
							// The database call takes edizione before id, unlike the folder path.
							DBArchivio.eliminaIssue((Activity) parent.getContext(),issue.getTestata(),issue.getEdizione(),issue.getId(),issue.getVersione(),"com.example.newsstand"); 
							// Rebuilds the archive view so the deleted issue disappears.
							adapterArretrati.getAdapterArretratiArchivio().refreshArchivio();
							dialog.dismiss();
						}
					});
					builder.show();
						
				}
			});
		}
		
		iv_img.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				// Both the clicked view's context and the grid's context are cast to Activity.
				Edicola.apriIssue((Activity) v.getContext(), issue.getTestata(), issue.getEdizione(), issue.getId(), issue.getVersione(), issue.getAvail_start_dttm(),issue.getPosition(),(Activity)parent.getContext());
			}
		});
		iv_img.setImageBitmap(null);
		iv_img.setBackgroundColor(Color.WHITE);
		if(!archivio){
			
			GetImage g=new GetImage(iv_img,progressBar, true);
			g.execute(new String[]{pathTHUMB});
			// Kept so finalize can cancel it.
			getImages.add(g);
		}else{
			//in archivio la cover viene cercata nel device.
			String pathImmagine=FileUtility.getFolderCover((Activity)parent.getContext())+issue.getTestata()+"_"+issue.getEdizione()+"_"+issue.getId()+issue.getVersione()+"_low.jpg";
			// The file name joins id and versione with no separator: testata 12, edizione 1, id 5,
			// versione 2 gives "12_1_52_low.jpg"; the task also gets an extra "true" argument.
			GetImage g=new GetImage(iv_img,progressBar, true);
			g.execute(new String[]{pathImmagine,"true"});
			getImages.add(g);
		}
		return view;
	}
}
