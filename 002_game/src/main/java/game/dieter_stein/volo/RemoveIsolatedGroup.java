/*
 * Removes a set of cells, held as a bitboard, as a single action. Its origin is the lowest set
 * cell, and it has no destination. Its notation joins each cell's description with a leading '-'.
 * Its key cells are every cell in the group. Action index 2.
 */
package game.dieter_stein.volo;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

/**
 * Remove an isolated group of pieces because they are no longer attached
 * to the main group.
 * 
 *
 */
public class RemoveIsolatedGroup extends AbstractActionInstance
{
  
  /**
   * Keeps the caller's bitboard itself, so later changes to that bitboard also change this action.
   */
  final IBitBoard2D group;
  public static final int IDX = 2;

  /**
   * The group of cells to be removed
   * @param group
   */
  public RemoveIsolatedGroup(IBitBoard2D group)
  {
    this.group = group;
  }

  
  @Override
  public <T extends Domain> int fromCell(T resolver)
  {
    return group.nextSetBit(0);
  }

  @Override
  public <T extends Domain> int toCell(T resolver)
  {
    // Removed pieces leave the board, so there is no target cell.
    return -1;
  }

  @Override
  public <T extends Domain> String notation(T resolver)
  {
    Topology t = ((Game) resolver).topology();
    StringBuilder sb = new StringBuilder();
    // Walks the set bits in ascending order, so cells described "a1" and "b2" give "-a1-b2".
    for (int cell = group.nextSetBit(0); cell >= 0; cell = group.nextSetBit(cell+1))
      sb.append('-').append(t.cellToDescription(cell));
    return sb.toString();
  }


  @Override
  public ActionDisplayType displayType() { return ActionDisplayType.REMOVE; }


  @Override
  public <T extends Domain> int[] keyCells(T resolver)
  {
    return BitBoard2DUtils.toArray(group);
  }


  @Override
  public int idx() { return IDX; }

  
}
