package ZenteDor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * A lenient XML reader with a cursor moved by paths. It reads the XML that CalDavClient makes of
 * iCalendar text, where attribute values are unquoted, and the prefixed DAV XML that servers
 * send.
 * <p>
 * In a path, "/" is the root element, a step NAME is a child element whose name without its
 * namespace prefix is NAME, and a step [n] is the n-th child element, counted from 1. As in XPath,
 * a path finds the first element in document order that completes every step.
 * </p>
 */
public class IcalReader
{
	private Document document = null;
	private Element current = null;

	/**
	 * Creates a reader; the event target and relay of the callers are not used by it.
	 */
	public IcalReader(Object eventTarget, Object relay)
	{
	}

	/**
	 * Kept for the callers: the reader always builds a tree.
	 */
	public void setBuildDom(boolean buildDom)
	{
	}

	/**
	 * Kept for the callers: the reader is always lenient.
	 */
	public void setLenient(boolean lenient)
	{
	}

	/**
	 * Parses the XML text; the cursor starts at the root element.
	 */
	public void input(String xml)
	{
		this.document = Jsoup.parse(xml, "", Parser.xmlParser());
		this.current = this.document.children().first();
	}

	/**
	 * Moves the cursor to the element at path; CalDavException when there is none.
	 */
	public void setXPath(String path)
	{
		Element found = find(path);
		if (found == null)
		{
			throw new CalDavException(101, "No element at " + path);
		}
		this.current = found;
	}

	/**
	 * Moves the cursor to the element at path, as setXPath does.
	 */
	public void enter(String path)
	{
		setXPath(path);
	}

	/**
	 * Tells whether an element stands at path.
	 */
	public boolean hasPath(String path)
	{
		return find(path) != null;
	}

	/**
	 * Returns the current element's name as written, prefix included.
	 */
	public String getElementName()
	{
		return this.current.tagName();
	}

	/**
	 * Returns the number of child elements of the current element.
	 */
	public int getChildCount()
	{
		return this.current.childrenSize();
	}

	/**
	 * Returns the current element's text, entities decoded, CDATA included, whitespace kept.
	 */
	public String getElementText()
	{
		return this.current.wholeText();
	}

	/**
	 * Returns the current element's text, as getElementText does.
	 */
	public String getText()
	{
		return getElementText();
	}

	/**
	 * Returns an attribute of the current element, or "" when it has none of that name.
	 */
	public String getAttribute(String name)
	{
		return this.current.attr(name);
	}

	/**
	 * Returns an attribute of the current element; CalDavException when it has none of that name.
	 */
	public String getParam(String name)
	{
		if (!this.current.hasAttr(name))
		{
			throw new CalDavException(102, "No attribute " + name + " on " + getElementName());
		}
		return this.current.attr(name);
	}

	/**
	 * Returns the current element as XML.
	 */
	public String getCurrentXml()
	{
		return this.current.outerHtml();
	}

	private Element find(String path)
	{
		Element root = this.document.children().first();
		if ((root == null) || path.equals("/"))
		{
			return root;
		}
		String[] steps = path.substring(1).split("/");
		return matches(root, steps[0]) ? find(root, steps, 1) : null;
	}

	/**
	 * Returns the first element below element that completes the steps from index on.
	 */
	private Element find(Element element, String[] steps, int index)
	{
		if (index == steps.length)
		{
			return element;
		}
		String step = steps[index];
		if (step.startsWith("["))
		{
			int position = Integer.parseInt(step.substring(1, step.length() - 1));
			return (position >= 1) && (position <= element.childrenSize())
					? find(element.child(position - 1), steps, index + 1) : null;
		}
		for (Element child : element.children())
		{
			Element found = matches(child, step) ? find(child, steps, index + 1) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static boolean matches(Element element, String step)
	{
		String name = element.tagName();
		return name.substring(name.indexOf(':') + 1).equals(step);
	}
}
