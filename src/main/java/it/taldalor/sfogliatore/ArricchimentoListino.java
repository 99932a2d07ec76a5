/*
 * Handles the listino enrichment of the loaded Sfogliatore.timone, meaning any Arrichimento whose
 * isListino() is true. It checks whether that enrichment's data is on disk, downloads and unpacks
 * its zip, and saves or restores a copy of it. Downloaded data goes to the listino/ folder under
 * Timone.getFolder(), and index.xml in that folder marks it as present. The saved copy is an
 * ArrListino serialized to listino.temp in the same base folder, so caricaArricchimento finds
 * nothing until salvaArricchimento has run. Failures are reported through alert instead of being
 * thrown.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import it.taldalor.sfogliatore.timone.pagine.Arrichimento;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Enumeration;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ArricchimentoListino {

	private static final String TAG = "Arricchimento Listino";

	/**
	 * @return True se i dati del listino sono già stati scaricati
	 */
	public static boolean listinoScaricato() {
		// Returns true as soon as any page list holds a listino enrichment and index.xml exists;
		// with no timone or no such enrichment the file is never checked and the result is false.
		if (Sfogliatore.timone!=null && Sfogliatore.timone.arrichimenti!=null) {
			Enumeration<Integer> chiavi = Sfogliatore.timone.arrichimenti.keys();
			while(chiavi.hasMoreElements()) {
				Integer key = chiavi.nextElement();
				if (Sfogliatore.timone.arrichimenti!=null && Sfogliatore.timone.arrichimenti.get(key)!=null) {
					for(Arrichimento arr:Sfogliatore.timone.arrichimenti.get(key)) {
						if (arr!=null && arr.isListino() && new File(getIndex()).exists()) {
							return true;
						}
					}
				}
			}			
		}		
		return false;
	}

	/**
	 * Salva l'arricchimento del listino su file
	 * @return true se il salvataggio riesce
	 */
	public static boolean salvaArricchimento(Context context, Arrichimento arricchimento) {
		File file = new File(Timone.getFolder(),"listino.temp");
		// Opened without append, so each save replaces the previous copy.
		try (FileOutputStream fos = new FileOutputStream(file,false)) {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			ArrListino arrListino = new ArrListino(arricchimento);
			os.writeObject(arrListino);
			os.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		alert("Errore durante il salvataggio dell'arricchimento");
		return false;
	}

	/**
	 * Legge il listino salvato
	 * @return l'arricchimento letto, oppure null se non disponibile
	 */
	public static Arrichimento caricaArricchimento(Context context) {
		File file = new File(Timone.getFolder(),"listino.temp");
		ArrListino arrListino = null;
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				ObjectInputStream is = new ObjectInputStream(fis);
				arrListino = (ArrListino) is.readObject();
				is.close();
				Arrichimento arrichimento = new Arrichimento();
				arrichimento.width = arrListino.width;
				arrichimento.height = arrListino.height;
				arrichimento.descrizione = arrListino.descrizione;
				arrichimento.titolo = arrListino.title;
				// The type is not read back from the copy: the restored enrichment is always a
				// LINK flagged as listino, with h and w mirroring height and width.
				arrichimento.tipo = Arrichimento.LINK;
				arrichimento.setListino(true);
				arrichimento.h = arrListino.height;
				arrichimento.w = arrListino.width;
				arrichimento.left = arrListino.left;
				arrichimento.top = arrListino.top;
				arrichimento.url = arrListino.url;
				arrichimento.npagina = arrListino.nPagina;
				return arrichimento;
			}
			catch(java.lang.NullPointerException e){
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} 
			// This message fires only when the object itself could not be read; a missing file
			// gets its own message in the else branch.
			if (arrListino == null) {
				alert("Impossibile leggere l'arricchimento");
			}
		} else {
			alert("Nessuno arricchimento di tipo listino salvato");
		}
		return null;
	}	


	/**
	 * Scarica il listino. Se già presente non fa nulla
	 * @param activity
	 * @return true Se il download avviene correttamente, false se il file è già scaricato o c'è stato un problema durante il download
	 */
	public static boolean scaricaListino(Activity activity) {
		// When listinoScaricato already reports the data, nothing is downloaded and the result is
		// false.
		if (!listinoScaricato()) {			
			if (Sfogliatore.timone!=null && Sfogliatore.timone.arrichimenti!=null) {
				Enumeration<Integer> chiavi = Sfogliatore.timone.arrichimenti.keys();
				while(chiavi.hasMoreElements()) {
					Integer key = chiavi.nextElement();
		
					for(Arrichimento arr:Sfogliatore.timone.arrichimenti.get(key)) {
						if (arr.isListino()) {
		
							// descrizione is passed to Utility.download as the download source;
							// listino enrichments with a null or empty one are skipped.
							String pathMulti = arr.descrizione;
							if (pathMulti!=null && !pathMulti.equals("")) {
								// crea i percorsi se le cartelle non esistono							
								String folder = getPathListino();
								File folderMulti = new File(folder);
								if (!folderMulti.exists()) {
									// mkdir creates only the last directory, so Timone.getFolder()
									// must already exist.
									folderMulti.mkdir();
								}
								String pathFile = folder + "listino.zip";
		
								if (Utility.download(pathMulti, pathFile, activity, "com.example.sfogliatore")) {					
									arr.folderMulti = folder;
		
									// Scompatta lo zip del listino
									try {
										ZipFile zipFile = new ZipFile(pathFile);
										if (zipFile.isEncrypted()) {
											zipFile.setPassword(Timone.testata+"_"+Timone.issue+"_"+Timone.edizione);								
										}
										// Every entry is checked before anything is extracted, so
										// one bad name aborts the whole archive and leaves the zip
										// on disk; the ZipException is then printed and the search
										// moves on to the next listino enrichment.
										for (Object header : zipFile.getFileHeaders()) {
											String nomeFile = ((FileHeader) header).getFileName();
											if (!dentroCartella(folderMulti, nomeFile)) {
												throw new ZipException("Percorso non valido nello zip: " + nomeFile);
											}
										}
										zipFile.extractAll(folder);
										// Cancella il file zip
										FileUtility.deleteFolder(new File(pathFile));
		
										// The first enrichment whose archive downloads and
										// extracts ends the search with true.
										return true;
									} catch (ZipException e) {
										e.printStackTrace();
									}		
		
								} else {
									alert("Errore durante il download del file " + pathMulti);
								}
							}
						}

					}		
				}
			}
		}

		return false;
	}	

	/**
	 * Both paths are made canonical so "..", "." and symbolic links are resolved before comparing.
	 * For example, base /d/listino with name "../x.xml" gives /d/x.xml and fails. Appending the
	 * separator stops /d/listino2/a from passing as a prefix match, and a path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean dentroCartella(File base, String nome) {
		try {
			String basePath = base.getCanonicalPath();
			String path = new File(base, nome).getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean logEnabled = true;

	public static void alert(String message) {		
		if (logEnabled) Log.e(TAG, message);
	}



	/**
	 * @return Il percorso dei dati del listino
	 */
	public static String getPathListino() {
		// The trailing slash lets callers append a file name directly, as scaricaListino does with
		// listino.zip.
		return Timone.getFolder() + "listino/";
	}

	/**
	 * @return Il percorso del file index.xml
	 */
	public static String getIndex() {
		return Timone.getFolder() + "listino/index.xml";
	}
}
