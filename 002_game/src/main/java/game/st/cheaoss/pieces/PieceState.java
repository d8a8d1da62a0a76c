/*
 * Holds one piece's cell, owner, colour and type. The type is derived from the piece colour
 * together with the board colour of its cell, so moving a piece can change its type.
 */
package game.st.cheaoss.pieces;

import game.st.cheaoss.CheaossBoard;
import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.Colours;

public class PieceState {
  private int cell;
  private int owner;
  private Colours colour;
  private PieceType type;

  public int getCell() {
    return cell;
  }

  public void setCell(CheaossGame game, int cell) {
    this.cell = cell;
    int[] coords = game.topology().getCell(cell).gridPos;
    // Board colour at the cell's grid position; the pair is ordered low then high, so (a,b) and
    // (b,a) pick the same entry of pieceTypes.
    int c1 = CheaossBoard.BOARDS[game.numColours][coords[0]][coords[1]].index;
    int c2 = this.colour.index;
    int index = Colours.index(game.numColours, Math.min(c1,c2),Math.max(c1,c2));
    this.type = game.pieceTypes[index];
  }

  public int getOwner() {
    return owner;
  }

  public void setOwner(int owner) {
    this.owner = owner;
  }

  public Colours getColour() {
    return colour;
  }

  /**
   * Changing the colour leaves the type as is until the next setCell.
   */
  public void setColour(Colours colour) {
    this.colour = colour;
  }

  public PieceType getType() { return type; }

  public PieceState(CheaossGame game, int cell, int owner, Colours colour) {
    this.owner = owner;
    this.colour = colour;
    // The colour must be set first because setCell reads it.
    setCell(game, cell);
  }

  private PieceState(int cell, int owner, Colours colour, PieceType type) {
    this.owner = owner;
    this.colour = colour;
    this.cell = cell;
    this.type = type;
  }

  /**
   * Copies the stored type directly, so no game is needed to recompute it.
   */
  public PieceState deepCopy() {
    return new PieceState(this.cell, this.owner, this.colour, this.type);
  }

  @Override
  public String toString() {
    return "PieceDetails {" +
        "cell=" + cell +
        ", owner=" + owner +
        ", colour=" + colour +
        ", type=" + type +
        '}';
  }
}
