/*
 * Drives the back-issues screen in two modes. Archive mode reads headers from DBArchivio on the
 * calling thread; the other mode fetches XML on a background thread and parses it into
 * AvailIssuesArretrati. Each load with content builds an AdapterArretrati and wires list clicks to
 * its selection setters. Then, on the UI thread, it attaches the adapter, enables the edition
 * button, draws the first grid and hides the progress bar. The edition button toggles a side menu
 * that margin animations slide in or out, and mVisibility records its state so setVisibility
 * animates only on a change.
 */
package it.taldalor.edicolasmartphone.arretrati;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.taldalor.db.DBArchivio;
import it.taldalor.models.AvailIssuesArretrati;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class Arretrati {
	
	private View			vMenuScelta;
	private View			vArretrati;
	private ImageView		sceltaEdizione;
	/**
	 * Holds the background thread started by caricaArretrati; nothing else here reads it.
	 */
	private Thread			loading			= null;
	private boolean			archivio		= false;
	
	/* ANIMAZIONE E GESTIONE MENU SCELTA EDIZIONE */
    private boolean mVisibility = false;
	
    public Arretrati(final Activity activity, View vArretrati, boolean archivio) {
	
    	vMenuScelta				= vArretrati.findViewById(R.id.arretrati_sceltaedizioni);
    	sceltaEdizione			= (ImageView) vArretrati.findViewById(R.id.edicola_toolbar_sceltaedizione);
    	
    	// The edition button starts dimmed and disabled until a load with content enables it.
    	sceltaEdizione.setAlpha(150);
    	sceltaEdizione.setEnabled(false);
    	
    	this.archivio	= archivio;
    	this.vArretrati = vArretrati;
    	
    	TextView textView = (TextView) vArretrati.findViewById(R.id.txtTestoIssue);
    	// Archive mode loads synchronously from the database; the other mode loads over the
    	// network.
    	if(archivio==true) {
    		textView.setText("Archivio");
    		caricaArchivio(activity);    		
    	} else {
    		textView.setText("Arretrati");    		
    		caricaArretrati(activity);
    	}
    }
    
    
    public void caricaArchivio(final Activity activity) {
    	    			
		// Called from the constructor and again after a delete in AdapterGridView. The empty
		// branch changes views directly rather than through runOnUiThread, so it must run on the
		// UI thread.
		AvailIssuesArretrati availIssuesArretrati = DBArchivio.caricaArchivio((Activity)vArretrati.getContext(),"CEM","com.example.magazineapp");

		// A null or empty header list hides the grid, empties the edition list, disables the edition
		// button and shows the empty-archive message.
		if(availIssuesArretrati.getHeadersArretrati()!=null && availIssuesArretrati.getHeadersArretrati().size()>0) {
		
			// Views are looked up under vArretrati here, whereas caricaArretrati looks them up
			// through the activity.
			final GridView gridView = (GridView) vArretrati.findViewById(R.id.arretrati_grid);			
			final AdapterArretrati adapterArretrati = new AdapterArretrati(availIssuesArretrati,archivio,gridView,this);
			final ExpandableListView expandableListView = (ExpandableListView) vArretrati.findViewById(R.id.arretrati_expandable);

			setClick(expandableListView,adapterArretrati);
										
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
							
					expandableListView.setAdapter(adapterArretrati);
					enableSceltaEdizione(true);
					// refreshGriglia ends with setVisibility(false), which does nothing on first
					// load because the menu starts hidden.
					adapterArretrati.refreshGriglia();				
					vArretrati.findViewById(R.id.arretrati_progress).setVisibility(View.GONE);				
				}
			});
		} else {
			vArretrati.findViewById(R.id.arretrati_grid).setVisibility(View.GONE);
			((ExpandableListView) vArretrati.findViewById(R.id.arretrati_expandable)).setAdapter((ExpandableListAdapter) null);
			enableSceltaEdizione(false);
			vArretrati.findViewById(R.id.arretrati_progress).setVisibility(View.GONE);
			((TextView) vArretrati.findViewById(R.id.archivio_messaggio)).setText("Non sono presenti numeri in archivio");			
		}
    }
    
    public void caricaArretrati(final Activity activity) {
    	
    	// The network request and the XML parse run off the UI thread; only the view updates are
    	// posted back.
    	loading = new Thread() {
			public void run() {
		    	String urlRest  = "http://magazine.example/get_avail_issues_arretrati.php"	+
	   						"?devicetype="			+ (Utility.isKindle("Android")?"Kindle":"Android")	+
	   						"&appname="				+ "com.example.magazineapp"							+
	   						"&appversion="			+ Utility.getAppVersion(activity)					+
	   						"&retina="				+ 1													+
	   						"&magazines=" + 1;
	
    		    // Index 0 holds a status and index 1 the body; any status other than OK ends the
    		    // thread with no change, and the progress bar stays visible.
    		    String[] result		= Utility.getStringFromUrl(urlRest);    		    			
   		    	if(result[0]!=null && result[0].equals("OK")) {
	   		    	String xmlString 				= result[1];
					AvailIssuesArretrati availIssuesArretrati 	= new AvailIssuesArretrati(xmlString);		
					
					final GridView gridView = (GridView) activity.findViewById(R.id.arretrati_grid);			
					// The archive flag is fixed to false here, so these grid cells never get a
					// delete button.
					final AdapterArretrati adapterArretrati = new AdapterArretrati(availIssuesArretrati,false,gridView,Arretrati.this);
					final ExpandableListView expandableListView = (ExpandableListView) activity.findViewById(R.id.arretrati_expandable);

					setClick(expandableListView,adapterArretrati);
												
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
									
							expandableListView.setAdapter(adapterArretrati);
							enableSceltaEdizione(true);
							adapterArretrati.refreshGriglia();				
							activity.findViewById(R.id.arretrati_progress).setVisibility(View.GONE);				
						}
					});
   		    	}		    	
			}
		};
		loading.start();
    }
	
    /**
     * Both listeners return false, so the list still applies its default handling after the
     * selection update.
     */
    public void setClick(ExpandableListView expandableListView,final AdapterArretrati adapterArretrati) {
    	expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				adapterArretrati.setSelectedChild(childPosition,groupPosition);
				return false;
			}
		});

    	expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				adapterArretrati.setSelectedGroup(groupPosition);
				return false;
			}
		});
    }	
    
    
    /**
     * Enabled gives alpha 255 and a toggle listener, disabled gives alpha 100 with no listener,
     * and the constructor's initial value is 150.
     */
    public void enableSceltaEdizione(boolean enableScelta) {
		if(enableScelta) {
			sceltaEdizione.setAlpha(255);	
			sceltaEdizione.setEnabled(true);
			sceltaEdizione.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
					AnimationUtility.highlight(v);					
					setVisibility(!mVisibility);
				}
			});					
		} else {
			sceltaEdizione.setAlpha(100);
			sceltaEdizione.setEnabled(false);
			sceltaEdizione.setOnClickListener(null);
		}
    }

    /**
     * Each frame subtracts rightMargin times t from the current margin. From -200, a frame at t
     * 0.5 gives -100 and a frame at t 1 gives 0, so the final frame always lands on 0.
     */
    Animation moveInRight   = new Animation() {    	
        @Override 
        protected void applyTransformation(float interpolatedTime,Transformation t) { 
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vMenuScelta.getLayoutParams();
            if(interpolatedTime > 0.0f) {
            	params.rightMargin -= (int) (params.rightMargin*interpolatedTime);
            }
            vMenuScelta.setLayoutParams(params);
        } 
    };
    
    /**
     * Each frame subtracts width times t from the current margin, so the steps add up. With width
     * 200 from 0, frames at t 0.5 and t 1 give -100 and then -300, so the total depends on how
     * many frames run.
     */
    Animation moveOutRight   = new Animation() {    	
        @Override 
        protected void applyTransformation(float interpolatedTime,Transformation t) { 
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vMenuScelta.getLayoutParams();
            if(interpolatedTime > 0.0f) {
            	params.rightMargin -= (int) (vMenuScelta.getWidth()*interpolatedTime);
            }
            vMenuScelta.setLayoutParams(params);
        } 
    };
    
    /**
     * mVisibility flips as soon as the 300 ms animation starts, and fillBefore/fillAfter keep the
     * transformation applied outside the animation's run.
     */
    public void setVisibility(boolean visible) {
    	if(visible!=mVisibility) {		
    		if(visible) {
    			moveInRight.setDuration(300);
    			moveInRight.setFillAfter(true);
    			moveInRight.setFillBefore(true);
    			vMenuScelta.startAnimation(moveInRight);
    		} else {
    			moveOutRight.setFillAfter(true);
			    moveOutRight.setFillBefore(true);
			    moveOutRight.setDuration(300);
			    vMenuScelta.startAnimation(moveOutRight);
    		}    		
    		mVisibility = visible;
    	}
    }	
}
