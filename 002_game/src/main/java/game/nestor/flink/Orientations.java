package game.nestor.flink;

import static game.nestor.flink.FlinkGame.DIM;
import static game.nestor.flink.FlinkGame.DOWN;
import static game.nestor.flink.FlinkGame.E;
import static game.nestor.flink.FlinkGame.N;
import static game.nestor.flink.FlinkGame.S;
import static game.nestor.flink.FlinkGame.UP;
import static game.nestor.flink.FlinkGame.W;

/**
 * The 24 ways to place the five-cube F piece: from the anchor cell, an arm of two cubes (first
 * direction, then a turn), a cube opposite the turn and a cube opposite the first direction.
 * The name gives the first direction and then the turn; eight lie flat and sixteen stand upright.
 */
public enum Orientations {
    N_E(N, E), N_W(N, W), E_N(E, N), E_S(E, S), S_E(S, E), S_W(S, W), W_N(W, N), W_S(W, S),
    E_UP(E, UP), E_DOWN(E, DOWN), W_UP(W, UP), W_DOWN(W, DOWN), UP_E(UP, E), UP_W(UP, W), DOWN_E(DOWN, E), DOWN_W(DOWN, W),
    N_UP(N, UP), N_DOWN(N, DOWN), S_UP(S, UP), S_DOWN(S, DOWN), UP_N(UP, N), UP_S(UP, S), DOWN_N(DOWN, N), DOWN_S(DOWN, S);

    /** Steps from the anchor: [0] then [1] for the arm, [2] and [3] for the single cubes. */
    final int[] directions;
    /** Cell offsets of the four other cubes from the anchor, unchecked for the board edges. */
    final int[] unsafeOffsets;
    /** The anchor goes this far above the lowest empty cell of its column (a level when a cube hangs below it). */
    final int offset;
    final boolean isFlat;

    Orientations(final int first, final int turn) {
        // The arm comes first (first, then turn), followed by the cube opposite the turn and the
        // cube opposite the first direction.
        directions = new int[] { first, turn, opposite(turn), opposite(first) };
        // The arm's far cube is first plus turn from the anchor. Without an edge check, an offset
        // can wrap across a row or level boundary.
        unsafeOffsets = new int[] { step(first), step(first) + step(turn), step(opposite(turn)), step(opposite(first)) };
        // One level is used when the first direction is vertical or the turn is UP; in all these
        // cases one cube lies below the anchor.
        offset = (first == DOWN || first == UP || turn == UP) ? DIM * DIM : 0;
        // Relies on N, E, S and W all being below UP.
        isFlat = first < UP && turn < UP;
    }

    /** The same as FlinkGame.OPP, worked out here so the enum needs no other class's tables. */
    private static int opposite(final int d) {
        // Requires N to W to be 0 to 3 in rotation order, so that +2 mod 4 gives the opposite, and
        // UP and DOWN to swap with each other.
        return d < UP ? (d + 2) % 4 : UP + DOWN - d;
    }

    /** The same as FlinkGame.DOFF. */
    private static int step(final int d) {
        switch (d) {
            // A row is DIM cells and a level is DIM * DIM cells; for example, with DIM 5, UP is
            // 25.
            case N: return DIM;
            case E: return 1;
            case S: return -DIM;
            case W: return -1;
            case UP: return DIM * DIM;
            // Covers DOWN and any other value.
            default: return -DIM * DIM;
        }
    }
}
