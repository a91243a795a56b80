package ZenteDor;

import java.nio.charset.StandardCharsets;

/**
 * String and byte helpers; text is always UTF-8.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * Returns the UTF-8 bytes of a string.
	 */
	public static byte[] toBytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Returns the string that UTF-8 bytes hold.
	 */
	public static String fromBytes(byte[] data)
	{
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the characters of text from begin up to, not including, end.
	 */
	public static String substring(String text, int begin, int end)
	{
		return text.substring(begin, end);
	}

	/**
	 * Returns the characters of text from begin to its end.
	 */
	public static String substring(String text, int begin)
	{
		return text.substring(begin);
	}

	/**
	 * Returns the characters of text from begin to its end, as substring(text, begin) does.
	 */
	public static String substringFrom(String text, int begin)
	{
		return substring(text, begin);
	}

	/**
	 * Returns a copy of the bytes, or null for null.
	 */
	public static byte[] copyBytes(byte[] data)
	{
		return (data == null) ? null : data.clone();
	}
}
