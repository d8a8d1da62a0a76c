package search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import search.hash.ABPosHashEntry;
import search.test.Mirror;
import search.test.ReflectX;
import search.test.ReflectY;

/**
 * The searches of the player's registry on real games: a legal move within the budget, a win in one
 * taken, a loss in one blocked, and the move alpha-beta keeps in its position table.
 */
class SearchesTest
{
	/** Tic-tac-toe on game.LineGames, the line game that alpha-beta can search (mgl/TicTacToe.mgl uses a class it can't). */
	private static final String TTT = "{\"class\": \"game.LineGames\", \"detail\": {\"name\": \"TTT\"},"
			+ " \"topology\": {\"class\": \"topology.SquareAll\", \"size\": 3}, \"lineDefinitions\": [{\"direction\": \"N\", \"min\": 3},"
			+ " {\"direction\": \"E\", \"min\": 3}, {\"direction\": \"NE\", \"min\": 3}, {\"direction\": \"NW\", \"min\": 3}]}";
	/** White king c3 and rook d1 against the black king a4 on a 4x4 board: R d1-a1 mates. */
	private static final String CHESS = "{\"class\": \"game.chess.ChessEngine\", \"detail\": {\"name\": \"Mini chess\"},"
			+ " \"masterPieceList\": \"minimal\", \"topology\": {\"class\": \"topology.SquareAll\", \"rows\": 4, \"cols\": 4},"
			+ " \"onboard\": [{\"who\": \"White\", \"what\": \"King\", \"where\": [\"c3\"]}, {\"who\": \"White\", \"what\": \"Rook\", \"where\": [\"d1\"]},"
			+ " {\"who\": \"Black\", \"what\": \"King\", \"where\": [\"a4\"]}],"
			+ " \"rules\": {\"endCondition\": [{\"condition\": \"checkmated\", \"result\": \"loss\"}, {\"condition\": \"stalemated\"}]}}";
	/**
	 * A file already on the classpath, unlike the two positions below, which only exist as JSON
	 * strings.
	 */
	private static final String C4 = "mgl/MakeALine/Connect 4.mgl";

	@TempDir
	static Path dir;
	private static String ttt, chess;

	@BeforeAll
	static void writeGames() throws Exception
	{
		// defaultForTesting takes a path, so the JSON positions are written out as .mgl files
		// first.
		ttt = Files.writeString(dir.resolve("ttt.mgl"), TTT).toString();
		chess = Files.writeString(dir.resolve("chess.mgl"), CHESS).toString();
	}

	static Stream<Class<? extends Search>> searches()
	{
		return SearchUtils.listAllSearches().stream();
	}

	/** The searches meant to play well: not experimental, not a deliberately weak or wrapping one. */
	static Stream<Class<? extends Search>> strongSearches()
	{
		// Each class is instantiated only to read its types, so a class without a public
		// no-argument constructor fails here already.
		return searches().filter(c -> {
			EnumSet<SearchTypes> types = newSearch(c).searchTypes();
			return !types.contains(SearchTypes.EXPERIMENTAL) && !types.contains(SearchTypes.META) && !types.contains(SearchTypes.STUPID);
		});
	}

	private static Search newSearch(Class<? extends Search> c)
	{
		try
		{
			return c.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(c + " can't be created as the selection dialogue does", e);
		}
	}

	/**
	 * A negative secs means no clock. The map from defaults() is changed before init, so only
	 * values put here differ from a search's defaults.
	 */
	private static Search configured(Class<? extends Search> c, int its, double secs)
	{
		Search s = newSearch(c);
		Map<String, Object> p = s.defaults();
		p.put("maxIterations", its);
		p.put("maxSearchSecs", secs);
		if (secs < 0)
			p.put("searchDepth", 9); // with no clock, alpha-beta stops at a whole game of tic-tac-toe
		p.put("quietMode", Boolean.TRUE);
		s.init(p);
		return s;
	}

	private static DomainWrapper game(String file, String... moves) throws Exception
	{
		// Each call starts a fresh game, so a search running on one position never sees another
		// test's moves.
		DomainWrapper dw = DomainWrapper.defaultForTesting(file, 1);
		for (String m : moves)
			dw.applyAction(m);
		return dw;
	}

	private static List<String> legalMoves(Domain dom)
	{
		List<String> moves = new ArrayList<>();
		for (int i = 0; i < dom.numActions(); i++)
			moves.add(dom.actionDescription(i));
		return moves;
	}

	@ParameterizedTest
	@MethodSource("searches")
	void picksLegalMoveWithinBudget(Class<? extends Search> c) throws Exception
	{
		// ChessAlphaBeta gets the mate position; every other search gets an empty tic-tac-toe
		// board.
		Domain dom = game(c == ChessAlphaBeta.class ? chess : ttt).domain();
		// Taken before the search so that any move left applied to the caller's game shows up as a
		// changed hash.
		long hash = dom.hash();
		Search s = configured(c, -1, 0.1);
		assertTrue(s.isCompatible(dom));
		long start = System.currentTimeMillis();
		String move = s.search(null, dom, null);
		double secs = (System.currentTimeMillis() - start) / 1000.0;
		assertTrue(legalMoves(dom).contains(move), c.getSimpleName() + " chose " + move);
		assertEquals(hash, dom.hash(), "the caller's game must be left as it was");
		// The wrappers run their delegate once per root move.
		int runs = s.searchTypes().contains(SearchTypes.META) ? dom.numActions() : 1;
		// Seconds to spare for a busy machine: ParallelAB's 0.1s search took 2.4s on 2 busy cores.
		assertTrue(secs < 0.1 * runs + 5, c.getSimpleName() + " took " + secs + "s");
	}

	@Test
	void chessAlphaBetaMates() throws Exception
	{
		DomainWrapper dw = game(chess);
		// No clock and depth 9, so the result does not depend on machine speed.
		assertEquals("R d1-a1", configured(ChessAlphaBeta.class, -1, -1.0).search(null, dw.domain(), null));
	}

	/** Where a search can't play Connect 4 (alpha-beta needs a MinimaxGame) it plays tic-tac-toe. */
	@ParameterizedTest
	@MethodSource("strongSearches")
	void takesWinInOneAndBlocksLossInOne(Class<? extends Search> c) throws Exception
	{
		// Compatibility with Connect 4 picks both positions and both expected answers.
		boolean c4 = newSearch(c).isCompatible(game(C4).domain());
		// Connect 4: the mover holds a1 b1 c1 and d1 wins. Tic-tac-toe: the mover holds a1 b1 and
		// c1 wins.
		DomainWrapper win = c4 ? game(C4, "a1", "a2", "b1", "b2", "c1", "c2") : game(ttt, "a1", "a2", "b1", "b2");
		// The opponent holds b1 c1 d1 (a1 is taken, so only e1 blocks), or b2 b1, so only b3
		// blocks; in neither does the mover have a win of its own.
		DomainWrapper block = c4 ? game(C4, "a1", "b1", "a2", "c1", "g1", "d1") : game(ttt, "a1", "b2", "c1", "b1");
		// No clock, which cuts a search short on a slow or busy machine: the Monte Carlo searches (those that play
		// Connect 4) stop at their 3000 iterations (MC picks the block only about 3 times in 4 at 300), the
		// alpha-beta ones at their depth.
		assertEquals(c4 ? "d1" : "c1", configured(c, 3000, -1.0).search(null, win.domain(), null), "win in one");
		assertEquals(c4 ? "e1" : "b3", configured(c, 3000, -1.0).search(null, block.domain(), null), "block");
	}

	@Test
	void mirrorPlayersAnswerTheLastMove() throws Exception
	{
		// From a1 on a 3x3 board: the point reflection is c3, the reflection in x is a3 and the
		// reflection in y is c1.
		DomainWrapper dw = game(ttt, "a1");
		assertEquals("c3", new Mirror().search(dw));
		assertEquals("a3", new ReflectX().search(dw));
		assertEquals("c1", new ReflectY().search(dw));
	}

	@Test
	void alphaBetaKeepsItsRootMoveInItsPositionTable() throws Exception
	{
		// The win-in-one position, so the root has a single clear best move.
		DomainWrapper dw = game(ttt, "a1", "a2", "b1", "b2");
		AlphaBeta ab = (AlphaBeta) configured(AlphaBeta.class, -1, -1.0);
		String move = ab.search(null, dw.domain(), null);
		// getNoCreate looks up without inserting, so a null root means the search never stored it.
		ABPosHashEntry root = (ABPosHashEntry) ab.positionTable.getNoCreate(dw.domain().hash());
		assertNotNull(root);
		// bestMove holds an action index, not a move name.
		assertEquals(move, dw.domain().actionDescription(root.bestMove));
	}
}
