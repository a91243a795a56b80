/*
 * Stores string settings, an enabled flag and an event type number. Apart from the event type
 * range check, the setters and getters only store and return values. parseParams() turns the
 * source string into the public names and values vectors. Those vectors are null until it is first
 * called, so set the source before parsing and parse before reading them.
 */
package ZenteDor;

/**
 * Holds a set of parameter values.
 * <p>
 * parseParams() splits the Source text, a comma-separated list of name=value
 * pairs, into the names and values vectors.
 * </p>
 * 
 */
public class ParameterList implements Cloneable
{
	private boolean enabled;
	private java.lang.String name;
	private java.lang.String value;
	private java.lang.String type;
	private java.lang.String group;
	private java.lang.String role;
	private java.lang.String label;
	private java.lang.String source;
	private java.lang.String target;
	private java.lang.String owner;
	/**
	 * Kept within 0 to 4 by setEventType(); starts at 0.
	 */
	private int eventType;
	/**
	 * Parallel to values: entry i of names pairs with entry i of values. Both are rebuilt by each
	 * parseParams() call and are null before the first call.
	 */
	public java.util.Vector names;
	public java.util.Vector values;

	public ParameterList()
	{
		this.name = "";
		this.value = "";
		this.type = "";
		this.group = "";
		this.role = "";
		this.label = "";
		this.source = "";
		this.target = "";
		this.owner = "";
		this.eventType = 0;
		this.enabled = true;
	}

	public void setEnabled(boolean enabled) throws CalDavException
	{
		this.enabled = enabled;
	}

	public void setName(java.lang.String name) throws CalDavException
	{
		this.name = name;
	}

	public void setValue(java.lang.String value) throws CalDavException
	{
		this.value = value;
	}

	public void setType(java.lang.String type) throws CalDavException
	{
		this.type = type;
	}

	public void setGroup(java.lang.String group) throws CalDavException
	{
		this.group = group;
	}

	public void setRole(java.lang.String role) throws CalDavException
	{
		this.role = role;
	}

	public void setLabel(java.lang.String label) throws CalDavException
	{
		this.label = label;
	}

	public void setSource(java.lang.String source) throws CalDavException
	{
		this.source = source;
	}

	public void setTarget(java.lang.String target) throws CalDavException
	{
		this.target = target;
	}

	public void setOwner(java.lang.String owner) throws CalDavException
	{
		this.owner = owner;
	}

	/**
	 * 
	 * @param eventType the event type (0 to 4).
	 * @throws CalDavException if the event type is out of range.
	 */
	public void setEventType(int eventType) throws CalDavException
	{
		// Accepts 0 through 4 only; 5 or -1 throws and leaves the old value in place.
		if (eventType < 0 || eventType >= 5)
		{
			throw new CalDavException(222, "Invalid EventType enumeration.");
		}
		this.eventType = eventType;
	}

	public boolean isEnabled() throws CalDavException
	{
		return this.enabled;
	}

	public java.lang.String getName() throws CalDavException
	{
		return this.name;
	}

	public java.lang.String getValue() throws CalDavException
	{
		return this.value;
	}

	public java.lang.String getType() throws CalDavException
	{
		return this.type;
	}

	public java.lang.String getGroup() throws CalDavException
	{
		return this.group;
	}

	public java.lang.String getRole() throws CalDavException
	{
		return this.role;
	}

	public java.lang.String getLabel() throws CalDavException
	{
		return this.label;
	}

	/**
	 * @return the entire parameter list as a plain string.
	 * 
	 */
	public java.lang.String getSource() throws CalDavException
	{
		return this.source;
	}

	public java.lang.String getTarget() throws CalDavException
	{
		return this.target;
	}

	public java.lang.String getOwner() throws CalDavException
	{
		return this.owner;
	}

	public int getEventType() throws CalDavException
	{
		return this.eventType;
	}

	public void parseParams() throws CalDavException
	{
		// New vectors on every call, so parsing twice does not append duplicate entries.
		this.names = new java.util.Vector();
		this.values = new java.util.Vector();
		// Delimiters are not returned and empty tokens are skipped, so "a,,b" gives two entries. A
		// null source makes the tokenizer constructor throw NullPointerException.
		final java.util.StringTokenizer st = new java.util.StringTokenizer(this.source, ",", false);
		while (st.hasMoreTokens())
		{
			java.lang.String t = st.nextToken();
			final int pos = t.indexOf("=");
			// A token without '=' becomes a name with an empty value, so both vectors still grow
			// together; " b " gives name "b" and value "".
			if (pos == -1)
			{
				this.names.add(t.trim());
				this.values.add("");
			}
			else
			{
				// Splits at the first '=' only, so any later '=' stays in the value; both halves
				// are trimmed.
				this.names.add(StringUtil.substring(t, 0, pos).trim());
				this.values.add(StringUtil.substring(t, pos + 1).trim());
			}
		}
	}

	/**
	 * Shallow copy: the clone shares the names and values vectors with this object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
