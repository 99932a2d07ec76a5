package it.taldalor.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import it.taldalor.sfogliatore.timone.GetResponse;
import it.taldalor.utility.network.NetworkUtility;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private HttpServer server;
	private String base;
	private String refused;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers 200 with "<method> <query> <body>", or 404 under /missing.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				int b;
				while ((b = in.read()) != -1) body.write(b);
				byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body).getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		ServerSocket closed = new ServerSocket(0);
		refused = "http://127.0.0.1:" + closed.getLocalPort() + "/x";
		closed.close();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void httpCallsGiveTheBodyOrTheirFailureValue() throws Exception {
		String[] ok = Utility.getStringFromUrl(base + "/a?x=1");
		assertEquals("OK", ok[0]);
		assertEquals("GET x=1 ", ok[1]);
		assertNotEquals("OK", Utility.getStringFromUrl(refused)[0]);
		assertNotEquals("OK", Utility.getStringFromUrl(base + "/missing")[0]);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("act", "bind");
		params.put("username", "a b&c");
		assertEquals("POST null act=bind&username=a+b%26c", NetworkUtility.post(base + "/k", params));
		assertEquals("GET act=bind&username=a+b%26c ", NetworkUtility.get(base + "/k", params));
		assertEquals("", NetworkUtility.post(refused));

		// Timone tells a failure by identity with the literal "".
		assertSame("", new GetResponse().execute(refused).get());
		assertEquals("GET null ", new GetResponse().execute(base + "/t").get());
	}

	@Test
	public void downloadKeepsAFileOnDiskAndSavesNothingOnFailure() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String folder = FileUtility.getApplicationFolder(activity) + "/T/1/";

		assertTrue(Utility.download(base + "/p.xml", folder + "1.xml", activity, "app"));
		assertEquals("GET null ", FileUtility.readFromFile(folder + "1.xml"));

		// Already there: true offline, and the file is left as it is.
		FileUtility.writeStringAsFile("salvato", folder + "2.xml");
		assertTrue(Utility.download(refused, folder + "2.xml", activity, "app"));
		assertEquals("salvato", FileUtility.readFromFile(folder + "2.xml"));

		assertFalse(Utility.download(refused, folder + "3.xml", activity, "app"));
		assertFalse(Utility.download(base + "/missing", folder + "3.xml", activity, "app"));
		assertFalse(new File(folder + "3.xml").exists());

		// The archive deletes what the reader wrote.
		FileUtility.deleteFolder(new File(FileUtility.getApplicationFolder(activity) + "/T/"));
		assertFalse(new File(folder + "1.xml").exists());
		assertFalse(new File(folder).exists());
	}

	@Test
	public void deviceAndScreenChecks() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String id = UUIDHandler.getIdentifier(activity);
		assertFalse(id.isEmpty());
		assertEquals(id, UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication()));

		assertFalse(Utility.isKindle("Android"));
		ShadowBuild.setManufacturer("Amazon");
		assertTrue(Utility.isKindle("Android"));

		assertTrue(ScreenUtility.isNormal(activity));
		assertFalse(ScreenUtility.isLarge(activity));
		RuntimeEnvironment.setQualifiers("xlarge-land");
		Activity tablet = Robolectric.buildActivity(Activity.class).get();
		assertFalse(ScreenUtility.isNormal(tablet));
		assertTrue(ScreenUtility.isLarge(tablet));
	}
}
