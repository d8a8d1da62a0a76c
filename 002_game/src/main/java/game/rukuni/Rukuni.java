/*
 * Runs a two-phase turn game on a hex topology in which the player to move first slides a neutral
 * piece and then adds one of their own pieces next to it. `lastCell` is the shared state that
 * switches phases: -1 means a slide is due, any other value is the cell the neutral just reached,
 * where the next add must go. `generateActions` reads that phase, and `applyAction` changes the
 * board, the list of movable neutrals and the hash. After each add, if no listed neutral has an
 * empty neighbour, `calcScores` flood-fills player groups and `calcWinner` settles the game.
 */
package game.rukuni;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.ColouredDiscSkin;

public class Rukuni extends BaseGame implements SelfSortingDomain {
    
    /**
     * Piece value for neutrals, distinct from empty (0) and player ids 1 and 2; it also indexes
     * the neutral row of `hashes`.
     */
    private static final int NEUTRAL = 3;
    private static final String[] CORNERS = {"e1", "a5", "a9", "e9", "i5", "i1"};
    
    /**
     * Cell contents indexed by cell id: 0 empty, a player id, or `NEUTRAL`.
     */
    private int[] board;
    /**
     * Cell ids of the neutrals still considered for slides and liberty checks; entries are removed
     * by swap-and-truncate, so the order is not stable.
     */
    private int[] neutrals;
    /**
     * -1 while a slide is due; otherwise the destination of the last slide, and the only cell
     * whose empty neighbours are legal adds.
     */
    private int lastCell;

    public Rukuni() {}

    public Rukuni(Rukuni that) {
        super(that);
        this.board = that.board.clone();
        this.neutrals = that.neutrals.clone();
        this.lastCell = that.lastCell;
    }
    
    @Override
    public Rukuni deepCopy() {
        return new Rukuni(this);
    }
    
    @Override
    public void init(Object info, Object json) throws FactoryException {
        super.init(info, json);
        
        board = new int[topology.cellCount()];
        neutrals = new int[CORNERS.length];

        // Each of the six corner descriptions gets a neutral, so `neutrals` starts with six
        // entries.
        int neuIdx = 0;
        for (String c : CORNERS) {
            int cell = topology.descriptionToCell(c).cellId;
            board[cell] = NEUTRAL;
            neutrals[neuIdx++] = cell;
        }

        lastCell = -1;
    }
    
    @Override
    public List<ActionInstance> generateActions() {
        // Actions are cached per position, so a non-empty list is returned unchanged.
        if (!actions.isEmpty())
            return actions;

        if (lastCell != -1) {
            // must add a piece next to the neutral just moved
            for (int ncell : topology.neighbours()[lastCell]) {
                if (board[ncell] == 0) {
                    actions.add(new Add(ncell));
                }
            }
        } else {
            // slide a neutral along any ray until blocked
            for (int cell : neutrals) {
                for (int[] ray : topology.radials()[cell]) {
                    for (int r : ray) {
                        // Each ray is walked outward and stops at the first occupied cell; for
                        // example, empty, empty, occupied gives two slide targets.
                        if (board[r] != 0)
                            break;
                        actions.add(new Translate(cell, r));
                    }
                }
            }
        }

        return actions;
    }
    
    @Override
    public void applyAction(ActionInstance ai) {
        // An add places the mover's piece and ends the turn, while a slide keeps the same mover so
        // that they can add next.
        if (ai.idx() == Add.IDX) {
            // add piece

            int to = ai.toCell(this);
            board[to] = mover;
            hash ^= hashes[mover][to];
            // Removes the pending-add marker that the slide mixed in under row 0, so the hash
            // returns to slide phase.
            hash ^= hashes[0][lastCell];
            lastCell = -1;
            
            // must have at least one neutral with liberties
            boolean hasLiberties = false;
            // The loop runs downward because a removal swaps the last entry into slot i, and that
            // entry has already been checked. It stops at the first neutral with an empty
            // neighbour, so neutrals at lower indices are not pruned on this turn.
            for (int i = neutrals.length - 1; i >= 0; i--) {
                if (hasLiberties(neutrals[i])) {
                    hasLiberties = true;
                    break;
                } else {
                    removeIfCanNeverMoveAgain(i);
                }
            }

            if (!hasLiberties)
                calcWinner();
            
            // The mover's key is swapped out and the next mover's key swapped in around
            // `advancePlayer`, which keeps the hash tied to whose turn it is.
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        } else {
            // translate

            int from = ai.fromCell(this);
            board[from] = 0;
            hash ^= hashes[NEUTRAL][from];
            int to = ai.toCell(this);
            board[to] = NEUTRAL;
            hash ^= hashes[NEUTRAL][to];
            int idx = 0;
            // Linear search for the slot holding the moved neutral; it relies on `from` being
            // listed, which holds because slides are only generated from `neutrals`.
            while (neutrals[idx] != from)
                idx++;
            neutrals[idx] = to;

            lastCell = to;
            // Marks the pending add in the hash, so the same board in the two phases hashes
            // differently.
            hash ^= hashes[0][lastCell];
        }
    }
    
    // drop a neutral whose neighbours are all player pieces
    private void removeIfCanNeverMoveAgain(int i) {
        // The caller only calls this when no neighbour is empty, so here it only matters whether a
        // neighbour is another neutral, which keeps this one listed.
        for (int ncell : topology.neighbours()[neutrals[i]]) {
            if (board[ncell] == 0 || NEUTRAL == board[ncell])
                return;
        }
        // The neutral stays on the board as `NEUTRAL`; it is only dropped from the movable list.
        neutrals[i] = neutrals[neutrals.length - 1];
        neutrals = Arrays.copyOf(neutrals, neutrals.length - 1);
    }

    private final boolean hasLiberties(int cell) {
        for (int ncell : topology.neighbours()[cell]) {
            if (board[ncell] == 0)
                return true;
        }
        return false;
    }
    
    private void calcWinner() {
        int[] scores = calcScores();
        // Only players 1 and 2 are compared; equal scores leave `winner` at -1.
        winner = -1;
        if (scores[1] > scores[2]) {
            winner = 1;
        }
        if (scores[2] > scores[1]) {
            winner = 2;
        }
    }

    private int[] calcScores() {
        // count territory
        int[] scores = new int[numPlayers + 1];
        int[] groups = new int[board.length];
        int groupId = 0;
        // The stack doubles as a queue: `pos` walks it while `top` grows as same-owner neighbours
        // are found.
        int[] stack = new int[28];
        for (int cell : topology.liveCells()) {
            int owner = board[cell];
            // `groups` marks cells already swept into a group, so each group is scored once.
            if (owner != 0 && owner != NEUTRAL && groups[cell] <= 0) {
                groupId++;
                // `visited` is fresh per group and includes non-owner cells, so a neutral touching
                // several stones of one group counts once for it.
                BitSet visited = new BitSet(board.length);
                int ncount = 0;
                int gcount = 0;
                int top = 0;
                visited.set(cell);
                stack[top++] = cell;
                for (int pos = 0; pos < top; pos++) {
                    int test = stack[pos];
                    gcount++;  // group size
                    groups[test] = groupId;
                    for (int ncell : topology.neighbours()[test]) {
                        if (!visited.get(ncell)) {
                            visited.set(ncell);
                            int ncellVal = board[ncell];
                            if (ncellVal == owner) {
                                stack[top++] = ncell;
                            } else if (ncellVal == NEUTRAL) { // neutral pieces
                                ncount++;
                            }
                        }
                    }
                }
                // A group scores its size times the distinct neutrals it touches; for example, 3
                // stones touching 2 neutrals adds 6.
                scores[owner] += ncount * gcount;
            }
        }

        return scores;
    }
    
    @Override
    public String getPlayerName(int playerId) {
        return (playerId == 1) ? "White" : "Grey";
    }

    @Override
    public List<DrawableItem> drawables(Object info) {
        List<DrawableItem> drawables = super.drawables(info);

        Drawer drawer = (Drawer) info;
        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] == 0)
                continue;
            drawables.add(new DrawableItem(cell, ColouredDiscSkin.key(board[cell])));
        }

        int[] scores = calcScores();
        for (int who = 1; who <= 2; who++) {
            // Scores from 0 to 9 are zero-padded, so 7 becomes "07" while 12 stays "12".
            String sval = (scores[who] < 0 || scores[who] >= 10) ? scores[who] + "" : "0" + scores[who];
            String key = getPlayerName(who) + sval;
            // The key includes the score text, so each distinct label image is built once and then
            // reused from the drawer.
            if (!drawer.containsKey(key)) {
                Color playerColour = (who == 1) ? Colours.WHITE.getColour() : Colours.GRAY.getColour();
                int cellSize = drawer.cellSize();
                BufferedImage textImage = FontUtilities.createTextImage(sval, 1.2, playerColour, cellSize, cellSize);
                drawer.add(key, new ImageSet(-textImage.getWidth() / 2, -textImage.getHeight() / 2, 16, textImage));
            }
            // Labels use the ids `board.length` and `board.length + 1`, which lie past the real
            // cells.
            drawables.add(new DrawableItem(board.length + who - 1, key));
        }
        
        return drawables;
    }
    
    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(board);
    }

    @Override
    public String stateDescription() {
        if (winner != 0)
            return super.stateDescription();
        if (lastCell >= 0) {
            return getOwnerName() + " to add a piece";
        }
        return getOwnerName() + " to move a neutral piece";
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new ColouredDiscSkin(null, Colours.WHITE.getColour(), Colours.GRAY.getColour(), Colours.RED.getColour()));
        return skins;
    }
    
    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random rng = HashGenerator.classRng(getClass());
        // Four rows cover the pending-add marker (0), players 1 and 2, and `NEUTRAL` (3), whatever
        // `pieceDim` is.
        hashes = HashGenerator.hashArray2D(rng, 4, boardDim);
        phashes = HashGenerator.hashArray1D(rng, playerDim);
        chashes = HashGenerator.hashArray1D(rng, playerDim + 2);
    }
    
    @Override
    public int compare(int a, int b) {
        // Both candidates are applied to copies and compared by the current mover's territory
        // score.
        Rukuni g1 = this.deepCopy();
        Rukuni g2 = this.deepCopy();
        g1.applyNthAction(a);
        g2.applyNthAction(b);
        int[] g1scores = g1.calcScores();
        int[] g2scores = g2.calcScores();
        int aScore = g1scores[mover];
        int bScore = g2scores[mover];
        // The result is negative when action a scores more; for example, 6 against 4 gives -2, so
        // a sorts first.
        return bScore - aScore;
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
