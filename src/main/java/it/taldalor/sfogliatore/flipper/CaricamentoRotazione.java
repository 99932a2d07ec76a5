/*
 * Shows a full-window loading layer during rotation by inflating a layout into the window's decor
 * view and keeping it in a static field. nascondi detaches that view from its parent if it is
 * still attached, and it ignores any exception thrown while doing so.
 */
package it.taldalor.sfogliatore.flipper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.taldalor.telnomex.R;

public class CaricamentoRotazione {

	private static View mascheraCaricamento;

	public static void mostra(Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		mascheraCaricamento = inflater.inflate(
				R.layout.activity_sfogliatore_caricamento_rotazione, decor,
				false);
		decor.addView(mascheraCaricamento);
	}

	public static void nascondi() {
		try {
			if (mascheraCaricamento != null
					&& mascheraCaricamento.getParent() != null)
				((ViewGroup) mascheraCaricamento.getParent()).removeView(mascheraCaricamento);
		} catch (Exception e) {
		}
	}

}
