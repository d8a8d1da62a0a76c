/*
 * A ball move by one of the mover's pieces; kidx indexes KfGame.occupied as generated, and the
 * notation prefixes the kicker's cell to the translation.
 */
package game.st.frogball;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;

public class Kick extends Translate {
	final int kidx;
	public final static int IDX = 101;

	public Kick(final long relhash, final int from, final int to, final int kicker) {
		super(relhash, from, to);
		kidx = kicker;
	}
	
	@Override
	public String notation(final Domain resolver) {
		final KfGame game = (KfGame) resolver;
		return game.topology().cellToDescription(game.occupied[kidx]) + " kicks " + super.notation(resolver);	
	}

	@Override
	public int idx() { return IDX; }
}
