package game.nick_bentley.muto;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

/**
 * A lightweight wrapper for adding a specific Muto piece.
 * Normally an ActionInstance includes permuting from a possible set of pieces to discover the
 * one that actually corresponds to that action.
 * For Muto we already know exactly what we're placing, so just remember that directly.
 */
public class AddMuto extends Add {

  /**
   * Indexed by colour 1 to 4, so slot 0 stays null and is never used for a real piece.
   */
  private static final String[] COLOUR_NAMES = new String[]{
          null,
          "Red",
          "Orange",
          "Green",
          "Blue"
  };

  final int colour;

  public AddMuto(int cell, int colour) {
    super(cell);
    this.colour = colour;
  }

  @Override
  public int fromCell(Domain resolver) {
    // The source cell depends on whose turn it is, so it is looked up from the current game state
    // rather than stored.
    return ((Muto)resolver).cellForColour(colour);
  }

  @Override
  public String notation(Domain resolver) {
    return COLOUR_NAMES[colour] + " " + super.notation(resolver);
  }
}
