/*
 * Modal dialogue that gathers the settings for a new online challenge: a game file, an optional
 * board size, the ordered list of players, turn-order randomisation, a description and a
 * days-per-move limit. Players move between two lists by drag and drop, and each list has its own
 * NameTransferHandler over its own model. Choosing a file runs doFileValidation, which may swap a
 * placeholder for the file it extends and rejects files not meant for online play. OK then
 * rebuilds dw, joins the players into usernames and checks them with validateUsername. Callers
 * read the public fields after the dialogue closes, checking wasCancelled first.
 */
package gui;

import aiai.core.domain.DomainWrapper;
import aiai.core.swing.FindFileDialogue;
import aiai.core.swing.StandardDialogs;
import aiai.core.swing.Utils;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

import springutils.SpringUtilities;

/**
 * Dialogue to allow entry of new challenge parameters
 */
public class ChallengeParamsDlg2 extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 4158766090091901557L;

    private final static String BUTTON_TEXT_OK = "OK";
    private final static String BUTTON_TEXT_CANCEL = "Cancel";
    private final static String BUTTON_TEXT_SELECT_FILE = "File...";
    private final static String BUTTON_TEXT_FIND_FILE = "Search...";

    /**
     * Comma separated list of the players' usernames
     */
    public String usernames;
    /**
     * Free text from the description box, copied on OK and set to null on Cancel.
     */
    public String description;
    /**
     * Days per move from the timeout box; -1 means no limit, and it is also used when the text is
     * not a whole number.
     */
    public int timeout;
    /**
     * Starts true, so closing the window from its frame, which only disposes it, reads as a
     * cancel; only an OK that passes every check sets it false.
     */
    public boolean wasCancelled = true;
    /**
     * Game built from filename and boardSize on OK; validateUsername reads its agent count, so it
     * must be assigned before that check runs.
     */
    public DomainWrapper dw;
    
    /**
     * Read-only display of the chosen file; the value the code actually uses is held in filename.
     */
    private final JTextField selectedFilename;
    /**
     * Players in order, starting with the current user; its contents become usernames on OK.
     */
    JList<String> challengedUserList;
    /**
     * Other active users, from which players are dragged.
     */
    JList<String> allUsers;
    
    private final JTextField enterDescription;
    private final JTextField enterTimeout;

    /**
     * Set by the search and file buttons and cleared to null when validation rejects a file; OK
     * refuses to proceed while it is null or empty.
     */
    private String filename;
    /**
     * Re-parsed from enterBoardSize each time it is used, -1 when the text is not a number.
     */
    private int boardSize;
    private final JTextField enterBoardSize;

    /**
     * Public so the caller can read the choice after the dialogue closes; selected by default.
     */
    public JCheckBox randomiseTurnOrder;

    /**
     * Builds the form top to bottom in one page-axis panel; users is iterated directly, so it must
     * not be null, and pack sizes the dialogue before it is centred on the main window.
     */
    public ChallengeParamsDlg2(String [] users)
    {
        // Application modality blocks other windows, so a caller's setVisible(true) returns only
        // after OK, Cancel or a close.
        super(Main.mainWindow, "New Challenge", 
              Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ((JPanel) getContentPane()).setBorder(
                BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
        getContentPane().add(top);

        addText(top, "Select filename:");
        JPanel fpanel = new JPanel();
        fpanel.setLayout(new BoxLayout(fpanel, BoxLayout.LINE_AXIS));
        top.add(fpanel);

        selectedFilename = new JTextField();
        selectedFilename.setEditable(false);
        fpanel.add(selectedFilename);

        JButton find = new JButton(BUTTON_TEXT_FIND_FILE);
        find.setActionCommand(BUTTON_TEXT_FIND_FILE);
        find.addActionListener(this);
        fpanel.add(find);

        JButton sel = new JButton(BUTTON_TEXT_SELECT_FILE);
        sel.setActionCommand(BUTTON_TEXT_SELECT_FILE);
        sel.addActionListener(this);
        fpanel.add(sel);

        addText(top, "Optional board size (-1=default), not compatible with parameterised mgl files:");
        enterBoardSize = new JTextField();
        // -1 requests the game's default size; doFileValidation disables this field for files
        // whose config has a parameters key.
        enterBoardSize.setText("-1");
        top.add(enterBoardSize);

        addText(top, "Drag users from the list below");
        JPanel upanel = Utils.addPanel(top, BoxLayout.LINE_AXIS);
        JPanel left = Utils.addPanel(upanel, BoxLayout.PAGE_AXIS);
        JPanel right = Utils.addPanel(upanel, BoxLayout.PAGE_AXIS);
        addText(left, "Players");
        addText(right, "All users");

        // The players list is built first so it sits in the left column with the current user at
        // its head.
        createUserList();
        left.add(new JScrollPane(challengedUserList));
        createAllUserList(users);
        right.add(new JScrollPane(allUsers));

        randomiseTurnOrder = new JCheckBox("Randomise turn order");
        randomiseTurnOrder.setSelected(true);
        top.add(SpringUtilities.leftJustify(randomiseTurnOrder));
        addText(top, "Description - (optional) describe this instance of the game,");
        addText(top, "(useful to to differentiate all your current instances).");
        enterDescription = new JTextField();
        top.add(enterDescription);

        addText(top, "Days Per move - after this period without a move, the game can be forfeited.");
        addText(top, "-1 means players have unlimited time (recommended for friendly games).");
        enterTimeout = new JTextField();
        // -1 matches the unlimited-time value described in the label above.
        enterTimeout.setText("-1");
        top.add(enterTimeout);

        JPanel buttonArea = new JPanel();
        buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
        top.add(buttonArea);
        JButton b1 = new JButton(BUTTON_TEXT_OK);
        b1.setActionCommand(BUTTON_TEXT_OK);
        b1.addActionListener(this);
        buttonArea.add(b1);

        JButton b2 = new JButton(BUTTON_TEXT_CANCEL);
        b2.setActionCommand(BUTTON_TEXT_CANCEL);
        b2.addActionListener(this);
        buttonArea.add(b2);

        pack();

        setLocationRelativeTo(Main.mainWindow);
    }

    /**
     * All active players apart from yourself.
     * 
     * @param users
     */
    private void createAllUserList(String[] users)
    {
        // The comparison ignores case, so the current user is left out whatever the capitalisation
        // returned by the server.
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (String s : users)
        {
            if (!s.equalsIgnoreCase(Identity.getUsername()))
                model.addElement(s);
        }
        allUsers = new JList<String>(model);
        allUsers.setDragEnabled(true);
        allUsers.setDropMode(DropMode.INSERT);
        allUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The handler gets this list's own model, so names dragged out of this list are removed
        // from it.
        allUsers.setTransferHandler(new NameTransferHandler(model, allUsers));
    }

    /**
     * Just list myself for now
     */
    private void createUserList()
    {
        DefaultListModel<String> strings = new DefaultListModel<String>();
        // The current user is listed by default but can be dragged out like any other name;
        // validateUsername then warns about it.
        strings.addElement(Identity.getUsername());
        challengedUserList = new JList<String>(strings);
        challengedUserList.setDragEnabled(true);
        challengedUserList.setDropMode(DropMode.INSERT);
        challengedUserList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        challengedUserList.setTransferHandler(new NameTransferHandler(strings, challengedUserList));
    }

    /**
     * Moves one name per drag, between or within the two lists. createTransferable records the
     * dragged row in index, importData inserts the text at the drop row of the target list, and
     * exportDone removes the recorded row from this handler's model.
     */
    class NameTransferHandler extends TransferHandler
    {
        private static final long serialVersionUID = 1L;
        private final JList<String> dragFrom;
        private final DefaultListModel<String> from;
        /**
         * Row of the last dragged name; importData raises it when a drop on the same list lands at
         * or above it.
         */
        private int index;

        public NameTransferHandler(DefaultListModel<String> from, JList<String> dragFrom)
        {
            this.dragFrom = dragFrom;
            this.from = from;
        }

        public int getSourceActions(JComponent comp)
        {
            // Only MOVE is offered, so a completed drag takes the name out of its source list
            // rather than copying it.
            return TransferHandler.MOVE;
        }

        public Transferable createTransferable(JComponent comp)
        {
            // Recorded here because exportDone runs after the drop, when importData has already
            // changed the selection; returning null when nothing is selected cancels the drag.
            index = dragFrom.getSelectedIndex();
            if (index < 0 || index >= from.getSize())
                return null;
            return new StringSelection(dragFrom.getSelectedValue());
        }

        public void exportDone(JComponent comp, Transferable trans, int action)
        {
            // A cancelled or failed drop reports NONE, leaving the source list untouched.
            if (action != TransferHandler.MOVE)
                return;
            try
            {
                from.removeElementAt(index);
            }
            catch (Exception e)
            {
                // May get this if a different list is being dropped to
                // Leave item in the 'from' list
                e.printStackTrace();
            }
        }

        public boolean canImport(TransferHandler.TransferSupport support)
        {
            // Rejects clipboard pastes; only dragged plain strings whose source offers MOVE are
            // accepted, and the drop is then forced to MOVE.
            if (!support.isDrop())
                return false;
            if (!support.isDataFlavorSupported(DataFlavor.stringFlavor))
                return false;
            final boolean actionSupported = (MOVE & support.getSourceDropActions()) == MOVE;
            if (actionSupported)
            {
                support.setDropAction(MOVE);
                return true;
            }
            return false;
        }

        public boolean importData(TransferHandler.TransferSupport support)
        {
            try
            {
                if (!canImport(support))
                    return false;
                JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
                int idx = dl.getIndex();
                // For a drop in the same list, inserting at or above the dragged row pushes it
                // down one place. For example, dragging row 3 to slot 1 moves the original to row
                // 4, so index becomes 4 and exportDone removes row 4.
                if (idx <= index)
                    index++;

                // The name text is the StringSelection built in createTransferable.
                String data = (String) (support.getTransferable().getTransferData(DataFlavor.stringFlavor));

                @SuppressWarnings("unchecked")
                JList<String> list = (JList<String>) support.getComponent();
                // Both lists use DefaultListModel, so the cast holds for either drop target.
                DefaultListModel<String> model = (DefaultListModel<String>) list.getModel();

                model.insertElementAt(data, idx);
                // Scrolls to and selects the new row so the inserted name is visible.
                Rectangle rect = list.getCellBounds(idx, idx);
                list.scrollRectToVisible(rect);
                list.setSelectedIndex(idx);
                list.requestFocusInWindow();

                return true;
            }
            catch (Exception e)
            {
                // Any failure, such as a drop location that is not a list location, rejects the
                // drop.
                return false;
            }
        }

    };

    /**
     * Asks the server for the active users with the stored credentials; returns null if the call
     * throws, so callers must check before passing the result to the constructor.
     */
    public static String[] fetchUsers()
    {
        String[] users = null;

        // Get a list of all the users who are currently running the app.
        try
        {
            users = RemoteCalls.listActiveUsers(Identity.getUsername(), Identity.getPassword());
        }
        catch (Exception e)
        {
            // Whatever went wrong there, ignore it.
            e.printStackTrace();
        }
        return users;
    }

    // --------------------------------------------------

    private static JLabel addText(JPanel top, final String uprompt)
    {
        // Left-justifies each label so prompts line up in the page-axis layouts; the label is
        // returned for callers that need it.
        JLabel usernamesLabel = new JLabel(uprompt);
        top.add(SpringUtilities.leftJustify(usernamesLabel));
        return usernamesLabel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Buttons are dispatched by their action command, which equals their text.
        switch (e.getActionCommand())
        {
        case BUTTON_TEXT_SELECT_FILE:
            validatedFileSelection();
            break;

        case BUTTON_TEXT_FIND_FILE:
            validatedFindFile();
            break;

        case BUTTON_TEXT_OK:
            // filename is null when nothing has been picked or after a file was rejected.
            if (filename == null || filename.isEmpty())
            {
                JOptionPane.showMessageDialog(Main.mainWindow, "You must select a game!");
                return;
            }

            // Board size is read again because the field may have been edited since the file was
            // chosen.
            boardSize = tryParse(enterBoardSize.getText(), -1);

            // Validate the filename and board size as far as possible here:
            try
            {
                // Building the domain again checks the board size against the file; an exception
                // shows the message and keeps the dialogue open.
                dw = new DomainWrapper(filename, boardSize, -1, null, true);
                selectedFilename.setText(filename);
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this, "Could not parse the file:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            ListModel<String> model = challengedUserList.getModel();
            // Joins the players in list order: me, bob and ann give me,bob,ann. An empty list
            // gives an empty string, which validateUsername rejects.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < model.getSize(); i++)
            {
                if (i > 0)
                    sb.append(",");
                sb.append(model.getElementAt(i));
            }
            usernames = sb.toString();

            description = enterDescription.getText();
            // Text that is not a whole number, such as 3 days, falls back to -1, unlimited.
            timeout = tryParse(enterTimeout.getText(), -1);

            // A false result, including a No on the warning prompt, leaves the dialogue open with
            // the fields already filled in.
            if (!validateUsername(usernames))
                return;

            wasCancelled = false;
            setVisible(false);
            dispose();
            break;

        case BUTTON_TEXT_CANCEL:
            // The fields are reset so a caller reading them after Cancel gets no values from an
            // earlier OK attempt.
            usernames = null;
            description = null;
            timeout = -1;
            wasCancelled = true;
            setVisible(false);
            dispose();
            break;

        default:
            break;
        }
    }
    
    private void validatedFindFile()
    {
        try
        {
            // The dialogue's selection is read once setVisible returns; a null or empty selection
            // is ignored by doFileValidation.
            FindFileDialogue dlg = new FindFileDialogue(this);
            dlg.setVisible(true);
            filename = dlg.selection;
            doFileValidation();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Could not parse the file:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }        
    }

    private void validatedFileSelection()
    {
        try
        {
            // The chooser is keyed by challengeParams and given the mgl extension. If validation
            // below throws, filename keeps this name, and the OK handler validates it again.
            filename = StandardDialogs.persistentSelectFile("challengeParams", true, "Select Game", "mgl");
            doFileValidation();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Could not parse the file:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * File name has been set. But might be a placeholder.
     * 
     * @throws FactoryException
     * @throws IOException
     */
    private void doFileValidation() throws FactoryException, IOException
    {
        // Read first because every wrapper below is built with it.
        boardSize = tryParse(enterBoardSize.getText(), -1);
        // A null or empty name, such as from a dismissed chooser, leaves the previous display and
        // settings as they were.
        if (filename != null && !filename.isEmpty())
        {
            DomainWrapper wrapper = new DomainWrapper(filename, boardSize, -1, null, false);
            // A placeholder redirects to the file it extends:
            if (JSONUtilities.findBoolean(wrapper.domConfig(), "placeholder", false))
            {
                String redirect = JSONUtilities.findString(wrapper.domConfig(), "extends", "");
                JOptionPane.showMessageDialog(this, FileUtils.relativeFilename(filename) + " is a placeholder. Using "
                        + FileUtils.relativeFilename(redirect) + " instead.", "Redirect", JOptionPane.INFORMATION_MESSAGE);
                // Only one redirect is followed: the file named by extends is loaded but not
                // itself checked for being a placeholder.
                filename = redirect;
                wrapper = new DomainWrapper(filename, boardSize, -1, null, false);
            }

            // Rejected files clear filename, so OK refuses to proceed until another file is
            // chosen.
            if (!wrapper.hasFileName())
            {
                wrapper = null;
                JOptionPane.showMessageDialog(this, "This file is not suitable for online play, sorry!", "Error", JOptionPane.ERROR_MESSAGE);
                filename = null;
                return;
            }

            // Files are allowed online unless their config sets online to false; the config may
            // supply its own onlineBanMessage.
            if (!JSONUtilities.findBoolean(wrapper.domConfig(), "online", true))
            {
                String message = JSONUtilities.findString(wrapper.domConfig(), "onlineBanMessage", 
                        "This file is not suitable for online play.");
                JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
                filename = null;
                return;
            }

            selectedFilename.setText(filename);
            // Board size applies only to files without a parameters key, matching the label's
            // warning about parameterised files.
            enterBoardSize.setEnabled(!JSONUtilities.containsKey(wrapper.domConfig(), "parameters"));
        }
    }

    /**
     * Returns defaultVal for any text Integer.parseInt rejects, including empty or null text,
     * decimals and values beyond int range; with a default of -1, 7 gives 7 and abc gives -1.
     */
    private static int tryParse(String text, int defaultVal)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (Exception e)
        {
            return defaultVal;
        }
    }

    /**
     * Hard errors (an empty list, or blank or duplicate names) show a message and return false.
     * Softer problems (the current user absent, or more or fewer players than dw's agent count)
     * are collected and offered for confirmation, returning true only on Yes. dw must already be
     * set.
     */
    private boolean validateUsername(String usernameList)
    {
        if (usernameList.isEmpty())
        {
            JOptionPane.showMessageDialog(this, "You must specify at least one username.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        StringBuilder errors = new StringBuilder();

        // split drops trailing empty strings, so a,b, yields two names, while a,,b yields a blank
        // one that is caught below.
        String[] users = usernameList.split(",");
        Set<String> temp = new HashSet<String>();
        boolean foundUser = false;
        for (String name : users)
        {
            if (name.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "One or more usernames are blank.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Set.add returns false on a repeat; the check is case-sensitive, so Bob and bob both
            // pass.
            if (!temp.add(name))
            {
                JOptionPane.showMessageDialog(this, "A user cannot play themselves.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Unlike the duplicate check, this match against the current user ignores case.
            if (name.equalsIgnoreCase(Identity.getUsername()))
                foundUser = true;
        }

        if (!foundUser)
        {
            if (errors.length() > 0)
                errors.append("\n\n");
            errors.append("You are not listed as a player in this game.");
        }

        // Three names for a two-agent game warn that the extra player is ignored; one name for a
        // two-agent game warns of an open challenge.
        if (users.length > dw.domain().numAgents())
        {
            if (errors.length() > 0)
                errors.append("\n\n");
            errors.append("You have listed " + users.length + " players but the game is for " +
                          dw.domain().numAgents() + " players\n" + "Extra players will be ignored.");
        }

        if (users.length < dw.domain().numAgents())
        {
            if (errors.length() > 0)
                errors.append("\n\n");
            errors.append("You have listed " + users.length + " players but the game is for " +
                          dw.domain().numAgents() + " players\n" + "This will start an open challenge.");
        }

        // Warnings are separated by blank lines, and the user must answer Yes to go ahead.
        if (errors.length() > 0)
        {
            errors.append("\n\nAre you sure?");
            int ok = JOptionPane.showConfirmDialog(this, errors.toString(), "User list warning",
                    JOptionPane.YES_NO_OPTION);
            if (ok == JOptionPane.YES_OPTION)
                return true;
            return false;
        }

        return true;
    }

}
