package ZenteDor;

/**
 * A text builder for iCalendar and XML text.
 */
public class IcalBuffer
{
	private final StringBuilder text = new StringBuilder();

	/**
	 * Appends a string.
	 */
	public void append(String value)
	{
		this.text.append(value);
	}

	/**
	 * Appends one character.
	 */
	public void appendChar(char value)
	{
		this.text.append(value);
	}

	/**
	 * Returns the text built so far.
	 */
	public String getText()
	{
		return this.text.toString();
	}

	/**
	 * Returns the text built so far, as getText does.
	 */
	public String build()
	{
		return getText();
	}

	/**
	 * Empties the buffer.
	 */
	public void clear()
	{
		this.text.setLength(0);
	}
}
