package ZenteDor;

/**
 * The expected length of one body transfer, so that the bytes so far can be given as a percent.
 */
public class TransferProgress
{
	private long expectedLength = 0;

	/**
	 * Sets the length the body is expected to have; 0 or less when it is unknown.
	 */
	public void setExpectedLength(long length)
	{
		this.expectedLength = length;
	}

	/**
	 * Returns bytesSoFar as a percent of the expected length, 0 when the length is unknown.
	 */
	public int percentDone(long bytesSoFar)
	{
		if (this.expectedLength <= 0)
		{
			return 0;
		}
		return (int) Math.min(100, (bytesSoFar * 100) / this.expectedLength);
	}
}
