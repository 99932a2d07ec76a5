/*
 * Draws a bookmark image over the page and keeps saved bookmarks in the bookmark table of the
 * configuration database, keyed by testata, edizione and issue. The constructor decodes and scales
 * the image once, sized by screen orientation, and disegnaBookmark only picks the corner to draw
 * it in. Each static method opens the database, runs one parameterised statement and closes it
 * again. caricaBookMark gives -1 when there is no row, existBookmark counts rows, and
 * salvaBookmark wraps inserisciBookmark.
 */
package it.taldalor.sfogliatore.flipper.bookmark;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;

public class Bookmark {
	
	/**
	 * Out of 255, so the drawn bookmark is slightly see-through.
	 */
	private static final int ALPHA = 230;
	private Paint bPaint = new Paint();
	private Bitmap bookmarkImage;
	private int bookWidth;
	private int bookHeight; 

	public Bookmark(Activity activity){
		bPaint.setAlpha(ALPHA);

		// DIMENSIONO IL BOOKMARK
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			bookWidth = (int) Sfogliatore.sfogliatore.getResources().getDimension(R.dimen.bookmark_sfogliatore_landscape);
			bookHeight = (int) Sfogliatore.sfogliatore.getResources().getDimension(R.dimen.bookmark_sfogliatore_landscape_h);
		}
		else{
			// Portrait keeps the landscape height and only switches to the portrait width.
			bookHeight = (int) Sfogliatore.sfogliatore.getResources().getDimension(R.dimen.bookmark_sfogliatore_landscape_h);
			bookWidth = (int) Sfogliatore.sfogliatore.getResources().getDimension(R.dimen.bookmark_sfogliatore_port);
		}


		bookmarkImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bookmark_pg);
		// Scaled once to the resource sizes without filtering, so each draw needs no resizing.
		bookmarkImage = Bitmap.createScaledBitmap(bookmarkImage, bookWidth, bookHeight, false);

	}


	public void disegnaBookmark(Activity activity, Canvas canvas, Point inizio, Point fine, boolean isSinglePage, int position, int index){

		// DISEGNO IL BOOKMARK
		if (isSinglePage && position % 2 == 0){
			canvas.drawBitmap(bookmarkImage, (fine.x - bookmarkImage.getWidth())-10, (fine.y), bPaint);
		}
		else
			canvas.drawBitmap(bookmarkImage, inizio.x+10, (inizio.y), bPaint);
	}


	/**
	 * Carica il bookmark salvato
	 * @return la pagina salvata, -1 se non presente
	 */
	public static int caricaBookMark(String testata, String edizione, String issue, Activity activity){

		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity),
				null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		String query = "SELECT pagina FROM bookmark WHERE testata = ? AND edizione = ? AND issue = ? limit 1";
		// String.valueOf turns a null key into the text "null", so a null argument matches rows
		// stored with that text instead of SQL NULL.
		Cursor c = db.rawQuery(query, new String[] {String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
		int returnValue = -1;

		if (c!= null){
			if (! c.moveToFirst()){
			}else{
				// With limit 1, only one matching row is read, even if several were inserted for
				// the same keys.
				returnValue = c.getInt(c.getColumnIndex("pagina"));
			}
		}

		c.close();
		db.close();
		return returnValue;
	}


	public static boolean salvaBookmark(Activity activity, String testata, String edizione, String issue, int nPagina){

		boolean result = false;

		try{
			// Returns true only when the insert ran; any failure gives false.
			result = inserisciBookmark(activity, testata, edizione, issue, nPagina);
		}catch (Exception e){

		}

		return result;
	}


	/**
	 * Always adds a new row and never replaces an existing one for the same keys; the page number
	 * is bound as a string.
	 */
	public static boolean inserisciBookmark(Activity activity, String testata, String edizione, String issue, int nPagina){

		boolean result = false;

		try{
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity),
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			String query = "INSERT INTO bookmark(testata, edizione, issue, pagina) VALUES(?, ?, ?, ?)";
			db.execSQL(query, new Object[] {String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue),
					String.valueOf(nPagina)});
			db.close();
			result = true;
		}catch (Exception e){

		}

		return result;
	}


	public static boolean existBookmark(Activity activity, String testata, String edizione, String issue){

		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), 
				null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		String query = "SELECT COUNT(*) as Conteggio FROM bookmark WHERE testata = ? AND edizione = ? AND issue = ?";
		Cursor c = db.rawQuery(query, new String[] {String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
		boolean returnVal = false;

		if (c != null){
			// COUNT(*) always returns exactly one row, so this move succeeds even when nothing
			// matches.
			c.moveToFirst();

			if (c.getInt(c.getColumnIndex("Conteggio")) > 0){
				returnVal = true;
			}else{
				returnVal = false;
			}
		}

		c.close();
		db.close();

		return returnVal;
	}


	/**
	 * Returns true whenever the statement runs, even if no row matched, and false only if opening
	 * the database or the delete fails.
	 */
	public static boolean deleteBookmark(Activity activity, String testata, String edizione, String issue){

		boolean result = false;

		try{

			SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), 
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String query = "DELETE FROM bookmark WHERE testata = ? AND edizione = ? AND issue = ?";
			db.execSQL(query, new Object[] {String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
			db.close();
			result = true;
		}catch (Exception e){

		}

		return result;
	}

}
