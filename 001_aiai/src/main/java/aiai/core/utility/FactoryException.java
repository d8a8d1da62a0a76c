package aiai.core.utility;

/**
 * Thrown when an object named by a json definition cannot be created or initialised.
 */
public class FactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public FactoryException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as a load error, as the cause.
	 */
	public FactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
