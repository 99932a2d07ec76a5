package it.taldalor.sfogliatore;

import android.app.Activity;
import android.os.Environment;

/**
 * Impostazioni del motore della sfogliabile
 * 
 * 
 */
public class FlipConfig {

	/**
	 * Prefixed to each page's preview and xml paths when Caricamento downloads them.
	 */
	public static String URL_DEPLOY;

	public static String URL_GET_TIMONE;


	public static String dbconfigurazione = "Configurazione.db";
	public static String SHARED_SECRET_PDF;


	public static String srcRoot = null;

	/**
	 * margine in pixel intorno alla pagina presente
	 */
	public static final int MARGINE_PR = 15;


	/**
	 * Indica in quale direzione si va
	 * false va avanti (in ordine di pagina), true va indietro (in ordine pagina)
	 */
	public static final boolean AVANTI = false;

	/**
	 * Indica quante pagine preve-renderizzare a sinistra e destra della pagina presente e il loro ridimensionamento
	 */
	public static final int NPAGINEPRELOAD = 3;
	
	/**
	 * Indica il numero di pagine che istanzia l'adapter degli indici
	 */
	public static final int N_PAGINE_ADAPTER = 1;

	/**
	 * Altezza massima della cella di render in pixel
	 */
	public static final int MAX_HEIGHT_PATCH = 4900;

	/** Percorso di rooting per raggiungere il db del timone. Questo indirizza
	 * alla cartella /data/...
	 */

	public static String getSrcRoot(Activity activity) {
		// Computed once and cached. The activity argument is not used.
		if (srcRoot==null) {
			srcRoot =Environment.getDataDirectory() + "/data/com.example.sfogliatore/";
		}
		return srcRoot;
	}

	/**
	 * @return Il percorso completo al database del timone
	 */
	public static String	getPathDB(Activity activity) {
		// getSrcRoot already ends with a slash, so the result contains a double slash, which file
		// paths accept.
		return getSrcRoot(activity)+"/"+dbconfigurazione;
	}

}
