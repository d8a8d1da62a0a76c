/*
 * Plays a hex tile game on bitboards. board[0] holds placed tiles, board[3] holds empty live
 * cells, and the boards in between hold each player's pieces, with mover ^ 3 giving the opponent's
 * index (1 becomes 2, 2 becomes 1). init sets up the boards and, in the basic game, fixed starting
 * pieces. generateActions builds and caches the legal list for the turn, and applyAction updates
 * the boards and the incremental hash. Outside the optional opening drop phase, even turns place a
 * tile and odd turns move pieces; moves and passes call cleanup to take isolated opponent pieces.
 */
package game.edwards_drew.lm;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class LasMedulas extends BaseGame
{
    // index for self/opponent boards (and tiles)

    private final static int TILES      = 0;
    private final static int EMPTIES    = 3;

    // board info for 2D hex grid

    private Context2D                     context;
    /**
     * There is one bitboard per index. Because EMPTIES is fixed at 3, the layout only fits
     * numPlayers of 2, with the players at indices 1 and 2.
     */
    private IBitBoard2D[]                 board;
    /**
     * This mask of playable cells is taken once in init; tile placement candidates are limited to
     * it.
     */
    private IBitBoard2D                   live;
    /**
     * Pieces per player are 3 when the first dimension is 9 and 6 otherwise. Add places a piece
     * together with the tile until the mover owns this many.
     */
    private int                           pieceCount;
    /**
     * Read from the "isAdvanced" option; when set, turns with histCount below 12 are drops and no
     * fixed starting pieces are placed.
     */
    private boolean                       hasDropPhase;

    public LasMedulas()
    {
    }

    @Override
    public final LasMedulas deepCopy()
    {
        return( new LasMedulas( this ) );
    }

    /**
     * The piece, tile and empty boards are deep-copied so that play on the copy leaves the source
     * unchanged, while context and live are shared with the source.
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public LasMedulas( LasMedulas that )
    {
        super( that );

        this.context      = that.context;

        this.board        = new IBitBoard2D[ that.board.length ];

        for( int who = 0; who < board.length; ++who )
            this.board[ who ] = that.board[ who ].deepCopy();

        this.hasDropPhase = that.hasDropPhase;
        this.pieceCount   = that.pieceCount;

        this.live         = that.live;
    }

    @Override
    public final void init( Object resolver, Object json ) throws FactoryException
    {
        super.init( resolver, json );

        this.context = new Context2D( topology.dimensions() );

        this.board = new IBitBoard2D[ numPlayers  + 2 ];

        for( int who = 0; who < board.length; ++who )
            this.board[ who ] = context.createBitBoard2D();

        // set live cells

        for( int cell : topology.liveCells() )
            board[ EMPTIES ].set( cell );

        // Copied before any tile is placed, so live keeps every playable cell even as EMPTIES
        // shrinks.
        this.live          = board[ EMPTIES ].deepCopy();
        this.hasDropPhase  = JSONUtilities.findBoolean( json, "isAdvanced", false );
        // name reads the same dimension, so 9 shows as size 9/2 + 1 = 5.
        this.pieceCount    = ( topology.dimensions()[ 0 ] == 9 ? 3 : 6 );

        if ( !hasDropPhase ) // basic game: fixed starting positions
        {
            if ( pieceCount == 3 )
            {
                addPieces( 1, "f2",  "g6",  "b7"  );
                addPieces( 2, "h3",  "d8",  "c4"  );
            }
            else
            {
                addPieces( 1, "f3",  "h4",  "d9",  "c12", "i8",  "l6"  );
                addPieces( 2, "k2",  "j5",  "h11", "f10", "e6",  "b8"  );
            }
        }
    }

    /**
     * Each named cell becomes a tile holding the player's piece, and both hash keys are toggled so
     * the hash matches a position built by play.
     */
    private void addPieces( int who, String ... cells )
    {
        for( String cellname : cells )
        {
            int to = topology.descriptionToCell( cellname ).cellId;

            board[ who ].set( to );

            hash ^= hashes[ who ][ to ];

            board[ TILES ].set( to );

            hash ^= hashes[ TILES ][ to ];

            board[ EMPTIES ].clear( to );
        }
    }

    @Override
    public String name()
    {
        return super.defaultName() + "(size=" + ( ( topology.dimensions()[0] / 2 ) + 1 ) + ( hasDropPhase ? ",advanced)" : ")" );
    }

    @Override
    public final List<ActionInstance> generateActions()
    {
        // A non-empty list is returned as it is, so the actions stay cached until the list is
        // emptied.
        if ( !actions.isEmpty() )
            return( actions );

        if ( hasDropPhase && histCount < 12 )
        {
            // Drops may only go on empty cells that lie outside the tile set grown by its hex
            // neighbours.
            IBitBoard2D valid = board[ EMPTIES ].deepCopy();

            valid.andNot( board[ TILES ].allHexAdjacentInclusive( context ) );

            for( int cell = valid.nextSetBit( 0  ) ; cell >= 0; cell = valid.nextSetBit( cell + 1 ) )
                actions.add( new Add( cell ) );

            return( actions );
        }

        if ( ( histCount & 1 ) == 0 ) // tile placement phase
        {
            IBitBoard2D connected   = board[ TILES ].deepCopy();
            IBitBoard2D reachable   = board[ mover ].deepCopy();

            // Opponent pieces block passage; with mover 1, board 1 ^ 3 = 2 is removed from the
            // passable tiles.
            connected.andNot( board[ mover ^ EMPTIES ] );

            // Flood-fills from the mover's pieces across passable tiles, giving every tile the
            // mover can reach.
            BitBoard2DUtils.accreteHex( context, reachable, connected );

            // The candidates are live cells without a tile that border that reachable area.
            reachable = reachable.allHexAdjacentExclusive( context );
            reachable.and( live );
            reachable.andNot( board[ TILES ] );

            // prune - allowed number of neighbours

            for( int cell = reachable.nextSetBit( 0  ) ; cell >= 0; cell = reachable.nextSetBit( cell + 1 ) )
            {
                // A candidate is kept only if it touches at most 3 tiles and every tile it touches
                // has at most 2 tile neighbours, so after placement no tile has more than 3.
                boolean isValid = true;
                int     neighbours = 0;

                for( int ncell : topology.neighbours()[ cell ] )
                {
                    if ( board[ TILES ].get( ncell ) )
                    {
                        isValid = isValid && validNeighbourCount( ncell );
                        ++neighbours;
                    }
                }

                if ( isValid && neighbours <= 3 )
                    actions.add( new Add( cell ) );
            }

            // With no legal placement the mover must pass, and applyAction scores that as a win
            // for the opponent.
            if ( actions.isEmpty() )
                actions.add( new ForcedPass() );

            return( actions );
        }

        // On a movement turn each piece may go to any cell it can reach through tiles free of
        // opponent pieces, except cells its own side holds.
        for( int cell = board[ mover ].nextSetBit( 0 ); cell >= 0; cell = board[ mover ].nextSetBit( cell + 1 ) )
        {
            IBitBoard2D reachable = context.createBitBoard2D( cell );
            IBitBoard2D connected = board[ TILES ].deepCopy();

            connected.andNot( board[ mover ^ EMPTIES ] );
            BitBoard2DUtils.accreteHex( context, reachable, connected );

            reachable.andNot( board[ mover ] );

            for( int ncell = reachable.nextSetBit( 0 ); ncell >= 0; ncell = reachable.nextSetBit( ncell + 1 ) )
                actions.add( new Translate( cell, ncell ) );
        }

        // Passing is always offered on a movement turn, so the list is never empty there.
        actions.add( new VoluntaryPass() );

        return( actions );
    }

    /**
     * Returns true when the tile at cell has at most 2 tile neighbours.
     */
    private boolean validNeighbourCount( int cell )
    {
        int neighbours = 0;

        for( int ncell : topology.neighbours()[ cell ] )
        {
            if ( board[ TILES ].get( ncell ) )
                neighbours += 1;
        }

        if ( neighbours <= 2 )
            return( true );

        return( false );
    }

    @Override
    public final void applyAction( ActionInstance ai )
    {
        int from = ai.fromCell( this );
        int to   = ai.toCell( this );

        switch( ai.idx() )
        {
            case Add.IDX : // place tile (and piece while pieces remain)

                hash ^= hashes[ TILES ][ to ];
                board[ TILES ].set( to );

                board[ EMPTIES ].clear( to );

                // The piece goes down with the tile only while the mover has fewer than pieceCount
                // pieces; after that, Add lays a bare tile.
                if ( board[ mover ].cardinality() < pieceCount )
                {
                    hash ^= hashes[ mover ][ to ];
                    board[ mover ].set( to );
                }

                // Only drops with histCount below 11 advance the player; any other Add leaves
                // mover unchanged.
                if ( hasDropPhase && histCount < 11 )
                    advancePlayer();

                break;

            case Translate.IDX : // move piece

                hash ^= hashes[ mover ][ from ];
                board[ mover ].clear( from );

                hash ^= hashes[ mover ][ to ];
                board[ mover ].set( to );

                cleanup();

                advancePlayer();
                break;

            case ForcedPass.IDX : // opponent wins

                // The winner is the opponent, for example 2 when mover is 1, and its chashes entry
                // marks the finished state in the hash.
                this.winner = mover ^ EMPTIES;
                hash ^= chashes[ winner ];
                break;

            case VoluntaryPass.IDX : // pass

                cleanup();
                advancePlayer();
                break;
        }
    }

    /**
     * For each opponent piece (index mover ^ 3), floods through tiles not held by the mover's
     * pieces and widens that region by one hex ring. If the region holds no other opponent piece
     * and more than one mover piece, the opponent piece is removed and its hash key toggled.
     * cleanup runs before advancePlayer, so mover is still the player who just acted.
     */
    private void cleanup()
    {
        IBitBoard2D friends = board[ mover ^ EMPTIES ];
        IBitBoard2D enemies = board[ mover           ];

        for( int cell = friends.nextSetBit( 0 ); cell >= 0; cell = friends.nextSetBit( cell + 1 ) )
        {
            IBitBoard2D reachable = context.createBitBoard2D( cell );
            IBitBoard2D connected = board[ TILES ].deepCopy();

            connected.andNot( enemies );
            BitBoard2DUtils.accreteHex( context, reachable, connected );

            reachable = reachable.allHexAdjacentInclusive( context );

            IBitBoard2D rFriends = reachable.deepCopy();

            rFriends.and( friends );

            IBitBoard2D rEnemies = reachable.deepCopy();

            rEnemies.and( enemies );

            if ( rFriends.cardinality() == 1 && rEnemies.cardinality() > 1 )
            {
                board[ mover ^ EMPTIES ].clear( cell );

                hash ^= hashes[ mover ^ EMPTIES ][ cell ];
            }
        }
    }

    @Override
    public final List<Skin> skins()
    {
        List<Skin> skins = super.skins();

        skins.add( new DiscSkin() );
        skins.add( new TileSkin() );

        return( skins );
    }

    @Override
    public final String stateDescription()
    {
        return super.stateDescription();
    }

    @Override
    public final List<DrawableItem> drawables( Object resolver )
    {
        List<DrawableItem> drawables = super.drawables( resolver );

        // Every tile uses the key TileSkin#0, so only the first of TileSkin's three images is
        // drawn.
        for( int cell = board[ TILES ].nextSetBit( 0 ); cell >= 0; cell = board[ TILES ].nextSetBit( cell + 1 ) )
            drawables.add( new DrawableItem( cell, TileSkin.key( TILES ) ) );

        for( int who = 1; who <= numPlayers; ++who )
        {
            for( int cell = board[ who ].nextSetBit( 0 ); cell >= 0; cell = board[ who ].nextSetBit( cell + 1 ) )
                drawables.add( new DrawableItem( cell, DiscSkin.key( who ) ) );
        }

        return( drawables );
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // The counts follow the board indices, so entry 0 is tiles, entry 3 is empty cells, and
        // the players' counts sit between them.
        int[] counts = new int[ board.length ];

        for( int who = 0; who < board.length; ++who )
        {
            if ( board[ who ] != null )
                counts[ who ] = board[ who ].cardinality();
        }

        return( counts );
    }

    @Override
    public final void initHashes( int pieceDim, int boardDim, int playerDim )
    {
        // The random source is keyed on this class; chashes is indexed by winner in applyAction.
        final Random r =  HashGenerator.classRng( this.getClass() );

        this.hashes  = HashGenerator.hashArray2D( r, pieceDim, boardDim );
        this.phashes = HashGenerator.hashArray1D( r, playerDim );
        this.chashes = HashGenerator.hashArray1D( r, playerDim + 2 );
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
