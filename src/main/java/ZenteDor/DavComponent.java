package ZenteDor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP/1.1 WebDAV client that CalDavClient is built on. It talks over a socket of its own (TLS
 * with host name checking for https URLs), through the proxy that the default ProxySelector picks
 * for the URL, and reports what happens on the connection through its on... methods, which a
 * subclass overrides.
 */
public class DavComponent
{
	/**
	 * The methods that submit(int) sends, by number.
	 */
	private static final String[] METHODS = { "GET", "HEAD", "POST", "OPTIONS", "DELETE", "PUT" };

	/**
	 * The code of a CalDavException for a connection that fails.
	 */
	private static final int CONNECTION_ERROR = 151;

	protected Object eventRelay;
	protected Vector namespaces = new Vector();
	protected Vector responseHeaders = new Vector();
	protected byte[] lastRequestHeaders = new byte[0];
	protected ByteArrayOutputStream lastRequestBody = new ByteArrayOutputStream();
	protected TransferProgress[] transferProgress = { new TransferProgress(), new TransferProgress() };

	private String requestUrl = "";
	private String contentType = "";
	private String otherHeaders = "";
	private String customMethod = "";
	private byte[] postData = new byte[0];
	private String credentials = "";
	private String proxyCredentials = "";
	private int authScheme = 0;
	private boolean persistent = false;
	private long startByte = 0;

	private String statusLine = "";
	private String responseHeaderText = "";
	private byte[] responseBody = new byte[0];

	private Socket socket = null;
	private String socketKey = "";
	private boolean viaProxy = false;
	private InputStream input = null;
	private OutputStream output = null;

	/**
	 * Creates the component and keeps eventRelay.
	 */
	public DavComponent(Object eventTarget, Object eventRelay)
	{
		this.eventRelay = eventRelay;
	}

	/**
	 * Sets the URL of the next request.
	 */
	public void setUrl(String url)
	{
		this.requestUrl = url;
	}

	/**
	 * Returns the URL of the last request.
	 */
	public String getUrl()
	{
		return this.requestUrl;
	}

	/**
	 * Sets the content type of the request bodies that follow.
	 */
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Clears the content type and the other headers.
	 */
	public void resetRequestHeaders()
	{
		this.contentType = "";
		this.otherHeaders = "";
	}

	/**
	 * Returns the header text that the request state gives: the Content-Type line when a content
	 * type is set.
	 */
	public String buildRequestHeaders()
	{
		return (this.contentType.length() > 0) ? "Content-Type: " + this.contentType + "\r\n" : "";
	}

	/**
	 * Sets header lines, each ending in CRLF, that the next request sends besides its own.
	 */
	public void setOtherHeaders(String headers)
	{
		this.otherHeaders = headers;
	}

	/**
	 * Sets the body that the next submit or submitCustom sends.
	 */
	public void setPostData(byte[] data)
	{
		this.postData = data;
	}

	/**
	 * Sets the method that submitCustom sends.
	 */
	public void setCustomMethod(String method)
	{
		this.customMethod = method;
	}

	/**
	 * Sets the user and password sent to the server with each request.
	 */
	public void applyCredentials(String user, String password)
	{
		this.credentials = joinCredentials(user, password);
	}

	/**
	 * Sets the user and password sent to the proxy with each request.
	 */
	public void applyProxyCredentials(String user, String password)
	{
		this.proxyCredentials = joinCredentials(user, password);
	}

	/**
	 * Returns "user:password", or "" when no user is given, so that no credentials are sent.
	 */
	private static String joinCredentials(String user, String password)
	{
		return (user == null || user.length() == 0) ? "" : user + ":" + password;
	}

	/**
	 * Returns the authentication scheme: 0, the default, is Basic.
	 */
	public int getAuthScheme()
	{
		return this.authScheme;
	}

	/**
	 * Sets the authentication scheme; credentials are sent only with scheme 0, Basic.
	 */
	public void setAuthScheme(int scheme)
	{
		this.authScheme = scheme;
	}

	/**
	 * Sets whether the connection is kept open between requests.
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Sets the first byte of the resource to ask for; above 0 it sends a Range header.
	 */
	public void setStartByte(long startByte)
	{
		this.startByte = startByte;
	}

	/**
	 * Sends a request with an XML body, such as MKCALENDAR or REPORT; a REPORT asks for Depth 1.
	 */
	public void sendRequest(String url, String method, String body)
	{
		send(method, url, StringUtil.toBytes(body), "Content-Type: text/xml; charset=\"utf-8\"\r\n"
				+ ("REPORT".equals(method) ? "Depth: 1\r\n" : ""));
	}

	/**
	 * Gets a resource.
	 */
	public void getResource(String url)
	{
		send("GET", url, new byte[0], "");
	}

	/**
	 * Sends the method of this number (5 is PUT) to the request URL, with the post data.
	 */
	public void submit(int method)
	{
		submitMethod(METHODS[method]);
	}

	/**
	 * Sends the custom method, or the method of this number when none is set, to the request URL.
	 */
	public void submitCustom(int method)
	{
		submitMethod((this.customMethod.length() > 0) ? this.customMethod : METHODS[method]);
	}

	/**
	 * Posts XML, with the content type set before, to the request URL.
	 */
	public void sendXml(String xml)
	{
		send("POST", this.requestUrl, StringUtil.toBytes(xml), "");
	}

	/**
	 * Posts XML text, as sendXml does.
	 */
	public void sendXmlText(String xml)
	{
		sendXml(xml);
	}

	/**
	 * Posts iCalendar text as text/calendar to the request URL.
	 */
	public void sendEvent(String payload)
	{
		send("POST", this.requestUrl, StringUtil.toBytes(payload), "Content-Type: text/calendar\r\n");
	}

	/**
	 * Returns the status line of the last response, such as "HTTP/1.1 201 Created".
	 */
	public String getStatusLine()
	{
		return this.statusLine;
	}

	/**
	 * Returns the header lines of the last response, each ending in CRLF.
	 */
	public String getResponseHeaderText()
	{
		return this.responseHeaderText;
	}

	/**
	 * Returns the body of the last response.
	 */
	public byte[] getResponseBody()
	{
		return this.responseBody;
	}

	/**
	 * Clears the request and response state and closes a kept connection.
	 */
	public void reset()
	{
		disconnect();
		this.requestUrl = "";
		resetRequestHeaders();
		this.customMethod = "";
		this.postData = new byte[0];
		this.credentials = "";
		this.proxyCredentials = "";
		this.authScheme = 0;
		this.persistent = false;
		this.startByte = 0;
		this.statusLine = "";
		this.responseHeaderText = "";
		this.responseBody = new byte[0];
		this.responseHeaders = new Vector();
		this.lastRequestHeaders = new byte[0];
		this.lastRequestBody.reset();
		this.namespaces = new Vector();
	}

	/**
	 * Adds a namespace that the request XML declares.
	 */
	public void addNamespace(String prefix, String uri)
	{
		this.namespaces.add(new XmlNamespace(uri, prefix));
	}

	/**
	 * Returns the namespace declarations of the request XML, such as ' xmlns:D="DAV:"'.
	 */
	public String getNamespaceDeclarations()
	{
		ensureNamespaces();
		StringBuilder declarations = new StringBuilder();
		for (int i = 0; i < this.namespaces.size(); ++i)
		{
			XmlNamespace ns = (XmlNamespace) this.namespaces.get(i);
			declarations.append(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
		}
		return declarations.toString();
	}

	/**
	 * Returns the prefix of the DAV: namespace, with its colon.
	 */
	protected String getDavPrefix()
	{
		return "D:";
	}

	/**
	 * Adds the DAV: namespace when none is there.
	 */
	protected void ensureNamespaces()
	{
		for (int i = 0; i < this.namespaces.size(); ++i)
		{
			if ("DAV:".equals(((XmlNamespace) this.namespaces.get(i)).getUri()))
			{
				return;
			}
		}
		this.namespaces.add(new XmlNamespace("DAV:", "D"));
	}

	/**
	 * Gives other threads a turn; the events themselves are delivered as they happen.
	 */
	public void processEvents()
	{
		Thread.yield();
	}

	/**
	 * Reads ("Name") or changes ("Name=Value") a setting.
	 */
	public String config(String setting)
	{
		return config(new ConfigSetting(setting));
	}

	/**
	 * Reads or changes a setting; the base knows none, so it throws CalDavException.
	 */
	protected String config(ConfigSetting setting)
	{
		throw new CalDavException(201, "Unknown config setting: " + setting.getName());
	}

	/**
	 * The connection to the server is made; hostCertEncoded is its certificate, base64, for https.
	 */
	public void onConnectionStatus(String connectionEvent, int statusCode, String description,
			String hostCertEncoded)
	{
	}

	/**
	 * The connection is open.
	 */
	public void onConnected(int statusCode, String description)
	{
	}

	/**
	 * The connection is closed.
	 */
	public void onDisconnected(int statusCode, String description)
	{
	}

	/**
	 * The status line of a response arrived.
	 */
	public void onStatus(String httpVersion, int statusCode, String description)
	{
	}

	/**
	 * A response header arrived.
	 */
	public void onHeader(String field, String value)
	{
	}

	/**
	 * The response sets a cookie.
	 */
	public void onSetCookie(String host, String name, String value, String path, String expiration,
			boolean secure)
	{
	}

	/**
	 * The server redirects to location; setting cancel[0] stops there.
	 */
	public void onRedirect(String location, boolean[] cancel)
	{
	}

	/**
	 * A body transfer starts: direction 0 is the request body, 1 the response body.
	 */
	public void onStartTransfer(int direction)
	{
	}

	/**
	 * A chunk of a body was sent or received; progressBytes counts the body so far.
	 */
	public void onTransfer(int direction, long progressBytes, byte[] chunk)
	{
	}

	/**
	 * A body transfer ends.
	 */
	public void onEndTransfer(int direction)
	{
	}

	/**
	 * A request failed.
	 */
	public void onError(int statusCode, String description)
	{
	}

	private void submitMethod(String method)
	{
		byte[] body = this.postData;
		this.postData = new byte[0];
		send(method, this.requestUrl, body, "");
	}

	/**
	 * Sends one request with the other headers set for it, follows redirects, and throws
	 * CalDavException for a final status of 400 or above.
	 */
	private void send(String method, String url, byte[] body, String headers)
	{
		headers = this.otherHeaders + headers;
		this.otherHeaders = "";
		this.requestUrl = url;
		try
		{
			while (exchange(method, body, headers))
			{
				// a redirect was followed: requestUrl holds its location.
			}
			if (statusCode() >= 400)
			{
				throw new CalDavException(statusCode(), this.statusLine);
			}
		}
		catch (IOException | URISyntaxException | GeneralSecurityException | RuntimeException e)
		{
			disconnect();
			CalDavException error = (e instanceof CalDavException) ? (CalDavException) e
					: new CalDavException(CONNECTION_ERROR, e.toString());
			onError(error.getCode(), error.getMessage());
			throw error;
		}
	}

	/**
	 * Sends the request to requestUrl and reads the response, opening a kept connection that the
	 * server closed once more. Returns true when a redirect was followed.
	 */
	private boolean exchange(String method, byte[] body, String headers)
			throws IOException, URISyntaxException, GeneralSecurityException
	{
		URI uri = new URI(this.requestUrl);
		while (true)
		{
			boolean reused = connect(uri);
			try
			{
				writeRequest(method, uri, body, headers);
				readResponse(method, uri);
				break;
			}
			catch (IOException e)
			{
				disconnect();
				if (!reused)
				{
					throw e;
				}
			}
		}

		ContentLine location = LineParser.findHeader(this.responseHeaders, "Location");
		if ((statusCode() >= 300) && (statusCode() < 400) && (location != null))
		{
			boolean[] cancel = { false };
			onRedirect(location.getValue(), cancel);
			if (!cancel[0])
			{
				this.requestUrl = uri.resolve(location.getValue()).toString();
				return true;
			}
		}
		return false;
	}

	private int statusCode()
	{
		return statusCode(this.statusLine);
	}

	/**
	 * Returns the status code of a status line such as "HTTP/1.1 200 OK".
	 */
	private static int statusCode(String line)
	{
		return Integer.parseInt(line.split(" ")[1]);
	}

	/**
	 * Opens a connection for uri unless one is kept for it; returns true when a kept one is used.
	 */
	private boolean connect(URI uri) throws IOException, GeneralSecurityException
	{
		boolean secure = "https".equalsIgnoreCase(uri.getScheme());
		String host = uri.getHost();
		int port = (uri.getPort() != -1) ? uri.getPort() : (secure ? 443 : 80);
		Proxy proxy = Proxy.NO_PROXY;
		for (Proxy candidate : ProxySelector.getDefault().select(uri))
		{
			if (candidate.type() == Proxy.Type.HTTP)
			{
				proxy = candidate;
				break;
			}
		}
		String key = uri.getScheme() + "://" + host + ":" + port + " " + proxy;
		if ((this.socket != null) && key.equals(this.socketKey))
		{
			return true;
		}
		disconnect();

		InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
		InetSocketAddress address = (proxy == Proxy.NO_PROXY) ? new InetSocketAddress(host, port)
				: new InetSocketAddress(proxyAddress.getHostString(), proxyAddress.getPort());
		Socket connection = new Socket();
		connection.connect(address);
		this.input = new BufferedInputStream(connection.getInputStream());
		this.output = new BufferedOutputStream(connection.getOutputStream());
		this.viaProxy = (proxy != Proxy.NO_PROXY) && !secure;
		String certificate = "";
		if (secure)
		{
			if (proxy != Proxy.NO_PROXY)
			{
				openTunnel(host + ":" + port);
			}
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(connection, host, port, true);
			SSLParameters parameters = tls.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(parameters);
			tls.startHandshake();
			certificate = Base64.getEncoder().encodeToString(
					tls.getSession().getPeerCertificates()[0].getEncoded());
			connection = tls;
			this.input = new BufferedInputStream(tls.getInputStream());
			this.output = new BufferedOutputStream(tls.getOutputStream());
		}
		this.socket = connection;
		this.socketKey = key;
		onConnectionStatus("Connected", 0, "Connected to " + address, certificate);
		onConnected(0, "Connected to " + host + ":" + port);
		return false;
	}

	/**
	 * Asks the proxy for a tunnel to target, for https.
	 */
	private void openTunnel(String target) throws IOException
	{
		this.output.write(StringUtil.toBytes("CONNECT " + target + " HTTP/1.1\r\nHost: " + target
				+ "\r\n" + basic("Proxy-Authorization", this.proxyCredentials) + "\r\n"));
		this.output.flush();
		String status = readLine();
		while (readLine().length() > 0)
		{
			// the proxy's headers are skipped.
		}
		if (statusCode(status) != 200)
		{
			throw new CalDavException(statusCode(status), status);
		}
	}

	private static String basic(String header, String credentials)
	{
		return (credentials.length() == 0) ? "" : header + ": Basic "
				+ Base64.getEncoder().encodeToString(StringUtil.toBytes(credentials)) + "\r\n";
	}

	private void writeRequest(String method, URI uri, byte[] body, String headers) throws IOException
	{
		String target = this.viaProxy ? uri.toASCIIString()
				: ((uri.getRawPath() == null) || (uri.getRawPath().length() == 0) ? "/" : uri.getRawPath())
						+ ((uri.getRawQuery() == null) ? "" : "?" + uri.getRawQuery());
		StringBuilder request = new StringBuilder(method + " " + target + " HTTP/1.1\r\n");
		request.append("Host: " + uri.getHost() + ((uri.getPort() == -1) ? "" : ":" + uri.getPort())
				+ "\r\n");
		if (this.authScheme == 0)
		{
			request.append(basic("Authorization", this.credentials));
		}
		if (this.viaProxy)
		{
			request.append(basic("Proxy-Authorization", this.proxyCredentials));
		}
		if (this.startByte > 0)
		{
			request.append("Range: bytes=" + this.startByte + "-\r\n");
		}
		if (!this.persistent)
		{
			request.append("Connection: close\r\n");
		}
		request.append(headers);
		if (body.length > 0)
		{
			if (!headers.toLowerCase().contains("content-type:"))
			{
				request.append(buildRequestHeaders());
			}
			request.append("Content-Length: " + body.length + "\r\n");
		}
		request.append("\r\n");

		this.lastRequestHeaders = StringUtil.toBytes(request.toString());
		this.lastRequestBody.reset();
		this.lastRequestBody.write(body);
		this.output.write(this.lastRequestHeaders);
		if (body.length > 0)
		{
			this.transferProgress[0].setExpectedLength(body.length);
			onStartTransfer(0);
			for (int sent = 0; sent < body.length;)
			{
				int size = Math.min(8192, body.length - sent);
				this.output.write(body, sent, size);
				sent += size;
				onTransfer(0, sent, Arrays.copyOfRange(body, sent - size, sent));
			}
			onEndTransfer(0);
		}
		this.output.flush();
	}

	private void readResponse(String method, URI uri) throws IOException
	{
		this.statusLine = "";
		this.responseHeaderText = "";
		this.responseBody = new byte[0];
		do
		{
			this.responseHeaders = new Vector();
			this.statusLine = readLine();
			String[] status = this.statusLine.split(" ", 3);
			onStatus(status[0], statusCode(), (status.length > 2) ? status[2] : "");
			readHeaders(uri);
		}
		while (statusCode() < 200);

		int code = statusCode();
		ContentLine connection = LineParser.findHeader(this.responseHeaders, "Connection");
		boolean close = !this.persistent
				|| ((connection != null) && connection.getValue().equalsIgnoreCase("close"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (!method.equals("HEAD") && (code != 204) && (code != 304))
		{
			ContentLine encoding = LineParser.findHeader(this.responseHeaders, "Transfer-Encoding");
			ContentLine length = LineParser.findHeader(this.responseHeaders, "Content-Length");
			boolean chunked = (encoding != null) && encoding.getValue().toLowerCase().contains("chunked");
			long expected = (!chunked && (length != null)) ? Long.parseLong(length.getValue()) : -1;
			this.transferProgress[1].setExpectedLength(expected);
			onStartTransfer(1);
			if (chunked)
			{
				for (long size; (size = Long.parseLong(readLine().split(";")[0].trim(), 16)) > 0;)
				{
					readBody(body, size);
					readLine();
				}
				while (readLine().length() > 0)
				{
					// trailers are skipped.
				}
			}
			else
			{
				readBody(body, expected);
				close = close || (expected < 0);
			}
			onEndTransfer(1);
		}
		this.responseBody = body.toByteArray();
		if (close)
		{
			disconnect();
		}
	}

	/**
	 * Reads the header lines up to the empty line, reporting each one and each cookie.
	 */
	private void readHeaders(URI uri) throws IOException
	{
		for (String line; (line = readLine()).length() > 0;)
		{
			int colon = line.indexOf(':');
			String name = (colon == -1) ? line : line.substring(0, colon).trim();
			String value = (colon == -1) ? "" : line.substring(colon + 1).trim();
			this.responseHeaders.addElement(new ContentLine(name, value));
			this.responseHeaderText += line + "\r\n";
			onHeader(name, value);
			if (name.equalsIgnoreCase("Set-Cookie"))
			{
				readCookie(uri.getHost(), value);
			}
		}
	}

	/**
	 * Reports one Set-Cookie header, split into its parts.
	 */
	private void readCookie(String host, String header)
	{
		String[] parts = header.split(";");
		int equals = parts[0].indexOf('=');
		String path = "", expiration = "";
		boolean secure = false;
		for (int i = 1; i < parts.length; ++i)
		{
			String[] attribute = parts[i].trim().split("=", 2);
			String value = (attribute.length > 1) ? attribute[1] : "";
			if (attribute[0].equalsIgnoreCase("Domain"))
			{
				host = value;
			}
			else if (attribute[0].equalsIgnoreCase("Path"))
			{
				path = value;
			}
			else if (attribute[0].equalsIgnoreCase("Expires"))
			{
				expiration = value;
			}
			else if (attribute[0].equalsIgnoreCase("Secure"))
			{
				secure = true;
			}
		}
		onSetCookie(host, parts[0].substring(0, Math.max(equals, 0)).trim(),
				parts[0].substring(equals + 1).trim(), path, expiration, secure);
	}

	/**
	 * Reads count bytes of body, or to the end of the stream when count is below 0.
	 */
	private void readBody(ByteArrayOutputStream body, long count) throws IOException
	{
		byte[] buffer = new byte[8192];
		for (long left = count; left != 0;)
		{
			int read = this.input.read(buffer, 0, (int) ((left < 0) ? buffer.length : Math.min(left, buffer.length)));
			if (read == -1)
			{
				if (left < 0)
				{
					return;
				}
				throw new EOFException("The connection closed in a response body.");
			}
			body.write(buffer, 0, read);
			left -= (left < 0) ? 0 : read;
			onTransfer(1, body.size(), Arrays.copyOf(buffer, read));
		}
	}

	/**
	 * Reads one line, without its line end; EOFException when the stream ends before it.
	 */
	private String readLine() throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = this.input.read()) != '\n';)
		{
			if (c == -1)
			{
				throw new EOFException("The connection closed.");
			}
			if (c != '\r')
			{
				line.write(c);
			}
		}
		return StringUtil.fromBytes(line.toByteArray());
	}

	/**
	 * Closes the connection, when one is open, and reports it.
	 */
	private void disconnect()
	{
		if (this.socket == null)
		{
			return;
		}
		try
		{
			this.socket.close();
		}
		catch (IOException e)
		{
			// the connection is gone either way.
		}
		this.socket = null;
		this.socketKey = "";
		onDisconnected(0, "Disconnected");
	}
}
