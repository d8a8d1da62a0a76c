package aiai.core.utility;

/**
 * Told by a DomainWrapper when its game changes or is saved, so that a user interface can follow.
 */
public interface DomainNotifier {
	/** The wrapper now holds the game loaded from fileName. */
	void domainChange(String fileName);

	/** The game was saved to fileName. */
	void savedFile(String fileName);
}
