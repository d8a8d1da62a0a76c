/*
 * Is the common contract for every chess action: an engine-specific priority score and an apply
 * that changes the engine.
 */
package game.chess.actions;

import aiai.core.action.ActionInstance;
import aiai.core.action.ActionResolvesGraphically;

import game.chess.ChessEngine;

public interface ChessAction extends ActionInstance, ActionResolvesGraphically {
	int priority(ChessEngine e);
	void apply(ChessEngine g);
}
