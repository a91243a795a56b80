package ZenteDor;

/**
 * An XML namespace: its URI and the prefix that the request XML gives it.
 */
public class XmlNamespace
{
	private final String uri;
	private final String prefix;

	/**
	 * Creates a namespace with its URI and prefix.
	 */
	public XmlNamespace(String uri, String prefix)
	{
		this.uri = uri;
		this.prefix = prefix;
	}

	/**
	 * Returns the namespace URI.
	 */
	public String getUri()
	{
		return this.uri;
	}

	/**
	 * Returns the prefix.
	 */
	public String getPrefix()
	{
		return this.prefix;
	}
}
