/*
 * An Option whose choice is an animal number; applying it removes every animal of that kind.
 */
package game.fikes.mammalath;

import aiai.core.action.hashless.Option;

public class FlipAll extends Option {

	public FlipAll(int choice, String notation) {
		super(choice, notation);
	}

}
