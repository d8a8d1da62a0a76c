/*
 * A fusion move from one cell to another. The constructor's last argument is stored as photons.
 * Its notation adds "Fusion" in front, and its priority sits below the high base by that count.
 */
package game.BigBang;

import static game.BigBang.Constants.BB_PRIORITY_HIGH;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;

/**
 * Represents a particle fusion action.
 */
public class FusionAction extends Translate
{
	final int photons;

	public FusionAction(final long relhash, final int from, final int to, final int protons)
	{
		super(relhash, from, to);
		photons = protons;
	}

	@Override
	public String notation(final Domain resolver)
	{
		return "Fusion " + super.notation(resolver);
	}

	@Override
	public int priority()
	{
		// With photons 2 this gives -1000 - 2 = -1002.
		return BB_PRIORITY_HIGH - photons;
	}
}
