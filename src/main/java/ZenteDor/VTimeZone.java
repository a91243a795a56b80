package ZenteDor;

/**
 * A VTimeZone component describes a specific timezone that is used by other components in the body of an iCalendar document.
 * <p>
 * It holds one Standard block and one Daylight block, each with DTSTART, RRULE, TZOFFSETFROM,
 * TZOFFSETTO and TZNAME values. toICalString() writes the component, and parseFrom() reads it
 * from a parsed calendar.
 * </p>
 * 
 */
public class VTimeZone implements Cloneable
{
	private java.lang.String tzid;
	private java.lang.String version;
	private java.lang.String lastModified;
	private java.lang.String url;
	private java.lang.String standardDtstart;
	private java.lang.String standardRrule;
	private java.lang.String standardOffsetFrom;
	private java.lang.String standardOffsetTo;
	private java.lang.String standardName;
	private java.lang.String daylightDtstart;
	private java.lang.String daylightRrule;
	private java.lang.String daylightOffsetFrom;
	private java.lang.String daylightOffsetTo;
	private java.lang.String daylightName;
	private java.lang.String source;

	public VTimeZone()
	{

		this.reset();
	}

	public void reset()
	{
		this.tzid = "";
		// Version defaults to "2.0". parseFrom never reads it and toICalString never writes it,
		// yet copyOf copies it and isEqual compares it.
		this.version = "2.0";
		this.lastModified = "";
		this.url = "";
		this.standardDtstart = "";
		this.standardRrule = "";
		this.standardOffsetFrom = "";
		this.standardOffsetTo = "";
		this.standardName = "";
		this.daylightDtstart = "";
		this.daylightRrule = "";
		this.daylightOffsetFrom = "";
		this.daylightOffsetTo = "";
		this.daylightName = "";
		// Source holds the raw text of the parsed VTIMEZONE component.
		this.source = "";
	}

	/**
	 * Returns true when any field except version is non-empty, so a reset zone writes nothing.
	 * Every field must be non-null, since length() is called on each. Url and source count here
	 * even though toICalString writes neither of them.
	 */
	boolean hasContent()
	{
		return (this.tzid.length() > 0 || this.lastModified.length() > 0 || this.url.length() > 0 || this.source.length() > 0 || this.standardDtstart.length() > 0 || this.standardRrule.length() > 0 || this.standardOffsetFrom.length() > 0 || this.standardOffsetTo.length() > 0 || this.standardName.length() > 0 || this.daylightDtstart.length() > 0 || this.daylightRrule.length() > 0 || this.daylightName.length() > 0 || this.daylightOffsetTo.length() > 0 || this.daylightOffsetFrom.length() > 0);
	}

	public java.lang.String toICalString()
	{
		final IcalBuffer buffer = new IcalBuffer();
		// An empty zone gives "" rather than an empty BEGIN/END pair.
		if (!this.hasContent())
		{
			return "";
		}
		CalDavClient.writeProperty(buffer, "BEGIN", "VTIMEZONE");
		CalDavClient.writeProperty(buffer, "TZID", this.tzid);
		CalDavClient.writeProperty(buffer, "LAST-MODIFIED", this.lastModified);
		// Each sub-block is written only if one of its five fields is non-empty. A zone may
		// therefore carry STANDARD, DAYLIGHT, both or neither, and STANDARD always comes before
		// DAYLIGHT.
		if (this.standardDtstart.length() > 0 || this.standardRrule.length() > 0 || this.standardOffsetFrom.length() > 0 || this.standardOffsetTo.length() > 0 || this.standardName.length() > 0)
		{
			CalDavClient.writeProperty(buffer, "BEGIN", "STANDARD");
			CalDavClient.writeProperty(buffer, "DTSTART", this.standardDtstart);
			CalDavClient.writeProperty(buffer, "RRULE", this.standardRrule);
			CalDavClient.writeProperty(buffer, "TZOFFSETFROM", this.standardOffsetFrom);
			CalDavClient.writeProperty(buffer, "TZOFFSETTO", this.standardOffsetTo);
			CalDavClient.writeProperty(buffer, "TZNAME", this.standardName);
			CalDavClient.writeProperty(buffer, "END", "STANDARD");
		}
		if (this.daylightDtstart.length() > 0 || this.daylightRrule.length() > 0 || this.daylightOffsetFrom.length() > 0 || this.daylightOffsetTo.length() > 0 || this.daylightName.length() > 0)
		{
			CalDavClient.writeProperty(buffer, "BEGIN", "DAYLIGHT");
			CalDavClient.writeProperty(buffer, "DTSTART", this.daylightDtstart);
			CalDavClient.writeProperty(buffer, "RRULE", this.daylightRrule);
			CalDavClient.writeProperty(buffer, "TZOFFSETFROM", this.daylightOffsetFrom);
			CalDavClient.writeProperty(buffer, "TZOFFSETTO", this.daylightOffsetTo);
			CalDavClient.writeProperty(buffer, "TZNAME", this.daylightName);
			CalDavClient.writeProperty(buffer, "END", "DAYLIGHT");
		}
		CalDavClient.writeProperty(buffer, "END", "VTIMEZONE");
		return buffer.build();
	}

	public void parseFrom(IcalReader reader) throws CalDavException
	{
		final PropertyFetcher fetcher = new PropertyFetcher();
		// Without a VTIMEZONE path nothing is changed or cleared, so the object keeps whatever
		// values it held before.
		if (!reader.hasPath("/VCALENDAR/VTIMEZONE"))
		{
			return;
		}
		// enter must come before getText so that source receives the text of the VTIMEZONE
		// component.
		reader.enter("/VCALENDAR/VTIMEZONE");
		this.source = reader.getText();
		// Every field is fetched by its full path from the calendar root. Version is left as it
		// was.
		this.tzid = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/TZID");
		this.lastModified = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/LAST-MODIFIED");
		this.url = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/URL");
		this.standardDtstart = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/STANDARD/DTSTART");
		this.standardRrule = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/STANDARD/RRULE");
		this.standardOffsetFrom = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETFROM");
		this.standardOffsetTo = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETTO");
		this.standardName = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/STANDARD/TZNAME");
		this.daylightDtstart = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/DTSTART");
		this.daylightRrule = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/RRULE");
		this.daylightOffsetFrom = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETFROM");
		this.daylightOffsetTo = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETTO");
		this.daylightName = fetcher.fetch(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZNAME");
	}

	/**
	 * @param tzid the tzid to write to the VTimeZone.
	 */
	public void setTzid(java.lang.String tzid)
	{
		this.tzid = tzid;
	}

	/**
	 * @param lastModified the lastModified to write to the VTimeZone.
	 */
	public void setLastModified(java.lang.String lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * @param url the url of the VTimeZone.
	 */
	public void setUrl(java.lang.String url)
	{
		this.url = url;
	}

	/**
	 * @param standardDtstart the StandardDtstart to write to the VTimeZone.
	 */
	public void setStandardDtstart(java.lang.String standardDtstart)
	{
		this.standardDtstart = standardDtstart;
	}

	/**
	 * @param standardRrule the StandardRrule to write to the VTimeZone.
	 */
	public void setStandardRrule(java.lang.String standardRrule)
	{
		this.standardRrule = standardRrule;
	}

	/**
	 * @param standardOffsetFrom the StandardOffsetFrom to write to the VTimeZone.
	 */
	public void setStandardOffsetFrom(java.lang.String standardOffsetFrom)
	{
		this.standardOffsetFrom = standardOffsetFrom;
	}

	/**
	 * @param standardOffsetTo the StandardOffsetTo to write to the VTimeZone.
	 */
	public void setStandardOffsetTo(java.lang.String standardOffsetTo)
	{
		this.standardOffsetTo = standardOffsetTo;
	}

	/**
	 * @param standardName the StandardName to write to the VTimeZone.
	 */
	public void setStandardName(java.lang.String standardName)
	{
		this.standardName = standardName;
	}

	/**
	 * @param daylightDtstart the DaylightDtstart to write to the VTimeZone.
	 */
	public void setDaylightDtstart(java.lang.String daylightDtstart)
	{
		this.daylightDtstart = daylightDtstart;
	}

	/**
	 * @param daylightRrule the DaylightRrule to write to the VTimeZone.
	 */
	public void setDaylightRrule(java.lang.String daylightRrule)
	{
		this.daylightRrule = daylightRrule;
	}

	/**
	 * @param daylightOffsetFrom the DaylightOffsetFrom to write to the VTimeZone.
	 */
	public void setDaylightOffsetFrom(java.lang.String daylightOffsetFrom)
	{
		this.daylightOffsetFrom = daylightOffsetFrom;
	}

	/**
	 * @param daylightOffsetTo the DaylightOffsetTo to write to the VTimeZone.
	 */
	public void setDaylightOffsetTo(java.lang.String daylightOffsetTo)
	{
		this.daylightOffsetTo = daylightOffsetTo;
	}

	/**
	 * @param daylightName the DaylightName to write to the VTimeZone.
	 */
	public void setDaylightName(java.lang.String daylightName)
	{
		this.daylightName = daylightName;
	}

	/**
	 * @return the current id of the VTimeZone.
	 */
	public java.lang.String getTzid()
	{
		return this.tzid;
	}

	/**
	 * @return the current LastModified time of the VTimeZone.
	 */
	public java.lang.String getLastModified()
	{
		return this.lastModified;
	}

	/**
	 * @return the current Url of the VTimeZone.
	 */
	public java.lang.String getUrl()
	{
		return this.url;
	}

	/**
	 * @return the current StandardDtstart of the VTimeZone.
	 */
	public java.lang.String getStandardDtstart()
	{
		return this.standardDtstart;
	}

	/**
	 * @return the current StandardRrule of the VTimeZone.
	 */
	public java.lang.String getStandardRrule()
	{
		return this.standardRrule;
	}

	/**
	 * @return the current StandardOffsetFrom of the VTimeZone.
	 */
	public java.lang.String getStandardOffsetFrom()
	{
		return this.standardOffsetFrom;
	}

	/**
	 * @return the current StandardOffsetTo of the VTimeZone.
	 */
	public java.lang.String getStandardOffsetTo()
	{
		return this.standardOffsetTo;
	}

	/**
	 * @return the current StandardName of the VTimeZone.
	 */
	public java.lang.String getStandardName()
	{
		return this.standardName;
	}

	/**
	 * @return the current DaylightDtstart of the VTimeZone.
	 */
	public java.lang.String getDaylightDtstart()
	{
		return this.daylightDtstart;
	}

	/**
	 * @return the current DaylightRrule of the VTimeZone.
	 */
	public java.lang.String getDaylightRrule()
	{
		return this.daylightRrule;
	}

	/**
	 * @return the current DaylightOffsetFrom of the VTimeZone.
	 */
	public java.lang.String getDaylightOffsetFrom()
	{
		return this.daylightOffsetFrom;
	}

	/**
	 * @return the current DaylightOffsetTo of the VTimeZone.
	 */
	public java.lang.String getDaylightOffsetTo()
	{
		return this.daylightOffsetTo;
	}

	/**
	 * @return the current DaylightName of the VTimeZone.
	 */
	public java.lang.String getDaylightName()
	{
		return this.daylightName;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * creates an instance of a VTimeZone, and copies property values from a matching object. 
	 * @param source the object to copy.
	 * @return the new copy, or null if source is null.
	 */
	public static VTimeZone copyOf(Object source)
	{
		if (source == null)
		{
			return null;
		}
		// A null source gives null, and a source that is not a VTimeZone gives a freshly reset
		// zone. All fifteen fields are copied, version and source included, and the strings are
		// shared.
		VTimeZone result = new VTimeZone();
		if (source instanceof VTimeZone)
		{
			result.tzid = ((VTimeZone) source).tzid;
			result.version = ((VTimeZone) source).version;
			result.lastModified = ((VTimeZone) source).lastModified;
			result.url = ((VTimeZone) source).url;
			result.standardDtstart = ((VTimeZone) source).standardDtstart;
			result.standardRrule = ((VTimeZone) source).standardRrule;
			result.standardOffsetFrom = ((VTimeZone) source).standardOffsetFrom;
			result.standardOffsetTo = ((VTimeZone) source).standardOffsetTo;
			result.standardName = ((VTimeZone) source).standardName;
			result.daylightDtstart = ((VTimeZone) source).daylightDtstart;
			result.daylightRrule = ((VTimeZone) source).daylightRrule;
			result.daylightOffsetFrom = ((VTimeZone) source).daylightOffsetFrom;
			result.daylightOffsetTo = ((VTimeZone) source).daylightOffsetTo;
			result.daylightName = ((VTimeZone) source).daylightName;
			result.source = ((VTimeZone) source).source;			
		}
		return result;
	}

	/**
	 * Checks whether two VTimeZone objects have identical content.
	 * @param first the first object to compare.
	 * @param second the second object to compare.
	 * @return true if both objects have the same property values, or both are null.
	 */
	public static boolean isEqual(Object first, Object second)
	{
		// Null arguments count as a reset zone. Source is compared too, so two zones with the same
		// properties but parsed from differently formatted text are not equal.
		VTimeZone a = null;
		VTimeZone b = null;
		if (first == null)
		{
			a = new VTimeZone();
		}
		else
		{
			a = (VTimeZone) first;
		}
		if (second == null)
		{
			b = new VTimeZone();
		}
		else
		{
			b = (VTimeZone) second;
		}
		return (a.tzid.equals(b.tzid) && a.version.equals(b.version) && a.lastModified.equals(b.lastModified) && a.url.equals(b.url) && a.standardDtstart.equals(b.standardDtstart) && a.standardRrule.equals(b.standardRrule) && a.standardOffsetFrom.equals(b.standardOffsetFrom) && a.standardOffsetTo.equals(b.standardOffsetTo) && a.standardName.equals(b.standardName) && a.daylightDtstart.equals(b.daylightDtstart) && a.daylightRrule.equals(b.daylightRrule) && a.daylightOffsetFrom.equals(b.daylightOffsetFrom) && a.daylightOffsetTo.equals(b.daylightOffsetTo) && a.daylightName.equals(b.daylightName) && a.source.equals(b.source));
	}

}
