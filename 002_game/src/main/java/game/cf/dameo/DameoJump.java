/*
 * Describes one capture sequence: the start cell, the cells taken and the cell landed on after
 * each capture, held in two arrays of equal length where landings[i] follows captures[i]. Its
 * destination is the last landing. DameoGame creates it in addLongestOnly and reads the arrays
 * directly when applying it, as the drawer does when showing it.
 */
package game.cf.dameo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

public final class DameoJump implements ActionInstance
{
  /**
   * Distinct from DameoStep.IDX so applyAction and the drawer can switch on idx().
   */
  public final static int IDX = 1002;

  final int from;
  final int[] captures;
  final int[] landings;

  public DameoJump(int from,  int[] captures, int[] landings)
  {
    this.from = from;
    this.captures = captures;
    this.landings = landings;
  }

  @Override
  public int priority() { return 0; }

  @Override public boolean isPass() { return false; }
  @Override public boolean isSwapSides() { return false; }

  @Override
  public <T extends Domain> boolean isKeyCell(T resolver, int cell)
  {
    // Only the start and the final landing are key cells; intermediate landings are not.
    return cell == from || cell == toCell(resolver);
  }

  @Override
  public <T extends Domain> boolean isKeyCode(T resolver, int code) { return false; }
  @Override
  public <T extends Domain> int fromCell(T resolver) { return from; }
  @Override
  public <T extends Domain> int toCell(T resolver) { return landings[landings.length - 1]; }

  @Override
  public <T extends Domain> int[] keyCells(T resolver)
  {
    return new int[] { fromCell(resolver), toCell(resolver) };
  }
  @Override
  public <T extends Domain> long relativeHash(T resolver) { return -1L; }

  @Override
  public <T extends Domain> String notation(T resolver)
  {
    DameoGame game = (DameoGame) resolver;
    final StringBuilder sb = new StringBuilder();
    sb.append(game.cellName(from));
    // Each landing is prefixed with x, so start S with landings L1 and L2 reads SxL1xL2.
    for (int cell : landings)
    {
      sb.append('x').append(game.cellName(cell));
    }
    return sb.toString();
  }

  @Override
  public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }
  @Override
  public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }

  @Override
  public int idx() { return IDX; }
}
