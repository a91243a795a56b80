package ZenteDor;

/**
 * An attachment that carries its content as bytes, with a name and an inline flag.
 * 
 */
public class BinaryAttachment extends Attachment implements Cloneable
{
/**
 * Create an attachment with a name, its content and the inline flag.
 * @param name the name of the attachment.
 * @param content the data of the attachment.
 * @param inline whether the attachment data is stored inline.
*/
	public BinaryAttachment(java.lang.String name, byte [] content, boolean inline)
	{
		// The constructor keeps the caller's array, unlike setData, which stores a copy. getData
		// returns the stored array itself.
		this.name = name;
		this.data = content;
		this.inline = inline;
	}

	/**
	 * These initializers run before the constructor body, so the constructor arguments always
	 * replace them, null included.
	 */
	private java.lang.String name = "";
	private byte[] data = new byte[0];
	private boolean inline = false;

	/**
	 * @return the name of the attached file.
	 */
	public java.lang.String getName()
	{
		return this.name;
	}

	/**
	 * @return the data to the attached file.
	 */
	public byte[] getData()
	{
		return this.data; 
	}

	/**
	 * @return the inline value indicating whether to store data inline.
	 */
	public boolean getInline()
	{
		return this.inline;
	}

	/**
	 * Sets the data for a binary attachment; the bytes are copied.
	 * @param data the binary data.
	 */
	public void setData(byte [] data)
	{
		this.data = StringUtil.copyBytes(data); 
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
