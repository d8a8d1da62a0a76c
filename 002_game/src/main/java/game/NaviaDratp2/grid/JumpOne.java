/*
 * Moves a piece along straight rays, one per configured direction rotated to the piece's
 * controller, letting it pass over the first occupied cell and stop at the second. Every method
 * walks rays the same way: take the radials list for the current cell, visit cells in order, count
 * occupied ones and break once the count exceeds one. generate turns reachable cells into capture
 * or translate actions, while canMove, canAttack, fillAttackMap and getMoveCells reuse the walk
 * for a yes or no answer, attack counts and target lists; countMovesOnEmptyBoard walks until the
 * first non-live cell instead.
 */
package game.NaviaDratp2.grid;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.actions.NDCapture;
import game.NaviaDratp2.actions.NDTranslate;

import java.awt.Graphics2D;

public class JumpOne extends BaseGrid
{
    /**
     * Absolute direction indices; every lookup maps them through D_ROTATIONS for the controller,
     * but render draws them unrotated.
     */
    private final int[] dirns ;
    
    public JumpOne( int... dirns )
    {
        this.dirns = dirns ;
    }

    @Override
    public void generate( final NaviaDratpGame game, final int pidx, final boolean capturesOnly )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        // If this piece is immobilised, then it has no move / attack actions
        if ( pd.immobilisedBy >= 0 ) return ;
        
        for ( int dAbs : dirns )
        {
            int d = Constants.D_ROTATIONS[pd.controller][dAbs] ;
            int jumps = 0 ;
            // Example with ray cells a empty, b occupied, c empty, d occupied, e: a and c can give
            // translates and b and d captures if canMoveTo accepts them; jumps reaches 2 at d and
            // the loop breaks, so e is never visited.
            for ( int ncell : game.topology().radials()[pd.cell][d] )
            {
                if ( game.canMoveTo( ncell ) )
                {
                    if ( game.board[ncell] != 0 )
                        game.actions.add( new NDCapture( pidx, ncell ) ) ;
                    else
                    {
                        // Skipping here bypasses the jump count below, which would not change for
                        // an empty cell anyway.
                        if ( capturesOnly ) continue ;
                        game.actions.add( new NDTranslate( pidx, ncell ) ) ;
                    }
                }
                // Counted whether or not canMoveTo accepted the cell, so an occupied cell that
                // cannot be taken still counts toward the two-cell limit.
                if ( game.board[ncell] != 0 ) jumps++ ;
                if ( jumps > 1 ) break ;
            }
        }
    }

    @Override
    public void render( final Graphics2D g2d, final int offx, final int offy, final int w, final int h )
    {
        final int dx = w/5, dy = h/5 ;
        drawCentre( g2d, offx, offy, w, h, 5 ) ;
        drawGridLines( g2d, offx, offy, w, h, 5 ) ;
        g2d.setColor( Colours.BLUE.getColour() ) ;
        // Each arrow runs from the centre two cells out along LINES[s], with the y part negated
        // because screen y grows downwards.
        for ( int s : dirns )
            ImageProcessing.drawArrowedLine( g2d,
                offx + w/2,
                offy + h/2,
                offx + w/2 + LINES[s][0]*dx*2,
                offy + h/2 - LINES[s][1]*dy*2,
                dx/2,
                dy/4 ) ;
    }
    
    @Override
    public boolean canMove( final NaviaDratpGame game, final int pidx )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return false ;

        for ( int dAbs : dirns )
        {
            int d = Constants.D_ROTATIONS[pd.controller][dAbs] ;
            int jumps = 0 ;
            for ( int ncell : game.topology().radials()[pd.cell][d] )
            {
                if ( game.canMoveTo( ncell ) ) return true ;
                if ( game.board[ncell] != 0 ) jumps++ ;
                if ( jumps > 1 ) break ;
            }
        }
        return false ;
    }

    @Override
    public boolean canAttack( final NaviaDratpGame game, final int pidx, final int cell )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return false ;

        for ( int dAbs : dirns )
        {
            int d = Constants.D_ROTATIONS[pd.controller][dAbs] ;
            int jumps = 0 ;
            for ( int ncell : game.topology().radials()[pd.cell][d] )
            {
                // Unlike generate, the target need not pass canMoveTo; it only has to lie on a ray
                // before the walk stops.
                if ( cell == ncell ) return true ;
                if ( game.board[ncell] != 0 ) jumps++ ;
                if ( jumps > 1 ) break ;
            }
        }
        return false ;
    }

    @Override
    public int countMovesOnEmptyBoard( final NaviaDratpGame game, final int cell, final int owner )
    {
        int count = 0 ;
        for ( int dAbs : dirns )
        {
            int d = Constants.D_ROTATIONS[owner][dAbs] ;
            // With no pieces there are no jumps, so each ray counts live cells up to the first
            // non-live one.
            for ( int ncell : game.topology().radials()[cell][d] )
                if ( Constants.IS_LIVE_CELL[ncell] ) ++count ;
                else break ;
        }
        return count ;
    }

    @Override
    public void fillAttackMap( final NaviaDratpGame game, final int[] cells, final int pidx )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return ;

        for ( int dAbs : dirns )
        {
            int d = Constants.D_ROTATIONS[pd.controller][dAbs] ;
            int jumps = 0 ;
            for ( int ncell : game.topology().radials()[pd.cell][d] )
            {
                // Increments per visiting piece, so overlapping rays from several pieces
                // accumulate.
                if ( game.canMoveTo( ncell ) ) ++cells[ncell] ;
                if ( game.board[ncell] != 0 ) jumps++ ;
                if ( jumps > 1 ) break ;
            }
        }
    }

    @Override
    public int getMoveCells( final NaviaDratpGame game, final int[] cellList, final int pidx )
    {
        int count = 0 ;
        final PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return count ;

        for ( int dAbs : dirns )
        {
            int d = Constants.D_ROTATIONS[pd.controller][dAbs] ;
            int jumps = 0 ;
            for ( int ncell : game.topology().radials()[pd.cell][d] )
            {
                // Same stopping rule as generate, so cellList holds exactly the cells that
                // generate would turn into actions.
                if ( game.canMoveTo( ncell ) ) 
                    cellList[count++] = ncell ;
                if ( game.board[ncell] != 0 ) jumps++ ;
                if ( jumps > 1 ) break ;
            }
        }
        return count ;
    }
}
