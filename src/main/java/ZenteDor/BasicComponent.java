package ZenteDor;

public class BasicComponent extends CalDavClient
{
	/**
	 * Passes both arguments unchanged to the CalDavClient constructor.
	 */
	public BasicComponent(Object activity, Object context)
	{
		super(activity, context);
	}
}
