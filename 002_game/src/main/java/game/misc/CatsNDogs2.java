/*
 * Plays a placement game on a grid: players put a piece on any empty cell that is not orthogonally
 * next to an opponent's piece. On the first move the centre cell or cells are also barred. Each
 * player's pieces live in a 2D bitboard. Legal cells are recomputed from these boards on demand,
 * and action n is the n-th legal cell in ascending order. A player with no legal move after the
 * opponent's move loses.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

import world.piece.skin.Animals;

public class CatsNDogs2 extends BaseGame {

    private Context2D context;
    /**
     * Indexed by player id; index 0 is left null.
     */
    private IBitBoard2D[] board;
    
    public CatsNDogs2() {
    }
    
    @Override
    public CatsNDogs2 deepCopy() {
        return new CatsNDogs2(this);
    }
    
    public CatsNDogs2(CatsNDogs2 that) {
        super(that);
        board = new IBitBoard2D[numPlayers + 1];
        board[1] = that.board[1].deepCopy();
        board[2] = that.board[2].deepCopy();
        context = that.context;
    }
    
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[numPlayers + 1];
        for (int who = 1; who <= numPlayers; who++) {
            board[who] = context.createBitBoard2D();
        }
    }

    @Override
    public List<ActionInstance> generateActions() {
        // The action list is cached until applyNthAction calls resetActions.
        if (actions.size() > 0) {
            return actions;
        }
        IBitBoard2D valid = allValid();
        for (int cell = valid.nextSetBit(0); cell >= 0; cell = valid.nextSetBit(cell + 1)) {
            actions.add(new Add(cell));
        }
        return actions;
    }
    
    private final IBitBoard2D allValid() {
        // Copy, OR and flip turn the occupied cells into the empty cells, without changing either
        // player's board.
        IBitBoard2D valid = board[1].deepCopy();
        valid.or(board[2]);
        valid.flip(context);

        IBitBoard2D invalid = board[mover^3].allOrthAdjacent(context);
        valid.andNot(invalid);
        // The centre is the midpoint of the first and last cells' grid positions, rounded down
        // (c1) and up (c2). On an 8x8 grid from 0 to 7 this bars cells (3,3), (3,4), (4,3) and
        // (4,4). On a 7x7 grid both values are 3, so a single cell is cleared four times.
        if (histCount == 0) {
            int[] min = topology.getCell(0).gridPos;
            int[] max = topology.getCell(topology.cellCount()-1).gridPos;
            int c1_x = (min[0] + max[0]) >> 1;
            int c1_y = (min[1] + max[1]) >> 1;
            
            int c2_x = (min[0] + max[0] + 1) >> 1;
            int c2_y = (min[1] + max[1] + 1) >> 1;
            
            valid.clear(topology.calcCellId(c1_x, c1_y));
            valid.clear(topology.calcCellId(c1_x, c2_y));
            valid.clear(topology.calcCellId(c2_x, c1_y));
            valid.clear(topology.calcCellId(c2_x, c2_y));
        }

        return valid;
    }

    @Override
    public int numActions() {
        // Recomputes the legal set on every call, with no caching.
        return allValid().cardinality();
    }

    @Override
    public String actionDescription(int n) {
        generateActions();
        return actions.get(n).notation(this);
    }

    @Override
    public void applyNthAction(int n) {
        long oldHash = hash;
        // Uses the same ascending bit order as generateActions, so index n matches actions.get(n).
        int cell = getNthLegal(n);
        hash ^= hashes[mover][cell];
        board[mover].set(cell);
        // The mover's key is xored out and the new mover's key in, so the hash also records whose
        // turn it is.
        hash ^= phashes[mover];
        mover ^= 3;
        hash ^= phashes[mover];
        // This counts the new mover's options. If there are none, the player who just moved wins.
        if (numActions() == 0) {
            winner = mover ^ 3;
        }
        histCount++;
        lastHashDelta = oldHash ^ hash;
        resetActions();
    }

    @Override
    public void applyActionOrIndex(int n, ActionInstance action) {
        applyNthAction(n);
    }
    
    private final int getNthLegal(int eidx) {
        IBitBoard2D valid = allValid();
        int count = 0;
        for (int cell = valid.nextSetBit(0); cell >= 0; cell = valid.nextSetBit(cell + 1)) {
            if (count == eidx) {
                return cell;
            }
            count++;
        }
        // Returned when n is not less than the number of legal cells.
        return -1;
    }

    @Override
    public void applyAction(ActionInstance rawAi) {
        throw new UnsupportedOperationException("Use applyNthAction instead");
    }
    
    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new Animals());
        return skins;
    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        int numCells = topology.cellCount();
        for (int cell = 0; cell < numCells; cell++) {
            if (board[1].get(cell)) {
                results.add(new DrawableItem(cell, Animals.class.getSimpleName()+"#1"));
            }
            if (board[2].get(cell)) {
                results.add(new DrawableItem(cell, Animals.class.getSimpleName()+"#2"));
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] counts = new int[3];
        counts[1] = board[1].cardinality();
        counts[2] = board[2].cardinality();
        return counts;
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
