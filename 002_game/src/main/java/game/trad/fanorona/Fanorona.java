/*
 * Plays Fanorona on bitboards. board[1] and board[2] hold each player's pieces, and
 * generateActions finds captures with whole-board shifts, offering plain steps only when no
 * capture exists. applyAction moves the piece, removes the captured line and updates hash with
 * every change. It may then open a chain by setting last to the landing cell, leaving the same
 * player to move. While a chain is open, generateActions offers only further captures from last
 * plus a ForcedPass where allowed. The turn passes only after an action that opens no chain.
 */
package game.trad.fanorona;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public final class Fanorona extends BaseGame
{
    /**
     * lastCaps holds the enemy cells taken by the latest capture, for drawing. visited marks the
     * cells the moving piece has occupied in the current chain and is cleared whenever the turn
     * passes.
     */
    IBitBoard2D lastCaps, visited;
    IBitBoard2D[] board;  // Arrays start at 1: [0] is always null
    Context2D context; 
    /**
     * last is the cell a chain continues from, or -1 when no chain is open. lastDirn is the
     * direction of the chain's previous capture, which the next capture may not repeat.
     */
    int last, lastDirn;
    /**
     * Read from JSON with a default of false. When true, a player in a chain who has another
     * capture available may not pass.
     */
    boolean compulsoryContinuations;
    
    public Fanorona() {}
    @Override public final Fanorona deepCopy() {return new Fanorona(this);}
    public Fanorona(final Fanorona that)
    {
        super(that);
        board = new IBitBoard2D[numPlayers+1]; 
        board[1] = that.board[1].deepCopy(); 
        board[2] = that.board[2].deepCopy(); 
        last = that.last;
        lastDirn = that.lastDirn;
        visited = that.visited.deepCopy(); 
        // lastCaps is null after a plain step, so the copy keeps that null.
        lastCaps = (that.lastCaps==null) ? null : that.lastCaps.deepCopy();
        compulsoryContinuations = that.compulsoryContinuations;
        // context is shared between copies, not copied. It is built only from the board
        // dimensions.
        context = that.context;
    }
    @Override public final void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);
        compulsoryContinuations = JSONUtilities.findBoolean(json, "compulsoryContinuations", false);
        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[]{null, context.createBitBoard2D(), context.createBitBoard2D()};  // Arrays start at 1: [0] is always null
        visited = context.createBitBoard2D();
        final int SIZE = topology.cellCount();
        final int ROWS = topology.dimensions()[1];
        // Fills the first half of the cells and mirrors each one to SIZE-1-cell. With an odd count
        // such as 45, cells 0 to 21 and 23 to 44 get pieces and the centre cell 22 stays empty.
        for (int cell=0; cell<SIZE/2; cell++)
        {
            final int[] coords = topology.getCell(cell).gridPos; int who = 1;
            // Off the middle row the piece is player 1's. On the middle row it alternates by
            // column parity: x = 0 goes to player 1 and x = 1 to player 2.
            if (coords[1]==ROWS/2) who = ((coords[0]&1)==0) ? 1 : 2;
            // who^3 turns 1 into 2 and 2 into 1, so each mirrored cell gets the other player.
            board[who].set(cell);  board[who^3].set(SIZE-1-cell); 
        }
        last = -1;
    }
    @Override public String name() {return super.defaultName();}
    @Override public String getInitialStateDescription() {return super.getInitialStateDescription();}
    
    @Override public final List<ActionInstance> generateActions() 
    {
        // Returns the list already built for this position instead of generating it again.
        if (!actions.isEmpty()) return actions;
        if (last != -1) 
        {
            // In a chain only the piece at last may move. Each direction must have a link, differ
            // from lastDirn and lead to a cell not yet visited in this chain.
            for (int d=0, next; d<topology.numDirections(); d++) if (topology.adjacencies()[last][d]>=0 && d != lastDirn && (!visited.get(next=topology.adjacencies()[last][d])))
            {
                // Shifting the empty cells against d marks each cell whose neighbour in direction
                // d is empty.
                IBitBoard2D empties = board[1].deepCopy(); empties.or(board[2]); empties.flip(context); shift(empties, topology.opp(d));
                // The enemy board shifted twice against d marks cells whose second cell along d
                // holds an enemy. Anded with empties and the mover's pieces, this gives approach
                // captures.
                IBitBoard2D fwd = board[mover^3].deepCopy(); shift(fwd, topology.opp(d)); shift(fwd, topology.opp(d));
                fwd.and(empties); fwd.and(board[mover]); 
                if (fwd.get(last)) actions.add(new ForwardCapture(last, d)); 
                // The enemy board shifted along d marks cells with an enemy directly behind them,
                // opposite d, so bwd gives withdrawal captures.
                IBitBoard2D bwd = board[mover^3].deepCopy(); shift(bwd, d); bwd.and(empties); bwd.and(board[mover]); 
                if (bwd.get(last)) actions.add(new BackwardCapture(last, d)); 
            }
            // The pass is always offered unless compulsoryContinuations is set and a capture
            // exists. When no capture is left, the pass is the only way to end the chain.
            if (!compulsoryContinuations || actions.isEmpty()) actions.add(new ForcedPass()); return actions;
        }
        for (int d=0, cell; d<topology.numDirections(); d++)
        {
            IBitBoard2D empties = board[1].deepCopy(); empties.or(board[2]); empties.flip(context); shift(empties, topology.opp(d));
            IBitBoard2D fwd = board[mover^3].deepCopy(); shift(fwd, topology.opp(d)); shift(fwd, topology.opp(d));
            fwd.and(empties); fwd.and(board[mover]); 
            // Bitboard shifts run over the full rectangular grid, so the adjacency check drops
            // moves along diagonals that FanTopology removed.
            for (cell=fwd.nextSetBit(  0); cell>=0; cell=fwd.nextSetBit(cell+1)) if (topology.adjacencies()[cell][d]>=0) actions.add(new ForwardCapture(cell, d)); 
            IBitBoard2D bwd = board[mover^3].deepCopy(); shift(bwd, d); bwd.and(empties); bwd.and(board[mover]); 
            for (cell=bwd.nextSetBit(  0); cell>=0; cell=bwd.nextSetBit(cell+1)) if (topology.adjacencies()[cell][d]>=0) actions.add(new BackwardCapture(cell, d)); 
        }
        // If any capture exists, captures are the only legal moves.
        if (!actions.isEmpty()) return actions;

        for (int d=0, cell; d<topology.numDirections(); d++)
        {
            IBitBoard2D empties = board[1].deepCopy(); empties.or(board[2]); empties.flip(context); shift(empties, topology.opp(d));
            IBitBoard2D moves = board[mover].deepCopy(); moves.and(empties); 
            // Each of the mover's pieces with an empty neighbour in direction d may step there.
            for (cell=moves.nextSetBit(  0); cell>=0; cell=moves.nextSetBit(cell+1)) if (topology.adjacencies()[cell][d]>=0) actions.add(new Translate(cell, topology.adjacencies()[cell][d]));
        }
        // A player with no capture and no step must pass.
        if (actions.isEmpty()) actions.add(new ForcedPass()); return actions;
    }
    /**
     * Maps direction indices 0 to 7, clockwise from north-west, to compass shifts. This order must
     * match the topology's direction numbering. Any other value leaves bb unchanged.
     */
    private void shift(final IBitBoard2D bb, final int dirn)
    {
        switch (dirn)
        {
            case 0: bb.shiftNorthWest(context); break;
            case 1: bb.shiftNorth(context); break;
            case 2: bb.shiftNorthEast(context); break;
            case 3: bb.shiftEast(context); break;
            case 4: bb.shiftSouthEast(context); break;
            case 5: bb.shiftSouth(context); break;
            case 6: bb.shiftSouthWest(context); break;
            case 7: bb.shiftWest(context); break;
        }
    }
    
    @Override public final void applyAction(final ActionInstance ai)
    {
        // Takes the previous chain marker out of the hash first. If this action opens no new
        // chain, last stays -1 and the turn passes at the end.
        if (last>=0) {hash ^= hashes[0][last]; last = -1;}

        final int from = ai.fromCell(this), to = ai.toCell(this);
        // A ForcedPass matches no case, so it changes no pieces and only closes the chain and
        // passes the turn.
        switch (ai.idx())
        {
            case Translate.IDX: {remove(mover, from); set(to); lastCaps = null; break;}
            
            // lastCaps is copied before any removal, so the andNot afterwards leaves exactly the
            // cells this capture took.
            case BackwardCapture.IDX: {visited.set(from); lastCaps = board[mover^3].deepCopy();
                remove( mover, from); set(to);
                final int dirn = ((BackwardCapture)ai).dirn, opp = topology.opp(dirn);
                // Walks outward from the start cell, opposite dirn, removing enemies until the
                // first empty cell or own piece.
                for (final int cell : topology.radials()[from][opp]) 
                    if (board[mover^3].get(cell)) remove(mover^3, cell); else break;
                // Taking the last enemy piece wins, and a set winner also stops canContinue from
                // opening a chain.
                if (board[mover^3].cardinality() == 0) {winner = mover;}
                checkContinuations(to, dirn); lastCaps.andNot(board[mover^3]); break;}
            
            case ForwardCapture.IDX: {visited.set(from); lastCaps = board[mover^3].deepCopy();
                remove( mover, from); set(to);
                // Starts at index 1 to skip the ray's first cell, to, which the mover now
                // occupies. It then removes enemies until the first gap or own piece.
                final int dirn = ((ForwardCapture)ai).dirn, ray[] = topology.radials()[from][dirn];
                for (int ridx = 1; ridx<ray.length; ridx++) 
                    if (board[mover^3].get(ray[ridx])) remove(mover^3, ray[ridx]); else break;
                if (board[mover^3].cardinality() == 0) {winner = mover;}
                checkContinuations(to, dirn); lastCaps.andNot(board[mover^3]);  break;}
        }
        // Runs only when no chain was opened. It swaps the side-to-move term in the hash, advances
        // the player and resets visited for the next player's chain.
        if (last<0) {hash ^= phashes[mover]; advancePlayer(); hash ^= phashes[mover]; visited.clear();}
    }
    /**
     * Opens a chain at to. It marks to in the hash with row 0 of hashes, records it as visited and
     * keeps dirn, so the next capture must change direction.
     */
    private void checkContinuations(final int to, final int dirn){if (canContinue()) {last = to; hash ^= hashes[0][last]; visited.set(last); lastDirn = dirn;}}
    private boolean canContinue()
    {
        // Never continues once the game is won, or while histCount is zero or less.
        if (histCount<=0 || winner!=0) return false;
        return true;
    }
    /**
     * set always places a piece for mover. Both helpers xor the matching hash term, so hash
     * follows the board contents.
     */
    private void set(final int cell) {hash ^= hashes[mover][cell]; board[mover].set(cell);}
    private void remove(final int who, final int cell) {hash ^= hashes[who][cell]; board[who].clear(cell);}
    @Override public final List<Skin> skins() {final List<Skin> skins = super.skins(); skins.add(new GoStoneSkin()); return skins;}
    @Override public final String stateDescription() {return super.stateDescription();}
    @Override public final List<DrawableItem> drawables(final Object resolver) 
    {
        final List<DrawableItem> drawables = super.drawables(resolver); final Drawer drawer = (Drawer)resolver;
        for (int who=1, cell; who<=numPlayers; who++) for (cell=board[who].nextSetBit(0); cell>=0; cell=board[who].nextSetBit(cell+1)) drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
        // Each cell captured by the latest capture gets a dark red x over it.
        if (lastCaps != null) for (int cell=lastCaps.nextSetBit(0); cell>=0; cell=lastCaps.nextSetBit(cell+1)) drawText(drawables, drawer, "x", "x", cell, Colours.DARK_RED.getColour());
        return drawables;
    }
    private static void drawText(final List<DrawableItem> result, final Drawer drawer, final String key, final String text, final int cell, final Color colour)
    {
        // The text image is built and registered once per key, then reused. The negative half-size
        // offsets centre it on the cell.
        if (!drawer.containsKey(key)) {final BufferedImage bi = FontUtilities.createTextImage(text, 1.0, colour, drawer.cellSize(), drawer.cellSize());
            drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16, bi));}
        result.add(new DrawableItem(cell, key));
    }
    @Override public int[] getOwnedPieceCounts() {
        // The pieces are bitboards, so each player's count is the bits set on its board
        int[] counts = new int[numPlayers+1];
        for (int who = 1; who <= numPlayers; who++) counts[who] = board[who].cardinality();
        return counts;
    }
    
    @Override public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
    {
        // The hashes rows are used with index 1 and 2 for pieces and index 0 for the chain marker.
        // phashes is indexed by player for the side to move.
        final Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim); 
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
    }
    @Override public void nullMove() {defaultNullMove();}
}
