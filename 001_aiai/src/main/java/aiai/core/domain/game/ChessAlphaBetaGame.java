package aiai.core.domain.game;

/**
 * A chess-like game that the chess alpha-beta search plays.
 */
public interface ChessAlphaBetaGame extends MinimaxGame {
	/**
	 * The covariant return lets copies keep this type without a cast.
	 */
	@Override
	ChessAlphaBetaGame deepCopy();
}
