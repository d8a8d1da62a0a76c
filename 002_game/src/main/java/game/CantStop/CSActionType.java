/*
 * Names three action kinds: throwing dice, choosing roll or pass, applying a roll.
 */
package game.CantStop;

public enum CSActionType {
	THROW_DICE,
	CHOOSE_ROLL_OR_PASS,
	APPLY_ROLL,
}
