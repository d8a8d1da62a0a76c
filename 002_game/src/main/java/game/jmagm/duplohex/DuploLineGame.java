/*
 * Plays a two-player hex game on 64-bit bitboards, with four layers holding each player's rings
 * and dots. init builds edge masks and shift amounts so that shift can move a whole layer one step
 * in any of six directions. generateActions combines the layers into empty, adjacent and stuck
 * sets and passes them to generateDrops and generateMoves, which use notConnected to keep all
 * occupied cells in one group. applyAction updates one layer, tests it for four in a row and runs
 * each turn as a ring action plus a dot action, except that the game's first turn has a single
 * action. The actions list is a cache that generateActions fills only when it is empty.
 */
package game.jmagm.duplohex;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.XSkin;

public class DuploLineGame extends BaseGame {

    /**
     * Which piece type the mover may still play this turn: either type at the start of a turn,
     * then only the type not yet used.
     */
    private enum TT {
        EITHER, RING, DOT
    }
    /**
     * Direction indices into masks and shifts; the opposite pairs are NW/SE, N/S and E/W.
     */
    private final static int NW = 0, N = 1, E = 2, SE = 3, S = 4, W = 5;
    static final int O_RING = 0;
    /**
     * Maps player number 1 or 2 to layer offset 0 or 1, and index 0 is unused. A player's ring
     * layer is O_PLYR[p] and dot layer is O_DOT | O_PLYR[p], so player 1 owns layers 0 and 2 and
     * player 2 owns layers 1 and 3.
     */
    private final static int O_PLYR[] = {0, 0, 1};
    static final int O_DOT = 2;

    TT turnType;
    /**
     * One bitboard per layer, with bit n set when cell n holds that piece.
     */
    long board[];
    /**
     * Bits of the live cells, so empty-cell and fallback drops never target dead cells.
     */
    long valid;
    /**
     * masks[d] clears the edge bits that would wrap across the board when shifted in direction d;
     * shifts[d] is the signed bit offset of one step.
     */
    long masks[];
    int shifts[];

    public DuploLineGame() {
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        // Each cell needs one bit of a long, so more than 64 cells cannot be stored.
        if (topology.cellCount() > 64) {
            throw new UnsupportedOperationException("Board size is too big for integer bitboards; maximum HexHex size is 5.");
        }

        board = new long[4];
        turnType = TT.EITHER;

        final int ROWS = topology.dimensions()[1];
        final int COLS = topology.dimensions()[0];

        masks = new long[6];

        // Marks the first column (r * COLS) and the last row, since a step NW leaves the board
        // from either.
        long mnw = 0;
        for (int r = 0; r < ROWS; r++) {
            mnw |= (1L << (r * COLS));
        }
        for (int c = 0; c < COLS; c++) {
            mnw |= (1L << (c + (ROWS - 1) * COLS));
        }
        masks[NW] = ~mnw;

        long mn = 0;
        for (int c = 0; c < COLS; c++) {
            mn |= (1L << (c + (ROWS - 1) * COLS));
        }
        masks[N] = ~mn;

        long me = 0;
        for (int r = 0; r < ROWS; r++) {
            // (r + 1) * COLS - 1 is the last cell of row r, so this marks the east column.
            me |= (1L << ((r + 1) * COLS - 1));
        }
        masks[E] = ~me;

        long mse = 0;
        for (int r = 0; r < ROWS; r++) {
            mse |= (1L << ((r + 1) * COLS - 1));
        }
        for (int c = 0; c < COLS; c++) {
            mse |= (1L << c);
        }
        masks[SE] = ~mse;

        long ms = 0;
        for (int c = 0; c < COLS; c++) {
            ms |= (1L << c);
        }
        masks[S] = ~ms;

        long mw = 0;
        for (int r = 0; r < ROWS; r++) {
            mw |= (1L << (r * COLS));
        }
        masks[W] = ~mw;

        // Positive offsets shift left and negative ones shift right; for example, with ROWS = 7, N
        // moves cell 10 to 17 and S moves it to 3.
        shifts = new int[]{ROWS - 1, ROWS, 1, 1 - ROWS, -ROWS, -1};

        for (int cell : topology.liveCells()) {
            valid |= (1L << cell);
        }
    }

    /**
     * Copies the four layers element by element, so moves on the copy leave the source untouched;
     * masks and shifts are shared because nothing after init writes them.
     */
    public DuploLineGame(DuploLineGame that) {
        super(that);
        board = new long[4];
        board[0] = that.board[0];
        board[1] = that.board[1];
        board[2] = that.board[2];
        board[3] = that.board[3];
        valid = that.valid;
        shifts = that.shifts; // deep copy not necessary since constant
        masks = that.masks; // ditto
        turnType = that.turnType;
    }

    private long shift(int d, long layer) {
        // Masking comes before the shift, so pieces on the edge facing d are dropped instead of
        // wrapping; for example, shift(E, ...) clears east-column bits before the +1 shift.
        return shifts[d] > 0 ? (layer & masks[d]) << shifts[d] : (layer & masks[d]) >> -shifts[d];
    }

    @Override
    public List<ActionInstance> generateActions() {
        // A non-empty list means this position was already expanded; nullMove clears it so a fresh
        // position is rebuilt.
        if (!actions.isEmpty()) {
            return actions;
        }

        long allRings = board[O_RING] | board[O_RING + 1];
        long allDots = board[O_DOT] | board[O_DOT + 1];
        // mover ^ 3 swaps 1 and 2, so this ORs the opponent's dot layer with the opponent's ring
        // layer.
        long allEnemy = board[O_PLYR[mover ^ 3] | O_DOT] | board[O_PLYR[mover ^ 3]];
        long occupied = allRings | allDots;
        long empty = valid & ~occupied;
        // empty cells adjacent to any enemy piece
        long adjacent = empty & (shift(NW, allEnemy) | shift(N, allEnemy) | shift(E, allEnemy)
                | shift(SE, allEnemy) | shift(S, allEnemy) | shift(W, allEnemy));
        // cells holding both a ring and a dot cannot move
        long stuck = allRings & allDots;
        // These complements are set wherever a piece type is absent, including off the board, so
        // each use ANDs them with valid or with an occupancy set.
        long noRing = ~allRings;
        long noDot = ~allDots;

        // In EITHER both types are offered; once one type is used, applyAction sets RING or DOT so
        // only the other type is generated.
        switch (turnType) {
            case EITHER:
                // ring drops next to enemy pieces
                generateDrops(adjacent, O_PLYR[mover]);
                // generate ring moves but don't trample dots
                generateMoves(occupied, board[O_PLYR[mover]] & ~stuck, noRing & allDots, O_PLYR[mover]);
                // dot drops next to enemy pieces
                generateDrops(adjacent, O_DOT | O_PLYR[mover]);
                // generate dot moves but don't trample rings
                generateMoves(occupied, board[O_DOT | O_PLYR[mover]] & ~stuck, noDot & allRings, O_DOT | O_PLYR[mover]);
                // nothing else possible: allow rings and dots anywhere free
                if (actions.isEmpty()) {
                    // Fallback drops ignore adjacency: a ring may go on any live cell without a
                    // ring, including a cell already holding a dot, and likewise for dots.
                    generateDrops(valid & noRing, O_PLYR[mover]);
                    generateDrops(valid & noDot, O_DOT | O_PLYR[mover]);
                }
                break;
            case RING:
                // ring drops next to enemy pieces
                generateDrops(adjacent, O_PLYR[mover]);
                // generate ring moves but don't trample dots
                generateMoves(occupied, board[O_PLYR[mover]] & ~stuck, noRing & allDots, O_PLYR[mover]);
                // nothing else possible: allow rings anywhere free
                if (actions.isEmpty()) {
                    generateDrops(valid & noRing, O_PLYR[mover]);
                }
                break;
            case DOT:
                // dot drops next to enemy pieces
                generateDrops(adjacent, O_DOT | O_PLYR[mover]);
                // generate dot moves but don't trample rings
                generateMoves(occupied, board[O_DOT | O_PLYR[mover]] & ~stuck, noDot & allRings, O_DOT | O_PLYR[mover]);
                // nothing else possible: allow dots anywhere free
                if (actions.isEmpty()) {
                    generateDrops(valid & noDot, O_DOT | O_PLYR[mover]);
                }
                break;
        }
        if (actions.isEmpty()) {
            // With no drop or move at all, the mover's only action is a pass, whose relative hash
            // flips the same two player hashes as every other action.
            actions.add(new ForcedPass(phashes[1] ^ phashes[2]));
        }

        return actions;
    }

    private void generateDrops(long legalDrops, int layer) {
        // mhash, the XOR of phashes[1] and phashes[2], is folded into each action's relative hash
        // along with the piece hash for its layer and cell.
        long mhash = phashes[1] ^ phashes[2];
        // Scans every cell index and adds one DuploAdd per set bit of legalDrops, so drops come
        // out in ascending cell order.
        for (int cell = 0; cell < topology.cellCount(); cell++) {
            if (((1L << cell) & legalDrops) != 0) {
                long relhash = hashes[layer][cell] ^ mhash;
                actions.add(new DuploAdd(relhash, cell, layer));
            }
        }
    }

    /**
     * all is the full occupied set, movable holds the pieces of this layer that may leave, and
     * validDestinations holds the cells they may enter; a move is kept only when the destination
     * neighbours the source and the occupied set stays one connected group.
     */
    private void generateMoves(long all, long movable, long validDestinations, int layer) {
        long mhash = phashes[1] ^ phashes[2];
        for (int cell = 0; cell < topology.cellCount(); cell++) {
            long fromFlag = 1L << cell;
            if ((fromFlag & movable) != 0) {
                // Because movable excludes stuck cells, the source holds only this piece and
                // clearing fromFlag empties it; the destination already holds the other piece
                // type, so toFlag adds no new cell.
                for (int ncell : topology.neighbours()[cell]) {
                    long toFlag = 1L << ncell;
                    if ((toFlag & validDestinations) != 0) {
                        // destination is adjacent; now check the group stays connected
                        if (!notConnected((all & ~fromFlag) | toFlag)) {
                            // yes, we can move!
                            long relhash = hashes[layer][cell] ^ hashes[layer][ncell] ^ mhash;
                            // The relative hash removes the piece hash at cell and adds it at
                            // ncell.
                            ActionInstance ai = new DuploMove(relhash, cell, ncell, layer);
                            actions.add(ai);
                        }
                    }
                }
            }
        }
    }

    /**
     * Flood-fills from the lowest occupied cell, spreading one step in all six directions per pass
     * but only into occupied cells, until a pass adds nothing. It returns true when some occupied
     * cell was never reached; for example, two touching cells plus a third touching neither fill
     * to just the pair, and the comparison fails.
     */
    private boolean notConnected(long allOccupied) {
        long aggregate = BitTwiddling.bottomBit(allOccupied);
        long save;
        do {
            save = aggregate;
            for (int d = 0; d < 6; d++) {
                aggregate |= shift(d, aggregate) & allOccupied;
            }
        } while (save != aggregate);
        if (aggregate != allOccupied) {
            return true;
        }
        return false;
    }

    /**
     * t1 has bit y set when the cell one step back from y along d is in layer; t2 and t3 step back
     * two and three cells. For cells 3 to 6 with d = E away from any edge, t1 is 4 to 7, t2 is 5
     * to 8 and t3 is 6 to 9, so the AND leaves cell 6, the end of the run.
     */
    private boolean hasLineOfFour(int d, long layer) {
        long t1 = shift(d, layer);
        long t2 = shift(d, t1);
        long t3 = shift(d, t2);
        if ((layer & t1 & t2 & t3) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when this one layer, meaning one player's pieces of one type, has four in a row along
     * any of the three hex axes.
     */
    private boolean checkWin(long layer) {
        // "opposite" is the same since we are e.g. testing for lines of nw+se
        if (hasLineOfFour(NW, layer) || hasLineOfFour(N, layer) || hasLineOfFour(E, layer)) {
            return true;
        }
        return false;
    }

    @Override
    public void applyAction(ActionInstance ai) {
        // A pass ends the game with winner -1 and leaves the board, mover and turn type as they
        // are.
        if (ai.isPass()) {
            winner = -1;
            return;
        }
        boolean isRing = false;
        int layer;
        if (ai.idx() == DuploAdd.IDX) {
            int cell = ((DuploAdd) ai).cell();
            layer = ((DuploAdd) ai).layer;
            // A drop only sets a bit; generateDrops never offers a cell that already holds this
            // layer.
            board[layer] |= (1L << cell);
        } else { // DuploMove
            int from = ((DuploMove) ai).getFrom();
            int to = ((DuploMove) ai).getTo();
            layer = ((DuploMove) ai).getLayer();
            board[layer] |= (1L << to);
            board[layer] &= ~(1L << from);
        }
        // Layers 0 and 1 are rings, and layers 2 and 3 are dots.
        isRing = layer < 2;

        // The test is skipped while histCount is below 11 and looks only at the layer just
        // changed. It does not stop the turn handling below.
        if (histCount >= 11 && checkWin(board[layer])) {
            winner = mover;
        }
        // first action of a turn: the same player follows up with the other piece type
        if (histCount != 0 && turnType == TT.EITHER) {
            // For example, at the start of a turn the mover drops a ring, so turnType becomes DOT
            // and the same player acts again; after the dot action the else branch flips mover and
            // resets to EITHER.
            turnType = isRing ? TT.DOT : TT.RING;
        } else {
            // the very first turn has a single action
            // otherwise the turn is complete
            mover ^= 3;
            turnType = TT.EITHER;
        }
    }

    @Override
    public DuploLineGame deepCopy() {
        return new DuploLineGame(this);
    }

    @Override
    /* initialize zobrist hash tables */
    public void initHashes() {
    	// For two players this passes 5 and 3, which covers hashes[layer] for layers 0 to 3 and
    	// phashes[0] to phashes[2] used in this class.
    	initHashes(2 * numPlayers + 1, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);

        final int numCells = topology.cellCount();

        // game-specific drawables
        switch (turnType) {
            case EITHER:
                // Shows the piece types the mover may still place this turn, at the cell
                // DuploAdd.cellForLayer gives for each layer.
                results.add(new DrawableItem(DuploAdd.cellForLayer(topology, O_DOT | O_PLYR[mover]), DotSkin.key(mover, false)));
                results.add(new DrawableItem(DuploAdd.cellForLayer(topology, O_PLYR[mover]), RingSkin.key(mover, false)));
                break;
            case RING:
                results.add(new DrawableItem(DuploAdd.cellForLayer(topology, O_PLYR[mover]), RingSkin.key(mover, false)));
                break;
            case DOT:
                results.add(new DrawableItem(DuploAdd.cellForLayer(topology, O_DOT | O_PLYR[mover]), DotSkin.key(mover, false)));
                break;
        }

        // find the layer holding the winning line, if any
        int winLayer = -1;
        // After a win, winLayer is the first layer with four in a row, or board.length if none has
        // one; after a pass winner is -1 and winLayer stays -1.
        if (winner > 0) {
            for (winLayer = 0; winLayer < board.length; winLayer++) {
                if (checkWin(board[winLayer])) {
                    break;
                }
            }
        }

        for (int cell = 0; cell < numCells; cell++) {
            long flag = 1L << cell;
            for (int layer = 0; layer < 4; layer++) {
                // which player is assigned to this layer?
                int player = (layer & 1) == O_PLYR[1] ? 1 : 2;
                boolean isDot = layer >= 2;
                // During play every piece is drawn normally; after a win only pieces on the
                // winning layer are, and all others use the dead key; after a pass no layer equals
                // -1, so every piece uses the dead key.
                boolean highlight = winner == 0 | layer == winLayer;

                if (isDot) {
                    if ((flag & board[layer]) != 0) {
                        results.add(new DrawableItem(cell, DotSkin.key(player, !highlight)));
                    }
                } else {
                    if ((flag & board[layer]) != 0) {
                        results.add(new DrawableItem(cell, RingSkin.key(player, !highlight)));
                    }
                }
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Indexed by player number, with slot 0 left at zero; each piece counts once, so a cell
        // holding a ring and a dot adds two.
        int[] count = new int[numPlayers + 1];
        final int numCells = topology.cellCount();
        for (int cell = 0; cell < numCells; cell++) {
            for (int layer = 0; layer < 4; layer++) {
                if (((1L << cell) & board[layer]) == 0) {
                    continue;
                }
                // which player is assigned to this layer?
                int player = (layer & 1) == O_PLYR[1] ? 1 : 2;
                count[player]++;
            }
        }
        return count;
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();

        skins.add(new RingSkin());
        skins.add(new DotSkin());
        
        skins.add(new XSkin());

        return skins;
    }

    @Override
    public void nullMove() {
        // Hands the turn over without touching the board, XORs phashes[0] into the hash, bumps
        // histCount and drops the cached actions and actionHashes so they are rebuilt.
        mover ^= 3;
        turnType = TT.EITHER;
        hash ^= phashes[0];
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    
}
