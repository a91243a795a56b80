/*
 * Holds three strings that can be read, replaced and copied, with static helpers that copy and
 * compare triples field by field. The shorter constructors chain to the three-argument one and
 * fill missing fields with empty strings.
 */
package ZenteDor;

/**
 * Holds three strings. The third one is blank unless it is given.
 * 
 */
public class StringTriple implements Cloneable
{
	private java.lang.String first;
	private java.lang.String second;
	private java.lang.String third;
	/**
	 * Chains through the two-argument constructor, giving three empty strings.
	 */
	public StringTriple()
	{
		this("", "");
	}
	public StringTriple(java.lang.String first, java.lang.String second)
	{
		this(first, second, "");
	}
	public StringTriple(java.lang.String first, java.lang.String second, java.lang.String third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}
	public java.lang.String getFirst()
	{
		return this.first;
	}
	public java.lang.String getSecond()
	{
		return this.second;
	}
	public java.lang.String getThird()
	{
		return this.third;
	}
	public void setFirst(java.lang.String first) throws CalDavException
	{
		this.first = first;
	}
	public void setSecond(java.lang.String second) throws CalDavException
	{
		this.second = second;
	}
	public void setThird(java.lang.String third) throws CalDavException
	{
		this.third = third;
	}
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	/**
	 * Returns null only for a null source; any other non-StringTriple source yields an all-empty
	 * triple.
	 */
	public static StringTriple copyOf(Object source)
	{
		if (source == null)
		{
			return null;
		}
		StringTriple result = new StringTriple();
		if (source instanceof StringTriple)
		{
			result.first = ((StringTriple) source).first;
			result.second = ((StringTriple) source).second;
			result.third = ((StringTriple) source).third;			
		}
		return result;
	}
	/**
	 * Compares all three fields. A null argument stands for an all-empty triple, so isEqual(null,
	 * new StringTriple("", "")) is true. Non-null arguments that are not StringTriples make the
	 * cast throw ClassCastException.
	 */
	public static boolean isEqual(Object left, Object right)
	{
		StringTriple a = null;
		StringTriple b = null;
		if (left == null)
		{
			a = new StringTriple();
		}
		else
		{
			a = (StringTriple) left;
		}
		if (right == null)
		{
			b = new StringTriple();
		}
		else
		{
			b = (StringTriple) right;
		}
		return (a.first.equals(b.first) && a.second.equals(b.second) && a.third.equals(b.third));
	}
}
