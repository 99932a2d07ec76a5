/*
 * Shows an editor panel for a single note. A null nota means a new note; otherwise it edits an
 * existing one and first jumps to that note's page. Saving writes the text with the page currently
 * shown and closes the panel, while deleting asks for confirmation, removes the row by id, closes
 * the panel and reopens the Note list. As in Note, the static vNote allows only one editor at a
 * time, and nascondiMaschera animates it out and clears it.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.io.File;

/*
 * Mostro al maschera di modifica di una singola nota
 */
public class NoteSingole {

	private static View vNote;

	public static void mostraMascheraNote(final Activity activity, final Nota nota){

		// While an editor is already open, the whole call is ignored, page jump included.
		if (vNote == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			final ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();

			if (nota != null){
				int nPagina = nota.getPagina();
				// In landscape the stored page is mapped to a page pair: pages 2k-1 and 2k both
				// give k, so 5 and 6 become 3 and page 1 stays 1.
				if (Sfogliatore.adapter.isLandScape())
					nPagina = (int) Math.floor((nPagina + 1f) / 2f);

				Sfogliatore.impostaPagina(nPagina);
			}

			vNote = inflater.inflate(R.layout.activity_sfogliatore_note_singole, container, false);
			vNote.setVisibility(View.INVISIBLE);
			container.addView(vNote);

			vNote.startAnimation(AnimationUtility.moveInBottom());

			vNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nascondiMaschera(activity);
				}
			});

			// IMAGE VIEW DELLE VARIE OPZIONI
			ImageView salvaNota = (ImageView) vNote.findViewById(R.id.note_btn_salvanota);
			ImageView eliminaNota = (ImageView) vNote.findViewById(R.id.note_btn_eliminanota);
			final EditText editNota = (EditText) vNote.findViewById(R.id.note_txt_nota);

			// IMPOSTO IL TESTO SE SI TRATTA DI UNA NOTA PREESISTENTE
			if (nota != null)
				editNota.setText(nota.getTesto());

			InputMethodManager keyboard = (InputMethodManager) 
					activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Only asks for the keyboard implicitly, so the system may decline to show it.
			keyboard.showSoftInput(editNota, InputMethodManager.SHOW_IMPLICIT);

			salvaNota.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The page stored is the position of the layout shown now, not the note's old
					// page, so an update also moves the note to the current page. On failure the
					// panel stays open.
					if (salvaNota(activity, nota, editNota.getText().toString(), GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE).position)){
						AnimationUtility.highlight(v);
						nascondiMaschera(activity);
					}
				}
			});

			// A new note has no row to delete, so its delete button is removed from the layout.
			if (nota == null)
				eliminaNota.setVisibility(View.GONE);
			else{
				eliminaNota.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimationUtility.highlight(v);
						new AlertDialog.Builder(activity)
						.setTitle("Example Magazine").setMessage("Are you sure you want to delete this note?")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (eliminaNota(activity, nota)){
									nascondiMaschera(activity);
									// This reopens the list only if Note's own panel is not
									// already showing.
									Note.mostraMascheraNote(activity);									
								}

							}
						}).setNegativeButton(R.string.cancel, null).show();
					}
				});
				}
		}
		}


		/**
		 * nota must not be null. Returns false if the database file is missing or the delete
		 * throws; a missing id still gives true.
		 */
		public static boolean eliminaNota(Activity activity, Nota nota){
			boolean result = true;
			// QUERY
			String pathDB = Timone.getPathDBConfigurazione(activity);
			File file = new File(pathDB);
			if (file.exists()){
				SQLiteDatabase dbConfigurazione = null;
				final String QUERY = "DELETE FROM note WHERE id = ?";
				Object[] parametri = new Object[1];
				parametri[0] = nota.getId();

				try{
					dbConfigurazione = SQLiteDatabase.openDatabase(pathDB, 
							null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					dbConfigurazione.execSQL(QUERY, parametri);
				}catch (Exception ex){
					ex.printStackTrace();
					result = false;
				}finally{
					if (dbConfigurazione != null && dbConfigurazione.isOpen())
						dbConfigurazione.close();
				}			
			}
			else
				result = false;

			return result;
		}

		/**
		 * A null nota inserts a new row under the current Timone keys; otherwise the row with the
		 * note's id gets the new page and text. Any failure, including one while opening the
		 * database, is caught and returns false.
		 */
		public static boolean salvaNota(Activity activity, Nota nota, String string, int currentPage){

			boolean result = true;

			// QUERY
			SQLiteDatabase dbConfigurazione = null;
			String QUERY = null; Object[] parametri = null; 
			if (nota == null){
				QUERY = "INSERT INTO note(pagina, testo, testata, edizione, issue) VALUES(?, ?, ?, ?, ?)";
				parametri = new Object[5];
				parametri[0] = currentPage;
				parametri[1] = string;
				parametri[2] = Timone.testata;
				parametri[3] = Timone.edizione;
				parametri[4] = Timone.issue;}
			else{
				QUERY = "UPDATE note set pagina = ?, testo = ? WHERE id = ?";
				parametri = new Object[3];
				parametri[0] = currentPage;
				parametri[1] = string;
				parametri[2] = nota.getId();
			}

			try{
				dbConfigurazione = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), 
						null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				dbConfigurazione.execSQL(QUERY, parametri);
			}catch (Exception ex){
				ex.printStackTrace();
				result = false;
			}finally{
				if (dbConfigurazione != null && dbConfigurazione.isOpen())
					dbConfigurazione.close();
			}			

			return result;
		}

		/**
		 * Returns the same results as Note.nascondiMaschera; before sliding out it closes the
		 * keyboard, using the window token of the editor's text field.
		 */
		public static boolean nascondiMaschera(final Activity activity){
			boolean result = true;
			if (vNote != null && vNote.getAnimation() != null && vNote.getAnimation().hasEnded()) {	// SE VERO: LO NASCONDE
				// CHIUDO LA TASTIERA
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(vNote.findViewById(R.id.note_txt_nota).getWindowToken(), 0);

				Animation animation = AnimationUtility.moveOutBottom();
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								((ViewGroup) vNote.getParent()).removeView(vNote);
								vNote = null;
							}
						});
					}
				});
				vNote.startAnimation(animation);
			}
			else if (vNote == null || vNote.getAnimation() == null || vNote.getAnimation().hasEnded()) // FALSO SE NON C'È NULLA DA NASCONDERE
				result = false;

			return result;
		}
	}
