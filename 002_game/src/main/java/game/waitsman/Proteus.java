/*
 * Implements a two-player game on a 3x3 board. Nine coloured, shaped tiles are shared between the
 * players, and each player holds a circle, a square and a triangle. Each cell packs its state into
 * one int: piece shape in bits 0-1, owner in bits 2-3, tile shape in bits 4-5 and tile colour in
 * bits 6-7. While anything can still be placed, only placements are offered. After that, movement
 * and exchange follow the rules that are active. A colour's rule becomes active when a piece sits
 * on a tile of the same shape: colour 1 sets movement, colour 2 trading and colour 3 the win
 * condition. The hash is kept up to date by xoring out a cell's old key and xoring in its new one
 * on every change.
 */
package game.waitsman;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Exchange;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Proteus extends BaseGame {

	/**
	 * Index 0 is blank because colours run from 1 to 3.
	 */
	private static final String[] CNAMES = new String[] {
			"",
			"Maroon",
			"Turquoise",
			"Gold"
	};
	/**
	 * RED and BLUE also serve as the player numbers 1 and 2, and in activationRulesFollowed the
	 * three values are used as the shape indices 1 to 3.
	 */
	private static final int RED = 1, BLUE = 2, GOLD = 3;

	private static final String[] SNAMES = new String[] {
			"",
			"Circle",
			"Square",
			"Triangle"
	};
	final static int CIRCLE = 1, SQUARE = 2, TRIANGLE = 3;

	/**
	 * Indexed by [colour of rule][active shape], matching active[colour]; the null entries fill
	 * index 0.
	 */
	static final String[][][] RULES_TEXT = new String[][][] {
		null,
		{ // movement
			null,
			{ "KING", "Move like a chess King, one space in any direction." },
			{ "ROOK", "Move like a chess Rook, may jump adjacent piece." },
			{ "BISHOP/KNIGHT", "Move like a chess Bishop/Knight, may jump adjacent piece." },
		},
		{ // tile trading
			null,
			{ "POLARITY", "Trade tiles with opposite coloured pieces." },
			{ "COLOUR", "Trade tiles of the same colour." },
			{ "SHAPE", "Trade tiles of the same shape." },
		},
		{ // win condition
			null,
			{ "3-IN-LINE", "Make a straight line in any direction" },
			{ "COLOUR", "Occupy all tiles of one colour." },
			{ "SHAPE", "Occupy all tiles of the same shape." },
		}
	};

	//@formatter:off
	//tl: 0  tc: 1  tr: 2
	//ml: 3  mc: 4  mr: 5
	//bl: 6  bc: 7  br: 8
	private static final int[][] KNIGHT_MOVES = new int[][] { // BISHOP
			{ 5, 7 }, { 6, 8 }, { 3, 7 },
			{ 2, 8 }, { }, { 0, 6 },
			{ 1, 5 }, { 0, 2 }, { 1, 3 },
	};

	/**
	 * One packed int per cell, laid out as described above; 0 means no tile and no piece.
	 */
	private int[] board;
	/**
	 * Bit tile(col, shape) is set while that tile is still off the board, so the used bits are
	 * 5-7, 9-11 and 13-15.
	 */
	private int offTiles;

	/**
	 * Indexed by player 1 or 2, with bit n set while that player still holds shape n.
	 */
	private int[] offPieces;

	/**
	 * Indexed by colour, holding the shape of that colour's active rule, or 0 when no rule is
	 * active.
	 */
	private int[] active;

	/**
	 * Indexed by [shape][colour]. These keys are only assigned in initHashes, so copies share them
	 * without cloning.
	 */
	private long[][] ahashes;

	/**
	 * Indexed by histCount and xored in after each move.
	 */
	private long[] hhashes;

	private static final int[][] LINES = new int[][] {
			{ 0, 1, 2 },
			{ 3, 4, 5 },
			{ 6, 7, 8 },
			{ 0, 3, 6 },
			{ 1, 4, 7 },
			{ 2, 5, 8 },
			{ 0, 4, 8 },
			{ 2, 4, 6 }
	};
	//@formatter:on

	public Proteus() {
	}

	@Override
	public final Proteus deepCopy() {
		return new Proteus( this );
	}

	/**
	 * Copy constructor.
	 */
	public Proteus( final Proteus that ) {
		super( that );

		// The mutable state is cloned so that moves on the copy leave the original unchanged.
		this.board = that.board.clone();
		this.offPieces = that.offPieces.clone();
		this.active = that.active.clone();
		this.offTiles = that.offTiles;

		this.ahashes = that.ahashes;
		this.hhashes = that.hhashes;
	}

	@Override
	public final void init( final Object cfg, final Object parent ) throws FactoryException {
		super.init( cfg, parent );

		board = new int[topology.cellCount()];

		// All nine colour/shape combinations start off the board.
		offTiles =
				(1 << tile( 1, 1 ))
						| (1 << tile( 1, 2 )) | (1 << tile( 1, 3 ))
						| (1 << tile( 2, 1 )) | (1 << tile( 2, 2 ))
						| (1 << tile( 2, 3 )) | (1 << tile( 3, 1 ))
						| (1 << tile( 3, 2 )) | (1 << tile( 3, 3 ));

		offPieces = new int[3];
		// The mask is 0b1110, meaning each player starts with one piece of each shape.
		offPieces[RED] = offPieces[BLUE] = (1 << CIRCLE) | (1 << SQUARE)
				| (1 << TRIANGLE);

		active = new int[4]; // indexed from 1-3
	}

	/**
	 * For example, colour 2 with shape 3 gives 8 | 3 = 11.
	 */
	private static final int tile( final int col, final int shape ) {
		return (col << 2) | shape;
	}

	private final int pieceShape( final int cell ) {
		return board[cell] & 3; // 0 - 3
	}

	private final int who( final int cell ) {
		return (board[cell] >> 2) & 3; // 0 - 2
	}

	private final int tileShape( final int cell ) {
		return (board[cell] >> 4) & 3; // 0 - 3
	}

	private final int tileColour( final int cell ) {
		return (board[cell] >> 6) & 3; // 0 - 3
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// Returns the list already built for this state when it has entries.
		if ( !actions.isEmpty() ) return actions;

		if ( offTiles != 0 ) {
			// Takes the lowest set bit on each pass, offering every remaining tile on every cell
			// that has neither tile nor piece.
			for ( int temp = offTiles; temp != 0; ) {
				final int tile = Integer.numberOfTrailingZeros( temp );
				temp &= ~(1 << tile);
				for ( final int cell : topology.liveCells() ) {
					if ( board[cell] == 0 ) actions.add( new AddTile( cell, tile ) );
				}
			}
		}

		if ( offPieces[mover] != 0 ) {
			for ( int temp = offPieces[mover]; temp != 0; ) {
				final int shp = Integer.numberOfTrailingZeros( temp );
				temp &= ~(1 << shp);
				for ( final int cell : topology.liveCells() ) {
					// A piece needs a cell that has a tile but no owner and no piece in the low
					// four bits.
					if ( board[cell] == 0 || (board[cell] & 0xf) != 0 ) continue;
					if ( activationRulesFollowed( cell, shp ) )
						actions.add( new AddPiece( cell, shp ) );
				}
			}
		}

		// Placement takes priority, so movement and exchange are offered only when nothing can be
		// placed.
		if ( !actions.isEmpty() ) return actions;

		// Colour 1's active shape sets the movement rule: 1 is one step to a neighbour, 2 covers
		// odd radial directions, and 3 covers even directions plus knight jumps. Along a ray, any
		// cell without a piece is a target, so occupied cells can be passed over.
		switch ( active[1] ) {
		case 1:
			for ( final int cell : topology.liveCells() ) {
				if ( who( cell ) == mover )
					// TRANSLATE
					for ( final int ncell : topology.neighbours()[cell] )
						if ( who( ncell ) == 0 )
							actions.add( new Translate( cell, ncell ) );
			}
			break;
		case 2:
			for ( final int cell : topology.liveCells() ) {
				if ( who( cell ) != mover ) continue;
				// TRANSLATE
				for ( int d = 1; d < 8; d += 2 )
					for ( final int r : topology.radials()[cell][d] )
						if ( who( r ) == 0 )
							actions.add( new Translate( cell, r ) );
			}
			break;
		case 3:
			for ( final int cell : topology.liveCells() ) {
				if ( who( cell ) != mover ) continue;
				// TRANSLATE
				for ( int d = 0; d < 8; d += 2 )
					for ( final int r : topology.radials()[cell][d] )
						if ( who( r ) == 0 )
							actions.add( new Translate( cell, r ) );
				for ( final int ncell : KNIGHT_MOVES[cell] )
					if ( who( ncell ) == 0 )
						actions.add( new Translate( cell, ncell ) );
			}
			break;
		}

		// Colour 2's active shape sets the trading rule. Rule 1 pairs every player 1 piece with
		// every player 2 piece. Rules 2 and 3 pair cells whose tile colour or shape match, and
		// ocell > cell lists each pair only once.
		switch ( active[2] ) {
		case 1:
			for ( final int cell : topology.liveCells() ) {
				if ( who( cell ) != RED ) continue;
				// EXCHANGE
				for ( final int ocell : topology.liveCells() ) {
					if ( who( ocell ) == BLUE )
						actions.add( new Exchange( cell, ocell ) );
				}
			}
			break;
		case 2:
			for ( final int cell : topology.liveCells() ) {
				// EXCHANGE
				for ( final int ocell : topology.liveCells() ) {
					if ( ocell <= cell ) continue;
					if ( tileColour( cell ) == tileColour( ocell ) )
						actions.add( new Exchange( cell, ocell ) );
				}
			}
			break;
		case 3:
			for ( final int cell : topology.liveCells() ) {
				// EXCHANGE
				for ( final int ocell : topology.liveCells() ) {
					if ( ocell <= cell ) continue;
					if ( tileShape( cell ) == tileShape( ocell ) )
						actions.add( new Exchange( cell, ocell ) );
				}
			}
			break;
		}

		// When no action is available at all, the mover must pass.
		if ( actions.isEmpty() ) {
			actions.add( new ForcedPass() );
		}

		return actions;
	}

	/**
	 * A piece that matches its tile's shape activates that colour, which is allowed only if the
	 * colour is not yet active. Any other placement must leave each inactive colour still able to
	 * be activated. This requires a tile of that colour whose shape is not yet occupied, plus a
	 * remaining off-board piece of that shape.
	 */
	private boolean activationRulesFollowed( final int cell, final int shp ) {
		final int tc = tileColour( cell );
		if ( tileShape( cell ) == shp ) {
			if ( active[tc] != 0 ) return false;
			return true;
		}
		else {
			// We have a combo
			final int[] blocked = new int[4];

			// The target cell counts as occupied because this placement will fill it.
			blocked[tileColour( cell )] = (1 << tileShape( cell ));
			for ( final int bcell : topology.liveCells() ) {
				if ( who( bcell ) == 0 ) continue;
				blocked[tileColour( bcell )] |= (1 << tileShape( bcell ));
			}

			final int[] remainingShapes = new int[4];
			// remainingShapes is indexed by shape and counts the pieces of that shape still held
			// by both players; for example, 2 circles if both still hold one.
			remainingShapes[RED] = ((offPieces[1] >> 1) & 1)
					+ ((offPieces[2] >> 1) & 1);
			remainingShapes[BLUE] = ((offPieces[1] >> 2) & 1)
					+ ((offPieces[2] >> 2) & 1);
			remainingShapes[GOLD] = ((offPieces[1] >> 3) & 1)
					+ ((offPieces[2] >> 3) & 1);
			// Subtracts the piece being placed.
			--remainingShapes[shp];

			return findLegal( 1, blocked, remainingShapes );
		}
	}

	/**
	 * A backtracking search that gives each inactive colour, from col upward, an unblocked shape
	 * with a piece still left. Each choice uses one piece and is restored if the rest fails, and
	 * it succeeds once every colour has a shape.
	 */
	private boolean findLegal( final int col, final int[] blocked,
							   final int[] remainingShapes ) {
		if ( col > 3 ) return true;
		// ignore completed colours
		if ( active[col] != 0 ) return findLegal( col + 1, blocked, remainingShapes );

		for ( int shp = 1; shp <= 3; ++shp ) {
			if ( (blocked[col] & (1 << shp)) != 0 ) continue;
			if ( remainingShapes[shp] <= 0 ) continue;
			--remainingShapes[shp];
			if ( findLegal( col + 1, blocked, remainingShapes ) ) return true;
			++remainingShapes[shp];
		}
		return false;
	}

	@Override
	public final void applyAction( final ActionInstance ai ) {

		final int from = ai.fromCell( this );
		final int to = ai.toCell( this );

		switch ( ai.idx() ) {
		case Translate.IDX:
			// The low four bits (owner and shape) move with the piece, and the tiles stay where
			// they are.
			final int p = (board[from] & 0xf);
			hash ^= hashes[board[from]][from];
			board[from] &= ~0xf;
			hash ^= hashes[board[from]][from];

			hash ^= hashes[board[to]][to];
			board[to] |= p;
			hash ^= hashes[board[to]][to];

			if ( canActivate( to ) ) activate( to );
			break;
		case Exchange.IDX:
			// The tiles in bits 4-7 swap between the two cells, and each piece stays on its own
			// cell.
			final int fromPiece = board[from] & 0xf;
			final int fromTile = board[from] & 0xf0;

			final int toPiece = board[to] & 0xf;
			final int toTile = board[to] & 0xf0;

			hash ^= hashes[board[from]][from];
			board[from] = toTile | fromPiece;
			hash ^= hashes[board[from]][from];

			hash ^= hashes[board[to]][to];
			board[to] = fromTile | toPiece;
			hash ^= hashes[board[to]][to];

			// A colour is activated only when exactly one cell now matches; if both match, neither
			// is activated.
			if ( canActivate( from ) && !canActivate( to ) ) activate( from );
			if ( canActivate( to ) && !canActivate( from ) ) activate( to );

			break;
		case AddTile.IDX:
			hash ^= hashes[board[to]][to];
			// The tile moves into bits 4-7; for example, tile 11 becomes 176.
			board[to] |= ((AddTile)ai).tile << 4;
			hash ^= hashes[board[to]][to];
			offTiles &= ~(1 << ((AddTile)ai).tile);
			if ( canActivate( to ) ) activate( to );
			break;
		case AddPiece.IDX:
			hash ^= hashes[board[to]][to];
			// The mover's number goes into bits 2-3 and the shape into bits 0-1.
			board[to] |= (mover << 2) | ((AddPiece)ai).shape;
			hash ^= hashes[board[to]][to];
			offPieces[mover] &= ~(1 << ((AddPiece)ai).shape);
			if ( canActivate( to ) ) activate( to );
			break;
		}

		checkWinner();

		// The key of the old mover is removed and the key of the new mover added, with the history
		// key xored in between.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= hhashes[histCount];
		hash ^= phashes[mover];
	}

	private void checkWinner() {

		// A winner is decided only once every tile and piece is on the board. It is set only if
		// exactly one player meets the rule; if both or neither do, it stays unchanged.
		if ( offTiles == 0 && offPieces[RED] == 0 && offPieces[BLUE] == 0 ) {
			final boolean p1wins = checkWinner( 1 );
			final boolean p2wins = checkWinner( 2 );
			if ( p1wins && !p2wins ) winner = 1;
			else if ( p2wins && !p1wins ) winner = 2;
		}

	}

	private boolean checkWinner( final int who ) {
		// Colour 3's active shape sets the win rule, and with no active rule nobody wins. Rule 1
		// needs three of the player's pieces in a line. Rules 2 and 3 need all of the player's
		// pieces on tiles of a single colour or a single shape.
		switch ( active[3] ) {
		case 1:
			for ( final int[] line : LINES ) {
				if ( who( line[0] ) == who && who( line[1] ) == who && who( line[2] ) == who )
					return true;
			}
			break;
		case 2:
			int cols = 0;
			for ( final int cell : topology.liveCells() ) {
				if ( who( cell ) == who )
					cols |= (1 << tileColour( cell ));
			}
			if ( Integer.bitCount( cols ) == 1 )
				return true;
			break;
		case 3:
			int shapes = 0;
			for ( final int cell : topology.liveCells() ) {
				if ( who( cell ) == who )
					shapes |= (1 << tileShape( cell ));
			}
			if ( Integer.bitCount( shapes ) == 1 )
				return true;
			break;
		}
		return false;
	}

	private void activate( final int cell ) {
		final int col = tileColour( cell );
		final int shape = tileShape( cell );
		// For example, a piece landing on colour 3's triangle sets active[3] to 3, the shape-based
		// win rule. The hash swaps the key for the old value for the key for the new one.
		hash ^= ahashes[active[col]][col];
		active[col] = shape;
		hash ^= ahashes[active[col]][col];
	}

	private boolean canActivate( final int cell ) {
		// A tile with no piece has piece shape 0, which never equals a tile shape of 1 to 3, so it
		// cannot activate.
		if ( board[cell] != 0 && tileShape( cell ) == pieceShape( cell ) )
			return true;

		return false;
	}

	@Override
	public final List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add( new TileSkin() );
		skins.add( new PieceSkin() );
		skins.add( new RuleSkin() );
		return skins;
	}

	@Override
	public final String stateDescription() {
		return super.stateDescription();
	}

	@Override
	public final List<DrawableItem> drawables( final Object skin ) {
		final List<DrawableItem> drawables = super.drawables( skin );
		for ( final int i : topology.liveCells() ) {
			if ( board[i] != 0 ) {
				drawables.add( new DrawableItem( i, TileSkin.key( tileColour( i ), tileShape( i ) ) ) );
				if ( who( i ) != 0 )
					drawables.add( new DrawableItem( i, PieceSkin.key( who( i ), pieceShape( i ) ) ) );
			}
		}

		// Only the mover's off-board pieces are drawn, each in its own off-board slot.
		for ( int shp = 1; shp <= 3; ++shp ) {
			if ( (offPieces[mover] & (1 << shp)) != 0 )
				drawables.add( new DrawableItem( offPiece( shp ), PieceSkin.key( mover, shp ) ) );
		}

		for ( int col = 1; col <= 3; ++col ) {
			for ( int shp = 1; shp <= 3; ++shp ) {
				// The rule panel shows the plain key for the active shape, "=" for tiles still off
				// the board, and "x" for tiles that are placed but not active.
				if ( active[col] == shp )
					drawables.add( new DrawableItem( offTile( col, shp ), RuleSkin.key( col, shp ) ) );
				else if ( (offTiles & (1 << tile( col, shp ))) != 0 )
					drawables.add( new DrawableItem( offTile( col, shp ), RuleSkin.key( col, shp ) + "=" ) );
				else
					drawables.add( new DrawableItem( offTile( col, shp ), RuleSkin.key( col, shp ) + "x" ) );
			}
		}

		return drawables;
	}

	int offTile( final int col, final int shp ) {
		// These slots follow the three piece slots. On 9 cells, colour 2 shape 3 gives 9 + 3 + 6 +
		// 1 = 19.
		return topology.cellCount() + 3 + (shp - 1) * 3 + col - 1;
	}

	int offPiece( final int shp ) {
		// On 9 cells, the shapes use slots 9, 10 and 11.
		return topology.cellCount() + shp - 1;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces( new int[] {} );
	}

	@Override
	public final void initHashes( final int pieceDim, final int boardDim,
									final int playerDim ) {
		final Random r = HashGenerator.classRng( getClass() );
		// The 256 rows cover every 8-bit packed cell value.
		hashes = HashGenerator.hashArray2D( r, 256, boardDim );
		ahashes = HashGenerator.hashArray2D( r, 4, 4 );
		phashes = HashGenerator.hashArray1D( r, playerDim );
		chashes = HashGenerator.hashArray1D( r, playerDim + 2 );
		// Indexed by histCount in applyAction.
		hhashes = HashGenerator.hashArray1D( r, 1000 );

	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}

	/**
	 * For example, tile 9 gives colour 2 and shape 1, which is "Turquoise Circle".
	 */
	static final String tileDescription( final int tile ) {
		final int shp = tile & 3;
		final int col = tile >> 2;
		return CNAMES[col] + " " + SNAMES[shp];
	}

	static final String pieceDescription( final int shp ) {
		return SNAMES[shp];
	}
}
