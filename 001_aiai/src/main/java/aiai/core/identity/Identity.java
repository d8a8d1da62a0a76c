/*
 * Stores the user's alias and one password per alias in the Preferences user node for this
 * package, under keys of the form alias/uid and alias/<name>/pwd. Each read returns a default when
 * nothing is stored.
 */
package aiai.core.identity;

import aiai.core.utility.Insecurity;

import java.util.prefs.Preferences;

public class Identity {

	public static final String getUsername() {
		Preferences prefs = Preferences.userNodeForPackage(Identity.class);
		// When no alias is stored, the operating-system login name from the user.name property is
		// used.
		String username = prefs.get("alias/uid", System.getProperty("user.name"));
		return username;
	}
	public static void setUsername(String username) {
		Preferences prefs = Preferences.userNodeForPackage(Identity.class);
		prefs.put("alias/uid", username);
	}

	public static void setPassword(String username, String password) {
		Preferences prefs = Preferences.userNodeForPackage(Identity.class);
		prefs.put("alias/"+username+"/pwd", password);
	}

	public static String getPassword(String username) {
		Preferences prefs = Preferences.userNodeForPackage(Identity.class);
		// When no password is stored for this name, the value from
		// Insecurity.unsafeUsernameToPassword is returned instead.
		String password = prefs.get("alias/"+username+"/pwd", Insecurity.unsafeUsernameToPassword(username));
		return password;
	}	

	/** The stored password of the current user. */
	public static String getPassword() {
		return getPassword(getUsername());
	}

	/** True once a password is stored for the current user. */
	public static boolean isLoggedIn() {
		return !getPassword().isEmpty();
	}
}
