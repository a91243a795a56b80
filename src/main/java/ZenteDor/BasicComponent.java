/*
 * Adds nothing to CalDavClient; the constructor forwards both arguments unchanged.
 */
package ZenteDor;

public class BasicComponent extends CalDavClient
{
	public BasicComponent(Object eventTarget, Object eventRelay)
	{
		super(eventTarget, eventRelay);
	}
}
