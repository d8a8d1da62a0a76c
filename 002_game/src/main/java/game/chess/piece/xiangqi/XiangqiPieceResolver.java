/*
 * Supplies the Xiangqi piece family to generic code: lookup by name or notation, the list of
 * constants, and empty set and map instances for this family.
 */
package game.chess.piece.xiangqi;

import game.chess.piece.Piece;
import game.chess.piece.PieceResolver;

public class XiangqiPieceResolver implements PieceResolver {
	/**
	 * Built once, so values() returns this same array on every call and pieceCount is its length,
	 * 18.
	 */
	private static final XiangqiPieces[] VALUES=XiangqiPieces.values();
	
	@Override
	public Piece resolvePiece(String what) {return XiangqiPieces.resolvePiece(what);}
	@Override
	public Piece[] values() {return VALUES;}
	@Override
	public int pieceCount() {return VALUES.length;}

	@Override
	public XiangqiPieceSet emptySet() {return new XiangqiPieceSet();}
	@Override
	public <T> XiangqiPieceMap<T> emptyMap() {return new XiangqiPieceMap<>();}
}
