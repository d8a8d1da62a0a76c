/*
 * Lists Go handicap stone points by board size and stone count. Of the 20 size slots, only 3, 5,
 * 7, 9, 11, 13, 15 and 19 are filled, and the others stay null. Within a size, entry n holds
 * exactly n points for n of 2 or more, while entries 0 and 1 are empty. Callers must check that
 * the size entry is non-null and that the count fits its length.
 */
package game.go;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class GoConstants {
    public final static String[][][] HANDICAPS = new String[20][][];

    static {
        // A 3 board has only the empty entries for zero and one stone, so any larger count is out
        // of bounds.
        HANDICAPS[3] = new String[][]{
                new String[]{},
                new String[]{},
        };

        // On 5 the points sit on the second line, b2 and d4 being opposite corners, and at most
        // four stones are listed.
        HANDICAPS[5] = new String[][]{
                new String[]{},
                new String[]{},
                new String[]{"b2", "d4"},
                new String[]{"b2", "d2", "d4"},
                new String[]{"b2", "b4", "d2", "d4"},
        };

        // Five stones add the centre point d4 to the four corners; both 7 and 9 stop at five.
        HANDICAPS[7] = new String[][]{
                new String[]{},
                new String[]{},
                new String[]{"b2", "f6"},
                new String[]{"b2", "f2", "f6"},
                new String[]{"b2", "b6", "f2", "f6"},
                new String[]{"b2", "b6", "f2", "f6", "d4"},
        };

        HANDICAPS[9] = new String[][]{
                new String[]{},
                new String[]{},
                new String[]{"c3", "g7"},
                new String[]{"c3", "g3", "g7"},
                new String[]{"c3", "g3", "c7", "g7"},
                new String[]{"c3", "g3", "c7", "g7", "e5"},
        };

        // From 11 up the order is fixed: two opposite corners, a third corner, all four corners,
        // then the centre. Six stones add midpoints on two sides without the centre, seven adds
        // the centre back, eight uses all midpoints without it, and nine uses every point.
        HANDICAPS[11] = new String[][]{
                new String[]{},
                new String[]{},
                new String[]{"c3", "i9"},
                new String[]{"c3", "i3", "i9"},
                new String[]{"c3", "i3", "c9", "i9"},
                new String[]{"c3", "i3", "c9", "i9", "f6"},
                new String[]{"c3", "c6", "c9", "i3", "i6", "i9"},
                new String[]{"c3", "c6", "c9", "f6", "i3", "i6", "i9"},
                new String[]{"c3", "c6", "c9", "f3", "f9", "i3", "i6", "i9"},
                new String[]{"c3", "c6", "c9", "f3", "f6", "f9", "i3", "i6", "i9"},
        };

        // On 13 the corners are on the third line, c3 to k10, with g7 as the centre.
        HANDICAPS[13] = new String[][]{
                new String[]{},
                new String[]{},
                new String[]{"c3", "k10"},
                new String[]{"c3", "k3", "k10"},
                new String[]{"c3", "k3", "c10", "k10"},
                new String[]{"c3", "k3", "c10", "k10", "g7"},
                new String[]{"c3", "c7", "c10", "k3", "k7", "k10"},
                new String[]{"c3", "c7", "c10", "g7", "k3", "k7", "k10"},
                new String[]{"c3", "c7", "c10", "g3", "g10", "k3", "k7", "k10"},
                new String[]{"c3", "c7", "c10", "g3", "g7", "g10", "k3", "k7", "k10"},
        };

        // On 15 the corners move to the fourth line, d4 to l12, with h8 as the centre.
        HANDICAPS[15] = new String[][]{
                new String[]{},
                new String[]{},
                new String[]{"d4", "l12"},
                new String[]{"d4", "l4", "l12"},
                new String[]{"d4", "l4", "d12", "l12"},
                new String[]{"d4", "l4", "d12", "l12", "h8"},
                new String[]{"d4", "d8", "d12", "l4", "l8", "l12"},
                new String[]{"d4", "d8", "d12", "h8", "l4", "l8", "l12"},
                new String[]{"d4", "d8", "d12", "h4", "h12", "l4", "l8", "l12"},
                new String[]{"d4", "d8", "d12", "h4", "h8", "h12", "l4", "l8", "l12"},
        };

        // Points are column letter plus row number; the column letters keep i, so j is the tenth
        // column here and the centre of a 19 board.
        HANDICAPS[19] = new String[][]{
                new String[]{},
                new String[]{},
                new String[]{"d4", "p16"},
                new String[]{"d4", "p4", "p16"},
                new String[]{"d4", "p4", "d16", "p16"},
                new String[]{"d4", "p4", "d16", "p16", "j10"},
                new String[]{"d4", "d10", "d16", "p4", "p10", "p16"},
                new String[]{"d4", "d10", "d16", "j10", "p4", "p10", "p16"},
                new String[]{"d4", "d10", "d16", "j4", "j16", "p4", "p10", "p16"},
                new String[]{"d4", "d10", "d16", "j4", "j10", "j16", "p4", "p10", "p16"},
        };
    }
}
