/*
 * Robolectric tests of helpers in it.taldalor.utility, against a fresh EchoServer for each test.
 * They cover getStringFromUrl's status and body, download keeping or refusing files, folder
 * deletion, the device identifier, the Kindle check and the screen size classes.
 */
package it.taldalor.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private EchoServer server;

	@Before
	public void startServer() throws Exception {
		server = new EchoServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void getStringFromUrlGivesOkAndTheBodyOrAnotherStatus() throws Exception {
		// Element 0 is the status, "OK" on success; element 1 is the body.
		String[] ok = Utility.getStringFromUrl(server.url("/a?x=1"));
		assertEquals("OK", ok[0]);
		assertEquals("GET x=1 ", ok[1]);
		assertNotEquals("OK", Utility.getStringFromUrl(EchoServer.refusedUrl())[0]);
		// A 404 answer is not "OK" either, although the server did reply.
		assertNotEquals("OK", Utility.getStringFromUrl(server.url("/missing"))[0]);
	}

	@Test
	public void downloadKeepsAFileOnDiskAndSavesNothingOnFailure() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String folder = FileUtility.getApplicationFolder(activity) + "/T/1/";

		assertTrue(Utility.download(server.url("/p.xml"), folder + "1.xml", activity, "app"));
		// The URL has no query, so the echo reads "GET null ".
		assertEquals("GET null ", FileUtility.readFromFile(folder + "1.xml"));

		// Already there: true offline, and the file is left as it is.
		FileUtility.writeStringAsFile("salvato", folder + "2.xml");
		// A target that already exists gives true even though the server cannot be reached, and
		// its content stays as it was.
		assertTrue(Utility.download(EchoServer.refusedUrl(), folder + "2.xml", activity, "app"));
		assertEquals("salvato", FileUtility.readFromFile(folder + "2.xml"));

		assertFalse(Utility.download(EchoServer.refusedUrl(), folder + "3.xml", activity, "app"));
		assertFalse(Utility.download(server.url("/missing"), folder + "3.xml", activity, "app"));
		// Neither a refused connection nor a 404 leaves a file behind.
		assertFalse(new File(folder + "3.xml").exists());

		// The archive deletes what the reader wrote.
		FileUtility.deleteFolder(new File(FileUtility.getApplicationFolder(activity) + "/T/"));
		assertFalse(new File(folder).exists());
	}

	@Test
	public void deviceAndScreenChecks() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String id = UUIDHandler.getIdentifier(activity);
		assertFalse(id.isEmpty());
		// The identifier is the same whether an activity or the application context asks.
		assertEquals(id, UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication()));

		assertFalse(Utility.isKindle("Android"));
		// The argument stays "Android"; only the manufacturer that ShadowBuild sets changes the
		// result.
		ShadowBuild.setManufacturer("Amazon");
		assertTrue(Utility.isKindle("Android"));

		assertTrue(ScreenUtility.isNormal(activity));
		assertFalse(ScreenUtility.isLarge(activity));
		// New qualifiers apply to activities built afterwards, so a new one is built for the
		// tablet checks.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		Activity tablet = Robolectric.buildActivity(Activity.class).get();
		assertFalse(ScreenUtility.isNormal(tablet));
		assertTrue(ScreenUtility.isLarge(tablet));
	}
}
