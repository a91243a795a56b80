package ZenteDor;

/**
 * The error that every part of the library throws, with a numeric code: an HTTP status of 400 or
 * above for a refused request, or one of the library's own codes (for example 704 for a report
 * filter that cannot be sent).
 */
public class CalDavException extends RuntimeException
{
	private final int code;

	/**
	 * Creates an error with its code and message.
	 */
	public CalDavException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	/**
	 * Returns the error's code.
	 */
	public int getCode()
	{
		return this.code;
	}
}
