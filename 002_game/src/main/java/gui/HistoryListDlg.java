/*
 * Completed-games list for the current user. fetchRecords pulls the history from the server, and
 * buildCells turns each record into an eight-column row matching buildHeaders, with a readable
 * state, the winner's name and View, Save as... and Message buttons. The base InstanceListDlg is
 * given the title, the records and ListType.HISTORY.
 */
package gui;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import aiai.core.identity.Identity;
import remote.ListType;
import remote.RemoteCalls;

public class HistoryListDlg extends InstanceListDlg
{
    private static final long serialVersionUID = 5662661024856325740L;
    
    public HistoryListDlg(List<Map<String, Object>> records)
    {
        super("Completed Games", records, ListType.HISTORY);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    @Override
    protected Object[][] buildCells(List<Map<String, Object>> records, int colCount)
    {
        // Rows are filled at indices 0 to 7, so colCount must be at least eight.
        final Object[][] cells = new Object[records.size()][colCount];
        boolean[] isActive = new boolean[records.size()];
        int[] instanceIds = new int[records.size()];
        // setInstanceIds receives the array before the loop fills it; entry i holds the id of
        // record i, or -1 when the record has none.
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
            isActive[count] = JSONUtilities.findBoolean(record, "active", true);
            String players = JSONUtilities.findString(record, "players", "");
            int game_state = JSONUtilities.findInt(record, "game_state", -1);
            int winner = JSONUtilities.findInt(record, "winner", -1);
            
            cells[count][1] = toArray(instanceStateDescription(game_state), description, game_name);
            cells[count][2] = last_move;
            cells[count][3] = toArray(state_description);
            // Winner is a 1-based position in the player list
            if (winner > 0)
            {
                String[] playerArray = players.split(",");
                if (winner-1 < playerArray.length)
                    cells[count][3] = toArray(state_description, "(" + playerArray[winner-1] + " won)");
            }
            cells[count][4] = players.split(",");
            // makeButton is given the row index count for each of the three action buttons.
            cells[count][5] = makeButton("View", count);
            cells[count][6] = makeButton("Save as...", count);
            cells[count][7] = makeButton("Message", count);
            count++;
        }
        
        return cells;
    }

    /**
     * Maps server state codes: a positive code means in progress, 0 awaiting players, -1 over and
     * -4 abandoned; every other negative code reads as invalid.
     */
    private static String instanceStateDescription(int state)
    {
        if (state > 0)
            return "IN PROGRESS";
        if (state == 0)
            return "AWAITING PLAYERS";
        if (state == -4) 
            return "GAME ABANDONED";
        if (state == -1)
            return "GAME OVER";
        return "GAME INVALID";
    }

    @Override
    protected String[] buildHeaders()
    {
        return new String[]{"Instance", "Details", "Ended", "Results", "Players", "Action1", "Action2", "Action3"};
    }

    @Override
    protected List<Map<String, Object>> fetchRecords()
    {
        // Every failure path tells the user and returns an empty list: a server error, an empty
        // result, or any exception while parsing, such as a missing records key.
        try
        {
            final WebResponse response = RemoteCalls.listMyHistory(Identity.getUsername(), Identity.getPassword());
            if (!response.isSuccess())
            {
                RemoteCalls.showError("List Game History", response);
                return new ArrayList<>();
            }
            
            final Map<String, Object> json = (Map<String, Object>) JSONUtilities.stringToJSON(response.responseBody);
            final List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");

            if (records.size() == 0)
            {
                JOptionPane.showMessageDialog(Main.mainWindow, "Nothing to show.",
                                              "List Game History Successful", JOptionPane.INFORMATION_MESSAGE);
                return new ArrayList<>();
            }
            return records;
        }
        catch (Exception e)
        {
            RemoteCalls.showException("List Game History", e);
            return new ArrayList<>();
        }
    }

}
