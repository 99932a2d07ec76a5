/*
 * Checks that GetResponse, run as a task against the local EchoServer, gives the echoed body on
 * success and, for a refused connection, the very "" literal instance rather than just an equal
 * string.
 */
package it.taldalor.sfogliatore.timone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.utility.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class GetResponseTest {

	@Test
	public void givesTheBodyOrTheEmptyLiteral() throws Exception {
		EchoServer server = new EchoServer();
		try {
			// The echo is method, raw query and an empty body, so the answer ends in a space.
			assertEquals("GET testata=T ", new GetResponse().execute(server.url("/get_timone.php?testata=T")).get());
			// Timone tells a failure by identity with the literal "".
			assertSame("", new GetResponse().execute(EchoServer.refusedUrl()).get());
		} finally {
			server.stop();
		}
	}
}
