package ZenteDor;

import java.util.Vector;

/**
 * Splits CRLF text into ContentLines and finds a line by its name.
 */
public final class LineParser
{
	private LineParser()
	{
	}

	/**
	 * Adds one ContentLine to lines for each line of text. A CRLF followed by a space or a tab
	 * continues the line, and the fold stays in the value. The name ends at the first ':' outside
	 * double quotes; empty lines are skipped.
	 */
	public static void parseLines(Vector lines, String text)
	{
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf("\r\n", start);
			while ((end != -1) && (end + 2 < text.length())
					&& ((text.charAt(end + 2) == ' ') || (text.charAt(end + 2) == '\t')))
			{
				end = text.indexOf("\r\n", end + 2);
			}
			if (end == -1)
			{
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 2;
			if (line.length() == 0)
			{
				continue;
			}

			boolean quoted = false;
			int colon = -1;
			for (int i = 0; (i < line.length()) && (colon == -1); ++i)
			{
				if (line.charAt(i) == '"')
				{
					quoted = !quoted;
				}
				else if ((line.charAt(i) == ':') && !quoted)
				{
					colon = i;
				}
			}
			lines.addElement((colon == -1) ? new ContentLine(line, "")
					: new ContentLine(line.substring(0, colon), line.substring(colon + 1)));
		}
	}

	/**
	 * Returns the first line of this name, ignoring case, or null when there is none.
	 */
	public static ContentLine findHeader(Vector headers, String name)
	{
		for (int i = 0; i < headers.size(); ++i)
		{
			ContentLine line = (ContentLine) headers.elementAt(i);
			if (line.hasName(name))
			{
				return line;
			}
		}
		return null;
	}
}
