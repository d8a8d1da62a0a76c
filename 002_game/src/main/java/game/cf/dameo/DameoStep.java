/*
 * Represents one non-capturing move from one cell to another, used for both man steps and king
 * slides. DameoGame reads from and to directly in applyAction, and the notation joins the two cell
 * names with a hyphen.
 */
package game.cf.dameo;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

public final class DameoStep implements ActionInstance
{
  /**
   * Distinct from DameoJump.IDX so the game and drawer tell the two apart by idx().
   */
  public static final int IDX = 1001;

  final int from;
  final int to;

  public DameoStep(int from, int to)
  {
    this.from = from;
    this.to = to;
  }

  @Override
  public int priority() { return 0; }

  @Override public boolean isPass() { return false; }
  @Override public boolean isSwapSides() { return false; }

  @Override
  public <T extends Domain> boolean isKeyCell(T resolver, int cell)
  {
    return (cell == from || cell == to);
  }

  @Override
  public <T extends Domain> boolean isKeyCode(T resolver, int code) { return false; }
  @Override
  public <T extends Domain> int fromCell(T resolver) { return from; }
  @Override
  public <T extends Domain> int toCell(T resolver) { return to; }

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
    // The resolver must be the DameoGame, which supplies cell names.
    DameoGame game = (DameoGame) resolver;
    return game.cellName(from) + "-" + game.cellName(to);
  }

  @Override
  public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }
  @Override
  public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }

  @Override
  public int idx() { return IDX; }
}
