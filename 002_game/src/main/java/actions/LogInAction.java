package actions;

import aiai.core.web.WebResponse;

import gui.Main;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URLEncoder;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import utility.Managed;

/**
 * Asks for a username and password, checks them with the site and, when they are accepted,
 * stores them as the identity; enabled only while nobody is logged in.
 */
public class LogInAction extends AbstractAction implements Managed {

	private static final String TITLE = "Log In";
	private static final long serialVersionUID = 5311625412380734317L;

	public LogInAction() {
		super(TITLE, null);
		Main.addToManagedComponents(this);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
    	// Prefilled with the stored username; the password always starts blank.
    	final JTextField username = new JTextField(Identity.getUsername(), 20);
    	final JPasswordField password = new JPasswordField(20);
    	final JPanel panel = new JPanel(new GridLayout(0, 1));
    	panel.add(new JLabel("Username:"));
    	panel.add(username);
    	panel.add(new JLabel("Password:"));
    	panel.add(password);

    	if (JOptionPane.showConfirmDialog(Main.mainWindow, panel, TITLE, JOptionPane.OK_CANCEL_OPTION,
    			JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
    		return;
    	}
    	final String user = username.getText().trim();
    	final String pwd = new String(password.getPassword());
    	// A blank username or password is dropped silently, with no call to the site.
    	if (user.isEmpty() || pwd.isEmpty()) {
    		return;
    	}

    	try {
    		final WebResponse response = RemoteCalls.loginAndGetStatus(user, pwd);
    		// The identity changes only once the site accepts the details.
    		if (response.isSuccess()) {
    			Identity.setUsername(user);
    			Identity.setPassword(user, pwd);
    			// Runs after both values are stored, so the managed actions see the new login when
    			// they re-enable.
    			Main.notifyIdentityChanged();
    			RemoteCalls.showSuccess(TITLE, response);
    		} else {
    			RemoteCalls.showError(TITLE, response);
    		}

    	} catch (IOException ex) {
    		// The typed password is not stored yet, so showException cannot mask it: mask it here.
    		String message = String.valueOf(ex.getMessage());
    		try {
    			// Only the URL-encoded form after "=" is masked; any other spelling of the
    			// password in the message is left as it is.
    			message = message.replace("=" + URLEncoder.encode(pwd, "UTF-8"), "=********");
    		} catch (Exception ignored) {
    			// UTF-8 is always there.
    		}
    		RemoteCalls.showException(TITLE, new IOException(message));
    	}
    }

    @Override
	public void identityChange() {
    	// Enabled only while nobody is logged in, the opposite of the other managed actions.
    	setEnabled(!Identity.isLoggedIn());
	}

}
