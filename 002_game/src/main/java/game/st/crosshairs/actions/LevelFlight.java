/*
 * Moves a plane to a destination cell at its current height while applying a turn. It works like
 * Climb, except that the LEVEL entry gives a height change of 0 and its fields are public. As in
 * Climb, fromCell, notation and the image key read the plane's current state, so they match the
 * move only before apply runs.
 */
package game.st.crosshairs.actions;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.st.crosshairs.CrosshairsGame;
import game.st.crosshairs.Plane;
import game.st.crosshairs.PlaneSkin;
import game.st.crosshairs.Rotations;

public final class LevelFlight extends BasePlaneAction
{
    public final int planeId;
    public final int destination;
    public final Rotations rotation;

    public LevelFlight(int planeId, int destination, Rotations rotation)
    {
        super(PlaneActions.LEVEL);
        this.planeId = planeId;
        this.destination = destination;
        this.rotation = rotation;
    }

    @Override
    public final int fromCell(Domain resolver)
    {
        CrosshairsGame game = (CrosshairsGame) resolver;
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
        CrosshairsGame game = (CrosshairsGame) resolver;
        Topology topology = game.topology();
        Plane p = game.pieces[planeId];
        Rotations r = rotation;
        return "Level flight " + topology.cellToDescription(p.location) + "-" + topology.cellToDescription(destination)
                + "/" + topology.directionName(r.twist[p.direction]);
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip)
    {
        CrosshairsGame game = (CrosshairsGame) resolver;
        // LEVEL's delta is 0, so the preview keeps the plane's current height.
        int height = game.pieces[planeId].height + actionType.heightDelta;
        int direction = rotation.twist[game.pieces[planeId].direction];
        return PlaneSkin.key(game.mover, height, direction);
    }

    @Override
    public void apply(CrosshairsGame game)
    {
        // The new heading is taken from the plane's direction before doMove changes it, and the
        // height change passed is 0.
        game.doMove(planeId,destination,rotation.twist[game.pieces[planeId].direction],heightDelta());
    }
}
