/*
 * Describes a board of alternating rows addressed by (col, row): even rows hold heptagons, odd
 * rows pentagons. nextGridPos finds the neighbour of a cell in one of eight directions from its
 * parity alone, returning null where that shape has no such side. setAdjacencies turns those
 * results into the cell-by-direction table, with -1 for a missing or off-board neighbour. The
 * static shape tests are shared with the board skin and the game rules.
 */
package game.kane_kr.evl;

import aiai.core.world.topology.Direction;

import world.topology.BaseTopology;

public class EvlTopology extends BaseTopology
{
    public EvlTopology()
    {
        /* Working in (col, row) axial coordinates.  
         * 
         * Every second row holds heptagon cells; the rows between hold pentagons.
         * 
         */
        directions = new Direction[]
        {
            // name, X offset, Y offset
            new Direction("NW", -1,  1),        //  NW 
            new Direction("N",   0,  2),         //  N
            new Direction("NE",  1,  1),        //  NE
            new Direction("E",   1, 0),         //  E
            new Direction("SE", 1, -1),        //  SE 
            new Direction("S",   0, -2),         //  S
            new Direction("SW", -1, -1),        //  SW 
            new Direction("W",  -1, 0)          //  W
        };
    }


    protected void setNamedDirections()
    {
    }


    // Only a single large region, so no regions defined
    protected void setRegions()
    {

    }


    protected void setAdjacencies() 
    {
        // Every (col, row) in the rectangle from dimensions gets one entry per direction, in the
        // order of the index constants below.
        adjacencies = new int[cellCount][numDirections()];
        int   ROWS = dimensions[1];
        int   COLS = dimensions[0];
        
        for (int row = 0; row < ROWS; row++)
        {
            for (int col = 0; col < COLS; col++)
            {
                int  cellId = calcCellId(col, row);
                for (int dirn = 0; dirn < numDirections(); dirn++)
                    adjacencies[cellId][dirn] = offOrCell( nextGridPos(new int[]{ col, row, }, dirn) );
            }    
        }
    }

    
    /**
     * A null from nextGridPos and coordinates outside the board both become -1, the value callers
     * test for.
     */
    private final int offOrCell(int ... coords)
    {
        if (coords == null)
            return -1;
            
        return (onBoard(coords) ? calcCellId(coords) : -1);
    }


    public static int[]  nextGridPos(int[] coords, int dirn)
    {
        int  col = coords[0];
        int  row = coords[1];
        
        // is this a heptagon or pentagon ?
        boolean  isHeptagon = isHeptagon(col, row);
        boolean  isLow = isLow(col, row);
        boolean  isRight = ! isLeft(col, row);

        // Each heptagon reaches the pentagon rows above and below through its four diagonals and
        // has one vertical neighbour two rows away: N when not low, S when low. For example (0,2)
        // is not low and links N to (0,4), which is low and links S back.
        if (isHeptagon)
        {
            switch (dirn)
            {
                case NE:    return new int[]{ col,   row+1 };      
                case SE:    return new int[]{ col,   row-1 }; 
                case SW:    return new int[]{ col-1, row-1 };
                case NW:    return new int[]{ col-1, row+1};           
                case W:     return new int[]{ col-1, row};    
                case E:     return new int[]{ col+1, row};    
                case N:     return (isLow ? null : new int[]{ col, row+2 });
                case S:     return (isLow ? new int[]{ col, row-2} : null );   
            }   
        }
        else
        {
            // Pentagons
            switch (dirn)
            {
                // no N or S neighbours
                case N:     return null;      
                // Pentagon diagonals mirror heptagon ones, e.g. NE from (c,r) reaches (c+1,r+1),
                // whose SW returns to (c,r). Pentagons pair sideways: a left one links E and a
                // right one W, so in row 1 (1,1) and (2,1) join, while (0,1) looks W to column -1,
                // off the board.
                case NE:    return new int[]{ col+1, row+1 }; 
                case NW:    return new int[]{ col,   row+1 }; 
                case S:     return null;
                case SW:    return new int[]{ col,   row-1 };           
                case SE:    return new int[]{ col+1, row-1};  
                case W:     return (isRight ? new int[]{ col-1, row} : null);      
                case E:     return (isRight ? null : new int[]{ col+1, row} );   
            }       
        }
        return null;
    }


    static final boolean  isHeptagon(int col, int row)
    {
        if ((row & 1) == 0)
            return true;
        return false;           
    }


    static final boolean  isLow(int col, int row)
    {
        // Compares the column's parity with bit 1 of the row, so the pattern flips every two rows;
        // isLeft is its exact negation, the first used for heptagons and the second for pentagons.
        if ((col&1) == ((row>>1)&1))
            return true;
        return false;
    }
    
    static final boolean  isLeft(int col, int row)
    {
        if ((col&1) != ((row>>1)&1))
            return true;
        return false;
    }


    public int numDirections()
    {
        return 8;
    }


 	/**
 	 * These indices match the order of the directions array and the switch cases in nextGridPos.
 	 */
 	public static final int NW = 0;
 	public static final int N = 1;
 	public static final int NE = 2;
 	public static final int E = 3;
 	public static final int SE = 4;
 	public static final int S = 5;
 	public static final int SW = 6;
 	public static final int W = 7;
 
 	public String directionName(int direction)
    {
 		return directions[direction].name;
 	}
}

// End of file.
