/*
 * A capturing move made of one or more jumps. It records the starting cell, every captured cell,
 * and every landing cell in order, all as internal cells. Only the start and the last landing are
 * exposed as from and to cells. Captures are used only by the drawer, which crosses them out.
 */
package game.cf.emergo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;

public final class EmergoJump implements EmergoAction
{
  final int from;
  final int captures[];
  /**
   * Must hold at least one entry, since internalTo reads its last element.
   */
  final int landings[];  // final landing is implicitly where we place the mover
  
  /**
   * The arrays are stored as given, not copied.
   */
  public EmergoJump(int from, int captures[], int landings[]) 
  {
    this.from = from;
    this.captures = captures;
    this.landings = landings;
  }

  @Override
  public int priority() { return 0; }

  @Override
  public boolean isPass() { return false; }

  @Override
  public boolean isSwapSides() { return false; }

  /**
   * Only the start and final landing are key cells; intermediate landings and captures are not.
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
   * The destination is the last landing. An empty landings array makes this throw.
   */
  @Override
  public int internalTo(Emergo emergo) { return landings[landings.length - 1]; }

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
    // The notation is the start cell followed by "x" and each landing. A start of a1 with landings
    // c3 and e5 gives "a1xc3xe5". Captured cells do not appear in it.
    Emergo emergo = (Emergo)resolver;
    StringBuilder sb = new StringBuilder();
    sb.append(emergo.cellName(internalFrom(emergo)));
        
    for (int cell : landings)
      sb.append('x').append(emergo.cellName(cell));
    return sb.toString();
  }

  @Override
  public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }

  @Override
  public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
  
  
  /**
   * EmergoGameDrawer matches this value to draw the jump path and capture marks.
   */
  public static final int IDX = 1002;
  @Override
  public int idx() { return IDX; }

}
