/*
 * Tests Pagina in three ways: built from a page element of the timone XML, reading its article
 * areas from the per-page XML file in the current issue's folder, and its preview download ending
 * on interrupt. The areas helper points Timone's static fields at a temporary folder, so the tests
 * that use it depend on that shared global state.
 */
package it.taldalor.sfogliatore.timone.pagine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.taldalor.sfogliatore.FlipConfig;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.EchoServer;

/** A page of the timone, and the page XML that its article areas are read from. */
public class PaginaTest {

	@Rule
	public TemporaryFolder files = new TemporaryFolder();

	/**
	 * Takes the first page element at any depth, so the page may be the root or sit inside a
	 * timone element.
	 */
	private static Pagina page(String xml) throws Exception {
		return new Pagina(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("page").item(0));
	}

	/** Lays the page XML where the reader keeps page pgnum of the current issue, and reads its areas. */
	private Pagina areas(String pageXml) throws Exception {
		// These static fields are set before getFolder is called, so the file is written where
		// LeggiGeometrie will read page 2.
		Timone.srcDir = files.getRoot().getAbsolutePath();
		Timone.testata = "MAG";
		Timone.issue = "201505";
		Timone.edizione = "NAZ";
		Timone.versione = "1";
		new File(Timone.getFolder()).mkdirs();
		// The file name 2.xml must match pgnum="2" of the page built on the next line.
		Files.write(new File(Timone.getFolder(), "2.xml").toPath(), pageXml.getBytes("UTF-8"));
		Pagina pagina = page("<page pgnum=\"2\" page_width=\"595\" page_height=\"842\"><pdf>p.pdf</pdf><thumb>p.jpg</thumb></page>");
		pagina.LeggiGeometrie();
		return pagina;
	}

	@Test
	public void pageWithoutOptionalPartsIsRead() throws Exception {
		Pagina pagina = page("<timone><page pgnum=\"4\" page_width=\"595\" page_height=\"842.5\">"
				+ "<pdf>MAG/201505/NAZ/1/pdf/p004.pdf</pdf><thumb>MAG/201505/NAZ/1/thumb/p004.jpg</thumb></page></timone>");
		assertEquals(4, pagina.nPagina);
		assertEquals("MAG/201505/NAZ/1/thumb/p004.jpg", pagina.preview);
		// page_height keeps its fraction, so 842.5 stays 842.5.
		assertEquals(842.5, pagina.vHeight, 0);
		// The page has no section and no xml part, and both fields stay null.
		assertNull(pagina.sezione);
		assertNull(pagina.xml);
	}

	@Test
	public void laterAreaComesFirstSoItWinsAHit() throws Exception {
		Pagina pagina = areas("<pagina numero=\"2\">"
				+ "<Geometria art_id=\"101\" x=\"0.05\" y=\"0.10\" w=\"0.90\" h=\"0.45\" hermit=\"0\"/>"
				+ "<Geometria art_id=\"102\" x=\"0.05\" y=\"0.58\" w=\"0.90\" h=\"0.35\" hermit=\"0\"/></pagina>");
		assertEquals(2, pagina.geometrie.size());
		// The areas come out in reverse file order: 102, written last, is first, so it is tested
		// first when a hit falls in both areas.
		assertEquals(102, pagina.geometrie.get(0).getArt_id());
		assertEquals(101, pagina.geometrie.get(1).getArt_id());
	}

	@Test
	public void pageWithoutArticlesHasNoAreas() throws Exception {
		// An empty pagina element gives an empty list, not null.
		assertTrue(areas("<pagina/>").geometrie.isEmpty());
	}

	@Test
	public void previewTriesEndWhenTheWaitingThreadIsInterrupted() throws Exception {
		Pagina pagina = page("<page pgnum=\"2\" page_width=\"595\" page_height=\"842\"><pdf>p.pdf</pdf><thumb>p.jpg</thumb></page>");
		pagina.pathPreview = new File(files.getRoot(), "p.jpg").getPath();
		// The download base is a refused port, so the preview can never be fetched and the thread
		// can only stop on the interrupt.
		FlipConfig.URL_DEPLOY = EchoServer.refusedUrl();
		DSLog.setEnableLog(false); // android.util.Log needs the device
		try {
			Thread attesa = new Thread(() -> pagina.scaricaPreview(false, null));
			// A daemon thread cannot keep the JVM alive if it fails to end.
			attesa.setDaemon(true);
			attesa.start();
			// 300 ms gives the thread time to start its tries before it is interrupted.
			Thread.sleep(300);
			attesa.interrupt();
			// Waits at most 5 s; the thread must have ended by then.
			attesa.join(5000);
			assertFalse(attesa.isAlive());
		} finally {
			DSLog.setEnableLog(true);
		}
	}
}
