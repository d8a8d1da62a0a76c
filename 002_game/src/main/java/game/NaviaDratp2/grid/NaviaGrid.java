/*
 * Produces the Navia's single steps to neighbouring cells and, in its controller's last row, an
 * extra line-over action placed ahead of all others. Line-over is allowed only while none of the
 * mover's Maseitai listed in I_MASEITAI is in KEEP state, as canLineOver checks. No method here
 * consults immobilisedBy, and the class implements Grid directly rather than extending BaseGrid.
 */
package game.NaviaDratp2.grid;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceState;
import game.NaviaDratp2.actions.NDCapture;
import game.NaviaDratp2.actions.NDTranslate;
import game.NaviaDratp2.actions.NaviaLineOverAction;

import java.awt.Graphics2D;

/*
 * Grid for the Navia: one step to any adjacent cell; nothing is rendered
 */
public class NaviaGrid implements Grid
{
    @Override
    public void generate( final NaviaDratpGame game, final int pidx, final boolean onlyCaptures )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        final int[] adj = game.topology().adjacencies()[pd.cell] ;
        // The line-over goes in at index 0 with priorityMoves set to 1, so it leads game.actions;
        // it is added even when onlyCaptures is set.
        if ( Constants.IS_IN_LAST_ROW[pd.controller][pd.cell] && canLineOver(game) )
        {
            game.actions.add( 0, new NaviaLineOverAction( pidx ) ) ;
            game.priorityMoves = 1 ;
        }
        for ( int cell : adj )
        {
            if ( ! game.canMoveTo( cell ) ) continue ;
            if ( game.board[cell] != 0 ) 
                game.actions.add( new NDCapture( pidx, cell ) ) ;
            else
            {
                if ( onlyCaptures ) continue ;
                game.actions.add( new NDTranslate( pidx, cell ) ) ;
            }
        }
    }
    
    /**
     * Uses game.mover, not the piece's controller, to pick the Maseitai list; a single KEEP piece
     * blocks line-over.
     */
    private static boolean canLineOver( final NaviaDratpGame game )
    {
        for ( int p : Constants.I_MASEITAI[game.mover] )
            if ( game.pieceDetails[p].state == PieceState.KEEP )
                return false ;
        return true ;
    }

    @Override
    public void render( final Graphics2D g2d, final int offx, final int offy, final int w, final int h )
    {
        // Do nothing
    }

    @Override
    public boolean canMove( final NaviaDratpGame game, final int pidx )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        final int[] adj = game.topology().adjacencies()[pd.cell] ;
        // Matches generate: a last-row Navia that may line over counts as movable even when boxed
        // in.
        if ( Constants.IS_IN_LAST_ROW[pd.controller][pd.cell] && canLineOver(game) )
            return true ;
        for ( int cell : adj )
        {
            if ( ! game.canMoveTo( cell ) ) continue ;
            return true ;
        }
        return false ;
    }

    @Override
    public boolean canAttack( final NaviaDratpGame game, final int pidx, final int cell )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        final int[] adj = game.topology().adjacencies()[pd.cell] ;
        // Pure adjacency, ignoring canMoveTo, so any neighbour counts as attacked.
        for ( int ncell : adj )
            if ( cell == ncell ) return true ;
        return false ;
    }

    @Override
    public int countMovesOnEmptyBoard( final NaviaDratpGame game, final int cell, final int owner )
    {
        int count = 0 ;
        // Ignores owner and the line-over option, counting only live neighbours.
        for ( int ncell : game.topology().adjacencies()[cell] )
        {
            if ( Constants.IS_LIVE_CELL[ncell] ) ++count ;
        }
        return count ;
    }

    @Override
    public void fillAttackMap( final NaviaDratpGame game, final int[] cells, final int pidx )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        for ( int cell : game.topology().adjacencies()[pd.cell] )
        {
            if ( ! game.canMoveTo( cell ) ) continue ;
            ++cells[cell] ;
        }
    }

    @Override
    public int getMoveCells( final NaviaDratpGame game, final int[] cellList, final int pidx )
    {
        int count = 0 ;
        final PieceDetails pd = game.pieceDetails[pidx] ;
        // Line-over is not a cell move, so it never appears in cellList.
        for ( int cell : game.topology().adjacencies()[pd.cell] )
        {
            if ( ! game.canMoveTo( cell ) ) continue ;
            cellList[count++] = cell ;
        }
        return count ;
    }
}
