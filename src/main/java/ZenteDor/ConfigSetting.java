package ZenteDor;

/**
 * One config string, parsed: "Name" asks for a setting's value, "Name=Value" sets it.
 */
public class ConfigSetting
{
	private final String name;
	private final String value;
	private final boolean query;

	/**
	 * Parses a config string.
	 */
	public ConfigSetting(String text)
	{
		int equals = text.indexOf('=');
		this.query = (equals == -1);
		this.name = (this.query ? text : text.substring(0, equals)).trim();
		this.value = this.query ? "" : text.substring(equals + 1);
	}

	/**
	 * Tells whether the setting has this name, ignoring case.
	 */
	public boolean matches(String settingName)
	{
		return this.name.equalsIgnoreCase(settingName);
	}

	/**
	 * Tells whether the string asks for the value rather than setting it.
	 */
	public boolean isQuery()
	{
		return this.query;
	}

	/**
	 * Returns the name as given.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Returns the value to set.
	 */
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Returns the value as a boolean: "True" or "true" is true, anything else false.
	 */
	public boolean getBoolean()
	{
		return Boolean.parseBoolean(this.value.trim());
	}

	/**
	 * Returns the value as a number; CalDavException 222 when it is not one.
	 */
	public int getInt()
	{
		try
		{
			return Integer.parseInt(this.value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new CalDavException(222, "Invalid value for " + this.name + ": " + this.value);
		}
	}
}
