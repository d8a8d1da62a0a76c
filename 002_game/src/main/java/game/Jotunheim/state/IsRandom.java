/*
 * Labels the random flag in JotunheimState constants; only TRUE counts as set.
 */
package game.Jotunheim.state;

public enum IsRandom {
	FALSE, TRUE;
}
