/*
 * Maps integer colour codes to a short label and a display colour; lookup turns a code back into
 * its constant.
 */
package game.asmv;

import java.awt.Color;

/** Chip colours. */
public enum Colours
{
	NULL("x",-2, Color.GRAY),
	DEAD("x",-1, Color.DARK_GRAY),
	RED("R",   1, Color.RED),
	YELLOW("Y",2, Color.YELLOW),
	BLUE("B",  3, Color.BLUE);

	final String shortName;
	final int index;
	final Color rgb;

	Colours(final String _shortName, final int _index, final Color _rgb)
	{
		this.shortName = _shortName;
		this.index = _index;
		this.rgb = _rgb;
	}

	/**
	 * @param p item index
	 * @return chip colour
	 */
	public static Colours lookup(final int p)
	{
		switch(p)
		{
			case -1: return DEAD;
			case 1 : return RED;
			case 2 : return YELLOW;
			case 3 : return BLUE;
		}
		// Any code without a case, such as 0 or -2, falls back to NULL.
		return NULL;
	}
}
