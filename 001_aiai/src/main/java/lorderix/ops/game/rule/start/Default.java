package lorderix.ops.game.rule.start;

import lorderix.ops.game.rule.BaseRule;

/**
 * Default start rule: the game starts from the board and pieces that the world section of the
 * MGL builds, with nothing more set up.
 */
public class Default extends BaseRule
{
	/**
	 * The null result carries nothing; the game stays as built.
	 */
	@Override
	public Object act(Object... args)
	{
		// nothing to add to the position the world section built
		return null;
	}
}
