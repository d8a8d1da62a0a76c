/*
 * Generates and answers queries for a piece that steps to one or three neighbouring cells, chosen
 * by DIRNS from its controller and this grid's type, until it stands in its controller's last row.
 * From then on it makes no steps or attacks; generate offers a line-over action plus resurrections
 * of its owner's dead Maseitai onto summoning squares. The methods taking a piece index all reject
 * an immobilised piece first, then share the same last-row test and DIRNS lookup, so they must
 * stay in step when directions change.
 */
package game.NaviaDratp2.grid;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDefinitions;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceType;
import game.NaviaDratp2.actions.GulledLineOverGainGyullasAction;
import game.NaviaDratp2.actions.GulledResurrectAction;
import game.NaviaDratp2.actions.NDCapture;
import game.NaviaDratp2.actions.NDTranslate;

import java.awt.Graphics2D;

public class GulledGrid extends BaseGrid
{
    /**
     * Values for type: BLACK picks the one-direction entries of DIRNS and RED the three-direction
     * ones, matching the one or three top-row cells render shades.
     */
    public static final int BLACK = 0, RED = 1 ;
    // Adjacency directions, indexed by controller and then by grid type
    private int[][][] DIRNS = { 
        null, 
        { { 1 }, { 0, 1, 2 } }, 
        { { 5 }, { 4, 5, 6 } } 
    } ;
    
    private final int type ;
    
    public GulledGrid( int type ) { this.type = type ; }

    @Override
    public void generate( final NaviaDratpGame game, final int pidx, final boolean capturesOnly )
    {
        PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return ;
        
        // In the last row there are only line-over and resurrection, neither a capture, so a
        // captures-only request gets nothing.
        if ( Constants.IS_IN_LAST_ROW[pd.controller][pd.cell] )
        {
            if ( capturesOnly ) return ;
            
            game.actions.add( new GulledLineOverGainGyullasAction( pidx ) ) ;
            
            // Check for possible Gulled resurrections
            boolean hasBlack = false, hasRed = false ;
            for ( int i=0, z=game.pieceDetails.length ; i < z ; ++i )
            {
                PieceDetails target = game.pieceDetails[i] ;
                if ( target.owner != pd.controller ) continue ;
                if ( ! target.isDead() ) continue ;
                if ( target.piece.type != PieceType.Maseitai ) continue ;
                // The nested ifs bind so that only the first dead BlackGulled and the first dead
                // RedGulled are offered; any other dead Maseitai is offered every time.
                if ( target.piece == PieceDefinitions.BlackGulled )
                    if ( hasBlack ) continue ;
                    else hasBlack = true ;
                else if ( target.piece == PieceDefinitions.RedGulled )
                    if ( hasRed ) continue ;
                    else hasRed = true ;
                // One resurrection action per summoning square game.canSummonTo accepts, e.g. two
                // accepted squares give two actions for this dead piece.
                for ( int cell : Constants.SUMMONING_SQUARES[pd.controller] )
                {
                    if ( game.canSummonTo( i, cell ) )
                    {
                        game.actions.add( new GulledResurrectAction( pidx, i, cell ) ) ;
                    }
                }
            }
            
            return ;
        }
        
        // Each direction index maps through adjacencies to one neighbour; an occupied neighbour
        // that canMoveTo accepts becomes a capture, an empty one a translate.
        for ( int d : DIRNS[pd.controller][type] )
        {
            final int cell = game.topology().adjacencies()[pd.cell][d] ;
            if ( ! game.canMoveTo( cell ) ) continue ;
            if ( game.board[cell] != 0 )
                game.actions.add( new NDCapture( pidx, cell ) ) ;
            else
            {
                if ( capturesOnly ) continue ;
                game.actions.add( new NDTranslate( pidx, cell ) ) ;
            }
        }
    }

    @Override
    public void render( final Graphics2D g2d, final int offx, final int offy, final int w, final int h )
    {
        // Shading is drawn before the grid lines so the lines sit on top; the 1-pixel inset and
        // size minus 2 keep each fill inside its cell.
        final int dx = w/3, dy = h/3 ;
        drawCentre( g2d, offx, offy, w, h, 3 ) ;
        g2d.setColor( Constants.C_GRID_MOVE ) ;
        g2d.fillRect( offx + 1 + dx, offy + 1, dx - 2, dy - 2 ) ;
        if ( this.type == RED )
        {
            g2d.fillRect( offx + 1, offy + 1, dx - 2, dy - 2 ) ;
            g2d.fillRect( offx + 1 + 2*dx, offy + 1, dx - 2, dy - 2 ) ;
        }
        drawGridLines( g2d, offx, offy, w, h, 3 ) ;
    }

    
    @Override
    public boolean canMove( final NaviaDratpGame game, final int pidx )
    {
        PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return false ;

        // A last-row piece always gets the line-over action from generate, so it can move even if
        // every neighbour is blocked.
        if ( Constants.IS_IN_LAST_ROW[pd.controller][pd.cell] ) return true ;
        
        for ( int d : DIRNS[pd.controller][this.type] )
        {
            final int cell = game.topology().adjacencies()[pd.cell][d] ;
            if ( ! game.canMoveTo( cell ) ) continue ;
            return true ;
        }
        return false ;
    }

    @Override
    public boolean canAttack( final NaviaDratpGame game, final int pidx, final int cell )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return false ;

        // Geometry only, without canMoveTo; last-row pieces attack nothing, matching generate.
        if ( Constants.IS_IN_LAST_ROW[pd.controller][pd.cell] ) return false ;
        
        for ( int d : DIRNS[pd.controller][this.type] )
            if ( cell == game.topology().adjacencies()[pd.cell][d] ) 
                return true ;
        
        return false ;
    }

    @Override
    public int countMovesOnEmptyBoard( final NaviaDratpGame game, final int cell, final int owner )
    {
        // A last-row piece is credited with game.inv.gulledLineOverCt instead of counting
        // neighbour cells.
        if ( Constants.IS_IN_LAST_ROW[owner][cell] ) return game.inv.gulledLineOverCt ;
        int count = 0 ;
        for ( int d : DIRNS[owner][this.type] )
            if ( Constants.IS_LIVE_CELL[game.topology().adjacencies()[cell][d]] )
                ++count ;
        
        return count ;
    }

    @Override
    public void fillAttackMap( final NaviaDratpGame game, final int[] cells, final int pidx )
    {
        final PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return ;

        // Increments per piece, so several pieces covering one cell add up in cells.
        if ( Constants.IS_IN_LAST_ROW[pd.controller][pd.cell] ) return ;
        
        for ( int d : DIRNS[pd.controller][this.type] )
        {
            final int cell = game.topology().adjacencies()[pd.cell][d] ;
            if ( ! game.canMoveTo( cell ) ) continue ;
            ++cells[cell] ;
        }
    }

    @Override
    public int getMoveCells( final NaviaDratpGame game, final int[] cellList, final int pidx )
    {
        int count = 0 ;
        PieceDetails pd = game.pieceDetails[pidx] ;
        if ( pd.immobilisedBy >= 0 ) return 0 ;

        // The return value is how many entries were written; cellList needs room for up to three.
        if ( Constants.IS_IN_LAST_ROW[pd.controller][pd.cell] ) return 0 ;
        
        for ( int d : DIRNS[pd.controller][this.type] )
        {
            final int cell = game.topology().adjacencies()[pd.cell][d] ;
            if ( ! game.canMoveTo( cell ) ) continue ;
            cellList[count++] = cell ;
        }
        return count ;
    }
}
