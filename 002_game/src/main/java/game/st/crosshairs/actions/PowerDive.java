/*
 * Describes a power-dive move for one plane by keeping only the plane index, the target cell and a
 * rotation, and reading everything else from the live CrosshairsGame each time it is asked. The
 * notation, image-key and apply methods get the plane's new facing by looking its current
 * direction up in the rotation's twist table. apply hands that facing and the action's height
 * change to doSwoop. Origin and facing come from the plane's state at call time, so they describe
 * the move only while the plane has not yet moved.
 */
package game.st.crosshairs.actions;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.st.crosshairs.CrosshairsGame;
import game.st.crosshairs.Plane;
import game.st.crosshairs.PlaneSkin;
import game.st.crosshairs.Rotations;

public final class PowerDive extends BasePlaneAction {
    private final int planeId;
    private final int destination;
    private final Rotations rotation;

    public PowerDive(int planeId, int destination, Rotations rotation) {
        super(PlaneActions.POWER_DIVE);
        this.planeId = planeId;
        this.destination = destination;
        this.rotation = rotation;
    }

    @Override
    public final int fromCell(Domain resolver) {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        return game.pieces[planeId].location;
    }

    @Override
    public final int toCell(Domain resolver) {
        return destination;
    }

    @Override
    public final String notation(Domain resolver) {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        final Topology topology = game.topology();
        final Plane p = game.pieces[planeId];
        final Rotations r = rotation;
        // The text names only the start cell and the new facing, as "Dive <cell>/<direction>";
        // unlike Swoop it leaves out the destination.
        return new StringBuilder("Dive ").append(topology.cellToDescription(p.location))
                .append("/")
                .append(topology.directionName(r.twist[p.direction]))
                .toString();
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        // The preview height is the plane's current height plus the inherited action type's height
        // change, so the key selects the skin for the height and facing the plane will have after
        // the dive.
        final int height = game.pieces[planeId].height + actionType.heightDelta;
        final int direction = rotation.twist[game.pieces[planeId].direction];

        return PlaneSkin.key(game.mover, height, direction);
    }

    @Override
    public void apply(CrosshairsGame game) {
        // Direction and height are taken from the plane when apply runs, so it must run on the
        // same state the action was built from for the result to match its notation.
        game.doSwoop(planeId, destination, rotation.twist[game.pieces[planeId].direction], heightDelta());
    }
}
