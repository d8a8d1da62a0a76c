package game.chess.turn;

import game.chess.ChessEngine;

/**
 * Chosen per game by TurnChangeFactory from the "changer" field of the game's JSON.
 */
public interface TurnChanger
{
	/** Does this game state result in a change of turn? */
	public boolean isChange(ChessEngine game);
}
