/*
 * Runs a two-player placement game in which the JSON setup lists, for each side colour, the cells
 * touching it, and these lists become per-cell bitmasks. Each move fills one empty cell. After the
 * first move the next player may swap, and after that a player may pass. The game ends when the
 * board fills or after two passes in a row. setWinner then flood-fills each player's groups, ranks
 * them by how many side colours they touch, and compares the two rankings. The XOR hash is kept in
 * step by swapping player and pass-count keys around every change of state.
 */
package game.cduncan.sidestitch;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.SwapSides;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;

import game.StrictPlacementGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public class SSGame extends StrictPlacementGame {
    static final int HEX_COL_CODE = 0xfbe489;
    private int[] connectedCells; //for each cell, which colors does it touch?
    /**
     * Owner of each cell: 0 is empty, and 1 or 2 is a player's stone.
     */
    private int[] board;
    /**
     * Cell of the latest placement, which the swap at histCount 1 recolours.
     */
    private int lastCell;
    private boolean restrictMoves;
    private boolean smartPlayouts;
    /**
     * For each side colour, the descriptions of the cells touching it; the outer index becomes the
     * bit position in connectedCells.
     */
    String[][] COL_CELLS;
    int[] COL_CODES;
    
    /**
     * For direction d these give d-1 and d+1 modulo 6, the two directions flanking d, which
     * evaluate's pattern check uses.
     */
    private final static int[] LEFT_DIRS = new int[]{5, 0, 1, 2, 3, 4};
    private final static int[] RIGHT_DIRS = new int[]{1, 2, 3, 4, 5, 0};
   
    public SSGame() { }
    
    @Override
    public SSGame deepCopy() {
        return new SSGame(this);
    }
    
    public SSGame(SSGame that) {
        super(that);
        // Only init fills connectedCells, so copies share it; board is cloned so moves on a copy
        // leave this game unchanged.
        this.connectedCells = that.connectedCells;
        this.board = that.board.clone();
        this.lastCell = that.lastCell;
        this.restrictMoves = that.restrictMoves;
        this.smartPlayouts = that.smartPlayouts;
        this.COL_CELLS = that.COL_CELLS;
        this.COL_CODES = that.COL_CODES;
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        COL_CELLS = JSONUtilities.find2DStringArray(json, "colourCells");
        COL_CODES = JSONUtilities.findIntArray(json, "sideColours");
        super.init(resolver, json);
        // Board and masks are sized from topology, which is used only after super.init has run.
        this.board = new int[topology.cellCount()];
        this.connectedCells = new int[topology.cellCount()];
        for (int col = 0; col < COL_CELLS.length; col += 1) {
            for (String cell : COL_CELLS[col]) {
                Cell c = topology.descriptionToCell(cell);
                if (c != null) {
                    // Side col sets bit col, so the int mask holds at most 32 side colours.
                    connectedCells[c.cellId] |= 1 << col;
                } else {
                    // An unknown description is reported and skipped, so that side's mask lacks
                    // it.
                    System.out.println("Error! " + cell + " is not a valid cell");
                }
            }
        }
        this.restrictMoves = JSONUtilities.findBoolean(json, "restrictMoves", false);
        this.smartPlayouts = JSONUtilities.findBoolean(json, "smartPlayouts", false);
    }
    
    @Override
    public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) return actions;
        // Action hashes are relative: XORing one into the current hash switches the player keys,
        // and a placement also adds the mover's stone key for its cell.
        long phash = phashes[mover] ^ phashes[peekNextPlayer()];
        for (int eidx = 0; eidx < numEmpties(); eidx += 1) {
            long relhash = hashes[mover][peekEmpties(eidx)] ^ phash;
            actions.add(new AddFromEmpty(relhash, eidx));
        }
        // At most one special action is added: swap right after the first move, pass afterwards,
        // matching numActions' count of numEmpties()+1 once histCount > 0.
        if (histCount == 1) {
            actions.add(new SwapSides(phash, lastCell));
        }
        if (histCount > 1) {
            actions.add(new VoluntaryPass(phash));
        }
        return actions;
    }

    @Override
    public void applyActionForCell(int cell) {
        // The hash holds the key for the current pass count, so that key is swapped for the key of
        // zero before the stone key is added.
        hash ^= chashes[consecutivePasses];
        consecutivePasses = 0;
        hash ^= chashes[consecutivePasses];
        hash ^= hashes[mover][cell];
        board[cell] = mover;
        // Filling the last empty cell ends and scores the game before the turn passes.
        if (this.numEmpties() == 0) {
            setWinner();
        }
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
        lastCell = cell;
    }
    
    @Override
    public void specialMoveForIndex(int index) {
        // At histCount 1 the special action is the swap: the previous player's key for the last
        // stone is replaced by the mover's, and the cell changes owner. Otherwise it is a pass,
        // and a second pass in a row scores the game.
        if (histCount == 1) {
            hash ^= hashes[lastPlayer][lastCell];
            board[lastCell] = mover;
            hash ^= hashes[mover][lastCell];
        } else {
            hash ^= chashes[consecutivePasses];
            consecutivePasses += 1;
            hash ^= chashes[consecutivePasses];
            if (consecutivePasses >= 2) {
                this.setWinner();
            }
        }
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }
    
    @Override
    public int numActions() {
        // A terminal state offers no actions, and before any move there is no swap or pass.
        if (isTerminal()) {
            return 0;
        } else {
            if (histCount == 0) {
                return numEmpties();
            } else {
                return numEmpties() + 1;
            }
        }
    }
    
    /**
     * Returns the scores indexed by player, each holding the negated side-colour counts of that
     * player's groups sorted ascending, so the group touching most colours comes first; it sets a
     * winner only if none is set yet.
     */
    private int[][] setWinner() {
        int[] cellGroups = new int[board.length];
        int[] stack = new int[board.length]; //enough room for any group
        int[][] scores = new int[this.numPlayers + 1][board.length];
        int[] scoreCts = new int[numPlayers + 1];
        int groupId = 1;
        for (int cell = 0; cell < board.length; cell += 1) {
            if (board[cell] != 0 && cellGroups[cell] == 0) {
                int top = 0;
                stack[top++] = cell;
                cellGroups[cell] = groupId;
                int groupCols = connectedCells[cell];
                // Flood fill in which stack also serves as the queue; groupCols gathers the
                // side-colour bits of every cell in the group.
                for (int ptr = 0; ptr < top; ptr += 1) {
                    int next = stack[ptr];
                    for (int ncell : topology.neighbours()[next]) {
                        if (board[ncell] == board[cell] && cellGroups[ncell] == 0) {
                            cellGroups[ncell] = groupId;
                            stack[top++] = ncell;
                            groupCols |= connectedCells[ncell];
                        }
                    }
                }
                scores[board[cell]][scoreCts[board[cell]]++] = -BitTwiddling.countBits(groupCols);
                groupId += 1;
            }
        }
        for (int p = 1; p <= 2; p += 1) {
            scores[p] = Arrays.copyOf(scores[p], scoreCts[p]);
            Arrays.sort(scores[p]);
        }
        if (this.winner == 0) {
            // The first rank at which one player's group touches more colours decides. Example:
            // White [-3,-1], Black [-3,-2]: rank 0 ties, and at rank 1 -1 > -2, so player 2 wins.
            for (int i = 0; winner == 0 && i < scores[1].length && i < scores[2].length; i += 1) {
                if (scores[1][i] > scores[2][i]) {
                    this.winner = 2;
                } else if (scores[2][i] > scores[1][i]) {
                    this.winner = 1;
                }
            }
            // If every shared rank ties, the player with more groups wins, and equal counts give a
            // draw, stored as -1.
            if (winner == 0) {
                if (scores[1].length > scores[2].length) {
                    this.winner = 1;
                } else if (scores[2].length > scores[1].length) {
                    this.winner = 2;
                } else {
                    this.winner = -1;
                }
            }
        }
        return scores;
    }
    
    /**
     * Dispatches by index alone; the ActionInstance is ignored.
     */
    @Override
    public void applyActionOrIndex(int index, ActionInstance action) {
        applyNthAction(index);
    }

    @Override
    public void applyAction(ActionInstance ai) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support ActionInstances efficiently.  "
                + "Call applyNthAction directly.");
    }

    @Override
    public String stateDescription() {
        if (this.winner != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(super.stateDescription()).append("\n");
            // The winner is already set, so this call only recomputes the scores.
            int[][] scores = setWinner();
            System.out.println(Arrays.toString(scores[1]));
            System.out.println(Arrays.toString(scores[2]));
            StringBuilder[] lines = new StringBuilder[3];
            lines[1] = new StringBuilder();
            lines[2] = new StringBuilder();
            // Lists positive counts side by side, stopping after the first rank that differs or
            // where one player runs out of groups (shown as --).
            for (int r = 0; r < scores[1].length || r < scores[2].length; r += 1) {
                if (lines[1].length()> 0) lines[1].append(",");
                lines[1].append(r < scores[1].length ? -scores[1][r] : "--");
                if (lines[2].length()> 0) lines[2].append(",");
                lines[2].append(r < scores[2].length ? -scores[2][r] : "--");
                if (r >= scores[1].length || r >= scores[2].length) break;
                if (scores[1][r] != scores[2][r]) break;
            }
            sb.append("White: ").append(lines[1]).append("\n");
            sb.append("Black: ").append(lines[2]);
            return sb.toString();
        }
        return super.stateDescription();
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        for (int cell = 0; cell < this.board.length; cell += 1) {
            // One stone drawable for each occupied cell, skinned by its owner.
            if (board[cell] != 0) {
                results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
            }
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
        return skins;
    }
    
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        int[] base = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
        // With restrictMoves, during the first 12 moves, the swap/pass index and placements on
        // cells with fewer than 6 neighbours are moved past bot and cut off.
        if (restrictMoves && base.length > 1) {
            int bot = base.length;
            int oidx = 0;
            if (histCount < 12) {
                while (oidx < bot) {
                    int mv = base[oidx];
                    // Once histCount >= 1 the last index is the swap or pass, not an empty.
                    if (histCount >= 1 && mv == numActions() - 1) {
                        bot -= 1;
                        int temp = base[bot];
                        base[bot] = base[oidx];
                        base[oidx] = temp;
                    } else {
                        if (this.topology.neighbours()[this.peekEmpties(mv)].length < 6) {
                            bot -= 1;
                            int temp = base[bot];
                            base[bot] = base[oidx];
                            base[oidx] = temp;
                        } else {
                            // Only a kept move advances oidx; swapping a move away brings a new
                            // value to oidx, which is tested next.
                            oidx += 1;
                        }
                    }
                }
                return Arrays.copyOf(base, oidx);
            } else {
                return base;
            }
        } else {
            return base;
        }
    }
    
    @Override
    public void evaluate() {
        if (!smartPlayouts) {
            super.evaluate();
            return;
        }
        // Fill-in playout: the empties are visited in random order, and each is taken by the mover
        // unless a pattern applies.
        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numEmpties());
        for (int eidx : order) {
            int cell = this.peekEmpties(eidx);
            // Cells already taken as the ncell of an earlier pair are skipped.
            if (board[cell] == 0) {
                int[] dirns = FastMaths.randomPermutation(ThreadLocalRandom.current(), 6);
                for (int d :dirns) {
                    int owner = this.getOwn(cell, LEFT_DIRS[d]);
                    int ncell = topology.adjacencies()[cell][d];
                    // Pattern: the two neighbours flanking direction d share an owner bit, with
                    // off-board counting as 3 and so matching either player; then the mover takes
                    // cell and the opponent takes the empty ncell at once, so mover does not
                    // toggle.
                    if (ncell >= 0 && owner > 0 && (this.getOwn(cell, RIGHT_DIRS[d]) & owner) != 0) {
                        //play at ncell;
                        if (board[ncell] == 0) {
                            board[cell] = mover;
                            board[ncell] = mover ^ 3;
                            break;
                        }
                    }
                }
                // No pattern applied, so this is a plain placement followed by a change of turn.
                if (board[cell] == 0) {
                    board[cell] = mover;
                    mover ^= 3;
                }
            }
        }
        // The board is now full, so this scores the playout.
        this.setWinner();
    }
    
    /**
     * Owner of the neighbour in direction d, or 3 off the board, so it ANDs non-zero with both 1
     * and 2.
     */
    private int getOwn(int cell, int d) {
        int ncell = topology.adjacencies()[cell][d];
        return (ncell >= 0 ? board[ncell] : 3);
    }
    
}
