package ZenteDor;

/**
 * The base of the attachment types, such as BinaryAttachment.
 */
public abstract class Attachment
{
}
