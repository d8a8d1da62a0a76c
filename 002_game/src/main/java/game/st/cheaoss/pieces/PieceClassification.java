/*
 * Seven categories for grouping piece types, ROYAL through WEIRD.
 */
package game.st.cheaoss.pieces;

public enum PieceClassification {
  ROYAL,
  IMMOBILISER,
  STRONG,
  NORMAL,
  SLOW,
  UNIQUE,
  WEIRD
}
