/*
 * Each orientation lists the adjacency-direction indices of the cells a piece covers besides its
 * base cell: none for DOT, three for BOX.
 */
package game.st.four;

public enum FourPieceOrientation
{
  DOT(new int[]{}),
  V(new int[]{1}),
  H(new int[]{3}),
  NE(new int[]{1, 3}),
  NW(new int[]{7, 1}),
  SE(new int[]{3, 5}),
  SW(new int[]{5, 7}),
  BOX(new int[]{1, 2, 3});
  
  final int[]   directions ;
  
  
  
  FourPieceOrientation(int[] directions)
  { this.directions = directions ; }////////////////////////////////////////////////////////////////////////////
}/* end FourPieceOrientation */
