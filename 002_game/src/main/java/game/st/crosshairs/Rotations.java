package game.st.crosshairs;

/**
 * The turns a plane may make at the end of a move. The hex directions run clockwise (NW, NE, E,
 * SE, SW, W), so twist[d] is the new heading of a plane that was heading in direction d.
 */
public enum Rotations {
    AHEAD(0), LEFT_1(-1), RIGHT_1(1);

    public final int[] twist = new int[6];

    Rotations(int steps) {
        // Adding the length keeps the result non-negative; for LEFT_1, NW (0) turns to W (5).
        for (int d = 0; d < twist.length; d++) twist[d] = (d + steps + twist.length) % twist.length;
    }
}
