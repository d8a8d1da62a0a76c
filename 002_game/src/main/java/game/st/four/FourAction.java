/*
 * Represents placing one four-game piece at a board cell in a named orientation, and answers
 * display questions by translating board cells into display cells. The source is never stored:
 * getFrom returns the piece's start location. fromCell maps it with the mover as the second
 * argument, while toCell and keyCells use NO_DIRECTION for the board side. keyCells adds the
 * destination's neighbours in the orientation's directions. Notation and image key come from the
 * piece's details and the orientation.
 */
package game.st.four;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import java.util.Arrays;

public class FourAction extends AbstractActionInstance implements ActionResolvesGraphically
{
  final FourPieceOrientation dirn;    // The direction for naming
  final int to;                       // The destination
  FourPiece piece;                    // The 'moving' piece
      
  public FourAction(long relhash,int to,FourPiece piece,FourPieceOrientation dirn)
  {
    super(relhash);
    this.dirn = dirn;
    this.piece = piece;
    this.to = to;
  } 

  @Override
  public int fromCell(Domain resolver) {
    FourGame game = (FourGame)resolver;
    // The start location is mapped with the mover as the second argument, while toCell uses
    // NO_DIRECTION for the destination.
    return game.getDisplayCell(getFrom(),game.mover);
  }

  @Override
  public int toCell(Domain resolver) {
    FourGame game = (FourGame)resolver;
    return game.getDisplayCell(getTo(),Constants.NO_DIRECTION);
  }

  public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }

  public  int[] keyCells(Domain resolver) {
    FourGame game = (FourGame)resolver;
    final int ncells[] = game.topology().adjacencies()[to];
    // The array has room for the destination twice plus two cells per direction and is trimmed to
    // the filled count: with two directions it holds 6, and one negative lookup leaves 5.
    int[] results = new int[dirn.directions.length*2+2];
    int idx=0;
    results[idx++] = game.getDisplayCell(to,game.mover);
    results[idx++] = game.getDisplayCell(to,Constants.NO_DIRECTION);

    for (int d : dirn.directions)
      {
        int fc = game.getDisplayCell(ncells[d],game.mover);
        // A negative display cell means no display position, so it is skipped rather than stored.
        if (fc>=0) { results[idx++] = fc; }
        int tc = game.getDisplayCell(ncells[d],Constants.NO_DIRECTION);
        if (tc>=0) { results[idx++] = tc; }
      }
    return Arrays.copyOf(results,idx);
  }

  public String notation(Domain resolver)
  { FourGame game = (FourGame)resolver;
    // The text ends with the description of the display cell from toCell, not the raw board index.
    return piece.pieceDetails.displayName() + dirn.toString () + "-" + 
      game.topology().cellToDescription(toCell(resolver));
  }
  public int getTo() { return to; }
  public int getFrom() {
    // The source is always the piece's starting location, whatever the board holds.
    return piece.pieceDetails.startLocation;
  }

  public String destinationImageKey(Drawer drawer,Domain resolver,boolean isFlip)
  {
    return piece.pieceDetails.imageKey(dirn,false);
  }
}
