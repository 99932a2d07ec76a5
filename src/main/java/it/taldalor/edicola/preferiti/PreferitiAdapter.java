/*
 * Feeds an ExpandableListView with favourites grouped under headers: each PreferitoHeader is a
 * group and its PreferitoRow list supplies that group's children. Three static fields, shared by
 * every instance, steer how rows are drawn: the selected group and child pair gets a grey
 * background, and abilitaElimina slides a delete icon in or out on each row. Tapping that icon
 * calls elimina, which deletes the favourite through DBPreferiti, reloads the whole header list,
 * redraws the list and hands the new headers to the Preferiti activity. A group is expanded
 * whenever it is drawn.
 */
package it.taldalor.edicola.preferiti;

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

import it.taldalor.models.PreferitoHeader;
import it.taldalor.models.PreferitoRow;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.util.Vector;

public class PreferitiAdapter extends BaseExpandableListAdapter {
    /**
     * Static, so the selection is shared by all adapters and outlives any one of them; the default
     * pair 0,0 marks the first child of the first group.
     */
    public static int childSelezionato = 0;
    public static int groupSelezionato = 0;
    /**
     * Static flag read on every child draw; the constructor resets it to false, so a newly built
     * adapter starts with delete icons hidden.
     */
    public static boolean abilitaElimina = false;
	/**
	 * Group positions index straight into this vector; elimina replaces it wholesale after a
	 * successful delete.
	 */
	Vector<PreferitoHeader> headers;

    public PreferitiAdapter(Vector<PreferitoHeader> headers) {
		this.headers = headers;
        abilitaElimina = false;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return headers.get(groupPosition).getPreferitiRow().get(childPosition);
	}

	/**
	 * The child id is the article id read as a number, e.g. "123" gives 123, so artID must hold a
	 * decimal long or Long.parseLong throws NumberFormatException.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		String artID = ((PreferitoRow) getChild(groupPosition, childPosition)).getArtID();
        return Long.parseLong(artID);
	}

	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final PreferitoRow preferito = (PreferitoRow) getChild(groupPosition, childPosition);
		// A recycled row keeps the texts, visibility and background of its last bind, so every
		// branch below sets them again.
		if (convertView == null) {
			view = inflater.inflate(R.layout.activity_preferiti_child, null);
		} else {
			view = convertView;
		}
		TextView txtSezione = (TextView) view.findViewById(R.id.preferiti_txtSezione);
		// The literal string "null" counts as missing just like null itself, and either one hides
		// the field.
		if (preferito.getSezione_descr() != null && !preferito.getSezione_descr().equals("null")) { 
			txtSezione.setText(Html.fromHtml(preferito.getSezione_descr()));
			txtSezione.setVisibility(View.VISIBLE);
		} else {
			txtSezione.setVisibility(View.GONE);
		}
		TextView txtPagina = (TextView) view.findViewById(R.id.preferiti_txtnPagina);
		if (preferito.getnPagina() != null && !preferito.getnPagina().equals("null")) {
			// The page number is prefixed with a label, e.g. "12" shows as Pagina 12.
			txtPagina.setText(Html.fromHtml("Pagina " + preferito.getnPagina()));
			txtPagina.setVisibility(View.VISIBLE);
		} else {
			txtPagina.setVisibility(View.GONE);
		}
		TextView txtTitolo = (TextView) view.findViewById(R.id.preferiti_txtTitolo);
		// The title wins; the text is shown in its place only when the title is missing, and with
		// both missing the line is hidden.
		if (preferito.getTitolo() != null && !preferito.getTitolo().equals("null")) {
			txtTitolo.setText(Html.fromHtml(preferito.getTitolo()));
			txtTitolo.setVisibility(View.VISIBLE);
		} else if (preferito.getTesto() != null && !preferito.getTesto().equals("null")) {
			txtTitolo.setText(Html.fromHtml(preferito.getTesto()));
			txtTitolo.setVisibility(View.VISIBLE);
		} else {
			txtTitolo.setVisibility(View.GONE);
		}
        // Both indices must match, e.g. groupSelezionato 1 with childSelezionato 0 greys only the
        // first row of the second group.
        if (childSelezionato == childPosition && groupSelezionato == groupPosition) {
            view.setBackgroundColor(Color.parseColor("#EFEFEF"));
        } else {
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        final ImageView imageButton = (ImageView) view.findViewById(R.id.article_cestino);
        if (abilitaElimina) {
            // The slide animation plays only when the icon's visibility actually flips, so redrawing
            // a row does not replay it. The listener is set on every draw: a recycled row may now
            // show another favourite.
            if (imageButton.getVisibility() != ImageView.VISIBLE) {
                imageButton.startAnimation(AnimationUtility.moveInRight());
                imageButton.setVisibility(ImageView.VISIBLE);
            }
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    elimina(v, groupPosition, childPosition, parent);
                }
            });
        } else {
            // Hiding mirrors the show case: the slide-out plays only when the icon actually
            // changes state, and the click listener is removed at that moment.
            if (imageButton.getVisibility() != ImageView.INVISIBLE) {
                imageButton.startAnimation(AnimationUtility.moveOutRight());
                imageButton.setVisibility(ImageView.INVISIBLE);
                imageButton.setOnClickListener(null);
            }
        }
		return view;
	}

	/**
	 * Deletes one favourite, keyed by the header's issue, testata and edizione plus the row's
	 * article id, and on success replaces headers with a fresh load from the database.
	 * Preferiti.gotoNext is called afterwards whether the delete succeeded or not. The view's
	 * context must be the Preferiti activity, or the casts throw ClassCastException.
	 */
	public void elimina(View v, int groupPosition, int childPosition, ViewGroup parent) {
        AnimationUtility.highlight(v);
        PreferitoHeader headerPreferito = (PreferitoHeader) getGroup(groupPosition);
        PreferitoRow preferito = (PreferitoRow) getChild(groupPosition, childPosition);
        if (headerPreferito != null && preferito != null) {
            if (DBPreferiti.eliminaPreferito((Activity) v.getContext(), headerPreferito.getIssue(), headerPreferito.getTestata(), headerPreferito.getEdizione(), preferito.getArtID())) {
                this.headers = null;
                this.headers = DBPreferiti.caricaHeaderPreferiti((Activity) v.getContext());
                // notifyDataSetChanged makes the list query the new headers, and invalidateViews
                // forces rows already on screen to be redrawn from them.
                this.notifyDataSetChanged();
                // parent is the ViewGroup passed to getChildView, so this cast holds only while
                // the adapter serves an ExpandableListView.
                ExpandableListView eLV = (ExpandableListView) parent;
                eLV.invalidateViews();
            }
        }

        ((Preferiti) v.getContext()).gotoNext(headers, this);
    }

	public void registerDataSetObserver (DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}


	@Override
	public int getChildrenCount(int groupPosition) {
		return headers.get(groupPosition).getPreferitiRow().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headers.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return headers.size();
	}

	/**
	 * Group ids are simply positions; with hasStableIds false the list does not rely on ids
	 * staying with the same header across changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		View view = null;
		final PreferitoHeader preferito = (PreferitoHeader) getGroup(groupPosition);
		
		// expand group
		final ExpandableListView eLV = (ExpandableListView) parent;
		// parent must be an ExpandableListView for this cast; since expansion happens on every
		// bind, a collapsed group opens again the next time it is drawn.
		eLV.expandGroup(groupPosition);

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (convertView == null) {
			view = inflater.inflate(R.layout.activity_preferiti_group, null);
		} else {
			view = convertView;
		}
		TextView txtTestata = (TextView) view.findViewById(R.id.preferiti_txt_testata);
		// Unlike child rows, group fields are hidden on null or the empty string, and the literal
		// "null" is shown as text.
		if (preferito.getDescrizione_testata() != null && !preferito.getDescrizione_testata().equals("")) {
			txtTestata.setText(Html.fromHtml(preferito.getDescrizione_testata()));
			txtTestata.setVisibility(View.VISIBLE);
		} else {
			txtTestata.setVisibility(View.GONE);
		}
		TextView txtEdizione = (TextView) view.findViewById(R.id.preferiti_txt_edizione);
		if (preferito.getDescrizione_edizione() != null && !preferito.getDescrizione_edizione().equals("")) {
			txtEdizione.setText(Html.fromHtml(preferito.getDescrizione_edizione()));
			txtEdizione.setVisibility(View.VISIBLE);
		} else {
			txtEdizione.setVisibility(View.GONE);
		}
		TextView txtIssue = (TextView) view.findViewById(R.id.preferiti_txt_issue);
		if (preferito.getDescrizione_issue() != null && !preferito.getDescrizione_issue().equals("")) {
			txtIssue.setText(Html.fromHtml(preferito.getDescrizione_issue()));
			txtIssue.setVisibility(View.VISIBLE);
		} else {
			txtIssue.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
