/*
 * Checks DBArchivio against a row inserted straight into the database file at its path. It covers
 * lookup by issue and version, loading the issue into the back-issues model, and deletion.
 */
package it.taldalor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.models.AvailIssuesArretrati;

@RunWith(RobolectricTestRunner.class)
public class DBArchivioTest {

	@Test
	public void storesFindsAndDeletesAnIssueInTheShippedDatabase() {
		// The activity is built without running its lifecycle; here it only supplies a Context for
		// the database path.
		Activity activity = Robolectric.buildActivity(Activity.class).get();

		// The row the reader writes when it opens an issue (Timone.inserisciArchivio).
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		db.execSQL("INSERT INTO downloadedIssues(testata, testata_descrizione, issue, issue_descrizione, edizione, edizione_descrizione, versione, relayout) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
				new String[] { "CEM", "Cotto", "12", "Giugno", "NAZ", "Nazionale", "1", "0" });
		db.close();

		// Each call copies the asset again only if it is missing, so the row stays.
		assertTrue(DBArchivio.isInArchivio(activity, "CEM", "NAZ", "12", "1", "app"));
		// The same magazine, edition and issue with version 2 is not found, so the version is part
		// of the match.
		assertFalse(DBArchivio.isInArchivio(activity, "CEM", "NAZ", "12", "2", "app"));
		AvailIssuesArretrati archivio = DBArchivio.caricaArchivio(activity, "CEM", "app");
		AvailIssuesArretrati.Header header = archivio.getHeadersArretrati().get(0);
		assertEquals("Cotto", header.getDescription());
		// The issue is reached through the header, then its first edition, then that edition's
		// list of issues.
		assertEquals("12", header.getEditions().get(0).getIssues().getIssues().get(0).getId());

		// eliminaIssue returns true for a removed row, and the lookup then fails.
		assertTrue(DBArchivio.eliminaIssue(activity, "CEM", "NAZ", "12", "1", "app"));
		assertFalse(DBArchivio.isInArchivio(activity, "CEM", "NAZ", "12", "1", "app"));
	}
}
