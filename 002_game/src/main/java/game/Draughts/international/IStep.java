/*
 * Holds a non-capturing move between two cells and prints it in numbered-square notation.
 */
package game.Draughts.international;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

public class IStep extends AbstractActionInstance
{
	final int from;
	final int to;

	/**
	 * Serves both a man's one-cell diagonal step and a king's slide along a ray over any number of
	 * empty cells.
	 */
	public IStep(int from, int to)
	{
		this.from = from;
		this.to = to;
	}

	@Override
	public <T extends Domain> int fromCell(T resolver)
	{	return from;
	}

	@Override
	public int toCell(Domain resolver)
	{	return to;
	}

	@Override
	public ActionDisplayType displayType()
	{
		return ActionDisplayType.TRANSLATE;
	}

	public <T extends Domain> String notation(T resolver)
	{
		InternationalDraughtsGame game = (InternationalDraughtsGame)resolver;
		// The two square numbers are joined by a dash, for example 31-26. The resolver must be an
		// InternationalDraughtsGame.
		return new StringBuilder(InternationalDraughtsGame.cellName(game.topology(), from))
		.append("-").append(InternationalDraughtsGame.cellName(game.topology(), to)).toString();
	}

	/**
	 * IDraughtsDrawer matches this value and draws the plain move highlight.
	 */
	public static final int IDX = 105;
	public int idx() { return IDX; }
}
