/*
 * Lists the game instances recorded for one game file, as a subclass of InstanceListDlg that
 * supplies the headers, the fetch and the row building. fetchRecords requests that file's history
 * with the current credentials. buildCells turns each record into six cells, stores each row's
 * instance id through setInstanceIds, and gives the View button the row index rather than the id.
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
 * A dialog listing the game history for a game file.
 */
public class NotMyGameListDlg extends InstanceListDlg {
    private static final long serialVersionUID = 5662661024856325740L;
    /**
     * Used both in the window title and as the key of the history request.
     */
    private final String      gameFile;

    /**
     * @param gameFile The game file whose history is shown.
     * @param records The game instance records to show.
     */
    public NotMyGameListDlg(String gameFile, List<Map<String,Object>> records) {
        super("History for " + gameFile, records, ListType.GUEST);
        this.gameFile = gameFile;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    @Override
    protected Object[][] buildCells(final List<Map<String,Object>> records,
                                    final int colCount) {
        // Columns 0 to 5 must line up with the six titles from buildHeaders.
        final Object[][] cells = new Object[records.size()][colCount];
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
            final String players = JSONUtilities.findString(record, "players", "");

            //Now populate the cells
            cells[count][1] = toArray(new String[] { description, game_name});
            cells[count][2] = last_move;
            cells[count][3] = toArray(new String[] { state_description });
            // Players stay a plain split array, without the numbering and colouring the main
            // window's table adds.
            cells[count][4] = players.split(",");
            // The button carries the row index, not the instance id; instanceIds[count] links the
            // two.
            cells[count][5] = makeButton("View", count);

            count += 1;
        }
        return cells;
    }

    @Override
    protected String[] buildHeaders() {
        return new String[] {    "Instance",
                                                "Details",
                                                "End/Last Move",
                                                "State",
                                                "Players",
                                                "Action"
        };
    }

    @Override
    protected List<Map<String, Object>> fetchRecords() {
        try {
            final WebResponse response =
                    RemoteCalls.gameHistory( Identity.getUsername(), Identity.getPassword(), gameFile);

            if (!response.isSuccess()) {
                RemoteCalls.showError("Active games",response);
                return new ArrayList<>();
            }

            //The results
            final Map<String,Object> json = (Map<String,Object>)
                    JSONUtilities.stringToJSON( response.responseBody);
            final List<Map<String,Object>> records =
                    (List<Map<String,Object>>) json.get("records");
            // An empty result shows an information message before returning an empty list, so the
            // caller gets zero rows either way.
            if ( records.size() != 0 )  return records;
            JOptionPane.showMessageDialog(Main.mainWindow,
                    "There are no active games.","List Active Games Successful",
                    JOptionPane.INFORMATION_MESSAGE);
            return new ArrayList<>();

        } catch ( Exception ex ) {
            // Any failure, including a body without a records array, is reported and gives an
            // empty list.
            RemoteCalls.showException( "Active games" , ex );
            return new ArrayList<>();
        }
    }

}
