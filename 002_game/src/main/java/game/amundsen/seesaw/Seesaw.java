/*
 * Runs a two-player hex game in which pieces have heights, and on each turn a player captures,
 * slides a piece, or places a new piece beside their own zone. generateActions builds the legal
 * list from board, pzones and heights. applyAction changes those through addPiece, pickUp and
 * putDown, which keep board[0] as the empty cells and XOR every change into hash. A capture that
 * leaves reach unused keeps the same mover and records the piece in lastTo and stepsRemaining, so
 * the next generateActions offers only that piece's continuations. advp ends every non-pass turn:
 * it grows the piece that moved, checks for a win and hands over the move.
 */
package game.amundsen.seesaw;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Seesaw extends BaseGame
{
    // ------------------------------------------------------------
    // Variables/Constants
    // ------------------------------------------------------------
    // largest piece height covered by the height hashes
    private static final int   MAX_HEIGHT = 100;

    private Context2D          context;

    /**
     * board[0] holds the empty live cells and board[1], board[2] each player's pieces; the sets
     * stay disjoint because every change goes through addPiece, pickUp or putDown.
     */
    private IBitBoard2D[]      board;
    /**
     * pzones[who] gathers the cells where that player has placed a piece; moves and captures never
     * clear it, so a zone only grows.
     */
    private IBitBoard2D[]      pzones;

    private int[]              heights;  // height of pieces on each cell

    /**
     * Shortest step counts between live cells over all neighbours, ignoring pieces, filled once by
     * init; a capture subtracts this from the piece's reach.
     */
    private int[][]            distances;

    // cell of a piece that is part-way through a capture sequence, or -1
    private int                lastTo;
    /**
     * Reach left to the piece at lastTo; while lastTo >= 0 it is above zero, since it is only set
     * to a positive remainder.
     */
    private int                stepsRemaining;

    /**
     * Random keys XORed into hash: pzhashes per player and zone cell, hhashes per height and cell,
     * with column cellCount() keyed by stepsRemaining.
     */
    private long[][]           pzhashes;
    private long[][]           hhashes;

    // ------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------
    public Seesaw()
    {
    }

    @Override
    public final Seesaw deepCopy()
    {
        return new Seesaw(this);
    }

    public Seesaw(Seesaw that)
    {
        super(that);

        this.context = that.context;  // immutable

        this.board = new IBitBoard2D[that.board.length];
        this.pzones = new IBitBoard2D[that.board.length];

        this.heights = that.heights.clone();

        for (int who = 0; who < board.length; who++)
        {
            // Index 0, the empty-cell board, is copied as well, so a copy can be played without
            // touching the original.
            this.board[who] = that.board[who].deepCopy();

            // piece zones are only copied for the players
            if (who > 0)
                this.pzones[who] = that.pzones[who].deepCopy();
        }

        this.lastTo = that.lastTo;
        this.stepsRemaining = that.stepsRemaining;

        // immutables
        this.pzhashes = that.pzhashes;
        this.hhashes = that.hhashes;
        this.distances = that.distances;
    }

    // ------------------------------------------------------------
    // Initialisation
    // ------------------------------------------------------------
    @Override
    public final void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);

        // -1 means no capture sequence is pending.
        lastTo = -1;

        context = new Context2D(topology.dimensions());
        // Index 0 is the empty-cell board, hence numPlayers + 1 entries.
        this.board = new IBitBoard2D[numPlayers + 1];
        this.pzones = new IBitBoard2D[numPlayers + 1];

        for (int who = 0; who < board.length; who++)
        {
            this.board[who] = context.createBitBoard2D();
            this.pzones[who] = context.createBitBoard2D();
        }

        for (int cell : topology.liveCells())
        {
            board[0].set(cell);
        }

        this.heights = new int[topology.cellCount()];

        // Reused as a breadth-first queue for each source: pos reads while top appends, so each
        // cell is queued once per source and is reached first by a shortest route.
        int[] stack = new int[topology.cellCount()];

        // store the distance between each pair of cells
        this.distances = new int[topology.cellCount()][topology.cellCount()];
        for (int cell : topology.liveCells())
        {
            IBitBoard2D visited = context.createBitBoard2D();

            int top = 0;
            stack[top++] = cell;

            distances[cell][cell] = 0;

            visited.set(cell);
            for (int pos = 0; pos < top; pos++)
            {
                int from = stack[pos];

                for (int to : topology.neighbours()[from])
                {
                    if (!visited.get(to))
                    {
                        distances[cell][to] = distances[cell][from] + 1;

                        stack[top++] = to;
                        visited.set(to);
                    }
                }
            }
        }

        // add starting pieces
        int centre = topology.cellCount() / 2;

        // The starting cells are the last entries of radials 5 and 2 of cell cellCount()/2; in the
        // direction chart these point down-right and up-left, so the players start on opposite
        // sides.
        int s1 = topology.radials()[centre][5][topology.radials()[centre][5].length - 1];
        int s2 = topology.radials()[centre][2][topology.radials()[centre][2].length - 1];

        // Each starting piece also claims its cell as its owner's first zone cell, which seeds
        // where that player may place.
        addPiece(1, s1);
        addPiece(2, s2);
    }

    /**
     * Places a height-1 piece for who on an empty cell, claims the cell for who's zone and XORs
     * one key per change: occupancy, zone and height 1.
     */
    private void addPiece(int who, int cell)
    {
        board[who].set(cell);
        board[0].clear(cell);

        pzones[who].set(cell);
        heights[cell] = 1;

        // piece occupancy
        hash ^= hashes[who][cell];

        // piece zones
        hash ^= pzhashes[who][cell];

        // heights
        hash ^= hhashes[1][cell];
    }

    // ------------------------------------------------------------
    // Game-specific
    // ------------------------------------------------------------
    @Override
    public final List<ActionInstance> generateActions()
    {
        // The list is built once and handed back while it is non-empty.
        if (!actions.isEmpty())
            return actions;

        // if unresolved captures, then move or capture
        if (lastTo >= 0)
        {
            // captures first
            IBitBoard2D steps = findCaptures(lastTo, stepsRemaining);
            // Continuation captures may only travel stepsRemaining, not the piece's full height.
            for (int to = steps.nextSetBit(0); to >= 0; to = steps.nextSetBit(to + 1))
            {
                actions.add(new CaptureMove(lastTo, to));
            }

            // if captures available then must go for them !!
            if (!actions.isEmpty())
                return actions;

            // else moves
            int[] dirns = odd(heights[lastTo]) ? (mover == 1) ? UP : DOWN : (mover == 1) ? DOWN : UP;

            // An odd piece of player 1 or an even piece of player 2 moves UP, any other moves
            // DOWN; e.g. player 1 at height 2 moves DOWN. Slides are limited to the remaining
            // reach.
            IBitBoard2D slides = context.createBitBoard2D();
            findSteps(slides, lastTo, dirns, stepsRemaining);

            for (int to = slides.nextSetBit(0); to >= 0; to = slides.nextSetBit(to + 1))
            {
                actions.add(new Translate(lastTo, to));
            }

            // When no capture continues the mover may stop; applyAction then ends the turn in
            // place via advp(lastTo).
            actions.add(new VoluntaryPass());
        }
        else
        {
            // captures first
            for (int cell = board[mover].nextSetBit(0); cell >= 0; cell = board[mover].nextSetBit(cell + 1))
            {
                // On a fresh turn a piece may reach as far as its height.
                IBitBoard2D steps = findCaptures(cell, heights[cell]);

                for (int to = steps.nextSetBit(0); to >= 0; to = steps.nextSetBit(to + 1))
                {
                    actions.add(new CaptureMove(cell, to));
                }
            }

            // if captures available then must go for them !!
            if (!actions.isEmpty())
                return actions;

            // else moves
            for (int cell = board[mover].nextSetBit(0); cell >= 0; cell = board[mover].nextSetBit(cell + 1))
            {
                int[] dirns = odd(heights[cell]) ? (mover == 1) ? UP : DOWN : (mover == 1) ? DOWN : UP;

                IBitBoard2D steps = context.createBitBoard2D();
                findSteps(steps, cell, dirns, heights[cell]);

                for (int to = steps.nextSetBit(0); to >= 0; to = steps.nextSetBit(to + 1))
                {
                    actions.add(new Translate(cell, to));
                }
            }

            // placements
            IBitBoard2D pz = pzones[mover].allHexAdjacentExclusive(context);
            // New pieces go on empty cells touching the mover's zone that the opponent has not
            // claimed; mover ^ 3 is the other player, as 1 ^ 3 = 2 and 2 ^ 3 = 1.
            pz.and(board[0]);
            pz.andNot(pzones[mover ^ 3]);

            for (int cell = pz.nextSetBit(0); cell >= 0; cell = pz.nextSetBit(cell + 1))
            {
                actions.add(new Add(cell));
            }

            // With no capture, move or placement the mover can only pass, and applyAction scores
            // that pass as a loss.
            if (actions.isEmpty())
                actions.add(new ForcedPass());
        }

        return actions;
    }

    // directions
    // 
    //    2   1
    //    3   0
    //    4   5
    private static final int[] UP    = { 3, 2, 1 };
    /**
     * Read from the chart, UP keeps left and the two upper directions, DOWN the two lower
     * directions and right.
     */
    private static final int[] DOWN  = { 4, 5, 0 };

    /**
     * Collects every empty cell reachable in up to remainingDistance straight or turning steps
     * using only dirns; the search grows one step at a time, so each cell is expanded from its
     * shortest route.
     */
    private void findSteps(IBitBoard2D endpoints, int current, int[] dirns, int remainingDistance)
    {
        // Each pass extends the last layer by one step in the allowed directions; occupied cells
        // block the path, and endpoints doubles as the visited set so no cell is added twice.
        IBitBoard2D frontier = context.createBitBoard2D(current);

        for (int step = 0; step < remainingDistance; step++)
        {
            IBitBoard2D next = context.createBitBoard2D();

            for (int cell = frontier.nextSetBit(0); cell >= 0; cell = frontier.nextSetBit(cell + 1))
            {
                for (int dirn : dirns)
                {
                    int to = topology.adjacencies()[cell][dirn];

                    if ((to >= 0) && board[0].get(to) && !endpoints.get(to))
                    {
                        endpoints.set(to);
                        next.set(to);
                    }
                }
            }

            frontier = next;
        }
    }

    /**
     * Each of the first remainingDistance - 1 passes widens the set to hex neighbours and keeps
     * only empty cells, so it holds cells on empty paths from from; the last widening keeps only
     * opponent pieces. At reach 1 the loop is skipped and only adjacent opponents qualify.
     */
    private final IBitBoard2D findCaptures(int from, int remainingDistance)
    {
        IBitBoard2D endpoints = context.createBitBoard2D(from);

        for (int i = 0; i < remainingDistance - 1; i++)
        {
            endpoints = endpoints.allHexAdjacentInclusive(context);
            endpoints.and(board[0]);
        }

        // final step has to be a capture
        endpoints = endpoints.allHexAdjacentInclusive(context);
        endpoints.and(board[mover ^ 3]);

        return endpoints;
    }

    private final static boolean odd(int i)
    {
        if ((i & 1) == 1)
            return true;
        return false;
    }

    @Override
    public final void applyAction(ActionInstance ai)
    {
        // check for voluntary pass
        if (ai.isPass())
        {
            // only possible during moves/captures
            if (lastTo >= 0)
            {
                // A voluntary pass ends the sequence with the piece on lastTo, which may still
                // grow there.
                advp(lastTo);
            }
            else
            {
                // With no sequence pending the pass generated is the ForcedPass, so the mover
                // loses.
                this.winner = mover ^ 3;
                hash ^= chashes[mover];
            }

            return;
        }

        int from = ai.fromCell(this);
        int to = ai.toCell(this);

        // placement
        if (from < 0)
        {
            // A placed piece has not moved, so advp(-1) skips growth.
            addPiece(mover, to);
            advp(-1);
            return;
        }

        // capture
        if (board[mover ^ 3].get(to))
        {
            // move piece from position
            int ht = pickUp(mover, from);

            // remove captured piece
            pickUp(mover ^ 3, to);

            // put piece back down
            putDown(mover, ht, to);

            // did I finish capturing?
            int distance = distances[from][to];
            // Reach left after this jump: the piece's height on a first capture, or stepsRemaining
            // mid-sequence, minus the cell distance. Example: a height-3 piece capturing two cells
            // away leaves 1, so the same player must go on; at 0 or below the turn ends.
            int remaining = (lastTo >= 0) ? stepsRemaining - distance : ht - distance;

            if (remaining > 0)
            {
                // clear previous move
                clearLast();

                // piece needs to capture more
                lastTo = to;
                // hashes[0] marks the pending cell and hhashes at column cellCount() marks the
                // remaining reach, so positions differing only by a pending sequence hash apart;
                // clearLast removes both keys.
                hash ^= hashes[0][lastTo];

                stepsRemaining = remaining;
                hash ^= hhashes[stepsRemaining][topology.cellCount()];
            }
            else
            {
                // capture finished
                advp(to);
            }

            return;
        }

        // move
        int ht = pickUp(mover, from);
        putDown(mover, ht, to);
        advp(to);
    }

    /**
     * Ends the mover's turn: clears any pending sequence, grows the piece standing on to, declares
     * a win if the opponent has no pieces left, then passes the move with phashes toggled around
     * advancePlayer.
     */
    private final void advp(int to)
    {
        clearLast();

        // grow the piece if it ends in the zone matching its height's parity
        if (to >= 0)
        {
            // The old height key is taken out and the new one put in; when the height is unchanged
            // the two XORs cancel.
            hash ^= hhashes[heights[to]][to];

            int ht = heights[to];
            // Odd pieces grow on the opponent's zone, even pieces on the mover's own; e.g. player
            // 1 at height 1 ending on a player 2 zone cell becomes 2 and from then on moves DOWN.
            if (odd(ht))
            {
                heights[to] = pzones[mover ^ 3].get(to) ? ht + 1 : ht;
            }
            else
            {
                heights[to] = pzones[mover].get(to) ? ht + 1 : ht;
            }
            
            hash ^= hhashes[heights[to]][to];
        }

        // check for win
        if (board[mover ^ 3].cardinality() == 0)
        {
            // Only the opponent's pieces are counted, after this turn's capture has already
            // removed one.
            winner = mover;
        }

        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    /**
     * Takes both pending-sequence keys out of hash before resetting, so it must run while lastTo
     * and stepsRemaining still hold the values that were hashed in.
     */
    private void clearLast()
    {
        if (lastTo >= 0)
        {
            hash ^= hashes[0][lastTo];
            lastTo = -1;

            hash ^= hhashes[stepsRemaining][topology.cellCount()];
            stepsRemaining = 0;
        }
    }

    /**
     * Together with addPiece and pickUp, keeps board[0] the complement of the player boards and
     * heights consistent with the hash.
     */
    private final void putDown(int who, int ht, int cell)
    {
        board[who].set(cell);
        board[0].clear(cell);
        hash ^= hashes[who][cell];
        heights[cell] = ht;
        hash ^= hhashes[heights[cell]][cell];
    }

    /**
     * Returns the lifted height so a move or capture can set the same piece down elsewhere; empty
     * cells are left at height 0.
     */
    private final int pickUp(int who, int cell)
    {
        int ht = heights[cell];

        hash ^= hashes[who][cell];
        hash ^= hhashes[ht][cell];

        board[who].clear(cell);
        board[0].set(cell);
        heights[cell] = 0;

        return ht;
    }

    // ------------------------------------------------------------
    // Display-related
    // ------------------------------------------------------------
    @Override
    public final List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new RoundCounterSkin());
        skins.add(new TileSkin());
        return skins;
    }

    @Override
    public final String stateDescription()
    {
        // Mid-sequence, the first generated action is a CaptureMove exactly when captures exist,
        // because captures are returned without any other action.
        if (!isTerminal() && (lastTo >= 0))
        {
            if (generateActions().get(0) instanceof CaptureMove)
            {
                return getOwnerName() + " to capture with " + topology.cellToDescription(lastTo);
            }

            return getOwnerName() + " to move " + topology.cellToDescription(lastTo) + " or pass";
        }

        return super.stateDescription();
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> drawables = super.drawables(resolver);

        // drawables are additive (pieces must be on top of tiles!!)

        // tiles first
        for (int who = 1; who <= numPlayers; who++)
        {
            for (int cell = pzones[who].nextSetBit(0); cell >= 0; cell = pzones[who].nextSetBit(cell + 1))
            {
                drawables.add(new DrawableItem(cell, TileSkin.key(who)));
            }
        }

        // pieces last
        for (int who = 1; who <= numPlayers; who++)
        {
            for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1))
            {
                // The piece key carries height as well as owner, so each height is drawn with its
                // own image.
                drawables.add(new DrawableItem(cell, RoundCounterSkin.key(heights[cell], who)));
            }
        }

        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] counts = new int[board.length];

        // Index 0 counts the empty cells.
        for (int who = 0; who < board.length; who++)
            if (board[who] != null)
                counts[who] = board[who].cardinality();

        return counts;
    }

    // ============================================================
    // Overridden Controller
    // ============================================================
    @Override
    public Controller getController(int width, int height)
    {
        return new StrictController(this, width, height);
    }

    // ============================================================
    // Hashing
    // ============================================================
    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());
        this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim + 2);
        this.pzhashes = HashGenerator.hashArray2D(r, pieceDim, boardDim + 2);
        // hhashes has MAX_HEIGHT + 1 rows, covering heights 0 to MAX_HEIGHT.
        this.hhashes = HashGenerator.hashArray2D(r, MAX_HEIGHT + 1, boardDim + 2);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    // ============================================================
    // Null move
    // ============================================================
    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
