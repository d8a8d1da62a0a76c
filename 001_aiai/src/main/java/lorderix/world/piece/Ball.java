/*
 * Ball stands for the set of board cells owned by one player, each drawn as a ball. On init it
 * falls back to a BallSkin when no renderer was configured and builds a random hash table shared
 * by every Ball, indexed by owner and cell. It rebuilds that table whenever the game has more
 * agents or cells than the table covers. drawables scans the whole board rather than the piece's
 * own cell, and hash reads the table at the piece's current owner and cell.
 */
package lorderix.world.piece;

import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.utility.FactoryException;

import java.util.ArrayList;
import java.util.List;

import lorderix.Stateful;
import lorderix.game.MglGame;
import lorderix.world.board.Board;

import world.piece.skin.BallSkin;

public class Ball extends BasePiece
{
    /**
     * Shared by every Ball and indexed [owner][cell]; when init replaces it, earlier values are
     * lost, so hashes computed before that no longer match.
     */
    static long hashes[][] = null;

    public Ball()                                       { super("piece.Ball");           }
    public Ball(Ball other)                             { super(other);            }

    @Override
    public void init(Object dom, Object gameDefn) throws FactoryException
    {
        super.init(dom, gameDefn);

        if (renderer == null)
            renderer = new BallSkin();

        // With 2 agents this gives 3, and newOwnerCellHash then allocates 4 rows, filling rows 0
        // to 2 with random values.
        int maxPlayerId  = ((Game)dom).numAgents() + 1;
        int numCells     = ((Game)dom).topology().cellCount();

        if (hashes == null || hashes.length < maxPlayerId || hashes[0].length < numCells)
            hashes = newOwnerCellHash(maxPlayerId, numCells);
    }

    @Override
    public Stateful deepCopy()
    {
        return new Ball(this);
    }

    @Override
    public List<DrawableItem> drawables(Object dom)
    {
        List<DrawableItem> results = new ArrayList<>();
        MglGame game = (MglGame) dom;
        Board   bd   = game.board();
        // A game with no board yet produces nothing to draw.
        if (bd == null)
            return results;

        int numCells = game.topology().cellCount();
        int cellId;
        // Emits one item per cell owned by this piece's owner, not just one for this piece's own
        // cell, using the owner-specific skin key.
        for (cellId = 0; cellId < numCells; cellId++)
            if (bd.cellOwner(cellId) == owner)
            {
                Piece p = bd.pieceAt(cellId);
                if (p == null || p instanceof Ball)  // Cells holding other piece types are not drawn as balls
                    results.add(new DrawableItem(cellId, BallSkin.key(owner)));
            }

        return results;
    }

    @Override
    public String abbreviation() { return ""; }

    @Override
    public long hash()            { return hashes[owner][cell];            }
}
