/*
 * Removes one plane from play. The plane is identified by planeId, and fromCell and notation read
 * its location from the game. They therefore describe the crash only while the plane is still at
 * that location, that is, before apply runs.
 */
package game.st.crosshairs.actions;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.st.crosshairs.CrosshairsGame;
import game.st.crosshairs.Plane;

public final class Crash extends BasePlaneAction
{

    //-------------------------------------------------------------------------

    private final int planeId;

    //-------------------------------------------------------------------------

    public Crash(final int planeId)
    {
        super(PlaneActions.CRASH);
        this.planeId = planeId;
    }

    //-------------------------------------------------------------------------

    @Override
    public final int fromCell(Domain resolver)
    {
        final CrosshairsGame game = (CrosshairsGame) resolver;

        return game.pieces[planeId].location;
    }

    @Override
    public final int toCell(Domain resolver)
    {
        // -1 because a crashed plane goes to no destination cell.
        return -1;
    }

    @Override
    public final String notation(Domain resolver)
    {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        final Topology topology = game.topology();
        final Plane p = game.pieces[planeId];

        return topology.cellToDescription(p.location) + " crashed";
    }

    //-------------------------------------------------------------------------

    @Override
    public String destinationImageKey(final Drawer drawer, final Domain resolver, boolean isFlip)
    {
        // The preview uses the literal key "x", not a PlaneSkin key.
        return "x";
    }

    //-------------------------------------------------------------------------

    @Override
    public void apply(final CrosshairsGame game)
    {
        // doCrash performs the removal given only the plane's index.
        game.doCrash(planeId);
    }

}
