/*
 * Shows a panel listing the notes for the current Timone.testata, edizione and issue, read from
 * the note table in page order. The static vNote is both the panel and the "open" flag:
 * mostraMascheraNote does nothing while it is set, and nascondiMaschera slides the panel out and
 * clears it once the animation ends. Tapping the panel closes it, and the add button opens
 * NoteSingole's editor for a new note and then closes this list.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;

import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.io.File;
import java.util.Vector;

/*
 * Mostro al maschera delle note
 */
public class Note {
	
	/**
	 * Static, so at most one list panel exists at a time.
	 */
	private static View vNote;

	public static void mostraMascheraNote(final Activity activity){

		if (vNote == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			
			ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();

			vNote = inflater.inflate(R.layout.activity_sfogliatore_note, container, false);
			vNote.setVisibility(View.INVISIBLE);

			ListView listaNote = (ListView) vNote.findViewById(R.id.note_lista_note);

			Vector<Nota> note = caricaNote(activity);

			// When there are no notes caricaNote returns null, so no adapter is set and the list
			// stays empty.
			if (note!=null)
				listaNote.setAdapter(new NoteAdapter(note, activity));

			container.addView(vNote);

			vNote.startAnimation(AnimationUtility.moveInBottom());

			vNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nascondiMaschera();
				}
			});

			vNote.findViewById(R.id.note_btn_aggiunginota).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtility.highlight(v);
					NoteSingole.mostraMascheraNote(activity, null);
					nascondiMaschera();
				}
			});
		}
	}

	public static boolean nascondiMaschera(){
		boolean result = true;

		// Three outcomes: the panel slides out once its last animation has ended; the call returns
		// false when there is no panel or no animation; while the slide-in is still running
		// nothing happens, but true is returned.
		if (vNote != null && vNote.getAnimation() != null && vNote.getAnimation().hasEnded()) {	// SE VERO: LO NASCONDE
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
					// Posted to run after the animation callback returns; clearing vNote there
					// lets the next mostraMascheraNote build a fresh panel.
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


	/**
	 * Returns null when the database file is missing, when no rows match or on any exception;
	 * otherwise it returns the notes sorted by page.
	 */
	public static Vector<Nota> caricaNote(Activity activity){

		Vector<Nota> returnValue = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		String pathDB = Timone.getPathDBConfigurazione(activity);
		File file = new File(pathDB);
		if (file.exists()){
			try {
				db = SQLiteDatabase.openDatabase(pathDB, 
						null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				String QUERY = "SELECT * FROM note WHERE testata = ? AND edizione = ? AND issue = ? ORDER BY pagina";

				c = db.rawQuery(QUERY, new String[] {Timone.testata,Timone.edizione,Timone.issue });

				returnValue = new Vector<Nota>();

				// SE NON C'È NULLA RITORNA NULL
				if (c == null || ! c.moveToFirst())
					returnValue = null;
				else{
					do{
						int id = c.getInt(c.getColumnIndex("id"));
						int pagina = c.getInt(c.getColumnIndex("pagina"));
						String testo = c.getString(c.getColumnIndex("testo"));

						returnValue.add(new Nota(id, pagina, testo));

					}while (c.moveToNext());


				}
			}catch (Exception ex){
				// The finally block still closes the cursor and database on this early return.
				return null;
			}finally{
				if (c != null && !c.isClosed())
					c.close();
				if (db != null && db.isOpen())
					db.close();
			}
		}
		return returnValue;
	}

}
