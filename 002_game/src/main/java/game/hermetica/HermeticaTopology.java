/*
 * Hex-hex topology that unlinks each Hermetica.BORDER cell after the usual adjacency setup.
 */
package game.hermetica;

import world.topology.HexHex;

public class HermeticaTopology extends HexHex {

  @Override
  public void setAdjacencies() { 
    super.setAdjacencies();
    for (int cell : Hermetica.BORDER) {
      unlink(cell);
    }
  }
  
}
