/*
 * Two-valued flag that labels the add argument of each game state.
 */
package game.Santorini.state;

public enum IsAdd {
    FALSE, TRUE,
}
