package game.chess.piece;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The moves of pieces from each piece set (their tables in ChessConstants) from set positions,
 * played through DomainWrapper from mgl/chess/Chess.mgl with the piece list, board and pieces
 * replaced.
 */
class PieceSetMovesTest {

	private static final String CHESS = "mgl/chess/Chess.mgl";
	private static final String ENDS = "\"rules\": {\"endCondition\": [{\"condition\": \"checkmated\", \"result\": \"loss\"}]}";

	/** Chess.mgl with the piece list, board and pieces given (JSON members) and a plain end condition. */
	private static DomainWrapper position(String overrides) throws Exception {
		Map<String, Object> def = JSONUtilities.stringToMap(FileUtils.loadResFile(CHESS));
		def.putAll(JSONUtilities.stringToMap("{" + overrides + ", " + ENDS + "}"));
		return new DomainWrapper(def, false);
	}

	private static String square(int size, String list, String pieces) {
		return "\"masterPieceList\": \"" + list + "\", \"topology\": {\"class\": \"topology.SquareAll\", \"size\": " + size + "}, \"onboard\": [" + pieces + "]";
	}

	private static String piece(String who, String what, String... where) {
		return "{\"who\": \"" + who + "\", \"what\": \"" + what + "\", \"where\": [\"" + String.join("\", \"", where) + "\"]}";
	}

	private static List<String> moves(DomainWrapper dw) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < dw.domain().numActions(); i++)
			names.add(dw.domain().actionDescription(i));
		return names;
	}

	/** The moves of the piece on a cell, e.g. "N a1" gives [N a1-b3, N a1-c2]. */
	private static Set<String> movesOf(DomainWrapper dw, String pieceAndCell) {
		Set<String> result = new TreeSet<>();
		for (String move : moves(dw))
			if (move.startsWith(pieceAndCell + "-") || move.startsWith(pieceAndCell + "x")) result.add(move);
		return result;
	}

	@Test
	void minimalSetKnightsPawnsAndSliders() throws Exception {
		DomainWrapper chess = DomainWrapper.defaultForTesting(CHESS);
		assertEquals(20, moves(chess).size());
		assertEquals(Set.of("N b1-a3", "N b1-c3"), movesOf(chess, "N b1"));
		assertEquals(Set.of("P e2-e3", "P e2-e4"), movesOf(chess, "P e2"));
		chess.applyAction("P e2-e4");
		assertEquals(Set.of("P e7-e6", "P e7-e5"), movesOf(chess, "P e7"), "Black's pawns move down the board");

		DomainWrapper dw = position(square(8, "minimal", piece("White", "King", "h1") + ", " + piece("White", "Knight", "a1") + ", "
				+ piece("White", "Queen", "d4") + ", " + piece("Black", "King", "a8")));
		assertEquals(Set.of("N a1-b3", "N a1-c2"), movesOf(dw, "N a1"));
		assertEquals(26, movesOf(dw, "Q d4").size(), "7 along the file and the rank, 6 on each diagonal but a1");
	}

	@Test
	void faerieLeapersAndBentRiders() throws Exception {
		DomainWrapper dw = position(square(8, "faerie", piece("White", "King", "h1") + ", " + piece("White", "Camel", "d4") + ", "
				+ piece("White", "Griffon", "a1") + ", " + piece("White", "Crab", "e5") + ", " + piece("Black", "King", "h8") + ", "
				+ piece("Black", "Crab", "e4")));
		assertEquals(Set.of("Ca d4-c1", "Ca d4-e1", "Ca d4-a3", "Ca d4-g3", "Ca d4-a5", "Ca d4-g5", "Ca d4-c7", "Ca d4-e7"), movesOf(dw, "Ca d4"));
		// one step diagonally, then on outwards along the rank or the file
		assertEquals(13, movesOf(dw, "Griffon a1").size());
		// narrow knight leaps forward, wide ones backward, for each side its own way
		assertEquals(Set.of("Crab e5-d7", "Crab e5-f7", "Crab e5-c4", "Crab e5-g4"), movesOf(dw, "Crab e5"));
		dw.applyAction("K h1-g1");
		assertEquals(Set.of("Crab e4-d2", "Crab e4-f2", "Crab e4-c5", "Crab e4-g5"), movesOf(dw, "Crab e4"));
	}

	@Test
	void xiangqiHorseIsBlockedByThePieceOnItsLeg() throws Exception {
		DomainWrapper dw = position("\"masterPieceList\": \"xiangqi\", \"topology\": {\"class\": \"topology.SquareAll\", \"rows\": 10, \"cols\": 9}, \"onboard\": ["
				+ piece("White", "XGENERAL", "e1") + ", " + piece("White", "XHORSE", "b1", "h5") + ", " + piece("White", "XCHARIOT", "b2") + ", "
				+ piece("Black", "XGENERAL", "e10") + "], \"rules\": {\"zones\": ["
				+ "{\"who\": \"White\", \"name\": \"Palace\", \"zone\": [\"d1\", \"e1\", \"f1\", \"d2\", \"e2\", \"f2\", \"d3\", \"e3\", \"f3\"]}, "
				+ "{\"who\": \"Black\", \"name\": \"Palace\", \"zone\": [\"d8\", \"e8\", \"f8\", \"d9\", \"e9\", \"f9\", \"d10\", \"e10\", \"f10\"]}]}");
		assertEquals(Set.of("H b1-d2"), movesOf(dw, "H b1"), "b2 blocks the way to a3 and c3");
		assertEquals(Set.of("H h5-g7", "H h5-i7", "H h5-g3", "H h5-i3", "H h5-f6", "H h5-f4"), movesOf(dw, "H h5"));
		assertEquals(Set.of("G e1-d1", "G e1-f1", "G e1-e2"), movesOf(dw, "G e1"));
	}

	@Test
	void hexKnightRookAndPawn() throws Exception {
		DomainWrapper dw = position("\"masterPieceList\": \"hexagonalchess\", \"topology\": {\"class\": \"topology.ChessHex\", \"size\": 6}, \"onboard\": ["
				+ piece("White", "King", "a6") + ", " + piece("White", "Knight", "f6") + ", " + piece("White", "Rook", "k1") + ", "
				+ piece("White", "Pawn", "c4") + ", " + piece("Black", "King", "k6") + ", " + piece("Black", "Pawn", "c5", "d3") + "]");
		assertEquals(12, movesOf(dw, "N f6").size(), "a hex knight in the middle leaps 12 ways");
		// from the corner: 4 up to the knight, 4 and a capture up the edge, 5 along the bottom
		assertEquals(14, movesOf(dw, "R k1").size());
		// White's pawns step east and take north-east or south-east
		assertEquals(Set.of("P c4-d4", "P c4xc5", "P c4xd3"), movesOf(dw, "P c4"));
	}

	@Test
	void shogiAndExtendedSetsMoveEachSideForwards() throws Exception {
		DomainWrapper shogi = position(square(8, "shogi", piece("White", "EMPEROR", "h1") + ", " + piece("White", "Lance", "a1") + ", "
				+ piece("White", "GO_BETWEEN", "d4") + ", " + piece("Black", "EMPEROR", "h8") + ", " + piece("Black", "Lance", "a6")));
		assertEquals(Set.of("L a1-a2", "L a1-a3", "L a1-a4", "L a1-a5", "L a1xa6"), movesOf(shogi, "L a1"));
		assertEquals(Set.of("GB d4-d3", "GB d4-d5"), movesOf(shogi, "GB d4"));
		shogi.applyAction("L a1-a2");
		assertEquals(Set.of("L a6-a5", "L a6-a4", "L a6-a3", "L a6xa2"), movesOf(shogi, "L a6"));

		DomainWrapper extended = position(square(8, "extendedchess", piece("White", "King", "e1") + ", " + piece("White", "ANDALUSIA_SOLDIER", "d4") + ", "
				+ piece("Black", "King", "e8") + ", " + piece("Black", "ANDALUSIA_SOLDIER", "d6")));
		assertEquals(Set.of("P d4-c5", "P d4-d5", "P d4-e5", "P d4-c4", "P d4-e4"), movesOf(extended, "P d4"));
		extended.applyAction("P d4-d5");
		assertEquals(Set.of("P d6xd5", "P d6-c5", "P d6-e5", "P d6-c6", "P d6-e6"), movesOf(extended, "P d6"));
	}

	@Test
	void royalGuardPawnTakesStraightAheadOnItsKingsSubgrid() throws Exception {
		// c6 has the parities of file and rank of its King's e8, so the pawn takes c5 as well as d5; with the King on f8 it doesn't
		DomainWrapper dw = position(square(8, "extendedchess", piece("White", "King", "d4") + ", " + piece("White", "Rook", "h1") + ", "
				+ piece("Black", "King", "e8") + ", " + piece("Black", "RG_PAWN", "c6")));
		assertEquals(Set.of("K d4-c3", "K d4-c4", "K d4-d3", "K d4-e3", "K d4-e4", "K d4-e5"), movesOf(dw, "K d4"));
		dw.applyAction("R h1-h2");
		dw.applyAction("K e8-f8");
		assertEquals(Set.of("K d4-c3", "K d4-c4", "K d4-c5", "K d4-d3", "K d4-e3", "K d4-e4", "K d4-e5"), movesOf(dw, "K d4"));
	}

	@Test
	void royalGuardBishopStepsAsAKingOnItsKingsSubgrid() throws Exception {
		// the bishop on c6 guards c5 by its King's step and d5 and e4 by its diagonal
		DomainWrapper dw = position(square(8, "extendedchess", piece("White", "King", "d4") + ", " + piece("Black", "King", "e8") + ", "
				+ piece("Black", "RG_BISHOP", "c6")));
		assertEquals(Set.of("K d4-c3", "K d4-c4", "K d4-d3", "K d4-e3", "K d4-e5"), movesOf(dw, "K d4"));
	}

	@Test
	void aliceCapturesOnlyOntoAnEmptyCellOfTheOtherBoard() throws Exception {
		// Files a-h are one board and i-p the other: a piece moves or captures on its own board and
		// then goes to the same cell of the other one (a5 to i5), which must be empty.
		DomainWrapper dw = position("\"masterPieceList\": \"extendedchess\", \"topology\": {\"class\": \"topology.SquareAll\", \"cols\": 16, \"rows\": 8}, \"onboard\": ["
				+ piece("White", "ALICE_KING", "d1") + ", " + piece("White", "ALICE_ROOK", "a1") + ", " + piece("White", "ALICE_KNIGHT", "d4") + ", "
				+ piece("White", "ALICE_PAWN", "f2") + ", " + piece("White", "ALICE_BISHOP", "k2") + ", " + piece("Black", "ALICE_KING", "h8") + ", "
				+ piece("Black", "ALICE_KNIGHT", "c2") + ", " + piece("Black", "ALICE_PAWN", "a5", "e6", "e3", "f5") + ", " + piece("Black", "ALICE_ROOK", "i5", "m6", "m3") + "]");
		// c2, a5, e6 and e3 are not taken, as k2, i5, m6 and m3 are occupied; f5 is, as n5 is free
		assertEquals(Set.of("K d1-c1-k1"), movesOf(dw, "K d1"));
		assertEquals(Set.of("R a1-a2-i2", "R a1-a3-i3", "R a1-a4-i4", "R a1-b1-j1", "R a1-c1-k1"), movesOf(dw, "R a1"));
		assertEquals(Set.of("N d4-e2-m2", "N d4-b3-j3", "N d4-f3-n3", "N d4-b5-j5", "N d4-f5-n5", "N d4-c6-k6"), movesOf(dw, "N d4"));
		assertEquals(Set.of("P f2-f3-n3"), movesOf(dw, "P f2"));
	}

	@Test
	void kingsColourKingMayNotStayOnOrStepOntoASlidersRay() throws Exception {
		// The castles and walls are rules of their own, so the definition is built here with them.
		Map<String, Object> def = JSONUtilities.stringToMap(FileUtils.loadResFile(CHESS));
		def.putAll(JSONUtilities.stringToMap("{\"masterPieceList\": \"hexagonalchess\", \"topology\": {\"class\": \"topology.ChessHex\", \"size\": 6}, \"onboard\": ["
				+ piece("White", "KC_KING", "a6") + ", " + piece("White", "KC_QUEEN", "f5") + ", " + piece("Black", "KC_KING", "k6") + ", "
				+ piece("Black", "KC_QUEEN", "k3") + "], \"rules\": {\"endCondition\": [{\"condition\": \"checkmated\", \"result\": \"loss\"}], \"zones\": ["
				+ "{\"who\": \"White\", \"name\": \"Castle\", \"zone\": [\"a6\", \"a5\", \"b6\", \"b7\"]}, {\"who\": \"White\", \"name\": \"Wall\", \"zone\": [\"c6\"]}, "
				+ "{\"who\": \"Black\", \"name\": \"Castle\", \"zone\": [\"k6\", \"k5\", \"j6\", \"j7\", \"j5\", \"k4\", \"i6\", \"i7\"]}, "
				+ "{\"who\": \"Black\", \"name\": \"Wall\", \"zone\": [\"h6\"]}]}}"));
		DomainWrapper dw = new DomainWrapper(def, false);
		dw.applyAction("K a6-b6");
		// the queen on f5 could take the king on j5 or k5
		assertEquals(Set.of("K k6-j7", "K k6-j6", "K k6-i7"), movesOf(dw, "K k6"));

		dw = new DomainWrapper(def, false);
		dw.applyAction("Q f5-f6");
		// in check along f6-k6: the king leaves the ray or the queen blocks it on h6
		assertEquals(Set.of("K k6-j7", "K k6-k5", "K k6-j5", "K k6-i7", "Q k3-h6"), new TreeSet<>(moves(dw)));
	}

	@Test
	void doubleMoveZoneMayNameAZone() throws Exception {
		Map<String, Object> def = JSONUtilities.stringToMap(FileUtils.loadResFile(CHESS));
		def.putAll(JSONUtilities.stringToMap("{" + square(8, "minimal", piece("White", "King", "h1") + ", " + piece("White", "Pawn", "d2", "e2") + ", "
				+ piece("Black", "King", "h8")) + ", \"rules\": {\"endCondition\": [{\"condition\": \"checkmated\", \"result\": \"loss\"}], "
				+ "\"zones\": [{\"who\": \"White\", \"name\": \"Home\", \"zone\": [\"e2\"]}], "
				+ "\"doubleMoves\": [{\"who\": \"White\", \"what\": \"Pawn\", \"zone\": [\"Home\"]}]}}"));
		DomainWrapper dw = new DomainWrapper(def, false);
		assertEquals(Set.of("P e2-e3", "P e2-e4"), movesOf(dw, "P e2"));
		assertEquals(Set.of("P d2-d3"), movesOf(dw, "P d2"));
	}
}
