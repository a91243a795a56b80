package ZenteDor;

/**
 * An Alarm is a component of an Event or Todo.
 * <p>
 * For a given action, only some of the alarm's properties will be relevant. For example, a 
 * DISPLAY alarm uses the Description property, but not Attendee or Attachment. The properties
 * written for each action are:
 * </p>
 * <pre>
 * <ul><li>AUDIO: Attachment (with FormatType).
 * </li>
 * <li>DISPLAY: Description.
 * </li>
 * <li>EMAIL: Summary, Description, Attendee and Attachment (with FormatType).
 * </li>
 * <li>Every alarm writes Trigger, Duration and Repeat.
 * </li>
 * </ul>
 * </pre>
 * 
 */
public class Alarm implements Cloneable
{
	private java.lang.String attachment;
	private java.lang.String formatType;
	private java.lang.String duration;
	private java.lang.String description;
	private java.lang.String attendee;
	private java.lang.String summary;
	private java.lang.String trigger;
	private int action = 0;
	private int repeat = 0;

	/**
	 * Creates a new alarm.
	 */
	public Alarm()
	{
		// reset() sets every string to "" and action and repeat to 0. Getters, isEqual and
		// toICalString therefore never meet a null field unless a setter is given one.
		super();
		this.reset();
	}
	
	/**
	 * Creates a new alarm.
	 * @param trigger the date or offset when the alarm is triggered.
	 * @param action the action performed when the alarm is triggered.
	 */
	public Alarm(java.lang.String trigger, int action)
	{
		// Reset comes first so the trigger and action land on a blank alarm. An action outside 0
		// to 3 makes setAction throw, and the alarm is not created.
		this.reset();
		this.setTrigger(trigger);
		this.setAction(action);
	}
	
	/**
	 * Clears all properties. Immediately after calling reset(), the alarm will have no 
	 * Action (0).
	 */
	public void reset()
	{
		this.attachment = "";
		this.formatType = "";
		this.duration = "";
		this.description = "";
		this.attendee = "";
		this.summary = "";
		this.trigger = "";
		this.action = 0;
		this.repeat = 0;
	}
	
	
	/**
	 * Sets what action is performed when the alarm is triggered. The action
	 * determines which alarm properties will be relevant.
	 * 
	 * @param action the action (0 to 3).
	 * @throws CalDavException if the action is out of range.
	 */
	public void setAction(int action) throws CalDavException
	{
		// The accepted range is 0 to 3. Action 0 means no action, and parseFrom maps AUDIO,
		// DISPLAY and EMAIL to 1, 2 and 3.
		if (action < 0 || action >= 4)
		{
			throw new CalDavException(222, "Invalid value for AlarmAction.");
		}
		this.action = action;
	}
	
	/**
	 * When the action is AUDIO or EMAIL
	 * @param attachment the resource attached to the alarm.
	 * @throws CalDavException 
	 * 
	 */
	public void setAttachment(java.lang.String attachment) throws CalDavException
	{
		this.attachment = attachment;
	}
	
	/**
	 * When the action is AUDIO or EMAIL
	 * @param formatType the content type of the attachment, written as its FMTTYPE parameter.
	 * @throws CalDavException 
	 * 
	 */
	public void setFormatType(java.lang.String formatType) throws CalDavException
	{
		this.formatType = formatType;
	}
	
	/**
	 * @param duration the delay between repeated alarms. Must be set if and only if
	 * Repeat is non-zero.
	 * @throws CalDavException 
	 */
	public void setDuration(java.lang.String duration) throws CalDavException
	{
		this.duration = duration;
	}
	
	/**
	 * When the action is DISPLAY, EMAIL 
	 * @param description DISPLAY: the text to be displayed; EMAIL: the body of the email.
	 * @throws CalDavException 
	 * 
	 */
	public void setDescription(java.lang.String description) throws CalDavException
	{
		this.description = description;
	}
	
	/**
	 * When the action is EMAIL 
	 * @param attendee the recipient of the alarm.
	 * @throws CalDavException 
	 * 
	 */
	public void setAttendee(java.lang.String attendee) throws CalDavException
	{
		this.attendee = attendee;
	}
	
	/**
	 * When the action is EMAIL 
	 * @param summary the summary of the alarm.
	 * @throws CalDavException 
	 * 
	 */
	public void setSummary(java.lang.String summary) throws CalDavException
	{
		this.summary = summary;
	}
	
	/**
	 * Represents the date/time or the offset at which an alarm should trigger.
	 * A trigger is required to build an alarm.
	 * @param trigger the date/time or offset when the alarm is fired.
	 * @throws CalDavException 
	 */
	public void setTrigger(java.lang.String trigger) throws CalDavException
	{
		this.trigger = trigger;
	}
	
	/**
	 * @param repeat the repeat count. If non-zero, Duration must also be set.
	 * @throws CalDavException 
	 */
	public void setRepeat(int repeat) throws CalDavException
	{
		this.repeat = repeat;
	}
	
	public int getAction() // Gets what action is performed when the alarm is triggered.
	{
		return this.action;
	}
	
	/**
	 * @return The alarm's Attachment property. 
	 * 
	 */
	public java.lang.String getAttachment() // Gets the attachment for an AUDIO or EMAIL alarm.
	{
		return this.attachment;
	}
	
	/**
	 * @return The alarm's FormatType property. 
	 * 
	 */
	public java.lang.String getFormatType() // Gets the format of the attachment.
	{
		return this.formatType;
	}
	
	/**
	 * @return The Duration used when repeating alarms. 
	 * 
	 */
	public java.lang.String getDuration() // Gets the delay interval between triggering an alarm and repeating.
	{
		return this.duration;
	}
	
	/**
	 * @return The alarm's Description property. 
	 * 
	 */
	public java.lang.String getDescription() // Gets the alarm's Description/Text.
	{
		return this.description;
	}
	
	/**
	 * @return The alarm's Attendee property. 
	 * 
	 */
	public java.lang.String getAttendee() // Gets the alarm's Attendee to receive an EMAIL alarm.
	{
		return this.attendee;
	}
	
	/**
	 * @return The alarm's Summary property. 
	 * 
	 */
	public java.lang.String getSummary() // Gets the alarm's Summary.
	{
		return this.summary;
	}
	
	/**
	 * @return The alarm's Trigger property. 
	 * 
	 */
	public java.lang.String getTrigger() // Gets the alarm's Trigger.
	{
		return this.trigger;
	}
	
	/**
	 * @return How many times (if any) this alarm repeats after it is triggered. 
	 * 
	 */
	public int getRepeat() // Gets how many times (if any) to repeat an alarm.
	{
		return this.repeat;
	}
	
	/**
	 * Reads the alarm's properties from the children of path, for example path + "/TRIGGER". The
	 * action is fetched first but is applied only after the other setters have run.
	 */
	public void parseFrom(IcalReader reader, java.lang.String path) throws CalDavException
	{
		final PropertyFetcher fetcher = new PropertyFetcher();
		final java.lang.String action = fetcher.fetch(reader, path, "/ACTION");
		this.setDuration(fetcher.fetch(reader, path, "/DURATION"));
		this.setDescription(fetcher.fetch(reader, path, "/DESCRIPTION"));
		this.setAttendee(fetcher.fetch(reader, path, "/ATTENDEE"));
		this.setSummary(fetcher.fetch(reader, path, "/SUMMARY"));
		this.setTrigger(fetcher.fetch(reader, path, "/TRIGGER"));
		this.setAttachment(fetcher.fetch(reader, path, "/ATTACH")); 
		this.setRepeat(fetcher.toInt(fetcher.fetch(reader, path, "/REPEAT")));
		// The match is case-sensitive. Any other or missing ACTION text becomes action 0, which
		// makes toICalString write nothing for this alarm.
		if (action.equals("AUDIO"))
		{
			this.setAction( 1 );
		}
		else if (action.equals("DISPLAY"))
		{
			this.setAction( 2 );
		}
		else if (action.equals("EMAIL"))
		{
			this.setAction( 3 );
		}
		else
		{
			this.setAction( 0 );
		}			
		java.lang.String attachPath = path + "/ATTACH";
		try
		{
			// A CalDavException from enter or getParam is swallowed. A missing FMTTYPE therefore
			// leaves formatType at whatever value it held before this call.
			reader.enter(attachPath);
			this.setFormatType( reader.getParam("FMTTYPE") );
		}
		catch (CalDavException e)
		{
		}
	}
	
	public java.lang.String toICalString()
	{
		final IcalBuffer buffer = new IcalBuffer();
		// An alarm with no action returns "" before any check runs. A missing trigger or a
		// Duration/Repeat mismatch is not reported for it.
		if (this.getAction() == 0)
		{
			// An alarm without an action is not written.
			return "";
		}
		if (this.trigger.length() == 0)
		{
			// Trigger is required for all types of actions.
			throw new CalDavException(702, "A Trigger is required for each alarm.");
		}
		// Duration and Repeat go together. Duration "PT5M" with Repeat 0 throws 703 here, and
		// Repeat 2 with an empty Duration throws 703 below.
		if (this.duration.length() > 0 && this.repeat == 0)
		{
			throw new CalDavException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
		}
		if (this.duration.length() == 0 && this.repeat > 0)
		{
			throw new CalDavException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
		}
		java.lang.String formatParams = "";
		// An empty FormatType leaves formatParams as "", so the attachment is written without a
		// parameter. Otherwise a value like " audio/basic " becomes "FMTTYPE=audio/basic".
		if (this.getFormatType().length() > 0)
		{
			formatParams = "FMTTYPE=" + this.getFormatType().trim();
		}
		// Trigger, Duration and Repeat are written for every action, ahead of ACTION and the
		// action-specific properties.
		CalDavClient.writeProperty(buffer, "BEGIN", "VALARM");
		CalDavClient.writeProperty(buffer, "TRIGGER", this.getTrigger());
		CalDavClient.writeProperty(buffer, "DURATION", this.getDuration());
		CalDavClient.writeIntElement(buffer, "REPEAT", this.getRepeat());
		switch (this.getAction())
		{
			case 1:
			{
				CalDavClient.writeProperty(buffer, "ACTION", "AUDIO");
				CalDavClient.writePropertyWithParams(buffer, "ATTACH", this.getAttachment(), formatParams);
				break;
			}
			case 2:
			{
				CalDavClient.writeProperty(buffer, "ACTION", "DISPLAY");
				CalDavClient.writeProperty(buffer, "DESCRIPTION", this.getDescription());
				break;
			}
			case 3:
			{
				CalDavClient.writeProperty(buffer, "ACTION", "EMAIL");
				CalDavClient.writeProperty(buffer, "SUMMARY", this.getSummary());
				CalDavClient.writeProperty(buffer, "DESCRIPTION", this.getDescription());
				CalDavClient.writeProperty(buffer, "ATTENDEE", this.getAttendee());
				CalDavClient.writePropertyWithParams(buffer, "ATTACH", this.getAttachment(), formatParams);
				break;
			}
			// Action 0 has already returned above, and setAction admits only 0 to 3. This branch
			// is reached only if action was set some other way.
			default:
			{
				throw new CalDavException(222, "Invalid action encountered when building an alarm.");
			}
		}
		CalDavClient.writeProperty(buffer, "END", "VALARM");
		return buffer.build();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Creates an instance of the alarm, and copies property values from a matching object. 
	 * @param source the alarm to copy.
	 * @return the new copy, or null if source is null.
	 * 
	 * 
	 */
	public static Alarm copyOf(Object source)
	{
		// A null source gives null, and a source that is not an Alarm gives a freshly reset alarm.
		// The copy shares the source's String values, which are immutable.
		if (source == null)
		{
			return null;
		}
		Alarm result = new Alarm();
		if (source instanceof Alarm)
		{
			result.attachment = ((Alarm) source).attachment;
			result.formatType = ((Alarm) source).formatType;
			result.duration = ((Alarm) source).duration;
			result.description = ((Alarm) source).description;
			result.attendee = ((Alarm) source).attendee;
			result.summary = ((Alarm) source).summary;
			result.trigger = ((Alarm) source).trigger;
			result.action = ((Alarm) source).action;
			result.repeat = ((Alarm) source).repeat;			
		}
		return result;
	}

	/**
	 * Checks whether two alarms have identical content.
	 * @param first the first alarm to compare
	 * @param second the second alarm to compare.
	 * @return true if both alarms have the same property values, or both are null.
	 * 
	 * 
	 */
	public static boolean isEqual(Object first, Object second)
	{
		// A null argument is compared as a freshly reset alarm, so null equals new Alarm(). A
		// non-null argument that is not an Alarm throws ClassCastException.
		Alarm a = null;
		Alarm b = null;
		if (first == null)
		{
			a = new Alarm();
		}
		else
		{
			a = (Alarm) first;
		}
		if (second == null)
		{
			b = new Alarm();
		}
		else
		{
			b = (Alarm) second;
		}
		return (a.attachment.equals(b.attachment) && a.formatType.equals(b.formatType) && a.duration.equals(b.duration) && a.description.equals(b.description) && a.attendee.equals(b.attendee) && a.summary.equals(b.summary) && a.trigger.equals(b.trigger) && a.action == b.action && a.repeat == b.repeat);
	}

}
