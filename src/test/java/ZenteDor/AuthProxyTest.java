/*
 * Runs CalDavClient against servers started through TestServers and checks that a 401 or 407
 * answer comes back as a CalDavException with that code, and that the same calls pass once
 * credentials are set. Each test gets its own Recorder and client, and each stops its servers in a
 * finally block so that a failed assertion doesn't leave them running.
 */
package ZenteDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Logging in to radicale, and going through tinyproxy to xandikos.
 */
class AuthProxyTest
{
	final Recorder recorder = new Recorder();
	final CalDavClient client = new CalDavClient(this.recorder, null);

	@Test
	void logsInWithBasicCredentials() throws Exception
	{
		TestServers radicale = TestServers.radicale();
		try
		{
			String calendar = radicale.url("/user/work/");
			// Before any credentials are set, both the collection create and the put are expected
			// to fail with 401.
			assertEquals(401, assertThrows(CalDavException.class, () -> this.client.makeCalendar(calendar)).getCode());
			this.client.setUid("r1");
			this.client.setDtStamp("20261201T000000Z");
			this.client.setDtStart("20261221T090000Z");
			this.client.setSummary("Standup");
			assertEquals(401, assertThrows(CalDavException.class,
					() -> this.client.putCalendar(calendar + "r1.ics")).getCode());
			// A bare name in config reads a setting and name=value writes it, as the AuthScheme=1
			// call below shows.
			assertEquals("0", this.client.config("AuthScheme"));

			this.client.setCredentials("user", "secret");
			this.client.makeCalendar(calendar);
			// The put uses the fields set before the failed put, and the summary read back matches
			// them, so the failed calls left the fields in place.
			this.client.putCalendar(calendar + "r1.ics");
			this.client.getCalendar(calendar + "r1.ics");
			assertEquals("Standup", this.client.getSummary());

			// The credentials stay the same and only the scheme changes, yet the next get fails
			// with 401 again.
			this.client.config("AuthScheme=1");
			assertEquals("1", this.client.config("AuthScheme"));
			assertEquals(401, assertThrows(CalDavException.class,
					() -> this.client.getCalendar(calendar + "r1.ics")).getCode());
		}
		finally
		{
			radicale.stop();
		}
	}

	@Test
	void goesThroughAProxyThatAsksForCredentials() throws Exception
	{
		TestServers xandikos = TestServers.xandikos();
		TestServers tinyproxy = TestServers.tinyproxy();
		// These JVM-wide proxy properties send plain HTTP through the local proxy;
		// http.nonProxyHosts is emptied because its default list skips the proxy for local
		// addresses such as 127.0.0.1.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(tinyproxy.port));
		System.setProperty("http.nonProxyHosts", "");
		try
		{
			String url = xandikos.url("/user/calendars/calendar/p1.ics");
			assertEquals(407, assertThrows(CalDavException.class, () -> this.client.getCalendar(url)).getCode());
			this.client.setUid("p1");
			this.client.setSummary("Proxied");

			this.client.setProxyCredentials("user", "password");
			this.client.putCalendar(url);
			this.client.getCalendar(url);
			assertEquals("Proxied", this.client.getSummary());
			// Through a proxy the request line carries the absolute URL rather than a path, and
			// the proxy's name shows up in the response headers.
			assertTrue(this.client.config("FullRequest").startsWith("GET " + url + " HTTP/1.1\r\n"));
			assertTrue(this.client.getResponseHeaderText().contains("tinyproxy"));
		}
		finally
		{
			// The properties are cleared before the servers stop so that later tests in the same
			// JVM connect directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			tinyproxy.stop();
			xandikos.stop();
		}
	}
}
