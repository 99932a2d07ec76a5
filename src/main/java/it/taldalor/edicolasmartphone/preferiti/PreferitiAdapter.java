/*
 * Feeds the favourites ExpandableListView: each PreferitoHeader is a group and each of its
 * PreferitoRow entries is a child. The selection (group and child index) and the delete-mode flag
 * are public statics that Preferiti also reads and writes, so row highlighting and delete icons
 * follow whatever either class last stored. Deleting a row removes it from the database, reloads
 * all headers, refreshes the list and then asks the owning Preferiti to move to the next article.
 */
package it.taldalor.edicolasmartphone.preferiti;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.edicola.preferiti.DBPreferiti;
import it.taldalor.models.PreferitoHeader;
import it.taldalor.models.PreferitoRow;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.util.Vector;

public class PreferitiAdapter extends BaseExpandableListAdapter {
	/**
	 * Package-private so Preferiti can pass the current list to gotoNext and gotoPrev; elimina
	 * replaces it with a freshly loaded Vector.
	 */
	Vector<PreferitoHeader> headers ;
	private Preferiti preferiti;
	/**
	 * Static, so there is one selection shared by every adapter instance and by Preferiti; an
	 * index may point past the end of the list after a deletion.
	 */
	public static int childSelezionato = 0;
	public static int groupSelezionato = 0;
	/**
	 * When true, bound rows show an animated trash icon that deletes that row; Preferiti toggles
	 * it and the constructor resets it.
	 */
	public static boolean abilitaElimina = false;
	
	public PreferitiAdapter(Preferiti preferiti, Vector<PreferitoHeader> headers) {
		// init headers
		this.headers = headers;
		
		// disabilita eliminazione child all'init
		abilitaElimina  = false;
		
		this.preferiti = preferiti;
	}
	
    @Override
    public Object getChild(int groupPosition, int childPosition) {
    	Object o;
		// Any exception, such as an index out of range, is turned into a null result; callers must
		// check for null.
		try {
			o = headers.get(groupPosition).getPreferitiRow().get(childPosition);
		} catch (Exception e) {
			o = null;
		}
		return o;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
    	// The article ID string must parse as a long; otherwise Long.parseLong throws while the
    	// list is asking for ids.
    	String artID = ((PreferitoRow) getChild(groupPosition, childPosition)).getArtID();
        return Long.parseLong(artID);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
    	//trovo preferito del child
    	PreferitoRow preferito = (PreferitoRow) getChild(groupPosition, childPosition);
    	
        // init view issue
		if (convertView == null) {
			// Views are recycled, so each field below sets its visibility on every bind; otherwise
			// a recycled row would keep text or visibility from another article.
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.activity_preferiti_child, null);
		}

        // sezione descr
        TextView txtSezione = (TextView) convertView.findViewById(R.id.preferiti_txtSezione);
        if ( (preferito.getSezione_descr() != null) && (!preferito.getSezione_descr().equals("null")) ) {
        	txtSezione.setText(Html.fromHtml(preferito.getSezione_descr()));	
        	txtSezione.setVisibility(View.VISIBLE);
        } else {
        	txtSezione.setVisibility(View.GONE);
        }
        
        // pagina
        TextView txtPagina = (TextView) convertView.findViewById(R.id.preferiti_txtnPagina);
        if ( (preferito.getnPagina() != null) && (!preferito.getnPagina().equals("null")) ) {
        	txtPagina.setText(Html.fromHtml("Pagina " + preferito.getnPagina()));	
        	txtPagina.setVisibility(View.VISIBLE);
        } else {
        	txtPagina.setVisibility(View.GONE);
        }
        
        // titolo
        TextView txtTitolo = (TextView) convertView.findViewById(R.id.preferiti_txtTitolo);
        // When there is no title, the row shows the article text instead, so a row without a title
        // is not left blank.
        if ( (preferito.getTitolo() != null ) && (!preferito.getTitolo().equals("null")) ) {
        	txtTitolo.setText(Html.fromHtml(preferito.getTitolo()));
        	txtTitolo.setVisibility(View.VISIBLE);
        } else if ( (preferito.getTesto() != null ) && (!preferito.getTesto().equals("null")) ) {
        	txtTitolo.setText(Html.fromHtml(preferito.getTesto()));
        	txtTitolo.setVisibility(View.VISIBLE);
        } else {
        	txtTitolo.setVisibility(View.GONE);
        }
       
        // The selected row gets a light grey background and all others white; callers run
        // notifyDataSetChanged after changing the statics so this runs again.
        if ( (PreferitiAdapter.childSelezionato == childPosition) && (PreferitiAdapter.groupSelezionato == groupPosition) ) {
        	convertView.setBackgroundColor(Color.parseColor("#EFEFEF"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
                       
		// elimina init
		final ImageView imageButton = (ImageView) convertView.findViewById(R.id.article_cestino);
		if (abilitaElimina) {
			// The icon is animated only when its visibility actually changes, so rebinding rows
			// that are already in delete mode does not replay the slide-in.
			if (imageButton.getVisibility() != View.VISIBLE) {
				// anima apparizione
				imageButton.startAnimation(AnimationUtility.moveInRight());
				imageButton.setVisibility(View.VISIBLE);
			}
			// onclick listener to delete
			imageButton.setOnClickListener(new View.OnClickListener() {
				// The listener captures this bind's positions and the list, so a recycled view
				// always deletes the row it currently shows.
				@Override
				public void onClick(final View v) {
					elimina(v, groupPosition, childPosition, parent);
				}
			});
		} else {
			// nascondo il pulsante elimina
			if (imageButton.getVisibility() != View.INVISIBLE) {
				// animo sparizione
				imageButton.startAnimation(AnimationUtility.moveOutRight());							
				// The click listener is cleared together with the hide, so an invisible icon
				// cannot delete anything.
				imageButton.setVisibility(View.INVISIBLE);
				imageButton.setOnClickListener(null);
			}
		}
		
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Unlike getGroup, this has no guard and throws if groupPosition is out of range.
        return headers.get(groupPosition).getPreferitiRow().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
    	Object o;
		try {
			o = headers.get(groupPosition);
		} catch (Exception e) {
			o = null;
		}
		return o;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,  View convertView, ViewGroup parent) {
    	 // view init
		PreferitoHeader preferito = (PreferitoHeader) getGroup(groupPosition);
		final ExpandableListView eLV = (ExpandableListView) parent;
		// Every group is expanded each time it is drawn, so the list always shows all rows and a
		// group cannot stay collapsed.
		eLV.expandGroup(groupPosition);
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    
		// group view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_preferiti_group, null);
        }
       
        // testata descrizione
        TextView txtTestata = (TextView) convertView.findViewById(R.id.preferiti_txt_testata);
        // Header fields count as missing when null or empty, unlike the child rows, which test for
        // the text "null".
        if ( (preferito.getDescrizione_testata() != null && (!preferito.getDescrizione_testata().equals("")) ) ) { 
        	txtTestata.setText(Html.fromHtml(preferito.getDescrizione_testata()));	
        	txtTestata.setVisibility(View.VISIBLE);
        } else {
        	txtTestata.setVisibility(View.GONE);
        }
        
        // edizione descrizione
        TextView txtEdizione = (TextView) convertView.findViewById(R.id.preferiti_txt_edizione);
        if ( (preferito.getDescrizione_edizione() != null && (!preferito.getDescrizione_edizione().equals("")) ) ) {
        	txtEdizione.setText(Html.fromHtml(preferito.getDescrizione_edizione()));	
        	txtEdizione.setVisibility(View.VISIBLE);
        } else {
        	txtEdizione.setVisibility(View.GONE);
        }
        
        // issue descrizione
        TextView txtIssue = (TextView) convertView.findViewById(R.id.preferiti_txt_issue);
        if ( (preferito.getDescrizione_issue() != null && (!preferito.getDescrizione_issue().equals("")) ) ) {
        	txtIssue.setText(Html.fromHtml(preferito.getDescrizione_issue()));
        	txtIssue.setVisibility(View.VISIBLE);
        } else {
        	txtIssue.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
		// Ids are not stable, so after notifyDataSetChanged the list maps rows by position and not
		// by id.
		return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    	super.registerDataSetObserver(observer);
    }
    
    public void elimina(final View v, final int groupPosition, final int childPosition, final ViewGroup parent) {
		// The work is posted to the view's queue and not run directly inside the click or dialog
		// callback.
		v.post(new Runnable() { @Override public void run() {
			AnimationUtility.highlight(v);
			PreferitoHeader headerPreferito = (PreferitoHeader) getGroup(groupPosition);
			PreferitoRow preferito = (PreferitoRow) getChild(groupPosition, childPosition);
			
			// elimino preferito
			if ( (headerPreferito != null) && (preferito != null) ) {
				// The row is found by issue, masthead and edition from its header plus the article
				// ID; if the database call returns false the list is not reloaded.
				if (DBPreferiti.eliminaPreferito((Activity) v.getContext(), headerPreferito.getIssue(), headerPreferito.getTestata(), headerPreferito.getEdizione(), preferito.getArtID())) {
					// The whole header list is reloaded from the database, so groups left with no
					// rows are no longer in the new list, according to what the loader returns.
					headers = null;
					headers = DBPreferiti.caricaHeaderPreferiti((Activity) v.getContext());
					// notifying
					notifyDataSetChanged();
					ExpandableListView eLV = (ExpandableListView) parent;
					// invalidateViews redraws the rows already on screen so they show the reloaded
					// data right away.
					eLV.invalidateViews();
			   }
			}
			// vai al preferito successivo
			preferiti.gotoNext(headers, PreferitiAdapter.this);
		}});
	}
}
