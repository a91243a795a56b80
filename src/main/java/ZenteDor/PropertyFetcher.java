package ZenteDor;

/**
 * Reads the text of an element of an IcalReader by its path, giving "" for a path that is not
 * there.
 */
public class PropertyFetcher
{
	/**
	 * Returns the text of the element at path, or "" when there is none.
	 */
	public String fetch(IcalReader reader, String path)
	{
		if (!reader.hasPath(path))
		{
			return "";
		}
		reader.setXPath(path);
		return reader.getElementText();
	}

	/**
	 * Returns the text of the element at path + child, or "".
	 */
	public String fetch(IcalReader reader, String path, String child)
	{
		return fetch(reader, path + child);
	}

	/**
	 * Returns the text of the element at base + child, or "".
	 */
	public String fetchChild(IcalReader reader, String base, String child)
	{
		return fetch(reader, base + child);
	}

	/**
	 * Returns the text of the element at pattern with %i replaced by index + 1, since the callers
	 * count from 0 and paths from 1.
	 */
	public String fetchIndexed(IcalReader reader, String pattern, int index)
	{
		return fetch(reader, pattern.replace("%i", String.valueOf(index + 1)));
	}

	/**
	 * Returns text as a number, 0 for "" or text that is not a number.
	 */
	public int toInt(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
