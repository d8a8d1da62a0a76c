/*
 * Holds one allowed use of a roll: its id, whether the first pair, the last pair or both apply,
 * and the dice.
 */
package game.CantStop;

public class LegalPermutation {
	static final int
			FIRST = 1,
			LAST = 2,
			ALL = 3;
	final int permId;
	final int type;
	final int[] dice;

	public LegalPermutation(int permId, int type, int[] dice) {
		this.permId = permId;
		this.type = type;
		this.dice = dice;
	}
}
