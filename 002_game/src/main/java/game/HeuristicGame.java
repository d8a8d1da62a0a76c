/*
 * Abstract base for minimax games that always reports positions as stable and heuristic and
 * handles a null move with defaultNullMove; construction and init only defer to BaseGame.
 */
package game;

import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.FactoryException;

public abstract class HeuristicGame extends BaseGame implements MinimaxGame{

	public HeuristicGame() {
		super();
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
	}

	public HeuristicGame(HeuristicGame that) {
		super(that);
	}

	@Override
	public boolean isStable() {
		return true;
	}

	@Override
	public boolean isHeuristic() {
		return true;
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}
}
