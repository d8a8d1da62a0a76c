/*
 * Lists the seven Tintas piece colours, each with its drawing colour from the shared palette, a
 * display name and a one-letter code. ColorPieceSkin paints one disc per constant in declaration
 * order and numbers them from 1.
 */
package game.dieter_stein.tintas;

import aiai.core.graphics.Colours;

import java.awt.Color;

/**
 * Describes the valid colours
 */
public enum TintasColours
{ WHITE(Colours.WHITE.getColour(), "White", "w")
, CYAN(Colours.CYAN.getColour(), "Cyan", "c")
, MAGENTA(Colours.MAGENTA.getColour(), "Magenta", "m")
, YELLOW(Colours.YELLOW.getColour(), "Yellow", "y")
, RED(Colours.RED.getColour(), "Red", "r")
, GREEN(Colours.GREEN.getColour(), "Green", "g")
, BLUE(Colours.BLUE.getColour(), "Blue", "b")
;

  /**
   * The fields have package access and are read directly, as ColorPieceSkin does with colour.
   */
  final Color colour;
  final String fullName;
  final String shortName;

  private TintasColours(final Color colour, final String fullName, final String shortName)
  {
    this.colour = colour;
    this.fullName = fullName;
    this.shortName = shortName;
  }
}
