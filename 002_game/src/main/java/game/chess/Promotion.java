/*
 * Holds, in final fields set once by the constructor, a piece, a bitboard of cells, a compulsory
 * flag and a piece set for promotion.
 */
package game.chess;

import aiai.core.utility.bitboard.IBitBoard2D;

import game.chess.piece.Piece;
import game.chess.piece.PieceSet;

public final class Promotion {

  public final Piece piece;

  public final IBitBoard2D locations;

  public final boolean isCompulsory;

  public final PieceSet targets;

  public Promotion(Piece piece, IBitBoard2D locations, boolean isCompulsory, PieceSet targets) {
    this.piece = piece;
    this.locations = locations;
    this.isCompulsory = isCompulsory;
    this.targets = targets;
  }

}
