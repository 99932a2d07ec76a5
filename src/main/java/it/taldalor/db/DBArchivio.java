/*
 * Reads and edits the downloadedIssues table of the Configurazione.db database, whose path comes
 * from getPathDBConfigurazione on every call. eliminaIssue and isInArchivio each address rows by
 * the four keys testata, edizione, issue and versione. caricaArchivio reads the whole table into
 * an AvailIssuesArretrati tree of headers, editions and issues. Each method opens its own
 * connection and closes it in finally, so no connection or the outer cursor outlives a call, and
 * callers need no setup or call order.
 */
package it.taldalor.db;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.models.AvailIssuesArretrati;
import it.taldalor.utility.FileUtility;

public class DBArchivio {

    /**
     * Deletes every row matching all four keys and returns true whenever the statement runs, even
     * when no row matched, because execSQL reports no row count; any exception, including one
     * while opening the database, gives false.
     */
    public static boolean eliminaIssue(Activity activity, String testata, String edizione, String issue, String versione, String appname)
    {
        SQLiteDatabase db = null;

        try
        {
            // Opened read-write because the statement changes the table; NO_LOCALIZED_COLLATORS
            // skips the Android localized collator, which plain equality matching does not use.
            db = SQLiteDatabase.openDatabase(getPathDBConfigurazione(activity), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            String queryDEL = "DELETE FROM downloadedIssues WHERE testata = ? AND edizione = ? AND issue = ? AND versione = ?";

            // Values are bound as arguments, so quotes inside them are compared literally and
            // cannot alter the SQL.
            db.execSQL(queryDEL, new String[] { testata, edizione, issue, versione} );

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // Runs on both the true and the false path, so the connection is closed before the
            // result reaches the caller.
            if(db != null && db.isOpen())
                db.close();
        }
    }

    /**
     * Returns true when at least one row has the given testata, edizione, issue and versione, and
     * false when none does or when opening or querying throws.
     */
    public static boolean isInArchivio(Activity activity, String testata, String edizione, String issue, String versione, String appname)
    {
        SQLiteDatabase db = null;
        Cursor c = null;
        boolean result = false;

        try
        {
            db = SQLiteDatabase.openDatabase(getPathDBConfigurazione(activity), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String querySEL = "SELECT * FROM downloadedIssues WHERE testata = ? AND edizione = ? AND issue = ? AND versione = ?";
            c = db.rawQuery(querySEL, new String[] {testata, edizione, issue, versione});

            // Any count above zero counts as present, so duplicate rows with the same four keys
            // still give true.
            result = c.getCount() > 0;
        }
        catch (Exception e)
        {
           // finally still runs before this return, so the connection and the cursor are closed on
           // failure too.
           return false;
        }
        finally
        {
            if(db != null && db.isOpen())
                db.close();

            if(c != null && !c.isClosed())
                c.close();
        }

        return result;
    }

    /**
     * Builds the archive tree with one Header per testata, and testataRichiesta comes first.
     * There is no catch here: database and cursor errors reach the caller after finally closes db
     * and c. An empty table gives an object with no headers.
     */
    public static AvailIssuesArretrati caricaArchivio(Activity activity, String testataRichiesta, String appname)
    {
        SQLiteDatabase db = null;
        Cursor c = null;

        AvailIssuesArretrati arretrati = new AvailIssuesArretrati();

        try
        {
            db = SQLiteDatabase.openDatabase(getPathDBConfigurazione(activity), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // La testata richiesta viene ordinata per prima
            String querySEL = "SELECT testata, testata_descrizione FROM downloadedIssues GROUP BY testata ORDER BY CASE testata WHEN ? THEN 0 ELSE 1 END;";
            // String.valueOf turns a null testataRichiesta into the text "null". A null bind argument would
            // make rawQuery throw, so this keeps the query running.
            c = db.rawQuery(querySEL, new String[] {String.valueOf(testataRichiesta)});

            // SE ho record, scorro i risultati
            if (c != null && c.moveToFirst())
            {
                // With testataRichiesta B and stored testate A and B, the CASE gives B the key 0
                // and A the key 1, so B's header is added first; rows sharing a key get no order
                // from the query.
                do
                {
                    // GROUP BY testata yields one row per testata, and testata_descrizione is
                    // taken from one row of that group, so differing descriptions within one
                    // testata collapse to one.
                    String testata = c.getString(c.getColumnIndex("testata"));
                    String testata_descrizione =  c.getString(c.getColumnIndex("testata_descrizione"));

                    // The testata amt, in any letter case, gets a flat header of type 0 with its
                    // issues directly on it; every other testata gets a header of type 1 with
                    // editions between header and issues.
                    if(!testata.equalsIgnoreCase("amt")) {
                        AvailIssuesArretrati.Header header = arretrati.new Header(testata, 1, testata_descrizione);

                        arretrati.getHeadersArretrati().add(header);

                        //Ricerca delle edizioni per testata
                        String queryTestata = "SELECT * FROM downloadedIssues WHERE testata = ? GROUP BY edizione ORDER BY CASE edizione WHEN 'NAZ' THEN 0 ELSE 1 END";
                        // Grouping by edizione lists each edition once, with NAZ first through the
                        // same CASE ordering; edizione_descrizione comes from one row of each
                        // group.
                        Cursor e = db.rawQuery(queryTestata, new String[]{testata});

                        if (e != null) {

                            // SE ho record, scorro i risultati
                            if (e.moveToFirst()) {
                                do {
                                    String id = e.getString(e.getColumnIndex("edizione"));
                                    String descrizione_edizione = e.getString(e.getColumnIndex("edizione_descrizione"));

                                    AvailIssuesArretrati.Edition edizione = arretrati.new Edition(id, descrizione_edizione);
                                    header.getEditions().add(edizione);

                                    //Ricerca issues per edizione
                                    querySEL = "SELECT * FROM downloadedIssues WHERE testata = ? AND edizione = ? ORDER BY issue DESC";
                                    // String.valueOf turns a null edition id into the text null,
                                    // so the query still runs but matches only rows storing that
                                    // text; results come back in descending issue order.
                                    Cursor ie = db.rawQuery(querySEL, new String[]{testata, String.valueOf(id)});

                                    AvailIssuesArretrati.Issues issues = arretrati.new Issues();
                                    if (ie != null) {
                                        if (ie.moveToFirst()) {
                                            do {
                                                String issueID = ie.getString(ie.getColumnIndex("issue"));
                                                String id_edizione = ie.getString(ie.getColumnIndex("edizione"));
                                                String issue_descrizione = ie.getString(ie.getColumnIndex("issue_descrizione"));
                                                String versione = ie.getString(ie.getColumnIndex("versione"));

                                                AvailIssuesArretrati.Issue issue = arretrati.new Issue(issueID, id_edizione, testata, versione, issue_descrizione);
                                                issues.getIssues().add(issue);

                                            } while (ie.moveToNext());
                                        }

                                        // Each inner cursor is closed right after its loop, since
                                        // finally closes only db and c.
                                        ie.close();
                                    }

                                    // Called even when no row matched, so every edition receives
                                    // an Issues object, possibly empty.
                                    edizione.setIssues(issues);

                                } while (e.moveToNext());
                            }

                            e.close();
                        }
                    }
                    else {
                        AvailIssuesArretrati.Header header = arretrati.new Header(testata, 0, testata_descrizione);

                        arretrati.getHeadersArretrati().add(header);

                        //Ricerca issues per testata
                        querySEL = "SELECT * FROM downloadedIssues WHERE testata = ? ORDER BY issue DESC";
                        // Rows are selected by this key alone without regard to edizione, so
                        // issues of every edition land in one list, each Issue keeping its own
                        // edizione value.
                        Cursor ie = db.rawQuery(querySEL, new String[]{header.getId()});

                        AvailIssuesArretrati.Issues issues = arretrati.new Issues();
                        if (ie != null) {
                            if (ie.moveToFirst()) {
                                do {
                                    String issueID = ie.getString(ie.getColumnIndex("issue"));
                                    String id_edizione = ie.getString(ie.getColumnIndex("edizione"));
                                    String issue_descrizione = ie.getString(ie.getColumnIndex("issue_descrizione"));
                                    String versione = ie.getString(ie.getColumnIndex("versione"));

                                    AvailIssuesArretrati.Issue issue = arretrati.new Issue(issueID, id_edizione, testata, versione, issue_descrizione);
                                    issues.getIssues().add(issue);

                                } while (ie.moveToNext());
                            }

                            ie.close();
                        }

                        // As with editions, the header receives an Issues object even when it
                        // holds no issue.
                        header.setIssues(issues);
                    }
                } while (c.moveToNext());
            }
        }
        finally
        {
            if (db != null && db.isOpen())
                db.close();

            if (c != null && !c.isClosed())
                c.close();
        }

        return  arretrati;
    }

    /**
     * Supplies the database path used by every method in this class: the value
     * FileUtility.salvaAsset returns for the Configurazione.db asset and the application folder.
     */
    public static String getPathDBConfigurazione(Activity activity) {
        return FileUtility.salvaAsset("Configurazione.db", FileUtility.getApplicationFolder(activity), activity);
    }

}
