/*
 * Picks the piece family for a game from the masterPieceList string in its JSON configuration and
 * returns that family's resolver.
 */
package game.chess.piece;

import aiai.core.utility.json.JSONUtilities;

import game.chess.piece.allshogi.AllShogiPieceResolver;
import game.chess.piece.faerie.FaeriePieceResolver;
import game.chess.piece.hex.HexPieceResolver;
import game.chess.piece.minimal.ChessPieceResolver;
import game.chess.piece.oneoff.ExtendedChessPieceResolver;
import game.chess.piece.xiangqi.XiangqiPieceResolver;

public final class PieceResolverFactory {
	
	public static final PieceResolver create(Object json) {
		// Lowercasing makes the match case-insensitive, so "Faerie" and "FAERIE" both select the
		// faerie resolver.
		String pieceList =
			JSONUtilities.findString(json, "masterPieceList", "all").toLowerCase();
		
		switch(pieceList) {
		case "minimalchess":
		case "minimal":
			return new ChessPieceResolver();
		case "extendedchess":
			return new ExtendedChessPieceResolver();
		case "faerie":
			return new FaeriePieceResolver();
		case "xiangqi":
			return new XiangqiPieceResolver(); 
		case "hexagonalchess":
			return new HexPieceResolver(); 
		case "shogi":
			return new AllShogiPieceResolver(); 				
		// Any name not listed stops setup with IllegalArgumentException instead of falling back to
		// some family.
		default:
				throw new IllegalArgumentException("No valid piece list found.");
		}
		
	}
		
}
