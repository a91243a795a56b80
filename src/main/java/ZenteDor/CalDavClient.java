/*
 * Implements a CalDAV client on top of DavComponent. It holds the fields of one calendar component
 * (event, to-do, journal or free/busy) and turns them into iCalendar text for PUT and export, or
 * into CalDAV XML bodies for MKCALENDAR and the calendar-query and free-busy-query REPORTs, which
 * the base component's request methods send. Responses go the other way: iCalendar text is
 * rewritten as simple XML, read with IcalReader and copied back into the same fields. Each parsed
 * component is reported through notifyEventDetails followed by processEvents. A raw-text cache
 * (rawData plus snapshots of alarms, free/busy, extra properties, time zone and recurrence) lets
 * text that was received and left unchanged be resent as it was. Base-class callbacks are
 * forwarded to the CalDavListener whenever one was supplied.
 */
package ZenteDor;

import java.util.StringTokenizer;
import java.util.Vector;

public class CalDavClient extends DavComponent
{
	/**
	 * Set only when the event target implements CalDavListener; every forwarding method checks for
	 * null, so with any other target the events are dropped.
	 */
	private CalDavListener listener = null;

	/**
	 * Bound to this instance lazily by ensureLink, which each request method calls first.
	 */
	private PropertyProxy link = new PropertyProxy();

	/**
	 * Query parameters for the REPORT bodies; reset replaces it with a fresh ParameterList, and
	 * queryFreeBusy refuses to run while its start value (getRole) is empty.
	 */
	private ParameterList reportFilter = new ParameterList();

	private VTimeZone timeZone = new VTimeZone();
	/**
	 * alarms holds Alarm objects, freeBusy holds StringPair (FBTYPE, period) entries, and
	 * properties holds StringTriple entries that writeComponent emits after the standard
	 * properties.
	 */
	private Vector alarms = new Vector();
	private Vector freeBusy = new Vector();
	private Vector properties = new Vector();

	/**
	 * Snapshot taken by cacheCalendar when rawData is stored; isCacheCurrent compares the live
	 * values against it, and clearCache sets these to null.
	 */
	private VTimeZone savedTimeZone = new VTimeZone();
	private ContactInfo savedRecurrence = new ContactInfo();
	private Vector savedAlarms = new Vector();
	private Vector savedFreeBusy = new Vector();
	private Vector savedProperties = new Vector();

	private String serverProductId;
	private String serverVersion;

	//**private fields
	private String productId, displayName, descriptionLanguage,
			maxDateTime, minDateTime, supportedContentType, calendarVersion,
			calendarData;
	/**
	 * A value of 0 leaves the matching limit out of the MKCALENDAR body, because
	 * buildMkCalendarXml writes each limit only when it is above zero.
	 */
	private int maxInstances = 0, maxAttendees = 0, maxResourceSize = 0;
	private boolean expandRecurring;

	// private fields
	private String attendee, categories, classification, completed, created,
			description, dtEnd, lastModified, location, organizer,
			responseStatus, url, etag, dtStart, status, summary,
			dtStamp, transparency, uid, duration, due;

	/**
	 * eventType is 0 for VEVENT, 1 for VTODO, 2 for VJOURNAL and 3 for VFREEBUSY, matching
	 * writeComponent and parseComponent.
	 */
	private int eventType = 0, sequence = 0, priority = 0;

	/**
	 * Cached calendar text; an empty string means no cache, and every calendar field setter
	 * empties it so the next put or export rebuilds the text.
	 */
	private String rawData = "";

	/**
	 * Accumulates a multi-component calendar across the StartCalendar, BuildEvent and EndCalendar
	 * config queries.
	 */
	private IcalBuffer calendarBuilder = new IcalBuffer();
	private ContactInfo recurrence = new ContactInfo();

	/**
	 * When true, parseCalendarText sends the converted XML through onTransfer, and mode 1 reports
	 * each component's XML instead of the whole calendar text.
	 */
	boolean debugTrace = false;

	// The values that PropertyProxy binds to.
	private String reportFilterText = "", timeZoneId = "", alarmsText = "",
			savedTimeZoneText = "";
	private int index = 0;

	/**
	 * Creates a new CalDavClient
	 * 
	 * @param eventTarget
	 *            Currently only CalDavListener is supported
	 * @param eventRelay
	 *            passed on to the base component
	 */
	public CalDavClient(Object eventTarget, Object eventRelay)
	{
		super(eventTarget, eventRelay);

		// Any other target type leaves listener null; the base component still receives both
		// arguments.
		if (eventTarget instanceof CalDavListener)
		{
			this.listener = (CalDavListener) eventTarget;
		}

		// reset fills in the defaults and namespaces; a CalDavException here is swallowed so
		// construction always completes.
		try
		{
			reset();
		}
		catch (CalDavException ignored)
		{
		}
	}

	public void notifyFreeBusy(String fbType, String fbValue)
	{
		if (this.listener != null)
		{
			this.listener.fireFreeBusy(fbType, fbValue);
		}
	}

	public void notifyEventDetails(String url, String responseStatus,
			String etag, String calendarData)
	{
		if (this.listener != null)
		{
			this.listener.fireEventDetails(url, responseStatus, etag,
					calendarData);
		}
	}

	@Override
	public void onError(int statusCode, String description)
	{
		if (this.listener != null)
		{
			this.listener.fireError(statusCode, description);
		}
	}

	@Override
	public void onTransfer(int direction, long progressBytes, byte[] chunk)
	{
		if (this.listener != null)
		{
			// The percentage comes from the base component's per-direction progress tracker; the
			// base handler still runs after the listener has been told.
			this.listener.fireTransfer(direction, progressBytes, transferProgress[direction]
					.percentDone(progressBytes), chunk);
		}

		super.onTransfer(direction, progressBytes, chunk);
	}

	@Override
	public void onConnectionStatus(String connectionEvent, int statusCode,
			String description, String hostCertEncoded)
	{
		if (this.listener != null)
		{
			this.listener.fireConnectionStatus(connectionEvent, statusCode,
					description);
		}
	}

	@Override
	public void onConnected(int statusCode, String description)
	{
		if (this.listener != null)
		{
			this.listener.fireConnected(statusCode, description);
		}
	}

	@Override
	public void onHeader(String field, String value)
	{
		// Header and cookie events reach the listener only when no eventRelay was given.
		if ((this.listener != null) && (this.eventRelay == null))
		{
			this.listener.fireHeader(field, value);
		}
	}

	@Override
	public void onRedirect(String location, boolean[] cancel)
	{
		if (this.listener != null)
		{
			this.listener.fireRedirect(location, cancel);
		}
	}

	@Override
	public void onStatus(String httpVersion, int statusCode, String description)
	{
		if (this.listener != null)
		{
			this.listener.fireStatus(httpVersion, statusCode, description);
		}
	}

	@Override
	public void onStartTransfer(int direction)
	{
		if (this.listener != null)
		{
			this.listener.fireStartTransfer(direction);
		}
	}

	@Override
	public void onEndTransfer(int direction)
	{

		if (this.listener != null)
		{
			this.listener.fireEndTransfer(direction);
		}
	}

	@Override
	public void onSetCookie(String host, String name, String value, String path,
			String expiration, boolean secure)
	{
		if ((this.listener != null) && (this.eventRelay == null))
		{
			this.listener.fireSetCookie(host, name, value, path, expiration,
					secure);
		}
	}

	@Override
	public void onDisconnected(int statusCode, String description)
	{
		// The base class handles the disconnect before the listener hears of it.
		super.onDisconnected(statusCode, description);
		if (this.listener != null)
		{
			this.listener.fireDisconnected(statusCode, description);
		}
	}

	private void ensureLink()
			throws CalDavException
	{
		// setLink(null) is allowed; a fresh proxy is created here on the next request.
		if (this.link == null)
		{
			this.link = new PropertyProxy();
		}

		// Rebinds when the proxy was bound to another component, for example after setLink with a
		// shared proxy.
		if (this.link.getTarget() != this)
		{
			this.link.bind(this);
		}
	}

	public PropertyProxy getLink()
	{
		return this.link;
	}

	public ParameterList getReportFilter()
	{
		return this.reportFilter;
	}

	public ContactInfo getRecurrence()
	{
		return this.recurrence;
	}

	public VTimeZone getTimeZone()
	{
		return this.timeZone;
	}

	public Vector getAlarms()
	{
		return this.alarms;
	}

	public Vector getProperties()
	{
		return this.properties;
	}

	public Vector getFreeBusy()
	{
		return this.freeBusy;
	}

	public void setLink(PropertyProxy newValue)
	{
		this.link = newValue;
	}

	public void setReportFilter(ParameterList newValue)
	{
		this.reportFilter = newValue;
	}

	public void setRecurrence(ContactInfo newValue)
	{
		this.recurrence = newValue;
	}

	public void setTimeZone(VTimeZone newValue)
	{
		this.timeZone = newValue;
	}

	public String getDisplayName()
	{
		return this.displayName;
	}

	public String getProductId()
	{
		return this.productId;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	// EventType
	public void setEventType(int eventType)
	{
		// Only 0 to 3 are accepted; any other value throws code 222 and leaves both eventType and
		// the cache unchanged.
		if ((eventType >= 0) && (eventType < 4))
		{
			this.rawData = "";
			this.eventType = eventType;
		}
		else
			throw new CalDavException(222, "Invalid value for EventType.");
	}

	/**
	 * Like every calendar field setter below, this clears rawData, so a later putCalendar or
	 * exportCalendar builds fresh text instead of sending the cached calendar.
	 */
	public void setPriority(int priority)
	{
		this.rawData = "";
		this.priority = priority;
	}

	public void setSequence(int sequence)
	{
		this.rawData = "";
		this.sequence = sequence;
	}

	public void setAttendee(String attendee)
	{
		this.rawData = "";
		this.attendee = attendee;
	}

	public void setCategories(String categories)
	{
		this.rawData = "";
		this.categories = categories;
	}

	public void setClassification(String classification)
	{
		this.rawData = "";
		this.classification = classification;
	}

	public void setCompleted(String completed)
	{
		this.rawData = "";
		this.completed = completed;
	}

	public void setCreated(String created)
	{
		this.rawData = "";
		this.created = created;
	}

	public void setDescription(String description)
	{
		this.rawData = "";
		this.description = description;
	}

	public void setDuration(String duration)
	{
		this.rawData = "";
		this.duration = duration;
	}

	public void setDue(String due)
	{
		this.rawData = "";
		this.due = due;
	}

	public void setDtEnd(String dtEnd)
	{
		this.rawData = "";
		this.dtEnd = dtEnd;
	}

	public void setLastModified(String lastModified)
	{
		this.rawData = "";
		this.lastModified = lastModified;
	}

	public void setLocation(String location)
	{
		this.rawData = "";
		this.location = location;
	}

	public void setOrganizer(String organizer)
	{
		this.rawData = "";
		this.organizer = organizer;
	}

	public void setDtStart(String dtStart)
	{
		this.rawData = "";
		this.dtStart = dtStart;
	}

	public void setStatus(String status)
	{
		this.rawData = "";
		this.status = status;
	}

	public void setSummary(String summary)
	{
		this.rawData = "";
		this.summary = summary;
	}

	// DateTime
	public void setDtStamp(String dtStamp)
	{
		this.rawData = "";
		this.dtStamp = dtStamp;
	}

	public void setTransparency(String transparency)
	{
		this.rawData = "";
		this.transparency = transparency;
	}

	public void setUid(String uid)
	{
		this.rawData = "";
		this.uid = uid;
	}

	/**
	 * Overrides the base setUrl but stores the component's URL property, which is written as URL
	 * in the iCalendar body; request targets are set through super.setUrl.
	 */
	@Override
	public void setUrl(String url)
	{
		this.rawData = "";
		this.url = url;
	}

	/**
	 * Unlike the other setters this keeps rawData, since the ETag is not part of the calendar text
	 * and is set after requests and while parsing responses.
	 */
	public void setEtag(String etag)
	{
		this.etag = etag;
	}

	public int getEventType()
	{
		return this.eventType;
	}

	public int getPriority()
	{
		return this.priority;
	}

	public int getSequence()
	{
		return this.sequence;
	}

	/**
	 * Returns the component URL or the href of the current multistatus response, not the base
	 * request URL, which is read with super.getUrl.
	 */
	@Override
	public String getUrl()
	{
		return this.url;
	}

	public String getResponseStatus()
	{
		return this.responseStatus;
	}

	public String getAttendee()
	{
		return this.attendee;
	}

	public String getCategories()
	{
		return this.categories;
	}

	public String getClassification()
	{
		return this.classification;
	}

	public String getCompleted()
	{
		return this.completed;
	}

	public String getCreated()
	{
		return this.created;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getDuration()
	{
		return this.duration;
	}

	public String getDue()
	{
		return this.due;
	}

	public String getDtEnd()
	{
		return this.dtEnd;
	}

	public String getLastModified()
	{
		return this.lastModified;
	}

	public String getLocation()
	{
		return this.location;
	}

	public String getOrganizer()
	{
		return this.organizer;
	}

	public String getDtStart()
	{
		return this.dtStart;
	}

	public String getStatus()
	{
		return this.status;
	}

	public String getSummary()
	{
		return this.summary;
	}

	public String getDtStamp()
	{
		return this.dtStamp;
	}

	public String getTransparency()
	{
		return this.transparency;
	}

	public String getUid()
	{
		return this.uid;
	}

	public String getEtag()
	{
		return this.etag;
	}

	/**
	 * Returns the ReportFilterText value, which a bound PropertyProxy reads.
	 */
	public String getReportFilterText()
	{
		return this.reportFilterText;
	}

	/**
	 * Sets the ReportFilterText value, which a bound PropertyProxy writes.
	 */
	public void setReportFilterText(String reportFilterText)
	{
		this.reportFilterText = reportFilterText;
	}

	/**
	 * Returns the TimeZoneId value, which a bound PropertyProxy reads.
	 */
	public String getTimeZoneId()
	{
		return this.timeZoneId;
	}

	/**
	 * Sets the TimeZoneId value, which a bound PropertyProxy writes.
	 */
	public void setTimeZoneId(String timeZoneId)
	{
		this.timeZoneId = timeZoneId;
	}

	/**
	 * Returns the AlarmsText value, which a bound PropertyProxy reads.
	 */
	public String getAlarmsText()
	{
		return this.alarmsText;
	}

	/**
	 * Sets the AlarmsText value, which a bound PropertyProxy writes.
	 */
	public void setAlarmsText(String alarmsText)
	{
		this.alarmsText = alarmsText;
	}

	/**
	 * Returns the SavedTimeZone value, which a bound PropertyProxy reads.
	 */
	public String getSavedTimeZone()
	{
		return this.savedTimeZoneText;
	}

	/**
	 * Sets the SavedTimeZone value, which a bound PropertyProxy writes.
	 */
	public void setSavedTimeZone(String savedTimeZoneText)
	{
		this.savedTimeZoneText = savedTimeZoneText;
	}

	/**
	 * Returns the Index value, which a bound PropertyProxy reads.
	 */
	public int getIndex()
	{
		return this.index;
	}

	/**
	 * Sets the Index value, which a bound PropertyProxy writes.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	public void makeCalendar(String url)
			throws CalDavException
	{
		ensureLink();

		// Only response-side state is cleared; the name, description, time zone and limits used by
		// buildMkCalendarXml are kept.
		resetFields();
		super.sendRequest(url, "MKCALENDAR", buildMkCalendarXml());
	}

	public void putCalendar(String url)
			throws CalDavException
	{
		ensureLink();

		super.resetRequestHeaders();
		setContentType("text/calendar");
		super.setOtherHeaders(super.buildRequestHeaders().toString());

		// When nothing has changed since the calendar was received, the cached text is sent byte
		// for byte; otherwise the body is rebuilt from the fields.
		if (isCacheCurrent())
		{
			super.setPostData(StringUtil.toBytes(this.rawData));
		}
		else
		{
			super.setPostData(StringUtil.toBytes(buildCalendarText()));
		}

		// resetFields empties url and freeBusy among the response state, so it runs only once the
		// body holds the URL property and the free/busy list.
		resetFields();

		// The request target is set on the base component because resetFields has just emptied the
		// component URL field.
		super.setUrl(url);
		super.submit(5);

		// Stores the server's ETag from the PUT response, or an empty string when the header is
		// absent.
		readEtag();
	}

	public void getCalendar(String url)
			throws CalDavException
	{
		ensureLink();

		// Clears every component field and rawData so nothing from an earlier calendar survives
		// into the parsed result.
		resetAll();

		super.getResource(url);
		this.calendarData = StringUtil.fromBytes(getResponseBody());
		// Mode 1 reports every component found. Its setters clear rawData, so caching has to come
		// after parsing.
		parseCalendarText(this.calendarData, 1);

		// Snapshots the just-parsed alarms, free/busy, properties, time zone and recurrence, so an
		// unchanged putCalendar resends exactly this text.
		cacheCalendar(StringUtil.fromBytes(getResponseBody()));
	}

	public void queryOptions(String url)
			throws CalDavException
	{
		ensureLink();

		resetAll();

		super.resetRequestHeaders();
		super.setUrl(url);
		// The custom method is cleared in the finally block, so later submits do not go out as
		// OPTIONS even when submitCustom throws.
		super.setCustomMethod("OPTIONS");
		super.setOtherHeaders(super.buildRequestHeaders().toString());
		try
		{
			super.submitCustom(1);
		}
		finally
		{
			super.setCustomMethod("");
		}
	}

	public void queryEvents(String url)
			throws CalDavException
	{
		ensureLink();

		resetAll();

		// Sends the calendar-query REPORT; parseMultiStatus then reports each response element to
		// the listener.
		sendRequest(url, "REPORT", buildCalendarQueryXml());
		parseMultiStatus();
	}

	public void queryFreeBusy(String url)
			throws CalDavException
	{
		ensureLink();

		resetAll();

		// A free-busy-query needs at least a start time; without one the request fails with code
		// 704 before anything is sent.
		if ((this.reportFilter == null)
				|| (this.reportFilter.getRole().length() == 0))
		{
			throw new CalDavException(704,
					"You must set a ReportFilter.StartDate before requesting a Free/Busy report.");
		}

		sendRequest(url, "REPORT", buildFreeBusyQueryXml());

		this.calendarData = StringUtil.fromBytes(getResponseBody());

		// Mode 0 parses only the first component found, so the free/busy periods are reported
		// through notifyFreeBusy while parsing, and the whole body is reported once below.
		parseCalendar(this.calendarData);

		readEtag();
		notifyEventDetails(super.getUrl(), super.getStatusLine(), getEtag(),
				this.calendarData);
	}

	public void setCredentials(String username, String password)
			throws CalDavException
	{
		ensureLink();
		super.applyCredentials(username, password);
	}

	public void setProxyCredentials(String username,
			String password)
			throws CalDavException
	{
		ensureLink();
		super.applyProxyCredentials(username, password);
	}

	public void postXml(String xml)
			throws CalDavException
	{
		super.setContentType("text/xml; charset=\"utf-8\"");
		ensureLink();
		super.sendXml(xml);
	}

	public void postXmlAsText(String xml)
			throws CalDavException
	{
		super.setContentType("text/xml; charset=\"utf-8\"");
		ensureLink();
		super.sendXmlText(xml);
	}

	public void postEvent(String payload)
			throws CalDavException
	{
		ensureLink();

		super.sendEvent(payload);

		readEtag();
	}

	public String exportCalendar()
			throws CalDavException
	{
		String method = "BEGIN:VCALENDAR";
		// The cached branch returns received text with a METHOD line added; the other branch
		// builds the calendar with METHOD:REQUEST from the fields.
		if (isCacheCurrent())
		{
			if (this.rawData.indexOf("METHOD:") == -1)
			{
				int start = this.rawData.indexOf(method);
				if (start == -1)
				{
					throw new CalDavException(704,
							"Unable to export this calendar. Missing " + method
									+ ".");
				}
				// Splits right after BEGIN:VCALENDAR; for "BEGIN:VCALENDAR\r\nVERSION:2.0..."
				// part1 is "BEGIN:VCALENDAR" and part2 is "\r\nVERSION:2.0...", so the result is
				// "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nVERSION:2.0...".
				String part1 = StringUtil.substring(this.rawData, 0, start
						+ method.length());
				String part2 = StringUtil.substringFrom(this.rawData, start
						+ method.length());

				// cache the new calendar again.
				cacheCalendar(part1 + "\r\nMETHOD:REQUEST" + part2);
			}
			return this.rawData;
		}
		else
		{
			// calendarData keeps the generated text as well as returning it.
			this.calendarData = buildCalendar(true);
			return this.calendarData;
		}
	}

	public void setCalendarData(String inbound)
			throws CalDavException
	{
		// Parses in mode 1, notifying per component, then caches the input so an unchanged
		// putCalendar resends it exactly.
		this.calendarData = inbound;
		parseCalendarText(inbound, 1);
		cacheCalendar(inbound);
	}

	public void addProperty(String key, String value)
			throws CalDavException
	{
		// Extra properties are not compared field by field by the setters, so adding one drops the
		// cached text directly.
		this.rawData = "";
		if (this.properties == null)
		{
			this.properties = new Vector();
		}

		this.properties.add(new StringTriple(key, value));
	}

	@Override
	public void reset()
	{
		// Order matters: the base reset runs first, then local state, and resetAll already calls
		// resetFields again.
		super.reset();

		super.setPersistent(true);

		// set defaults...
		resetFields();

		resetAll();
		this.reportFilter = new ParameterList();

		// Declares the DAV and CalDAV namespaces with the default prefixes D and C that
		// getDavPrefix and getCalDavPrefix fall back to.
		addNamespace("D", "DAV:");
		addNamespace("C", "urn:ietf:params:xml:ns:caldav");

		this.maxInstances = 0;
		this.maxAttendees = 0;
		this.maxResourceSize = 0;

		this.displayName = "";
		this.descriptionLanguage = "";
		this.maxDateTime = "";
		this.minDateTime = "";

		this.supportedContentType = "text/calendar";
		this.calendarVersion = "2.0";
		this.productId = "/Example Vendor Calendar Client - www.vendor.example";
		this.expandRecurring = false;

		if (this.calendarBuilder == null)
		{
			this.calendarBuilder = new IcalBuffer();
		}
		this.calendarBuilder.clear();

		// Requests start from byte 0 after a reset.
		super.setStartByte(0L);
	}

	private void resetFields()
	{
		// Clears only per-response state; rawData and the component fields are left for callers
		// such as putCalendar.
		this.responseStatus = "";
		this.url = "";
		this.calendarData = "";
		this.etag = "";
		this.freeBusy = new Vector();
		this.serverProductId = "";
		this.serverVersion = "";
	}

	/**
	 * Clears every component field and rawData, which invalidates the cache, but leaves the extra
	 * properties list, display name, product id and limits as they are.
	 */
	private void resetAll()
	{
		this.serverProductId = "";
		this.serverVersion = "";
		this.rawData = "";
		this.freeBusy = new Vector();
		this.alarms = new Vector();
		this.timeZone = new VTimeZone();
		this.calendarVersion = "2.0";

		this.attendee = "";
		this.categories = "";
		this.classification = "";
		this.completed = "";
		this.created = "";
		this.description = "";
		this.due = "";
		this.dtEnd = "";
		this.lastModified = "";
		this.location = "";
		this.organizer = "";
		this.recurrence = new ContactInfo();
		this.dtStart = "";
		this.status = "";
		this.summary = "";
		this.dtStamp = "";
		this.transparency = "";
		this.uid = "";
		this.duration = "";

		this.eventType = 0;
		this.sequence = 0;
		this.priority = 0;

		resetFields();
	}

	private String buildMkCalendarXml()
			throws CalDavException
	{
		IcalBuffer sb = new IcalBuffer();

		String dav = getDavPrefix();
		String caldav = getCalDavPrefix();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("\r\n<" + caldav + "mkcalendar" + super.getNamespaceDeclarations()
				+ ">\r\n");
		sb.append("<" + dav + "set>\r\n" + "<" + dav + "prop>\r\n");

		if (getDisplayName().length() > 0)
		{
			writeElementWithValue(sb, dav, "displayname",
					getDisplayName());
		}

		if (getDescription().length() > 0)
		{
			// The description language defaults to "en" when none is set.
			String xmlLang = "xml:lang=\""
					+ (this.descriptionLanguage.length() == 0 ? "en"
							: this.descriptionLanguage) + "\"";
			writeElement(sb, caldav, "calendar-description",
					getDescription(), xmlLang);
		}

		if (this.timeZone.hasContent())
		{
			// The time zone is wrapped in a minimal VCALENDAR carrying PRODID and VERSION, inside
			// CDATA so the iCalendar text needs no XML escaping.
			sb.append("<" + caldav
					+ "calendar-timezone><![CDATA[");
			writeProperty(sb, "BEGIN", "VCALENDAR");
			writeProperty(sb, "PRODID", getProductId());
			writeProperty(sb, "VERSION", this.calendarVersion);

			sb.append(this.timeZone.toICalString());

			writeProperty(sb, "END", "VCALENDAR");
			sb.append("]]></" + caldav
					+ "calendar-timezone>\r\n");
		}

		// Written by default, because reset sets supportedContentType to text/calendar and
		// calendarVersion to 2.0.
		if (this.supportedContentType.length() > 0)
		{
			String extra = "version=\"" + this.calendarVersion
					+ "\" content-type=\"" + this.supportedContentType + "\"";

			sb
					.append("<"
							+ caldav
							+ "supported-calendar-data>\r\n");
			writeElement(sb, caldav, "calendar-data", "", extra);
			sb.append("</" + caldav
					+ "supported-calendar-data>\r\n");
		}

		if (this.maxInstances > 0)
		{
			writeIntTag(sb, caldav, "max-instances",
					this.maxInstances);
		}

		if (this.maxResourceSize > 0)
		{
			writeIntTag(sb, caldav, "max-resource-size",
					this.maxResourceSize);
		}

		if (this.maxAttendees > 0)
		{
			writeIntTag(sb, caldav, "max-attendees-per-instance",
					this.maxAttendees);
		}

		if (this.maxDateTime.length() > 0)
		{
			writeElementWithValue(sb, caldav, "max-date-time",
					this.maxDateTime);
		}

		if (this.minDateTime.length() > 0)
		{
			writeElementWithValue(sb, caldav, "min-date-time",
					this.minDateTime);
		}

		sb.append("</" + dav + "prop>\r\n" + "</" + dav
				+ "set>\r\n" + "</" + caldav
				+ "mkcalendar>\r\n");

		return sb.getText();
	}

	private String buildCalendarQueryXml()
			throws CalDavException
	{
		IcalBuffer sb = new IcalBuffer();

		String dav = getDavPrefix();
		String caldav = getCalDavPrefix();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<"
				+ caldav + "calendar-query" + getNamespaceDeclarations()
				+ ">\r\n");

		writeOpenTag(sb, dav, "prop");

		if (this.reportFilter == null)
		{
			this.reportFilter = new ParameterList();
		}

		// The filter's fields are reused as query values: role and label hold the time range, type
		// and group the recurrence range, name and value the alarm range, target a UID match,
		// source the property filters and owner raw XML appended after the filter.
		String start = this.reportFilter.getRole();
		String end = this.reportFilter.getLabel();
		String recurrenceStart = this.reportFilter.getType();
		String recurrenceEnd = this.reportFilter.getGroup();
		String alarmStart = this.reportFilter.getName();
		String alarmEnd = this.reportFilter.getValue();

		// For a VFREEBUSY query with calendar data requested and a range present, the returned
		// data is limited with limit-freebusy-set.
		if ((this.reportFilter.getEventType() == 3)
				&& (this.reportFilter.isEnabled())
				&& ((start.length() > 0) || (end.length() > 0)))
		{
			writeOpenTag(sb, caldav, "calendar-data");
			writeTimeRange(sb, caldav, "limit-freebusy-set", start,
					end);
			writeCloseTag(sb, caldav, "calendar-data");
		}
		else if ((recurrenceStart.length() <= 0)
				&& (recurrenceEnd.length() <= 0))
		{
			// Without a recurrence range the ETag is always requested and calendar data only when
			// the filter is enabled.
			writeElementWithValue(sb, dav, "getetag", "");

			if (this.reportFilter.isEnabled())
			{
				writeElementWithValue(sb, caldav, "calendar-data", "");
			}
		}
		else if (this.reportFilter.isEnabled())
		{
			// With a recurrence range the server either expands recurring events or limits the
			// recurrence set, chosen by the ExpandRecurringEvents setting.
			writeOpenTag(sb, caldav, "calendar-data");
			writeTimeRange(sb, caldav,
					this.expandRecurring ? "expand" : "limit-recurrence-set",
					recurrenceStart, recurrenceEnd);
			writeCloseTag(sb, caldav, "calendar-data");
		}
		else
		{
			// A recurrence range without calendar data is rejected with code 704 before any
			// request is sent.
			throw new CalDavException(704,
					"The ReturnCalendarData field must be true when filtering by Recurrence dates.");
		}

		writeCloseTag(sb, dav, "prop");
		writeOpenTag(sb, caldav, "filter");
		writeOpenTagWithAttrs(sb, caldav, "comp-filter",
				"name=\"VCALENDAR\"");

		// Event type 4 adds no component-level comp-filter, so the time range and property filters
		// apply directly inside VCALENDAR.
		if (this.reportFilter.getEventType() != 4)
		{
			sb.append("<" + caldav + "comp-filter name=\"");
			switch (this.reportFilter.getEventType())
			{
				case 0:
					sb.append("VEVENT");
					break;
				case 1:
					sb.append("VTODO");
					break;
				case 2:
					sb.append("VJOURNAL");
					break;
				case 3:
					sb.append("VFREEBUSY");
					break;
			}
			sb.append("\">\r\n");
		}

		// Writes nothing when both start and end are empty.
		writeTimeRange(sb, caldav, "time-range", start, end);

		// An alarm range nests a VALARM comp-filter with its own time-range inside the component
		// filter.
		if ((alarmStart.length() > 0) || (alarmEnd.length() > 0))
		{
			writeOpenTagWithAttrs(sb, caldav, "comp-filter",
					"name=\"VALARM\"");
			writeTimeRange(sb, caldav, "time-range", alarmStart, alarmEnd);
			writeCloseTag(sb, caldav, "comp-filter");
		}

		if (this.reportFilter.getTarget().length() > 0)
		{
			writeOpenTagWithAttrs(sb, caldav, "prop-filter",
					"name=\"UID\"");
			writeElementWithValue(sb, caldav, "text-match", this.reportFilter
					.getTarget());
			writeCloseTag(sb, caldav, "prop-filter");
		}

		if (this.reportFilter.getSource().length() > 0)
		{
			String name, filter;

			// parseParams fills the parallel names and values vectors from the source text; entry
			// i of names pairs with entry i of values.
			this.reportFilter.parseParams();

			for (int i = 0; i < this.reportFilter.names.size(); i++)
			{
				name = "name=\"" + this.reportFilter.names.elementAt(i)
						+ "\"";
				filter = (String) this.reportFilter.values.elementAt(i);

				if (filter.length() > 0)
				{
					writeOpenTagWithAttrs(sb, caldav, "prop-filter", name);
					writeElementWithValue(sb, caldav, "text-match", filter);
					writeCloseTag(sb, caldav, "prop-filter");
				}
				else
				{
					// An empty match value writes a self-closing prop-filter, which asks only that
					// the property be present.
					writeElement(sb, caldav, "prop-filter", "", name);
				}
			}
		}

		if (this.reportFilter.getEventType() != 4)
		{
			writeCloseTag(sb, caldav, "comp-filter");
		}

		writeCloseTag(sb, caldav, "comp-filter");//vcalendar
		writeCloseTag(sb, caldav, "filter");

		// The owner text goes in unescaped, after the filter and before the closing calendar-query
		// tag.
		sb.append(this.reportFilter.getOwner());

		writeCloseTag(sb, caldav, "calendar-query");

		return sb.getText();
	}

	private String getCalDavPrefix()
	{
		// Falls back to "C:"; when several non-empty prefixes other than "C" are bound to the
		// CalDAV URI, the last one in the list wins, so namespaces "C" and "cal" give "cal:".
		String prefix = "C:";
		for (int i = 0; i < this.namespaces.size(); ++i)
		{
			XmlNamespace ns = (XmlNamespace) this.namespaces.get(i);
			if ((ns.getUri().equals("urn:ietf:params:xml:ns:caldav"))
					&& (ns.getPrefix().length() > 0) && (!ns.getPrefix().equals("C")))
			{
				prefix = ns.getPrefix() + ":";
			}
		}
		return prefix;
	}

	@Override
	protected String getDavPrefix()
	{
		String prefix = "D:";
		for (int i = 0; i < this.namespaces.size(); ++i)
		{
			XmlNamespace ns = (XmlNamespace) this.namespaces.get(i);
			if ((ns.getUri().equals("DAV:")) && (ns.getPrefix().length() > 0)
					&& (!ns.getPrefix().equals("D")))
			{
				prefix = ns.getPrefix() + ":";
			}
		}
		return prefix;
	}

	private void writeTimeRange(IcalBuffer sb, String prefix,
			String tagName, String begin, String end)
			throws CalDavException
	{
		// A range with neither bound writes no element at all.
		if ((begin.length() == 0) && (end.length() == 0))
		{
			return;
		}

		String extra = "";
		if (begin.length() > 0)
		{
			extra = "start=\"" + begin + "\"";
		}

		if (end.length() > 0)
		{
			// With only an end, extra starts with a space; writeElement sees the leading space and
			// does not add a second one, giving end="E" after the tag name.
			extra = extra + " end=\"" + end + "\"";
		}

		writeElement(sb, prefix, tagName, "", extra);
	}

	private String buildFreeBusyQueryXml()
			throws CalDavException
	{
		IcalBuffer sb = new IcalBuffer();

		String prefix = getCalDavPrefix();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("\r\n<" + prefix + "free-busy-query" + getNamespaceDeclarations()
				+ ">\r\n");
		// queryFreeBusy has already checked that the start is non-empty, so this element is always
		// present in the sent body.
		writeTimeRange(sb, prefix, "time-range", this.reportFilter.getRole(),
				this.reportFilter.getLabel());
		writeCloseTag(sb, prefix, "free-busy-query");

		return sb.getText();
	}

	@Override
	protected void ensureNamespaces()
	{
		int i = 0;
		boolean dav = false, caldav = false;
		// Looks for each URI under any prefix, so prefixes the caller declared are kept and
		// defaults are added only for URIs that are missing.
		while (i < this.namespaces.size())
		{
			if ("DAV:".equals(((XmlNamespace) this.namespaces.get(i)).getUri()))
			{
				dav = true;
			}
			else if ("urn:ietf:params:xml:ns:caldav"
					.equals(((XmlNamespace) this.namespaces.get(i)).getUri()))
			{
				caldav = true;
			}

			++i;
		}

		if (!dav)
		{
			this.namespaces.add(new XmlNamespace("DAV:", "D"));
		}

		if (!caldav)
		{
			this.namespaces.add(new XmlNamespace("urn:ietf:params:xml:ns:caldav",
					"C"));
		}
	}

	private String buildCalendarText()
			throws CalDavException
	{
		return buildCalendar(false);
	}

	private String buildCalendar(boolean buildForMeetingInvitations)
			throws CalDavException
	{
		IcalBuffer sb = new IcalBuffer();
		writeCalendarHeader(sb, buildForMeetingInvitations);
		writeComponent(sb);
		writeCalendarFooter(sb);
		return sb.getText();
	}

	private void writeCalendarHeader(IcalBuffer sb,
			boolean buildForMeetingInvitations)
	{
		if (this.recurrence == null)
		{
			this.recurrence = new ContactInfo();
		}

		// Switches the request content type to text/calendar as a side effect of building the
		// header.
		super.setContentType("text/calendar");

		writeProperty(sb, "BEGIN", "VCALENDAR");
		writeProperty(sb, "PRODID", getProductId());
		writeProperty(sb, "VERSION", this.calendarVersion);

		if (buildForMeetingInvitations)
		{
			writeProperty(sb, "METHOD", "REQUEST");
		}

		// The time zone block goes before the component, after the calendar's own properties.
		if (this.timeZone != null)
		{
			sb.append(this.timeZone.toICalString());
		}
	}

	private void writeComponent(IcalBuffer sb)
	{
		String component = "VEVENT";
		// Any type other than 1, 2 or 3 leaves the default VEVENT; VFREEBUSY cannot be written and
		// throws code 222.
		switch (getEventType())
		{
			case 0:
				component = "VEVENT";
				break;
			case 1:
				component = "VTODO";
				break;
			case 2:
				component = "VJOURNAL";
				break;
			case 3:
				throw new CalDavException(222,
						"You cannot Put VFREEBUSY events.");
		}

		writeProperty(sb, "BEGIN", component);

		writeProperty(sb, "UID", getUid());
		writeProperty(sb, "DTSTAMP", getDtStamp());
		writeProperty(sb, "DTSTART", getDtStart());

		// The attendee value is a comma-separated list, and each item becomes its own ATTENDEE
		// line.
		writePropertyList(sb, "ATTENDEE", getAttendee());
		writeProperty(sb, "CATEGORIES", getCategories());
		writeProperty(sb, "CLASS", getClassification());
		writeProperty(sb, "COMPLETED", getCompleted());
		writeProperty(sb, "CREATED", getCreated());
		writeProperty(sb, "DESCRIPTION", getDescription());
		writeProperty(sb, "DURATION", getDuration());
		writeProperty(sb, "DUE", getDue());
		writeProperty(sb, "DTEND", getDtEnd());
		writeProperty(sb, "LAST-MODIFIED", getLastModified());
		writeProperty(sb, "LOCATION", getLocation());
		writeProperty(sb, "ORGANIZER", getOrganizer());
		// PRIORITY and SEQUENCE are always written, because an int becomes at least "0" and is
		// never empty.
		writeIntElement(sb, "PRIORITY", getPriority());
		// Recurrence fields map as name to RDATE, email to EXDATE with note as its parameters,
		// phone to EXRULE, url to RECURRENCE-ID and address to RRULE.
		writeProperty(sb, "RDATE", this.recurrence.getName());
		writePropertyListWithParams(sb, "EXDATE", this.recurrence.getEmail(),
				this.recurrence.getNote());
		writeProperty(sb, "EXRULE", this.recurrence.getPhone());
		writeProperty(sb, "RECURRENCE-ID", this.recurrence.getUrl());
		writeProperty(sb, "RRULE", this.recurrence.getAddress());
		writeIntElement(sb, "SEQUENCE", getSequence());
		writeProperty(sb, "STATUS", getStatus());
		writeProperty(sb, "SUMMARY", getSummary());
		writeProperty(sb, "TRANSP", getTransparency());
		writeProperty(sb, "URL", this.url);

		if (this.alarms == null)
		{
			this.alarms = new Vector();
		}

		if (this.properties == null)
		{
			this.properties = new Vector();
		}

		// Alarms come first, then the extra properties in insertion order, all before the closing
		// END line.
		int i = 0;
		while (i < this.alarms.size())
		{
			sb.append(((Alarm) this.alarms.elementAt(i)).toICalString());
			++i;
		}

		i = 0;
		while (i < this.properties.size())
		{
			StringTriple p = (StringTriple) this.properties.elementAt(i);
			writePropertyWithParams(sb, p.getFirst(), p.getSecond(),
					p.getThird());
			++i;
		}

		writeProperty(sb, "END", component);
	}

	private void writeCalendarFooter(IcalBuffer sb)
	{
		writeProperty(sb, "END", "VCALENDAR");
	}

	private void writePropertyList(IcalBuffer sb, String property,
			String valueList)
	{
		writePropertyListWithParams(sb, property, valueList, "");
	}

	private void writePropertyListWithParams(IcalBuffer sb,
			String property, String valueList, String params)
	{
		// An empty or null list writes nothing, not even an empty property.
		if ((valueList == null) || (valueList.length() <= 0))
		{
			return;
		}

		String p = "", par = "";
		int index = 0, parindex = 0;

		// This splits a comma list and pairs the i-th item with the i-th comma-separated parameter
		// string. For example, valueList "a,b" with params "P" writes "X;P:a" and then "X:b",
		// because the params run out. Only a comma after at least one character splits. A comma at
		// position 0 ends the loop, and the rest, comma included, is written as one value.
		do
		{
			index = valueList.indexOf(",");
			if (index > 0)
			{
				p = valueList.substring(0, index);
				valueList = valueList.substring(index + 1);

				// Parameters are consumed one comma-separated piece per value; once exhausted, par
				// is empty and no ';' is written.
				parindex = params.indexOf(",");
				if (parindex >= 0)
				{
					par = params.substring(0, parindex);
					params = params.substring(parindex + 1);
				}
				else
				{
					par = params;
					params = "";
				}
			}
			else
			{
				p = valueList;
				valueList = "";
				par = params;
				params = "";
			}

			writePropertyWithParams(sb, property, p, par);
		}
		while (index > 0);
	}

	// Each response element of the multistatus body is reported as one event.
	private void parseMultiStatus()
			throws CalDavException
	{
		// An empty body is reported to the listener as error 701 rather than thrown, and nothing
		// else is notified.
		if (super.getResponseBody().length == 0)
		{
			onError(701, "Calendar is empty.");
			return;
		}

		PropertyFetcher fetch = new PropertyFetcher();
		IcalReader response = new IcalReader(this.listener, new Object());
		response.setBuildDom(true);
		response.setLenient(true);
		response.input(StringUtil.fromBytes(getResponseBody()));
		response.setXPath("/");
		// The root name only has to contain "multistatus", so a prefixed root such as
		// D:multistatus passes.
		if (response.getElementName().indexOf("multistatus") == -1)
		{
			throw new CalDavException(700, "Unrecognized response.");
		}

		int count = response.getChildCount();
		for (int i = 0; i < count; ++i)
		{
			// Each response starts from cleared fields so values from the previous response do not
			// leak into this one.
			resetAll();
			this.url = fetch.fetchIndexed(response, "/multistatus/[%i]/href", i);
			this.responseStatus = fetch.fetchIndexed(response,
					"/multistatus/[%i]/propstat/status", i);
			setEtag(fetch.fetchIndexed(response,
					"/multistatus/[%i]/propstat/prop/getetag", i));
			this.calendarData = fetch.fetchIndexed(response,
					"/multistatus/[%i]/propstat/prop/calendar-data", i);

			// When no propstat status exists, the status of the response element itself is used.
			if (this.responseStatus.length() == 0)
			{
				this.responseStatus = fetch.fetchIndexed(response,
						"/multistatus/[%i]/status", i);
			}

			// With calendar data, mode 1 notifies once per component using the href, status and
			// ETag set above; without it the response is reported once here.
			if (this.calendarData.length() > 0)
			{
				parseCalendarText(this.calendarData, 1);
			}
			else
			{
				notifyEventDetails(getUrl(), getResponseStatus(), getEtag(),
						this.calendarData);
			}
			processEvents();
		}
	}

	/**
	 * Converts an ical format calendar string to xml. Each line will look,
	 * e.g... &lt;TAG param1 param2 param3&gt;value&lt;/TAG&gt;
	 * 
	 * @param ical
	 *            String
	 * @return String
	 * @throws CalDavException
	 */
	private String convertToXml(String ical)
			throws CalDavException
	{
		IcalBuffer sb = new IcalBuffer();
		String name = "", value, attributes;
		Vector lines = new Vector();

		StringBuffer newIcs = new StringBuffer();
		// Normalises line ends to CRLF: a lone "\n" gets a "\r" before it and a lone "\r" gets a
		// "\n" after it, so "A\nB\rC" becomes "A\r\nB\r\nC".
		for (int i = 0; i < ical.length(); ++i)
		{
			if ((i > 0) && (ical.charAt(i) == '\n')
					&& (ical.charAt(i - 1) != '\r'))
			{
				newIcs.append('\r');
			}
			newIcs.append(ical.charAt(i));
			if ((ical.charAt(i) == '\r')
					&& ((i == ical.length() - 1) || (ical.charAt(i + 1) != '\n')))
			{
				newIcs.append('\n');
			}
		}
		LineParser.parseLines(lines, newIcs.toString());

		for (int i = 0; i < lines.size(); ++i)
		{
			ContentLine line = (ContentLine) lines.elementAt(i);

			// BEGIN and END lines become opening and closing tags named by their value, so
			// components nest as elements, for example BEGIN:VEVENT becomes an opening VEVENT tag.
			if (line.hasName("BEGIN"))
			{
				sb.append("<" + line.getValue() + ">\r\n");
			}
			else if (line.hasName("END"))
			{
				sb.append("</" + line.getValue() + ">\r\n");
			}
			else
			{
				// The part before ':' is split on ';': the first token is the tag name and the
				// rest are copied as attributes, so "DTSTART;TZID=X" becomes an opening tag
				// DTSTART with attribute TZID=X.
				StringTokenizer t = new StringTokenizer(line.getName(), ";");
				name = t.nextToken();
				value = line.getValue();

				attributes = "";
				while (t.hasMoreTokens())
				{
					attributes = attributes + " " + t.nextToken();
				}

				sb.append("<" + name + attributes + ">");

				// Removes folded-line breaks (CRLF followed by a space) before escaping, joining
				// continued lines into one value.
				value = value.replaceAll("\r\n ", "");
				value = escapeXml(value);
				sb.append(value);

				sb.append("</" + name + ">\r\n");
			}
		}

		return sb.getText();
	}

	private void readEtag()
			throws CalDavException
	{
		// Reads the ETag from the last response headers; an absent header stores an empty string,
		// not null.
		ContentLine etagTag = LineParser.findHeader(responseHeaders, "ETag");
		if (etagTag == null)
		{
			setEtag("");
		}
		else
		{
			setEtag(etagTag.getValue());
		}
	}

	private void parseComponent(IcalReader icalData, String base)
			throws CalDavException
	{
		PropertyFetcher fetch = new PropertyFetcher();

		// Recurrence, alarms and attendees start empty for each component; freeBusy is not reset,
		// so periods from several components accumulate.
		this.recurrence = new ContactInfo();
		this.alarms = new Vector();
		// reset attendees; ATTENDEE lines are appended below.
		setAttendee("");

		if (this.freeBusy == null)
		{
			this.freeBusy = new Vector();
		}

		// The setters below clear rawData, so any cached text is dropped whenever a component is
		// parsed.
		setEventType(0);// default

		icalData.setXPath(base);
		String component = icalData.getElementName();
		if (component.equalsIgnoreCase("VEVENT"))
		{
			setEventType(0);
		}
		else if (component.equalsIgnoreCase("VTODO"))
		{
			setEventType(1);
		}
		else if (component.equalsIgnoreCase("VJOURNAL"))
		{
			setEventType(2);
		}
		else if (component.equalsIgnoreCase("VFREEBUSY"))
		{
			setEventType(3);
		}
		else
		{
			// An element that is not a known component leaves eventType at 0 and the other fields
			// untouched.
			return;
		}

		// Missing children come back as empty strings, and toInt turns them into the numeric
		// fields.
		setPriority(fetch.toInt(fetch.fetchChild(icalData, base, "/PRIORITY")));
		setSequence(fetch.toInt(fetch.fetchChild(icalData, base, "/SEQUENCE")));
		setCategories(fetch.fetchChild(icalData, base, "/CATEGORIES"));
		setClassification(fetch.fetchChild(icalData, base, "/CLASS"));
		setCompleted(fetch.fetchChild(icalData, base, "/COMPLETED"));
		setCreated(fetch.fetchChild(icalData, base, "/CREATED"));
		setDescription(fetch.fetchChild(icalData, base, "/DESCRIPTION"));
		setDuration(fetch.fetchChild(icalData, base, "/DURATION"));
		setDue(fetch.fetchChild(icalData, base, "/DUE"));
		setDtEnd(fetch.fetchChild(icalData, base, "/DTEND"));
		setLastModified(fetch.fetchChild(icalData, base, "/LAST-MODIFIED"));
		setLocation(fetch.fetchChild(icalData, base, "/LOCATION"));
		setOrganizer(fetch.fetchChild(icalData, base, "/ORGANIZER"));
		this.recurrence.setName(fetch.fetchChild(icalData, base, "/RDATE"));
		this.recurrence.setPhone(fetch.fetchChild(icalData, base, "/EXRULE"));
		this.recurrence.setUrl(fetch.fetchChild(icalData, base, "/RECURRENCE-ID"));
		this.recurrence.setAddress(fetch.fetchChild(icalData, base, "/RRULE"));
		setDtStart(fetch.fetchChild(icalData, base, "/DTSTART"));
		setStatus(fetch.fetchChild(icalData, base, "/STATUS"));
		setSummary(fetch.fetchChild(icalData, base, "/SUMMARY"));
		setDtStamp(fetch.fetchChild(icalData, base, "/DTSTAMP"));
		setTransparency(fetch.fetchChild(icalData, base, "/TRANSP"));
		setUid(fetch.fetchChild(icalData, base, "/UID"));
		// This overwrites url with the component's own URL property. That is why the mode 1 path
		// keeps the href in fallbackUrl before looping.
		this.url = fetch.fetchChild(icalData, base, "/URL");

		icalData.setXPath(base);
		int count = icalData.getChildCount();
		// Child positions are 1-based in these XPath expressions.
		for (int i = 1; i <= count; ++i)
		{
			icalData.setXPath(base + "/[" + i + "]");
			if (icalData.getElementName().equals("VALARM"))
			{
				Alarm alarm = new Alarm();
				alarm.parseFrom(icalData, base + "/[" + i + "]");
				this.alarms.addElement(alarm);
			}
			else if (icalData.getElementName().equals("FREEBUSY"))
			{
				// Each FREEBUSY line is stored and reported at once with its FBTYPE attribute,
				// before the component's own event-details notification.
				String v = icalData.getElementText();
				String type = icalData.getAttribute("FBTYPE");

				this.freeBusy.addElement(new StringPair(type, v));
				notifyFreeBusy(type, v);
				processEvents();//Free Busy
			}
			else if ((icalData.getElementName().equals("ATTENDEE"))
					&& (icalData.getElementText().length() > 0))
			{
				// Repeated ATTENDEE lines are joined with commas, so lines "a" and "b" give "a,b",
				// which writeComponent splits back into two lines.
				if (this.attendee.length() > 0)
				{
					this.attendee = (this.attendee + ",");
				}

				this.attendee += icalData.getElementText();
			}
			else if ((icalData.getElementName().equals("EXDATE"))
					&& (icalData.getElementText().length() > 0))
			{
				// Repeated EXDATE lines are joined into one comma list, in the same form
				// writePropertyListWithParams splits.
				String exdates = this.recurrence.getEmail();
				if ((exdates != null) && (exdates.length() > 0))
				{
					exdates = exdates + ",";
				}

				exdates += icalData.getElementText();

				this.recurrence.setEmail(exdates);
			}
		}
	}

	private void parseCalendar(String data)
			throws CalDavException
	{
		// Mode 0 loads the first component only and sends no event-details notification.
		parseCalendarText(data, 0);
	}

	private void parseCalendarText(String calendarText, int mode)
			throws CalDavException
	{
		String xmlicalData = convertToXml(calendarText);

		if (this.debugTrace)
		{
			onTransfer(0, 0L, StringUtil.toBytes(xmlicalData));
		}

		IcalReader icalData = new IcalReader(this.listener, new Object());
		icalData.setLenient(true);
		icalData.setBuildDom(true);
		icalData.input(xmlicalData);

		// The time zone is read from the whole calendar before any component is parsed.
		this.timeZone.parseFrom(icalData);

		PropertyFetcher fetch = new PropertyFetcher();
		this.serverProductId = fetch.fetch(icalData, "/VCALENDAR/PRODID");
		this.calendarVersion = fetch.fetch(icalData, "/VCALENDAR/VERSION");
		// A calendar without VERSION is treated as version 2.0.
		if (this.calendarVersion.length() == 0)
		{
			this.calendarVersion = "2.0";
		}

		if (mode == 0)
		{
			// Components are tried in the order VEVENT, VTODO, VJOURNAL, VFREEBUSY, and only the
			// first kind present is parsed; a calendar with none of them leaves the fields as they
			// were.
			setEventType(0);
			String base = "";
			if (icalData.hasPath("/VCALENDAR/VEVENT"))
			{
				base = "/VCALENDAR/VEVENT";
			}
			else if (icalData.hasPath("/VCALENDAR/VTODO"))
			{
				base = "/VCALENDAR/VTODO";
			}
			else if (icalData.hasPath("/VCALENDAR/VJOURNAL"))
			{
				base = "/VCALENDAR/VJOURNAL";
			}
			else if (icalData.hasPath("/VCALENDAR/VFREEBUSY"))
			{
				base = "/VCALENDAR/VFREEBUSY";
			}
			else
			{
				return;
			}

			parseComponent(icalData, base);
		}
		else if (mode == 1)
		{
			// Response context is captured before the loop, because parseComponent overwrites url
			// and the setters change other state for each component.
			String prevEtag = getEtag();
			readEtag();
			// A multistatus status wins; a plain GET has none and falls back to the base status
			// line.
			String eventStatus = (getResponseStatus().length() > 0) ? getResponseStatus()
					: getStatusLine();
			// Prefers the ETag header; for a REPORT response without one, the ETag taken from the
			// multistatus element is kept.
			String eventEtag = (getEtag().length() > 0) ? getEtag() : prevEtag;
			String eventData = this.calendarData;
			// A component without its own URL property is reported under the multistatus href, or
			// under the request URL when there is none.
			String fallbackUrl = (this.url.length() > 0) ? this.url : super.getUrl();

			icalData.setXPath("/VCALENDAR");

			String base = "";
			String component = "";
			String eventUrl = "";

			// Every VEVENT, VTODO, VJOURNAL or VFREEBUSY child is reported in document order;
			// other children such as VTIMEZONE or PRODID are skipped. The fields end up holding
			// the last component.
			int count = icalData.getChildCount();
			for (int i = 1; i <= count; ++i)
			{
				base = "/VCALENDAR/[" + i + "]";
				icalData.setXPath(base);
				component = icalData.getElementName();
				if ((component.equalsIgnoreCase("VEVENT"))
						|| (component.equalsIgnoreCase("VTODO"))
						|| (component.equalsIgnoreCase("VJOURNAL"))
						|| (component.equalsIgnoreCase("VFREEBUSY")))
				{
					if (this.debugTrace)
					{
						eventData = icalData.getCurrentXml();
					}

					parseComponent(icalData, base);
					eventUrl = this.url.length() > 0 ? this.url : fallbackUrl;
					notifyEventDetails(eventUrl, eventStatus, eventEtag,
							eventData);
					processEvents();//event details
				}
			}
		}
	}

	private void cacheCalendar(String inbound)
	{
		// Caching empty or null text is the same as dropping the cache.
		if ((inbound == null) || (inbound.length() == 0))
		{
			clearCache();
		}
		else
		{
			// Stores the text together with copyOf snapshots of everything isCacheCurrent later
			// compares against.
			this.rawData = inbound;

			this.savedAlarms = new Vector();
			this.savedFreeBusy = new Vector();
			this.savedProperties = new Vector();

			int i = 0;
			while ((this.alarms != null) && (i < this.alarms.size()))
			{
				this.savedAlarms
						.addElement(Alarm.copyOf(this.alarms.get(i)));
				++i;
			}

			i = 0;
			while ((this.freeBusy != null) && (i < this.freeBusy.size()))
			{
				this.savedFreeBusy.addElement(StringPair
						.copyOf(this.freeBusy.get(i)));
				++i;
			}

			i = 0;
			while ((this.properties != null)
					&& (i < this.properties.size()))
			{
				this.savedProperties.addElement(StringTriple
						.copyOf(this.properties.get(i)));
				++i;
			}

			this.savedTimeZone = VTimeZone.copyOf(this.timeZone);
			this.savedRecurrence = ContactInfo.copyOf(this.recurrence);
		}
	}

	private void clearCache()
	{
		this.rawData = "";
		this.savedAlarms = null;
		this.savedFreeBusy = null;
		this.savedProperties = null;
		this.savedTimeZone = null;
		this.savedRecurrence = null;
	}

	private boolean isCacheCurrent()
	{
		// No cached text also clears the snapshots, so they never outlive rawData.
		if ((this.rawData == null) || (this.rawData.length() <= 0))
		{
			clearCache();
			return false;
		}

		int i = 0;

		/*
		 * If any difference is detected in the collections, the time zone or
		 * the recurrence, the cache is cleared.
		 */

		Vector tempAlarms = this.alarms;
		Vector tempSavedAlarms = this.savedAlarms;

		// A null list counts as empty on either side, so null compared with an empty list still
		// matches.
		if (tempAlarms == null)
		{
			tempAlarms = new Vector();
		}
		if (tempSavedAlarms == null)
		{
			tempSavedAlarms = new Vector();
		}

		// The scalar fields need no comparison here because their setters already empty rawData;
		// the lists, time zone and recurrence can change through the getters' objects without any
		// setter, so they are compared element by element in order against the snapshot.
		if (tempAlarms.size() != tempSavedAlarms.size())
		{
			clearCache();
			return false;
		}

		while (i < tempAlarms.size())
		{
			if (!Alarm.isEqual(tempAlarms.get(i), tempSavedAlarms.get(i)))
			{
				clearCache();
				return false;
			}
			++i;
		}

		Vector tempFreeBusy = this.freeBusy;
		Vector tempSavedFreeBusy = this.savedFreeBusy;

		if (tempFreeBusy == null)
		{
			tempFreeBusy = new Vector();
		}
		if (tempSavedFreeBusy == null)
		{
			tempSavedFreeBusy = new Vector();
		}

		if (tempFreeBusy.size() != tempSavedFreeBusy.size())
		{
			clearCache();
			return false;
		}

		i = 0;
		while (i < tempFreeBusy.size())
		{
			if (!StringPair.isEqual(tempFreeBusy.get(i),
					tempSavedFreeBusy.get(i)))
			{
				clearCache();
				return false;
			}
			++i;
		}

		Vector tempProperties = this.properties;
		Vector tempSavedProperties = this.savedProperties;

		if (tempProperties == null)
		{
			tempProperties = new Vector();
		}
		if (tempSavedProperties == null)
		{
			tempSavedProperties = new Vector();
		}

		if (tempProperties.size() != tempSavedProperties.size())
		{
			clearCache();
			return false;
		}

		i = 0;
		while (i < tempProperties.size())
		{
			if (!StringTriple.isEqual(tempProperties.get(i),
					tempSavedProperties.get(i)))
			{
				clearCache();
				return false;
			}
			++i;
		}

		// Last, the time zone and recurrence objects must match their snapshots; any mismatch
		// anywhere clears the cache and returns false.
		if (!VTimeZone.isEqual(this.timeZone, this.savedTimeZone))
		{
			clearCache();
			return false;
		}

		if (!ContactInfo.isEqual(this.recurrence, this.savedRecurrence))
		{
			clearCache();
			return false;
		}

		return true;
	}

	private String escapeXml(String originalData)
	{
		StringBuffer newData = new StringBuffer();
		// Replaces the five XML-special characters, so "a<b&c" becomes "a&lt;b&amp;c"; every other
		// character is copied unchanged.
		for (int i = 0; i < originalData.length(); ++i)
		{
			char c = originalData.charAt(i);
			switch (c)
			{
				case '&':
					newData.append("&amp;");
					break;
				case '>':
					newData.append("&gt;");
					break;
				case '<':
					newData.append("&lt;");
					break;
				case '"':
					newData.append("&quot;");
					break;
				case '\'':
					newData.append("&apos;");
					break;
				default:
					// no special transform.
					newData.append(c);
			}
		}
		return newData.toString();
	}

	// XML element helpers
	static void writeOpenTag(IcalBuffer sb, String prefix, String tagName)
	{
		writeOpenTagWithAttrs(sb, prefix, tagName, "");
	}

	static void writeOpenTagWithAttrs(IcalBuffer sb, String prefix,
			String tagName, String attrValues)
	{
		sb.append("<" + prefix + tagName);
		// A space is added before the attributes only when they do not already begin with one.
		if (attrValues.length() > 0)
		{
			// if not already padded inserted padding.
			if (attrValues.charAt(0) != ' ')
			{
				sb.appendChar(' ');
			}

			sb.append(attrValues);
		}
		sb.append(">\r\n");
	}

	static void writeCloseTag(IcalBuffer sb, String prefix, String tagName)
	{
		sb.append("</" + prefix + tagName + ">\r\n");
	}

	static void writeIntTag(IcalBuffer sb, String prefix,
			String tagName, int value)
	{
		writeIntTagWithAttrs(sb, prefix, tagName, value, "");
	}

	static void writeIntTagWithAttrs(IcalBuffer sb, String prefix,
			String tagName, int value, String attrValues)
	{
		writeElement(sb, prefix, tagName, "" + value, attrValues);
	}

	static void writeElementWithValue(IcalBuffer sb, String prefix,
			String tagName, String value)
	{
		writeElement(sb, prefix, tagName, value, "");
	}

	static void writeElement(IcalBuffer sb, String prefix,
			String tagName, String value, String attrValues)
	{
		sb.append("<" + prefix + tagName);

		if (attrValues.length() > 0)
		{
			// if not already padded inserted padding.
			if (attrValues.charAt(0) != ' ')
			{
				sb.appendChar(' ');
			}
			sb.append(attrValues);
		}

		// An empty or null value gives a self-closing element, as used for getetag and empty
		// calendar-data.
		if ((value == null) || (value.length() == 0))
		{
			sb.append("/>\r\n");
		}
		else
		{
			sb.append(">" + value + "</" + prefix + tagName
					+ ">\r\n");
		}
	}

	// iCalendar property helpers
	static void writeIntElement(IcalBuffer sb, String propertyName,
			int value)
	{
		writeIntElementWithAttrs(sb, propertyName, value, "");
	}

	static void writeProperty(IcalBuffer sb, String propertyName,
			String value)
	{
		writePropertyWithParams(sb, propertyName, value, "");
	}

	static void writeIntElementWithAttrs(IcalBuffer sb,
			String propertyName, int value, String params)
	{
		// Because the value is converted to text first, an int property is never skipped, even
		// when it is 0.
		writePropertyWithParams(sb, propertyName, "" + value, params);
	}

	static void writePropertyWithParams(IcalBuffer sb,
			String propertyName, String value, String params)
	{
		// Empty or null values write nothing, which is how optional iCalendar properties are left
		// out.
		if ((value == null) || (value.length() <= 0))
		{
			return;
		}

		sb.append(propertyName);

		// With parameters the line is NAME;params:value, so ("EXDATE", "X", "TZID=Y") writes
		// "EXDATE;TZID=Y:X" followed by CRLF.
		if (params.length() > 0)
		{
			sb.append(";" + params);
		}

		sb.append(":" + value + "\r\n");
	}

	// Config implementation
	@Override
	protected String config(ConfigSetting configData)
			throws CalDavException
	{
		// Each setting below answers a query with its current value; a non-query sets it and
		// returns an empty string.
		if (configData.matches("FullRequest"))
		{
			// Returns the headers and body of the last request, joined without a separator.
			return StringUtil.fromBytes(this.lastRequestHeaders)
					+ StringUtil.fromBytes(this.lastRequestBody.toByteArray());
		}

		// Returns the status line, headers and body of the last response, joined with CRLF.
		if (configData.matches("FullResponse"))
		{
			return super.getStatusLine() + "\r\n" + super.getResponseHeaderText() + "\r\n"
					+ StringUtil.fromBytes(super.getResponseBody());
		}

		// Changes the VERSION written by later builds; parsing a calendar overwrites it with that
		// calendar's VERSION.
		if (configData.matches("Version"))
		{
			if (configData.isQuery())
			{
				return this.calendarVersion;
			}
			this.calendarVersion = configData.getValue();
			return "";
		}
		if (configData.matches("ServerVersion"))
		{
			if (configData.isQuery())
			{
				return this.serverVersion;
			}
			this.serverVersion = configData.getValue();
			return "";
		}
		if (configData.matches("ProductId"))
		{
			if (configData.isQuery())
			{
				return this.productId;
			}

			this.productId = configData.getValue();
			return "";
		}

		if (configData.matches("ServerProductId"))
		{
			if (configData.isQuery())
			{
				return this.serverProductId;
			}

			this.serverProductId = configData.getValue();
			return "";
		}

		if (configData.matches("DebugTrace"))
		{
			if (configData.isQuery())
			{
				return (this.debugTrace) ? "True" : "False";
			}

			this.debugTrace = configData.getBoolean();
			return "";
		}

		if (configData.matches("AuthScheme"))
		{
			if (configData.isQuery())
			{
				return "" + super.getAuthScheme();
			}

			super.setAuthScheme(configData.getInt());
			return "";
		}

		if (configData.matches("ExpandRecurringEvents"))
		{
			if (configData.isQuery())
			{
				return this.expandRecurring ? "True" : "False";
			}

			this.expandRecurring = configData.getBoolean();
			return "";
		}

		// Goes through setDue, so setting it also drops the cached calendar text.
		if (configData.matches("DueDate"))
		{
			if (configData.isQuery())
			{
				return getDue();
			}
			setDue(configData.getValue());
			return "";
		}

		// Querying StartCalendar clears the builder and writes the header without METHOD; a
		// non-query does nothing.
		if (configData.matches("StartCalendar"))
		{
			if (configData.isQuery())
			{
				this.calendarBuilder.clear();
				writeCalendarHeader(this.calendarBuilder, false);
			}
			return "";
		}

		// Each BuildEvent query appends the current fields as one component, so callers set the
		// fields and query again for every component.
		if (configData.matches("BuildEvent"))
		{
			if (configData.isQuery())
			{
				writeComponent(this.calendarBuilder);
			}
			return "";
		}

		// Querying EndCalendar closes the calendar and returns the accumulated text; the builder
		// is not cleared until the next StartCalendar.
		if (configData.matches("EndCalendar"))
		{
			if (configData.isQuery())
			{
				writeCalendarFooter(this.calendarBuilder);
				return this.calendarBuilder.getText();
			}
			return "";
		}

		// Holds the comma-separated parameters for the EXDATE lines, paired one to one with the
		// exception dates when written.
		if (configData.matches("RecurrenceExceptionDatesAttrs"))
		{
			if (configData.isQuery())
			{
				return this.recurrence.getNote();
			}
			this.recurrence.setNote(configData.getValue());
			return "";
		}

		// Any setting not matched here is handled by the base component.
		return super.config(configData);
	}
}
