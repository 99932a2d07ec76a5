package it.taldalor.edicolasmartphone.preferiti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.taldalor.Host;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.edicolasmartphone.EdicolaTest;
import it.taldalor.telnomex.R;

/** Favourite articles on the phone: read offline, step through them, delete. */
@RunWith(RobolectricTestRunner.class)
public class PreferitiTest {

	private static String title(Edicola edicola) {
		return ((TextView) edicola.findViewById(R.id.articolo_txttitolo)).getText().toString();
	}

	@Test
	public void readStepThroughAndDeleteFavourites() {
		Host host = new Host();
		Edicola.setAvailIssues(null);
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", false));
		// what Articolo leaves when an article is added (DBPreferiti.inserisciPreferito)
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(edicola), null, 0);
		String[][] saved = { { "201505", "Maggio 2015", "101", "Primo" }, { "201505", "Maggio 2015", "102", "Secondo" },
				{ "201504", "Aprile 2015", "201", "Terzo" } };
		for (String[] s : saved)
			db.execSQL("INSERT INTO preferiti (issue, issue_descrizione, testata, testata_descrizione, edizione, edizione_descrizione, pagina, art_id, nitf_id, sezione, occhiello, titolo, sottotitolo, firma, testo) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new String[] { s[0], s[1], "MAG", "La Rivista in Cucina", "NAZ", "Nazionale", "2", s[2], "", "Cucina", "null",
							s[3], "Sottotitolo", "Firma", "Testo" });
		db.close();

		EdicolaTest.tap(edicola, 1, 1);
		assertEquals("Primo", title(edicola));
		assertEquals("file:///android_asset/index_smart.html", shadowOf((WebView) edicola.findViewById(R.id.preferiti_webview)).getLastLoadedUrl());
		edicola.findViewById(R.id.article_btn_next).performClick();
		edicola.findViewById(R.id.article_btn_next).performClick();
		assertEquals("Terzo", title(edicola));
		edicola.findViewById(R.id.article_btn_prev).performClick();
		assertEquals("Secondo", title(edicola));
		edicola.findViewById(R.id.article_btn_next).performClick();

		// delete the last issue's only favourite: the first one opens, and next walks what is left
		edicola.findViewById(R.id.article_btn_elimina).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Primo", title(edicola));
		edicola.findViewById(R.id.article_btn_next).performClick();
		edicola.findViewById(R.id.article_btn_next).performClick();
		assertEquals("Primo", title(edicola));
		db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(edicola), null, 0);
		Cursor left = db.rawQuery("SELECT art_id FROM preferiti ORDER BY art_id", null);
		assertEquals(2, left.getCount());
		left.close();
		db.close();
	}
}
