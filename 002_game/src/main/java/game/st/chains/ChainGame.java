/*
 * Implements a two-colour placement game on a GroupGame board. Each move adds a stone that must
 * not branch its same-colour groups, and the first player whose group reaches chainLength stones
 * wins. init fills two per-player candidate sets with every live cell. generateActions walks the
 * mover's set, tests each cell with canPlace and drops cells that fail, then adds a one-time side
 * swap after the first move, or a forced pass when nothing else is legal. applyAction places,
 * swaps or passes, joins groups through the inherited merge, and keeps the XOR hash in step with
 * the board and the side to move.
 */
package game.st.chains;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.GroupGame;

import java.util.BitSet;
import java.util.List;

import world.piece.skin.GoStoneSkin;

public class ChainGame extends GroupGame {

    /**
     * Cell of the most recent placement, read by the swap action; -1 when there is none or just
     * after a swap.
     */
    private int lastMove = -1;
    /**
     * Per-player sets of cells still worth testing for placement, indexed by player number 1 or 2;
     * index 0 stays null. A cell leaves a set once it is filled or once it fails canPlace for that
     * player.
     */
    private BitSet[] empties;
    private int chainLength;

    public ChainGame(ChainGame that) {
        super(that);
        this.lastMove = that.lastMove;
        this.chainLength = that.chainLength;
        this.empties = new BitSet[1+numPlayers];
        // Both candidate sets are cloned so the copy can prune its own sets without changing this
        // game's.
        this.empties[1] = (BitSet)that.empties[1].clone();
        this.empties[2] = (BitSet)that.empties[2].clone();
    }

    public ChainGame() {
    }

    @Override
    public ChainGame deepCopy() {
        return new ChainGame(this);
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        // Only live cells become candidates, while the sets are sized by the full cell count so
        // any cell index fits.
        empties = new BitSet[]{null, new BitSet(topology.cellCount()), new BitSet(topology.cellCount())};
        for (final int cell : topology.liveCells()) {
            empties[1].set(cell);
            empties[2].set(cell);
        }
        // Stones needed in one group to win, 4 when the JSON omits it.
        chainLength = JSONUtilities.findInt(json, "chainLength", 4);
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Returns the list already built for this position rather than building it again.
        if (actions.size() > 0) {
            return actions;
        }
        for (int cell=empties[mover].nextSetBit(0); cell>=0; cell=empties[mover].nextSetBit(cell+1)) {
            if (canPlace(cell)) {
                actions.add(new Add(cell));
            }
            else {
                // A cleared cell is never tested again for this player. Clearing inside the
                // nextSetBit walk only changes the current bit, so the walk still reaches every
                // later cell.
                empties[mover].clear(cell);
            }
        }
        // After exactly one recorded move, the second player may take over the first stone instead
        // of placing one.
        if (histCount == 1) {
            actions.add(new SwapSides(lastMove));
        }
        if (actions.size() == 0) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * Rejects the cell if the new stone itself would branch, or if any same-coloured neighbour
     * already fails wouldBranch as the board stands before placement.
     */
    private final boolean canPlace(int cell) {
        if (wouldBranch(cell)) {
            return false;
        }
        for (final int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == mover && wouldBranch(ncell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the mover's stones around cell. It reports a branch when two such neighbours met one
     * after another in neighbour order carry the same group id, or when more than two neighbours
     * belong to the mover. Example: three mover neighbours in three different groups give count 3
     * and true; two in different groups give false.
     */
    private final boolean wouldBranch(int cell) {
        int lastGroup = -1;
        int count = 0;
        for (final int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == mover) {
                if (cellGroups[ncell] == lastGroup) {
                    return true;
                }
                lastGroup = cellGroups[ncell];
                ++count;
            }
        }
        if (count > 2) {
            return true;
        }
        return false;
    }

    @Override
    public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            winner = -1;
        }
        else if (ai.isSwapSides()) {
            // XOR with 3 turns 1 into 2 and 2 into 1, handing the last stone to the other side;
            // the two hash terms remove one owner's key and add the other's.
            board[lastMove] ^= 3;
            hash ^= hashes[mover][lastMove] ^ hashes[mover ^ 3][lastMove];
            lastMove = -1;
        }
        else {
            final int to = ai.toCell(this);
            // The filled cell leaves both players' candidate sets.
            empties[mover].clear(to);
            empties[mover ^ 3].clear(to);
            board[to] = mover;
            hash ^= hashes[mover][to];
            merge(to);
            lastMove = to;
            // The win test runs after merge so the count covers the whole joined group.
            if (groupCounts[cellGroups[to]] >= chainLength) {
                winner = mover;
            }
        }
        // XORing the side-to-move key before and after advancePlayer swaps the old mover's key for
        // the new one.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        final List<DrawableItem> results = super.drawables(resolver);
        final int numCells = topology.cellCount();
        for (int cell=0; cell<numCells; ++cell) {
            switch (board[cell]) {
                case 0:
                    break;
                default:
                    // The skin suffix is the other player's number: a stone of player 1 draws as
                    // GoStoneSkin#2, and a stone of player 2 as GoStoneSkin#1.
                    results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + (board[cell]^3)));
                    break;
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public String getPlayerName(int playerId) {
        switch (playerId) {
            case 1:
                return AgentColour.BLACK.displayName;
            case 2:
                return AgentColour.WHITE.displayName;
            default:
                return "";
        }
    }

    @Override
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }

}
