package ZenteDor;

/**
 * Contact data about a person.
 * 
 */
public class ContactInfo implements Cloneable
{
	private java.lang.String name;
	private java.lang.String email;
	private java.lang.String phone;
	private java.lang.String url;
	private java.lang.String address;
	private java.lang.String note;

	/**
	 * The fields are blanked here and again by reset(). Either way, every field starts as "".
	 */
	public ContactInfo()
	{
		this.name = "";
		this.email = "";
		this.phone = "";
		this.url = "";
		this.address = "";
		this.note = "";
		this.reset();
	}

	/**
	 * Clears all six fields to "", the same state a new ContactInfo has, which isEqual uses in
	 * place of null.
	 */
	public void reset()
	{
		this.name = "";
		this.phone = "";
		this.email = "";
		this.url = "";
		this.address = "";
		this.note = "";
	}

	/**
	 * @param name the person's name.
	 */
	public void setName(java.lang.String name)
	{
		this.name = name;
	}

	/**
	 * @param email the person's e-mail address.
	 */
	public void setEmail(java.lang.String email)
	{
		this.email = email;
	}

	/**
	 * @param phone the person's telephone number.
	 */
	public void setPhone(java.lang.String phone)
	{
		this.phone = phone;
	}

	/**
	 * @param url the person's web page.
	 */
	public void setUrl(java.lang.String url)
	{
		this.url = url;
	}

	/**
	 * @param address the person's postal address.
	 */
	public void setAddress(java.lang.String address)
	{
		this.address = address;
	}

	/**
	 * @param note any notes about the person.
	 */
	public void setNote(java.lang.String note)
	{
		this.note = note;
	}

	/**
	 * @return the person's name.
	 */
	public java.lang.String getName()
	{
		return this.name;
	}

	/**
	 * @return the person's Email address.
	 */
	public java.lang.String getEmail()
	{
		return this.email;
	}

	/**
	 * @return the person's phone number.
	 */
	public java.lang.String getPhone()
	{
		return this.phone;
	}

	/**
	 * @return the person's URL.
	 */
	public java.lang.String getUrl()
	{
		return this.url;
	}

	/**
	 * @return the person's Address.
	 */
	public java.lang.String getAddress()
	{
		return this.address;
	}

	/**
	 * @return notes about the person.
	 */
	public java.lang.String getNote()
	{
		return this.note;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Creates an instance of ContactInfo, and copies property values from a matching object. 
	 * @param source the object to copy.
	 * @return the new copy, or null if source is null.
	 * 
	 */
	public static ContactInfo copyOf(Object source)
	{
		// A null source gives null, and a source that is not a ContactInfo gives a blank one. The
		// copy shares the source's String values.
		if (source == null)
		{
			return null;
		}
		ContactInfo result = new ContactInfo();
		if (source instanceof ContactInfo)
		{
			result.name = ((ContactInfo) source).name;
			result.email = ((ContactInfo) source).email;
			result.phone = ((ContactInfo) source).phone;
			result.url = ((ContactInfo) source).url;
			result.address = ((ContactInfo) source).address;
			result.note = ((ContactInfo) source).note;			
		}
		return result;
	}

	/**
	 * Checks whether two ContactInfo objects have identical content.
	 * @param first the first object to compare
	 * @param second the second object to compare.
	 * @return true if both objects have the same property values, or both are null.
	 * 
	 */
	public static boolean isEqual(Object first, Object second)
	{
		// Null arguments count as a blank ContactInfo, so isEqual(null, new ContactInfo()) is
		// true. The fields of a non-null argument must not be null, since equals is called on
		// them. A non-ContactInfo argument throws ClassCastException.
		ContactInfo a = null;
		ContactInfo b = null;
		if (first == null)
		{
			a = new ContactInfo();
		}
		else
		{
			a = (ContactInfo) first;
		}
		if (second == null)
		{
			b = new ContactInfo();
		}
		else
		{
			b = (ContactInfo) second;
		}
		return (a.name.equals(b.name) && a.email.equals(b.email) && a.phone.equals(b.phone) && a.url.equals(b.url) && a.address.equals(b.address) && a.note.equals(b.note));
	}

}
