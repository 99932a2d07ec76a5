/*
 * Reads an article's content and its photo list from the app's SQLite database at Timone.pathDB.
 * Each call opens its own connection and closes it, along with the cursor, in a finally block, so
 * no connection outlives a call. getContenutoArticolo writes the found columns into an Articolo
 * supplied by the caller, while getFotoArticolo builds and returns a new list.
 */
package it.taldalor.sfogliatore.articolo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.sfogliatore.Timone;

import java.util.Vector;

public class DBArticolo
	{
		/**
		 * Copies the columns of the first row matching idArticolo into articolo through its
		 * setters. If no row matches, articolo is left unchanged and no exception is raised.
		 */
		public static void getContenutoArticolo(Articolo articolo, String idArticolo)
			{
				String query="select sezione_descr, pagina, occhiello, titolo, sottotitolo, firma, testo " +
						"FROM articolo " +
						"WHERE id = ?;";
				Cursor c=null;
				SQLiteDatabase db=null;
				
				try
					{
						db = SQLiteDatabase.openDatabase(Timone.pathDB,null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						
						c=db.rawQuery(query, new String[]{String.valueOf(idArticolo)});
						if(c!=null && c.moveToFirst())
							{
								articolo.setSezione_desc(c.getString(c.getColumnIndex("sezione_descr")));
								articolo.setPagina(c.getString(c.getColumnIndex("pagina")));
								articolo.setOcchiello(c.getString(c.getColumnIndex("occhiello")));
								articolo.setTitolo(c.getString(c.getColumnIndex("titolo")));
								articolo.setSottoTitolo(c.getString(c.getColumnIndex("sottotitolo")));
								articolo.setFirma(c.getString(c.getColumnIndex("firma")));
								articolo.setTesto(c.getString(c.getColumnIndex("testo")));

							}

					} finally
					{
						if(db!=null)
							if(db.isOpen())
								db.close();
						if(c!=null)
							if(!c.isClosed())
								c.close();
					}
			}
		public static Vector<Foto> getFotoArticolo(String idArticolo)
			{
				// This list is returned even when no photo rows exist, so callers get an empty
				// Vector rather than null.
				Vector<Foto> fotoes=new Vector<Foto>();
				String query="select id, path, descrizione " +
						"FROM foto " +
						"WHERE articolo = ?;";
				Cursor c=null;
				SQLiteDatabase db=null;
				
				try
					{
						db = SQLiteDatabase.openDatabase(Timone.pathDB,null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						
						c=db.rawQuery(query, new String[]{String.valueOf(idArticolo)});
						if(c!=null && c.moveToFirst())
							{
								// A do/while is used because moveToFirst has already placed the
								// cursor on the first row. Each row becomes one Foto, in query
								// order.
								do
									{
										Foto foto=new Foto();
										foto.setId(c.getString(c.getColumnIndex("id")));
										foto.setPath(c.getString(c.getColumnIndex("path")));
										foto.setDescrizione(c.getString(c.getColumnIndex("descrizione")));
										fotoes.add(foto);
									} while(c.moveToNext());
							}
					} finally
					{
						if(db!=null)
							if(db.isOpen())
								db.close();
						if(c!=null)
							if(!c.isClosed())
								c.close();
					}
				return fotoes;
			}

	}
