/*
 * Two-valued flag that labels the build argument of each game state.
 */
package game.Santorini.state;

public enum IsBuild {
    FALSE, TRUE,
}
