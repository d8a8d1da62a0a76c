/*
 * Two-valued flag that labels the move argument of each game state.
 */
package game.Santorini.state;

public enum IsMove {
    FALSE, TRUE,
}
