/*
 * Moves one of the mover's planes to a destination cell, turning it and raising its height by one.
 * The plane is found through planeId in game.pieces. fromCell, notation and destinationImageKey
 * all read its current location, direction and height, so they describe the move correctly only
 * before apply changes that plane.
 */
package game.st.crosshairs.actions;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.st.crosshairs.CrosshairsGame;
import game.st.crosshairs.Plane;
import game.st.crosshairs.PlaneSkin;
import game.st.crosshairs.Rotations;

public final class Climb extends BasePlaneAction
{

    //-------------------------------------------------------------------------

    private final int planeId;
    private final int destination;
    private final Rotations rotation;

    //-------------------------------------------------------------------------

    public Climb(final int planeId, final int destination, final Rotations rotation)
    {
        super(PlaneActions.CLIMB);
        this.planeId = planeId;
        this.destination = destination;
        this.rotation = rotation;
    }

    //-------------------------------------------------------------------------

    @Override
    public final int fromCell(Domain resolver)
    {
        final CrosshairsGame game = (CrosshairsGame) resolver;

        // Read from the game on each call rather than stored, so it reflects wherever the plane is
        // now.
        return game.pieces[planeId].location;
    }

    @Override
    public final int toCell(Domain resolver)
    {
        return destination;
    }

    @Override
    public final String notation(Domain resolver)
    {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        final Topology topology = game.topology();
        final Plane p = game.pieces[planeId];
        final Rotations r = rotation;

        // The heading shown is the new one: rotation.twist maps the current direction to the
        // direction after the move.
        return "Climb " + topology.cellToDescription(p.location) + "-"
                + topology.cellToDescription(destination) + "/"
                + topology.directionName(r.twist[p.direction]);
    }

    //-------------------------------------------------------------------------

    @Override
    public String destinationImageKey(final Drawer drawer, final Domain resolver, boolean isFlip)
    {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        // CLIMB's delta is +1, so a plane at height 2 previews with the height-3 sprite.
        final int height = game.pieces[planeId].height + actionType.heightDelta;
        final int direction = rotation.twist[game.pieces[planeId].direction];

        return PlaneSkin.key(game.mover, height, direction);
    }

    //-------------------------------------------------------------------------

    @Override
    public void apply(final CrosshairsGame game)
    {
        // The new heading is computed from the current direction before doMove runs, and
        // heightDelta() passes +1.
        game.doMove(planeId, destination, rotation.twist[game.pieces[planeId].direction], heightDelta());
    }

}
