/*
 * Implements CalDavListener by turning each callback into one space-separated line in events, so
 * tests compare plain strings and filter them with named. fireEventDetails also keeps its four
 * arguments in details for tests that need the data, and fireRedirect answers through its array
 * with cancelRedirects.
 */
package ZenteDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A CalDavListener that records every event as one line, "Name arg arg ...".
 */
class Recorder implements CalDavListener
{
	final List<String> events = new ArrayList<>();
	final List<String[]> details = new ArrayList<>();
	boolean cancelRedirects = false;

	/**
	 * Matching the name plus a space lets a caller pass leading arguments too, such as "Transfer
	 * 0" or "Header DAV:", to narrow the lines found.
	 */
	List<String> named(String name)
	{
		List<String> found = new ArrayList<>();
		for (String event : this.events)
		{
			if (event.startsWith(name + " ") || event.equals(name))
			{
				found.add(event);
			}
		}
		return found;
	}

	private void add(Object... parts)
	{
		StringBuilder line = new StringBuilder();
		for (Object part : parts)
		{
			// The separator goes before every part but the first, so add("Connected", 0) gives
			// "Connected 0", and an empty part leaves two spaces, as in "FreeBusy  ...".
			line.append(line.length() > 0 ? " " : "").append(part);
		}
		this.events.add(line.toString());
	}

	public void fireConnectionStatus(String event, int code, String description)
	{
		add("ConnectionStatus", event, code);
	}

	public void fireConnected(int code, String description)
	{
		add("Connected", code);
	}

	public void fireDisconnected(int code, String description)
	{
		add("Disconnected", code);
	}

	public void fireStatus(String version, int code, String description)
	{
		add("Status", version, code, description);
	}

	public void fireHeader(String field, String value)
	{
		// The colon after the field lets named("Header DAV:") match that field and no longer one.
		add("Header", field + ":", value);
	}

	public void fireSetCookie(String host, String name, String value, String path, String expiration,
			boolean secure)
	{
		add("SetCookie", host, name, value, path, expiration, secure);
	}

	public void fireRedirect(String location, boolean[] cancel)
	{
		// The answer goes back in cancel[0], and cancelRedirects gives the same answer for every
		// redirect.
		cancel[0] = this.cancelRedirects;
		add("Redirect", location);
	}

	public void fireStartTransfer(int direction)
	{
		add("StartTransfer", direction);
	}

	public void fireTransfer(int direction, long bytes, int percent, byte[] text)
	{
		// The text bytes are not recorded, only the direction, byte count and percent.
		add("Transfer", direction, bytes, percent);
	}

	public void fireEndTransfer(int direction)
	{
		add("EndTransfer", direction);
	}

	public void fireEventDetails(String url, String status, String etag, String data)
	{
		this.details.add(new String[] { url, status, etag, data });
		add("EventDetails", url);
	}

	public void fireFreeBusy(String type, String range)
	{
		add("FreeBusy", type, range);
	}

	public void fireError(int code, String description)
	{
		add("Error", code, description);
	}
}
