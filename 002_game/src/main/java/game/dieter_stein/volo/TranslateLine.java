package game.dieter_stein.volo;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

/**
 * Move a group of pieces a given distance in one direction.
 * The resulting cells are kept so that the notation identifies the move.
 *
 */
public class TranslateLine extends AbstractActionInstance
{
  final IBitBoard2D group;
  final int direction;
  final int distance;
  final IBitBoard2D newGroup;  // cells occupied by the group after the move
  public static final int IDX = 1;
  
  /**
   * The group moves in a direction by a distance, ending up as newGroup
   * @param group
   * @param direction
   * @param distance
   * @param newGroup
   */
  public TranslateLine(IBitBoard2D group, int direction, int distance, IBitBoard2D newGroup)
  {
    // Both boards are copied so later changes by the caller cannot alter the action.
    this.group = group.deepCopy();
    this.direction = direction;
    this.distance = distance;
    this.newGroup = newGroup.deepCopy();
    // Each moving piece must map to exactly one destination cell.
    if (group.cardinality() != newGroup.cardinality())
      throw new UnsupportedOperationException("Old and new have different cardinality!");
  }
  
  @Override
  public <T extends Domain> int fromCell(T resolver)
  {
    return group.nextSetBit(0);
  }

  @Override
  public <T extends Domain> int toCell(T resolver)
  {
    Topology t = ((Game) resolver).topology();
    // Radial entries start one step away from the cell, so distance 1 is index 0; this is where
    // the lowest group cell lands.
    return t.radials()[fromCell(resolver)][direction][distance-1];
  }

  @Override
  public <T extends Domain> String notation(T resolver)
  {
    Topology t = ((Game) resolver).topology();
    StringBuilder sb = new StringBuilder();
    for (int cell = group.nextSetBit(0); cell >= 0; cell = group.nextSetBit(cell+1))
    {
      if (sb.length() > 0) sb.append('|');
      sb.append(t.cellToDescription(cell));
    }
    sb.append(' ');
    sb.append(t.directionName(direction));
    sb.append('*');
    sb.append(distance);
    sb.append('=');
    for (int cell = newGroup.nextSetBit(0); cell >= 0; cell = newGroup.nextSetBit(cell+1))
    {
      // The new cells always follow the separator, because the old group and the direction text
      // already fill the buffer.
      if (sb.length() > 0) sb.append('|');
      sb.append(t.cellToDescription(cell));
    }
    
    return sb.toString();
  }

  @Override
  public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }


  @Override
  public <T extends Domain> int[] keyCells(T resolver)
  {
    IBitBoard2D combined = group.deepCopy();
    // Old and new cells together, so both the origin and the destination are highlighted.
    combined.or(newGroup);
    return BitBoard2DUtils.toArray(combined);
  }


  @Override
  public int idx() { return IDX; }

  
}
