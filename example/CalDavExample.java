/*
 * Command-line demo of the CalDAV client: it creates a calendar at the given URL, stores two
 * events there, lists them, asks for busy time over two days and prints an exported invitation.
 * The class is both the entry point and the client's listener, and the listener reads event
 * details back from that same client.
 */
import ZenteDor.Alarm;
import ZenteDor.CalDavClient;
import ZenteDor.CalDavException;
import ZenteDor.CalDavListener;

/**
 * Creates a calendar, stores two events, queries them, asks for free/busy time and prints an
 * invitation. Run it with a calendar collection URL whose parent exists, for example
 * http://127.0.0.1:8080/user/calendars/example/
 */
public class CalDavExample implements CalDavListener
{
	private CalDavClient client;

	@SuppressWarnings("unchecked")
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("usage: CalDavExample <calendar collection URL ending in />");
			// Exit status 2 marks wrong usage; status 1 is kept for a request that is refused.
			System.exit(2);
		}
		String url = args[0];
		CalDavExample listener = new CalDavExample();
		CalDavClient client = new CalDavClient(listener, null);
		// Must be set before the first request, because fireEventDetails reads the event fields
		// through this reference.
		listener.client = client;
		try
		{
			client.setDisplayName("Example calendar");
			client.makeCalendar(url);

			client.setUid("example-planning");
			client.setDtStamp("20270101T000000Z");
			client.setDtStart("20270104T090000Z");
			client.setDtEnd("20270104T100000Z");
			client.setSummary("Planning");
			Alarm alarm = new Alarm("-PT15M", 2);
			alarm.setDescription("Planning starts in 15 minutes");
			client.getAlarms().add(alarm);
			// The file name is appended directly, so the URL needs its trailing slash, giving for
			// example .../example/example-planning.ics.
			client.putCalendar(url + "example-planning.ics");

			// Empties the alarm list that the planning alarm went into; DtStamp is not set again
			// for this event.
			client.getAlarms().clear();
			client.setUid("example-lunch");
			client.setDtStart("20270105T120000Z");
			client.setDtEnd("20270105T130000Z");
			client.setSummary("Lunch");
			client.setAttendee("mailto:ann@example.org");
			client.putCalendar(url + "example-lunch.ics");

			System.out.println("Events:");
			client.queryEvents(url);
			String invitation = client.exportCalendar();

			System.out.println("Free/busy, 4 to 6 January 2027:");
			// These two UTC timestamps match the 4 to 6 January window printed above.
			client.getReportFilter().setRole("20270104T000000Z");
			client.getReportFilter().setLabel("20270106T000000Z");
			client.queryFreeBusy(url);

			System.out.println("Invitation for the last event:");
			System.out.print(invitation);
		}
		catch (CalDavException e)
		{
			// The code is either an HTTP status of 400 or above or one of the library's own codes.
			System.err.println("The server refused the request: " + e.getCode() + " " + e.getMessage());
			System.exit(1);
		}
	}

	public void fireEventDetails(String url, String responseStatus, String etag, String calendarData)
	{
		// Summary and start come from the client, not from the arguments; an event type of 3
		// prints nothing.
		if (this.client.getEventType() != 3)
		{
			System.out.println("  " + this.client.getSummary() + " at " + this.client.getDtStart() + " (" + url + ")");
		}
	}

	public void fireFreeBusy(String busyType, String busyRange)
	{
		System.out.println("  busy " + busyRange);
	}

	public void fireStatus(String httpVersion, int statusCode, String description)
	{
		System.out.println("[" + statusCode + " " + description + "]");
	}

	public void fireError(int errorCode, String description)
	{
		System.out.println("[error " + errorCode + "]");
	}

	/**
	 * The remaining handlers are required by CalDavListener and ignore their events here.
	 */
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description)
	{
	}

	public void fireConnected(int statusCode, String description)
	{
	}

	public void fireDisconnected(int statusCode, String description)
	{
	}

	public void fireHeader(String field, String value)
	{
	}

	public void fireSetCookie(String host, String name, String value, String path, String expiration,
			boolean secure)
	{
	}

	public void fireRedirect(String location, boolean[] cancel)
	{
	}

	public void fireStartTransfer(int direction)
	{
	}

	public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text)
	{
	}

	public void fireEndTransfer(int direction)
	{
	}
}
