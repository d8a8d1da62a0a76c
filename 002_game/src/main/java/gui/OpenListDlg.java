/*
 * Lists open game instances, with a Join button on rows where the current user isn't already a
 * player and a disabled button on the rest. It fills InstanceListDlg's three hooks: buildHeaders
 * gives six column titles, fetchRecords requests the open list with the current credentials, and
 * buildCells turns records into cells while storing row instance ids through setInstanceIds. Each
 * Join button carries its row index, which matches the position in that ids array.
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

/**
 * A dialog listing the open games, with a Join button where the user
 * isn't already a player.
 */
public class OpenListDlg extends InstanceListDlg {
    private static final long serialVersionUID = 4312755856051324812L;

    /**
     * @param records The open game records to show.
     */
    public OpenListDlg(List<Map<String,Object>> records) {
        super("Open Games",records,ListType.OPEN);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * Wrapping both sides in commas makes this a whole-name match. With players "alex,bo", the
     * user "al" finds no ",al," in ",alex,bo," and can join, while "bo" finds ",bo," and cannot.
     * The match is case-sensitive.
     */
    private static boolean canJoin(final String players) {
        return !("," + players + ",").contains("," + Identity.getUsername()
                + ",");
    }

    @Override
    protected Object[][] buildCells(final List<Map<String,Object>> records,
                                    final int colCount) {
        final Object[][] cells = new Object[records.size()][colCount];
        final boolean[] isActive = new boolean[records.size()];
        final int[] instanceIds = new int[records.size()];
        // Ids are written into this array row by row, with each index matching the row number.
        setInstanceIds(instanceIds);
        int count=0;
        for ( Map<String,Object> record : records )
        {
            //Get the data from this row.
            instanceIds[count] = JSONUtilities.findInt(record, "game_instance_id", -1);
            cells[count][0] = instanceIds[count];
            final String description = JSONUtilities.findString(record, "description", "");
            final String state_description = JSONUtilities.findString(record, "state_description", "");
            final String game_name = JSONUtilities.findString(record, "game_name", "");
            final String last_move = JSONUtilities.findString(record, "last_move", "");
            final int days_per_move = JSONUtilities.findInt(record, "days_per_move", -1);
            isActive[count] = JSONUtilities.findBoolean(record, "active", true);
            final String players = JSONUtilities.findString(record, "players", "");

            //Now populate the cells
            cells[count][1] = toArray(new String[] { description, game_name,
                                                                state_description });
            cells[count][2] = last_move;
            // Zero, a negative value or a missing value (default -1) shows as "Unlimited"; 3 shows
            // as "3".
            cells[count][3] = days_per_move <= 0 ? "Unlimited" : Integer.toString(days_per_move);
            cells[count][4] = toArray(players.split(","));
            // Non-joinable rows still get a button cell, so every row has six filled columns.
            cells[count][5] = canJoin(players) ? makeButton("Join", count) : makeDisabledButton();
            count += 1;
        }
        return cells;
    }

    @Override
    protected String[] buildHeaders() {
        return new String[] {    "Instance",
                                                "Details",
                                                "Challenge Date",
                                                "Days/Move",
                                                "Players",
                                                "Action"
        };
    }

    @Override
    protected List<Map<String, Object>> fetchRecords() {
        try {
            final WebResponse response =
                    RemoteCalls.listOpen(Identity.getUsername(), Identity.getPassword());

            // A failed response shows the server error and gives an empty list.
            if (!response.isSuccess()) {
                RemoteCalls.showError("List Open Games",response);
                return new ArrayList<>();
            }

            //The results
            final Map<String,Object> json = (Map<String,Object>)
                    JSONUtilities.stringToJSON( response.responseBody);
            final List<Map<String,Object>> records =
                    (List<Map<String,Object>>) json.get("records");
            // An empty list shows a notice parented to this dialog, whereas the history dialog
            // parents its notice to the main window.
            if ( records.size() != 0 )  return records;
            JOptionPane.showMessageDialog(this,"Nothing to show.",
                    "List Open Games Successful",JOptionPane.INFORMATION_MESSAGE);
            return new ArrayList<>();

        } catch (Exception e) {
            RemoteCalls.showException("List Open Games",e);
            return new ArrayList<>();
        }

    }

}
