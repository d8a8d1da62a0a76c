package aiai.core.domain.game;

/**
 * A game whose actions are taken from a fixed move catalogue.
 */
public interface FMCGame extends Game {
	/**
	 * The covariant return lets copies keep this type without a cast.
	 */
	@Override
	FMCGame deepCopy();
}
