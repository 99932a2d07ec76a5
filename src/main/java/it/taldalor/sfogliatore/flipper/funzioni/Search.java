/*
 * Shows a search overlay on top of the activity's decor view, runs a full-text query against the
 * SQLite file whose path is passed in, lists the matching rows and, on a tap, jumps the reader to
 * that page. State is static: vSearch holds the overlay while it is open and pathDB the database
 * path, so mostraMascheraSearch must run before the other methods have anything to act on. The
 * search button and the Enter key both call ricerca(Activity), which queries through
 * ricerca(String) and fills the list with a SearchAdapter or shows a no-results dialog.
 * chiudiRicerca slides the overlay out, removes it and clears vSearch.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;

import java.io.File;
import java.util.Vector;

public class Search {

	/**
	 * Root of the overlay while it is shown; it becomes null only when the closing animation ends,
	 * and chiudiRicerca reads null as nothing to close.
	 */
	private static View vSearch;
	/**
	 * Overwritten on every open; the static query method reads it, so it must be set before a
	 * query runs.
	 */
	private static String pathDB;

	
	public static void mostraMascheraSearch(final Activity activity, String path) {
		UtilGoogleAnalytics.aperturaRicerca(activity, "UA-00000000-0");
		pathDB = path;
		LayoutInflater inflater=(activity.getLayoutInflater());
		ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
		// Inflated without attaching so the parent's layout params are applied, then added
		// explicitly as the top child of the decor view.
		vSearch = inflater.inflate(R.layout.activity_sfogliatore_search,parent,false);
		parent.addView(vSearch);
		vSearch.setVisibility(View.INVISIBLE);
		final Animation animation = AnimationUtility.moveInBottom();
		vSearch.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {} 
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
		        EditText editRicerca = (EditText)vSearch.findViewById(R.id.search_text_search);
	            editRicerca.requestFocus();
			   	InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(editRicerca, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		// A tap on the overlay itself, rather than on a child that handles its own clicks, closes
		// the search.
		vSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Search.chiudiRicerca(activity);
			}
		});
		vSearch.findViewById(R.id.search_btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				ricerca(activity); 
			}
		});
		EditText editRicerca = (EditText)vSearch.findViewById(R.id.search_text_search);
		editRicerca.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only the Enter key-down is consumed; returning false for every other key lets
		        // the EditText handle normal typing.
		        boolean result = false;
		    	// If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	ricerca(activity); 
		            result = true;
		        }
		        return result;
		    }
		});
	}

	private static void ricerca(final Activity activity) {
		EditText editRicerca = (EditText)vSearch.findViewById(R.id.search_text_search);
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the query so the results list is not covered.
        imm.hideSoftInputFromWindow(editRicerca.getWindowToken(), 0);
        String testoRicerca = editRicerca.getText().toString();
		// Null covers three cases: a missing database file, a query error, and a query with no
		// rows.
		final Vector<RigaRicerca> risultatiRicerca = ricerca(testoRicerca);
		
		ListView listView = (ListView)vSearch.findViewById(R.id.search_listview);
		// The query text is logged for every search, whether or not it finds anything.
		UtilGoogleAnalytics.ricercaEffettuata(activity, "UA-00000000-0", testoRicerca);
		UtilAppFlyer.ricercaEffettuata(activity, testoRicerca);
		
		if(risultatiRicerca!=null) {
			listView.setAdapter(new SearchAdapter(risultatiRicerca));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					RigaRicerca riga = (RigaRicerca)parent.getItemAtPosition(position);
					int pagina = riga.getPagina();
					// Maps the stored page to the index passed to Sfogliatore.impostaPagina. In
					// landscape item 0 is page 1 and item n shows pages 2n and 2n+1, so page 1 -> 0,
					// pages 2 and 3 -> 1, page 5 -> 2. In portrait page 5 -> 4.
					if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						pagina = (int) (Math.floor(pagina/2)); 
					} else {
						pagina = pagina -1;
					}
					// The close that follows runs because the opening animation ended long before
					// any result could be tapped.
					Sfogliatore.impostaPagina(pagina);
					Search.chiudiRicerca(activity);
				}
			});
		} else {
			// Dropping the adapter clears results left by an earlier search before the dialog
			// opens.
			listView.setAdapter(null);
			nessunRisultatoTrovato(activity);
		}
	}

	/**
	 * Chiude la pagina di ricerca
	 * @param activity
	 */
	public static boolean chiudiRicerca(final Activity activity) {
		// Returns true when an overlay exists: it either starts the slide-out or, if an animation
		// is still running, ignores the call so the close is not started twice. Returns false when
		// there is no overlay or it never animated.
		if(vSearch != null && vSearch.getAnimation()!=null && vSearch.getAnimation().hasEnded()) {
	        EditText editRicerca = (EditText)vSearch.findViewById(R.id.search_text_search);
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(editRicerca.getWindowToken(), 0);
	        
			final Animation animation = AnimationUtility.moveOutBottom();
			vSearch.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {} 
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The overlay is removed from whatever parent holds it, and the static is
					// cleared so the next open builds a new one.
					ViewGroup parent = (ViewGroup)vSearch.getParent();
					parent.removeView(vSearch);
					vSearch = null;
				}
			});
			return true;
		} else if(vSearch != null && vSearch.getAnimation()!=null && !vSearch.getAnimation().hasEnded()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the rows in page order, or null when the file is missing, the query fails or nothing
	 * matches, so callers need only one check.
	 */
	public static Vector<RigaRicerca> ricerca(String testoRicerca) {
		
		Vector<RigaRicerca> res = null;
		
		if(new File(pathDB).exists()) {

			int page;
			String sezione_descr, testo, titolo;

			// The bound text is still read as an FTS match expression. snippet() leaves matches
			// unmarked and uses '...' where text is cut. The id column is selected but not read.
			String QUERY = "SELECT sezione_descr, snippet(articoloFTS, '', '', '...') as testoArt,  pagina, titolo, id FROM articoloFTS WHERE articoloFTS MATCH ? ORDER BY pagina ASC";

			Cursor c = null;
			SQLiteDatabase db = null;
			try {
				db = SQLiteDatabase.openDatabase(pathDB, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				c = db.rawQuery(QUERY,new String[] { testoRicerca });
				// The list is created only after the query succeeds and is set back to null when
				// the cursor is empty.
				res = new Vector<RigaRicerca>();
				if(c!=null && c.moveToFirst()) {
					do {
						page = c.getInt(c.getColumnIndex("pagina"));
						testo = c.getString(c.getColumnIndex("testoArt"));
						titolo = c.getString(c.getColumnIndex("titolo"));
						sezione_descr = c.getString(c.getColumnIndex("sezione_descr"));
						res.add(new RigaRicerca(page, testo, titolo, sezione_descr));
					} while (c.moveToNext());
				} else {
					// nessuna riga: nessun risultato
					res = null;
				}
			} catch (Exception e) {
				// Any exception, such as bad FTS syntax, yields null; the finally block still
				// closes the cursor and the database.
				return null;
			}finally{
				if(c!=null && !c.isClosed()) 
					c.close();
				if (db != null && db.isOpen())
					db.close();
			}

		}
		
		return res;
	}

	/**
	 * The button has no listener, so it only dismisses the dialog.
	 */
	private static void nessunRisultatoTrovato(Activity activity) {
		new AlertDialog.Builder(activity)
	    .setTitle("Edicola Digitale")
		.setMessage("Nessun risultato trovato.")
	    .setNegativeButton("Chiudi", null).show(); 
	}
	
}
