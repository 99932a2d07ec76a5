/*
 * Background thread that makes sure every page of Sfogliatore.timone has its preview, geometry XML
 * and PDF on disk, along with the listino data. It downloads what is missing and queues pages that
 * have a PDF to CodaRender. Progress goes to static widgets bound in the constructor and is
 * updated on the UI thread through UpdateProgress, which shows the loading mask and hides it at
 * 100%. interrupt sets interrotto, which every retry loop in run checks.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.taldalor.sfogliatore.render.coda.CodaRender;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.util.Iterator;

/**
 * Thread deputato al caricamento del timone 
 *
 */
public class Caricamento extends Thread {

	public static ProgressBar progressBar;
	public static TextView textProgress;
	Activity activity;
	public double progress=0;
	public double maxProgress=0;
	public boolean interrotto = false;	

	RelativeLayout maschera;


	public Caricamento(Activity activity){
		super();
		this.activity=activity;
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		textProgress = (TextView) activity.findViewById(R.id.textCaricamento);
		// Ten pages give 31 steps: one for the initial listino step plus preview, XML and PDF for
		// each page, matching the UpdateProgress calls made in run.
		maxProgress = (Sfogliatore.timone.pagine.size()*3)+1; // 1 passo iniziale + 3 per ciascuna pagina (preview+xml+pdf)							
		progressBar.setMax((int) maxProgress);
		progressBar.setProgress(0);

		maschera = (RelativeLayout) activity.findViewById(R.id.mascheraCaricamento);
		maschera.setVisibility(RelativeLayout.INVISIBLE);
	}


	@Override
	public void run() {

		// Verifica se tutti i dati sono presenti altrimenti scaricali
		boolean dimensionamentoRequired = false;
		// Stops at the first page that is missing any file; earlier pages that have a PDF are
		// queued for rendering here. With no pages the body never runs, so the listino check is
		// skipped as well.
		for (Iterator<Pagina> iterator = Sfogliatore.timone.pagine.iterator(); iterator.hasNext();) {
			Pagina pagina = iterator.next();
			if (!pagina.esistePreview()) {
				dimensionamentoRequired=true;				
			}
			if (!pagina.esistePDF()) {
				dimensionamentoRequired=true;				
			} else {
				CodaRender.aggiungiPagina(pagina, activity);		
			}
			if (!pagina.esisteXMLGeometrie()) {
				dimensionamentoRequired=true;
			}

			if (!ArricchimentoListino.listinoScaricato()) {
				dimensionamentoRequired=true;
			}


			if (dimensionamentoRequired) {
				break;
			}

		}

		// Once anything is missing, every page is downloaded again, including pages that were
		// already complete.
		if (dimensionamentoRequired){
			// Scarica preview, xml e PDF di ogni pagina gestendo l'interruzione
			UpdateProgress();			

			// Prima scarica anche i dati del listino
			ArricchimentoListino.scaricaListino(activity);

			for (Iterator<Pagina> iterator = Sfogliatore.timone.pagine.iterator(); iterator.hasNext();) {
				Pagina pagina = iterator.next();

				boolean scaricato = false;
				// Retries without limit, a second apart, until the download succeeds or interrupt()
				// sets interrotto.
				while (!scaricato && !interrotto) {
					scaricato = Utility.download(FlipConfig.URL_DEPLOY+pagina.preview, pagina.pathPreview, activity, "com.example.sfogliatore");
					if (!scaricato) Timone.pausa();
				}
				UpdateProgress();
				scaricato = false;
				while (!scaricato && !interrotto) {
					scaricato = Utility.download(FlipConfig.URL_DEPLOY+pagina.xml, Timone.getFolder()+"/"+pagina.nPagina+".xml", activity, "com.example.sfogliatore");
					if (!scaricato) Timone.pausa();
				}

				UpdateProgress();

				// PDF
				scaricato = false;
				while (!scaricato && !interrotto) {
					scaricato = pagina.SalvaPDF(Timone.issue, activity, true);
					if (!scaricato) Timone.pausa();
				}

				// Only a page whose PDF is saved can be rendered.
				if (scaricato)
					CodaRender.aggiungiPagina(pagina, activity);

				UpdateProgress();

				// Checked after all three steps of a page, so an interrupted run leaves the bar
				// short of 100% and the mask visible.
				if (interrotto) {
					break;
				}
			}
		} 
	}

	/**
	 * @return Verifica se la funzionalità ricerca dovrebbe essere disponibile
	 */
	public boolean ricercaAbilitata() {
		// Search counts as available only when the database file exists and its articolo table has
		// at least one row; the cursor and database are closed in the finally block.
		boolean ricercaPossibile = false;
		File db = new File (Timone.pathDB);
		if(db.exists()){ 

			String pathDatiEdicola = Timone.pathDB;
			SQLiteDatabase dataBaseEdicola = SQLiteDatabase.openDatabase(pathDatiEdicola,null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			String statement = "SELECT COUNT(*) as conteggio FROM articolo";
			Cursor cursor = dataBaseEdicola.rawQuery(statement,null);
			if(cursor!=null){
				try	{
					if(cursor.moveToFirst()){
						int conteggioArticoli = cursor.getInt(cursor.getColumnIndex("conteggio"));
						if (conteggioArticoli!=0) {
							ricercaPossibile=true;
						}
					}	
				} finally {
					cursor.close();
					dataBaseEdicola.close();
				}	
			}
		}		
		return ricercaPossibile;
	}

	public void UpdateProgress(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mostraMaschera();
				// progress changes only here, on the UI thread. For example, step 15 of 31 gives
				// 48.39, which rounds to 48%.
				progress++;
				progressBar.setProgress((int) progress);
				int percentuale = (int)Math.round(progress/maxProgress*100.0);
				String testo = "Caricamento "+percentuale+"%";
				textProgress.setText(testo);

				// Rounding can reach 100 one step early: with 201 steps, step 200 gives 99.5,
				// which rounds to 100 and hides the mask.
				if (percentuale == 100) {
					nascondiMaschera();
				}					
			}
		});
	}

	@Override
	public void interrupt() {
		// The flag is set before super.interrupt because the retry loops test only interrotto, so
		// they stop after their current attempt.
		interrotto = true;
		super.interrupt();
	}

	public void nascondiMaschera() {
		// The visibility checks turn repeated show or hide calls into no-ops.
		if (maschera.getVisibility()!=View.GONE) {
			maschera.startAnimation(AnimationUtility.moveOutBottom());
			maschera.startAnimation(AnimationUtility.getFadeOutAnimation());
			maschera.setVisibility(View.GONE);			
		}
	}

	public void mostraMaschera() {
		if (maschera.getVisibility()!=View.VISIBLE) {
			maschera.startAnimation(AnimationUtility.moveInBottom());
			maschera.startAnimation(AnimationUtility.getFadeInAnimation());
			maschera.setVisibility(View.VISIBLE);
		}
	}
}
