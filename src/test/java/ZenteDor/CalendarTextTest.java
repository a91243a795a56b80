package ZenteDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The jobs that need no server: import, export, building one calendar of several events, the
 * settings and the link, with the rules they rest on.
 */
class CalendarTextTest
{
	/**
	 * The text covers a quoted colon inside an ATTENDEE parameter, a folded DESCRIPTION, two
	 * EXDATE lines, an unknown X- property and an alarm with an attachment, each checked by a test
	 * below.
	 */
	static final String CALENDAR = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
			+ "BEGIN:VTIMEZONE\r\nTZID:Europe/Paris\r\nBEGIN:STANDARD\r\nDTSTART:19701025T030000\r\n"
			+ "TZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nTZNAME:CET\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n"
			+ "BEGIN:VEVENT\r\nUID:e1\r\nDTSTAMP:20261201T000000Z\r\n"
			+ "DTSTART;TZID=Europe/Paris:20261220T100000\r\nSUMMARY:Team & \"lunch\"\r\n"
			+ "DESCRIPTION:A long line that is\r\n  folded\r\n"
			+ "ATTENDEE;CN=\"Ann: A\";ROLE=CHAIR:mailto:ann@x.org\r\nATTENDEE:mailto:bob@x.org\r\n"
			+ "RRULE:FREQ=WEEKLY;COUNT=4\r\nEXDATE:20261227T100000\r\nEXDATE:20270103T100000\r\n"
			+ "X-COLOR:red\r\nBEGIN:VALARM\r\nACTION:AUDIO\r\nTRIGGER:-PT5M\r\n"
			+ "ATTACH;FMTTYPE=audio/basic:http://x.org/s.wav\r\nEND:VALARM\r\nEND:VEVENT\r\n"
			+ "BEGIN:VTODO\r\nUID:t1\r\nSUMMARY:Call back\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";

	/**
	 * The replace removes exactly the VTODO block, so an import of this text sees only the event.
	 */
	static final String EVENT_ONLY = CALENDAR.replace(
			"BEGIN:VTODO\r\nUID:t1\r\nSUMMARY:Call back\r\nEND:VTODO\r\n", "");

	final Recorder recorder = new Recorder();
	final CalDavClient client = new CalDavClient(this.recorder, null);

	@Test
	void importFillsTheFieldsAndFiresOneEventPerComponent()
	{
		this.client.setCalendarData(EVENT_ONLY);

		assertEquals("Team & \"lunch\"", this.client.getSummary());
		// The fold is CRLF followed by two spaces; unfolding removes the CRLF and one space, so
		// "is" plus " folded" gives "is folded" with a single space.
		assertEquals("A long line that is folded", this.client.getDescription());
		assertEquals("20261220T100000", this.client.getDtStart());
		// Repeated properties are joined with commas, and the recurrence rule and exception dates
		// come back through getAddress and getEmail.
		assertEquals("mailto:ann@x.org,mailto:bob@x.org", this.client.getAttendee());
		assertEquals("FREQ=WEEKLY;COUNT=4", this.client.getRecurrence().getAddress());
		assertEquals("20261227T100000,20270103T100000", this.client.getRecurrence().getEmail());
		assertEquals("CET", this.client.getTimeZone().getStandardName());
		Alarm alarm = (Alarm) this.client.getAlarms().get(0);
		assertEquals(1, alarm.getAction());
		assertEquals("http://x.org/s.wav", alarm.getAttachment());
		assertEquals("audio/basic", alarm.getFormatType());
		assertEquals("-//Test//EN", this.client.config("ServerProductId"));

		this.recorder.details.clear();
		this.client.setCalendarData(CALENDAR);
		assertEquals(2, this.recorder.details.size());
		assertEquals(1, this.client.getEventType());
		assertEquals(CALENDAR, this.recorder.details.get(1)[3]);
	}

	@Test
	void exportInsertsTheInvitationMethodOrRebuildsAfterAChange()
	{
		this.client.setCalendarData(CALENDAR);
		// An unchanged import exports the original text with only a METHOD:REQUEST line inserted
		// after BEGIN:VCALENDAR.
		assertEquals(CALENDAR.replace("BEGIN:VCALENDAR\r\n", "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\n"),
				this.client.exportCalendar());

		this.client.setLocation("Room 1");
		String rebuilt = this.client.exportCalendar();
		assertTrue(rebuilt.contains("VERSION:2.0\r\nMETHOD:REQUEST\r\n"), rebuilt);
		assertTrue(rebuilt.contains("LOCATION:Room 1\r\n"));
		assertTrue(rebuilt.contains("BEGIN:VTODO\r\nUID:t1\r\n"));

		// A rebuilt single event still writes its alarm attachment with the FMTTYPE parameter.
		this.client.setCalendarData(EVENT_ONLY);
		this.client.setLocation("Room 1");
		assertTrue(this.client.exportCalendar().contains(
				"ACTION:AUDIO\r\nATTACH;FMTTYPE=audio/basic:http://x.org/s.wav\r\nEND:VALARM\r\n"));
	}

	@Test
	void theCacheHoldsUntilAListTheTimeZoneOrTheRecurrenceChanges()
	{
		// Setting the etag alone keeps the imported text, so the unknown X-COLOR line survives.
		this.client.setCalendarData(CALENDAR);
		this.client.setEtag("\"x\"");
		assertTrue(this.client.exportCalendar().contains("X-COLOR:red"));

		this.client.setCalendarData(CALENDAR);
		// The rebuild drops X-COLOR, which shows that adding to the alarm list directly, with no
		// setter, still forces a rebuild; the time zone, recurrence and addProperty changes below
		// must each do the same.
		this.client.getAlarms().add(new Alarm("-PT1H", 2));
		assertFalse(this.client.exportCalendar().contains("X-COLOR:red"));

		this.client.setCalendarData(CALENDAR);
		this.client.getTimeZone().setTzid("UTC");
		assertTrue(this.client.exportCalendar().contains("TZID:UTC"));

		this.client.setCalendarData(CALENDAR);
		this.client.getRecurrence().setAddress("FREQ=DAILY");
		assertTrue(this.client.exportCalendar().contains("RRULE:FREQ=DAILY\r\n"));

		this.client.setCalendarData(CALENDAR);
		this.client.addProperty("X-MORE", "1");
		assertTrue(this.client.exportCalendar().contains("X-MORE:1\r\n"));
	}

	@Test
	void buildsOneCalendarOfSeveralEvents()
	{
		// StartCalendar, BuildEvent and EndCalendar come in this order, and each BuildEvent adds
		// one component from the current fields. Fields not set again carry over, so the X-ONE
		// added once appears in both components.
		this.client.config("StartCalendar");
		this.client.setUid("a");
		this.client.setSummary("First");
		this.client.addProperty("X-ONE", "1");
		this.client.config("BuildEvent");
		this.client.setUid("b");
		this.client.setEventType(1);
		this.client.setSummary("Second");
		this.client.config("BuildEvent");
		String text = this.client.config("EndCalendar");

		assertTrue(text.startsWith("BEGIN:VCALENDAR\r\nPRODID:"), text);
		assertTrue(text.contains("BEGIN:VEVENT\r\nUID:a\r\n"));
		assertTrue(text.contains("BEGIN:VTODO\r\nUID:b\r\n"));
		// split gives one more piece than there are matches, so two X-ONE lines give three pieces,
		// and 3 minus 1 is 2.
		assertEquals(2, text.split("X-ONE:1\r\n").length - 1);
		assertTrue(text.endsWith("END:VTODO\r\nEND:VCALENDAR\r\n"));
	}

	@Test
	void settingsAreSetAndReadBack()
	{
		// Each setting is written under its own name and read back under its upper-case form, so
		// names match without regard to case.
		for (String name : new String[] { "Version", "ProductId", "ServerProductId", "ServerVersion",
				"DueDate", "RecurrenceExceptionDatesAttrs" })
		{
			this.client.config(name + "=" + name + " value");
			assertEquals(name + " value", this.client.config(name.toUpperCase()));
		}
		// A boolean setting reads back as True or False whatever case was written.
		assertEquals("False", this.client.config("DebugTrace"));
		this.client.config("DebugTrace=true");
		assertEquals("True", this.client.config("DebugTrace"));
		// The DueDate setting and getDue share one value.
		assertEquals("DueDate value", this.client.getDue());

		CalDavException unknown = assertThrows(CalDavException.class, () -> this.client.config("NoSuchSetting"));
		assertTrue(unknown.getMessage().contains("NoSuchSetting"));
	}

	@Test
	void debugTraceHandsTheConvertedXmlToTheListener()
	{
		// With DebugTrace on, the first details hold the XML that the text was turned into, and
		// the first event is a transfer with direction, bytes and percent all 0.
		this.client.config("DebugTrace=True");
		this.client.setCalendarData(CALENDAR);
		assertTrue(this.recorder.details.get(0)[3].startsWith("<VEVENT>"), this.recorder.details.get(0)[3]);
		assertEquals("Transfer 0 0 0", this.recorder.events.get(0));
	}

	@Test
	void theLinkKeepsItsValuesUntilItIsBound()
	{
		// Values put on the link don't reach the client until it is bound, which setCredentials
		// does here. Each link field comes back through a different client getter, as the asserts
		// below pair them.
		PropertyProxy link = this.client.getLink();
		link.setName("SUMMARY=Lunch");
		link.setValue("Europe/Paris");
		link.setType("DISPLAY");
		link.setGroup("UTC");
		link.setIndex(3);
		assertEquals("", this.client.getTimeZoneId());

		this.client.setCredentials("user", "secret");
		assertEquals("SUMMARY=Lunch", this.client.getReportFilterText());
		assertEquals("Europe/Paris", this.client.getTimeZoneId());
		assertEquals("DISPLAY", this.client.getAlarmsText());
		assertEquals("UTC", this.client.getSavedTimeZone());
		assertEquals(3, this.client.getIndex());

		// Once bound, an index set on the client shows on the link; binding a new link takes that
		// link's values.
		this.client.setIndex(7);
		assertEquals(7, link.getIndex());
		PropertyProxy other = new PropertyProxy();
		other.setValue("UTC");
		this.client.setLink(other);
		this.client.setCredentials("user", "secret");
		assertEquals("UTC", this.client.getTimeZoneId());
	}

	@Test
	void theImportedPartsCanBeCloned() throws CloneNotSupportedException
	{
		this.client.setCalendarData(EVENT_ONLY);
		// Each clone keeps the values that the import set.
		Alarm alarm = (Alarm) ((Alarm) this.client.getAlarms().get(0)).clone();
		assertEquals("audio/basic", alarm.getFormatType());
		ContactInfo recurrence = (ContactInfo) this.client.getRecurrence().clone();
		assertEquals("FREQ=WEEKLY;COUNT=4", recurrence.getAddress());
		assertEquals("CET", ((VTimeZone) this.client.getTimeZone().clone()).getStandardName());
		this.client.getReportFilter().setSource("SUMMARY=Lunch");
		assertEquals("SUMMARY=Lunch", ((ParameterList) this.client.getReportFilter().clone()).getSource());
	}

	@Test
	void alarmsNeedATriggerAndDurationWithRepeat()
	{
		this.client.setUid("a");
		// An empty trigger fails export with 702. With a trigger set, a duration without a repeat
		// or a repeat without a duration fails with 703; only both together export, in the order
		// TRIGGER, DURATION, REPEAT.
		Alarm alarm = new Alarm("", 2);
		this.client.getAlarms().add(alarm);
		assertEquals(702, assertThrows(CalDavException.class, () -> this.client.exportCalendar()).getCode());

		alarm.setTrigger("-PT5M");
		alarm.setDuration("PT5M");
		assertEquals(703, assertThrows(CalDavException.class, () -> this.client.exportCalendar()).getCode());
		alarm.setDuration("");
		alarm.setRepeat(2);
		assertEquals(703, assertThrows(CalDavException.class, () -> this.client.exportCalendar()).getCode());
		alarm.setDuration("PT5M");
		assertTrue(this.client.exportCalendar().contains("TRIGGER:-PT5M\r\nDURATION:PT5M\r\nREPEAT:2\r\n"));
	}

	@Test
	void listsSplitAtCommasAndTakeTheirParametersInTurn()
	{
		// Each comma list becomes one line per item. The attrs list is handed out to the dates in
		// turn, so with three dates and two attrs the third EXDATE has no parameter.
		this.client.setAttendee("mailto:a@x.org,mailto:b@x.org");
		this.client.getRecurrence().setEmail("20261227,20270103,20270110");
		this.client.config("RecurrenceExceptionDatesAttrs=VALUE=DATE,VALUE=DATE");
		String text = this.client.exportCalendar();

		assertTrue(text.contains("ATTENDEE:mailto:a@x.org\r\nATTENDEE:mailto:b@x.org\r\n"), text);
		assertTrue(text.contains("EXDATE;VALUE=DATE:20261227\r\nEXDATE;VALUE=DATE:20270103\r\nEXDATE:20270110\r\n"));
	}

	@Test
	void aRecurrenceRangeNeedsCalendarData()
	{
		// A recurrence start is set with setEnabled(false), and the query fails with 704 while the
		// recorder stays empty, before any connection event.
		this.client.getReportFilter().setType("20261201T000000Z");
		this.client.getReportFilter().setEnabled(false);
		assertEquals(704, assertThrows(CalDavException.class,
				() -> this.client.queryEvents("http://127.0.0.1:1/")).getCode());
		assertTrue(this.recorder.events.isEmpty());
	}
}
