/*
 * Runs a two-player stacking game where each cell holds a signed stack height: positive for player
 * 1, negative for player 2, with the magnitude as the height. A turn has two halves, picked by
 * histCount parity. First the player splits one of their stacks along a direction into strictly
 * increasing parts, each part landing as many cells away as it has pieces; then they add one piece
 * on an empty cell, and only that add changes the mover. Split patterns are precomputed per height
 * in init, and checkConnections floods the mover's cells after moves to find a side-to-side link.
 * Without a start section, play opens with six placements of height-six stacks.
 */
package game.misc;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import world.piece.skin.RoundCounterSkin;

/**
 * Players alternate between splitting one of their stacks along a line and adding a single piece.<br>
 * The first player to connect a pair of opposite sides of the board wins.<br>
 */
public class GlaisherGame extends BaseGame
{
    /**
     * Cell ids of each named side region, indexed by the first of its two bounding directions;
     * filled once in init and shared by copies.
     */
    int[][] CONNECTIONS;
    /**
     * A split of the stack at cell in direction d, where part i moves split[i] cells and dests[i]
     * is the cell it lands on; both arrays are kept as given.
     */
    private static final class SplitMove extends AbstractActionInstance
    {
        final int cell;
        final int d;
        final int[] split;
        final int[] dests;
        public SplitMove(long relhash, int cell, int d,int[] split,int[] dests)
        {
            super(relhash);
            this.cell = cell;
            this.d = d;
            this.split = split;
            this.dests = dests;
        }

        @Override
        public <T extends Domain> int fromCell(T resolver) {return cell;}

        @Override
        public <T extends Domain> int toCell(T resolver)
        {
            int pos = cell;
            Topology t = ((GlaisherGame)resolver).topology();
            // The last part is the largest and travels furthest, so walking split[last] steps
            // reaches the farthest landing cell; for split 1-2-3 that is three steps.
            for(int i=0;i<split[split.length-1];i++)pos = t.adjacencies()[pos][d];
            return pos;
        }

        @Override
        public <T extends Domain> String notation(T resolver)
        {
            // Produces text made of the cell description, then " split 1-2-3 " for that split,
            // then the direction name.
            final StringBuilder sb = new StringBuilder();
            final Topology t = ((GlaisherGame)resolver).topology();
            sb.append(t.cellToDescription(cell));
            sb.append(" split ");
            for(int i=0;i<split.length;i++)
            {
                if(i>0)sb.append('-');
                sb.append(split[i]);
            }
            sb.append(' ');
            sb.append(t.directionName(d));
            return sb.toString();
        }

        @Override
        public ActionDisplayType displayType() {
            return ActionDisplayType.TRANSLATE;
        }

    }

    private static final int MAX_STEP = 10;
    private static final int MAX_HEIGHT = 55;
    /**
     * SPLITS[h] lists every way to divide a height-h stack, built for heights 0 to MAX_HEIGHT.
     */
    private int[][][] SPLITS = new int[MAX_HEIGHT+1][][];
    int[] board;
    /**
     * Opening stack placements still to make; while positive, every Add puts down a height-six
     * stack and no splits are offered.
     */
    int stacks = 0;

    public GlaisherGame() {}

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);

        //init the board
        final int cellCount = topology.cellCount();
        this.board = new int[cellCount];

        //can probably optimize this somewhat ...
        for(int i=0;i<=MAX_HEIGHT;i++)SPLITS[i] = recursiveSplits(i);
        //pull out the connection regions and convert to usefull numbers
        CONNECTIONS = new int[topology.numDirections()][];
        // Region d1 is named from directions d1 and d1+1, wrapping round, so with six directions
        // index 5 uses directions 5 and 0.
        for(int d1=0;d1<CONNECTIONS.length;d1++)
        {
            int d2 = (d1+1)%CONNECTIONS.length;
            String label = topology.directionName(d1)+"-"+topology.directionName(d2)+"-side";
            CONNECTIONS[d1] = topology.namedRegions().get(label).cellIds;
        }
        processMglStartSection(json);
        //without a start position the first six moves place stacks of six
        if(!JSONUtilities.containsKey(json, "start"))stacks = 6;
    }

    @Override
    public void setPiecesForOwner(final int owner, String... posns)
    {
        for(final String cellName : posns)
        {
            final int cellId = topology.descriptionToCell(cellName).cellId;
            // Cell names that resolve to a negative id are skipped.
            if(cellId  >= 0)
            {
                this.board[cellId] = owner == 1?6:-6;
            }
        }
    }

    /**
     * Builds every strictly increasing sequence of at least two positive parts summing to height,
     * with at most MAX_STEP parts and the largest at most MAX_STEP. The first part stays below
     * half the height so a larger second part remains; for height 6 the result is 1-5, 1-2-3 and
     * 2-4, while heights 0 to 2 give none.
     */
    private int[][] recursiveSplits(int height)
    {
        final List<int[]> splits = new ArrayList<>();
        final int[] split = new int[MAX_STEP];
        for(int bite=1;bite<(height/2.0);bite++)
        {
            split[0] = bite;
            split(splits,1,split,height-bite);
        }
        return splits.toArray(new int[0][]);
    }

    /**
     * Depth-first extension of the prefix split[0..depth-1]: records the prefix plus the remainder
     * as last part when the remainder fits MAX_STEP, then tries each larger next part and recurses
     * on what is left.
     */
    private void split(List<int[]> splits,int depth,int[] split,int height)
    {
        // Parts must strictly increase, so a remainder no larger than the previous part can
        // neither finish nor continue the sequence.
        if(height <= split[depth-1])return;
        if(depth>=split.length)return;
        if(height <= MAX_STEP)
        {
            split[depth] = height;
            // Copied because split is a scratch buffer that later branches overwrite.
            splits.add(Arrays.copyOf(split, depth+1));
        }
        for(int bite=split[depth-1]+1;bite<=height;bite++)
        {
            split[depth] = bite;
            split(splits,depth+1,split,height-bite);
        }
    }

    public GlaisherGame(final GlaisherGame target)
    {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        // Split tables and regions are not changed after init, so copies share them; only board is
        // duplicated.
        SPLITS = target.SPLITS;
        CONNECTIONS = target.CONNECTIONS;
        stacks = target.stacks;
    }

    @Override
    public String getPlayerName(final int playerId)
    {
        return AgentColour.forIndex(playerId+2).displayName;
    }

    @Override
    public String stateDescription()
    {
        // Even histCount means the split half of the turn is due, odd means the add.
        if(isTerminal())return super.stateDescription();
        else if ((histCount&1) == 0) return getOwnerName() + " to split a stack";
        else return getOwnerName() + " to add a piece";
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // The list is reused until cleared, as nullMove does, so it must be emptied whenever the
        // position changes.
        if(actions.size() > 0)return actions;

        final boolean isSplitMove = (histCount&1) == 0;
        for(final int cell : topology.liveCells())
        {
            if(stacks > 0)
            {
                //stacks may only be placed on empty cells
                if(this.board[cell] == 0)
                {
                    // Hash row 11+mover is a height-6 stack of that owner under cellHash's
                    // height*2+owner-1 layout: 12 for player 1, 13 for player 2.
                    final long relhash = hashes[11+mover][cell]^phashes[0];
                    actions.add(new Add(relhash,cell));
                }
            }
            else
            {
            if(board[cell] == 0)
            {
                if(!isSplitMove)
                {
                    // Row mover+1 is a height-one stack of the mover: 2 for player 1, 3 for player
                    // 2.
                    final long relhash = hashes[mover+1][cell]^phashes[0];
                    actions.add(new Add(relhash, cell));
                }
            }
            else if(isSplitMove)
            {
                int owner = cellOwner(cell);
                //do we own this stack
                if(owner == mover)
                {
                    int height = cellHeight(cell);
                    // All six directions are tried; those that run off the board are rejected in
                    // addIfLegal.
                    for(int d=0;d<6;d++)
                    {
                        for(int[] split : SPLITS[height])
                        {
                            addIfLegal(cell,d,split);
                        }
                    }
                }
            }
            }
        }


        if(actions.size() == 0)
        {
            //a forcedpasses should always be available at an empty index in the phashes array
            actions.add(new ForcedPass(phashes[0]));
        }
        return actions;
    }

    /**
     * Walks from cell in direction d and stops at each step count equal to the next part. The move
     * is dropped if a step leaves the board or a landing cell holds an enemy stack taller than
     * that part; cells passed between landings are not checked. The hash is built as it goes:
     * remove the source stack, remove each occupied landing cell's old stack, add the merged mover
     * stack.
     */
    private void addIfLegal(int cell,int d,int[] split)
    {
        //remove the hash of the stack that leaves the source cell
        long nhash = cellHash(cell);
        final int[] dests = new int[split.length];
        //walk the sequence to check the splits
        int pos = cell;
        //check if the final split is used, and if the move is on the board
        for(int splitIdx=0,nsteps=1;splitIdx<split.length && nsteps <= split[split.length-1];)
        {
            pos = topology.adjacencies()[pos][d];
            if(pos < 0)return;
            if(nsteps != split[splitIdx])
            {
                nsteps++;
                continue;
            }
            //deal with enemy stacks
            if((cellHeight(pos) > nsteps) && (cellOwner(pos) != mover))return;
            // Own stacks, and enemy stacks no taller than the part, are absorbed: a part of 3 onto
            // an enemy 2 gives a mover stack of 5, hashed at row (2+3)<<1|(mover-1), since + binds
            // tighter than <<.
            if(board[pos] != 0)
            {
                //remove the hash of the stack already on this cell
                nhash ^= cellHash(pos);
            }
            //add new cell hash to hash
            nhash ^= hashes[cellHeight(pos)+nsteps<<1|(mover-1)][pos];
            //store where the split ends up
            dests[splitIdx] = pos;
            splitIdx++;
            nsteps++;
        }
        // The split array from SPLITS is passed as is, so SplitMove must not modify it.
        actions.add(new SplitMove(nhash,cell,d,split,dests));
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        // Captured before any change because checkConnections credits the player who moved.
        final int thisPlayer = mover;
        //end the game if a pass is made.
        if (ai.isPass())
        {
            // A pass, generated only when nothing else is legal, loses for the player making it.
            winner = mover ^ 3;
        }
        else if(!(ai instanceof Add))
        {
            // Anything that is neither a pass nor an Add is treated as a SplitMove.
            final SplitMove sm = (SplitMove)ai;
            for(int i=0;i<sm.split.length;i++)
            {
                final int cell = sm.dests[i];
                final int newheight = cellHeight(cell)+sm.split[i];
                // Landing cells take the mover's sign, so absorbed enemy pieces change owner.
                board[cell] = mover==1?newheight:-newheight;
            }
            board[sm.cell] = 0;
            // The mover is not switched after a split; the same player then adds a piece.
            checkConnections(thisPlayer);
        }
        else
        {
            final int cell = ((Add)ai).cell();
            if(stacks>0)
            {
                // Opening placements never trigger a connection check.
                board[cell] = mover==1?6:-6;
                stacks--;
            }
            else
            {
                board[cell] = mover==1?1:-1;
                checkConnections(thisPlayer);
            }
            // Only an Add passes the turn.
            mover ^= 3;
        }
    }

    /**
     * Skipped while histCount is below 8. For each of the first three side regions, marks that
     * region's cells, then sweeps the board again and again. Each sweep spreads the mark from
     * marked cells of thisPlayer to their neighbours of thisPlayer, stopping when a sweep changes
     * nothing. Reaching any cell of region d+3 sets winner.
     */
    private void checkConnections(final int thisPlayer)
    {
        if(histCount < 8)
        {
            return;
        }

        for(int d=0;d<3;d++)
        {
            boolean changes = true;
            boolean[] connected = new boolean[board.length];
            for(int cell : CONNECTIONS[d])connected[cell] = true;
            while(changes)
            {
                changes = false;
                for(int cell=0;cell<board.length;cell++)
                {
                    if(connected[cell] && cellOwner(cell) == thisPlayer)
                    {
                        for(int ncell : topology.neighbours()[cell])
                        {
                            if(connected[ncell])continue;
                            if(cellOwner(ncell) == thisPlayer)
                            {
                                connected[ncell] = true;
                                changes = true;
                            }
                        }
                    }
                }
            }

            for(int cell : CONNECTIONS[d+3])
            if(connected[cell])
            {
                // mover still equals thisPlayer here, since applyAction calls this before any
                // switch.
                winner = mover;
                return;
            }
        }
    }

    @Override
    public GlaisherGame deepCopy() {
        return new GlaisherGame(this);
    }

    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new RoundCounterSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        final List<DrawableItem> results = super.drawables(resolver);
        for(final int cell : topology.liveCells())
        {
            if(board[cell] != 0)
            {
                results.add(new DrawableItem(cell, RoundCounterSkin.key(cellHeight(cell), cellOwner(cell))));
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Counts occupied cells, not pieces in them; index 0 stays zero.
        final int[] count = new int[numPlayers + 1];
        for (final int cell : topology.liveCells())
        {
            if (board[cell] != 0)
            {
                count[cellOwner(cell)]++;
            }
        }
        return count;
    }

    private int cellOwner(int cell)
    {
        if (board[cell] < 0) return 2;
        else if (board[cell] > 0) return 1;
        else return 0;
    }

    private int cellHeight(int cell)
    {
        return Math.abs(board[cell]);
    }

    /**
     * Row layout is height*numPlayers+owner-1, with row 0 for empty cells; with two players a
     * player-2 stack of 4 uses row 9.
     */
    private long cellHash(final int cell)
    {
        final int cellHeight = cellHeight(cell);
        if(cellHeight == 0)return hashes[0][cell];

        final int cellOwner = cellOwner(cell);
        return hashes[cellHeight*numPlayers+cellOwner-1][cell];
    }

    @Override
    public void initHashes()
    {
        // Rows cover heights up to MAX_HEIGHT for each owner: 112 rows with two players, whose
        // highest layout index is 55*2+1 = 111.
        initHashes(numPlayers*(MAX_HEIGHT+1), topology.cellCount(), numPlayers+1);
    }

    @Override
    public void nullMove()
    {
        // Passes the turn without a split or add; the action cache is cleared because
        // generateActions returns any non-empty cached list.
        mover ^= 3;
        hash ^= phashes[0];
        histCount++;
        actions.clear();
        actionHashes = null;
    }
}
