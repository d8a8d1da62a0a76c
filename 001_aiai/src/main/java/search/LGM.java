package search;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.node.Node;

/**
 * UCT with last-good-move playouts: a move that won for its player is remembered as the reply to
 * the move before it, and played in later playouts whenever that move comes up again and the reply
 * is legal; a remembered reply that loses is forgotten. Moves are told apart by the change they
 * make to the position hash.
 */
@ClassDescription(desc = "UCT with last good move (reply) playouts, remembering winning replies and forgetting losing ones.")
public class LGM extends UCT
{
	private static final int MAX_HISTORY = 1000;

	/** The winning reply to each move, both as hash changes. */
	private final Map<Long, Long> replies = new HashMap<>();
	/** This iteration's moves and their movers, up to MAX_HISTORY of them. */
	private final long[] moves = new long[MAX_HISTORY];
	private final int[] movers = new int[MAX_HISTORY];
	private int moveCount;
	/** Playouts longer than this stop and are scored by the domain; negative means no limit. */
	private int maxPlayoutLength = 200;

	@Override
	void resetSearch(Domain domain)
	{
		// Replies are learned within one search and dropped at the next.
		replies.clear();
		super.resetSearch(domain);
	}

	@Override
	protected void applyAction(Domain domState, int moveIndex)
	{
		final int mover = domState.getOwner();
		domState.applyNthAction(moveIndex);
		// Moves past MAX_HISTORY are played but not recorded, so they learn no replies.
		if (moveCount < MAX_HISTORY)
		{
			movers[moveCount] = mover;
			moves[moveCount++] = domState.lastHashDelta();
		}
	}

	/** As UCT's descent, but recording the moves: this starts each iteration. */
	@Override
	protected Node descendTree(final Domain domState, final Node node)
	{
		// The descent starts every iteration, so the move record is reset here, before any tree
		// move.
		moveCount = 0;
		Node current = node;
		while (current.allVisited() && !domState.isTerminal())
		{
			final Node next = UCBChoice(current);
			if (next == null)
				return current;
			current = next;
			// Uses the overridden applyAction, so tree moves are recorded alongside playout moves.
			applyAction(domState, current.n());
		}
		return current;
	}

	@Override
	protected void runSimulation(final Domain domState, final Node node)
	{
		int steps = 0;
		while (!domState.isTerminal() && (maxPlayoutLength < 0 || steps++ < maxPlayoutLength))
			applyAction(domState, chooseMove(domState));
		domState.evaluate();
	}

	/** @return the remembered reply to the last move if it is legal here, else a random move. */
	private int chooseMove(Domain domState)
	{
		final int numActions = domState.numActions();
		// Keyed on the previous move's hash change, which can be the last tree move.
		final Long reply = replies.get(domState.lastHashDelta());
		if (reply != null)
		{
			for (int mv = 0; mv < numActions; mv++)
			{
				// Compares the unboxed value; the first legal move with that hash change is
				// played.
				if (domState.relativeActionHash(mv) == reply)
					return mv;
			}
		}
		return ThreadLocalRandom.current().nextInt(numActions);
	}

	@Override
	protected void backpropagate(final Node node, final Domain domState)
	{
		super.backpropagate(node, domState);
		// Starts at 1 because the first recorded move has no recorded predecessor.
		for (int i = 1; i < moveCount; i++)
		{
			final Long previous = moves[i - 1];
			final Long reply = moves[i];
			// Scored for the player who made the reply.
			final int score = domState.mcScore(movers[i]);
			// A win stores or overwrites the reply. A loss removes it only if it is the stored
			// reply. A draw (0) changes nothing.
			if (score > 0)
				replies.put(previous, reply);
			else if (score < 0 && reply.equals(replies.get(previous)))
				replies.remove(previous);
		}
	}

	@Override
	public void init(Map<String, Object> params)
	{
		super.init(params);
		maxPlayoutLength = JSONUtilities.findInt(params, "playoutMoveLimit", defaults());
	}

	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = super.defaults();
		defaults.put("playoutMoveLimit", maxPlayoutLength);
		return defaults;
	}

	@Override
	protected String displayName()
	{
		return "Last good move UCT";
	}

	@Override
	public EnumSet<SearchTypes> searchTypes()
	{
		return EnumSet.of(SearchTypes.MONTE_CARLO, SearchTypes.TREE, SearchTypes.LEARNING, SearchTypes.EXPERIMENTAL);
	}

	@Override
	public boolean isCompatible(Domain game)
	{
		// Moves are keyed by hash changes, so Zobrist hashing is required.
		return game.supportsZobristHashing();
	}
}
