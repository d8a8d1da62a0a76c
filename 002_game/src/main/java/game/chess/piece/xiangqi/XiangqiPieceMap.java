/*
 * Stores one T per XiangqiPieces constant in an EnumMap, behind the PieceMap interface.
 */
package game.chess.piece.xiangqi;

import game.chess.piece.Piece;
import game.chess.piece.PieceMap;

import java.util.EnumMap;

public class XiangqiPieceMap<T> implements PieceMap<T> {
	private final EnumMap<XiangqiPieces, T> internal;
	
	public XiangqiPieceMap() {
		internal=new EnumMap<>(XiangqiPieces.class);
	}

	@Override
	public T get(Piece piece) {
		return internal.get(piece);
	}

	@Override
	public void put(Piece piece, T cells) {
		// The cast throws ClassCastException for any Piece that is not a XiangqiPieces constant,
		// while get simply returns null for such keys.
		internal.put((XiangqiPieces)piece, cells);
	}
}
