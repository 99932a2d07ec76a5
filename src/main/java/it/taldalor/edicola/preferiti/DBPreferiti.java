/*
 * Reads and writes saved favourite articles in the configuration database whose path comes from
 * Timone.getPathDBConfigurazione. Headers are the distinct testata/issue/edizione groups, sorted
 * by issue descending. Each header is then filled with its rows by a second query, so loading
 * opens the database once more per group. Insertion copies an article row from the database at
 * Timone.pathDB into the preferiti table and tags it with the issue, testata and edizione held in
 * Timone's static fields, which isPreferito also reads. Every method opens its own connection and
 * closes it in a finally block, so no handle is shared between calls.
 */
package it.taldalor.edicola.preferiti;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.models.PreferitoHeader;
import it.taldalor.models.PreferitoRow;
import it.taldalor.sfogliatore.Timone;

import java.util.Vector;

/**
 * Holds no state; every method is static and takes the Activity only to locate the database.
 */
public class DBPreferiti {

	public static Vector<PreferitoHeader> caricaHeaderPreferiti(Activity context) {
		Vector<PreferitoHeader> preferiti = new Vector<PreferitoHeader>();
		SQLiteDatabase db = null;
		Cursor c = null;		
		// GROUP BY on the three key columns yields one row per issue group; with SELECT * SQLite
		// takes the description columns from any one row of the group, so all rows of a group are
		// expected to carry the same descriptions.
		final String querySEL = "SELECT * FROM preferiti GROUP BY testata, issue, edizione ORDER BY issue DESC";
		try {
			db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			c = db.rawQuery(querySEL, new String[] {});
			// An empty table leaves moveToFirst false and an empty Vector is returned, never null.
			if (c != null && c.moveToFirst()) {			
				do {
					PreferitoHeader headerPreferito = new PreferitoHeader();
					headerPreferito.setEdizione(c.getString(c.getColumnIndex("edizione")));
					headerPreferito.setTestata(c.getString(c.getColumnIndex("testata")));
					headerPreferito.setIssue(c.getString(c.getColumnIndex("issue")));
					headerPreferito.setDescrizione_edizione(c.getString(c.getColumnIndex("edizione_descrizione")));
					headerPreferito.setDescrizione_testata(c.getString(c.getColumnIndex("testata_descrizione")));
					headerPreferito.setDescrizione_issue(c.getString(c.getColumnIndex("issue_descrizione")));
					// Opens a second connection for each group while this cursor is still open;
					// the nested call closes only its own handles.
					Vector<PreferitoRow> rowPreferitiByHeader = caricaRowPreferiti(context, headerPreferito);
					headerPreferito.setPreferitiRow(rowPreferitiByHeader);
					preferiti.add(headerPreferito);
				} while (c.moveToNext());
			}
		} finally {
			if (db != null && db.isOpen()) db.close();
			if (c != null && !c.isClosed()) c.close();
		}
		return preferiti;
	}

	/**
	 * Returns the favourites of one header by matching all three key fields; a header with no
	 * matching row yields an empty Vector.
	 */
	public static Vector<PreferitoRow> caricaRowPreferiti(Activity context, PreferitoHeader preferitoHeader) {
		Vector<PreferitoRow> preferiti = new Vector<PreferitoRow>();
		SQLiteDatabase db = null;
		Cursor c = null;		
		final String querySEL = "SELECT * FROM preferiti WHERE testata = ? AND edizione = ? and issue = ?";
		try {
			db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			c = db.rawQuery(querySEL, new String[] { preferitoHeader.getTestata(), preferitoHeader.getEdizione(), preferitoHeader.getIssue() });
			if (c != null && c.moveToFirst()) {			
				do {
					PreferitoRow rowPreferito = new PreferitoRow();
					rowPreferito.setArtID(c.getString(c.getColumnIndex("art_id")));
					rowPreferito.setFirma(c.getString(c.getColumnIndex("firma")));
					rowPreferito.setOcchiello(c.getString(c.getColumnIndex("occhiello")));
					rowPreferito.setSezione_descr(c.getString(c.getColumnIndex("sezione")));					
					rowPreferito.setSottotitolo(c.getString(c.getColumnIndex("sottotitolo")));
					rowPreferito.setnPagina(c.getString(c.getColumnIndex("pagina")));
					rowPreferito.setTesto(c.getString(c.getColumnIndex("testo")));
					rowPreferito.setTitolo(c.getString(c.getColumnIndex("titolo")));
					preferiti.add(rowPreferito);		
				} while (c.moveToNext());
			}
		} finally {
			if (db != null && db.isOpen()) db.close();
			if (c != null && !c.isClosed()) c.close();
		}
		return preferiti;
	}

	/** 
	 * Verifica se l'articolo dell'edizione corrente e' tra i preferiti.
	 * 
	 * @param context
	 * @param artID
	 * @return true se l'articolo e' tra i preferiti
	 */
	public static boolean isPreferito(Activity context, String artID) {
		SQLiteDatabase db = null;
		Cursor c = null;		
		final String querySEL = "SELECT COUNT(*) as Conteggio FROM preferiti WHERE issue = ? AND testata = ? AND edizione = ? AND art_id = ?";
		try {
			db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// The key comes from Timone's current edition, not from parameters, so the answer
			// refers to whatever edition is open; String.valueOf turns a null artID into the text
			// "null".
			c = db.rawQuery(querySEL, new String[] { Timone.issue, Timone.testata, Timone.edizione, String.valueOf(artID) });
			if (c != null && c.moveToFirst()) {
				// COUNT(*) always returns one row, so the closing return false is reached only
				// when the cursor is null or empty.
				int conteggio = c.getInt(c.getColumnIndex("Conteggio"));
				return (conteggio > 0); 
			}
		} finally {
			if (db != null && db.isOpen()) db.close();
			if (c != null && !c.isClosed()) c.close();
		}
		return false;
	}	

	/** 
	 * 
	 * @param context
	 * @param issue
	 * @param testata
	 * @param edizione
	 * @param artID
	 * @return sempre true
	 */
	public static boolean eliminaPreferito(Activity context, String issue, String testata, String edizione, String artID) {
		SQLiteDatabase db = null;
		final String queryDEL = "DELETE FROM preferiti WHERE issue = ? AND testata = ? AND edizione = ? AND art_id = ?";
		try {
			db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// Deleting zero rows is not an error, so the caller cannot tell whether anything was
			// removed.
			db.execSQL(queryDEL, new String[] { issue, testata, edizione, String.valueOf(artID) });
		} finally {
			if (db != null && db.isOpen()) db.close();
		}
		return true;
	}

	/**
	 * Copies the article artid from the edition database into the favourites: false when the
	 * article is not found, true after the insert. Both databases are open at the same time.
	 */
	public static boolean inserisciPreferito(Activity context, String artid) {
		SQLiteDatabase db = null, dbConfigurazione = null;
		Cursor c = null;
		// ORDER BY pagina matters only when an id occurs on several pages; only the first row, the
		// lowest page, is copied.
		final String query = "SELECT * FROM articolo WHERE id = ? ORDER BY pagina ASC";
		String queryINS = "INSERT INTO preferiti (issue, issue_descrizione, testata, testata_descrizione, edizione, " +
							"edizione_descrizione, pagina, art_id, nitf_id, sezione, occhiello, titolo, sottotitolo, " +
							"firma, testo) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
		try {
			db = SQLiteDatabase.openDatabase(Timone.pathDB, 
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			dbConfigurazione = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(context), 
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			c = db.rawQuery(query, new String[] { String.valueOf(artid) });
			if (c != null && c.moveToFirst()) {
				// Every value passes through String.valueOf, so a NULL column or a null Timone
				// field is stored as the text "null", which apriArticolo in Preferiti treats as an
				// absent field. nitf_id is stored as an empty string.
				dbConfigurazione.execSQL(queryINS, new String[] { String.valueOf(Timone.issue), 
												 String.valueOf(Timone.descrIssue),
												 String.valueOf(Timone.testata), 
												 String.valueOf(Timone.descTestata),
												 String.valueOf(Timone.edizione),
												 String.valueOf(Timone.descrEdizione),
												 String.valueOf(c.getString(c.getColumnIndex("pagina"))),
												 String.valueOf(artid),
												 "",
												 String.valueOf(c.getString(c.getColumnIndex("sezione_descr"))),
												 String.valueOf(c.getString(c.getColumnIndex("occhiello"))),
												 String.valueOf(c.getString(c.getColumnIndex("titolo"))),
												 String.valueOf(c.getString(c.getColumnIndex("sottotitolo"))),
												 String.valueOf(c.getString(c.getColumnIndex("firma"))),
												 String.valueOf(c.getString(c.getColumnIndex("testo")))
				});
			} else {
				return false;
			}
		} finally {
			if (db != null && db.isOpen()) db.close();
			if (dbConfigurazione != null && dbConfigurazione.isOpen()) dbConfigurazione.close();
			if (c != null && !c.isClosed()) c.close();
		}
		// No duplicate check is made; saving the same article twice adds a second row, and the
		// header query still folds both rows into one group.
		return true;
	}
}
