package game.cf.emergo;

import aiai.core.action.ActionInstance;

/**
 * Moves use two cell numberings: internal cells (internalFrom/internalTo) and topology cells
 * (fromCell/toCell), linked by Emergo.cellToTopologyCell.
 */
public interface EmergoAction extends ActionInstance
{
  
  /**
   * @return the cell where this action moves something from (-1 for no cell / add)
   */
  int internalFrom(Emergo emergo);
  
  /**
   * @return where action moves something to
   */
  int internalTo(Emergo emergo);
  
}
