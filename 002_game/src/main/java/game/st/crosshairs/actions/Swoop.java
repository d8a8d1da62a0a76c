/*
 * Describes a swoop of one plane from its current cell to a stored destination, turning it by a
 * stored rotation. Only the plane index, destination and rotation are kept; the origin, current
 * facing and height are read from the live CrosshairsGame on every call. The new facing is always
 * rotation.twist indexed by the plane's present direction. Notation and the preview image key use
 * that facing, and apply passes it, the destination and heightDelta() to doSwoop, which performs
 * the move.
 */
package game.st.crosshairs.actions;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.st.crosshairs.CrosshairsGame;
import game.st.crosshairs.Plane;
import game.st.crosshairs.PlaneSkin;
import game.st.crosshairs.Rotations;

public final class Swoop extends BasePlaneAction {
    private final int planeId;
    private final int destination;
    private final Rotations rotation;

    public Swoop(int planeId, int destination, Rotations rotation) {
        super(PlaneActions.SWOOP);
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
        // Produces "Swoop <from>-<to>/<direction>", naming both cells, unlike the dive's shorter
        // form.
        return new StringBuilder("Swoop ").append(topology.cellToDescription(p.location))
                .append("-")
                .append(topology.cellToDescription(destination))
                .append("/")
                .append(topology.directionName(r.twist[p.direction]))
                .toString();
    }


    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        final CrosshairsGame game = (CrosshairsGame) resolver;
        // The height change is read straight from the SWOOP constant here, while apply uses
        // heightDelta().
        final int height = game.pieces[planeId].height + PlaneActions.SWOOP.heightDelta;
        final int direction = rotation.twist[game.pieces[planeId].direction];

        return PlaneSkin.key(game.mover, height, direction);
    }

    @Override
    public void apply(CrosshairsGame game) {
        // The twist lookup uses the plane's direction at the moment apply runs, so calling it on a
        // different state from the one the action was built from gives a different facing than the
        // notation showed.
        game.doSwoop(planeId, destination, rotation.twist[game.pieces[planeId].direction], heightDelta());
    }
}
