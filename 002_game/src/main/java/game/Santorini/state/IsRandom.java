/*
 * Two-valued flag that labels whether a game state needs a random action.
 */
package game.Santorini.state;

public enum IsRandom {
    FALSE, TRUE,
}
