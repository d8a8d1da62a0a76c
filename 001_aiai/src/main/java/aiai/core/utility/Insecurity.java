package aiai.core.utility;

/**
 * Defaults for stored credentials.
 */
public final class Insecurity {

	private Insecurity() {
	}

	/**
	 * The password assumed for a user with none stored.
	 */
	public static String unsafeUsernameToPassword(String username) {
		// No password is derived from the name, so a stored password is always needed to sign in.
		return "";
	}
}
