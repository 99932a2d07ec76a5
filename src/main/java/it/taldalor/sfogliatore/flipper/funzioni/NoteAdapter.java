/*
 * Fills the notes list from a Vector of Nota, with one inflated row per note showing its page and
 * text. A click on a row opens that note through NoteSingole and then hides the list through Note,
 * using the activity given at construction.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.util.Vector;

/**
 * Rows of the notes list. A tap on a row opens that note in the editor and slides the list out,
 * as the add button does for a new note.
 */
public class NoteAdapter extends BaseAdapter{

	/**
	 * The caller's own Vector, not a copy: the rows follow its changes once the list is refreshed.
	 */
	private Vector<Nota> note;
	private Activity activity;

	public NoteAdapter(Vector<Nota> note, Activity activity) {
		this.note = note;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return note.size();
	}

	@Override
	public Object getItem(int position) {
		return note.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the note's own id, so a row keeps its id when notes move within the vector.
		return note.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.activity_sfogliatore_note_item_list, parent, false);

		final Nota nota = (Nota)getItem(position);
		// pagina is the reader's page index, which starts at 0.
		((TextView)v.findViewById(R.id.note_txt_pagine)).setText("Pagina " + (nota.getPagina() + 1));
		((TextView)v.findViewById(R.id.note_txt_testo)).setText(nota.getTesto());

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				// nota is the note captured for this row, so each click opens the note that the
				// row was drawn from.
				NoteSingole.mostraMascheraNote(activity, nota);
				Note.nascondiMaschera();
			}
		});
		return v;
	}

}
