/*
 * Builds a modal dialog for picking recipients and writing a message. The constructor lays out a
 * username field, a list of active users (only when ChallengeParamsDlg2.fetchUsers returns some),
 * a wrapping message area and OK and Cancel buttons. A double click in the list goes through
 * addUsername into the field. A button press goes through actionPerformed, which sets or clears
 * the two public fields and then hides and disposes the dialog, so the blocked setVisible(true)
 * call in the caller returns.
 */
package gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import springutils.SpringUtilities;

/**
 * Modal dialog asking for the recipients (comma separated; a double click on an active user adds
 * him) and the text of a message. Once it is hidden, callers read usernames and message; after
 * Cancel or a window close both are null.
 */
public class SendToUserDlg extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 2913541163478526160L;
    /**
     * The button labels double as their action commands, so the switch in actionPerformed matches
     * on these same strings; renaming one label renames its command too.
     */
    private static final String BUTTON_TEXT_OK     = "OK";
    private static final String BUTTON_TEXT_CANCEL = "Cancel";

    /** Comma separated list of the recipients' usernames. */
    public String usernames;
    /**
     * Trimmed text of the message area, set only by OK; an OK with an empty area gives "" rather
     * than null, so null alone marks a cancel.
     */
    public String message;
    private final JTextField enterUsernames;
    private final JTextArea  enterMessage;

    public SendToUserDlg()
    {
        // Application-modal and owned by the main window, so the caller's setVisible(true) blocks
        // until actionPerformed hides the dialog.
        super(Main.mainWindow, "Send message", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing from the window frame never reaches actionPerformed, so both fields keep their
        // initial value.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        top.add(SpringUtilities.leftJustify(new JLabel("Usernames (comma separated):")));
        enterUsernames = new JTextField();
        top.add(enterUsernames);

        // The active users are offered for convenience; any username may be typed.
        final String[] users = ChallengeParamsDlg2.fetchUsers();
        // With no users fetched, the label and list are left out and only the typed field remains.
        if (users != null && users.length > 0)
        {
            top.add(SpringUtilities.leftJustify(new JLabel("Active users (double click to add):")));
            final JList<String> activeUsers = new JList<>(users);
            activeUsers.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    // The first click of the pair has already selected the row, so the selected
                    // value is the clicked user.
                    if (evt.getClickCount() == 2 && activeUsers.getSelectedValue() != null)
                        addUsername(activeUsers.getSelectedValue());
                }
            });
            final JScrollPane scroller = new JScrollPane(activeUsers);
            // The fixed preferred size makes a long user list scroll instead of stretching the
            // dialog.
            scroller.setPreferredSize(new Dimension(300, 100));
            top.add(scroller);
        }

        top.add(SpringUtilities.leftJustify(new JLabel("Message:")));
        enterMessage = new JTextArea(6, 40);
        enterMessage.setLineWrap(true);
        enterMessage.setWrapStyleWord(true);
        top.add(new JScrollPane(enterMessage));

        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
        top.add(buttonArea);

        JButton ok = new JButton(BUTTON_TEXT_OK);
        ok.setActionCommand(BUTTON_TEXT_OK);
        ok.addActionListener(this);
        buttonArea.add(ok);

        JButton cancel = new JButton(BUTTON_TEXT_CANCEL);
        cancel.setActionCommand(BUTTON_TEXT_CANCEL);
        cancel.addActionListener(this);
        buttonArea.add(cancel);

        // Packing after every component is added gives the final size, which setLocationRelativeTo
        // needs to centre the dialog.
        pack();
        setLocationRelativeTo(Main.mainWindow);
    }

    private void addUsername(String name)
    {
        final String current = enterUsernames.getText().trim();
        // Wrapping the spaceless list in commas makes the check match whole names only: "ann, bob"
        // becomes ",ann,bob,", which contains ",bob," but not ",bo,".
        if (("," + current.replace(" ", "") + ",").contains("," + name + ","))
            return;
        // An empty field gets the bare name; otherwise it is appended after a comma, so "ann" plus
        // "bob" gives "ann,bob".
        enterUsernames.setText(current.isEmpty() ? name : current + "," + name);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        switch (e.getActionCommand())
        {
            case BUTTON_TEXT_OK:
                // Spaces around the names are dropped, so "ann, bob" gives "ann,bob".
                usernames = enterUsernames.getText().trim().replaceAll("\\s*,\\s*", ",");
                message = enterMessage.getText().trim();
                // Hiding releases the caller's blocked setVisible call; the public fields stay
                // readable after dispose.
                setVisible(false);
                dispose();
                break;
            case BUTTON_TEXT_CANCEL:
                usernames = message = null;
                setVisible(false);
                dispose();
                break;
            // Any other command is ignored and leaves the dialog open.
            default:
                break;
        }
    }
}
