/*
 * Wires the reader toolbar: each button first runs a highlight animation on itself, then opens the
 * thumbnail preview, closes the reader, toggles a bookmark, adjusts brightness, opens search on
 * Timone.pathDB or opens notes. It also creates the DrawingCanvas, whose enableDraw calls back
 * into setThumbEnabled. destroy releases the canvas's page reference and the shared point list.
 */
package it.taldalor.sfogliatore.flipper;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.canvas.DrawingCanvas;
import it.taldalor.sfogliatore.flipper.funzioni.Brightness;
import it.taldalor.sfogliatore.flipper.funzioni.Note;
import it.taldalor.sfogliatore.flipper.funzioni.Search;
import it.taldalor.sfogliatore.flipper.preview.Preview;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

public class Menu {
	public DrawingCanvas drawingCanvas;
	private Activity activity;

	public Menu(final Activity activity) {
		this.activity = activity;

		// Button thumb
		activity.findViewById(R.id.btn_thumb).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimationUtility.highlight(v);
						Preview.mostra(activity);
					}
				});

		// Button newsstand
		activity.findViewById(R.id.btn_newsstand).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimationUtility.highlight(v);
						Sfogliatore.chiudiSfogliatore();
						((Sfogliatore) activity).destroySfoglio();
					}
				});
		// Button bookmark
		activity.findViewById(R.id.btn_bookmark).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimationUtility.highlight(v);
						Sfogliatore.sfogliatore.toggleBookmark();
					}
				});

		// Button brightness
		activity.findViewById(R.id.btn_brightness).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimationUtility.highlight(v);
						new Brightness(activity);
					}
				});

		// Button search
		activity.findViewById(R.id.btn_search).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimationUtility.highlight(v);
						Search.mostraMascheraSearch(activity,
								Timone.pathDB);
					}
				});

		// Button note
		activity.findViewById(R.id.btn_note).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimationUtility.highlight(v);
						Note.mostraMascheraNote(activity);
					}
				});

		// The cast means this Menu needs an activity that is a Sfogliatore; the canvas also binds
		// the pencil and color bar views.
		drawingCanvas = new DrawingCanvas((Sfogliatore) activity);
	}

	public void destroy() {
		if (drawingCanvas != null) {
			drawingCanvas.zoomLayout = null;
			DrawingCanvas.punti = null;
		}
	}

	/**
	 * A disabled button is dimmed to alpha 100 of 255, about 39% opacity, and stops taking clicks
	 * and focus. Enabling it restores full opacity.
	 */
	public void setThumbEnabled(boolean enabled) {
		ImageButton button = (ImageButton) activity
				.findViewById(R.id.btn_thumb);
		if (enabled)
			button.setAlpha(255);
		else
			button.setAlpha(100);
		button.setEnabled(enabled);
		button.setFocusable(enabled);
	}
}
