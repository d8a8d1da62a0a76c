/*
 * Keeps the game state for a square board on which two players slide pieces toward the centre,
 * convert enemy pieces they flank, and claim the centre by holding four rotated copies of one
 * cell. init deals the perimeter at random and precomputes ring distances and inward directions,
 * and copies share these tables. generateActions fills actions for the mover, isTerminal reads
 * that list to find the end, and applyAction moves, converts, checks for a claim and keeps the XOR
 * hash in step before passing the turn.
 */
package game.richard_moxham.morelli;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MorelliGame extends BaseGame {

    int[] board;
    int size;
    int maxDirections;

    // Optimisation: for computing the directions towards the centre
    int[] cellDistances;
    // For each cell, directions which are valid (reduce the distance to the centre)
    int[][] cellDirections;

    public MorelliGame() {
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        size = topology.dimensions()[0];
        final int cellCount = topology.cellCount();
        maxDirections = topology.numDirections();

        board = new int[cellCount];
        // Holds row y=0 and column x=0 without its corners, 2*size-2 cells; their half-turn
        // rotations cover the rest of the perimeter.
        final int[] edges = new int[size * 2 - 2];

        int edgeCount = 0;
        for (int i = 0; i < size; ++i)
            edges[edgeCount++] = topology.calcCellId(i, 0);
        for (int i = 1; i < size - 1; ++i)
            edges[edgeCount++] = topology.calcCellId(0, i);

        Random rand = new Random(seed);
        FastMaths.scramble(rand, edges);

        // Owners alternate along the shuffled list and each cell's opposite goes to the other
        // player, so each side gets 2*size-2 pieces placed point-symmetrically (24 each on a 13
        // board).
        for (int i = 0; i < edgeCount; ++i) {
            int cell = edges[i];
            final int owner = (i & 1) + 1;
            board[cell] = owner;
            int[] coords = topology.getCell(cell).gridPos;
            board[rotateOpposite(coords)] = owner ^ 3;
        }

        cellDistances = new int[cellCount];
        for (int cell = 0; cell < cellCount; ++cell)
            cellDistances[cell] = distance(cell);

        cellDirections = new int[cellCount][];
        for (int cell = 0; cell < cellCount; ++cell) {
            // Room for three directions; copyOf trims this to those whose neighbour is strictly
            // nearer the centre, so the centre cell gets an empty array.
            int[] directions= new int[3];
            int count = 0;
            for (int d = 0; d < topology.numDirections(); ++d) {
                int next = topology.adjacencies()[cell][d];
                if (next >= 0 && cellDistances[next] < cellDistances[cell])
                    directions[count++] = d;
            }
            cellDirections[cell] = Arrays.copyOf(directions, count);
        }

        mover = 1;
    }

    /**
     * Maps (x, y) to (y, size-1-x); on a 13 board (0,3) becomes (3,12).
     */
    private int rotateClockwise(int[] coords) {
        int x = coords[1];
        int y = size - 1 - coords[0];
        return topology.calcCellId(x, y);
    }

    /**
     * Maps (x, y) to (size-1-y, x), the inverse of rotateClockwise, so (3,12) returns to (0,3).
     */
    private int rotateWiddershins(int[] coords) {
        int x = size - 1 - coords[1];
        int y = coords[0];
        return topology.calcCellId(x, y);
    }

    private int rotateOpposite(int[] coords) {
        int x = size - 1 - coords[0];
        int y = size - 1 - coords[1];
        return topology.calcCellId(x, y);
    }

    /**
     * Chebyshev distance to the centre index (size-1)>>1; on a 13 board the centre is 6 and (2,9)
     * gives max(4,3) = 4.
     */
    private int distance(int cell) {
        int centre = (size - 1) >> 1;
        int[] coords = topology.getCell(cell).gridPos;
        return Math.max(
                Math.abs(centre - coords[0]),
                Math.abs(centre - coords[1])
        );
    }

    // Copy Constructor
    public MorelliGame(MorelliGame target) {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        size = target.size;
        maxDirections = target.maxDirections;
        // The distance and direction tables are shared with the source, not copied; no shown
        // method writes them after init.
        cellDistances = target.cellDistances;
        cellDirections = target.cellDirections;
    }

    // The game ends when the mover has no moves; the owner of the centre wins
    @Override
    public boolean isTerminal() {
        if (winner != 0)
            return true;
        // generateActions scans only when actions is empty, so calling it here again costs
        // nothing.
        generateActions();
        if (actions.size() == 0)
            winner = board[(board.length - 1) >> 1] != 0 ? board[(board.length - 1) >> 1] : -1;
        if (actions.size() == 0)
            return true;
        return false;
    }

    // Generate all the actions available for the active player
    @Override
    public List<ActionInstance> generateActions() {
        if (actions.size() > 0)
            return actions;

        final int BOARD_CENTRE = (board.length - 1) >> 1;
        final int[][] adjacencies = topology.adjacencies();

        for (int cell = 0; cell < board.length; ++cell) {

            if (board[cell] != mover) continue;

            final int startD = cellDistances[cell];

            // Only the first step must lower the ring distance; later steps just stay below the
            // start's distance. From (3,0) on a 13 board (distance 6), a slide along y can pass
            // (3,6) and stop anywhere up to (3,11).
            for (int dirn : cellDirections[cell]) {
                for (int pos = adjacencies[cell][dirn];
                        pos >= 0 && board[pos] == 0 && cellDistances[pos] < startD;
                        pos = adjacencies[pos][dirn]) {

                    // The centre is never a destination, but an empty centre does not stop the
                    // slide.
                    if (pos != BOARD_CENTRE)
                        actions.add(new Translate(cell, pos));
                }

            }
        }

        return actions;
    }

    /**
     * Scratch list of cells that became the mover's this turn; each instance has its own, so
     * copies do not share it.
     */
    private final int[] changes = new int[8];

    // Apply an action to update the current game state
    @Override
    public void applyAction(ActionInstance rawAi) {
        Translate ai = (Translate) rawAi;
        final int BOARD_CENTRE = (board.length - 1) >> 1;
        final int enemy = mover ^ 3;

        int changeCount = 0;

        hash ^= hashes[mover][ai.getFrom()];
        hash ^= hashes[mover][ai.getTo()];

        board[ai.getTo()] = mover;
        board[ai.getFrom()] = 0;

        changes[changeCount++] = ai.getTo();

        final int[][] adjacencies = topology.adjacencies();

        for (int dirn = 0; dirn < maxDirections; ++dirn) {

            // Check for enemy pieces in the move direction from To
            int victimPos = adjacencies[ai.getTo()][dirn];

            if (victimPos < 0 || victimPos == BOARD_CENTRE )
                continue;

            if (board[victimPos] != enemy)
                continue;

            // An enemy piece flanked in line by the moved piece and another of the mover's pieces
            // is converted, not removed. The centre can neither be flanked nor do the flanking.
            int custodianPos = adjacencies[victimPos][dirn];
            if (custodianPos >= 0 && custodianPos != BOARD_CENTRE && board[custodianPos] == mover) {
                hash ^= hashes[mover ^ 3][victimPos];
                board[victimPos] = mover;
                hash ^= hashes[mover][victimPos];

                changes[changeCount++] = victimPos;
            }
        }

        // Only the destination and converted cells are tested. If one of them and its three
        // rotations are all the mover's, the mover takes the centre from any previous owner; on a
        // 13 board, (2,4), (4,10), (10,8) and (8,2) form such a cross.
        for (int i = 0; i < changeCount; i++) {
            int cell = changes[i];
            int[] coords = topology.getCell(cell).gridPos;
            // Check all four points of the cross
            if (board[cell] == mover)
                if (board[rotateClockwise(coords)] == mover)
                    if (board[rotateOpposite(coords)] == mover)
                        if (board[rotateWiddershins(coords)] == mover) {
                            if (board[BOARD_CENTRE] != 0)
                                hash ^= hashes[board[BOARD_CENTRE]][BOARD_CENTRE];
                            board[BOARD_CENTRE] = mover;
                            hash ^= hashes[mover][BOARD_CENTRE];
                            break;
                        }
        }

        // Swaps the side-to-move key around mover ^= 3, which flips 1 and 2.
        hash ^= phashes[mover];
        mover ^= 3;
        hash ^= phashes[mover];
    }

    // Make a copy of this game state
    @Override
    public MorelliGame deepCopy() { return new MorelliGame(this); }

    // If using the UI, we need to specify the 'quirks' of this game
    @Override
    public List<Skin> skins(){
        List<Skin> skins = super.skins();
        // Use our custom skin
        skins.add(new MorelliMan());
        return skins;
    }

    // Drawables used by the UI to display the state of the board
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        final int BOARD_CENTRE = (board.length - 1) / 2;

        List<DrawableItem> results = super.drawables(resolver);
        
        final int numCells = topology.cellCount();
        
        for (int cell = 0; cell < numCells; cell++) {
            if (board[cell] > 0) {
                // The centre's owner is drawn with the M image; these keys must match the ones
                // MorelliMan registers.
                String key = MorelliMan.key(board[cell], cell == BOARD_CENTRE);
                results.add(new DrawableItem(cell, key));
            }
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public void nullMove() { defaultNullMove(); }
}
