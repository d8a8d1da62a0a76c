package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Produces the moves and the threat footprint for one kind of piece, so each piece's movement rule
 * lives in its own implementation.
 */
public interface Generator {

	
	/** indicates that the calling function will accept an arbitrary number of moves */
	static int UNLIMITED = -1;


	int HALF = 0;



	static boolean PASSIVE = true;
	static boolean AGGRESSIVE = false;




	/**
	 * Adds every legal move for the piece at ps.cell to the engine; when onlyNeedOne is set, an
	 * implementation may stop after the first one.
	 */
	void generate(ChessEngine game, PieceState ps, boolean inCheck, boolean onlyNeedOne);



	/**
	 * Records in tm the cells this piece attacks, can move to, or threatens through a blocker.
	 */
	void threaten(ChessEngine game, PieceState ps, ThreatMap tm);




	/**
	 * Returns the set of cells reachable from cell, ignoring what occupies them.
	 */
	IBitBoard2D movesFrom(ChessEngine game, Piece p, int player, int cell, boolean actuallyAttacks);





	void init(ChessImmutables cs, Topology topology);



	void describeMoves(ChessEngine ce, Piece p, int player, StringBuilder psb);

	/** any additional fields in the rules, event triggers, etc */
	void modifyRules(ChessImmutables rules);

}
