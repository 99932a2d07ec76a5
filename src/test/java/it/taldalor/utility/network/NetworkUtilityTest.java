/*
 * Checks NetworkUtility.post and get against EchoServer. The parameters are form-encoded, so "a
 * b&c" becomes a+b%26c; post sends them as the body and get sends them as the query. A 404 or a
 * refused connection gives "".
 */
package it.taldalor.utility.network;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.utility.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilityTest {

	@Test
	public void sendsEncodedParametersAndGivesEmptyOnFailure() throws Exception {
		EchoServer server = new EchoServer();
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("act", "bind");
			params.put("username", "a b&c");
			// A POST carries no query, so the echo shows "null" before the body.
			assertEquals("POST null act=bind&username=a+b%26c", NetworkUtility.post(server.url("/k"), params));
			assertEquals("GET act=bind&username=a+b%26c ", NetworkUtility.get(server.url("/k"), params));
			assertEquals("", NetworkUtility.get(server.url("/missing"), params));
			assertEquals("", NetworkUtility.post(EchoServer.refusedUrl()));
		} finally {
			server.stop();
		}
	}
}
