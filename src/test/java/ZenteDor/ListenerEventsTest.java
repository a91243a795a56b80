/*
 * Runs CalDavClient against an in-process HttpServer whose contexts each send one kind of
 * response, then checks what the Recorder saw. The server is created before each test and stopped
 * after it, on a port the system picks. The last test uses a raw ServerSocket instead, which
 * closes the connection after every response.
 */
package ZenteDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Cookies, redirects, body framings and errors, from a small HTTP server of the test's own.
 */
class ListenerEventsTest
{
	/**
	 * The one body that every response sends; its length fixes the Content-Length of the sized
	 * answers and the byte counts the tests expect.
	 */
	static final byte[] EVENT = StringUtil.toBytes("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n"
			+ "UID:x\r\nSUMMARY:Served\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");

	final Recorder recorder = new Recorder();
	final CalDavClient client = new CalDavClient(this.recorder, null);
	HttpServer server;

	@BeforeEach
	void start() throws IOException
	{
		// Port 0 lets the system pick a free port, which url reads back.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/chunked", exchange -> answer(exchange, 200, 0));
		this.server.createContext("/sized", exchange -> answer(exchange, 200, EVENT.length));
		this.server.createContext("/cookie", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie",
					"sid=abc; Path=/cal; Expires=Wed, 09 Jun 2027 10:18:14 GMT; Secure");
			answer(exchange, 200, EVENT.length);
		});
		this.server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/sized");
			answer(exchange, 302, -1);
		});
		this.server.createContext("/fail", exchange -> answer(exchange, 500, -1));
		this.server.start();
	}

	@AfterEach
	void stop()
	{
		this.server.stop(0);
	}

	/**
	 * In HttpServer a length of 0 means a chunked body of any length and -1 means no body, so the
	 * body is written only for 0 or more.
	 */
	static void answer(HttpExchange exchange, int status, long length) throws IOException
	{
		exchange.sendResponseHeaders(status, length);
		if (length >= 0)
		{
			exchange.getResponseBody().write(EVENT);
		}
		exchange.close();
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	@Test
	void readsChunkedAndSizedBodies()
	{
		this.client.getCalendar(url("/chunked"));
		assertEquals("Served", this.client.getSummary());
		// A chunked body has no known total, so its percent stays 0 even after every byte arrives,
		// while the sized body reaches 100.
		assertTrue(this.recorder.events.contains("Transfer 1 " + EVENT.length + " 0"), this.recorder.events.toString());

		this.client.getCalendar(url("/sized"));
		assertEquals("Served", this.client.getSummary());
		assertTrue(this.recorder.events.contains("Transfer 1 " + EVENT.length + " 100"));
	}

	@Test
	void reportsCookies()
	{
		this.client.getCalendar(url("/cookie"));
		// The expected line gives host, name, value, path, expiration and secure in that order,
		// taken from the Set-Cookie attributes.
		assertEquals("SetCookie 127.0.0.1 sid abc /cal Wed, 09 Jun 2027 10:18:14 GMT true",
				this.recorder.named("SetCookie").get(0));
	}

	@Test
	void followsARedirectUnlessTheListenerCancelsIt()
	{
		this.client.getCalendar(url("/moved"));
		assertEquals("Redirect /sized", this.recorder.named("Redirect").get(0));
		assertEquals("Served", this.client.getSummary());
		// The details record the URL after the redirect, not the one asked for.
		assertEquals(url("/sized"), this.recorder.details.get(0)[0]);

		// When the listener cancels, the 302 itself becomes the result, and the second Redirect
		// event shows that the listener was still asked.
		this.recorder.cancelRedirects = true;
		this.client.queryOptions(url("/moved"));
		assertEquals("HTTP/1.1 302 Temporary Redirect", this.client.getStatusLine());
		assertEquals(2, this.recorder.named("Redirect").size());
	}

	@Test
	void aFailedStatusThrowsAndReachesTheListener()
	{
		assertEquals(500, assertThrows(CalDavException.class, () -> this.client.getCalendar(url("/fail"))).getCode());
		assertEquals("Error 500 HTTP/1.1 500 Internal Server Error", this.recorder.named("Error").get(0));

		// With the server stopped the connection fails, and the client is expected to throw code
		// 151 rather than an HTTP status.
		this.server.stop(0);
		assertEquals(151, assertThrows(CalDavException.class, () -> this.client.getCalendar(url("/sized"))).getCode());
	}

	@Test
	void opensAKeptConnectionAgainWhenTheServerClosedIt() throws Exception
	{
		// The raw server answers two requests with a Content-Length and closes each socket, so the
		// second call finds the kept connection closed. The test expects two Connected events, one
		// Disconnected and no Error, meaning the client opened a new connection without reporting
		// a failure.
		try (ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			Thread server = new Thread(() -> {
				for (int i = 0; i < 2; ++i)
				{
					try (Socket connection = closing.accept())
					{
						BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						// readLine returns an empty string at the blank line that ends the
						// headers, and a GET sends no body after it.
						while (request.readLine().length() > 0)
						{
							// the request is read up to its end.
						}
						connection.getOutputStream().write(StringUtil.toBytes(
								"HTTP/1.1 200 OK\r\nContent-Length: " + EVENT.length + "\r\n\r\n"));
						connection.getOutputStream().write(EVENT);
					}
					catch (IOException e)
					{
						return;
					}
				}
			});
			server.start();
			String url = "http://127.0.0.1:" + closing.getLocalPort() + "/x.ics";
			this.client.getCalendar(url);
			this.client.getCalendar(url);
			// The timeout keeps a stuck accept from hanging the test, and closing the ServerSocket
			// at the end of the try ends any pending accept with an IOException.
			server.join(5000);
		}
		assertEquals("Served", this.client.getSummary());
		assertEquals(2, this.recorder.named("Connected").size());
		assertEquals(1, this.recorder.named("Disconnected").size());
		assertTrue(this.recorder.named("Error").isEmpty());
	}
}
