/*
 * Runs a two-step turn game on an integer board where each cell holds 0 or the owning player. On
 * even histCount steps the mover adds one of eight ring pieces during the first 16 steps, and
 * moves one afterwards; on the odd step that follows, the same mover shoots a stone along an open
 * line from the cell just reached. generateActions reads board, pieces and lastCell, using a
 * flood-fill reach map for moves, and applyAction writes them back. lastCell carries the landing
 * cell from the first step to the shot. A player with no legal option gets a ForcedPass, which
 * hands the win to the opponent.
 */
package game.rey_alicea;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;
import world.piece.skin.NoughtSkin;

public class Themiscrya extends BaseGame {

    /**
     * Two steps, a placement and a shot, for each of the eight pieces; piece slots come from
     * histCount >> 1 below this.
     */
    private static final int OPENING_PHASE = 16;
    //For each cell, if occupied, the player (1 or 2),
    protected int[] board;
    //The cell of each piece.
    protected int[] pieces;
    //The last cell added to.
    protected int lastCell;


    public Themiscrya() {
    }

    @Override
    public Themiscrya deepCopy() {
        return new Themiscrya(this);
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        int numCells = topology.cellCount();
        board = new int[numCells];
        // Eight slots, with -1 meaning not yet placed; fillMap and drawables skip such entries.
        pieces = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        lastCell = -1;
    }

    public Themiscrya(Themiscrya target) {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        pieces = Arrays.copyOf(target.pieces, target.pieces.length);
        lastCell = target.lastCell;
    }

    @Override
    public List<ActionInstance> generateActions() {
        // A non-empty list is returned unchanged, so repeated calls reuse the moves already built
        // for this state.
        if (actions.size() > 0) return actions;
        //Creates a map of which of the mover's pieces can reach each cell.
        int[] influenceMap = new int[board.length];
        fillMap(influenceMap);
        // Even histCount is the placing or moving step, and odd is the shot that follows it.
        if ((histCount & 1) == 0) {
            //In the opening phase pieces may only be added.
            if (histCount < OPENING_PHASE) {
                for (int cell = 0; cell < board.length; cell++) {
                    if (board[cell] != 0) continue;
                    if (!cellHasEmptyNeighbour(cell)) continue;
                    actions.add(new Add(cell));
                }
            }
            //After the opening phase pieces can only be translated.
            else {
                for (int cell = 0; cell < board.length; cell++) {
                    //Don't consider occupied cells.
                    if (board[cell] != 0) continue;
                    //The cell must have at least one empty neighbour.
                    if (!cellHasEmptyNeighbour(cell)) continue;
                    // After the opening all eight slots hold occupied cells, so
                    // board[pieces[piece]] gives the piece's owner.
                    for (int piece = 0; piece < pieces.length; piece++) {
                        //Don't consider opponent's pieces.
                        if (board[pieces[piece]] != mover) continue;
                        //Don't consider pieces which can't reach this cell.
                        if ((influenceMap[cell] & (1 << piece)) == 0) continue;

                        //A piece can reach the chosen cell, so the translation is legal.
                        actions.add(new TTranslate(piece, pieces[piece], cell));
                    }
                }
            }
        } else {
            // lastCell is -1 after a null move, which leaves the shot with no targets and so
            // produces a ForcedPass.
            if (lastCell >= 0) {
                for (int[] ray : topology.radials()[lastCell]) {
                    for (int cell : ray) {
                        // A shot travels outward and ends at the first occupied cell; each empty
                        // cell before it is a target.
                        if (board[cell] != 0) break;
                        actions.add(new Add(cell));
                    }
                }
            }
        }
        if (actions.isEmpty()) actions.add(new ForcedPass());

        return actions;
    }

    /**
     * Flood-fills from each of the mover's placed pieces through empty cells, setting bit 1 <<
     * piece in every reachable cell; for example, piece 3 reaching cell 10 sets bit 8 in
     * influenceMap[10]. The bit test means a cell is pushed at most once per piece, and the
     * occupied start cell is never pushed again, so the stack of board.length entries cannot
     * overflow.
     */
    private void fillMap(int[] influenceMap) {
        int[] stack = new int[board.length];
        for (int piece = 0; piece < pieces.length; piece++) {
            int cell = pieces[piece];
            if (cell < 0 || board[cell] != mover) continue;
            int top = 0;
            stack[top++] = cell;
            for (int ptr = 0; ptr < top; ptr++) {
                for (int ncell : topology.neighbours()[stack[ptr]]) {
                    if (board[ncell] != 0) continue;
                    if (((1 << piece) & influenceMap[ncell]) != 0) continue;
                    influenceMap[ncell] |= (1 << piece);
                    stack[top++] = ncell;
                }
            }
        }
    }

    /**
     * Returns true only when some neighbour is empty. An occupied neighbour does not count.
     */
    private boolean cellHasEmptyNeighbour(int cell) {
        for (int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == 0) return true;
        }
        return false;
    }

    @Override
    public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            // mover ^ 3 swaps 1 and 2, so the player forced to pass loses.
            winner = mover ^ 3;
            advancePlayer();
            return;
        }
        if ((histCount & 1) == 0) {
            int to = ai.toCell(this);
            // In the opening the slot comes from the step number, e.g. histCount 6 fills slot 3;
            // later the translation names its own slot.
            int piece = histCount < OPENING_PHASE ? histCount >> 1 : ((TTranslate) ai).piece;
            // The old cell is not cleared, so a moved piece leaves a stone of its owner behind.
            pieces[piece] = to;
            board[to] = mover;
            lastCell = to;
            //The same player shoots next, so the player does not advance.
        } else {
            int to = ai.toCell(this);
            board[to] = mover;
            // Clearing lastCell ends the shot; advancing here, and not after the first step, gives
            // the shot to the same player.
            lastCell = -1;
            advancePlayer();
        }
    }

    @Override
    public String getPlayerName(int playerId) {
        return playerId == 1 ? "Black" : "White";
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) return super.stateDescription();
        StringBuilder sb = new StringBuilder();
        sb.append(getPlayerName(mover)).append(" to ");
        if (histCount < OPENING_PHASE) {
            sb.append((histCount & 1) == 0 ? " add a piece and a ring" : " shoot a piece");
        } else {
            sb.append((histCount & 1) == 0 ? " move a ring (and add a piece)" : " shoot a piece");
        }
        return sb.toString();
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        int numCells = topology.cellCount();
        for (int cell = 0; cell < numCells; cell++) {
            if (board[cell] == 0) continue;
            // Stone skins use the player number swapped, so player 1 draws with key 2 and player 2
            // with key 1.
            results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell] == 1 ? 2 : 1)));
        }
        for (int piece : pieces) {
            if (piece < 0) continue;
            // Each placed piece also gets a ring on its cell, in addition to its stone.
            results.add(new DrawableItem(piece, NoughtSkin.key(0)));
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        skins.add(new NoughtSkin());
        return skins;
    }

    @Override
    public void nullMove() {
        // Clearing lastCell means a shot step after the null move has no origin.
        lastCell = -1;
        defaultNullMove();
    }
}
