/*
 * Loads one magazine issue. The constructor requests the issue's XML descriptor from the web
 * service through getXMl, caches it as Timone.xml, and then parses that local file, so a failed
 * request falls back to an earlier copy. From the file it downloads the search database, the
 * enrichments and the cover, and records the issue in the configuration database. It then builds
 * one Pagina per page element, fully downloading and queuing only the first three. The static
 * testata, issue, edizione, versione and srcDir are set at the start of the constructor, before
 * getFolder or getFolderTimone builds any path from them. UI updates go through runOnUiThread.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.taldalor.sfogliatore.flipper.bookmark.Bookmark;
import it.taldalor.sfogliatore.render.coda.CodaRender;
import it.taldalor.sfogliatore.timone.GetResponse;
import it.taldalor.sfogliatore.timone.pagine.Arrichimento;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.telnomex.R;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Timone{
	public static String srcDir;
	public static String urlCover;
	
	/**
	 * Empty means the configuration database has not been copied yet; getPathDBConfigurazione
	 * fills this on first use.
	 */
	private static String pathDBConfigurazione = "";
	public static String  pathDB = "";
	public static String  issue = "";
	public static String  descrIssue = "";
	public static String  edizione = "";
	public static String  descrEdizione = "";
	public static String  testata = "";
	public static String  descTestata = "";
	public static String  versione = "";
	public static String  pathArrichimenti = "";
	
	public static boolean errore = false;
	
	/**
	 * Static, so Looper.prepare runs at most once for the whole process, on whichever thread calls
	 * getXMl first.
	 */
	static boolean prepared = false;	
	public int nPagine = 0;
	public int nPagineSalvate = 0;
	/**
	 * When set, every download retry loop stops and the page loop breaks after the current page,
	 * setting errore.
	 */
	public boolean interrupted = false; 
	String getTimoneUrl_PROD = FlipConfig.URL_GET_TIMONE;
	String getTimoneUrl = "";
	public boolean isLoaded;
	
	public Vector<Pagina> pagine = new Vector<Pagina>();  
	  
	public Hashtable<Integer, ArrayList<Arrichimento>> arrichimenti;
	
	/**
	 * Step counter shown by the progress bar; updateProgressbar increments it.
	 */
	int progress = 0;

	public Timone(String testata, String issue, String edizione, String versione, final LoaderSfoglio activity) {
		// Il thread di caricamento lo conosce subito, così la sua interrupt ferma i cicli di download
		activity.startTimone.timone = this;
		getTimoneUrl = getTimoneUrl_PROD;
		final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.starter_progress);
		progressBar.setProgress(progress);
		// Five steps: one when the local Timone.xml is found, one after the cover is posted, and
		// one for each of pages 0 to 2, so 1 + 1 + 3 = 5.
		progressBar.setMax(5);
		
		// Parameters are appended in this order with their values as received, followed by the app
		// name and version.
		getTimoneUrl = getTimoneUrl +"?testata=" + testata + "&edizione=" + edizione + "&issue=" + issue + "&versione=" + versione; 
		getTimoneUrl = getTimoneUrl + "&appname=com.example.magazineapp&appversion="+ Utility.getAppVersion(activity);
		Timone.srcDir = activity.getFilesDir().getAbsolutePath();
		Timone.testata = testata;
		Timone.issue = issue;
		Timone.edizione = edizione;
		Timone.versione = versione;
		try {							
			// Timone.xml sits in getFolderTimone, which has no versione segment, while per-version
			// files go under getFolder.
			final File fileTimone = new File(getFolderTimone() + "Timone.xml");
			// getXMl returns an empty string on any failure, which leads straight to the
			// cached-file check below.
			String XML = getXMl(getTimoneUrl);
			if (XML != "")
			{
				
				//Creo il Timone XML dalla risposta del WebService
				DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = dbfac.newDocumentBuilder();		 
				InputStream is = new ByteArrayInputStream(XML.getBytes("UTF-8"));					
				final Element timone = (Element)docBuilder.parse(is).getElementsByTagName("timone").item(0);
				nPagine = Integer.parseInt(timone.getAttribute("totpgs"));
				
				// Only a reply with at least one page overwrites the cache, so a reply reporting
				// zero pages leaves an earlier good copy in place.
				if(nPagine > 0)
				{
					if(!fileTimone.exists())
					{
						// Creating the deeper version folder also creates the getFolderTimone
						// parent that fileTimone needs.
						new File(getFolder()).mkdirs();
						fileTimone.createNewFile();
					}
					//Salvo nel file locale la risposta XML
					BufferedWriter bw = new BufferedWriter(new FileWriter(fileTimone));
					bw.write(XML);
					bw.close();		
				}
			}		
			// The file may have been written just now or by an earlier run, so an issue opened
			// before can still be read without a fresh reply.
			if (fileTimone.exists())
			{
				updateProgressbar(progressBar, activity);	
				//Se è stato creato il file locale del timone (in precedenza o adesso)
				//Creo il documento xml dal timone
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder builder = factory.newDocumentBuilder();    		    
			    Document doc = builder.parse(fileTimone);   				    
			    final Element timone = (Element)doc.getElementsByTagName("timone").item(0);
			    
			    //Se è presente l'attributo di errore, esco
			    if(timone.hasAttribute("error"))
			    {
			    	isLoaded = false;			    	
			    }
			    else
			    {
					//Trovo l'url della copertina
					if(timone.getElementsByTagName("thumb").item(0) != null)
						urlCover = timone.getElementsByTagName("thumb").item(0).getTextContent();
					
					
					// Read again from the parsed file, because that file may be the older cached
					// copy rather than the reply.
					nPagine = Integer.parseInt(timone.getAttribute("totpgs"));
					if (nPagine != 0)
					{
						//Prendo il riferimento al DB per il download del numero
						 Timone.descTestata = timone.getElementsByTagName("testata").item(0).getTextContent();
						 Timone.descrEdizione = timone.getElementsByTagName("edizione").item(0).getTextContent();
						 Timone.descrIssue = timone.getElementsByTagName("issue").item(0).getTextContent();
						 // The sqlite element holds a path relative to the deploy base.
						 Timone.pathDB = "http://cdn.publisher.example/_deploy/" + timone.getElementsByTagName("sqlite").item(0).getTextContent();
						
						 // Retries once a second until the download succeeds or interrupted is
						 // set. If interrupted, pathDB still switches to the local path on the
						 // next line, even though the file may be missing.
						 while(!interrupted && !Utility.download(pathDB, getFolderTimone() + "search.db", activity, "com.example.magazineapp")){ pausa(); }
						 pathDB = getFolderTimone() + "search.db";
								
						 Sfogliatore.BOOKMARK_PAGE = Bookmark.caricaBookMark(testata, edizione, issue, activity);

						  // Downloads the file and sets pathArrichimenti before caricaArrichimenti
						  // is called.
						  scaricaArrichimenti(activity);
						  arrichimenti = Arrichimento.caricaArrichimenti(activity);
						 NodeList listPagine = doc.getElementsByTagName("page");
							 
						 // The cover is stored per issue and version with a _low suffix. It is
						 // downloaded only if absent, with a single attempt.
						 String pathCover = FileUtility.getFolderCover(activity) + testata + "_" + edizione + "_" + issue + versione + "_low.jpg";  
						 if(!new File(pathCover).exists())
							 Utility.download(FlipConfig.URL_DEPLOY + urlCover , pathCover, activity, "com.example.magazineapp");		
						 
						 // decodeFile returns null if the cover is missing, and the image view is
						 // then cleared.
						 final Bitmap b = BitmapFactory.decodeFile(pathCover);
						 
						 activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ImageView img = (ImageView) activity.findViewById(R.id.starter_cover);
								img.setImageBitmap(b);
							}
						});
						
						updateProgressbar(progressBar, activity);
						  
						//INSERISCO il numero tra i numeri scaricati 		
						inserisciArchivio(activity);
										
						for(int i = 0; i<listPagine.getLength(); i++)
						{
							final Pagina pagina = new Pagina(listPagine.item(i));
							
							// The last argument is true only for the first three pages (i = 0, 1,
							// 2).
							pagina.SalvaPDF(issue, activity, i<3);
							
							pagina.nomeFile_low = CodaRender.creaNomeFile(pagina);
							// Only pages 0 to 2 get their layout XML (saved as nPagina.xml) and
							// their preview downloaded here, are queued for rendering and each add
							// one progress step. Later pages are only listed.
							if(i<3)
							{
								while(!interrupted && !Utility.download(FlipConfig.URL_DEPLOY + pagina.xml, getFolder() + "/" + pagina.nPagina + ".xml", activity, "com.example.magazineapp")) 
								{
									pausa();
								}
								
								while(!interrupted && !Utility.download(FlipConfig.URL_DEPLOY + pagina.preview, pagina.pathPreview, activity, "com.example.magazineapp")){ pausa(); }
								
								//Aggiungo la pagina alla coda dei render
								CodaRender.aggiungiPagina(pagina, activity);
								
								updateProgressbar(progressBar, activity);
							}
							pagine.add(pagina);
							// Checked after the add, so the pages built so far stay in pagine.
							if(interrupted)
							{
								errore = true;
								break;
								
							}
						}
						// Also reached after an interrupted break; the static errore is what tells
						// the two outcomes apart.
						isLoaded = true;
					}
					else
					{
						// A cached file reporting zero pages shows a toast and closes the
						// activity.
						activity.runOnUiThread(new Runnable() {				
							@Override
							public void run() {
								Toast.makeText(activity, "Errore durante l'apertura del numero.", Toast.LENGTH_SHORT).show();
								
							}
						});
						
						isLoaded = false;
					    activity.finish();
					}
			    }
			}
			else
			{

				// No usable reply and no cached file.
				activity.finish();
				isLoaded = false;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();	
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Attende un secondo tra due tentativi di download; false se il thread viene interrotto nell'attesa.
	 */
	public static boolean pausa()
	{
		try {
			Thread.sleep(1000);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}
	
	/**
	 * progress is incremented on the calling thread, and the posted Runnable reads the field when
	 * it runs, so it may show a later value.
	 */
	public void updateProgressbar(final ProgressBar progressBar, Activity activity)
	{
		progress++;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});
	}
	
	/**
	 * On first call, copies the Configurazione.db asset into the application folder and keeps the
	 * resulting path in a static field.
	 */
	public static String getPathDBConfigurazione(Activity activity)
	{
		if(pathDBConfigurazione.equals(""))
		{
				pathDBConfigurazione = FileUtility.salvaAsset("Configurazione.db", FileUtility.getApplicationFolder(activity), activity);
		}

		return pathDBConfigurazione;
	}
	/**
	 * Deleting first keeps one downloadedIssues row per testata, edizione and issue. relayout is
	 * always inserted as "0".
	 */
	public void inserisciArchivio(Activity activity)
	{
		//Inserisco il riferimento al numero scaricato, sostituendo quello eventualmente presente
		SQLiteDatabase dbConfigurazione = SQLiteDatabase.openDatabase(getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS );
		
		String queryDEL = "DELETE FROM downloadedIssues WHERE testata = ? AND edizione = ? AND issue = ?";						
		dbConfigurazione.execSQL(queryDEL, new String[]{testata, edizione, issue});

		String queryINS = "INSERT INTO downloadedIssues(testata, testata_descrizione, issue, issue_descrizione, edizione, edizione_descrizione, versione, relayout) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";						
		dbConfigurazione.execSQL(queryINS, new String[]{testata, descTestata,  issue, descrIssue, edizione, descrEdizione, versione, String.valueOf(0)});
		
		dbConfigurazione.close();
	}
	/**
	 * Removes any old enrichments file, then downloads a fresh one into getFolder. Returns the
	 * download result.
	 */
	public static boolean scaricaArrichimenti(Activity activity)
	{
		boolean res = true;
		pathArrichimenti = getFolder() + "arrichimenti.xml";
		
		File arrichimenti =  new File(pathArrichimenti);		
		if(arrichimenti.exists())
		{				
			// The old file is renamed to a unique timestamped name and then deleted, so the new
			// download never lands on top of it.
			File temp =  new File(getFolder() + System.currentTimeMillis() + ".temp");
			arrichimenti.renameTo(temp);
			temp.delete();			
		}
		String url = "http://magazine.example/get_arricchimenti.php";
		
			
		if(!url.equals(""))
		{
			url = url +"?testata=" + testata + "&edizione=" + edizione + "&issue=" + issue + "&versione=" + versione; 
			if(!new File(getFolder()).exists())
				new File(getFolder()).mkdirs();
			res = Utility.download(url, pathArrichimenti, activity, false, "com.example.magazineapp");
		}
		return res;
	}
	
	/**
	 * Prepares a Looper on the calling thread the first time, then runs GetResponse and blocks on
	 * get() for its string. Any exception yields "".
	 */
	public static String getXMl(String URL)
	{
		String xml  = "";
		try{
			if(!prepared)
			{
				Looper.prepare();
				prepared = true;
			}	
			xml = new GetResponse().execute(URL).get();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return xml;
	}
	
	public static String getFolder()
	{
		// For example, srcDir /f, testata A, issue 12, edizione N and versione 1 give
		// /f/A/12/N/1/.
		return srcDir + "/" + testata  + "/"+ issue + "/" + edizione + "/" + versione + "/";
	}
	
	public static String getFolderTimone()
	{
		// Same as getFolder without the versione segment: /f/A/12/N/ for the same values.
		return srcDir + "/" + testata  + "/"+ issue + "/" + edizione + "/";
	}
	
	
}
