/*
 * A placement action that puts a new piece on an empty board cell. It stores only the internal
 * destination cell and reports no internal source (-1). For display, its source is one of two
 * off-board positions chosen by the side to move, and its destination is the internal cell
 * converted to a topology cell.
 */
package game.cf.emergo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.domain.Domain;

public final class EmergoAdd implements EmergoAction
{
  
  private final int to;
  
  public EmergoAdd(int to) { this.to = to; }
  

  @Override
  public int priority() { return 0; }

  @Override
  public boolean isPass() { return false; }

  @Override
  public boolean isSwapSides() { return false; }

  /**
   * Only the destination counts as a key cell. The off-board source returned by fromCell is never
   * matched here.
   */
  @Override
  public <T extends Domain> boolean isKeyCell(T resolver, int cell)
  { 
    if (cell == toCell(resolver))
      return true;
    return false;
  }

  @Override
  public <T extends Domain> boolean isKeyCode(T resolver, int code) { return false; }

  @Override
  public int internalFrom(Emergo emergo) { return -1; }

  @Override
  public int internalTo(Emergo emergo) { return to; }

  @Override
  public <T extends Domain> int fromCell(T resolver)
  {
    Emergo emergo = (Emergo)resolver;
    // These are the two indices just past the last topology cell, matching the two off-board
    // positions that EmergoOrthogonalisedBoard.createPositions appends. With 25 cells, mover 1
    // gives 25 and any other mover gives 26.
    return emergo.mover == 1 ? emergo.topology().cellCount() : emergo.topology().cellCount() + 1;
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
    return emergo.cellName(internalTo(emergo));
  }

  @Override
  public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }

  @Override
  public ActionDisplayType displayType() { return ActionDisplayType.ADD; }
  
  /**
   * EmergoGameDrawer switches on this value to draw a placement highlight instead of a move path.
   */
  public static final int IDX = 1000;
  @Override
  public int idx() { return IDX; }

}
