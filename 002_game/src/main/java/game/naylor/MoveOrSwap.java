/*
 * A Translate that also stores the source layer; its notation is that layer's name from
 * Fibonacci.LAYER_NAMES, a space, then the inherited notation.
 */
package game.naylor;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class MoveOrSwap extends Translate {
	final int fromLayer;
	public MoveOrSwap(final int fromLayer, final int from, final int to) {
		super(from, to);
		this.fromLayer = fromLayer;
	}
	
	@Override
	public String notation(final Domain resolver) {
		return new StringBuilder(Fibonacci.LAYER_NAMES[fromLayer]).append(" ").append(super.notation(resolver)).toString();
	}
}
