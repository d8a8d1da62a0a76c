/*
 * Enumerates the three ways a tie can resolve for the moving player.
 */
package game.Shibumi;

public enum TieResolution {
    MOVER_WINS,
    MOVER_LOSES,
    DRAW
}
