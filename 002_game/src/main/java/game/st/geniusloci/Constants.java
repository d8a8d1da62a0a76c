/*
 * Shared constants: the six direction indices, two tables that step a direction one place
 * clockwise (CW) or counter-clockwise (WS), the index of each of the five gods, their board values
 * starting at GODS_OFFSET, one bit flag per god and the gods' display names.
 */
package game.st.geniusloci;

public final class Constants {
    // main
    static final int NUM_DIRECTIONS = 6, DIRECTION_OFFSET = NUM_DIRECTIONS / 2;

    // adjacency translation tables
    static final int[] CW, WS;

    static {
        // CW: next direction clockwise
        CW = new int[NUM_DIRECTIONS];
        // Each direction maps to the one after it, and the last wraps back to 0, so CW = {1, 2, 3,
        // 4, 5, 0}.
        for (var i = 1; i < NUM_DIRECTIONS; ++i) {
            CW[i - 1] = i;
        }
        CW[NUM_DIRECTIONS - 1] = 0;

        // WS: next direction counter-clockwise
        WS = new int[NUM_DIRECTIONS];
        // WS mirrors CW: WS = {5, 0, 1, 2, 3, 4}, so WS[CW[i]] == i for every i.
        WS[0] = NUM_DIRECTIONS - 1;
        for (var i = 1; i < NUM_DIRECTIONS; ++i) {
            WS[i] = i - 1;
        }
    }

    // Gods
    static final int INDEX_SCYLLA = 0,





            INDEX_CHARYBDIS = INDEX_SCYLLA + 1,
            INDEX_SALTATOR = INDEX_CHARYBDIS + 1,
            INDEX_TRACTOR = INDEX_SALTATOR + 1,
            INDEX_PULSOR = INDEX_TRACTOR + 1;

    // board value of the first god
    static final int GODS_OFFSET = 3;

    // flags
    static final int FLAG_SCYLLA = 1 << INDEX_SCYLLA,
            FLAG_CHARYBDIS = 1 << INDEX_CHARYBDIS,
            FLAG_SALTATOR = 1 << INDEX_SALTATOR,
            FLAG_TRACTOR = 1 << INDEX_TRACTOR,
            FLAG_PULSOR = 1 << INDEX_PULSOR;

    // names
    static final String NAME_SCYLLA = "Scylla", NAME_CHARYBDIS = "Charybdis",
            NAME_SALTATOR = "Saltator",
            NAME_TRACTOR = "Tractor",
            NAME_PULSOR = "Pulsor";

    private Constants() {
        // prevent construction
    }
}
