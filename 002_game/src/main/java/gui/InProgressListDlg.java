/*
 * Games-in-progress list for the current user. fetchRecords loads the records from the server, and
 * buildCells builds nine-column rows matching buildHeaders. Each row's action buttons depend on
 * the game state, whose turn it is and whether canClaim allows claiming a timed-out move. Games
 * with a non-positive state get only a View button plus disabled placeholders.
 */
package gui;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import java.awt.Color;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.ListType;
import remote.RemoteCalls;

public class InProgressListDlg extends InstanceListDlg
{
    private static final long serialVersionUID = 7149648671043034843L;

    public InProgressListDlg(List<Map<String, Object>> records)
    {
        super("Games in Progress", records, ListType.CURRENT);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * True if another player to move has gone more than min_days since the last move.
     */
    private static boolean canClaim(int min_days, String last_move, String username_to_move)
    {
        // Zero or negative days, such as the -1 unlimited setting, never allow a claim.
        if (min_days <= 0)
            return false;
        if (Identity.getUsername().equalsIgnoreCase(username_to_move))
            return false; // Cannot claim your own move
        try
        {
            // last_move must be ISO-8601 local date-time text; it is compared with the local clock
            // without any zone conversion, and text that fails to parse disallows the claim.
            LocalDateTime dt = LocalDateTime.parse(last_move);
            // With min_days 3, a last move four days ago allows a claim and one two days ago does
            // not.
            if (dt.isBefore(LocalDateTime.now().minus(min_days, ChronoUnit.DAYS)))
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Object[][] buildCells(List<Map<String, Object>> records, int colCount)
    {
        // Columns 0 to 8 are written, matching the nine headers.
        final Object[][] cells = new Object[records.size()][colCount];
        boolean[] isActive = new boolean[records.size()];
        int[] instanceIds = new int[records.size()];
        // Entry i of instanceIds holds record i's id, or -1 when missing.
        setInstanceIds(instanceIds);

        int count = 0;
        for (Map<String, Object> record : records)
        {
            instanceIds[count] = JSONUtilities.findInt(record, "game_instance_id", -1);
            cells[count][0] = instanceIds[count];
            String description = JSONUtilities.findString(record, "description", "");
            String state_description = JSONUtilities.findString(record, "state_description", "");
            String game_name = JSONUtilities.findString(record, "game_name", "");
            String last_move = JSONUtilities.findString(record, "last_move", "");
            int days_per_move = JSONUtilities.findInt(record, "days_per_move", -1);
            isActive[count] = JSONUtilities.findBoolean(record, "active", true);
            String username_to_move = JSONUtilities.findString(record, "username_to_move", "");
            int position = JSONUtilities.findInt(record, "position", -1);
            int game_state = JSONUtilities.findInt(record, "game_state", -1);
            int to_move = JSONUtilities.findInt(record, "to_move", -1);
            
            cells[count][1] = toArray(description, game_name, state_description);
            cells[count][2] = last_move;
            cells[count][3] = position;
            // Shows the mover's number and name, such as #2: bob.
            cells[count][4] = "#" + to_move + ": " + username_to_move;
            
            // A positive game_state means the game is running, the same codes HistoryListDlg reads
            // as in progress; only then are the action buttons enabled.
            if (game_state > 0)
            {
                // A red Move button marks rows where it is the current user's turn, matched
                // ignoring case.
                if (Identity.getUsername().equalsIgnoreCase(username_to_move))
                {
                    JButton moveButton = makeButton("Move", count);
                    moveButton.setForeground(Color.RED);
                    cells[count][5] = moveButton;
                }
                else
                    cells[count][5] = makeButton("View", count);
                
                // Records whose active flag is false get Decline instead of Resign.
                cells[count][6] = makeButton(isActive[count] ? "Resign" : "Decline", count);
                cells[count][7] = makeButton("Message", count);
                cells[count][8] = 
                        canClaim(days_per_move, last_move, username_to_move) ? makeButton("Claim", count) : makeDisabledButton();
            }
            else
            {
                // Other states get View plus disabled placeholders, so every row fills all nine
                // cells.
                cells[count][5] = makeButton("View", count);
                cells[count][6] = makeDisabledButton();
                cells[count][7] = makeDisabledButton();
                cells[count][8] = makeDisabledButton();
            }
            count++;
        }

        return cells;
    }

    @Override
    protected String[] buildHeaders()
    {
        return new String[]{"Instance", "Details", "Last Move", "Position", "To Move", "Action1", "Action2", "Action3", "Action4"};
    }

    @Override
    protected List<Map<String, Object>> fetchRecords()
    {
        // Works like the history fetch: a server error, an empty list or a parsing failure is
        // reported and yields an empty list, but here the empty notice is parented to this
        // dialogue.
        try
        {
            final WebResponse response = RemoteCalls.listMyCurrent(Identity.getUsername(), Identity.getPassword());
            if (!response.isSuccess())
            {
                RemoteCalls.showError("List Current Games", response);
                return new ArrayList<>();
            }

            final Map<String, Object> json = (Map<String, Object>) JSONUtilities.stringToJSON(response.responseBody);
            final List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");

            if (records.size() == 0)
            {
                JOptionPane.showMessageDialog(this, "Nothing to show.",
                                              "List Current Games Successful", JOptionPane.INFORMATION_MESSAGE);
                return new ArrayList<>();
            }
            return records;
        }
        catch (Exception e)
        {
            RemoteCalls.showException("List Current Games", e);
            return new ArrayList<>();
        }
    }

}
