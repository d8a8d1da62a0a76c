/*
 * Runs a two-player capture game in which creatures carry legs and pincers. Each turn is a move
 * phase, stepping up to legs cells or passing, followed by a grow phase: add a leg, a pincer or a
 * new creature next to an own one. State is the packed board array, the per-player creature table,
 * reserve counts and capture counts, all kept in step with an incremental Zobrist hash.
 * applyAction changes these, then advancePlayer switches phase and, after a grow, switches player.
 * Five captures, or wiping out the opponent, wins.
 */
package game.nestor.adaptoid;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;
import game.BottomFirstGameDrawer;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class AdaptoidGame extends BaseGame implements MinimaxGame {
    /**
     * This is the number of creature slots per player; slot indices 0 to 11 fit in the low four
     * bits of a board value.
     */
    private static final int PIECES_PER_SIDE = 12;
    /**
     * A capture count reaching this value ends the game in the captor's favour.
     */
    private static final int WIN_SCORE = 5;
    /**
     * A dead cell holds -1, an empty cell 0, and an occupied cell a nonzero packed code; -1>>4 is
     * -1, so dead cells never match an owner test.
     */
    private int[] board;
    /**
     * Indexed by player, this holds the creatures still available to place; each player starts at
     * 11 because one is already on the board.
     */
    private int[] off;
    /**
     * Indexed by player, this holds how many enemy creatures that player has captured.
     */
    private int[] winCounts;
    /**
     * Indexed by [owner][slot], a null entry is an empty slot; the slot number is what the board
     * value encodes.
     */
    private Creature[][] creatures;
    /**
     * When true, the mover steps a creature; when false, the mover grows.
     */
    private boolean isMovePhase;

    // Zobrist hashes
    private long[][] offHashes;
    /**
     * Indexed by [player][capture count], this is XORed out and in whenever a capture count
     * changes.
     */
    private long[][] countHashes;

    /**
     * Weights used by calcHeuristics, each looked up per player, history count and scores.
     */
    private Invariants inv;

    public AdaptoidGame()
    {
    }

    // board value = owner<<4 | creatureIndex
    class Creature
    {
        /**
         * The owner is 1 or 2, so owner^3 gives the opponent.
         */
        final int owner;
        int cell;
        /**
         * Number of cells a move may cover; each leg adds one breadth-first step.
         */
        int legs;
        /**
         * Pincers decide captures: an attacker may only land on a victim with no more pincers than
         * itself.
         */
        int pincers;

        Creature( int owner, int cell )
        {
            this.owner = owner;
            this.cell = cell;
        }

        Creature( Creature that )
        {
            this.owner = that.owner;
            this.cell = that.cell;
            this.legs = that.legs;
            this.pincers = that.pincers;
        }

        /**
         * Packs owner, legs and pincers into one Zobrist row, each of legs and pincers in 0..6;
         * for example owner 2, 1 leg, 3 pincers gives 98+7+3 = 108.
         */
        public int hashIdx()
        {
            return owner*7*7 + legs*7 + pincers;
        }
    }

    /**
     * Board, reserve and score arrays and every creature are copied, so moves on the copy leave
     * this game untouched. The weight object and hash tables are shared by reference.
     */
    public AdaptoidGame(AdaptoidGame that)
    {
        super(that);
        board = that.board.clone();
        off = that.off.clone();
        winCounts = that.winCounts.clone();
        inv = that.inv;
        this.isMovePhase = that.isMovePhase;
        creatures = new Creature[1+numPlayers][PIECES_PER_SIDE];
        for( int p=1; p <= 2; p++)
            for( int i=0; i < PIECES_PER_SIDE; i++)
                creatures[p][i] = that.creatures[p][i] == null? null : new Creature(that.creatures[p][i]);
        offHashes = that.offHashes;
        countHashes = that.countHashes;
    }

    @Override
    public AdaptoidGame deepCopy()
    {
        return new AdaptoidGame(this);
    }

    @Override
    public void init( Object resolver, Object json) throws FactoryException
    {
        super.init( resolver, json );
        board = new int[topology.cellCount()];
        for( int cell=0; cell < board.length; cell++)
            if( topology.deadCells()[cell])
                board[cell] = -1;
        // Player index 0 is unused.
        off = new int[]{0,PIECES_PER_SIDE-1,PIECES_PER_SIDE-1};
        winCounts = new int[numPlayers+1];
        creatures = new Creature[1+numPlayers][PIECES_PER_SIDE];
        creatures[1][0] = new Creature(1, topology.descriptionToCell( "b4").cellId );
        creatures[2][0] = new Creature(2, topology.descriptionToCell( "f4").cellId );

        // Both starting creatures sit in slot 0, so their codes are just owner<<4: 16 and 32, both
        // nonzero.
        board[creatures[1][0].cell] = 1<<4;
        board[creatures[2][0].cell] = 2<<4;
        inv = new Invariants(json);
        isMovePhase = false;
    }

    /**
     * The list is cached; it is reused until something clears actions, as nullMove does.
     */
    @Override
    public List<ActionInstance> generateActions()
    {
        if (actions.size() > 0)
            return actions;
        int[] stack = new int[board.length];
        if( isMovePhase )
        {
            for( int c=0; c < PIECES_PER_SIDE; c++ )
            {
                // For each creature, a breadth-first search runs one layer per leg.
                // stack[bot..lastTop) is the current layer and new cells are pushed above it.
                Creature fred = creatures[mover][c];
                if( fred == null )
                    continue;
                boolean[] reachable = new boolean[board.length];
                int top=0, bot=0;
                reachable[fred.cell] = true;
                stack[top++] = fred.cell;
                // fill reachable[] with cells reached by this creature
                for( int l=0; l < fred.legs; l++)
                {
                    for(int lastTop=top; bot < lastTop; bot++)
                    {
                        int cell = stack[bot];
                        // A cell holding an enemy is an end-point only; the search never passes
                        // through it.
                        if( board[cell]>>4 == (mover^3))
                            continue;
                        for( int ncell: topology.neighbours()[cell])
                            if( !reachable[ncell])
                            {
                                // Friendly cells can neither be entered nor crossed.
                                if( board[ncell]>>4 == mover )
                                    continue;
                                stack[top++] = ncell;
                                reachable[ncell] = true;
                            }
                    }
                }
                // check these end-points against enemy pincers
                for( int pos=1; pos < top; pos++)
                {
                    int cell = stack[pos];
                    Creature victim = creatureForCell(cell);
                    // A move is offered onto an empty cell, or onto an enemy when this creature
                    // has at least one pincer and at least as many as the victim; equal pincers
                    // lead to both dying in applyAction.
                    if( victim == null || fred.pincers > 0 && victim.pincers <= fred.pincers)
                        actions.add(new Translate(fred.cell,cell));
                }
            }
            // Passing is always offered in the move phase and leads to the grow phase.
            actions.add( new VoluntaryPass());
        }
        else
        {
            // grow phase
            boolean[] reachable = new boolean[board.length];
            int top=0;
            for( int c=0; c < PIECES_PER_SIDE; c++ )
            {
                Creature joe = creatures[mover][c];
                if( joe == null )
                    continue;
                // Growth is capped: legs plus pincers may reach at most 6, which keeps hashIdx
                // within its 7-by-7 block.
                if( joe.legs + joe.pincers < 6)
                {
                    actions.add(new AddLeg(joe.cell));
                    actions.add(new AddPincer(joe.cell));
                }
                // New creatures can only be placed while the reserve is non-empty, on empty cells
                // next to any own creature. reachable makes sure a cell shared by two creatures is
                // offered once.
                if( off[mover] > 0 )
                    for( int ncell: topology.neighbours()[joe.cell])
                        if( board[ncell] == 0 && !reachable[ncell])
                        {
                            stack[top++] = ncell;
                            reachable[ncell] = true;
                        }
            }
            for( int pos=0; pos < top; pos++)
                actions.add(new Add(stack[pos]));
        }
        return actions;
    }

    // cell must be living
    Creature creatureForCell( int cell )
    {
        if( board[cell] == 0 )
            return null;
        int owner = board[cell]>>4;
        int idx = board[cell]&0xF;
        return creatures[owner][idx];
    }

    @Override
    public void applyAction(ActionInstance ai )
    {
        if( ai.isPass())
            advancePlayer();
        else if( ai instanceof Translate )
        {
            int from = ((Translate)ai).getFrom();
            int to = ((Translate)ai).getTo();
            Creature me = creatureForCell( from );
            // The defender is always captured. On a pincer tie the attacker is also removed, which
            // empties board[from] and skips the move step below.
            if( board[to] != 0 )        // capture either/or
            {
                Creature them = creatureForCell(to);
                capture(to);
                if( them.pincers == me.pincers )
                    capture(from);
            }
            if( board[from] != 0 )      // move
            {
                board[to] = board[from];
                // The hash index is computed from the unchanged creature, so the same Zobrist
                // entry is toggled at the new cell and then at the old one.
                hash ^= hashes[me.hashIdx()][to];
                me.cell = to;
                board[from] = 0;
                hash ^= hashes[me.hashIdx()][from];
            }
            advancePlayer();
        }
        else if( ai instanceof AddLeg )
        {
            int cell = ((AddLeg)ai).cell();
            Creature kit = creatureForCell( cell );
            // The creature's hash entry is XORed out before the change and in after it, since
            // hashIdx depends on legs.
            hash ^= hashes[kit.hashIdx()][cell];
            kit.legs++;
            hash ^= hashes[kit.hashIdx()][cell];
            // Grow actions run cleanup, which may starve opposing creatures; a move does not.
            cleanup();
            advancePlayer();
        }
        else if( ai instanceof AddPincer )
        {
            int cell = ((AddPincer)ai).cell();
            Creature kim = creatureForCell( cell );
            hash ^= hashes[kim.hashIdx()][cell];
            kim.pincers++;
            hash ^= hashes[kim.hashIdx()][cell];
            cleanup();
            advancePlayer();
        }
        else // repro
        {
            int cell = ((Add)ai).cell();
            Creature babe = new Creature(mover,cell);
            hash ^= hashes[babe.hashIdx()][cell];
            int i=0;
            // The new creature takes the lowest free slot. A free slot is expected to exist
            // because off[mover] > 0 was checked when this action was generated.
            while( creatures[mover][i] != null )
                i++;
            creatures[mover][i] = babe;
            board[cell] = mover<<4|i;
            // The reserve hash is toggled out at the old count and in at the new one.
            hash ^= offHashes[mover][off[mover]];
            off[mover]--;
            hash ^= offHashes[mover][off[mover]];
            cleanup();
            advancePlayer();
        }
    }

    /**
     * A creature of the side not moving needs at least legs + pincers empty neighbours. All
     * victims are queued first, so a capture does not free space that changes another creature's
     * count in the same pass.
     */
    private void cleanup()
    {
        // mark the opponent's pieces which are unsupported, then capture them
        int[] captureQueue = new int[PIECES_PER_SIDE];
        int ct = 0;
        for( Creature verm: creatures[mover^3])
        {
            if( verm == null )
                continue;
            int liberties = 0;
            for( int k: topology.neighbours()[verm.cell])
                if( board[k] == 0 )
                    liberties++;
            if( liberties < verm.legs + verm.pincers)
                captureQueue[ct++] = verm.cell;
        }
        for( int i=0; i < ct; i++ )
            capture(captureQueue[i]);
    }

    /**
     * The captured creature returns to its owner's reserve and adds one to the opponent's capture
     * count. The slot and board cell are cleared, and each counter's hash is toggled around its
     * change.
     */
    void capture( int cell )
    {
        Creature herb = creatureForCell(cell);
        creatures[board[cell]>>4][board[cell]&0xF] = null;
        hash ^= hashes[herb.hashIdx()][cell];
        board[cell] = 0;
        hash ^= offHashes[herb.owner][off[herb.owner]];
        off[herb.owner]++;
        hash ^= offHashes[herb.owner][off[herb.owner]];
        int captor = herb.owner^3;
        hash ^= countHashes[captor][winCounts[captor]];
        winCounts[captor]++;
        hash ^= countHashes[captor][winCounts[captor]];
        if( winCounts[captor] >= WIN_SCORE )
            winner = captor;
    }
    @Override
    public void advancePlayer()
    {
        // The opponent is checked first: a side left with no creatures loses even when both sides
        // are empty.
        int count=0;
        for( Creature jane: creatures[mover^3])
            if( jane != null )
                count++;
        if( count == 0 )
            winner = mover;
        if( winner == 0 )
        {
            // creature of side moved by
            count = 0;
            for( Creature jane: creatures[mover])
                if( jane != null )
                    count++;
            if( count == 0 )
                winner = mover^3;
        }
        // After a move phase the same player goes on to grow. After a grow phase the turn passes
        // to the next player, who starts with a move. phashes[0] marks the phase in the hash.
        if( isMovePhase )
        {
            isMovePhase = false;
            hash ^= phashes[0];
        }
        else
        {
            hash ^= phashes[mover];
            lastPlayer = mover;
            // With two players this alternates 1 and 2.
            mover = mover == numPlayers ? 1 : mover+1;
            hash ^= phashes[mover];
            isMovePhase = true;
            hash ^= phashes[0];
        }
    }

    @Override
    public String stateDescription()
    {
        if( winner != 0 )
            return super.stateDescription();
        return getPlayerName(1) + " off: " + off[1] + ", score=" + winCounts[1] +
                "\n" + getPlayerName(2) + " off: " + off[2] + ", score=" + winCounts[2] +
                "\n" + getPlayerName(mover) + " to " + (isMovePhase ? "move" : "grow");
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add( new AdaptoidImageSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables( Object resolver )
    {
        List<DrawableItem> result = super.drawables(resolver);
        Drawer drawer = (Drawer)resolver;
        // write out captures, off

        drawText( result, drawer, "  OFF   ", topology.cellCount(), Colours.BLACK.getColour() );
        drawText( result, drawer, "CAPTURES", topology.cellCount()+4, Colours.BLACK.getColour() );
        result.add(new DrawableItem(topology.cellCount()+2, AdaptoidImageSkin.key(1,0,0) ) );
        drawText( result, drawer, "" + off[1], topology.cellCount()+2, Colours.GOLD.getColour() );
        result.add(new DrawableItem(topology.cellCount()+3, AdaptoidImageSkin.key(2,0,0) ) );
        drawText( result, drawer, "" + off[2], topology.cellCount()+3, Colours.GOLD.getColour() );
        for( int p=1; p <= 2; p++)
            for( int w=0; w < Math.min(WIN_SCORE,winCounts[p]); w++)
            {
                // Player 1's capture markers use offsets 6, 8, ... and player 2's 7, 9, ...; each
                // shows an opponent icon crossed with X, so with at most five markers the last
                // offsets are 14 and 15.
                int cell = topology.cellCount()+5 + p + 2*w;
                result.add(new DrawableItem(cell, AdaptoidImageSkin.key(p^3,0,0) ) );
                drawText( result, drawer, "X", cell, Colours.RED.getColour() );
            }
        for( int p=1; p <= 2; p++)
            for( Creature cedric: creatures[p])
                if( cedric != null )
                    result.add(new DrawableItem(cedric.cell, AdaptoidImageSkin.key(p,cedric.legs,cedric.pincers) ) );
        return result;
    }

    /**
     * @return for each player, the number of pieces on the board that he owns:  array[player]=num
     *         player indices are One-based.  Array index zero is unused.
     */
    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] count = new int[1+numPlayers];
        for( int who=1; who <= 2; who++)
            for( Creature cthulhu : creatures[who])
                if( cthulhu != null )
                    count[who]++;
        return count;
    }

    /**
     * @return a drawer for the complete display (board and pieces).
     */
    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
    {
        return new BottomFirstGameDrawer(this,width,height,flags);
    }

    /**
     * Populates the arrays for Zobrist hash generation:
     * one for each value of (piece type, cell number) and each player.
     */
    @Override
    public void initHashes()
    {
        // Each player gets a 7-by-7 block of piece rows matching hashIdx, plus the unused player 0
        // block.
        initHashes((1+numPlayers)*7*7,topology.cellCount(),1+numPlayers);
    }
    @Override
    public void initHashes( int pieceDim, int boardDim, int playerDim )
    {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
        phashes = HashGenerator.hashArray1D(r,playerDim);
        chashes = HashGenerator.hashArray1D(r,playerDim+2);
        offHashes = HashGenerator.hashArray2D(r,pieceDim,PIECES_PER_SIDE+1);
        // The capture-count table allows counts 0 to 18 per player.
        countHashes = HashGenerator.hashArray2D(r,playerDim,19);
    }

    @Override
    public int[] calcHeuristics()
    {
        int[] scores = new int[1+numPlayers];
        int[] stack = new int[board.length];
        for( int who=1; who <= 2; who++)
        {
            // A player's score sums captures, each creature's shape, liberty and safety terms, and
            // the reach, breeding and attack counts gathered below.
            scores[who] += winCounts[who] * inv.captureWt(who,histCount,winCounts);
            boolean[] totReachable = new boolean[board.length];
            int attackCount = 0;
            int reachCount = 0;
            for( Creature c: creatures[who])
            {
                if( c == null )
                    continue;
                scores[who] += inv.shapeWt(who, histCount, winCounts, c.legs, c.pincers);
                // Edge cells have fewer than six neighbours, so the shortfall is charged as a
                // location penalty.
                scores[who] -= inv.locationWt(who, histCount, winCounts)*(6-topology.neighbours()[c.cell].length);
                int liberties = 0;
                for( int k: topology.neighbours()[c.cell])
                    if( board[k] == 0 )
                        liberties++;
                // The reach search runs only when reach is weighted. Otherwise reachCount,
                // attackCount and breedCount all stay zero, since totReachable is never set.
                if( inv.reachableEmptySpacesWt(who,histCount,winCounts) > 0 )
                {
                    int top=0, bot=0;
                    boolean[] reachable = new boolean[board.length];
                    reachable[c.cell] = true;
                    if( !totReachable[c.cell] )
                    {
                        totReachable[c.cell] = true;
                        reachCount++;
                    }
                    stack[top++] = c.cell;

                    for( int l=0; l < c.legs; l++)
                    {
                        for(int lastTop=top; bot < lastTop; bot++)
                        {
                            int cell = stack[bot];
                            // An enemy cell is not expanded. When this creature outnumbers its
                            // pincers it counts once as an attack for each creature whose search
                            // reaches it.
                            if( board[cell]>>4 == (who^3))
                            {
                                Creature enid = creatureForCell(cell);
                                if( c.pincers > enid.pincers )
                                    attackCount++;
                            }
                            else
                                for( int ncell: topology.neighbours()[cell])
                                    if (!reachable[ncell])
                                    {
                                        if (board[ncell] >> 4 == who)  // friendly
                                            continue;
                                        stack[top++] = ncell;
                                        reachable[ncell] = true;
                                        if (!totReachable[ncell]) {
                                            totReachable[ncell] = true;
                                            reachCount++;
                                        }
                                    }
                        }
                    }
                }
                scores[who] += liberties * inv.absLibertyWt(who, histCount, winCounts);
                // Spare liberties are those beyond legs + pincers, the margin cleanup uses. More
                // than two spare earns an extra safety bonus.
                scores[who] += (liberties-c.legs-c.pincers)*inv.spareLibertyWt(who,histCount,winCounts);
                if( liberties-c.legs-c.pincers > 2 )
                    scores[who] += inv.safetyWt(who, histCount, winCounts);
            }
            // count breedable empty slots
            int breedCount = 0;
            boolean[] breedable = new boolean[board.length];
            // The empty neighbours of every cell any creature reached count once each as places
            // where a new creature could later appear.
            for( int cell=0; cell < board.length; cell++)
                if( totReachable[cell] )
                    for( int ncell: topology.neighbours()[cell])
                        if( board[ncell]== 0 && !breedable[ncell])
                        {
                            breedCount++;
                            breedable[ncell] = true;
                        }
            scores[who] += breedCount * inv.breedableEmptySpacesWt(who,histCount,winCounts);
            scores[who] += reachCount * inv.reachableEmptySpacesWt(who,histCount,winCounts);
            scores[who] += attackCount * inv.attackWt(who,histCount,winCounts);
        }
        return scores;
    }
    @Override
    public void nullMove()
    {
        // Passing runs cleanup and the phase or player change like a grow would, then advances
        // history and clears the cached actions so they are regenerated.
        cleanup();
        advancePlayer();
        histCount++;
        actions.clear();
        actionHashes = null;
    }
    @Override
    public boolean isStable() {
        return true;
    }

    @Override
    public boolean isHeuristic() {
        return true;
    }

    // randomised order; some action types are moved to the back, others to the front when they target an occupied cell
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
    {
        // Starting from a random shuffle, placements and passes are swapped to the back, and moves
        // or leg additions aimed at an occupied cell are swapped to the front. Other actions,
        // including pincer additions, keep their shuffled places.
        int n = numActions();
        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), n);
        int lastgood = 0;
        int lastbad = order.length;
        for( int oidx=0; oidx < lastbad; oidx++)
        {
            ActionInstance ai = actions.get(order[oidx]);
            switch (ai.idx()) {
                case Add.IDX:
                case VoluntaryPass.IDX: {
                    --lastbad;
                    int temp = order[lastbad];   // swap with lastbad
                    order[lastbad] = order[oidx];
                    order[oidx] = temp;
                    // The swapped-in entry has not been examined yet, so the same index is checked
                    // again; lastbad shrinks each time, so the loop still ends.
                    --oidx;
                    break;
                }
                case Translate.IDX:
                case AddLeg.IDX:
                {
                    int cell = ai.toCell(this);
                    if( board[cell] != 0 )
                    {
                        if( lastgood < oidx )
                        {
                            int temp = order[lastgood];   // swap with lastgood
                            order[lastgood] = order[oidx];
                            order[oidx] = temp;
                            ++lastgood;
                        }
                    }
                    break;
                }
            }
        }
        return order;
    }
}
