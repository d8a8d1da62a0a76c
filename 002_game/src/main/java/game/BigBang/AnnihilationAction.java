/*
 * A move from one cell to another that also carries a photon count. Its notation adds "Annihilate"
 * in front of the base move text, and its priority falls below the low base by that count.
 */
package game.BigBang;

import static game.BigBang.Constants.BB_PRIORITY_LOW;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;

/**
 * Represents a particle-antiparticle annihilation.
 */
public class AnnihilationAction extends Translate
{
	final int photons;

	public AnnihilationAction(final long relhash, final int from, final int to, final int photons)
	{
		super(relhash, from, to);

		this.photons = photons;
	}

	@Override
	public String notation(final Domain resolver)
	{
		return "Annihilate " + super.notation(resolver);
	}

	@Override
	public int priority()
	{
		// Each photon lowers the value by one, so 4 photons give 1000 - 4 = 996.
		return BB_PRIORITY_LOW - photons;
	}
}
