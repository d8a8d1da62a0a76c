/*
 * Holds fixed starting boards as flat int arrays and hands one out by name. Each cell is 0 for
 * empty, -1 for a blocked square, or a unit code made by adding an offset of 0 to 5 to a base of
 * 128 or 256. The offsets follow the declaration order of Units, from CommandTank to HeavyMortar.
 * Units built on 128 sit in the first rows and units built on 256 sit in the last rows.
 */
package game.lazovic.tankchess;

public final class Layouts
{
    /**
     * Every name is three characters wide, so each line of a table lines up as one board row.
     */
    private static final int P1 = 128, P2 = 256, ___ = 0, XXX = -1;
    /**
     * Upper-case names are 128 plus an offset and lower-case names are 256 plus the same offset;
     * for example MT_ is 130 and mt_ is 258.
     */
    private static final int CLT = P1+0, LT_ = P1+1, MT_ = P1+2, HT_ = P1+3, TD_ = P1+4, HM_ = P1+5;
    private static final int clt = P2+0, lt_ = P2+1, mt_ = P2+2, ht_ = P2+3, td_ = P2+4, hm_ = P2+5;
    /**
     * Sixteen values per line over sixteen lines, 256 cells in all, so row r and column c sit at
     * r*16+c. CLT, in the first line at column 7, is index 7, and clt, in the last line at column
     * 8, is 15*16+8 = 248.
     */
    private static final int DEFAULT_SMALL[] = {
            ___, ___, HT_, ___, ___, MT_, ___, CLT, ___, MT_, ___, ___, HT_, ___, ___, ___,
            ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, XXX, ___, ___, XXX, ___,
            ___, ___, LT_, XXX, XXX, LT_, ___, MT_, ___, LT_, XXX, XXX, LT_, ___, XXX, ___,
            ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, ___, ___, XXX, ___,
            ___, ___, ___, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, ___, ___, ___,
            ___, XXX, XXX, ___, ___, XXX, XXX, XXX, XXX, XXX, ___, ___, ___, ___, ___, ___,
            ___, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, XXX, ___, ___,
            ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, XXX, XXX, ___, ___,
            ___, ___, XXX, XXX, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___,
            ___, ___, XXX, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, ___,
            ___, ___, ___, ___, ___, ___, XXX, XXX, XXX, XXX, XXX, ___, ___, XXX, XXX, ___,
            ___, ___, ___, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, ___, ___, ___,
            ___, XXX, ___, ___, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___,
            ___, XXX, ___, lt_, XXX, XXX, lt_, ___, mt_, ___, lt_, XXX, XXX, lt_, ___, ___,
            ___, XXX, ___, ___, XXX, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___,
            ___, ___, ___, ht_, ___, ___, mt_, ___, clt, ___, mt_, ___, ___, ht_, ___, ___
    };
    /**
     * Twenty values per line over twenty lines, 400 cells in all, and the only layout here with TD
     * and HM units. CLT is index 10 and clt is 19*20+9 = 389.
     */
    private static final int DEFAULT_LARGE[] = {
            ___, ___, TD_, ___, HT_, ___, XXX, ___, HM_, ___, CLT, ___, HM_, ___, ___, HT_, ___, TD_, ___, ___,
            ___, ___, ___, XXX, ___, ___, XXX, ___, ___, ___, ___, ___, ___, ___, XXX, ___, ___, ___, ___, ___,
            ___, ___, LT_, XXX, MT_, ___, ___, ___, LT_, ___, MT_, ___, LT_, ___, XXX, MT_, ___, LT_, ___, ___,
            ___, ___, ___, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___,
            ___, ___, ___, ___, ___, ___, ___, XXX, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, XXX, ___,
            ___, ___, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, XXX, XXX, XXX, ___, ___, XXX, XXX, ___,
            ___, XXX, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___,
            ___, XXX, XXX, ___, ___, ___, ___, ___, XXX, XXX, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___,
            ___, XXX, ___, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, ___, ___, XXX, ___, ___, ___, ___,
            ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, XXX, ___, ___, ___,
            ___, ___, ___, XXX, XXX, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___,
            ___, ___, ___, ___, XXX, ___, ___, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, ___, XXX, ___,
            ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, XXX, XXX, ___, ___, ___, ___, ___, XXX, XXX, ___,
            ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, XXX, ___,
            ___, XXX, XXX, ___, ___, XXX, XXX, XXX, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, ___, ___,
            ___, XXX, ___, ___, ___, ___, XXX, XXX, ___, ___, ___, ___, XXX, ___, ___, ___, ___, ___, ___, ___,
            ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, ___, XXX, ___, ___, ___,
            ___, ___, lt_, ___, mt_, XXX, ___, lt_, ___, mt_, ___, lt_, ___, ___, ___, mt_, XXX, lt_, ___, ___,
            ___, ___, ___, ___, ___, XXX, ___, ___, ___, ___, ___, ___, ___, XXX, ___, ___, XXX, ___, ___, ___,
            ___, ___, td_, ___, ht_, ___, ___, hm_, ___, clt, ___, hm_, ___, XXX, ___, ht_, ___, td_, ___, ___
    };

    /**
     * These zero-filled arrays are sized like the two layouts, 16 by 16 and 20 by 20, so every
     * cell is empty.
     */
    private static final int EMPTY_SMALL[] = new int[256];
    private static final int EMPTY_LARGE[] = new int[400];

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * the layout for every later call. Any name other than the two listed, such as
     * "Basic(Medium)", falls back to the small layout. A null name makes the String switch throw
     * NullPointerException.
     */
    public static final int[] getGrid(String gridName)
    {
        switch(gridName)
        {
            case "Basic(Small)": return DEFAULT_SMALL;
            case "Basic(Large)": return DEFAULT_LARGE;
            default: return DEFAULT_SMALL;
        }
    }
}
