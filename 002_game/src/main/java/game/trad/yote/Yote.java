/*
 * Plays Yote, with an optional Choko variant, as a two-player minimax game on a topology of cells,
 * and keeps an incremental hash in step with every change of state. generateActions picks one set
 * of legal moves from the pending state: an owed extra capture, a jump continuation from lastCell,
 * a Choko placement turn, or the normal mix of drops, steps and jumps. applyAction updates the
 * board, the hands and the piece counts through small setters that XOR the old and new keys into
 * hash. It then decides the winner and passes the turn only when no capture or continuation is
 * pending. The search hooks move jumps to the front and score each player by pieces left.
 */
package game.trad.yote;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Capture;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.JumpCapture;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public class Yote extends BaseGame implements MinimaxGame {
    /**
     * Owner of each cell: 0 for empty, 1 or 2 for the player whose piece sits there.
     */
    private int[]    board;
    /**
     * Pieces each player still holds in hand, indexed by player 1 or 2; index 0 is unused.
     */
    private int[]    off;
    /**
     * Pieces each player has left in hand and on the board together, so remaining minus off is
     * that player's count on the board.
     */
    private int[]    remaining;
    /**
     * Cell where the mover's last jump landed while the turn may go on, or -1 when nothing is
     * pending.
     */
    private int      lastCell;
    /**
     * 1 while the mover owes an extra removal after a jump, else 0; it also indexes chashes.
     */
    private int      captures;
    /**
     * Choko turn counter and index into plhashes; a nonzero value makes the next mover drop a
     * piece while one is in hand.
     */
    private int      placements;
    private boolean  multiCapture;
    private boolean  isChoko;
    private long[][] ohashes;
    private long[]   lhashes;
    private long[]   plhashes;

    public Yote() {
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        // Both players start with 12 pieces in hand and 12 left; slot 0 of each array stays 0.
        off = new int[3];
        off[1] = off[2] = 12;
        remaining = new int[3];
        remaining[1] = remaining[2] = 12;
        board = new int[topology.cellCount()];
        lastCell = -1;
        captures = 0;
        placements = 0;
        // Both flags default to false when the JSON omits them.
        multiCapture = JSONUtilities.findBoolean(json, "multiCapture", false);
        isChoko = JSONUtilities.findBoolean(json, "isChoko", false);
    }

    /**
     * Clones the mutable arrays but shares the hash key tables, which are assigned only in
     * initHashes.
     */
    public Yote(final Yote bt) {
        super(bt);
        off = bt.off.clone();
        board = bt.board.clone();
        remaining = bt.remaining.clone();
        lastCell = bt.lastCell;
        captures = bt.captures;
        multiCapture = bt.multiCapture;
        isChoko = bt.isChoko;
        placements = bt.placements;
        ohashes = bt.ohashes;
        lhashes = bt.lhashes;
        plhashes = bt.plhashes;
    }

    @Override
    public List<ActionInstance> generateActions() {
        // A list already filled for this state is returned as is, so repeated calls build it only
        // once.
        if (actions.size() > 0) {
            return actions;
        }

        // An extra removal is owed, so the mover may take any one opposing piece on the board and
        // do nothing else.
        if (captures > 0) {
            for (int i = 0; i < board.length; i++) {
                if (board[i] == (mover ^ 3)) {
                    actions.add(new Capture(i));
                }
            }
            return actions;
        }
        // Mid-turn after a jump, only further jumps from the landing cell are offered, plus a pass
        // that ends the turn and is added last.
        if (lastCell >= 0) {
            // Each radial lists cells outward along one line: r[0] is the neighbour that gets
            // jumped and r[1] is the landing cell.
            for (int[] r : topology.radials()[lastCell]) {
                if (r.length > 1 && board[r[0]] == (mover ^ 3) && board[r[1]] == 0) {
                    actions.add(new JumpCapture(lastCell, r[1], r[0]));
                }
            }
            actions.add(new VoluntaryPass());
            return actions;
        }

        // Choko placement phase: any empty cell, and no moves, while the mover has pieces to place.
        if (isChoko && placements > 0 && off[mover] > 0) {
            for (int i = 0; i < board.length; i++) {
                if (board[i] == 0) {
                    actions.add(new Add(i));
                }
            }

            return actions;

        }
        // On a normal turn the mover may drop on every empty cell while holding pieces. For each
        // own piece and each line, it may jump if the neighbour is an opponent with an empty cell
        // behind, or otherwise step if the neighbour is empty.
        for (int i = 0; i < board.length; i++) {
            if (board[i] == 0 && (off[mover] > 0)) {
                actions.add(new Add(i));
            } else if (board[i] == mover) {
                for (int[] r : topology.radials()[i]) {
                    if (r.length > 1 && board[r[0]] == (mover ^ 3) && board[r[1]] == 0) {
                        actions.add(new JumpCapture(i, r[1], r[0]));
                    } else if (r.length > 0 && board[r[0]] == 0) {
                        actions.add(new Translate(i, r[0]));
                    }
                }
            }
        }
        // With no drop, step or jump available, the turn is a forced pass.
        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    @Override
    public Yote deepCopy() {
        return new Yote(this);
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        switch (ai.idx()) {
            case VoluntaryPass.IDX: {
                // Passing ends a multi-jump and clears any owed removal, so the turn can pass
                // below.
                setLastCell(-1);
                clearCaptures();
                break;
            }
            case ForcedPass.IDX: {
                setLastCell(-1);
                clearCaptures();
                // A forced pass ends the game with winner -1, the same value used when both
                // players drop below three pieces.
                winner = -1;
                break;
            }
            case Translate.IDX: {
                int from = ai.fromCell(this);
                int to = ai.toCell(this);

                remove(from);
                add(to);
                break;
            }
            case Add.IDX: {
                int to = ai.toCell(this);

                add(to);
                reduceOff();
                // With two players, placements goes 0 -> 1 -> 0. A drop from 0 sets it to 1, which
                // obliges the opponent to drop next, and that drop sets it back to 0; both old and
                // new keys are XORed so hash tracks the counter.
                if (isChoko) {
                    hash ^= plhashes[placements];
                    if (placements == 0) {
                        placements = numPlayers - 1;
                    } else {
                        placements--;
                    }
                    hash ^= plhashes[placements];
                }
                break;
            }
            case JumpCapture.IDX: {
                JumpCapture jc = (JumpCapture) ai;
                int from = jc.fromCell(this);
                int to = jc.toCell(this);
                int cap = jc.capture(this);
                remove(from);
                add(to);
                remove(cap);
                remaining[mover ^ 3]--;
                // If the opponent still has a piece on the board, the mover owes one more removal.
                // Example: remaining 5 and off 3 after the jump leaves two on the board, so a
                // Capture follows.
                if (remaining[mover ^ 3] > off[mover ^ 3]) {
                    setCaptures();
                }

                // The mover keeps the turn at the landing cell when a removal is owed or when,
                // with multiCapture, another jump is open from it.
                if (captures > 0 || canCapture(to)) {
                    setLastCell(to);
                }
                break;
            }
            case Capture.IDX: {
                int cap = ai.fromCell(this);
                remove(cap);
                clearCaptures();
                remaining[mover ^ 3]--;
                // lastCell is set here, because a removal is owed only after a jump that also set
                // it; it stays set only if another jump is open from it.
                if (!canCapture(lastCell)) {
                    setLastCell(-1);
                }
                break;
            }
        }

        // Checked from the mover's side before the turn passes: taking the opponent's last piece
        // wins, and if both players are below three pieces, winner becomes -1.
        if (remaining[mover ^ 3] <= 0) {
            winner = mover;
        } else if (remaining[mover] < 3 && remaining[mover ^ 3] < 3) {
            winner = -1;
        }

        // The turn passes, with the player key swapped in hash, only when no continuation or
        // removal is pending; otherwise the same mover acts again.
        if (lastCell < 0 && captures == 0) {
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        }
    }

    /**
     * Each setter below XORs out the key for the old value and XORs in the key for the new one, so
     * hash stays equal to a hash built from scratch; -1 has no key.
     */
    private final void setLastCell(int val) {
        if (lastCell != -1) {
            hash ^= lhashes[lastCell];
        }
        lastCell = val;
        if (lastCell != -1) {
            hash ^= lhashes[lastCell];
        }
    }

    private final void setCaptures() {
        hash ^= chashes[captures];
        captures = 1;
        hash ^= chashes[captures];
    }

    private final void clearCaptures() {
        hash ^= chashes[captures];
        captures = 0;
        hash ^= chashes[captures];
    }

    /**
     * Keyed by player and hand count; a count of 12 uses column 12, the last of 13.
     */
    private final void reduceOff() {
        hash ^= ohashes[mover][off[mover]];
        off[mover]--;
        hash ^= ohashes[mover][off[mover]];
    }

    /**
     * Clears whichever owner occupies the cell, keyed by that owner, so it works for both own and
     * opposing pieces.
     */
    private final void remove(final int from) {
        hash ^= hashes[board[from]][from];
        board[from] = 0;
    }

    private final void add(final int cell) {
        hash ^= hashes[mover][cell];
        board[cell] = mover;
    }

    /**
     * Reports an open jump from the cell only in the multiCapture variant; without it no further
     * jump is offered after a landing.
     */
    private final boolean canCapture(int to) {
        if (!multiCapture) {
            return false;
        }
        for (int[] r : topology.radials()[to]) {
            if (r.length > 1 && board[r[0]] == (mover ^ 3) && board[r[1]] == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    /**
     * Adds one stone per occupied cell, skinned by its owner.
     */
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        int numCells = topology.cellCount();
        for (int i = 0; i < numCells; i++) {
            if (board[i] != 0) {
                results.add(new DrawableItem(i, GoStoneSkin.key(board[i])));
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public void initHashes() {
        // Tables are sized for owner values 0 to numPlayers, for every cell, and for every player
        // index.
        initHashes(numPlayers + 1, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        // All tables come from one generator in a fixed order, so reordering these calls changes
        // every key.
        Random r = HashGenerator.classRng(getClass());

        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        // The 13 columns cover hand counts 0 to 12.
        ohashes = HashGenerator.hashArray2D(r, playerDim + 1, 13);
        lhashes = HashGenerator.hashArray1D(r, boardDim);
        plhashes = HashGenerator.hashArray1D(r, playerDim + 1);
    }

    @Override
    public String stateDescription() {
        if (winner != 0) {
            return super.stateDescription();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getOwnerName());
        // The prompt follows the same order of priority as generateActions.
        if (captures > 0) {
            sb.append(" to capture.\n");
        } else if (lastCell >= 0) {
            sb.append(" to jump or pass.\n");
        } else if (isChoko && placements > 0) {
            sb.append(" to add a piece.\n");
        } else {
            sb.append(" to play.\n");
        }
        for (int i = 1; i <= numPlayers; i++) {
            sb.append(getPlayerName(i) + ": off=" + off[i] + ", remaining=" + remaining[i] + "\n");
        }
        return sb.toString();
    }

    @Override
    public boolean isHeuristic() {
        return true;
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        int[] order = super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);

        // When a removal is owed, the base order is kept unchanged.
        if (captures > 0) {
            return order;
        }

        // Drop the trailing voluntary pass during a multi-jump.
        if (lastCell >= 0) {
            return Arrays.copyOf(order, order.length - 1);
        }

        // Prefer jump captures when any are available.
        int[] newOrder = new int[order.length];
        int count = 0;
        for (int oidx = 0; oidx < order.length; oidx++) {
            if (actions.get(order[oidx]).idx() == JumpCapture.IDX) {
                newOrder[count++] = order[oidx];
            }
        }
        if (count > 0) {
            return Arrays.copyOf(newOrder, count);
        }

        return order;
    }

    /**
     * Scores each player by pieces left, returning the live remaining array indexed by player.
     */
    @Override
    public int[] calcHeuristics() {
        return remaining;
    }

    @Override
    public void nullMove() {
        // Clears a pending jump run and removal first, so the null move passes the turn from a
        // settled state.
        setLastCell(-1);
        clearCaptures();
        defaultNullMove();
    }

    @Override
    public boolean isStable() {
        return true;
    }

}
