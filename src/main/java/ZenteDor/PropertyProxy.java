package ZenteDor;

/**
 * A property whose values are kept locally until it is bound to a client.
 * Once bound, the values are read from and written to the client.
 * 
 */
public class PropertyProxy implements Cloneable
{
	/**
	 * While target is null, values live in the fields below; once bound, the getters read from the
	 * target instead. Name maps to ReportFilterText, value to TimeZoneId, type to AlarmsText,
	 * group to SavedTimeZone and index to Index.
	 */
	private CalDavClient target = null;
	private java.lang.String name;
	private java.lang.String value;
	private java.lang.String type;
	private java.lang.String group;
	private int index = 0;

	public PropertyProxy()
	{
		this.group = "";
		this.type = "";
		this.value = "";
		this.name = "";
		this.index = 0;
	}

	/**
	 * Binds the property to a client and pushes the local values to it.
	 * @param target the client to bind to.
	 */
	public void bind(CalDavClient target)
	{
		// Binding to null throws NullPointerException on the next line. Binding overwrites the
		// target's five values with the local ones.
		this.target = target;
		this.target.setAlarmsText(this.type);
		this.target.setTimeZoneId(this.value);
		this.target.setIndex(this.index);
		this.target.setReportFilterText(this.name);
		this.target.setSavedTimeZone(this.group);
	}

	public CalDavClient getTarget()
	{
		return this.target;
	}

	/**
	 * 
	 * @param name the property name.
	 * @throws CalDavException 
	 */
	public void setName(java.lang.String name) throws CalDavException
	{
		// The target is updated before the local field, so if its setter throws, the local name
		// keeps its old value. The other setters follow the same order.
		if (this.target != null)
		{
			this.target.setReportFilterText(name);
		}
		this.name = name;
	}

	/**
	 * 
	 * @param value the property value.
	 * @throws CalDavException
	 */
	public void setValue(java.lang.String value) throws CalDavException
	{
		if (this.target != null)
		{
			this.target.setTimeZoneId(value);
		}
		this.value = value;
	}

	/**
	 * 
	 * @param type the property type parameter.
	 * @throws CalDavException
	 */
	public void setType(java.lang.String type) throws CalDavException
	{
		if (this.target != null)
		{
			this.target.setAlarmsText(type);
		}
		this.type = type;
	}

	/**
	 * 
	 * @param group the property group.
	 * @throws CalDavException
	 */
	public void setGroup(java.lang.String group) throws CalDavException
	{
		if (this.target != null)
		{
			this.target.setSavedTimeZone(group);
		}
		this.group = group;
	}

	/**
	 * 
	 * @param index the property index.
	 * @throws CalDavException
	 */
	public void setIndex(int index) throws CalDavException
	{
		if (this.target != null)
		{
			this.target.setIndex(index);
		}
		this.index = index;
	}

	/**
	 * 
	 * @return the current property name.
	 */
	public java.lang.String getName()
	{
		// When bound, the result comes from the target and may differ from the local name if the
		// target was changed elsewhere.
		return this.target == null ? this.name : this.target.getReportFilterText();
	}

	/**
	 * 
	 * @return the current property value.
	 */
	public java.lang.String getValue()
	{
		return this.target == null ? this.value : this.target.getTimeZoneId();
	}

	/**
	 * 
	 * @return The property type parameter.
	 */
	public java.lang.String getType()
	{
		return this.target == null ? this.type : this.target.getAlarmsText();
	}

	/**
	 * 
	 * @return the current group.
	 */
	public java.lang.String getGroup()
	{
		return this.target == null ? this.group : this.target.getSavedTimeZone();
	}

	/**
	 * 
	 * @return The property index.
	 */
	public int getIndex()
	{
		return this.target == null ? this.index : this.target.getIndex();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
