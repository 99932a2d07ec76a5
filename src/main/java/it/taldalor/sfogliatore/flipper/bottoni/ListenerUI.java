/*
 * Touch handler for the page-turn buttons that reacts only to the finger being lifted. While the
 * preview is hidden, the forward and back buttons turn the page by +1 or -1 through
 * Sfogliatore.CambioBottoni, but only when ZoomLayout.abilitato() allows it. While the preview is
 * visible, any release hides it and disables the ZoomLayout instead.
 */
package it.taldalor.sfogliatore.flipper.bottoni;

import android.view.MotionEvent;
import android.view.View;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.preview.Preview;

public class ListenerUI implements View.OnTouchListener {
	public static final int CONTAINER = 0;
	public static final int BOTTONE_AVANTI = 1;
	public static final int BOTTONE_INDIETRO = 2;
	public static final int BOTTONE_MENU = 3;
	/**
	 * One of the constants above; CONTAINER and BOTTONE_MENU have no branch of their own, so for
	 * them a release only closes a visible preview.
	 */
	private int action = -1;

	/**
	 * @param action
	 */
	public ListenerUI(int action){
		this.action = action;

	}

	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP){
			if (! Preview.isVisible()){
				if (action == BOTTONE_AVANTI){
					if (ZoomLayout.abilitato())
						Sfogliatore.CambioBottoni(1);
				}
				else if (action == BOTTONE_INDIETRO)
					if (ZoomLayout.abilitato())
						Sfogliatore.CambioBottoni(-1);
			}
			else{	// NASCONDO LA PREVIEW E DISABILITO IL ZOOMLAYOUT (PER EVITARE CHE CI FINESCA IN MEZZO)
				Preview.nascondi();
				ZoomLayout.enable(false);
			}
		}
		// Every event is consumed, so the view keeps receiving the gesture through to ACTION_UP.
		return true;
	}

}
