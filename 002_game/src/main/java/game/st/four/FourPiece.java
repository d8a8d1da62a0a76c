/*
 * Holds one piece's type, owner, orientation, board cell and embargo flag. Unplaced pieces carry
 * owner 1 or 2 and cell -1. pinToBoard sets owner to -1 and records the cell and orientation, and
 * FourGame uses that to drop the piece from move generation and draw it on the board. hashValue
 * XORs the type's per-cell hashes over the piece's footprint.
 */
package game.st.four;

public class FourPiece
{
  public        FourPieceOrientation      orientation ;
  public        boolean                   isEmbargoed ;
  public        FourPieces             pieceDetails ;
  public        int                       owner ;
  public        int                       cell ;
  
  
  
  public FourPiece(FourPieces pieceType)
  { pieceDetails = pieceType ;
    owner = -1 ; cell = -1 ;
    isEmbargoed = false ;
    orientation = pieceDetails.defaultOrientation ; }///////////////////////////////////////////////////////////////////////////////
  
  
  
  public FourPiece(FourPiece other)
  { isEmbargoed = other.isEmbargoed ;
    owner = other.owner ;
    cell = other.cell ;
    // pieceDetails is an enum constant, so sharing it between copies is enough.
    pieceDetails = other.pieceDetails ;
    orientation = other.orientation ; }///////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Combines the piece's hashes for the base cell and for each cell it
   * covers in the given orientation.
   */
  public long hashValue(FourGame game, int baseCell, FourPieceOrientation dirn)
  {
    final int[]   ncells = game.internalTopology().adjacencies()[baseCell];
    // XOR makes the result independent of direction order. An exception from a neighbour index is
    // printed, and that cell is left out of the hash.
    long  relHash = game.hashes[pieceDetails.hashIdx][baseCell] ;
    for (int d: dirn.directions)
    { try { relHash ^= game.hashes[pieceDetails.hashIdx][ncells[d]] ; }
      catch (Throwable t)
      { t.printStackTrace();
        System.out.println("=== hashIdx = "+pieceDetails.hashIdx +
                           ", baseCell="+baseCell+"("+game.internalTopology().cellToDescription(baseCell)+"), " +
                           "dirn="+dirn+", d="+d);
      }
    }
    return relHash ;
  }///////////////////////////////////////////////////////////////////////////////
  
  
  
  public String originalImageKey()
  { return pieceDetails.defaultImageKey(isEmbargoed);
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  public void pinToBoard(FourGame game, int baseCell, FourPieceOrientation dirn)
  { owner = -1 ;
    cell = baseCell ;
    orientation = dirn ; }////////////////////////////////////////////////////////////////////////////
  
  
  
  public void setOwner(int owner)
  { this.owner = owner ; }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Returns 0 when embargo, type, owner and cell all match, and minus one for each field that
   * differs, so -4 means all four differ; orientation is not compared.
   */
  public int similar(FourPiece piece)
  { int        diff = 0 ;
    if (isEmbargoed != piece.isEmbargoed) diff -- ;
    if (pieceDetails != piece.pieceDetails) diff -- ;
    if (owner != piece.owner) diff -- ;
    if (cell != piece.cell) diff -- ;
    return diff ; }///////////////////////////////////////////////////////////////////////////////
  
  
  
  public FourPiece deepCopy()
  { return new FourPiece(this) ; }///////////////////////////////////////////////////////////////////////////////
  
  
}/* end FourPiece */
