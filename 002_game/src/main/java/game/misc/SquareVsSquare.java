/*
 * Two players fill a grid, and on later turns they also take over opponent cells. A player wins by
 * owning a cell together with the three neighbours that complete a 2x2 block around it. board
 * holds 0 for an empty cell, or the owning player. The phase comes from histCount parity: zero or
 * odd means placing on an empty cell, nonzero even means converting an opponent cell. The turn
 * passes only after the first placement and after each conversion.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ChangeOwner;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.DiscSkin;

public class SquareVsSquare extends BaseGame
{
  public SquareVsSquare()
  {
  }
  public SquareVsSquare deepCopy()
  {
    return new SquareVsSquare(this);
  }
  public SquareVsSquare(SquareVsSquare that)
  {
    super(that);
    this.board = that.board.clone();
  }
  
  public void init(Object resolver, Object json) throws FactoryException
  {
    super.init(resolver, json);
    board = new int[topology.cellCount()];
  }
  int[] board;

  @Override
  public List<ActionInstance> generateActions()
  {
      if (!actions.isEmpty())
        return actions;
      // For example, histCount 2 or 4 is a conversion step, while 0, 1 and 3 are placement steps;
      // mover ^ 3 is the opponent.
      boolean isFlip = (histCount != 0) && ((histCount & 1) == 0);
      
      if (isFlip)
      {
        for (int cell=0;cell<board.length;cell++)
          if (board[cell] == (mover ^ 3))
            actions.add(new ChangeOwner(cell, mover));
      }
      else
      {
        for (int cell=0;cell<board.length;cell++)
          if (board[cell] == 0)
            actions.add(new Add(cell));
      }
      if (actions.isEmpty())
        actions.add(new ForcedPass());
      return actions;
  }

  @Override
  public void applyAction(ActionInstance ai)
  {
    // An Add at histCount 0 passes the turn, while a later Add keeps the mover for the conversion
    // step that follows. ForcedPass sets winner to -1 and does not advance the player.
    switch (ai.idx())
    {
      case Add.IDX:
        board[ai.toCell(this)] = mover;
        checkWin(ai.toCell(this));
        if (histCount == 0)
            advancePlayer();
        break;
      case ChangeOwner.IDX:
        board[ai.toCell(this)] = mover;
        checkWin(ai.toCell(this));
        advancePlayer();
        break;
      case ForcedPass.IDX:
        winner = -1;
        break;
    }
  }

  /**
   * Reads the eight neighbour slots in the order the locals name them, counting an off-board slot
   * (-1) as empty. It then tests the four 2x2 blocks that contain the cell, which the caller has
   * already given to mover. It only ever sets winner, never clears it.
   */
  private void checkWin(int cell)
  {
    int NW, N, NE, E, SE, S, SW, W;

    int[] adj = topology.adjacencies()[cell];
    NW = (adj[0] < 0) ? 0 : board[adj[0]];
    N  = (adj[1] < 0) ? 0 : board[adj[1]];
    NE = (adj[2] < 0) ? 0 : board[adj[2]];
    E  = (adj[3] < 0) ? 0 : board[adj[3]];
    SE = (adj[4] < 0) ? 0 : board[adj[4]];
    S  = (adj[5] < 0) ? 0 : board[adj[5]];
    SW = (adj[6] < 0) ? 0 : board[adj[6]];
    W  = (adj[7] < 0) ? 0 : board[adj[7]];
    if ((N == mover && NE == mover && E == mover)
     || (E == mover && SE == mover && S == mover)
     || (S == mover && SW == mover && W == mover)
     || (W == mover && NW == mover && N == mover))
      winner = mover;
  }

  @Override
  public List<Skin> skins()
  {
      List<Skin> skins = super.skins();
      skins.add(new DiscSkin());
      return skins;
  }
  @Override
  public String getPlayerName(int player)
  {
    // Any player number other than 1 is reported as Blue.
    return player == 1 ? "Red(p1)" : "Blue(p2)";
  }
  @Override
  public List<DrawableItem> drawables(Object resolver)
  {
    List<DrawableItem> results = super.drawables(resolver);
    
    for (int cell = 0; cell < board.length; cell++)
    {
      int owner = board[cell];
      if (owner == 0)
        continue;
      results.add(new DrawableItem(cell, DiscSkin.key(owner)));
    }
    return results;
  }
  @Override
  public int[] getOwnedPieceCounts()
  {
    return super.countPieces(board);
  }

  @Override
  public void nullMove()
  {
      // Uses the same parity as generateActions and advances the player only on a conversion step,
      // as applying a ChangeOwner would.
      boolean isFlip = (histCount != 0) && ((histCount & 1) == 0);
      if (isFlip)
          advancePlayer();
      histCount++;
      actions.clear();
      actionHashes = null;
  }
}
