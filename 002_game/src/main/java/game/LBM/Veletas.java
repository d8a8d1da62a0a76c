/*
 * Implements a two-player board game: players first place a set number of unowned pieces, then
 * each turn slide one piece any distance through empty cells and shoot a stone from it the same
 * way. A piece with no empty neighbour is captured. The board array holds all position state:
 * positive values are stones or captured pieces, negative values encode piece ids, and pieces maps
 * ids back to cells. generateActions uses histCount and lastPiece to choose between placing,
 * moving and shooting. applyAction changes the board, the stone groups and the hash, then
 * checkLiberties settles captures and the winner, and advancePlayer picks the next mover.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;
import world.piece.skin.chess.ChessImageSkin;

//-----------------------------------------------------------------------------

public class Veletas extends BaseGame
{
    //-------------------------------------------------------------------------

    private int[] board;
    /**
     * Cell of each piece, indexed by piece id, or -1 once the piece is captured.
     */
    int[] pieces; 

    //-------------------------------------------------------------------------

    private static class Shoot extends Add
    {
        /**
         * Piece id, not a cell; the firing cell is looked up through pieces when notation is
         * built.
         */
        final int shooter;
        public Shoot(int cell, int shooter)
        {
            super(cell);
            this.shooter = shooter;
        }
        @Override
        public int fromCell(Domain resolver) {
            Veletas game = (Veletas)resolver;
            return game.pieces[shooter];
        }
        @Override
        public String notation(Domain resolver)
        {
            Veletas game = (Veletas)resolver;
            Topology topology = game.topology();
            return topology.cellToDescription(fromCell(resolver))+"->"+topology.cellToDescription(toCell(resolver));
        }
    }
    /**
     * Move whose from field holds a piece id rather than a cell; fromCell turns it into a cell
     * through pieces. A move whose target is the piece's own cell is a stay, written with '='.
     */
    private static class VTranslate extends Translate
    {
        public VTranslate(int from, int to) {
            super(from, to);
        }
        @Override
        public int fromCell(Domain resolver) {
            Veletas game = (Veletas)resolver;
            return game.pieces[super.getFrom()];
        }
        @Override
        public String notation(Domain resolver)
        {
            Veletas game = (Veletas)resolver;
            Topology topology = game.topology();
            int from = fromCell(resolver);
            if (from == getTo())
                return topology.cellToDescription(from)+"=";
            return topology.cellToDescription(from)+"-"+topology.cellToDescription(getTo());
        }
    }

    //-------------------------------------------------------------------------

    private int lastPiece = -1;
    /**
     * Group id of each stone cell, set by merge; ids start at 1 and index groupCounts, which holds
     * each group's stone count (0 for ids folded into another group).
     */
    private int cellGroups[];
    private int groupCounts[];
    /**
     * Direction indexes used to join stones into groups; checkLiberties uses the same odd indexes
     * when it measures adjacent groups.
     */
    private static final int DIRNS[] = new int[]{1, 3, 5, 7};
    /**
     * Captured pieces per player, indexed by player number 1 or 2.
     */
    private int[] counts;


    /**
     * Next unused group id. Each shot uses one, and stones are never removed, so the ids stay
     * below numCells and inside groupCounts.
     */
    private int nextId;

    //-------------------------------------------------------------------------
    
    public Veletas() { }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);

        final int numCells = topology.cellCount();

        board = new int[numCells];
        cellGroups = new int[numCells];
        groupCounts = new int[numCells];
        nextId = 1;
        counts = new int[numPlayers+1];

        // Piece count depends only on board width: width 7 gives 3 pieces, 9 gives 5, and any
        // other width gives 7.
        int pieceCount = switch(topology.dimensions()[0])
        {
            case 7 -> 3;
            case 9 -> 5;
            default -> 7;
        };
        pieces = new int[pieceCount];
        // Player 2 places first; advancePlayer sets the rest of the placement order.
        mover = 2;
    }

    //-------------------------------------------------------------------------

    public Veletas(Veletas target)
    {
        // Copies every mutable array, so a search copy can apply actions without changing this
        // game.
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        pieces = Arrays.copyOf(target.pieces, target.pieces.length);
        lastPiece = target.lastPiece;
        nextId = target.nextId;
        cellGroups = Arrays.copyOf(target.cellGroups, target.cellGroups.length);
        groupCounts = Arrays.copyOf(target.groupCounts, target.groupCounts.length);
        counts  = Arrays.copyOf(target.counts, target.counts.length);
    }

    @Override
    public String stateDescription()
    {
        if (isTerminal()) return super.stateDescription();
        final StringBuilder sb = new StringBuilder();
        sb.append(getOwnerName());
        sb.append(" to ");
        sb.append(lastPiece >= 0 ? "shoot " : "move");
        return sb.toString();
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // The list is kept until it is cleared (nullMove clears it), so repeated calls return the
        // same instances.
        if (actions.size() > 0) return actions;
        // Placement phase: one Add per piece, only on empty cells whose neighbours are all empty,
        // so no two pieces start out touching.
        if (histCount < pieces.length)
        {
            for(int cell = 0; cell < board.length; ++cell)
            {
                if (board[cell] == 0)
                {
                    boolean hasNeighbours = false;
                    for(int ncell : topology.neighbours()[cell])
                    {
                        if (board[ncell] != 0)
                        {
                            hasNeighbours = true;
                            break;
                        }
                    }
                    if (!hasNeighbours)
                        actions.add(new Add(cell));
                }
            }
        }
        else
        if (lastPiece >= 0)
        {
            for(int d = 0; d < topology.numDirections(); ++d)
            {
                int cell = pieces[lastPiece];
                cell = topology.adjacencies()[cell][d];
                while(cell >= 0 && board[cell] == 0)
                {
                    actions.add(new Shoot(cell, lastPiece));
                    cell = topology.adjacencies()[cell][d];
                }
            }
        }
        else
        {
            for(int pid = 0; pid < pieces.length; ++pid)
            {
                if (pieces[pid] >= 0)
                {
                    // Staying in place counts as a move, so a player can shoot without moving.
                    actions.add(new VTranslate(pid, pieces[pid]));
                    for(int d = 0; d < topology.numDirections(); ++d)
                    {
                        int from = pieces[pid];
                        int cell = topology.adjacencies()[from][d];
                        while(cell >= 0 && board[cell] == 0)
                        {
                            actions.add(new VTranslate(pid, cell));
                            cell = topology.adjacencies()[cell][d];
                        }
                    }
                }
            }

        }
        return actions;
    }

    //-------------------------------------------------------------------------

    private void merge(int cellId)
    {
        // Gives the new stone a fresh group of size 1, then joins it with each neighbour of the
        // same value along DIRNS. Example: a stone between group 2 (3 stones) and group 5 (1
        // stone) becomes group 7, merges into 2 (size 4), then group 5 folds into 2 (size 5).
        int value = board[cellId];
        cellGroups[cellId] = nextId;
        groupCounts[nextId] = 1;
        ++nextId;

        for(int dir : DIRNS)
        {
            int nextCell = topology.adjacencies()[cellId][dir];
            if (nextCell >= 0 && board[nextCell] == value)
            {
                int min = Math.min(cellGroups[cellId], cellGroups[nextCell]);
                int max = Math.max(cellGroups[cellId], cellGroups[nextCell]);
                if (min != max)
                {
                    merge(min, max);
                }
            }
        }
    }
    /**
     * Relabels every cell of group max as min with a full scan, so the smaller id survives.
     */
    private void merge(int min, int max)
    {
        if (min == max) return;
        groupCounts[min] += groupCounts[max];
        groupCounts[max] = 0;
        //-----------------------
        for(int i = 0; i < cellGroups.length; ++i)
        {
            if (cellGroups[i] == max) cellGroups[i] = min;
        }
    }
    /**
     * Tests each piece next to the changed cell, and captures a piece with no empty neighbour. The
     * inner scan stops at the first empty cell, so liberties is only 0 or 1. When it is 0, the
     * scan has seen every neighbour, so the largest adjacent groups are complete.
     */
    private void checkLiberties(int cell)
    {
        for(int d = 0; d < topology.numDirections(); ++d)
        {
            int pos = topology.adjacencies()[cell][d];
            if (pos >= 0)
            {
                if (board[pos] < 0)
                {
                    int liberties = 0;
                    int p1largest = 0, p2largest = 0;
                    for(int d2 = 0; d2 < topology.numDirections(); ++d2)
                    {
                        int lcell = topology.adjacencies()[pos][d2];
                        if (lcell >= 0)
                        {
                            if (board[lcell] == 0)
                            {
                                ++liberties;
                                break;
                            }
                            else
                            if ((d2 &1) != 0) {
                                if (board[lcell] == 1)
                                    p1largest = Math.max(p1largest, groupCounts[cellGroups[lcell]]);
                                if (board[lcell] == 2)
                                    p2largest = Math.max(p2largest, groupCounts[cellGroups[lcell]]);
                            }
                        }
                    }
                    if (liberties == 0)
                    {
                        //Piece death :(
                        int pieceId = -board[pos]-1;
                        pieces[pieceId] = -1;
                        // By default the player other than the mover takes the piece, unless one
                        // player's largest adjacent group is bigger. Example: with mover 1 the
                        // default is 2; p1largest 4 and p2largest 2 give captor 1; equal sizes
                        // keep 2.
                        int captor = mover ^ 3;
                        if (p1largest > p2largest) captor = 1;
                        else
                        if (p1largest < p2largest) captor = 2;
                        // A captured piece becomes 3 or 4 (captor+2). It stays occupied and is
                        // drawn and counted for the captor.
                        board[pos] = captor+2;
                        ++counts[captor];

                        hash ^= hashes[0][pos];
                        hash ^= hashes[0][captor];

                        // A strict majority of captures wins: with 7 pieces, 7 >> 1 = 3, so the
                        // fourth capture ends the game.
                        if (counts[captor] > pieces.length >> 1)
                        {
                            winner = captor;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        if (ai instanceof Shoot)
        {
            int cell = ((Shoot) ai).cell();
            // Shooting places the mover's stone and clears lastPiece so the turn ends; it may
            // capture pieces next to the stone.
            board[cell] = mover;
            merge(cell);
            lastPiece = -1;
            hash ^= hashes[mover][cell];
            checkLiberties(cell);
        }
        else
        if (ai instanceof Add)
        {
            int cell = ((Add) ai).cell();
            // The piece placed when histCount is h gets id h and is stored as -(h+1), so 0 still
            // means empty.
            board[cell] = -(histCount+1);
            pieces[histCount] = cell;
            hash ^= hashes[0][cell];
            checkLiberties(cell);
        }
        else
        {
            // from is the piece id (see VTranslate). The old cell is cleared before the new one is
            // written, so a stay move leaves the piece where it was.
            int from = ((VTranslate) ai).getFrom();
            int to = ((VTranslate) ai).getTo();
            int pid = from;
            int fromCell = pieces[pid];
            board[pieces[pid]] = 0;
            board[to] = -(pid + 1);
            pieces[pid] = to;
            // With lastPiece still set, advancePlayer is skipped, so the same player's next action
            // is the shot.
            lastPiece = pid;

            hash ^= hashes[0][fromCell];
            hash ^= hashes[0][to];
            checkLiberties(to);
        }

        if (lastPiece == -1)
            advancePlayer();
    }

    @Override
    public void advancePlayer()
    {
        int newMover;
        // While histCount+1 is below half the piece count the mover is 2; after that it is 1 until
        // histCount+1 reaches the piece count, then 2 once, and then players alternate. With 7
        // pieces (half is 3): histCount 0 and 1 give 2, 2 through 5 give 1, and 6 gives 2.
        if (histCount+1 < pieces.length >> 1) newMover = 2;
        else
        if (histCount+1 < pieces.length) newMover = 1;
        else
        if (histCount+1 == pieces.length) newMover = 2;
        else
            newMover = mover ^ 3;
        lastPlayer = mover;
        // The player key is swapped in the hash, so equal boards with different movers hash
        // differently.
        hash ^= phashes[mover];
        mover = newMover;
        hash ^= phashes[mover];
    }

    @Override
    public Veletas deepCopy()
    {
        return new Veletas(this);
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = super.drawables(resolver);
        final int numCells = topology.cellCount();
        for(int cell = 0; cell < numCells; ++cell)
        {
            // Stones use Go stone skins, captured pieces use the chess image of their captor, and
            // live pieces use the image for owner 0.
            switch (board[cell])
            {
                case 0 -> {}
                case 1 -> results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#" + board[cell]));
                case 2 -> results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName()+"#" + board[cell]));
                case 3, 4 -> results.add(new DrawableItem(cell, ChessImageSkin.key(board[cell]-2, 1)));
                default -> results.add(new DrawableItem(cell, ChessImageSkin.key(0, 1)));
            }
        }
        int[] dims = topology.dimensions();
        // Also prints the board to standard output, top row first: lower case for stones, upper
        // case for captured pieces, Q for live pieces. Each positive cell is followed by its group
        // id and group size.
        for(int j = dims[1]-1; j >= 0; --j)
        {
            for(int i = 0; i < dims[0]; ++i)
            {
                int cell = topology.calcCellId(i, j);
                StringBuilder sb = new StringBuilder();
                switch (board[cell]) {
                    case 0 -> sb.append('.');
                    case 1 -> sb.append('w');
                    case 2 -> sb.append('b');
                    case 3 -> sb.append('W');
                    case 4 -> sb.append('B');
                    default -> sb.append('Q');
                }
                if (board[cell] > 0)
                    sb.append("("+cellGroups[cell]+"/"+groupCounts[cellGroups[cell]]+") ");
                else sb.append("(--/-) ");
                System.out.print(sb.toString());
            }
            System.out.println();
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Counts each player's stones plus the pieces they captured, indexed by player number;
        // empty cells and live pieces are not counted.
        int[] count = new int[numPlayers+1];
        for(int cell : topology.liveCells())
        {
            switch (board[cell]) {
                case 1, 2 -> ++count[board[cell]];
                case 3, 4 -> ++count[board[cell] - 2];
                default -> {
                }
            }
        }
        return count;
    }
    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new ChessImageSkin());
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public void nullMove() 
    {
        // Passes: drops any pending shot, changes the mover, then increments histCount.
        // advancePlayer runs first, so it sees the same histCount an applied action would. The
        // cached actions and their hashes are cleared so the next generateActions call rebuilds
        // the list for the new mover.
        lastPiece = -1;
        advancePlayer();
        hash ^= phashes[0];
        ++histCount;
        actions.clear();
        actionHashes = null;
    }
}
