/*
 * A game with no moves of its own. Whenever the action list is empty, generateActions fills it
 * with a single forced pass, and applyAction changes nothing, so play consists only of passes.
 * Initialisation, drawing, naming and state text are passed straight to BaseGame.
 */
package game.pyk;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class PykGame extends BaseGame
{
    public PykGame() { super(); }

    @Override
    public final PykGame deepCopy()
    {
        return new PykGame(this);
    }

    public PykGame(PykGame that)
    {
        super(that);
    }

    @Override
    public final List<ActionInstance> generateActions()
    {
        // A list already filled for this position is reused rather than rebuilt.
        if (!actions.isEmpty())
            return actions;
        if (actions.isEmpty())
            actions.add(new ForcedPass());
        return actions;
    }

    @Override
    public final void applyAction(final ActionInstance ai)
    {
    }

    @Override
    public final List<Skin> skins()
    {
        return super.skins();
    }

    @Override
    public final void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);
    }

    @Override
    public String name()
    {
        return super.defaultName();
    }

    @Override
    public String getInitialStateDescription()
    {
        return super.getInitialStateDescription();
    }

    @Override
    public final String stateDescription()
    {
        return super.stateDescription();
    }

    @Override
    public final List<DrawableItem> drawables(final Object resolver)
    {
        return super.drawables(resolver);
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // No board array is kept here, so an empty array is handed to the shared counter.
        return super.countPieces(new int[0]);
    }

    @Override
    public final void initHashes(final int pieceDim,final int boardDim,final int playerDim)
    {
        // All three tables come from one generator obtained for this class, drawn in this order;
        // chashes gets two more entries than there are player slots.
        final Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
