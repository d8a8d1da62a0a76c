package aiai.core.utility.json;

import java.io.IOException;

/**
 * Thrown when a text (usually read from a file) is not valid JSON; the message gives the line and
 * column of the fault.
 */
public class JSONParserException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is an IOException, so callers that already handle file read errors catch it too.
	 */
	public JSONParserException(String message) {
		super(message);
	}
}
