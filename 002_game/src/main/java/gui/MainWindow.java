/*
 * Builds the main frame: a left column of action buttons and a right column holding a table of the
 * logged-in user's current games above a chat panel. Table rows come from a remote list call.
 * fetchRecords remembers the last response body so that refreshData can skip rebuilding when
 * nothing changed, and buildCells turns each record into an ID, a details array, the last move,
 * HTML player labels and a Move or View button. Identity changes and poller change events both go
 * to updateAll, which refreshes the table and the chat and then repaints. Row buttons report back
 * through actionPerformed, which parses the button's command and opens the game dialog.
 */
package gui;

import actions.AllActiveGamesAction;
import actions.BroadcastMessageAction;
import actions.ChallengeAction;
import actions.CreateAccountAction;
import actions.LogInAction;
import actions.LogOutAction;
import actions.MessageHistoryAction;
import actions.MessagePlayerAction;
import actions.MyCompletedGamesAction;
import actions.OnlinePlayManualAction;
import actions.OpenGamesAction;
import actions.ResetPasswordAction;
import actions.ViewGameHistoryAction;
import actions.ViewGameRatingsAction;
import actions.ViewMyRatingsAction;

import aiai.core.graphics.Colours;
import aiai.core.swing.StandardDialogs;
import aiai.core.swing.Utils;
import aiai.core.swing.table.JTableThatWorks;
import aiai.core.utility.Environment;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.game.ViewOrEditGameDlg;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

import aiai.core.identity.Identity;
import remote.ListType;
import remote.RemoteCalls;

import springutils.GuiGlobals;

import utility.Managed;
import utility.MessageAndGamePoller;
import utility.MessageOrGameListener;

/**
 * run only shows the frame; all layout, listener registration and the first table fill happen in
 * the constructor.
 */
@SuppressWarnings("javadoc")
public class MainWindow extends JFrame
                        implements Runnable,
                                    ActionListener,
                                    Managed,
                                    MessageOrGameListener
{
    @Override
    public void run() {
        setVisible(true);
    }

//******************************************************************************
//**
//** private stuff
//**
//******************************************************************************

    private static final long serialVersionUID = -3419028191585842454L;
    /**
     * HEADERS.length is also the column count given to buildCells, so the five cells it fills per
     * row (indices 0 to 4) must follow this order.
     */
    private static final String[] HEADERS =
    {
        "ID",
        "Details",
        "Last Move",
        "Players",
        "Move/View"
    };
    /**
     * These texts are both button labels and the first part of each button's action command, and
     * actionPerformed switches on the same constants, so the two stay in step.
     */
    private static final String BUTTON_TEXT_MOVE    = "Move";
    private static final String BUTTON_TEXT_VIEW    = "View";
    private static final String BUTTON_TEXT_MESSAGE = "Message";

    private final JPanel buttons;
    private final JPanel theRest;
    private JTable       table;
    /**
     * Body of the most recent successful current-games response. It starts empty and is reset to
     * empty whenever a fetch happens while logged out, so the first fetch after logging in never
     * matches it.
     */
    private              String lastResponse = "";
    public final MessageAndGamePoller poller;

    /**
     * Static so that the static showWarning and showInfo can reach it; it stays null until
     * addMessagePanel runs during construction, which is why showWarning falls back to System.err.
     */
    private static ChatWidget chatUtil;

//******************************************************************************
//******************************************************************************

    public MainWindow()
    {
        super("Ai Ai Remote Game Player");
        GuiGlobals.setDefaultDialogParent( this );
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        final Container pane = getContentPane();
        ((JPanel)pane).setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
        JFrame.setDefaultLookAndFeelDecorated(true);
        setIconImage(Toolkit.getDefaultToolkit().getImage(
                ResourceUtilities.locateResource(
                        "/res/drawable/","icon128.png")));

        buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons,BoxLayout.PAGE_AXIS));
        pane.add(buttons);
        theRest = new JPanel();
        theRest.setLayout(new BoxLayout(theRest,BoxLayout.PAGE_AXIS));
        pane.add(theRest);

        // addTheRest fetches the games list, so the table is filled once here, before the poller
        // exists.
        addButtons();
        addTheRest();
        poller = new MessageAndGamePoller();

        // Order matters: the window joins the managed components before the identity notification
        // is sent.
        Main.addToManagedComponents(this);
        Main.notifyIdentityChanged();    //Trigger the identity widgets.

        // Once registered, every change the poller reports reaches notifyChange and runs a full
        // refresh.
        MessageAndGamePoller.addToListeners(this);

        // pack sizes the frame from its contents, including the table's initial size, and
        // setLocationRelativeTo(null) centres it on the screen.
        pack();
        setLocationRelativeTo(null);
        // Regaining focus always revalidates, which complements updateAll: updateAll revalidates
        // only while the application has focus.
        this.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                MainWindow.this.revalidate();
                MainWindow.this.repaint();
            }

            @Override
            public void windowLostFocus(WindowEvent e) {}
        });
    }

//******************************************************************************
//******************************************************************************

    private void addTheRest()
    {
        addGamesPanel();
        addMessagePanel();
    }

//******************************************************************************
//******************************************************************************

    private void addMessagePanel()
    {
        // Kept in the static field, so showWarning and showInfo work from this point on;
        // addGamesPanel has already run, so the chat comes after the table in theRest.
        chatUtil = new ChatWidget(theRest,-1);
        JPanel msgButtons = new JPanel();
        // Glue on both sides of the buttons and around the hint label spreads them across the row.
        msgButtons.add(Box.createGlue());
        msgButtons.setLayout(new BoxLayout(msgButtons,BoxLayout.LINE_AXIS));
        msgButtons.add(new JButton(new BroadcastMessageAction()));
        msgButtons.add(new JButton(new MessagePlayerAction()));
        msgButtons.add(Box.createGlue());
        msgButtons.add(new JLabel("(dbl click on a message to reply)"));
        msgButtons.add(Box.createGlue());
        theRest.add(msgButtons);
    }

//******************************************************************************
//******************************************************************************

    private void addGamesPanel()
    {
        // The first build sizes the table to half the screen width and half the view height;
        // refreshData reuses the same sizes.
        Object[][] cells = buildCells( fetchRecords(), HEADERS.length );
        table = JTableThatWorks.createJTable(Environment.screenWidth()/2,
                Environment.viewHeight()/2,
                HEADERS,cells);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy
                (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        theRest.add( scrollPane );
    }

//******************************************************************************
//******************************************************************************

    private Object[][] buildCells(final List<Map<String,Object>> records,
        final int colCount )
    {
        //If we are not logged in then we have no games!  So return an
        //empty table.
        if (!Identity.isLoggedIn()) return new Object[0][colCount];

        // One row per record, in the order the server sent them; count is the row being filled.
        final Object[][] cells = new Object[records.size()][colCount];
        int count=0;
        int instanceId;
        String description;
        String state_description;
        String game_name;
        String last_move;
        String username_to_move;
        String[] players;
        for ( Map<String,Object> record : records )
        {
            //Get the data from this row.
            instanceId = JSONUtilities.findInt(record, "game_instance_id", -1);
            cells[count][0] = instanceId;
            description = JSONUtilities.findString(record, "description", "");
            state_description = JSONUtilities.findString(record, "state_description", "");
            game_name = JSONUtilities.findString(record, "game_name", "");
            last_move = JSONUtilities.findString(record, "last_move", "");
            username_to_move = JSONUtilities.findString(record, "username_to_move", "");
            // Players arrive as one comma-separated string. An empty string still splits into a
            // one-element array holding an empty name, so the row shows a single "1. " label.
            players = JSONUtilities.findString(record, "players", "").split(",");

            //Create an html label for the players so that
            //1. We can use highlighted text
            //2. We can style if it's our turn
            String rowColour;
            // Example: with players "ann,bob", username_to_move "bob" and bob logged in, ann
            // becomes gray "1. ann" and bob becomes red "2. bob*". If ann is logged in, bob is
            // shown in black instead. All comparisons ignore case.
            for (int i=0; i<players.length; i++) {
                rowColour = "gray";
                if (players[i].equalsIgnoreCase(username_to_move)) {
                    rowColour =
                            players[i].equalsIgnoreCase(Identity.getUsername()) ?
                                    "red" : "black";
                }

                players[i] = "<html><span color=" + rowColour + ">" +
                        (i+1) + ". " + players[i] +
                        (players[i].equalsIgnoreCase(username_to_move) ? "*" : "") +
                        "</span>" +
                        "</html>";
            }

            //Now populate the cells
            cells[count][1] = new String[] { description , game_name ,
                                             state_description };
            cells[count][2] = last_move;
            cells[count][3] = players;

            //A highlighted Move button if it's our turn, otherwise a View button.
            if (Identity.getUsername().equalsIgnoreCase(username_to_move)) {
                // Move and View buttons open the same dialog; only the label, the blue text and
                // the command text differ.
                JButton moveButton = makeButton(BUTTON_TEXT_MOVE, instanceId);
                moveButton.setForeground(Colours.BLUE.getColour());
                cells[count][4] = moveButton;
            } else
                cells[count][4] = makeButton(BUTTON_TEXT_VIEW,instanceId);

            count++;
        }
        return cells;
    }

    /**
     * The action command is "text,id", for example "Move,42"; actionPerformed splits on the comma.
     */
    private JButton makeButton( String name , final int instanceId )
    {
        JButton button = new JButton(name);
        button.setActionCommand(name + "," + instanceId);
        // Every row button shares this window as its listener, so one actionPerformed serves the
        // whole table.
        button.addActionListener( this );
        return button;
    }

    /**
     * The result takes three forms: an empty list when logged out, on a failed response or on an
     * exception; null when the body equals the previous one; otherwise the parsed records. Only
     * refreshData checks for null.
     */
    private List<Map<String,Object>> fetchRecords()
    {
        if (!Identity.isLoggedIn()) {
            // Forgotten on log out, so the next log in fills the table even if nothing changed.
            lastResponse = "";
            return new ArrayList<>();
        }

        try {
            WebResponse response = RemoteCalls.listMyCurrent(
                    Identity.getUsername(), Identity.getPassword());
            // A failed response shows an error and leaves lastResponse as it was, so the next
            // successful body is still compared against the last good one.
            if (!response.isSuccess()) {
                RemoteCalls.showError("List Current Games", response);
                return new ArrayList<>();
            }

            //Nothing changed since the last fetch.
            if (lastResponse.equals(response.responseBody)) return null;
            else lastResponse = response.responseBody;

            //The results
            Map<String, Object> json = (Map<String, Object>)
                    JSONUtilities.stringToJSON(response.responseBody);
            // The body must be a JSON object with a records array. A wrong shape or a missing key
            // throws, and the catch below reports it.
            List<Map<String, Object>> records =
                    (List<Map<String,Object>>) json.get("records");
            // An empty array gives a fresh list instead of the parsed one; either way buildCells
            // makes zero rows.
            if ( records.size() != 0 ) return records;
            return new ArrayList<>();

        } catch (Exception ex) {
            RemoteCalls.showException("List Current Games", ex);
            return new ArrayList<>();
        }
    }

//******************************************************************************
//******************************************************************************

    private void addButtons()
    {
        //Add message history.
        buttons.add(Box.createGlue());
        // Glue between the groups spreads them down the column: history, game lists, ratings, the
        // manual, then account actions.
        buttons.add(new JButton( new MessageHistoryAction() ));
        buttons.add(Box.createGlue());

        //Add game lists / history stuff.
        buttons.add(new JButton( new ChallengeAction() ));
        buttons.add(new JButton( new OpenGamesAction() ));
        buttons.add(new JButton( new MyCompletedGamesAction() ));
        buttons.add(new JButton( new AllActiveGamesAction() ));
        buttons.add(new JButton( new ViewGameHistoryAction() ));
        buttons.add(Box.createGlue());

        //Add ratings/leaderboard stuff.
        buttons.add(new JButton( new ViewGameRatingsAction() ));
        buttons.add(new JButton( new ViewMyRatingsAction() ));
        buttons.add(Box.createGlue());

        buttons.add(new JButton( new OnlinePlayManualAction() ));
        buttons.add(Box.createGlue());

        //Add login / password info functionality.
        buttons.add(new JButton( new LogOutAction() ));
        buttons.add(new JButton( new LogInAction() ));
        buttons.add(new JButton( new CreateAccountAction() ));
        buttons.add(new JButton( new ResetPasswordAction() ));
        buttons.add(Box.createGlue());
    }

//******************************************************************************
//******************************************************************************

    @Override
    public void actionPerformed(final ActionEvent event) {
        // Commands have the form "text,id" from makeButton. A missing or non-numeric id leaves
        // instanceId at -1 and the switch still runs.
        final String[] options = event.getActionCommand().split(",");

        int instanceId = -1;
        if (options.length > 1) {
            try { instanceId = Integer.parseInt(options[1]); }
            catch (Exception ex) {}
        }

        //Do something based on my selection
        try {
            // Each case returns, so falling out of the switch means an unknown command, which is
            // only printed. Exceptions from the remote calls are printed and not shown to the
            // user.
            switch (options[0]) {
                case (BUTTON_TEXT_MOVE)    :
                    showDomainDialogue(instanceId);
                    return;
                case (BUTTON_TEXT_MESSAGE) :
                    messageGame(instanceId);
                    return;
                case (BUTTON_TEXT_VIEW)    :
                    showDomainDialogue(instanceId);
                    return;
            }

            System.out.println("Option not recognised: " + event.getActionCommand());
        } catch (Exception ex) { ex.printStackTrace(); }
    }

//******************************************************************************
//******************************************************************************

    private static void showDomainDialogue(int instanceId)
        throws JSONParserException, Exception
    {
        // The raw response body goes straight to the dialog with the current-games list type;
        // exceptions reach actionPerformed.
        WebResponse response = RemoteCalls.instanceDetail
                (Identity.getUsername(), Identity.getPassword(), instanceId);
        ViewOrEditGameDlg dlg = new ViewOrEditGameDlg(response.responseBody,
                ListType.CURRENT);
        dlg.setVisible(true);
    }

//******************************************************************************
//******************************************************************************

    private void refreshData()
    {
        //Fetch and construct the data.
        List<Map<String,Object>> records = fetchRecords();
        // null means the server sent the same body as last time, so the table is left untouched.
        if ( records == null ) return;
        final Object[][] cells = buildCells( records, HEADERS.length );
        JTableThatWorks.replaceCells(Environment.screenWidth()/2,
                Environment.viewHeight()/2,table,cells);
    }

//******************************************************************************
//******************************************************************************

    private static void messageGame(int myInstanceId)
            throws NumberFormatException
    {
            // Cancelling or entering an empty string sends nothing.
            String message = StandardDialogs.promptForString(Main.mainWindow,
                    "Enter Message", "");

            if (message == null || message.isEmpty()) return;
            try {
                WebResponse result = RemoteCalls.sendMessage(
                        Identity.getUsername(),Identity.getPassword(),
                        message,myInstanceId);
                RemoteCalls.messageOnCompletion("Message", result);
            } catch (IOException ex) {
                ex.printStackTrace();
                RemoteCalls.showException("Message", ex);
            }
    }

//******************************************************************************
//**
//** Managed
//**
//******************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public final void identityChange() {
        // Any identity change reruns the full refresh: fetchRecords sees the new login state, and
        // buildCells empties the table when logged out.
        updateAll();
    }

//******************************************************************************
//******************************************************************************

    private final void updateAll() {
        // Order: the table first, then the chat, then a revalidate only while the application has
        // focus, and always a repaint.
        refreshData();
        chatUtil.updateMessages();
        if (Utils.applicationHasFocus()) this.revalidate();
        this.repaint();
    }

//******************************************************************************
//**
//** MessageOrGameListener
//**
//******************************************************************************

    @Override
    public final void notifyChange(int gameMoveCount, int messageCount) {
        // The counts are not used; any reported change triggers the same full refresh.
        updateAll();
    }

//******************************************************************************
//******************************************************************************

    /**
     * A system error has occurred, show a warning in the chat panel for the
     * player.  If the chat panel doesn't exist yet, the message goes to
     * System.err instead.
     * @param message The warning to show in the chat panel.
     */
    public static void showWarning(String message) {
        if (chatUtil == null) {
            System.err.println(message);
            return;
        }
        chatUtil.localErrorMessage(message);
    }

//******************************************************************************
//******************************************************************************

    /**
     * Something has happened that the player might need to know, show the
     * message in the chat panel for the player.
     * @param message The message to display in the chat panel.
     */
    public static void showInfo(String message) {
        chatUtil.localInfoMessage(message);
    }

}
