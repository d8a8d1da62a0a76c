/*
 * Runs a two-player game on a grid topology where each cell holds a piece code that packs an owner
 * and one of four directions, and each player also keeps a count of pieces off the board.
 * generateActions lists slides, tumbles, placements, removals, optional rotations and a pass,
 * pairing each with the position-hash change computed by the get*Hash methods. applyAction then
 * edits board, off, reverseHist and lastCell. A slide or tumble whose piece ends inactive keeps
 * the turn and records lastCell, and that state is the only one that offers removal, rotation and
 * the pass. advancePlayer resets lastCell and runs checkWinner for the new mover, while
 * calcHeuristics scores each side's mobility.
 */
package game.Skjuub;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.HeuristicGame;

import java.util.List;
import java.util.Random;

/**
 * State is held in plain arrays indexed by cell or by player number. The copy constructor clones
 * them, so a deepCopy can be changed without touching its source.
 */
public class SkjuubGame extends HeuristicGame
{
    /**
     * offhashes holds MAX_PIECES + 1 keys per player, covering offboard counts 0 through 18, so a
     * count outside that range has no hash key.
     */
    private static final int	MAX_PIECES = 18;	// max offboard piece count

    /**
     * Piece code per cell: 0 for empty, otherwise (owner << 2) | direction as built by toPiece, so
     * player 1 uses codes 4 to 7 and player 2 uses codes 8 to 11.
     */
    public int[]		board;
    /**
     * Indexed by player 1 and 2, with slot 0 unused; an add decrements it and a removal increments
     * it.
     */
    public int[]		off;		// number of offboard pieces per player
    /**
     * Stored under the player who moved and compared only when that player moves again, so a
     * player is barred from undoing their own previous slide or tumble; see createSignature for
     * the packing.
     */
    public int[]		reverseHist;	// signature of each player's last move (from cell, to cell, piece), or -1 if none
    /**
     * Holds -1 in a normal turn. It is set to the landing cell when a slide or tumble leaves the
     * moved piece inactive, which means the same player moves again, and advancePlayer resets it.
     */
    public int			lastCell;

    /**
     * offhashes[player][count] keys each possible offboard count, so an add or removal XORs out
     * the old count's key and XORs in the new one.
     */
    public long[][] offhashes; // offboard pieces
    
    private boolean 	showArrows;		// passed on to the piece skin
    private boolean		allowRotations;	// allow rotation actions

    /**
     * L[d] is (d + 3) mod 4 and R[d] is (d + 1) mod 4, so L[d] and R[d] are opposite each other in
     * the same way that d and d ^ 2 are; physicallyFits relies on this to test whether a side
     * piece faces back towards a cell.
     */
    private static final int[] L = new int[] {  // left-handed relative direction
        3, 0, 1, 2
    };
    private static final int[] R = new int[] {  // right-handed relative direction
        1, 2, 3, 0
    };

    // Heuristic parameters:
    int onboardMoveWt = 10;
    /**
     * Subtracted once for an active piece that has no counted move.
     */
    int activeParalysedPenalty = 100;
    /**
     * Subtracted for every inactive piece.
     */
    int inactivePenalty = 10;
    /**
     * Multiplied by each player's offboard count.
     */
    int offboardWt = 1;
    /**
     * Multiplies the square of a piece's move count; the default of 0 switches that term off.
     */
    private int sqMoveCountWt = 0;

    /**
     * The field starts false, but init reads it with a default of true, so unless the JSON says
     * otherwise isCapture returns false and no reverse is ever exempt.
     */
    private boolean neverAllowBacktracking; // if true, reversing the previous move is never allowed, even as a capture
                                            
    
    public SkjuubGame()
    {
    }

    /**
     * board, off and reverseHist are cloned, so moves on the copy leave the source unchanged.
     * offhashes is shared by reference; it is read by the hash methods and only replaced as a
     * whole in initHashes.
     */
    public SkjuubGame(SkjuubGame that)
    {
        super(that);
        this.board = that.board.clone();
        this.off = that.off.clone();
        this.reverseHist = that.reverseHist.clone();
        this.lastCell = that.lastCell;
        this.showArrows = that.showArrows;
        this.offhashes = that.offhashes;
        this.allowRotations = that.allowRotations;
        
        this.onboardMoveWt = that.onboardMoveWt;
        this.activeParalysedPenalty = that.activeParalysedPenalty;
        this.inactivePenalty = that.inactivePenalty;
        this.offboardWt = that.offboardWt;
        this.sqMoveCountWt = that.sqMoveCountWt;
        this.neverAllowBacktracking = that.neverAllowBacktracking;
    }

    @Override
    public SkjuubGame deepCopy()
    {
        return new SkjuubGame(this);
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        int maxPieces = JSONUtilities.findInt(json, "maxPieces", 11);

        this.showArrows = JSONUtilities.findBoolean(json, "showArrows", false);
        this.allowRotations = JSONUtilities.findBoolean(json, "allowRotations", false);
        this.neverAllowBacktracking = JSONUtilities.findBoolean(json, "neverAllowBacktracking", true);

        // Heuristic parameters:
        this.onboardMoveWt = JSONUtilities.findInt(json, "onboardMoveWt", 10);
        this.activeParalysedPenalty = JSONUtilities.findInt(json, "activeParalysedPenalty", 100);
        this.inactivePenalty = JSONUtilities.findInt(json, "inactivePenalty", 10);
        this.offboardWt = JSONUtilities.findInt(json, "offboardWt", 1);
        this.sqMoveCountWt = JSONUtilities.findInt(json, "sqMoveCountWt", 0);

        // Both players start with maxPieces off the board (11 by default) on an empty board.
        // reverseHist of -1 means no move is barred, and lastCell of -1 means a fresh turn.
        this.off = new int[] { 0, maxPieces, maxPieces };
        this.board = new int[topology.cellCount()];
        this.reverseHist = new int[] { -1, -1, -1 };
        this.lastCell = -1;
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // A non-empty list is returned as is, so generation runs only when the list is empty.
        if (actions.size() > 0)
            return actions;
        for (int cell = 0; cell < board.length; ++cell)
        {
            final int piece = board[cell];
            final int dirn = getDirection(piece);

            // Gravestone removal:
            if (lastCell >= 0 && cell != lastCell && getOwner(piece) == mover)
            {
                long remHash = getRemoveHash(cell);
                actions.add(new SkjuubRemoveAction(hash ^ remHash, remHash, cell));

                // Rotations exist only in that same continuing turn and only for a piece that is
                // currently active.
                if (allowRotations && !isInactive(dirn, cell)) //inactive piece (facing opponent)
                {
                    for (int d = 0; d < 4; d++)
                    {
                        // The current direction and its reverse (dirn ^ 2) are skipped, leaving
                        // two quarter turns, and a new direction that would give the piece a
                        // same-direction neighbour is rejected. For example, a piece with dirn 1
                        // may only be offered directions 0 and 2.
                        if (d != dirn && d != (dirn ^ 2) && !isInactive(d, cell))
                        {
                            boolean canAdd = true;
                            // The rotation test matches the placement rule: turning to d is
                            // refused next to an active opponent piece that already faces d.
                            for (int ncell : topology.neighbours()[cell])
                            {
                                // Cannot redirect if currently tethered.
                                canAdd &= (board[ncell] == 0 || getOwner(board[ncell]) == mover || getDirection(board[ncell]) != d
                                    || isInactive(d, ncell));
                            }
                            if (canAdd) {
                                // from is -1, so no neighbouring cell is ignored as a vacated
                                // origin.
                                if(physicallyFits(-1, cell, d)) {
                                    long h = getRotateHash(cell, d);
                                    actions.add(new SkjuubRotateAction(h, cell, d));
                                }
                            }
                        }
                    }
                }
            }
            // Adding: a piece may be placed on an empty cell in any direction that fits.
            if (piece == 0 && off[mover] > 0)
            {
                // Each direction is tried separately, so one empty cell can yield up to four add
                // actions. Placement is offered even while lastCell >= 0.
                for (int d = 0; d < 4; d++)
                {
                    boolean canAdd = true;
                    for (int ncell : topology.neighbours()[cell])
                    {
                        // Cannot add next to an active opponent piece facing the same direction.
                        canAdd &= (board[ncell] == 0 || getOwner(board[ncell]) == mover || getDirection(board[ncell]) != d
                            || isInactive(d, ncell));
                    }
                    if (canAdd)
                    {
                        if(physicallyFits(-1, cell, d)) {
                            long h = getAddHash(cell, d);
                            actions.add(new SkjuubAddAction(h, cell, d));
                        }
                    }
                }
            }

            // Only the mover's active pieces move. Empty cells have owner 0 and are skipped, and a
            // piece with a same-direction neighbour can neither slide nor tumble.
            if (getOwner(piece) != mover || isInactive(dirn, cell))
                continue;
            // oppDirn is the direction a tumbled piece ends up facing.
            final int oppDirn = dirn ^ 2;

            // - Not allowed to be an exact reverse of previous move,
            //   unless the reverse is a capture.
            
            // Slide in current direction
            for (int[] ray : topology.radials()[cell])
            {
                // Each ray yields one action per reachable cell. The ray stops at the first
                // occupied cell or the first cell where the piece would not fit, so a slide never
                // passes over pieces.
                for (int ncell : ray)
                {
                    if (board[ncell] != 0 || !physicallyFits(cell, ncell, dirn))
                        break;
                    long h = getSlideHash(cell, ncell);
                    // nextSignature records this move for the mover's reverseHist.
                    // reverseSignature is the value this move would have if it undid the previous
                    // move: same piece code with from and to swapped.
                    int nextSignature = createSignature(piece, cell, ncell);
                    int reverseSignature = createSignature(piece, ncell, cell);
                    // Example: if the mover's last move slid piece p from A to B, reverseHist
                    // holds sig(p, A, B). Now at B, a slide to A computes sig(p, A, B) and is
                    // dropped unless isCapture allows it.
                    if (reverseSignature != reverseHist[mover] || isCapture(dirn, ncell))
                        actions.add(new SkjuubSlideAction(h, nextSignature, cell, ncell));
                }
            }

            // Tumble in current direction
            int ncell = topology.adjacencies()[cell][dirn];
            if (ncell >= 0 && board[ncell] == 0)
            {
                long h = getTumbleHash(cell, ncell);
                int nextSignature = createSignature(piece, cell, ncell);
                // The previous tumble stored the code before flipping, and the piece now on the
                // cell is that code ^ 2, so piece ^ 2 restores it. Example: code 5 (owner 1, dirn
                // 1) tumbled from A to B stores sig(5, A, B) and leaves code 7 at B; tumbling back
                // computes sig(7 ^ 2 = 5, A, B), which matches.
                int reverseSignature = createSignature(piece ^ 2, ncell, cell);
                if ((reverseSignature != reverseHist[mover] || isCapture(oppDirn,ncell)) && (physicallyFits(cell, ncell, oppDirn)))
                    actions.add(new SkjuubTumbleAction(h, nextSignature, cell, ncell));
            }
            // Tumble in opposite direction
            ncell = topology.adjacencies()[cell][oppDirn];
            if (ncell >= 0 && board[ncell] == 0)
            {
                long h = getTumbleHash(cell, ncell);
                int nextSignature = createSignature(piece, cell, ncell);
                int reverseSignature = createSignature(piece ^ 2, ncell, cell);
                if ((reverseSignature != reverseHist[mover] || isCapture(oppDirn,ncell)) && (physicallyFits(cell, ncell, oppDirn)))
                    actions.add(new SkjuubTumbleAction(h, nextSignature, cell, ncell));
            }
        }
        // A pass exists only in a continuing turn. Its hash delta removes the lastCell marker and
        // flips the turn key.
        if (lastCell >= 0)
        {
            long h = phashes[0] ^ hashes[0][lastCell];
            actions.add(new VoluntaryPass(h));
        }
        return actions;
    }

   /**
    * Exempts a move from the no-reverse rule when a neighbour of the destination holds an opponent
    * piece that faces dirn and is itself active. With neverAllowBacktracking set, it returns false
    * at once.
    */
   private boolean isCapture(int dirn, int cell) {
        if (neverAllowBacktracking)
            return false;
        for (int ncell : topology.neighbours()[cell])
        {
            // An active opponent piece facing the same direction next to the cell.
            if (board[ncell] != 0 && getOwner(board[ncell]) != mover && getDirection(board[ncell]) == dirn
                && !isInactive(dirn, ncell))
                return true;
        }
        return false;
    }

    /**
     * Tests whether a piece facing d can stand at `to`. from names the origin of a moving piece
     * and is ignored in every check, since that cell will be empty; -1 ignores nothing. Example
     * with d = 0: L[0] = 3 and R[0] = 1, so the cell on the 3 side is refused if its piece faces
     * 1, back towards the target, and the cell on the 1 side is refused if its piece faces 3.
     */
    private boolean physicallyFits(int from, int to, int d) {
        final int nextCell = topology.adjacencies()[to][d];
        // If there is a neighbour in this direction from the 'to' cell,
        // ensure that it holds no piece facing another way, and that the
        // cells to its left or right hold no piece facing towards it.
        if (nextCell >= 0) {
            if(nextCell != from && board[nextCell] != 0) {
                if(getDirection(board[nextCell]) != d) {
                    return false;
                }
            }
            final int left = topology.adjacencies()[nextCell][L[d]];
            if(left != from && left >= 0 && board[left] != 0) {
                if(getDirection(board[left]) == R[d])
                    return false;
            }
            final int right = topology.adjacencies()[nextCell][R[d]];
            if(right != from && right >= 0 && board[right] != 0) {
                if(getDirection(board[right]) == L[d])
                    return false;
            }
        }
        // Ensure that the cells to the left or right of the 'to' cell
        // hold no piece facing towards it.
        final int left = topology.adjacencies()[to][L[d]];
        if(left != from && left >= 0 && board[left] != 0) {
            if(getDirection(board[left]) == R[d])
                return false;
        }
        final int right = topology.adjacencies()[to][R[d]];
        if(right != from && right >= 0 && board[right] != 0) {
            if(getDirection(board[right]) == L[d])
                return false;
        }
        return true;
    }

    /**
     * Declares the other player the winner (mover ^ 3 maps 1 to 2 and 2 to 1) when the current
     * mover has no slide or tumble other than undoing their previous move. Only slides and tumbles
     * are checked; adds and the capture exemption are not considered. The scan returns at the
     * first move found, and nothing is checked while histCount is below 2.
     */
    private void checkWinner()
    {
        // Set the winner if the player to move has no moves.
        if (histCount < 2) {
            return;
        }
        for (int cell = 0; cell < board.length; ++cell)
        {
            final int piece = board[cell];
            final int dirn = getDirection(piece);
            if (getOwner(piece) != mover || isInactive(dirn, cell))
                continue;
            final int oppDirn = dirn ^ 2;

            // - Not allowed to be an exact reverse of previous move.
            
            // Slide in current direction
            for (final int[] ray : topology.radials()[cell])
            {
                for (final int ncell : ray)
                {
                    if (board[ncell] != 0 || !physicallyFits(cell, ncell, dirn))
                        break;
                    final int reverseSignature = createSignature(piece, ncell, cell);
                    if (reverseSignature != reverseHist[mover])                    
                        return;
                }
            }

            // Tumble in current direction
            int ncell = topology.adjacencies()[cell][dirn];
            if (ncell >= 0 && board[ncell] == 0)
            {
                final int reverseSignature = createSignature(piece ^ 2, ncell, cell);
                if(reverseSignature != reverseHist[mover] && physicallyFits(cell, ncell, oppDirn)) return;                
            }
            // Tumble in opposite direction
            ncell = topology.adjacencies()[cell][oppDirn];
            if (ncell >= 0 && board[ncell] == 0)
            {
                final int reverseSignature = createSignature(piece ^ 2, ncell, cell);
                if(reverseSignature != reverseHist[mover] && physicallyFits(cell, ncell, oppDirn)) return;                
            }
        }
        // Reached only if no piece returned above.
        winner = mover ^ 3;
    }

    /**
     * Packs a move as cell << 16, ncell << 8, with the piece code in the low byte. Example: piece
     * 6 from cell 3 to cell 4 gives 196608 + 1024 + 6 = 197638. Decoding reads ncell from eight
     * bits, so it assumes ncell is below 256.
     */
    private static int createSignature(final int piece, final int cell, final int ncell)
    {
        return (cell << 16) | (ncell << 8) | piece;
    }

    /**
     * Turns a stored signature into text for the barred reverse move: the to-cell, then the
     * from-cell, then the piece's direction from the low two bits. -1 gives "N/A".
     */
    private String reverseSignature(final int signature)
    {
        if (signature == -1)
            return "N/A";
        final int cell = signature >>> 16;
        final int ncell = (signature >>> 8) & 0xFF;
        final int dirn = signature & 3;
        return topology.cellToDescription(ncell) + topology.cellToDescription(cell) + topology.directionName(dirn);
    }

    /**
     * XOR delta for a tumble: it removes the origin piece key, adds the flipped piece at the
     * destination and clears any lastCell marker. It then either marks the destination as the new
     * lastCell (piece ends inactive, same player again) or toggles the turn key. board[from] need
     * not be cleared here, because its piece faces the original direction, which differs from the
     * flipped one.
     */
    private long getTumbleHash(int from, int to)
    {
        long newhash;
        int fromPiece = board[from];
        int toPiece = toPiece(mover, getDirection(fromPiece) ^ 2);
        newhash = hashes[fromPiece][from] ^ hashes[toPiece][to];
        if (lastCell >= 0)
            newhash ^= hashes[0][lastCell];

        if (isInactive(getDirection(fromPiece) ^ 2, to)) //inactive: turn continues
            newhash ^= hashes[0][to]; // mark the piece's cell as last cell
        else
            newhash ^= phashes[0];    // turn passes on
        
        return newhash;
    }

    /**
     * XOR delta for a slide, built in the same way as the tumble delta except that the piece code
     * is unchanged.
     */
    private long getSlideHash(int from, int to)
    {
        long newhash;
        int fromPiece = board[from];
        newhash = hashes[fromPiece][from] ^ hashes[fromPiece][to];
        if (lastCell >= 0)
            newhash ^= hashes[0][lastCell];

        // board[from] is emptied for the check and then restored. For a one-cell slide the origin
        // sits next to the destination and holds a piece with this same direction, so the slide
        // would otherwise always look inactive. applyAction tests after moving the piece, so the
        // two agree.
        board[from] = 0;
        final boolean inactive = isInactive(getDirection(fromPiece), to);
        board[from] = fromPiece;
        if (inactive) //inactive: turn continues
            newhash ^= hashes[0][to]; // mark the piece's cell as last cell
        else
            newhash ^= phashes[0];    // turn passes on
        
        return newhash;
    }

    /**
     * Adds the new piece key, swaps the mover's offboard key from count off to off - 1, clears any
     * lastCell marker and toggles the turn. It is called only when off[mover] > 0, so off - 1 is a
     * valid index.
     */
    long getAddHash(int cell, int d) {
        long newhash;
        newhash = hashes[toPiece(mover, d)][cell] ^ offhashes[mover][off[mover]] ^ offhashes[mover][off[mover]-1];
        if (lastCell >= 0)
            newhash ^= hashes[0][lastCell];
        newhash ^= phashes[0]; // turn passes on
        return newhash;
    }

    /**
     * Swaps the old piece key for the new-direction key on the same cell; the offboard count is
     * unchanged.
     */
    long getRotateHash(int cell, int d) {
        long newhash;
        newhash = hashes[board[cell]][cell] ^ hashes[toPiece(mover, d)][cell];
        if (lastCell >= 0)
            newhash ^= hashes[0][lastCell];
        newhash ^= phashes[0]; // turn passes on
        return newhash;
    }

    /**
     * Called only when lastCell >= 0, which is why hashes[0][lastCell] is XORed without the check
     * the other methods make. The count key moves from off to off + 1, and the turn toggles.
     */
    long getRemoveHash(int cell) {
       return hashes[board[cell]][cell] ^ offhashes[mover][off[mover]] ^ offhashes[mover][off[mover]+1] ^ hashes[0][lastCell] ^ phashes[0];
    }

    /**
     * True when any neighbour of `to` holds a piece, of either owner, facing pieceDirn, so callers
     * pass the direction the piece would face at that cell.
     */
    private boolean isInactive(int pieceDirn, int to) {
        for (int cell : topology.neighbours()[to]) {
            if (board[cell] != 0
            && getDirection(board[cell]) == pieceDirn)
                return true;
        }

        return false;
    }

    /**
     * The bits above the low two give 0 for an empty cell and 1 or 2 for a piece.
     */
    static int getOwner(int piece) {
        return piece >> 2;
    }

    /**
     * An empty cell reads as direction 0, which is why callers test board != 0 before relying on
     * it.
     */
    static int getDirection(int piece) {
        return piece & 3;
    }

    /**
     * Inverse of getOwner and getDirection; for example, toPiece(2, 3) = 11.
     */
    static int toPiece(int owner, int dirn) {
        return ((owner << 2) | dirn);
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        if (ai.isPass())
        {
            // A pass clears the barred reverse, and advancePlayer ends the continuing turn.
            reverseHist[mover] = -1;
            advancePlayer();
        }
        else
        {
            SkjuubAction sa = (SkjuubAction) ai;
            switch(sa.getActionType()) {
                case SLIDE:
                {
                    SkjuubSlideAction slide = (SkjuubSlideAction) ai;
                    final int to = slide.getTo();
                    final int from = slide.getFrom();
                    board[to] = board[from];
                    board[from] = 0;
                    // The signature is stored under the player who moved, before advancePlayer may
                    // switch mover, so it bars that player's next move.
                    reverseHist[mover] = slide.getSignature();

                    // The board is already updated, so the vacated cell cannot count; this mirrors
                    // the test in getSlideHash.
                    if (isInactive(getDirection(board[to]), to)) {
                        lastCell = to;
                    } else {
                        advancePlayer();
                    }
    
                    break;
                }
    
                case TUMBLE:
                {
                    final SkjuubTumbleAction t = (SkjuubTumbleAction) ai;
                    final int to = t.getTo();
                    final int from = t.getFrom();
                    // The piece lands with its direction reversed (dirn ^ 2).
                    board[to] = toPiece(mover, getDirection(board[from]) ^ 2);
                    board[from] = 0;
                    reverseHist[mover] = t.getSignature();

                    if (isInactive(getDirection(board[to]), to)) {
                        lastCell = to;
                    } else {
                        advancePlayer();
                    }
                    
                    break;
                }
                case ADD:
                {
                    SkjuubAddAction add = (SkjuubAddAction)ai;
    
                    // Adds, removals and rotations all clear reverseHist, so the player's next
                    // slide or tumble is unrestricted, and all of them end the turn.
                    board[add.cell()] = toPiece(mover, add.dirn);
                    off[mover]--;
                    reverseHist[mover] = -1;
                    advancePlayer();
                }
                break;
                case REMOVE:
                {
                    SkjuubRemoveAction r = (SkjuubRemoveAction) ai;
    
                    board[r.cell()] = 0;
                    // The removed piece goes back to the player's offboard count.
                    off[mover]++;
                    reverseHist[mover] = -1;
                    advancePlayer();
                }
                break;
                case ROTATE:
                {
                    SkjuubRotateAction rot = (SkjuubRotateAction)ai;
                    board[rot.getFrom()] = toPiece(mover, rot.dirn);
                    reverseHist[mover] = -1;
                    advancePlayer();
                }
                break;
                // Unknown action types change nothing and keep the turn.
                default:
                break;
            }



        }
    }

    @Override
    public void advancePlayer()
    {
        // super switches mover first. lastCell is then reset, and checkWinner judges the player
        // about to move.
        super.advancePlayer();
        lastCell = -1;
        checkWinner();
    }

    @Override
    public String stateDescription()
    {
        // While there is no winner, the description shows the mover, the reverse move they are
        // barred from (if any) and both offboard counts.
        if (winner != 0)
            return super.stateDescription();
        return getPlayerName(mover) + " to play" + ((reverseHist[mover] != -1) ? (" (not " + reverseSignature(reverseHist[mover]) + ")") : "") +  "\n" +
            "White: " + off[1] + " offboard pieces\n" +
            "Black: " + off[2] + " offboard pieces";
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new SkjuubPieceSkin(showArrows));
        return skins;
    }

    // Pieces are drawn grouped by direction in a fixed order, so that
    // overlapping pieces are layered consistently:
    // directions 2 and 0 column by column, then directions 3 and 1 row by row.
    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> result = super.drawables(resolver);
        for (int c = 0; c < topology.dimensions()[0]; ++c)
        {
            for (int r = 0; r < topology.dimensions()[1]; ++r)
            {
                final int cell = topology.calcCellId(c, r);
                if (board[cell] != 0)
                {
                    final int owner = getOwner(board[cell]);
                    final int dirn = getDirection(board[cell]);
                    if(dirn == 2) {
                        // The "x" suffix selects the drawing of an inactive piece.
                        String key = SkjuubPieceSkin.key(owner, dirn) + (isInactive(dirn, cell) ? "x" : "");
                        result.add(new DrawableItem(cell, key));
                    }
                }
            }

            // Rows in reverse order.
            for (int r = topology.dimensions()[1] - 1; r >= 0; --r) {
                final int cell = topology.calcCellId(c, r);
                if (board[cell] != 0)
                {
                    final int owner = getOwner(board[cell]);
                    final int dirn = getDirection(board[cell]);
                    if(dirn == 0) {
                        String key = SkjuubPieceSkin.key(owner, dirn) + (isInactive(dirn, cell) ? "x" : "");
                        result.add(new DrawableItem(cell, key));
                    }
                }
            }
        }

        for (int r = 0; r < topology.dimensions()[1]; ++r) {
            for (int c = 0; c < topology.dimensions()[0]; ++c)
            {
                final int cell = topology.calcCellId(c, r);
                if (board[cell] != 0)
                {
                    final int owner = getOwner(board[cell]);
                    final int dirn = getDirection(board[cell]);
                    if(dirn == 3) {
                        String key = SkjuubPieceSkin.key(owner, dirn) + (isInactive(dirn, cell) ? "x" : "");
                        result.add(new DrawableItem(cell, key));
                    }
                }
            }

            // Columns in reverse order.
            for (int c = topology.dimensions()[0] - 1; c >= 0; --c) {
                final int cell = topology.calcCellId(c, r);
                if (board[cell] != 0)
                {
                    final int owner = getOwner(board[cell]);
                    final int dirn = getDirection(board[cell]);
                    if(dirn == 1) {
                        String key = SkjuubPieceSkin.key(owner, dirn) + (isInactive(dirn, cell) ? "x" : "");
                        result.add(new DrawableItem(cell, key));
                    }
                }
            }
        }

        // Marks the origin cell of the mover's own previous slide or tumble (the top bits) with
        // the piece's direction (the low two bits), which shows the move they may not reverse.
        if (reverseHist[mover] != -1)
        {
            int cell = (reverseHist[mover] >> 16);
            int dirn = (reverseHist[mover] & 3);
            result.add(new DrawableItem(cell, "no." + dirn + ".last"));
        }
        return result;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Slot 0 stays 0 because empty cells are skipped.
        int[] count = new int[numPlayers + 1];
        for (int cell : topology.liveCells())
            if (board[cell] != 0)
                count[getOwner(board[cell])]++;
        return count;
    }

    @Override
    public void initHashes()
    {
        // The 16 piece rows cover every 4-bit code, more than the 0 to 11 in use. Row 0 doubles as
        // the lastCell marker, and phashes[0] is the turn key.
        initHashes(16, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        // All four tables come from one generator in sequence, so their order here fixes every
        // value drawn.
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        offhashes = HashGenerator.hashArray2D(r, playerDim, MAX_PIECES + 1);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    /**
     * Scores both players at once, with slots 1 and 2 starting at offboard count times offboardWt.
     * Every cell is visited, and an empty cell has owner 0, so its terms land in the unused
     * score[0]. An active piece earns onboardMoveWt per counted move, loses activeParalysedPenalty
     * if it has none, and gains count squared times sqMoveCountWt; an inactive piece loses
     * inactivePenalty. Example with defaults: 11 offboard pieces and one active piece with 3 moves
     * give 11 + 30 = 41.
     */
    @Override
    public int[] calcHeuristics() {
        int score[] = {0, off[1] * offboardWt, off[2] * offboardWt};
        // Find unrestricted moves for every piece.
        for (int cell = 0; cell < board.length; ++cell)
        {
            final int piece = board[cell];
            final int dirn = getDirection(piece);
            final int owner = getOwner(piece);
            if (!isInactive(dirn, cell)) {
                int count = 0;
                for (final int[] ray : topology.radials()[cell])
                {
                    // Here the ray stops only at an occupied cell: a cell where the piece would
                    // not fit is skipped, but later cells on the ray still count. The barred
                    // reverse is matched against the current mover's history for pieces of both
                    // owners.
                    for (final int ncell : ray)
                    {
                        if (board[ncell] != 0)
                            break;
                        final int reverseSignature = createSignature(piece, ncell, cell);
                        if (reverseSignature != reverseHist[mover] && physicallyFits(cell, ncell, dirn))
                        {
                            score[owner] += onboardMoveWt;
                            count++;
                        }
                    }
                }
    
                final int oppDirn = dirn ^ 2;
    
                // Tumble in current direction
                int ncell = topology.adjacencies()[cell][dirn];
                if (ncell >= 0 && board[ncell] == 0)
                {
                    final int reverseSignature = createSignature(piece, ncell, cell);
                    if ((reverseSignature != reverseHist[mover]) && (physicallyFits(cell, ncell, oppDirn)))
                    {
                        score[owner] += onboardMoveWt;
                        count++;
                    }
                }
    
                // Tumble in opposite direction
                ncell = topology.adjacencies()[cell][oppDirn];
                if (ncell >= 0 && board[ncell] == 0)
                {
                    final int reverseSignature = createSignature(piece, ncell, cell);
                    if ((reverseSignature != reverseHist[mover]) && (physicallyFits(cell, ncell, oppDirn)))
                    {
                        score[owner] += onboardMoveWt;
                        count++;
                    }
                }
                // Zero counted moves triggers the penalty once, in addition to the zero mobility
                // score.
                if(count == 0)
                    score[owner] -= activeParalysedPenalty;
                score[owner] += count * count * sqMoveCountWt;
            } else {
                score[owner] -= inactivePenalty;
            }
        }

        return score;
    }
}
