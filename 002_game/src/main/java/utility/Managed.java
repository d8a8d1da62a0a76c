package utility;

/**
 * A component registered with gui.Main that is told when the user logs in or out, so it can
 * enable itself or reload what it shows.
 */
public interface Managed {

	/** Called after the stored identity changed (log in, log out, new account). */
	void identityChange();
}
