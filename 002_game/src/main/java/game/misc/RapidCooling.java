/*
 * Runs a two-player stacking game in which each cell holds a signed stack height: positive for
 * player 1, negative for player 2. A stack of height h captures an enemy stack exactly h cells
 * away in a straight line. The captured height becomes piecesToAdd, and the same player then adds
 * that many single pieces to their lowest stacks before the turn passes. applyAction updates the
 * hash step by step through hindex, and the mover changes only once piecesToAdd is zero. A forced
 * pass ends the game, with isSuicide deciding whether the passer loses or wins.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import world.piece.skin.MonoStackSkin;

public class RapidCooling extends BaseGame {

    private static final String IS_SUICIDE = "isSuicide";

    static final String WINNING_HEIGHT = "winningHeight";

    /**
     * Zero for empty or dead cells; the sign gives the owner and the absolute value the stack
     * height.
     */
    protected int[] board;
    /**
     * Adds owed by the mover after a capture; while positive, generateActions offers only Add
     * moves and the turn does not change.
     */
    int piecesToAdd = 0;
    int winningHeight = 5;
    /**
     * When true, reaching winningHeight no longer wins and a forced pass makes the passer the
     * winner.
     */
    boolean isSuicide = false;
    BoardSkin boardImage;

    public RapidCooling() { }

    @Override
    public void init(final Object domain, final Object params) throws FactoryException {
        super.init(domain, params);
        int numCells = topology.cellCount();
        board = new int[numCells];
        for (int i = 0; i < numCells; i++) {
            if (topology.getCell(i).isDead) continue;
            final int[] coords = topology.getCell(i).gridPos;
            // With an odd count of 25 cells, index 25 >> 1 = 12 stays empty, indices below it give
            // -1 to cells whose gridPos sum is even, and indices above it use the swapped colours.
            if ((board.length & 1) == 1) {
                // odd cell count: the centre cell stays empty
                if (i == (board.length >> 1))
                    continue;
                // checkerboard by gridPos parity, colours swapped after the centre
                else if (i < board.length >> 1)
                    board[i] = ((coords[0] + coords[1]) & 1) == 0 ? -1 : 1;
                else
                    board[i] = ((coords[0] + coords[1]) & 1) == 0 ? 1 : -1;
            } else {
                // even cell count: plain checkerboard
                board[i] = ((coords[0] + coords[1]) & 1) == 0 ? -1 : 1;
            }
        }

        Map<String, Object> defaults = mglDefaults();
        // Both settings fall back to the values from mglDefaults when params lacks them.
        winningHeight = JSONUtilities.findInt(params, WINNING_HEIGHT, defaults);
        isSuicide = JSONUtilities.findBoolean(params, IS_SUICIDE, defaults);
    }

    // copy constructor
    public RapidCooling(final RapidCooling s) {
        super(s);
        // Only the board array needs copying; the other fields are plain values or the shared
        // boardImage.
        board = Arrays.copyOf(s.board, s.board.length);
        piecesToAdd = s.piecesToAdd;
        winningHeight = s.winningHeight;
        isSuicide = s.isSuicide;
        boardImage = s.boardImage;
    }

    @Override
    public Map<String, Object> mglDefaults() {
        // Extends the base defaults with this game's size, winningHeight and isSuicide values,
        // which init reads when params omits them.
        Map<String, Object> defaults = super.mglDefaults();
        defaults.put("size", 6);
        defaults.put(WINNING_HEIGHT, 5);
        defaults.put(IS_SUICIDE, Boolean.FALSE);
        return defaults;
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) return super.stateDescription();
        StringBuilder sb = new StringBuilder();
        // During the add phase the description reports how many adds remain.
        sb.append(mover == 1 ? "White to " : "Black to ");
        sb.append(piecesToAdd > 0 ? ("add " + piecesToAdd + " pieces") : "move");
        return sb.toString();
    }

    /**
     * Maps a player and a positive height to a hash row: player 1 gets odd rows 2h - 1 and player
     * 2 even rows 2h, so height 3 gives row 5 for player 1 and row 6 for player 2; row 0 is never
     * used.
     */
    private static int hindex(int mover, int height) {
        return 2 * height + mover - 2;
    }

    @Override
	public List<ActionInstance> generateActions() {
        if (actions.size() > 0) { return actions; }
        if (piecesToAdd <= 0) {
            for (int cell = 0; cell < board.length; ++cell) {
                int value = board[cell];
                if (value == 0) continue;
                int owner = (value > 0) ? 1 : 2;
                if (owner != mover) continue;
                int height = Math.abs(value);
                // now build actions into enemy cells exactly height steps away
                for (int d = 0; d < topology.numDirections(); ++d) {
                    // Walks exactly height cells in direction d, stopping if the walk leaves the
                    // board; cells passed over are not checked, so a stack jumps over whatever
                    // lies between.
                    int pos = cell;
                    for (int i = 0; i < height; ++i) {
                        if (pos < 0) break;
                        pos = topology.adjacencies()[pos][d];
                    }
                    if (pos < 0) continue;
                    // A negative product means opposite signs, so only enemy stacks are targets,
                    // while empty and dead cells give 0; a player 1 stack of 2 landing on -3 gives
                    // -6, a capture.
                    if (board[pos] * value < 0) {
                        // detected enemy space in that direction
                        actions.add(new Translate(cell, pos));
                    }
                }
            }
        } else {
            // For player 2 the search runs -1, -2 and so on; with winningHeight 5 it stops after
            // -4, so a stack gets an add only below height 5 and never grows past it.
            int search = (mover == 1) ? 1 : -1;
            // add to own stacks of the lowest height first
            while (actions.size() == 0 && Math.abs(search) < winningHeight) {
                for (int cell = 0; cell < board.length; ++cell) {
                    if (board[cell] == search) {
                        actions.add(new Add(cell));
                    }
                }
                if (mover == 1) ++search; else --search;
            }
        }
        // A ForcedPass appears when the mover has no capture or, in the add phase, no stack below
        // winningHeight.
        if (actions.size() == 0) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        if (ai.isPass()) {
            // In normal play a forced pass loses, so the next player wins; under isSuicide the
            // passer wins.
            winner = isSuicide ? mover : peekNextPlayer();
            hash ^= chashes[winner];
        }
        else if (ai instanceof Add) {
            int cell = ((Add) ai).cell();
            // Player 2 heights are stored negative, so the magnitude is negated before hindex and
            // the stack grows by decrementing.
            if (mover == 1) {
                hash ^= hashes[hindex(mover, board[cell])][cell];
                ++board[cell];
                hash ^= hashes[hindex(mover, board[cell])][cell];
            } else {
                hash ^= hashes[hindex(mover, -board[cell])][cell];
                --board[cell];
                hash ^= hashes[hindex(mover,-board[cell])][cell];
            }
            --piecesToAdd;
            // With winningHeight 5, adding to a stack of 4 makes 5 and wins at once unless
            // isSuicide is set.
            if (!isSuicide && Math.abs(board[cell]) >= winningHeight) {
                winner = mover;
                hash ^= chashes[winner];
            }
        }
        else {
            Translate tr = (Translate) ai;
            int from = tr.getFrom(), to = tr.getTo();
            // The captured height becomes the add count and is at least 1, because the target was
            // an enemy stack, so the mover keeps the turn.
            piecesToAdd = Math.abs(board[to]);
            // mover ^ 3 turns 1 into 2 and 2 into 1, removing the captured enemy stack from the
            // hash; the moving stack is then XORed out at from and in at to with its height
            // unchanged.
            hash ^= hashes[hindex(mover ^ 3, piecesToAdd)][to];
            hash ^= hashes[hindex(mover, Math.abs(board[from]))][from];
            hash ^= hashes[hindex(mover, Math.abs(board[from]))][to];
            board[to] = board[from];
            board[from] = 0;
        }
        // The turn passes only once every owed add has been made.
        if (piecesToAdd == 0) {
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        }
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new MonoStackSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object domain) {
        List<DrawableItem> results = super.drawables(domain);
        for (final int cell : topology.liveCells()) {
            int value = board[cell];
            if (value == 0) continue;
            int owner = value > 0 ? 1 : 2;
            int height = Math.abs(value);
            results.add(new DrawableItem(cell, MonoStackSkin.key(owner, height)));
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Counts occupied cells per owner, not total height.
        int[] count = new int[numPlayers + 1];
        for (final int cell : topology.liveCells()) {
            int value = board[cell];
            if (value == 0) continue;
            int owner = value > 0 ? 1 : 2;
            count[owner] += 1;
        }
        return count;
    }

    @Override
    public RapidCooling deepCopy() {
        return new RapidCooling(this);
    }

    @Override
    public void initHashes() {
        // Heights stay between 1 and winningHeight, and hindex tops out at 2 * winningHeight, so
        // this many rows cover every index used.
        initHashes(2 * winningHeight + 1, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void nullMove() {
        // A null move here consumes one pending add, if any, and changes the mover once none remain.
        if (piecesToAdd > 0)
            --piecesToAdd;
        if (piecesToAdd == 0) {
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        }
        // The cached actions are cleared because generateActions returns the cached list whenever
        // it is non-empty and would otherwise return moves for the old state.
        ++histCount;
        actions.clear();
        actionHashes = null;
    }
}
