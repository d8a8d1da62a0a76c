/*
 * Modal dialog that collects a new account's username, password, email and notification choice.
 * Because the dialog is application modal, a caller's setVisible(true) blocks until OK or Cancel
 * hides it, and the caller then reads the public fields. OK copies the input into those fields
 * only after validateFields passes. Cancel sets username and password to null, and closing the
 * window frame sets nothing.
 */
package gui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import springutils.SpringUtilities;

@SuppressWarnings("javadoc")
public class NewAccountDlg extends JDialog implements ActionListener
{
    private static final long      serialVersionUID     = -4813896810446162269L;
    private static final String    BUTTON_TEXT_OK       = "OK";
    private static final String    BUTTON_TEXT_CANCEL   = "Cancel";

    /**
     * Set only by actionPerformed. Cancel resets username and password to null but leaves
     * emailAddress and notificationsOn as they were.
     */
    public String                  username;
    public String                  password;
    public boolean                 notificationsOn;
    public String                  emailAddress;
    private final JTextField       enterUsername;
    private final JTextField       enterPassword;
    private final JTextField       enterEmail;
    private final JCheckBox        enableNotifications;


//**************************************************************************************************
//**************************************************************************************************

    public NewAccountDlg()
    {
        // Owned by the main window and application modal, so other windows of the application take
        // no input while this is open; it is centred over the main window below.
        super(Main.mainWindow,"Create new account", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top,BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        top.add(SpringUtilities.leftJustify(
                new JLabel("Username (4+ chars, alphanumeric):")));
        enterUsername = new JTextField();
        top.add(enterUsername);
        top.add(SpringUtilities.leftJustify(
                new JLabel("Password (4+ chars, any):")));
        enterPassword = new JTextField();
        top.add(enterPassword);

        top.add(SpringUtilities.leftJustify(
                new JLabel("Email (required):")));
        enterEmail = new JTextField();
        top.add(enterEmail);

        top.add(SpringUtilities.leftJustify(
                new JLabel("Receive email notifications (optional):")));
        enableNotifications = new JCheckBox();
        top.add(SpringUtilities.leftJustify(enableNotifications));

        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea,BoxLayout.LINE_AXIS));
        top.add(buttonArea);

        // Each button's action command equals its text constant, which is what actionPerformed
        // switches on.
        JButton b1 = new JButton(BUTTON_TEXT_OK);
        b1.setActionCommand(BUTTON_TEXT_OK);
        b1.addActionListener( this );
        buttonArea.add(b1);

        JButton b2 = new JButton(BUTTON_TEXT_CANCEL);
        b2.setActionCommand(BUTTON_TEXT_CANCEL);
        b2.addActionListener( this );
        buttonArea.add(b2);

        pack();
        setLocationRelativeTo(Main.mainWindow);
    }

//**************************************************************************************************
//**************************************************************************************************

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        switch (e.getActionCommand()) {
            case BUTTON_TEXT_CANCEL:
                username = password = null;
                // The dialog is hidden rather than disposed, so the caller can still read the
                // result fields afterwards.
                setVisible( false );
                break;
            case BUTTON_TEXT_OK:
                // A failed check leaves the dialog open with the offending field in red, so the
                // user can correct it and press OK again.
                if (!validateFields()) break;
                username = enterUsername.getText();
                password = enterPassword.getText();
                emailAddress = enterEmail.getText();
                notificationsOn = enableNotifications.isSelected();
                setVisible( false );
                break;
        }
    }

    /**
     * Checks in order: username length, then username characters, then password length, then that
     * the email is not empty. The first failure shows one warning and stops.
     */
    private boolean validateFields() {
        // Colours are reset first, so a field marked red by an earlier attempt turns black again
        // once it passes.
        enterUsername.setForeground(Color.BLACK);
        enterPassword.setForeground(Color.BLACK);
        enterEmail.setForeground(Color.BLACK);

        // Example: "ab" fails the length check, and "abc!" passes the length check but fails the
        // alphanumeric one; only the first failure is reported.
        String tempUname = enterUsername.getText();
        if (tempUname.length() < 4) {
            JOptionPane.showMessageDialog(Main.mainWindow,
                    "Username [" + tempUname + "] is too short!",
                    "Input Error", JOptionPane.WARNING_MESSAGE);
            enterUsername.setForeground(Color.RED);
            return false;
        }

        if (!isAlphanumeric(tempUname)) {
            JOptionPane.showMessageDialog(Main.mainWindow,
                    "Username [" + tempUname + "] is not alphanumeric!",
                    "Input Error", JOptionPane.WARNING_MESSAGE);
            enterUsername.setForeground(Color.RED);
            return false;
        }

        String tempPwd = enterPassword.getText();
        if (tempPwd.length() < 4) {
            JOptionPane.showMessageDialog(Main.mainWindow,
                    "Password [" + tempPwd + "] is too short!",
                    "Input Error", JOptionPane.WARNING_MESSAGE);
            enterPassword.setForeground(Color.RED);
            return false;
        }

        String tempEmail = enterEmail.getText();
        // Whitespace-only input counts as empty; only emptiness is checked here.
        if (tempEmail.trim().isEmpty()) {
            JOptionPane.showMessageDialog(Main.mainWindow,
                    "Email is required!",
                    "Input Error", JOptionPane.WARNING_MESSAGE);
            enterEmail.setForeground(Color.RED);
            return false;
        }

        return true;
    }

    /**
     * Accepts only ASCII letters and digits, so accented letters fail. The pattern also matches an
     * empty string, but the length check runs first.
     */
    private static boolean isAlphanumeric(String str)
    {
      return str.matches("^[a-zA-Z0-9]*$") ? true: false;
    }
}
