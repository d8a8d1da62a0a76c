/*
 * Stone is a board piece that is placed on an empty cell. On init it installs a default stone skin
 * and makes sure the shared owner-by-cell hash table is big enough for this game. It offers one
 * add action per empty cell for its owner. Its hash is read from that table at its owner and cell.
 * When it is on the board it draws at its own cell; when it is off the board it draws at every
 * cell the board credits to its owner.
 */
package lorderix.world.piece;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.utility.FactoryException;

import java.util.ArrayList;
import java.util.List;

import lorderix.Stateful;
import lorderix.action.BoardActions;
import lorderix.game.MglGame;
import lorderix.world.board.Board;

import world.piece.skin.GoStoneSkin;

public class Stone extends BasePiece
{
    /**
     * Shared by all Stone instances. The first index is the owner and the second is the cell; the
     * table is replaced only when it is too small for a game.
     */
    static long[][] hashes = null;

    public Stone()
    {
        super("piece.Stone");
    }


    public Stone(Stone toCopy)
    {
        super(toCopy);
    }


    @Override
    public void init(Object context, Object definition) throws FactoryException
    {
        super.init(context, definition);
        if (renderer == null)
        {
            renderer = new GoStoneSkin();
        }
        Game game = (Game) context;
        // The agent count plus one, so that owner indices from 0 up to numAgents all fit as rows.
        int numPlayers = game.numAgents() +1;
        int cellCount = game.topology().cellCount();

        // Rebuild when either dimension falls short. For example, 2 agents and 81 cells need at
        // least 3 rows of 81 entries. A larger existing table is kept as is, so its values carry
        // over to smaller games.
        if (hashes == null || hashes.length < numPlayers || hashes[0].length < cellCount ) {
            System.out.println("Modifying hashes");
            hashes = newOwnerCellHash(numPlayers, cellCount);
        }

    }

    @Override
    public void addActions(List<ActionInstance> actions, Domain context)
    {

        MglGame game = (MglGame) context;
        Board board = game.board();
        int emptyCount = board.emptyCellCount();
        // The loop below reads only the first emptyCount entries of this array.
        int[] emptyCellRefs = board.emptyCellRef();


        for (int i=0; i<emptyCount; i++) {
            // Each action adds a stone of this piece's owner at one empty cell.
            actions.add(BoardActions.add(game.board(), true, emptyCellRefs[i], owner));
        }
    }

    @Override
    public boolean hasActions(Domain context)
    {
        MglGame game = (MglGame) context;
        Board board = game.board();
        // The stone can be played as long as any cell is empty, whoever owns it.
        if (board.emptyCellCount() > 0) return true;
        return false;
    }


    @Override
    public Stateful deepCopy()
    {
        return new Stone(this);
    }

    @Override
    public String abbreviation()
    {
        return "";
    }

    @Override
    public long hash()
    {
        // The value depends only on owner and cell, so two stones of the same owner on the same
        // cell hash the same.
        return hashes[owner][cell];
    }

    @Override
    public List<DrawableItem> drawables(Object context)
    {
        List<DrawableItem> results = new ArrayList<DrawableItem>();
        String[] keys = skin().displayKeys(this);

        // A negative cell is taken to mean the stone is off the board.
        if (cell >= 0)  //ie on board
        {
            for (String key : keys)
            {
                results.add(new DrawableItem(cell, key));
            }
        }
        else
        {
            // Off the board, one set of drawables is emitted for each cell whose board owner
            // matches this stone's owner.
            MglGame game = (MglGame) context;
            int cellCount = game.topology().cellCount();
            for (int i=0; i<cellCount; i++) {
                if (game.board().cellOwner(i) == owner)
                {
                    for (String key : keys)
                    {
                        results.add(new DrawableItem(i,key));
                    }
                }
            }
        }
        return results;
    }
}
