/*
 * Describes placing a new ring or dot on a board cell, and maps each of the four piece layers to
 * an off-board reserve cell that serves as the action's source.
 */
package game.jmagm.duplohex;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class DuploAdd extends AbstractActionInstance {
    
    final int cell, layer;
    
    public static final int IDX = 1;
    
    public static final int WRING = 0;
    public static final int BRING = 1;
    public static final int WDOT = 2;
    public static final int BDOT = 3;
    
    public DuploAdd(long relhash, int cell, int layer) {
        super(relhash);
        this.cell = cell;
        this.layer = layer;
    }

    @Override
    public int fromCell(Domain resolver) {
        // Both game types are accepted as resolver; any other Domain reaches the cast in the else
        // branch and throws ClassCastException.
        if(resolver instanceof DuploLineGame) {
            DuploLineGame game = (DuploLineGame) resolver;
            return cellForLayer(game.topology(), layer);
        } else {
            return cellForLayer(((DuploHexGame)resolver).topology(), layer);
        }
    }

    @Override
    public int toCell(Domain resolver) {
        return cell;
    }

    @Override
    public String notation(Domain resolver) {
        // Layers 0 and 1 are rings and 2 and 3 are dots, so layer 3 gives "Disc-" followed by the
        // target cell's description.
        boolean isRing = layer < 2;
        return (isRing ? "Ring-" : "Disc-") + ((Game)resolver).topology().cellToDescription(toCell(resolver));
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.ADD;
    }
    
    public int cell() {
        return cell;
    }
    
    public int layer() {
        return layer;
    }

    @Override
    public int idx() {
        return IDX;
    }
    
    /**
     * Reserve cells sit just past the last board cell in the order white ring, white dot, black
     * ring, black dot; on a 25-cell board they are 25, 26, 27 and 28, and an unknown layer yields
     * -1.
     */
    public static int cellForLayer(Topology t, int layer) {
        switch(layer) {
            case WRING: return t.cellCount();
            case BRING: return t.cellCount() + 2;
            case WDOT: return t.cellCount() + 1;
            case BDOT: return t.cellCount() + 3;
            default: return -1;
        }
    }
    

}
