/*
 * Maps a pair of player colours to a combined index and that index to a cell of a small grid, for
 * games with two to six colours. index turns an ordered pair into a number from 1 up by scanning
 * the pair table for the colour count, and gives 0 for a colour paired with itself.
 * gridPosForColourCombination orders the pair before the lookup, and coloursForIndex reads the
 * same table backwards.
 */
package game.st.cheaoss;

import java.awt.Color;

/**
 * Player colours. A pair of colours maps to a combined index (0 for a single colour)
 * and to a position in a grid whose size depends on the number of colours in the game.
 * <code>countForColours(nColours)</code> gives the number of such indices.
 */
public enum Colours {
    Green(0,Color.GREEN,Color.BLACK),
    Red(1,Color.RED,Color.BLACK),
    Blue(2,Color.BLUE,Color.BLACK),
    Yellow(3,Color.YELLOW,Color.BLACK),
    Magenta(4,Color.MAGENTA,Color.BLACK),
    Cyan(5,Color.CYAN,Color.BLACK);
    
    public final Color baseColour;
    public final Color penColour;
    /**
     * Matches the declaration position, which ordinalToColour and the pair tables rely on.
     */
    public final int index;
    
    /**
     * One row per colour count, with rows 0 and 1 null; entry k is the {x,y} cell for combined
     * index k, so a row holds countForColours(count) entries, 7 for four colours.
     */
    private static final int [][][] GRID_LOOKUP = new int[][][] {
        null,
        null,
        {{0,1},{0,0}},
        {{1,1},{0,0},{0,1},{1,0}},
        {{1,2},{0,0},{1,0},{2,0},{0,1},{1,1},{2,1}},
        {{3,2},{0,0},{1,0},{2,0},{3,0},{0,1},{1,1},{2,1},{3,1},{0,2},{1,2}},
        {{3,3},{0,0},{1,0},{2,0},{3,0},{0,1},{1,1},{2,1},{3,1},{0,2},{1,2},{2,2},
         {3,2},{0,3},{1,3},{2,3}},
            
    };

    /**
     * Pairs with the smaller colour first; a pair's position plus one is its combined index.
     */
    private static final int [][][] INDEX_LOOKUP = new int[][][] {
        null,
        null,
        {{0,1}},
        {{0,1},{0,2},{1,2}},
        {{0,1},{0,2},{0,3},{1,2},{1,3},{2,3}},
        {{0,1},{0,2},{0,3},{0,4},{1,2},{1,3},{1,4},{2,3},{2,4},{3,4}},
        {{0,1},{0,2},{0,3},{0,4},{0,5},{1,2},{1,3},{1,4},{1,5},{2,3},{2,4},{2,5},{3,4},{3,5},{4,5}},
            
    };

    
    Colours(int index,Color baseColour,Color penColour) {
        this.baseColour = baseColour;
        this.penColour = penColour;
        this.index = index;
    }

    public static int[] gridForColourCount(int count) {
        switch (count) {
            case 2: return new int[] {1,2};
            case 3: return new int[] {2,2};
            case 4: return new int[] {3,3};
            case 5: return new int[] {4,3};
            case 6: return new int[] {4,4};
            default: throw new UnsupportedOperationException("Only boards with 2-6 colours are supported. Sorry.");
        }
    }

    public static int[] gridPosForColourCombination(int count, Colours c1, Colours c2) {
        return gridPosForColourCombination(count, c1.index, c2.index);
    }
    public static int[] gridPosForColourCombination(int count, int c1, int c2) {
        int idx = index(count,Math.min(c1,c2),Math.max(c1,c2));
        System.out.println("index("+count+","+c1+","+c2+"="+idx);
        return GRID_LOOKUP[count][idx];
    }
    /**
     * Expects min not above max. For four colours, Red and Blue give {1,2}, fourth in the row, so
     * 4 is returned and GRID_LOOKUP[4][4] is {0,1}; an absent pair gives -1.
     */
    public static int index(int count, int min, int max) {
        if(min == max) return 0;

        int index = 1;
        for(int[] pairs:INDEX_LOOKUP[count]) {
            if(pairs[0] == min && pairs[1] == max) return index;
            ++index;
        }
        return -1;
    }
    /**
     * Index 0 means a single colour and gives null; otherwise the pair is at index-1, so index 4
     * with four colours gives Red and Blue.
     */
    public static Colours[] coloursForIndex(int count, int index) {
        if(index==0) return null;
        Colours []result = new Colours[2];
        int [] ids = INDEX_LOOKUP[count][index-1];
        result[0] = ordinalToColour(ids[0]);
        result[1] = ordinalToColour(ids[1]);
        
        return result;
    }
    
    
    private static Colours ordinalToColour(int i) {
        switch(i) {
        case 0 : return Green;
        case 1 : return Red;
        case 2 : return Blue;
        case 3 : return Yellow;
        case 4 : return Magenta;
        case 5 : return Cyan;
        default: return null;
            
        }
    }

    
    /**
     * One single-colour index plus one per unordered pair: six colours give 1+15 = 16.
     */
    public static int countForColours(int nColours) {
        return 1+(nColours*(nColours-1))/2;
    }
}
