/*
 * Places a cloud on a cell. No plane is involved, so the action has no source cell and previews
 * with the cloud skin's image instead of a plane sprite.
 */
package game.st.crosshairs.actions;

import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.st.crosshairs.CloudSkin;
import game.st.crosshairs.CrosshairsGame;

public final class Cloud extends BasePlaneAction
{

    //-------------------------------------------------------------------------

    private final int destination;

    //-------------------------------------------------------------------------

    public Cloud(final int destination)
    {
        super(PlaneActions.CLOUD);
        this.destination = destination;
    }

    //-------------------------------------------------------------------------

    @Override
    public final int fromCell(Domain resolver)
    {
        // -1 because the cloud is not moved from any cell.
        return -1;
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

        return "Cloud " + topology.cellToDescription(destination);
    }

    //-------------------------------------------------------------------------

    @Override
    public String destinationImageKey(final Drawer drawer, final Domain resolver, boolean isFlip)
    {
        // Uses CloudSkin's simple class name as the image key, not a key per player or per
        // direction.
        return CloudSkin.class.getSimpleName();
    }

    //-------------------------------------------------------------------------

    @Override
    public void apply(final CrosshairsGame game)
    {
        // All board changes for this action happen inside game.doCloud.
        game.doCloud(destination);
    }

}
