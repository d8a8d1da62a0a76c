/*
 * Describes a withdrawal capture: the piece on cell steps one link in direction dirn, and
 * Fanorona.applyAction removes the unbroken run of enemy pieces behind the starting cell, opposite
 * dirn. Only the start and direction are stored. The landing cell is looked up in the game's
 * topology on each call, so every method taking a resolver expects a Fanorona.
 */
package game.trad.fanorona;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class BackwardCapture implements ActionInstance
{
    final int cell, dirn;
    
    
    
    public BackwardCapture(final int cell, final int dirn) {super(); this.cell = cell; this.dirn = dirn;}
    
    
    
    @Override
    public <T extends Domain> boolean isKeyCell(final T resolver, final int test)
    {
        if (test == fromCell(resolver) || test == toCell(resolver)) return true; else return false;
    }
    @Override
    public <T extends Domain> boolean isKeyCode(final T resolver, final int code) {return false;}
    @Override
    public <T extends Domain> int fromCell(final T resolver) {return cell;}
    @Override
    public <T extends Domain> int toCell(final T resolver) {final Topology t = ((Fanorona)resolver).topology(); return t.adjacencies()[cell][dirn];}
    @Override
    public <T extends Domain> int[] keyCells(final T resolver) {return new int[]{fromCell(resolver), toCell(resolver)};}
    @Override
    public <T extends Domain> long relativeHash(final T resolver) {return 0L;}
    @Override
    public <T extends Domain> String notation(final T resolver)
    {
        // The capture marker goes in front, x then from, a dash, then to, while ForwardCapture
        // puts it at the end, so the two kinds read differently.
        final Topology t = ((Fanorona)resolver).topology(); return new StringBuilder("x").append(t.cellToDescription(cell)).append("-").append(t.cellToDescription(toCell(resolver))).toString();
    }
    @Override
    public ActionDisplayType displayType() {return ActionDisplayType.TRANSLATE;}
    @Override
    public ActionDisplayStyle displayStyle() {return ActionDisplayStyle.DEFAULT;}
    @Override
    public int priority() {return 0;}
    @Override
    public boolean isPass() {return false;}
    @Override
    public boolean isSwapSides() {return false;}
    /**
     * Fanorona.applyAction switches on this value, so it must differ from ForwardCapture.IDX and
     * Translate.IDX.
     */
    public static final int IDX = 2;
    @Override
    public int idx() {return IDX;}
 
}
