/*
 * Backs the search results list with the RigaRicerca rows that Search passes in, showing each
 * row's title, section, page number and snippet; Search reads the tapped row back through getItem.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.taldalor.telnomex.R;

import java.util.Vector;

public class SearchAdapter extends BaseAdapter{

    private Vector<RigaRicerca> risultatiRicerca;
    
    public SearchAdapter(Vector<RigaRicerca> risultatiRicerca) {
    	this.risultatiRicerca = risultatiRicerca;
    }

	@Override
	public int getCount() {
		// Search builds this adapter only with a non-null vector.
		return risultatiRicerca.size();
	}

	@Override
	public Object getItem(int position) {
		return risultatiRicerca.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every id is 0; Search finds the tapped row by position, not by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	    // A new row view is inflated on every call and convertView is ignored, so rows are never
	    // recycled.
	    View v = inflater.inflate(R.layout.activity_sfogliatore_search_item, parent, false);
	    
	    final RigaRicerca riga = (RigaRicerca)getItem(position);
	    TextView nPagina = (TextView)v.findViewById(R.id.ris_nPagina);
	    TextView nText = (TextView)v.findViewById(R.id.ris_testoArt);
	    TextView textTitolo = (TextView)v.findViewById(R.id.ris_titolo);
	    TextView sezione = (TextView)v.findViewById(R.id.ris_sezione);
	    textTitolo.setText(riga.getTitolo());
	    sezione.setText(riga.getSezione());
	    // Shows the page number as stored in the database, not the index that Search works out
	    // when the row is tapped.
	    nPagina.setText("Pagina "+riga.getPagina());
	    nText.setText(riga.getTesto());
		return v;
	}

}
