package ZenteDor;

/**
 * One line of iCalendar text or one HTTP header, split into its name and its value. For an
 * iCalendar line the name carries the parameters, for example "DTSTART;TZID=Europe/Paris".
 */
public class ContentLine
{
	private final String name;
	private final String value;

	/**
	 * Creates a line from its name and value.
	 */
	public ContentLine(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the name, parameters included.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Returns the value.
	 */
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Tells whether the line has this name, ignoring case.
	 */
	public boolean hasName(String lineName)
	{
		return this.name.equalsIgnoreCase(lineName);
	}
}
