/*
 * Holds two strings, with static helpers that copy and compare pairs by value. There are no
 * setters, so the fields change only through the constructors or copyOf.
 */
package ZenteDor;

/**
 * Holds a pair of strings.
 * 
 */
public class StringPair implements Cloneable
{
	private java.lang.String first;
	private java.lang.String second;
	public StringPair()
	{
		this("", "");
	}
	public StringPair(java.lang.String first, java.lang.String second)
	{
		this.first = first;
		this.second = second;
	}
	public java.lang.String getFirst()
	{
		return this.first;
	}
	public java.lang.String getSecond()
	{
		return this.second;
	}
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	/**
	 * A non-null source that is not a StringPair yields an empty pair rather than null.
	 */
	public static StringPair copyOf(Object source)
	{
		if (source == null)
		{
			return null;
		}
		StringPair result = new StringPair();
		if (source instanceof StringPair)
		{
			result.first = ((StringPair) source).first;
			result.second = ((StringPair) source).second;
		}
		return result;
	}
	/**
	 * A null argument counts as a pair of empty strings, so null equals new StringPair(); non-null
	 * arguments that are not StringPairs make the cast throw ClassCastException.
	 */
	public static boolean isEqual(Object left, Object right)
	{
		StringPair a = null;
		StringPair b = null;
		if (left == null)
		{
			a = new StringPair();
		}
		else
		{
			a = (StringPair) left;
		}
		if (right == null)
		{
			b = new StringPair();
		}
		else
		{
			b = (StringPair) right;
		}
		return (a.first.equals(b.first) && a.second.equals(b.second));
	}
}
