/*
 * Records one move as its source and destination cells plus the direction index and step count
 * that Shobu uses to match and replay it.
 */
package game.shobu;

import aiai.core.action.hashless.Translate;

public class STranslate extends Translate
{
	final int direction;
	final int distance;
	
	public STranslate(int from, int to, int direction, int distance)
	{
		super(from,to);
		this.direction = direction;
		this.distance = distance;
	}

}
