/*
 * Represents one page of an issue. It is built from a page XML node and then downloads, caches and
 * renders that page's files in Timone.getFolder(). SalvaPDF has to run before esistePDF,
 * esistePreview, scaricaPreview and the region overload of getBitmap, because it sets absPDF,
 * pathPreview, nomeFile and pwd. A per-page geometry XML, named by page number, is cached in the
 * same folder. LeggiGeometrie loads its Geometria hit areas for CercaGeometria, and LeggiArticolo
 * looks up a single article in the same file.
 */
package it.taldalor.sfogliatore.timone.pagine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import it.taldalor.sfogliatore.FlipConfig;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.render.service.RenderService;
import it.taldalor.utility.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Pagina {

	public Vector<Geometria> geometrie;
	public String nomeFile;
	public String nomeFile_low;
	public Activity activity;
	public String absPDF = "";
	public Vector<OneArticolo> oneArticoli;
	
	public int nPagina;
	String pdf = "";
	public String preview;
	public double vWidth;
	public double vHeight;
	public String sezione;
	public String pathPreview;
	public String xml;
	public String pwd;
	public boolean paintable = true;
	/**
	 * Set to true by scaricaPreview once its download loop ends, whether or not the preview file
	 * actually has content.
	 */
	private boolean initPreview = false;

	/**
	 * Reads the pgnum, page_width and page_height attributes and the text of the first pdf and
	 * thumb children. A missing pdf or thumb element, or a non-numeric attribute, makes the
	 * constructor throw. xml and sezione stay null when their elements are absent.
	 */
	public Pagina(Node nNode) {
		Element eElement = (Element) nNode;
		nPagina = Integer.parseInt(eElement.getAttribute("pgnum"));
		pdf = eElement.getElementsByTagName("pdf").item(0).getTextContent();

		if (eElement.getElementsByTagName("xml").item(0) != null) {
			xml = eElement.getElementsByTagName("xml").item(0).getTextContent();
		}

		if (eElement.getElementsByTagName("section_firstpage").item(0) != null) {
			sezione = eElement.getElementsByTagName("section_firstpage").item(0).getTextContent();
		}

		preview = eElement.getElementsByTagName("thumb").item(0).getTextContent();
		vWidth = Double.parseDouble(eElement.getAttribute("page_width"));
		vHeight = Double.parseDouble(eElement.getAttribute("page_height"));

	}

	/**
	 * Local names come from Utility.creaNomeFile applied to the page number plus an extension,
	 * with the extension appended again. With SalvaPdf false, only paths and password are set and
	 * the result is always true.
	 */
	public boolean SalvaPDF(String issue, Activity activity, boolean SalvaPdf) {

		this.activity = activity;
		String srcDirIssue = Timone.getFolder();
		File dirIssue = new File(srcDirIssue);
		if (!dirIssue.exists()) {
			dirIssue.mkdirs();
		}

		String pathfile = srcDirIssue + "/" + Utility.creaNomeFile(nPagina + ".pdf") + ".pdf";
		pathPreview = srcDirIssue + "/" + Utility.creaNomeFile(nPagina + ".jpg") + ".jpg";

		absPDF = pathfile;

		String pdfname_temp[] = pdf.split("/");

		// For a pdf value "a/b/p12.pdf", nomeFile is "p12", and the password input becomes "p12_"
		// followed by the shared secret. Note that replace removes every ".pdf" in the segment,
		// not only the trailing one.
		String nomeFile = pdfname_temp[pdfname_temp.length - 1].replace(".pdf", "");

		String pwd = nomeFile + "_" + FlipConfig.SHARED_SECRET_PDF;

		this.nomeFile = nomeFile;
		CreaPwd(pwd);
		return SalvaPdf ? CreaFile(pathfile, pdf, activity) : true;

	}

	public boolean esistePDF() {
		File fpdf = new File(absPDF);
		return fpdf.exists() && fpdf.length() > 0;

	}
	/**
	 * True only when the low-resolution JPEG named by nomeFile_low exists and is non-empty.
	 */
	public boolean esisteLOW() {
		File fpdf = new File(Timone.getFolder() + "IMG/" + nomeFile_low + ".jpg");
		return fpdf.exists() && fpdf.length() > 0;

	}

	/**
	 * The loop condition also covers a missing file, whose length is 0. With timeout true there is
	 * exactly one attempt. The path is returned even if the file is still empty.
	 */
	public String scaricaPreview(boolean timeout, Activity activity) {
		File fPreview = new File(pathPreview);
		while (fPreview.length() == 0) {
			if (fPreview.exists()) {
				// The empty leftover must go, because CreaFile skips the download whenever the
				// destination exists; otherwise a failed download would block every retry.
				fPreview.delete();
			}

			CreaFile(pathPreview, preview, activity);
			// Without timeout a failed try is repeated a second later, until the thread is interrupted.
			if (timeout || fPreview.length() == 0 && !Timone.pausa())
				break;

		}

		setInitPreview(true);

		return fPreview.getAbsolutePath();
	}

	public boolean esistePreview() {
		File prv = new File(pathPreview);
		return prv.exists() && prv.length() > 0;
	}

	public void setInitPreview(boolean initPreview) {
		this.initPreview = initPreview;
	}

	public boolean isInitPreview() {
		return initPreview;
	}

	/**
	 * Stores the MD5 of the default-charset bytes as 32 lowercase hex digits, which is the
	 * password later passed to the render service. If MD5 is unavailable, the raw string is kept
	 * instead.
	 */
	private void CreaPwd(String pwd) {

		try {
			MessageDigest m = MessageDigest.getInstance("MD5");

			m.reset();
			m.update(pwd.getBytes());
			byte[] digest = m.digest();
			// The sign argument 1 keeps the value positive. toString then drops leading zero
			// nibbles, which the loop below restores.
			BigInteger bigInt = new BigInteger(1, digest);
			String hashtext = bigInt.toString(16);
			// zero pad to the full 32 hex chars
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			pwd = hashtext;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		this.pwd = pwd;
	}

	/**
	 * Decodes the cached low-resolution image. Returns null when the file is absent, cannot be
	 * decoded, or decoding runs out of memory. Both overloads synchronize on this Pagina, so
	 * renders of the same page never overlap.
	 */
	synchronized public Bitmap getBitmap() {

		Bitmap b = null;

		try {
			File immagine = new File(Timone.getFolder() + "/IMG/" + nomeFile_low + ".jpg");

			if (immagine.exists()) {
				b = BitmapFactory.decodeFile(immagine.getAbsolutePath());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			b = null;
		}
		return b;
	}
	/**
	 * rect is the full page size, area the wanted sub-region and q the scale; every value is
	 * multiplied by q and truncated to int. Example: with rect.height() 1000 and q 6, the product
	 * 6000 is over the cap, so q becomes MAX_HEIGHT_PATCH / 1000. Returns null when the PDF is
	 * missing, the service is not bound, or rendering fails.
	 */
	synchronized public Bitmap getBitmap(Rect area,float q,Rect rect) {

		Bitmap b=null;
		
	
		
		try 
		{
			// limit the rendered page height to 4900 px
			if((rect.height()*q )> FlipConfig.MAX_HEIGHT_PATCH)
			{
				q = (float) FlipConfig.MAX_HEIGHT_PATCH / rect.height();	
			}	
			if(new File(absPDF).exists())
			{
				if (RenderService.mIRemoteService != null) {

					// From Ice Cream Sandwich on, the service hands back the Bitmap directly. On
					// older releases it writes an image into the IMG folder and returns its path,
					// which is decoded here.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						b = RenderService.mIRemoteService.getImage(absPDF, this.pwd, (int) (rect.width() * q),
								(int) (rect.height() * q), (int) (area.left * q), (int) (area.top * q),
								(int) (area.width() * q), (int) (area.height() * q));
					} else 
					{
						
						String path = RenderService.mIRemoteService.getImageS(Timone.getFolder() + "IMG/", absPDF, this.pwd,
								(int) (rect.width() * q), (int) (rect.height() * q), (int) (area.left * q),
								(int) (area.top * q), (int) (area.width() * q), (int) (area.height() * q));
						b = BitmapFactory.decodeFile(path);
					}
				}
			}


		} catch (Exception  e) 
		{
		e.printStackTrace();
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			b=null;
		}

		return b;
	}


	/**
	 * Downloads only when the destination does not exist yet, so an existing file, even an empty
	 * one, counts as success. This is why callers check the file length themselves.
	 */
	private boolean CreaFile(String destPath, String URL, Activity activity) {

		File destFile = new File(destPath);

		boolean ok = true;
		if (!destFile.exists()) {
			ok = Utility.download(FlipConfig.URL_DEPLOY + URL, destPath, activity, "it.telnomex.cottoemangiatoandr");
		}

		return ok;
	}

	/**
	 * Returns the first Geometria whose rectangle contains the point truncated to int. Because
	 * LeggiGeometrie reverses the list, entries later in the XML take precedence. Returns null
	 * when geometries were never loaded.
	 */
	public Geometria CercaGeometria(float x, float y, ZoomLayout zoomLayout) {

		if (geometrie != null) {

			for (Geometria g : geometrie) {

				if (g.getRect() != null) {
						if (g.getRect().contains((int) x, (int) y)) {
							return g;
						}
				}

			}
		}
		return null;
	}

	/**
	 * Returns null only when the file is absent and download is false. Otherwise the File is
	 * returned, even when writing it failed with an IOException.
	 */
	public File getXMLGeometrie(boolean download) {

		File paginaXML = new File(Timone.getFolder() + "/" + nPagina + ".xml");
		try {
			if (!paginaXML.exists() && download) {

				String xmlGeo = Timone.getXMl(FlipConfig.URL_DEPLOY + xml);
				BufferedWriter bw;

				bw = new BufferedWriter(new FileWriter(paginaXML));
				bw.write(xmlGeo);
				bw.close();
			} else if (!paginaXML.exists()) {
				paginaXML = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return paginaXML;

	}
	public boolean esisteXMLGeometrie() {
		File paginaXML = new File(Timone.getFolder() + "/" + nPagina + ".xml");
		return paginaXML.exists();
	}
	/**
	 * Always replaces geometrie, so the list is empty rather than stale when the cached XML is
	 * missing, empty or unparsable. It never downloads; getXMLGeometrie(true) must have run first.
	 */
	public void LeggiGeometrie() {

		geometrie = new Vector<Geometria>();
		File paginaXML = getXMLGeometrie(false);

		if (paginaXML != null) {

			if (paginaXML.exists() && paginaXML.length() > 0) {
				DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
				try {

					DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
					Document doc = docBuilder.parse(paginaXML);

					try {

						NodeList listGeometrie = doc.getElementsByTagName("Geometria");

						// An exception from ParseGeometria ends the loop silently. The entries
						// already added stay in file order, because the reverse below is skipped.
						for (int i = 0; i < listGeometrie.getLength(); i++) {

							Node p = listGeometrie.item(i);

							Geometria g = Geometria.ParseGeometria((Element) p);

							geometrie.add(g);

						}
						
						Collections.reverse(geometrie);

					} catch (Exception e) {
					}

				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}

			}
		}

	}
	/**
	 * Parses the cached XML on every call and builds the first Articolo whose id attribute matches
	 * IDArt. Returns null when the file is missing, nothing matches, or parsing fails. Issue,
	 * edition and testata values are copied from Timone's static fields at call time.
	 */
	public OneArticolo LeggiArticolo(String IDArt){
		
		File paginaXML =getXMLGeometrie(false);

		if (paginaXML != null) {

			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

			try {

				DocumentBuilder docBuilder = dbfac.newDocumentBuilder();

				Document doc = docBuilder.parse(new File (Timone.getFolder() + "/" + nPagina + ".xml"));

				NodeList listArticoli = doc.getElementsByTagName("Articolo");

				Element articolo;

				for (int i = 0; i < listArticoli.getLength(); i++) {
					articolo = (Element) listArticoli.item(i);

					
					if(articolo.getAttribute("id").equals(IDArt))
					
					{
						OneArticolo oa = new OneArticolo();

						
						oa.edizione = Timone.edizione;
						oa.edizione_descr = Timone.descrEdizione;
						
						
						NodeList listFoto = articolo.getElementsByTagName("Foto");
						for (int f = 0; f<listFoto.getLength();f++)
						{
							Element foto = (Element) listFoto.item(f);
							// Each photo appends nome, "||", its text and "||||". Starting from
							// the default " ", one photo with nome "a" and text "b" yields "
							// a||b||||".
							oa.foto = oa.foto +foto.getAttribute("nome") +"||"+ foto.getTextContent() +"||||";   
						}
						
						
						oa.id = articolo.getAttribute("id");

						oa.issue = Timone.issue;
						oa.issue_descr = Timone.descrIssue;
						
							if (articolo.getElementsByTagName("Occhiello").item(0) != null) {

								oa.occhiello = articolo.getElementsByTagName("Occhiello").item(0).getTextContent();
							}
							
							oa.ref = articolo.getAttribute("ref");
							oa.sezione = articolo.getAttribute("sezione");
							oa.sezione_descr = articolo.getAttribute("sezione_descr");
							oa.shared_id = articolo.getAttribute("shared_id");
							oa.testata  = Timone.testata;
						
							
							if (articolo.getElementsByTagName("Testo").item(0) != null) {
								oa.testo = articolo.getElementsByTagName("Testo").item(0).getTextContent();
							}
							
							oa.testata_descr = Timone.descTestata;
							
							if (articolo.getElementsByTagName("Titolo").item(0) != null) {
								oa.titolo = articolo.getElementsByTagName("Titolo").item(0).getTextContent();
							}
							
							// The summary title and text come from the first titolo and testo
							// children of the first SommarioBox.
							Element sommario = (Element) articolo.getElementsByTagName("SommarioBox").item(0);
							if (sommario != null) {
								oa.sommariotitolo = sommario.getElementsByTagName("titolo").item(0).getTextContent();
								oa.sommariotesto = sommario.getElementsByTagName("testo").item(0).getTextContent();
							}

					return oa;
							
					}
				}

			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

		}

	
		return null;
		
	}
	
	/**
	 * An inner class, so each instance is tied to an enclosing Pagina. Every field defaults to a
	 * single space, so anything LeggiArticolo does not set, such as sottotitolo or firma, is never
	 * null.
	 */
	public class OneArticolo{
		public String titolo=" ";
		public String testo=" ";
		public String sottotitolo=" ";
		public String foto=" ";
		public String pubbicita=" ";
		public String sommariotesto=" ";
		public String sommariotitolo=" ";
		public String occhiello=" ";
		public String grafico=" ";
		public String firma=" ";
		
		public String id=" ";				//Articolo
		public String issue=" ";
		public String edizione=" ";	
		public String edizione_descr=" ";
		public String ref=" ";
		public String sezione=" ";
		public String issue_descr=" ";
		public String sezione_descr=" ";
		public String testata=" ";
		public String testata_descr=" ";
		public String shared_id=" ";
		
		
		
	}
}
