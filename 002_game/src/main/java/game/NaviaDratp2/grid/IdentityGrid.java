/*
 * Gives a piece no movement at all: generate adds nothing, every query answers false or zero and
 * fillAttackMap leaves the map untouched, so its pieces neither move nor threaten any cell. Only
 * render does work, drawing the centre and lines of a 5x5 diagram with no move cells marked.
 */
package game.NaviaDratp2.grid;

import game.NaviaDratp2.NaviaDratpGame;

import java.awt.Graphics2D;

public class IdentityGrid extends BaseGrid
{
    public IdentityGrid() { }

    @Override
    public void generate( final NaviaDratpGame game, final int pidx, final boolean capturesOnly ) { }

    @Override
    public void render( final Graphics2D g2d, final int offx, final int offy, final int w, final int h )
    {
        drawCentre( g2d, offx, offy, w, h, 5 ) ;
        drawGridLines( g2d, offx, offy, w, h, 5 ) ;
    }
    
    @Override
    public boolean canMove( final NaviaDratpGame game, final int pidx )
    {
        return false ;
    }

    @Override
    public boolean canAttack( final NaviaDratpGame game, final int pidx, final int cell )
    {
        return false ;
    }

    @Override
    public int countMovesOnEmptyBoard( final NaviaDratpGame game, final int cell, final int owner )
    {
        return 0 ;
    }

    @Override
    public void fillAttackMap( final NaviaDratpGame game, final int[] cells, final int pidx ) { }

    @Override
    public int getMoveCells( final NaviaDratpGame game, final int[] cellList, final int pidx )
    {
        return 0 ;
    }
}
