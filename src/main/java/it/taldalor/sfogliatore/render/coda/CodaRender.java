package it.taldalor.sfogliatore.render.coda;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.utility.Utility;

import java.io.File;
import java.util.Vector;

/**
 * Single background thread that turns each queued page's PDF into a JPEG under
 * Timone.getFolder()/IMG/. It starts the Render service and waits until the image file exists. New
 * pages go into aggiunte and are moved into pagine between passes, never during the iteration.
 */
public class CodaRender extends Thread {
	private static final String TAG = "CODA RENDER";
	private static CodaRender threadCoda = null;
	private static Activity activity;
	private static Vector<Pagina> pagine = new Vector<Pagina>();
	private static Vector<Pagina> aggiunte = new Vector<Pagina>();
	private static boolean logAttivo = false;
	// Set before each start of Render, which clears it once its command ends, with or without the image.
	static volatile boolean servizio_attivo = false;

	/**
	 * run() sets threadCoda back to null when it ends, so the next call after a finished run
	 * builds a new Thread, since a Thread can be started only once.
	 */
	public static CodaRender getInstance() {
		if (threadCoda == null) {
			threadCoda = new CodaRender();
		}
		return threadCoda;
	}

	@Override
	public void run() {
		running = true;
		Vector<Pagina> rimossi;
		try {
			synchronized (pagine) {
				// Keeps running while either list holds pages, so pages added during a pass are
				// still picked up.
				while ((pagine.size() > 0 || aggiunte.size() > 0) && !isInterrupted()) {
					rimossi = new Vector<Pagina>();
					for (Pagina p : pagine) {
						String pathFolderImmagini = Timone.getFolder() + "/IMG/";
						File folderImmagini = new File(pathFolderImmagini);
						// The image name depends only on the PDF path, so a PDF whose image
						// already exists is treated as done without starting the service.
						String pathImmagine = folderImmagini + "/" + Utility.creaNomeFile(p.absPDF) + ".jpg";
						File fileImmagine = new File(pathImmagine);
						if (!folderImmagini.exists()) {
							folderImmagini.mkdir();
						}
						Long time = System.currentTimeMillis();
						// The service is started again each time the waits below end without the
						// image.
						while (!fileImmagine.exists() && !isInterrupted()) {
							String pathPDF = p.absPDF;
							String pwd = p.pwd;
							Intent service = new Intent(activity, Render.class);
							service.setClassName(activity.getApplicationContext(), "it.taldalor.sfogliatore.render.coda.Render");
							service.putExtra("pathImmagine", pathImmagine);
							service.putExtra("pathPDF", pathPDF);
							service.putExtra("pwd", pwd);
							servizio_attivo = true;
							activity.getApplicationContext().startService(service);
							if (logAttivo) {
								Log.e(TAG, "AVVIATO SERVIZIO");
							}
							// attesa attiva finché il servizio non ha prodotto l'immagine
							while (servizio_attivo == false && fileImmagine.exists() == false && !isInterrupted()) {
							}
							while (fileImmagine.exists() == false && !isInterrupted() && servizio_attivo) {

							}
							if (fileImmagine.exists()) {
								if (logAttivo) {
									Log.e(TAG, "RENDERIZZATA PAGINA " + p.nPagina + " IN " + ((System.currentTimeMillis() - time) / 1000.0) + " s");
								}
								break;
							}
							if (isInterrupted()) {
								break;
							}
						}
						// Each pass renders at most one page, then merges the additions and drops
						// finished pages before the next pass.
						if (fileImmagine.exists()) {
							rimossi.add(p);
							break;
						}
						if (isInterrupted()) {
							break;
						}
					}
					if (isInterrupted()) {
						break;
					}
					// Additions are copied and cleared under their own lock and outside the for-each
					// on pagine, so the iteration never sees the list grow and no addition is lost.
					synchronized (aggiunte) {
						for (Pagina p : aggiunte) {
							pagine.add(p);
						}
						aggiunte.clear();
					}
					// Removal happens after the for-each, because removing inside it would throw
					// ConcurrentModificationException.
					for (Pagina p : rimossi) {
						pagine.remove(p);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on empty queue, interruption or exception alike, so every page not yet rendered
			// is dropped and must be queued again; only an interruption drops the additions too.
			synchronized (aggiunte) {
				if (isInterrupted())
					aggiunte.clear();
				if(logAttivo){
					Log.e(TAG,"Pulita coda aggiunte.");
				}
			}
			synchronized (pagine) {
				pagine.clear();
				if(logAttivo){
					Log.e(TAG,"Pulita coda render.");
				}
			}
			threadCoda = null;
			running = false;
			// A page added after the loop found both lists empty found this thread still running:
			// a new one renders it.
			if (!aggiunte.isEmpty())
				iniziaCoda();
			interrupt();
		}
	}

	/**
	 * The interruption ends the loop in run(), and its finally block empties both queues.
	 */
	public static void clearQueue() {
		if (threadCoda != null) {
			threadCoda.interrupt();
		}
	}

	/**
	 * The activity is kept statically and the latest caller's one is used to start the render
	 * service.
	 */
	public static void aggiungiPagina(Pagina p, Activity ac) {
		activity = ac;
		synchronized (aggiunte) {
			aggiunte.add(p);
		}
		iniziaCoda();
	}

	public static void iniziaCoda() {
		CodaRender coda = getInstance();
		synchronized (coda) {
			// If the thread was already started, start() throws IllegalThreadStateException and
			// the instance is only flagged as running.
			if (!coda.running) {
				try {
					coda.start();
				} catch (IllegalThreadStateException e) {
					coda.running = true;
				}
				if (logAttivo) {
					Log.e(TAG,"Avviata coda");
				}
			}
		}
	}

	/**
	 * Same base name used for the JPEG in run(), without folder and extension.
	 */
	public static String creaNomeFile(Pagina p) {
		return Utility.creaNomeFile(p.absPDF);
	}

	public boolean running = false;
}
