package ZenteDor;

/**
 * What a caller implements to receive the events of a CalDavClient. Pass it as the client's first
 * constructor argument.
 */
public interface CalDavListener
{
	/**
	 * A connection event, such as the connection to the server being made.
	 */
	void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	/**
	 * The connection to the server is open.
	 */
	void fireConnected(int statusCode, String description);

	/**
	 * The connection to the server is closed.
	 */
	void fireDisconnected(int statusCode, String description);

	/**
	 * The status line of a response.
	 */
	void fireStatus(String httpVersion, int statusCode, String description);

	/**
	 * One response header.
	 */
	void fireHeader(String field, String value);

	/**
	 * One cookie that the server set.
	 */
	void fireSetCookie(String host, String name, String value, String path, String expiration,
			boolean secure);

	/**
	 * The server redirects the request to location; set cancel[0] to true to stop there.
	 */
	void fireRedirect(String location, boolean[] cancel);

	/**
	 * A body transfer starts: direction 0 is the request body, 1 the response body.
	 */
	void fireStartTransfer(int direction);

	/**
	 * A chunk of a body was sent or received, with the bytes so far and the percent done (0 when
	 * the length is unknown).
	 */
	void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);

	/**
	 * A body transfer ends.
	 */
	void fireEndTransfer(int direction);

	/**
	 * One calendar resource, or one component of it, that a request returned.
	 */
	void fireEventDetails(String url, String responseStatus, String etag, String calendarData);

	/**
	 * One FREEBUSY entry of a free/busy report.
	 */
	void fireFreeBusy(String busyType, String busyRange);

	/**
	 * An error that a request met.
	 */
	void fireError(int errorCode, String description);
}
