/*
 * Walks a note on page 2 of MAG 201505 through adding, listing, editing and deleting, checking
 * what the note table holds after each save. settle must follow every button that opens or closes
 * a panel, so that the next view looked up is already in place. It ends the window's animations
 * and runs pending work three times, so that work posted in one round runs in the next. notes
 * returns the issue's rows as "page:text", space-separated and ordered by page, or an empty string
 * when there are none.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.taldalor.Host;
import it.taldalor.sfogliatore.OpenIssue;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

	@After
	public void leaveReader() {
		OpenIssue.leave();
	}

	/** Lets the overlays' slides end and what they post run. */
	private static void settle(Host host, Sfogliatore s) {
		for (int i = 0; i < 3; i++) {
			OpenIssue.endAnimations(s.getWindow().getDecorView());
			// A condition that already holds runs what is pending without waiting.
			host.runUntil(() -> true, 0);
		}
	}

	/** The notes of the open issue: "page:text" each, in page order. */
	private static String notes(Sfogliatore s) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(s), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT pagina, testo FROM note WHERE testata = ? AND issue = ? ORDER BY pagina", new String[] { "MAG", "201505" })) {
			while (c.moveToNext())
				sb.append(c.getInt(0)).append(':').append(c.getString(1)).append(' ');
		} finally {
			db.close();
		}
		return sb.toString().trim();
	}

	@Test
	public void noteIsAddedListedEditedAndDeleted() {
		Host host = new Host();
		Sfogliatore s = OpenIssue.mag201505(host);
		OpenIssue.turnTo(host, 1);
		s.findViewById(R.id.btn_note).performClick();
		settle(host, s);
		s.findViewById(R.id.note_btn_aggiunginota).performClick();
		settle(host, s);
		((EditText) s.findViewById(R.id.note_txt_nota)).setText("Comprare il basilico");
		s.findViewById(R.id.note_btn_salvanota).performClick();
		settle(host, s);
		// The note is stored with the page index 1, which the list below shows as "Pagina 2".
		assertEquals("1:Comprare il basilico", notes(s));

		s.findViewById(R.id.btn_note).performClick();
		settle(host, s);
		ListView list = (ListView) s.findViewById(R.id.note_lista_note);
		assertEquals(1, list.getAdapter().getCount());
		// The row is built straight from the adapter rather than taken from the laid-out list;
		// clicking it opens that note for editing.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pagina 2", ((TextView) row.findViewById(R.id.note_txt_pagine)).getText().toString());
		row.performClick();
		settle(host, s);
		EditText text = (EditText) s.findViewById(R.id.note_txt_nota);
		assertEquals("Comprare il basilico", text.getText().toString());
		text.setText("Comprare il basilico fresco");
		s.findViewById(R.id.note_btn_salvanota).performClick();
		settle(host, s);
		assertEquals("1:Comprare il basilico fresco", notes(s));

		s.findViewById(R.id.btn_note).performClick();
		settle(host, s);
		list = (ListView) s.findViewById(R.id.note_lista_note);
		list.getAdapter().getView(0, null, list).performClick();
		settle(host, s);
		s.findViewById(R.id.note_btn_eliminanota).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(host, s);
		assertEquals("", notes(s));
		// With no notes left the list has no adapter at all, not an empty one.
		assertNull(((ListView) s.findViewById(R.id.note_lista_note)).getAdapter());
	}
}
