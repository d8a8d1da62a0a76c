/*
 * A single step: a piece moves from an internal cell one place in a given direction. The
 * destination is not stored. Each call to internalTo asks the game to resolve the direction from
 * the source.
 */
package game.cf.emergo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;

public final class EmergoStep implements EmergoAction
{
  
  private final int from;
  private final int dirn;
  
  public EmergoStep(int from, int dirn) { this.from = from; this.dirn = dirn; }
  

  @Override
  public int priority() { return 0; }

  @Override
  public boolean isPass() { return false; }

  @Override
  public boolean isSwapSides() { return false; }

  /**
   * The cell is compared with the topology fromCell and the topology toCell.
   */
  @Override
  public <T extends Domain> boolean isKeyCell(T resolver, int cell)
  { 
    if (cell != fromCell(resolver) && cell != toCell(resolver))
      return false;
    return true;
  }

  @Override
  public <T extends Domain> boolean isKeyCode(T resolver, int code) { return false; }

  @Override
  public int internalFrom(Emergo emergo) { return from; }

  /**
   * The destination is recomputed from the game on every call, so toCell, keyCells and notation
   * all depend on resolveDirection.
   */
  @Override
  public int internalTo(Emergo emergo) { return emergo.resolveDirection(from, dirn); }

  @Override
  public <T extends Domain> int fromCell(T resolver)
  {
    Emergo emergo = (Emergo)resolver;
    return emergo.cellToTopologyCell(internalFrom(emergo));
  }

  @Override
  public <T extends Domain> int toCell(T resolver)
  {
    Emergo emergo = (Emergo)resolver;
    return emergo.cellToTopologyCell(internalTo(emergo));
  }
  
  @Override
  public <T extends Domain> int[] keyCells(T resolver)
  { 
    return new int[] { fromCell(resolver), toCell(resolver) };
  }

  @Override
  public <T extends Domain> long relativeHash(T resolver) { return -1; }

  @Override
  public <T extends Domain> String notation(T resolver)
  {
    Emergo emergo = (Emergo)resolver;
    // The notation is source and destination joined by "-", such as "c3-d4".
    return emergo.cellName(internalFrom(emergo)) + 
        '-' + emergo.cellName(internalTo(emergo));
  }

  @Override
  public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }

  @Override
  public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
  
  
  /**
   * EmergoGameDrawer matches this value to draw a plain move highlight.
   */
  public static final int IDX = 1001;
  @Override
  public int idx() { return IDX; }

}
