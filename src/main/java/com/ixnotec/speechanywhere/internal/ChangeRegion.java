/*
 * Describes one contiguous edit between two strings as a start offset, the length of the replaced
 * span in the old text and the length of its replacement in the new text. ComputeChanges finds it
 * by trimming the common prefix and then the common suffix; a null result means the two strings
 * are identical.
 */
package com.ixnotec.speechanywhere.internal;

public class ChangeRegion
{
    public int  Start;
    public int  LengthBefore;
    public int  LengthAfter;

    public ChangeRegion()
    {
    	// -1 in every field marks a region that has not been computed.
    	Start = -1;
        LengthBefore = -1;
        LengthAfter = -1;
    }

    public ChangeRegion(ChangeRegion other)
    {
        Start = other.Start;
        LengthBefore = other.LengthBefore;
        LengthAfter = other.LengthAfter;
    }

    public static ChangeRegion ComputeChanges(String oldText, String newText)
    {
		// Null inputs are treated as empty strings.
		if (oldText == null) {
			oldText = "";
		}
		if (newText == null) {
			newText = "";
		}
		
    	int Start = 0;
		while (Start < oldText.length() && Start < newText.length() && oldText.charAt(Start) == newText.charAt(Start))
		{
			Start++;
		}

		int LengthBefore; // length of changed region before changes
		int LengthAfter; // length of changed region after changes

		if (Start == oldText.length())
		{
			//no changes
			if (oldText.length() == newText.length()) {
				// Equal strings, including two empty ones, give null rather than a zero-length
				// region.
				return null;
			}
			// The old text is a prefix of the new one, so this is a pure insertion at the end.
			LengthBefore = 0;
			LengthAfter = newText.length() - Start;
		}
		else
		if (Start == newText.length())
		{
			LengthBefore = oldText.length() - Start;
			LengthAfter = 0;
		}
		else
		{
			// Example: old "abcd", new "abXd" gives Start 2; i and j step back once over "d" to 2,
			// so LengthBefore and LengthAfter are both 1.
			int i = oldText.length()-1;
			int j = newText.length()-1;
			// The Start bounds stop the suffix from overlapping the prefix, so neither length goes
			// negative.
			while (Start <= i && Start <= j && oldText.charAt(i) == newText.charAt(j))
			{
				i--;
				j--;
			}
			LengthBefore = i+1 - Start;
			LengthAfter = j+1 - Start;
		}

		ChangeRegion cr = new ChangeRegion();
		cr.Start = Start;
		cr.LengthBefore = LengthBefore;
		cr.LengthAfter = LengthAfter;
		return cr;
    }

	@Override
	public String toString()
	{
		return "ChangeRegion(Start=" + Start + ", LengthBefore=" + LengthBefore + ", LengthAfter=" + LengthAfter + ")";
	}
}
