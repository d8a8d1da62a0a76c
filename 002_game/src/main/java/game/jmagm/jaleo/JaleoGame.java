/*
 * Implements a two-player stacking game on a hex board whose cells must first be covered by tiles.
 * State is a set of bitboard layers (tiles, each player's single pieces, each player's stack
 * tops), the remaining tile and piece counts and a pending tile position, all folded into an
 * incremental hash. generateActions reads these layers to build moves. applyAction changes them
 * only through addToLayer, removeFromLayer, the decrement helpers and setLastPos, each of which
 * XORs the matching key so the hash stays in step. Placing a piece while tiles remain leaves the
 * same player to place a tile next, marked by lastPos.
 */
package game.jmagm.jaleo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public class JaleoGame extends BaseGame {

    private static final int LAST_LAYER = 5;
	private static final int TILE_LAYER = 0;

    private static final int MAX_TILES = 28;
    private static final int MAX_PLAYER_PIECES = 16;

    private long[][][] stackHashes;
    private long[][] pieceOffHashes;
    private long[] tileOffHashes;

    private Context2D context;
    private IBitBoard2D board[];
    private int[] pieceOff;
    private int tileOff;
    /**
     * Cell of a piece just placed whose tile placement is still owed, or -1 when none is pending.
     */
    private int lastPos;
    /**
     * Action index per ply, written by applyActionOrIndex at histCount; it holds 1000 entries, so
     * histCount must stay below 1000.
     */
    private int[] history;


    //----------------------------------------------------------------------

    public JaleoGame() { }

    @Override
    public JaleoGame deepCopy() {
        return new JaleoGame(this);
    }

    /**
     * Board layers and count arrays are copied, so moves on the copy leave the source unchanged;
     * context and hash tables are shared by reference.
     */
    public JaleoGame(JaleoGame that) {
        super(that);
        this.context = that.context;    // Shallow
        this.board = new IBitBoard2D[that.board.length];
        for (int i = 0; i < board.length; ++i) {
            board[i] = that.board[i].deepCopy();
        }
        this.pieceOff = that.pieceOff.clone();
        this.tileOff = that.tileOff;
        this.stackHashes = that.stackHashes;    // Shallow
        this.pieceOffHashes = that.pieceOffHashes;  // Shallow
        this.tileOffHashes = that.tileOffHashes;    // Shallow
        this.lastPos = that.lastPos;
        this.history = that.history.clone();
    }
    //----------------------------------------------------------------------


    @Override
    public void init(Object resolver, Object jsonSettings) throws FactoryException {
        super.init(resolver, jsonSettings);
        history = new int[1000];

        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[2 * numPlayers + 1];

        for (int i = 0; i < board.length; ++i) {
            board[i] = context.createBitBoard2D();
        }
        // The game starts with four tiles: the middle cell index and its neighbours at adjacency
        // slots 4, 5 and 3.
        int centre = topology.cellCount() / 2;
        int[] adj = topology.adjacencies()[centre];
        board[TILE_LAYER].set(centre);
        board[TILE_LAYER].set(adj[4]);
        board[TILE_LAYER].set(adj[5]);
        board[TILE_LAYER].set(adj[3]);
        tileOff = MAX_TILES;
        pieceOff = new int[3];
        // pieceOff is indexed by player number, so slot 0 is unused; LAST_LAYER/2 is 2 and
        // LAST_LAYER/2-1 is 1.
        pieceOff[LAST_LAYER/2] = MAX_PLAYER_PIECES;
        pieceOff[LAST_LAYER/2-1] = MAX_PLAYER_PIECES;
        lastPos = -1;
    }

    @Override
    public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) return actions;

        // While a tile placement is owed, the only moves are Adds on the cells that
        // allHexAdjacentExclusive gives for the tile layer. applyAction treats an Add on a
        // non-tile cell as a tile placement.
        if (lastPos >= 0) {
            IBitBoard2D adj = board[TILE_LAYER].allHexAdjacentExclusive(context);
            for (int pos = adj.nextSetBit(0); pos >= 0; pos = adj.nextSetBit(pos + 1)) {
                actions.add(new Add(pos));
            }
            return actions;
        }
        // board[mover] is the mover's single-piece layer (1 or 2); removing both stack layers
        // leaves only the mover's uncovered pieces.
        IBitBoard2D single = board[mover].deepCopy();
        single.andNot(board[LAST_LAYER-2]);
        single.andNot(board[LAST_LAYER-1]);

        // These moves put one uncovered own piece onto an adjacent uncovered own piece; when any
        // exist, they are the only moves returned.
        for (int from = single.nextSetBit(0); from >= 0; from = single.nextSetBit(from + 1)) {
            for (int to : topology.neighbours()[from]) {
                if (single.get(to)) {
                    actions.add(new Translate(from, to));
                }
            }
        }
        if (!actions.isEmpty()) return actions;

        // Otherwise the mover may add a piece on any tile with no single piece, provided pieces
        // remain in hand.
        if (pieceOff[mover] > 0) {
            IBitBoard2D empty = board[TILE_LAYER].deepCopy();
            empty.andNot(board[LAST_LAYER-4]);
            empty.andNot(board[LAST_LAYER-3]);
            for (int pos = empty.nextSetBit(0); pos >= 0; pos = empty.nextSetBit(pos + 1)) {
                actions.add(new Add(pos));
            }
        }
        // Stack moves target cells that hold a single piece of either colour with no stack on it.
        IBitBoard2D tops = board[LAST_LAYER - 4].deepCopy();
        tops.or(board[LAST_LAYER - 3]);
        tops.andNot(board[LAST_LAYER - 2]);
        tops.andNot(board[LAST_LAYER - 1]);

        // mover + LAST_LAYER - 3 is the mover's stack layer: 3 for player 1, 4 for player 2.
        for (int from = board[mover + LAST_LAYER - 3].nextSetBit(0); from >= 0; from = board[mover + LAST_LAYER - 3].nextSetBit(from + 1)) {
            for (int to : topology.neighbours()[from]) {
                if (tops.get(to)) {
                    actions.add(new Translate(from, to));
                }
            }
        }
        if (actions.isEmpty()) { actions.add(new ForcedPass()); }
        return actions;
    }

//  board[TILE_LAYER]			    // Any Tile
//  board[LAST_LAYER - 4]			// Player 1 Piece
//  board[LAST_LAYER - 3]           // Player 2 Piece
//  board[LAST_LAYER - 2]			// Player 1 Stack
//  board[LAST_LAYER - 1]           // Player 2 Stack
//  hashes[LAST_LAYER]              // Pending tile placement position

    @Override
    public void applyAction(ActionInstance ai) {
        // Any pending tile is cleared first, which removes its key from the hash; a piece
        // placement below sets it again.
        setLastPos(-1);
        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        switch (ai.idx()) {
            case Add.IDX: // Add(to)
                if (board[TILE_LAYER].get(to)) {    // place
                    decrementOffPieces(mover);
                    addToLayer(mover, to);
                    checkWinner(to);
                    // With tiles left, mover is not advanced, so the same player chooses a tile
                    // cell next; with none left, play passes directly.
                    if (tileOff > 0) {
                        setLastPos(to);
                    } else {
                        advancePlayer();
                    }
                } else {                            // place tile
                    decrementTiles();
                    addToLayer(TILE_LAYER, to);
                    advancePlayer();
                }
                break;
            case Translate.IDX: // Translate(from, to)
                // A stack move lifts only the top marker and leaves any piece underneath. The
                // moved piece always lands in the mover's stack layer, over the piece at to.
                if (board[mover + LAST_LAYER - 3].get(from)) {
                    removeFromLayer(mover + LAST_LAYER - 3, from);  // stack move
                } else {
                    removeFromLayer(mover, from);                   // piece move
                }
                addToLayer(mover + LAST_LAYER - 3, to);
                // from is checked too, because uncovering the lower piece there may complete a
                // line for either player.
                checkWinner(from);
                checkWinner(to);
                advancePlayer();
                break;
            case ForcedPass.IDX:
                // Ends play by setting winner to -4 without advancing the player.
                winner = -4;
                break;
            default:
        }
    }

    @Override
    public void applyActionOrIndex(int index, ActionInstance ai) {
        history[histCount] = index;
        super.applyActionOrIndex(index, ai);
    }

    private void decrementTiles() {
        // XORs out the key for the old count and XORs in the key for the new one; tileOffHashes
        // has MAX_TILES+1 entries, for counts 0 to 28.
        hash ^= tileOffHashes[tileOff];
        --tileOff;
        hash ^= tileOffHashes[tileOff];
    }

	private void checkWinner(int from) {
		int self = who(from);
        // Skips when the opponent (mover ^ 3: 1 gives 2, 2 gives 1) has already won, when the cell
        // is empty, or when its owner has already won.
        if (winner == (mover ^ 3) || self == 0 || self == winner) return;
        int same;
        for (int dir = 0; dir < 3; ++dir) {
            int oppDir = dir + 3;
            same = 1;
            // Counts the cell plus the matching owners outward along dir and then along its
            // opposite dir+3, stopping at the first mismatch. For example, two matches on one side
            // and one on the other give 4, which is a win.
            for (int r : topology.radials()[from][dir]) {
                if (who(r) == self) ++same; else break;
            }
            for (int r : topology.radials()[from][oppDir]) {
                if (who(r) == self) ++same; else break;
            }
            if (same >= 4) {
                winner = self;
                return;
            }
        }
    }

    private int who(int from) {
        // Stack layers are checked first, so the owner returned is that of the top piece.
        if (board[LAST_LAYER - 1].get(from)) return 2;
        if (board[LAST_LAYER - 2].get(from)) return 1;
        if (board[LAST_LAYER - 3].get(from)) return 2;
        if (board[LAST_LAYER-4].get(from)) return 1;
        return 0;
    }

    private void setLastPos(int atPos) {
        // Swaps the pending-position key: the old position's key goes out and the new one's comes
        // in; -1 contributes no key.
        if (lastPos >= 0) { hash ^= hashes[LAST_LAYER][lastPos]; }
        lastPos = atPos;
        if (atPos >= 0) { hash ^= hashes[LAST_LAYER][atPos]; }
    }

    private void addToLayer(int layer, int pos) {
        board[layer].set(pos);
        hash ^= hashes[layer][pos];
    }

    private void removeFromLayer(int layer, int pos) {
        board[layer].clear(pos);
        hash ^= hashes[layer][pos];
    }

    @Override
    public void advancePlayer() {
        hash ^= phashes[mover];
        super.advancePlayer();
        hash ^= phashes[mover];
    }

    private final void decrementOffPieces(int owner) {
        hash ^= pieceOffHashes[owner][pieceOff[owner]];
        --pieceOff[owner];
        hash ^= pieceOffHashes[owner][pieceOff[owner]];
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new TileSkin());
        skins.add(new StackSkin());
        return skins;
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) return super.stateDescription();
        if (lastPos >= 0) return getOwnerName() + " to place a tile";
        return getOwnerName() + " to play";
    }


    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        Drawer drawer = (Drawer)resolver;

        // Place the tiles...
        for (int pos = 0; pos < topology.cellCount(); ++pos) {
            if (board[TILE_LAYER].get(pos)) {
                drawables.add(new DrawableItem(pos, TileSkin.key()));
            }
        }

        for (int pos = 0; pos < topology.cellCount(); ++pos) {
            // piece is the colour of the single piece at pos and stack the colour of the top, with
            // 0 for none. render builds the image for each pair once and caches it under its key.
            int piece = (board[LAST_LAYER - 4].get(pos)) ? 1 : (board[LAST_LAYER - 3].get(pos)) ? 2 : 0;
            int stack = (board[LAST_LAYER - 2].get(pos)) ? 1 : (board[LAST_LAYER - 1].get(pos)) ? 2 : 0;
            if (piece != 0 || stack != 0) {
                StackSkin.render(drawer, piece, stack);
                drawables.add(new DrawableItem(pos, StackSkin.key(piece, stack)));
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[1 + numPlayers];
        // Slot 0 counts tiles; each player's count adds their single-piece cells and their
        // stack-top cells.
        count[0] = board[TILE_LAYER].cardinality();
        count[1] = board[LAST_LAYER - 4].cardinality() + board[LAST_LAYER - 2].cardinality();
        count[2] = board[LAST_LAYER - 3].cardinality() + board[LAST_LAYER - 1].cardinality();
        return count;
    }

    @Override
    public String getPlayerName(int player) {
        switch (player) {
            case 1: return "Black";
            case 2: return "White";
        }
        return super.getPlayerName(player);
    }

    @Override
    public void initHashes(int height, int numLocations, int numPlayers) {
        Random r = HashGenerator.classRng(getClass());
        // Six rows: the five bitboard layers plus the pending-tile row at LAST_LAYER.
        hashes = HashGenerator.hashArray2D(r, 1 + LAST_LAYER, numLocations);
        phashes = HashGenerator.hashArray1D(r, numPlayers);
        chashes = HashGenerator.hashArray1D(r, numPlayers + 2);
        pieceOffHashes = HashGenerator.hashArray2D(r, numPlayers, 1 + MAX_PLAYER_PIECES);
        tileOffHashes = HashGenerator.hashArray1D(r, 1 + MAX_TILES);
    }

	@Override
    public void nullMove() {
        // advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
        advancePlayer();
        histCount++;
        resetActions();
    }
}
