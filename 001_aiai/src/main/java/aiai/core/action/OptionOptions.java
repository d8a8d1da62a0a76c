package aiai.core.action;

/**
 * An action that is one of several numbered choices.
 */
public interface OptionOptions extends ActionInstance {
	/** @return the number of the choice. */
	int choice();
}
