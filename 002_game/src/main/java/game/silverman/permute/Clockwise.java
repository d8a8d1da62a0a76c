/*
 * A clockwise rotation between two cells, whose move text is the parent translation's notation
 * with "Clockwise" in front.
 */
package game.silverman.permute;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class Clockwise extends Translate
{
	public Clockwise(int from,int to)
		{
		super(from,to);
		}

	@Override
	public String notation(Domain context)
		{
		return "Clockwise "+super.notation(context);
		}
}
