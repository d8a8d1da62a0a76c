package aiai.core.domain.game;

import aiai.core.MglCompliant;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawable;
import aiai.core.world.topology.Topology;

/**
 * A board game loaded from an .mgl file: a Domain with a topology, skins and drawable items.
 */
public interface Game extends Domain, MglCompliant, Drawable {
	/** The winner of a game still in progress. */
	int NO_WINNER = 0;

	/** The player ids of two player games, by number and by colour. */
	int PLAYER_1 = 1;
	int PLAYER_2 = 2;
	/**
	 * WHITE and BLACK share the values of PLAYER_1 and PLAYER_2, so either naming reaches the same
	 * player.
	 */
	int WHITE = 1;
	int BLACK = 2;

	/**
	 * The state of an ended game without a single winner, indexed by minus the winner: -1 a draw,
	 * -3 a loss for everyone, -4 a game stopped by the move limit or a failure, -5 a win shared by
	 * the leading players.
	 */
	String[] STATE_DESCRIPTIONS = { "In progress", "Draw", "No result", "All players lost",
			"Game stopped without a winner", "Shared win" };

	/** @return the topology the game's rules are played on. */
	Topology topology();

	/** @return the number of actions the current state offers. */
	@Override
	int numActions();

	/** Passes the turn to the next player without changing the board. */
	void nullMove();

	/**
	 * Each sub-interface narrows deepCopy again, so a copy keeps the caller's interface type.
	 */
	@Override
	Game deepCopy();
}
