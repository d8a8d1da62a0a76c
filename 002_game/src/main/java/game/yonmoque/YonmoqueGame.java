/*
 * A two-player game on a 25-cell board in which each player starts with six pieces in hand. A move
 * places a piece from hand, steps a piece to an empty neighbour, or slides it several cells from a
 * square of its own colour. After a move, enemy runs bracketed by the moved piece and another
 * friendly piece are flipped. Every changed cell is then tested for lines: exactly four wins, and
 * more than four loses. The board, counts and position hash are updated together in applyAction.
 * generateActions fills the inherited actions list.
 */
package game.yonmoque;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

public class YonmoqueGame extends BaseGame {
    /**
     * Maps each of the eight directions to its opposite, d to d+4 modulo 8.
     */
    static final int[] OPP = new int[] { 4, 5, 6, 7, 0, 1, 2, 3 };
    static final int PBLUE = 1;
    static final int PWHITE = 2;
    /**
     * Gives each cell's colour owner, or 0 for neutral; it is used both for board tinting and for
     * the slide rule.
     */
    static final int[] OWNED_CELLS = new int[] {
        0, PWHITE, PBLUE, PWHITE, 0, PWHITE, PBLUE, PWHITE, PBLUE, PWHITE, PBLUE, PWHITE, 0, PWHITE, PBLUE, PWHITE, PBLUE, PWHITE, PBLUE, PWHITE, 0, PWHITE, PBLUE, PWHITE, 0
    };
    /**
     * Lists, for each cell, the directions in which a piece on a square of its own colour may
     * slide.
     */
    static final int[][] SLIDES = new int[][] {
      {}, {2}, {0, 2}, {0}, {}, {2}, {}, {0, 2}, {}, {0}, {2, 4}, {2, 4}, {}, {6, 0}, {6, 0}, {4}, {}, {6, 4}, {}, {6}, {}, {4}, {6, 4}, {6}, {}
    };
    
    protected int[] board;
    /**
     * Holds pieces still in hand, indexed by player, with index 0 unused.
     */
    int[] counts = new int[] { 0, 6, 6 };
    
    /**
     * Scratch list of cells changed by the last move, filled by applyAction and read by
     * doLineTests; every instance gets its own array.
     */
    final int[] changes = new int[25]; // assumes a 25-cell board
    
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        int numCells = topology.cellCount();
        // Each entry is 0 for empty or the owning player's number.
        board = new int[numCells];
    }
    
    public YonmoqueGame() {}
    
    public YonmoqueGame(YonmoqueGame target) {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        // The changes array is not copied; the copy gets a fresh one from its initializer.
        counts = Arrays.copyOf(target.counts, target.counts.length);
    }

    public List<ActionInstance> generateActions() {
        // A non-empty list is returned as it stands, so repeated calls for one position reuse it.
        if (actions.size() > 0) {
            return actions;
        }
        for (int cell = 0; cell < board.length; cell++) {
            // Empty cells offer a placement only while the mover has pieces left in hand.
            if ((board[cell] == 0) && (counts[mover] > 0)) {
                actions.add(new Add(cell));
            } else if (board[cell] == mover) {
                for (int ncell : topology.neighbours()[cell]) {
                    if (board[ncell] == 0) {
                        actions.add(new Translate(cell, ncell));
                    }
                }
                // Slides are allowed only from a cell whose colour is the mover's own.
                if (OWNED_CELLS[cell] == mover) {
                    for(int d : SLIDES[cell]) {
                        int pos = topology.adjacencies()[cell][d];
                        if ((pos >= 0) && (board[pos] == 0)) {
                            // The first cell must be empty but is skipped, because steps of one
                            // already come from the neighbour moves; slide targets therefore start
                            // two cells away.
                            pos = topology.adjacencies()[pos][d];
                            while ((pos >= 0) && (board[pos] == 0)) {
                                actions.add(new Translate(cell, pos));
                                pos = topology.adjacencies()[pos][d];
                            }
                        }
                    }
                }
            }
        }
        if (actions.size() == 0) {
            // A player with no legal move is given a forced pass.
            actions.add(new ForcedPass());
        }
        return actions;
    }
    
    public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            // A pass sets winner to -1, and the turn still advances below.
            winner = -1;
        } else if (ai instanceof Translate) {
            Translate t = (Translate)ai;
            int from = t.getFrom();
            // The hash is updated by XORing piece keys, so removing a piece from a cell cancels
            // the key that placed it there.
            hash ^= hashes[mover][from];
            board[from] = 0;
            int to = t.getTo();
            board[to] = mover;
            hash ^= hashes[mover][to];
            // XOR with 3 swaps player numbers 1 and 2.
            int enemy = mover ^ 0x3;
            
            int count = 0;
            // The destination is entry 0 of changes, and flipped cells follow it.
            changes[count++] = to;
            for (int d = 0; d < topology.numDirections(); d++) {
                int pos = topology.adjacencies()[to][d];
                boolean isEnemy = false;
                while ((pos >= 0) && (board[pos] == enemy)) {
                    isEnemy = true;
                    pos = topology.adjacencies()[pos][d];
                }
                // A run is flipped only if it holds at least one enemy and ends on a mover piece;
                // with the mover, enemy, enemy, mover in a row, both enemies turn over.
                if (isEnemy && (pos >= 0) && (board[pos] == mover)) {
                    pos = topology.adjacencies()[to][d];
                    while ((pos >= 0) && (board[pos] == enemy)) {
                        hash ^= hashes[enemy][pos];
                        board[pos] = mover;
                        hash ^= hashes[mover][pos];
                        changes[count++] = pos;
                        pos = topology.adjacencies()[pos][d];
                    }
                }
            }
            doLineTests(count);
        } else if (ai instanceof Add) {
            int to = ((Add)ai).cell();
            board[to] = mover;
            hash ^= hashes[mover][to];
            // Placements flip nothing, so only the placed cell is tested.
            counts[mover]--;
            changes[0] = to;
            doLineTests(1);
        }
        // The mover's turn key is removed before advancing and the new mover's key added after.
        hash ^= phashes[mover];       
        advancePlayer();
        hash ^= phashes[mover];
    }

    public YonmoqueGame deepCopy() {
        return new YonmoqueGame(this);
    }
    
    /**
     * Counts, for each changed cell, the mover's line through it along each direction and its
     * opposite. A line of exactly four sets the mover as winner at once. A longer line hands the
     * win to the opponent, but only after every changed cell is checked, so a four anywhere
     * outranks a five.
     */
    private void doLineTests(int count) {
        boolean lost = false;
        int[][] adj = topology.adjacencies();
        for (int i = 0; i < count; i++) {
            int cell = changes[i];
            // Only the first half of the directions is walked, since OPP covers the other half and
            // each line is counted once.
            for (int d = 0; d < (topology.numDirections() >> 1); d++) {
                int sum = 1;
                int pos = adj[cell][d];
                while ((pos >= 0) && (board[pos] == mover)) {
                    sum++;
                    pos = adj[pos][d];
                }
                pos = adj[cell][OPP[d]];
                while ((pos >= 0) && (board[pos] == mover)) {
                    sum++;
                    pos = adj[pos][OPP[d]];
                }
                if (sum > 4) {
                    lost = true;
                }
                if (sum == 4) {
                    winner = mover;
                    return;
                }
            }
        }
        if (lost) {
            winner = mover ^ 0x3;
        }
    }
    
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new YonmoqueSkin());
        return skins;
    }

    /**
     * At a terminal position, pieces outside any line of four or more get the "x" variant of their
     * skin key.
     */
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        int numCells = topology.cellCount();
        for (int cell = 0; cell < numCells; cell++) {
            if (isTerminal()) {
                boolean[] winners = markWinningCells();
                int owner = board[cell];
                if (owner != 0) {
                    results.add(new DrawableItem(cell, YonmoqueSkin.class.getSimpleName() + "#" + owner + (winners[cell] ? "" : "x")));
                }
                
            } else {
                int owner = board[cell];
                if (owner != 0) {
                    results.add(new DrawableItem(cell, YonmoqueSkin.class.getSimpleName() + "#" + owner));
                }
            }
        }
        return results;
    }

	public int[] getOwnedPieceCounts() {
		return super.countPieces(board);
	}

    /**
     * For each occupied cell, each line of four or more same-owner pieces through it marks the
     * cells along that line. A cell never marks itself, but every cell in such a run is marked
     * while one of its neighbours in the run is processed.
     */
    private boolean[] markWinningCells() {
        boolean[] isWinning = new boolean[topology.cellCount()];
        int[][] adj = topology.adjacencies();
        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] != 0) {
                int owner = board[cell];
                for (int d = 0; d < (topology.numDirections() >> 1); d++) {
                    int sum = 1;
                    int pos = adj[cell][d];
                    while ((pos >= 0) && (board[pos] == owner)) {
                        sum++;
                        pos = adj[pos][d];
                    }
                    pos = adj[cell][OPP[d]];
                    while ((pos >= 0) && (board[pos] == owner)) {
                        sum++;
                        pos = adj[pos][OPP[d]];
                    }
                    if (sum >= 4) {
                        pos = adj[cell][d];
                        while ((pos >= 0) && (board[pos] == owner)) {
                            isWinning[pos] = true;
                            pos = adj[pos][d];
                        }
                        pos = adj[cell][OPP[d]];
                        while ((pos >= 0) && (board[pos] == owner)) {
                            isWinning[pos] = true;
                            pos = adj[pos][OPP[d]];
                        }
                    }
                }
            }
        }
        return isWinning;
    }

	public String getPlayerName(int playerId) {
		// Any id other than PBLUE is named White.
		return playerId == PBLUE ? "Blue" : "White";
	}

	public void nullMove() {
		defaultNullMove();
	}
}
