/*
 * Runs a placement game in which players add stones to empty cells and never remove them. A stone
 * may not go where two of the mover's stones lie in consecutive directions around the cell. After
 * the first six placements, a stone must also touch a friendly stone, and passing becomes allowed.
 * peekNextPlayer reports the turn order in pairs, three consecutive passes end the game, and
 * countCells scores each empty region for the player with more distinct stones bordering it.
 */
package game.rey_alicea;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public class Mycelium extends BaseGame
{
    /**
     * Holds 0 for an empty cell, otherwise the owning player; it is sized in init once the
     * topology is known.
     */
    private int[]board;
    public Mycelium()
    {
        super();
    }

    @Override
    public Mycelium deepCopy()
    {
        return new Mycelium(this);
    }

    public Mycelium(final Mycelium that)
    {
        super(that);
        board = that.board.clone();
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        board = new int[topology.cellCount()];
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        if (!actions.isEmpty())
            return actions;
        // The first six actions may use any empty cell that passes the triangle rule, and passing
        // is not offered yet.
        if (histCount<6)
        {
            for (int cell : topology.liveCells())
                if (board[cell]==0)
                    if(!triangle(cell))
                        actions.add(new Add(cell)); 
            return actions;
        }
        // After that, a placement needs an adjacent stone of the mover; the pass is always added,
        // so the list is never empty.
        for (int cell : topology.liveCells())
            if (board[cell]==0 && hasFriend(cell))
                if(!triangle(cell))
                    actions.add(new Add(cell));
        actions.add(new VoluntaryPass());
        return actions;
    }

    private boolean hasFriend(int cell)
    {
        for(int ncell : topology.neighbours()[cell])
            if(board[ncell]==mover)
                return true;
        return false;
    }

    /**
     * Checks each pair of consecutive directions, wrapping from 5 to 0, and rejects the cell if
     * both neighbours belong to the mover; a missing neighbour (-1) skips that pair. Six
     * directions are assumed.
     */
    private boolean triangle(int cell)
    {
        for (int d=0; d<6; ++d)
        {
            int d1 = (d + 1) % 6;
            int c1 = topology.adjacencies()[cell][d];
            int c2 = topology.adjacencies()[cell][d1];
            if (c1 < 0 || c2 < 0)
                continue;
            if (board[c1] == mover && board[c2] == mover)
                return true;
        }
        return false;
    }

    @Override
    public int peekNextPlayer()
    {
        // For histCount 0..4 the order is 2,2,1,1,2, because bit 1 of histCount picks the player.
        if (histCount < 5)
            return (histCount&2)==0? 2 : 1;
        // From histCount 5 the count restarts with 1,1,2,2 and so on; subtraction binds before &,
        // so histCount 8 gives 3&2=2 and player 2.
        return (histCount-5&2)==0? 1: 2;
    }

    @Override
    public void applyAction(final ActionInstance ai)
    {
        if(ai.isPass())
        {
            // The pass counter is mirrored in the hash: the entry for its old value is removed and
            // the entry for its new value is added.
            hash^=chashes[consecutivePasses];
            // The old value is compared, so the third consecutive pass ends the game; equal scores
            // give winner -1.
            if (consecutivePasses++>=2)
            {
                // territory count
                int[] scores = countCells();
                if(scores[1]>scores[2])
                    winner = 1;
                else if(scores[2]>scores[1])
                    winner = 2;
                else
                    winner = -1;
            }
            hash^=chashes[consecutivePasses];
        }
        else
        {
            hash^=chashes[consecutivePasses];
            consecutivePasses = 0;
            hash^=chashes[consecutivePasses];
            // A placement resets the pass count and toggles in the stone at its cell.
            hash ^= hashes[mover][ai.toCell(this)];
            board[ai.toCell(this)] = mover;
        }
        
        // The player hash is swapped around advancePlayer for both passes and placements.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    private int[] countCells()
    {
        // stack is used as a queue from ptr to top, and isCounted stops an empty cell from being
        // scored twice.
        int[] stack = new int[board.length];
        int[] scores = new int[numPlayers+1];
        boolean[] isCounted = new boolean[board.length];
        for(int cell = 0; cell<board.length; ++cell)
        {
            if(board[cell]==0 && !isCounted[cell])
            {
                // edgeCounted is fresh for each region, so a bordering stone is counted once: +1
                // for player 1 and -1 for player 2. For example, three empty cells touching two
                // player-1 stones and one player-2 stone give groupCount 1, so player 1 scores 3.
                boolean[] edgeCounted = new boolean[board.length];
                int ptr = 0, top = 0;
                stack[top++] = cell;
                isCounted[cell] = true;
                int groupCount = 0;
                // Counts the seed cell, which is already on the stack.
                int emptyCount = 1;
                while(ptr<top)
                {
                    int next = stack[ptr++];
                    for(int ncell: topology.neighbours()[next])
                        switch(board[ncell])
                    {
                    case 0:
                        if(!isCounted[ncell])
                        {
                            isCounted[ncell]=true;
                            stack[top++]=ncell;
                            emptyCount++;
                        }
                        break;
                    case 1:
                        if(!edgeCounted[ncell])
                        {
                            edgeCounted[ncell]=true;
                            ++groupCount;
                        }
                        break;
                    case 2:
                        if(!edgeCounted[ncell])
                        {
                            edgeCounted[ncell]=true;
                            --groupCount;
                        }
                    default:
                    }
                    
                }
                // A balanced border scores for neither player.
                if(groupCount>0)
                    scores[1]+=emptyCount;
                if(groupCount<0)
                    scores[2]+=emptyCount;
            }
        }
        return scores;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = super.drawables(resolver);
        for (int i = 0; i<board.length; ++i)
        {
            // Player 1 is drawn with GoStoneSkin key 2 and player 2 with key 1.
            if (board[i] != 0)
                results.add(new DrawableItem(i, GoStoneSkin.key(board[i] == 1 ? 2 : 1)));
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        return super.countPieces(board);
    }

    @Override
    public String getPlayerName(final int playerId)
    {
        return playerId==1? "Black":"White";
    }

    @Override
    public String stateDescription()
    {
        // Scores are counted again on every call; entry 1 is shown as Black and entry 2 as White,
        // matching getPlayerName.
        int[] scores = countCells();
        return super.stateDescription()+"\n"+"Black: "+scores[1]+"\n"+"White: "+scores[2];
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
