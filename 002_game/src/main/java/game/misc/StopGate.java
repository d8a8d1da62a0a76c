/*
 * Plays a domino game in which each turn covers two empty adjacent cells. A player with no
 * placement is given a ForcedPass, and applying it makes the other player the winner. board holds
 * 0 for empty, HORIZONTAL or VERTICAL at a domino's anchor cell, and FILLER at its second cell.
 * Normally player 1 places only horizontal dominoes and player 2 only vertical ones; with
 * isImpartial set, both players may place either.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.BlankDominoSkin;

public class StopGate extends BaseGame
{
  /**
   * Carries the second cell and the orientation so that applyAction can fill both cells; relhash
   * is the XOR of the two cells' hashes[0] entries.
   */
  public static final class DoubleAdd extends Add
  {
    public final int dirn;
    public final int ncell;
    public DoubleAdd(long relhash, int cell, int ncell, int dirn)
    {
      super(relhash, cell);
      this.dirn = dirn;
      this.ncell = ncell;
    }
    public String notation(Domain resolver)
    {
      // Appends 'e' for horizontal and 'n' for vertical to the anchor's description, so a
      // horizontal domino anchored at a cell described as c3 reads c3e.
      return new StringBuilder(((Game)resolver).topology().cellToDescription(cell())).append((dirn == HORIZONTAL) ? 'e' : 'n').toString();
    }
  }

  /**
   * HORIZONTAL and VERTICAL serve both as player numbers and as orientation codes; FILLER ^ mover
   * turns 1 into 2 and 2 into 1.
   */
  private static final int HORIZONTAL = 1;   // p1 plays these
  private static final int VERTICAL = 2;
  private static final int FILLER = 3;
  int[] board;
  boolean isImpartial;
  
  public StopGate()
  {
  }
  public void init(Object resolver, Object json) throws FactoryException {
      super.init(resolver, json);
      int cellCount = topology.cellCount();
      
      board = new int[cellCount];
      // Defaults to false, which ties each orientation to one player.
      isImpartial = JSONUtilities.findBoolean(json, "isImpartial", false);
      
      mover = HORIZONTAL;
  }

  public StopGate(StopGate target)
  {
    super(target);
    this.board = Arrays.copyOf(target.board, target.board.length);
    this.isImpartial = target.isImpartial;
  }

  @Override
  public boolean isTerminal()
  {
    // Only a recorded winner ends the game, and applyAction sets one only when a pass is applied.
    if (winner != 0)
      return true;
    return false;
  }

  @Override
  public List<ActionInstance> generateActions()
  {
    if (!actions.isEmpty())
      return actions;
      
    long relhash;
    for (int cell = 0; cell < board.length; cell++)
    {
      // In impartial mode, an empty cell can yield two moves, one for each orientation.
      if (board[cell] == 0 && (mover == HORIZONTAL || isImpartial))   // check horizontal
      {
        int ncell = topology.adjacencies()[cell][1];   // EAST is the second adjacency in our schema; if it's -1, then it was off board
        if (ncell >= 0 && board[ncell] == 0)  // only if the space is empty and not along the edge
        {
          relhash = hashes[0][cell] ^ hashes[0][ncell];
          actions.add(new DoubleAdd(relhash, cell, ncell, HORIZONTAL));
        }
      }
      if (board[cell] == 0 && (mover == VERTICAL || isImpartial))   // check vertical
      {
        int ncell = topology.adjacencies()[cell][0];   // NORTH is the first adjacency in our schema; if it's -1, then it was off board
        if (ncell >= 0 && board[ncell] == 0)  // only if the space is empty and not along the edge
        {
          relhash = hashes[0][cell] ^ hashes[0][ncell];
          actions.add(new DoubleAdd(relhash, cell, ncell, VERTICAL));
        }
      }
    }
    // The pass is hashed with phashes[0].
    if (actions.isEmpty())
      actions.add(new ForcedPass(phashes[0]));
    return actions;
  }

  @Override
  public void applyAction(ActionInstance rawAi)
  {
    if (rawAi.isPass())
      winner = (FILLER ^ mover);  // the OTHER player has won!
    else
    {
      // Only a DoubleAdd reaches this cast, since generateActions builds no other non-pass move.
      DoubleAdd ai = (DoubleAdd)rawAi;

      int cell = ai.cell();
      board[cell] = ai.dirn;   // set the proper dirn
      board[ai.ncell] = FILLER;   // set the filler
      // Advances only after a placement; a pass ends the game instead.
      advancePlayer();
    }
  }

  @Override
  public StopGate deepCopy()
  {
    return new StopGate(this);
  }
  
  
  public List<Skin> skins()
  {
      List<Skin> skins = super.skins();
      skins.add(new BlankDominoSkin());
      return skins;
  }
  @Override
  public List<DrawableItem> drawables(Object resolver)
  {
    List<DrawableItem> results = super.drawables(resolver);
    
    // Only anchor cells are drawn and FILLER cells are skipped, so each domino is one item keyed
    // by its orientation.
    for (int cell : topology.liveCells())
      switch (board[cell])
      {
        case 1:
        case 2: results.add(new DrawableItem(cell, BlankDominoSkin.key(board[cell])));
      }
    return results;
  }
  @Override
  public int[] getOwnedPieceCounts()
  {
      // In impartial mode, every domino counts in slot 0, because its orientation does not show
      // who placed it; otherwise the orientation equals the player number.
      int[] count = new int[numPlayers+1];
      
      for (int cell : topology.liveCells())
      {
        switch (board[cell])
        {
          case 1:
          case 2: count[isImpartial ? 0 : board[cell]]++; break;
        }
      }
      return count;
  }
  @Override
  public void nullMove()
  {
      defaultNullMove();
  }

}
