/*
 * A board move from one cell to another, where from equal to to means a god is selected where it
 * stands; its notation names the god when the start cell holds one, and otherwise gives the cell's
 * description, followed by a dash and the target cell.
 */
package game.st.geniusloci;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class GeniusLociAction extends Translate {
    public GeniusLociAction(int fromCell, int toCell) {
        super(fromCell, toCell);
    }

    @Override
    public String notation(Domain resolver) {
        var sb = new StringBuilder(16);

        // special notation for gods
        var g = (GeniusLociGame) resolver;
        // The board is read as it stands, so notation must be taken before the move is applied;
        // afterwards a moved god's start cell holds 0 and would print as a plain cell.
        switch (g.board[getFrom()]) {
            case Constants.GODS_OFFSET + Constants.INDEX_SCYLLA -> sb.append(Constants.NAME_SCYLLA);
            case Constants.GODS_OFFSET + Constants.INDEX_CHARYBDIS -> sb.append(Constants.NAME_CHARYBDIS);
            case Constants.GODS_OFFSET + Constants.INDEX_SALTATOR -> sb.append(Constants.NAME_SALTATOR);
            case Constants.GODS_OFFSET + Constants.INDEX_TRACTOR -> sb.append(Constants.NAME_TRACTOR);
            case Constants.GODS_OFFSET + Constants.INDEX_PULSOR -> sb.append(Constants.NAME_PULSOR);
            default -> sb.append(g.topology().cellToDescription(getFrom()));
        }
        sb.append('-');
        sb.append(g.topology().cellToDescription(getTo()));

        return sb.toString();
    }
}
