/*
 * Builds the Chase board as a hex grid trimmed to a slanted band of rows, nine cells per row on
 * the default 13 by 9 grid. The middle cell is cut off from its neighbours and serves as
 * ChaseGame's chamber. Each row's two end cells are relinked to each other or to the ends of
 * adjacent rows wherever both cells are on board, so horizontal travel wraps around.
 * compactAdjacencies then derives the neighbour lists, valid directions and radial rays ChaseGame
 * uses for moves; the rays reflect where a direction entry is still -1.
 */
package game.chase;

import aiai.core.utility.json.JSONUtilities;

import java.util.Arrays;
import java.util.Map;

import world.topology.Hex;

public class ChaseTopology extends Hex
{
    @Override
    protected void setDimensions(Object mgl)
    {
        final Map<String, Object> defaults = mglDefaults();
        // The defaults map records 9 rows and 13 columns, and the same values apply when mgl omits
        // them. size is (cols+1)/2, 7 by default.
        defaults.put("rows",9);
        defaults.put("cols",13);
        int rows = JSONUtilities.findInt(mgl,"rows",9);
        int cols = JSONUtilities.findInt(mgl,"cols",13);
        this.parameters.put("rows", rows);
        this.parameters.put("cols", cols);
        this.parameters.put("size", (cols+1)/2);
        // dimensions is ordered columns first, so a cell id is row*cols + col.
        this.dimensions = new int[]{cols,rows};  
       
        cellCount = 1;
        for(int d:dimensions) cellCount *= d;
    }
    
    @Override
    public void setAdjacencies()
    {
       super.setAdjacencies();
       // Unlinks cells outside the band: row r keeps columns c with r/2 + c from rows/2 up to, but
       // not including, rows + rows/2. For 13 by 9, row 0 keeps columns 4..12 and row 8 keeps
       // 0..8.
       for(int r=0;r<dimensions[1];r++)
       {
           for(int c=0;r/2 + c < dimensions[1]/2;c++)
           {
               unlink(r*dimensions[0]+ c);
           }
           for(int c = dimensions[1] + dimensions[1]/2 - r/2;c<dimensions[0];c++)
           {
               unlink(r*dimensions[0]+ c);
           }
       }
       
       // make a hole
       int r = dimensions[1]/2;
       // The middle cell, id 58 by default, loses all of its own links, though its neighbours
       // still point into it, so rays stop on it.
       int c = dimensions[0]/2;
       int cellId = r*dimensions[0] + c;
       for(int d=0;d<directions.length;d++) adjacencies[cellId][d] = -1;

       // wrap around
        for(int r1=0;r1<dimensions[1];++r1)
        {
         // find the left and right cells in the row
            int lc = dimensions[1]/2 - r1/2;
            // lc and rc are the row's end columns, e.g. 4 and 12 for row 0 on the default grid.
            int rc = lc+dimensions[1]-1;
     
            // go through the six directions (0=NW, 1=NE, 2=E, 3=SE, 4=SW, 5=W)
            if(!onboard(lc-1,r1+1)) relink(lc,r1,rc,r1+1,0); 
            // W from the left end and E from the right end join the two ends of the same row, so E
            // and W steps never meet -1.
            if(!onboard(lc-1,r1)) relink(lc,r1,rc,r1,5); 
            if(!onboard(lc,r1-1)) relink(lc,r1,rc+1,r1-1,4); 
            if(!onboard(rc,r1+1)) relink(rc,r1,lc-1,r1+1,1); 
            if(!onboard(rc+1,r1)) relink(rc,r1,lc,r1,2); 
            if(!onboard(rc+1,r1-1)) relink(rc,r1,lc,r1-1,3); 
        }
    }

    /**
     * Uses the same band test as setAdjacencies, plus a check against dead cells.
     */
    private boolean onboard(int col, int row)
    {
        if(col<0 || row<0 || col>=dimensions[0] || row>=dimensions[1]) return false;
        if((col + row/2) < dimensions[1]/2 || (col+row/2) >= dimensions[0]) return false;
        if(deadCells()[row*dimensions[0]+col]) return false;
        return true;
    }

    protected void relink(int lcol, int lrow, int rcol, int rrow, int dirn)
    {
    	// Links the cells both ways, using (d+3)%6 for the return direction. It does nothing
    	// unless both cells are on board, which is how steps off the first and last rows stay -1.
    	if(!onboard(lcol, lrow) || !onboard(rcol, rrow)) return;
    	
        final int l = (lrow*dimensions[0])+lcol;
        final int r = (rrow*dimensions[0])+rcol;
        adjacencies[l][dirn] = r;
        adjacencies[r][(dirn+3)%6] = l;
    }

    @Override
    protected void compactAdjacencies()
    {
        adjacenciesC = new int[adjacencies.length][];
        for(int cell=0; cell < adjacencies.length; ++cell)
        {
            int[] neighbours = new int[adjacencies[cell].length];
            int count = 0;
            // Neighbour lists drop -1 entries but keep direction order.
            for(int n:adjacencies[cell]) if(n >= 0) neighbours[count++] = n;
            adjacenciesC[cell] = Arrays.copyOf(neighbours, count);
         }
        
        // compact valid directions
        validDirections = new int[adjacencies.length][];
        for( int cell=0; cell < adjacencies.length; ++cell)
        {
            int[] dirns = new int[adjacencies[cell].length];
            int count = 0;
            for(int i=0;i< adjacencies[cell].length;++i)
            {
               if(adjacencies[cell][i]>=0) dirns[count++] = i;
            }
            validDirections[cell] = Arrays.copyOf(dirns, count);
        }
        
        // Each ray follows one direction for at most six cells, the largest pip count. When the
        // next step is -1, NE and SE or NW and SW are swapped and the walk continues from the last
        // cell. E and W, or a -1 straight after a reflection, end the ray, so any ray reaching the
        // chamber stops there.
        radials = new int[adjacencies.length][numDirections()][];
        // A scratch buffer reused for every ray; Arrays.copyOf gives each ray its own array.
        int[] slides = new int[adjacencies.length];
        for(int cell=0;cell<adjacencies.length;++cell)
            for(int d=0;d<adjacencies[cell].length;++d)
            {
                if(adjacencies[cell][d] < 0)
                    radials[cell][d] = new int[0];
                else
                {
                    int count = 0;
                    int pos = adjacencies[cell][d];
                    int ddash = d;
                    while(pos != -1 && count < 6)
                    {
                        slides[count++] = pos;
                        pos = adjacencies[pos][ddash];
                        if(pos == -1)
                        {
                            switch(ddash) // reflect 
                            {
                            default: break;
                            case 1: ddash = 3; pos = adjacencies[slides[count-1]][ddash]; break;
                            case 0: ddash = 4; pos = adjacencies[slides[count-1]][ddash]; break;
                            case 3: ddash = 1; pos = adjacencies[slides[count-1]][ddash]; break;
                            case 4: ddash = 0; pos = adjacencies[slides[count-1]][ddash]; break;                   
                            }
                        }
                    }
                    radials[cell][d] = Arrays.copyOf(slides, count);
                }
            }
    }

    @Override
    protected int[] cellMaxLengths(int cellId)
    {
        // Reports zero for every direction.
        return new int[directions.length];
    }
}
