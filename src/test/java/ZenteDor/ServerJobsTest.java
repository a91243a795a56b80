/*
 * Exercises each request job of CalDavClient against one server from TestServers.xandikos(), which
 * the whole class shares through static setup. Each test creates a collection of its own with
 * newCalendar, so stored events don't mix between tests. putEvent sets only a few fields before
 * each put, so anything set on the client beforehand, such as attendees, recurrence or alarms,
 * goes into that event as well.
 */
package ZenteDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The request jobs, each through CalDavClient against a xandikos server of its own.
 */
class ServerJobsTest
{
	static TestServers xandikos;

	final Recorder recorder = new Recorder();
	final CalDavClient client = new CalDavClient(this.recorder, null);

	@BeforeAll
	static void start() throws Exception
	{
		xandikos = TestServers.xandikos();
	}

	@AfterAll
	static void stop() throws Exception
	{
		xandikos.stop();
	}

	/**
	 * Creates a calendar collection of its own for a test and returns its URL.
	 */
	String newCalendar(String name)
	{
		// The URL ends in a slash so that putEvent can append the resource name directly.
		String url = xandikos.url("/user/calendars/" + name + "/");
		this.client.makeCalendar(url);
		return url;
	}

	/**
	 * Stores an event with this UID, summary and start, an hour long.
	 */
	String putEvent(String calendar, String uid, String summary, String start)
	{
		this.client.setUid(uid);
		this.client.setDtStamp("20261201T000000Z");
		this.client.setDtStart(start);
		// The one-hour duration is what the free-busy test expects back as PT1H.
		this.client.setDuration("PT1H");
		this.client.setSummary(summary);
		this.client.putCalendar(calendar + uid + ".ics");
		return calendar + uid + ".ics";
	}

	@Test
	void makesACalendarWithItsNameDescriptionAndTimeZone()
	{
		this.client.setDisplayName("Work");
		this.client.setDescription("Work days");
		this.client.getTimeZone().setTzid("Europe/Paris");
		this.client.getTimeZone().setStandardOffsetTo("+0100");
		newCalendar("work");
		// The request body is expected to carry the display name as DAV XML and the time zone as
		// iCalendar text inside CDATA.
		assertEquals("HTTP/1.1 201 Created", this.client.getStatusLine());
		String request = this.client.config("FullRequest");
		assertTrue(request.contains("<D:displayname>Work</D:displayname>"), request);
		assertTrue(request.contains("<![CDATA[BEGIN:VCALENDAR"));

		// A parent path that doesn't exist gets 409, and the listener's Error event carries the
		// full status line.
		CalDavException error = assertThrows(CalDavException.class,
				() -> this.client.makeCalendar(xandikos.url("/missing/parent/calendar/")));
		assertEquals(409, error.getCode());
		assertEquals("Error 409 HTTP/1.1 409 Conflict", this.recorder.named("Error").get(0));
	}

	@Test
	void storesAnEventAndATodoAndReadsTheirETags()
	{
		String calendar = newCalendar("store");
		// These are set before putEvent and go into the same event, because putEvent sets only
		// other fields.
		this.client.setAttendee("mailto:ann@x.org,mailto:bob@x.org");
		this.client.getRecurrence().setAddress("FREQ=WEEKLY;COUNT=3");
		Alarm alarm = new Alarm("-PT15M", 2);
		alarm.setDescription("Soon");
		this.client.getAlarms().add(alarm);
		this.client.addProperty("X-COLOR", "red");
		putEvent(calendar, "ev1", "Planning", "20261221T090000Z");
		assertEquals("HTTP/1.1 201 Created", this.client.getStatusLine());
		assertTrue(this.client.getEtag().startsWith("\""), this.client.getEtag());
		assertTrue(this.client.config("FullRequest").contains("Content-Type: text/calendar\r\n"));

		this.client.setEventType(1);
		this.client.setDue("20261222T090000Z");
		this.client.getAlarms().clear();
		putEvent(calendar, "todo1", "Write notes", "20261221T090000Z");
		assertTrue(this.client.getEtag().startsWith("\""));

		this.client.getCalendar(calendar + "todo1.ics");
		assertEquals(1, this.client.getEventType());
		assertEquals("20261222T090000Z", this.client.getDue());
	}

	@Test
	void getsAResourceIntoTheFieldsAndResendsItUnchanged()
	{
		String calendar = newCalendar("fetch");
		this.client.setAttendee("mailto:ann@x.org,mailto:bob@x.org");
		this.client.getRecurrence().setAddress("FREQ=DAILY;COUNT=2");
		this.client.getAlarms().add(new Alarm("-PT5M", 2));
		String url = putEvent(calendar, "ev2", "Review", "20261222T090000Z");
		String etag = this.client.getEtag();

		// A second client starts with empty fields, so its values can only come from the served
		// text. It shares the recorder, and the first details are expected to hold the URL and the
		// etag that the put returned.
		CalDavClient reader = new CalDavClient(this.recorder, null);
		reader.getCalendar(url);
		assertEquals("Review", reader.getSummary());
		assertEquals("mailto:ann@x.org,mailto:bob@x.org", reader.getAttendee());
		assertEquals("FREQ=DAILY;COUNT=2", reader.getRecurrence().getAddress());
		assertEquals(1, reader.getAlarms().size());
		String[] details = this.recorder.details.get(0);
		assertEquals(url, details[0]);
		assertEquals(etag, details[2]);

		// An unchanged resource is put back with the served body exactly after the headers; after
		// setUrl the text is rebuilt and carries the new URL property.
		String served = StringUtil.fromBytes(reader.getResponseBody());
		reader.putCalendar(url);
		assertTrue(reader.config("FullRequest").endsWith("\r\n\r\n" + served));

		reader.getCalendar(url);
		reader.setUrl("http://x.org/ev2");
		reader.putCalendar(url);
		assertTrue(reader.config("FullRequest").contains("URL:http://x.org/ev2\r\n"));
	}

	@Test
	void asksWhatTheServerOffers()
	{
		this.client.queryOptions(xandikos.url("/user/calendars/calendar/"));
		// The DAV and Allow headers are checked through the listener's Header events.
		assertTrue(this.recorder.named("Header DAV:").get(0).contains("calendar-access"));
		assertTrue(this.recorder.named("Header Allow:").get(0).contains("REPORT"));
		assertTrue(this.client.config("FullRequest").startsWith("OPTIONS /user/calendars/calendar/ HTTP/1.1"));
	}

	@Test
	void queriesEventsWithTheReportFilter()
	{
		String calendar = newCalendar("query");
		// lunch repeats daily five times, and the rule is cleared again so that dinner is a single
		// event.
		this.client.getRecurrence().setAddress("FREQ=DAILY;COUNT=5");
		putEvent(calendar, "lunch", "Lunch", "20261221T120000Z");
		this.client.getRecurrence().setAddress("");
		putEvent(calendar, "dinner", "Dinner", "20261228T190000Z");

		this.client.queryEvents(calendar);
		assertEquals(2, this.recorder.details.size());
		assertTrue(this.recorder.details.get(0)[3].contains("BEGIN:VEVENT"));
		assertTrue(this.client.config("FullRequest").contains("Depth: 1\r\n"));

		// Each pair of filter fields is set alone and cleared before the next: role and label
		// narrow by time, target by resource name, and source by a property match.
		ParameterList filter = this.client.getReportFilter();
		filter.setRole("20261220T000000Z");
		filter.setLabel("20261222T000000Z");
		assertEquals("Lunch", summariesOf(calendar));
		filter.setRole("");
		filter.setLabel("");
		filter.setTarget("dinner");
		assertEquals("Dinner", summariesOf(calendar));
		filter.setTarget("");
		filter.setSource("SUMMARY=Lunch");
		assertEquals("Lunch", summariesOf(calendar));
		filter.setSource("");

		filter.setType("20261222T000000Z");
		filter.setGroup("20261224T000000Z");
		// With expansion on, the daily lunch comes back as separate instances in the type and
		// group range; with it off, the same range is sent as limit-recurrence-set.
		this.client.config("ExpandRecurringEvents=True");
		assertTrue(summariesOf(calendar).contains("Lunch,Lunch"));
		this.client.config("ExpandRecurringEvents=False");
		this.client.queryEvents(calendar);
		assertTrue(this.client.config("FullRequest").contains(
				"<C:calendar-data>\r\n<C:limit-recurrence-set start=\"20261222T000000Z\" end=\"20261224T000000Z\"/>"));

		filter.setType("");
		filter.setGroup("");
		// name and value are sent as a time range on VALARM; the request text is checked whether
		// or not the query throws.
		filter.setName("20261221T114500Z");
		filter.setValue("20261221T120000Z");
		try
		{
			this.client.queryEvents(calendar);
		}
		catch (CalDavException notImplemented)
		{
			// xandikos answers 500: it implements no time range on VALARM.
		}
		assertTrue(this.client.config("FullRequest").contains("<C:comp-filter name=\"VALARM\">\r\n"
				+ "<C:time-range start=\"20261221T114500Z\" end=\"20261221T120000Z\"/>"));
	}

	/**
	 * Queries the calendar and returns the summary of each event reported, joined by commas.
	 */
	String summariesOf(String calendar)
	{
		// Clearing the details first leaves only this query's results. Each reported calendar is
		// parsed by a client with no listener, just to read its summary.
		StringBuilder summaries = new StringBuilder();
		this.recorder.details.clear();
		this.client.queryEvents(calendar);
		for (String[] details : this.recorder.details)
		{
			CalDavClient parsed = new CalDavClient(null, null);
			parsed.setCalendarData(details[3]);
			summaries.append(summaries.length() > 0 ? "," : "").append(parsed.getSummary());
		}
		return summaries.toString();
	}

	@Test
	void reportsFreeBusyTimeAndNeedsAStart()
	{
		String calendar = newCalendar("busy");
		putEvent(calendar, "meeting", "Meeting", "20261223T100000Z");

		this.recorder.events.clear();
		// Without a start on the filter, queryFreeBusy fails with 704 and records no event, so it
		// stops before any request.
		assertEquals(704, assertThrows(CalDavException.class, () -> this.client.queryFreeBusy(calendar)).getCode());
		assertTrue(this.recorder.events.isEmpty(), this.recorder.events.toString());

		this.client.getReportFilter().setRole("20261220T000000Z");
		this.client.getReportFilter().setLabel("20261231T000000Z");
		this.client.queryFreeBusy(calendar);
		assertEquals(1, this.recorder.named("FreeBusy").size());
		// The empty free-busy type leaves two spaces after FreeBusy, and the period is the event's
		// start with its one-hour duration; the event type then reads 3.
		assertEquals("FreeBusy  20261223T100000Z/PT1H", this.recorder.named("FreeBusy").get(0));
		assertEquals(1, this.client.getFreeBusy().size());
		assertEquals(3, this.client.getEventType());
	}

	@Test
	void postsXmlAndEventsToTheCollection()
	{
		String calendar = newCalendar("post");
		// postXml takes no URL, and after queryOptions it posts to that collection, as the POST
		// request line shows.
		this.client.queryOptions(calendar);
		this.client.postXml("<note>one</note>");
		assertTrue(this.client.config("FullRequest").startsWith("POST /user/calendars/post/ HTTP/1.1"));
		assertTrue(this.client.config("FullRequest").contains("Content-Type: text/xml; charset=\"utf-8\""));
		assertTrue(this.client.config("FullResponse").startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(this.client.config("FullResponse").contains("Location: "));

		this.client.postXmlAsText("<note>two</note>");
		assertTrue(this.client.config("FullResponse").contains("Location: "));

		// The posted event gets a new resource whose .ics name comes back in the response, and the
		// later query finds exactly that one event.
		this.client.postEvent("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//T//EN\r\nBEGIN:VEVENT\r\n"
				+ "UID:posted\r\nDTSTAMP:20261201T000000Z\r\nDTSTART:20261224T100000Z\r\nSUMMARY:Posted\r\n"
				+ "END:VEVENT\r\nEND:VCALENDAR\r\n");
		assertTrue(this.client.config("FullRequest").contains("Content-Type: text/calendar\r\n"));
		assertTrue(this.client.config("FullResponse").contains(".ics\r\n"));
		this.recorder.details.clear();
		this.client.queryEvents(calendar);
		assertEquals(1, this.recorder.details.size());
	}

	@Test
	void theListenerFollowsARequest()
	{
		this.client.queryEvents(xandikos.url("/user/calendars/calendar/"));
		// After reset the last event is Disconnected, so reset closes the kept connection; the
		// first recorded line is not checked.
		this.client.reset();

		assertEquals("Connected 0", this.recorder.events.get(1));
		assertEquals("StartTransfer 0", this.recorder.events.get(2));
		assertTrue(this.recorder.events.contains("Status HTTP/1.1 207 Multi-Status"));
		assertFalse(this.recorder.named("Header Content-Length:").isEmpty());
		// Both directions reach 100 percent because the request and the 207 answer each carry a
		// known length.
		assertTrue(this.recorder.named("Transfer 0").get(0).endsWith(" 100"));
		assertTrue(this.recorder.named("Transfer 1").get(0).endsWith(" 100"));
		assertEquals("EndTransfer 1", this.recorder.events.get(this.recorder.events.size() - 2));
		assertEquals("Disconnected 0", this.recorder.events.get(this.recorder.events.size() - 1));
	}
}
