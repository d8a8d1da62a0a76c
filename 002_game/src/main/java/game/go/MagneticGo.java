/*
 * Plays a magnetic Go variant on BaseGame, keeping stone owners (0 empty, 1 or 2) in board and
 * stones lost per player in counts; init must run first to allocate both. A move fills any empty
 * cell. Then, along each radial ray, the nearest own stone is pushed one cell outward and the
 * nearest enemy stone is pulled one cell inward, when there is room. Enemy groups without
 * liberties are removed next, then the mover's own. An own loss, a pass, or ten losses decide the
 * game.
 */
package game.go;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public class MagneticGo extends BaseGame
{
  protected int[] board;
  protected int[] counts;  
  private static final int CAPTURE_LIMIT = 10;
  
  //-------------------------------------------------------------------------
  
  public MagneticGo()
  {
    super();
  }
  
  /**
   * Copy constructor.
   * @param other the game to copy
   */
  public MagneticGo(final MagneticGo other)
  {
    super(other);
    board = other.board.clone();
    // The clones let the copy made by deepCopy play on without touching this game's arrays.
    counts = other.counts.clone();
  }
  
  //-------------------------------------------------------------------------
  
  public void init(Object finder, Object in) throws FactoryException
  {
    super.init(finder, in);
    board = new int[topology.cellCount()];
    counts = new int[numPlayers+1];
  }
  
  //-------------------------------------------------------------------------
  
  /**
   * Generate legal moves given the current game state.
   * @return a list of actions
   */
  public List<ActionInstance> generateActions()
  {
    // A non-empty cached list is returned as is, so the cache must be cleared whenever the turn
    // changes, as nullMove does.
    if (actions.size() > 0)
      return actions;
    for (int cell = 0; cell < board.length; cell++)
      if (board[cell] == 0)
        actions.add(new Add(-1L, cell));
    // Reached only on a full board; applying this pass makes the opponent the winner.
    if (actions.size() == 0)
      actions.add(new ForcedPass(phashes[0]));
    return actions;
  }
  
  /**
   * Apply an action to the game state.
   * @param ai the action to apply
   */  
  public void applyAction(final ActionInstance ai)
  {
    if (!ai.isPass())
    {
      int cell = ai.toCell(null);
      // Players are 1 and 2, so mover^3 is the opponent: 1^3 = 2 and 2^3 = 1.
      board[cell] = mover;
      hash ^= hashes[mover][cell];
      for (int ray[] : topology.radials()[cell])
      {
        if (ray.length < 2) continue;
        int i = 0;
        while (i < ray.length)
        {
          if (board[ray[i]] == 0) i++;
          else break;
        }
        if (i >= ray.length) continue;
        // The own stone moves out only if the next cell on the ray exists and is empty.
        if (board[ray[i]] == mover && i+1 < ray.length && board[ray[i+1]] == 0)
        {
          board[ray[i+1]] = mover;
          board[ray[i]] = 0;
          hash ^= hashes[mover][ray[i+1]];
          hash ^= hashes[mover][ray[i]];
        }
        else if (board[ray[i]] == (mover^3) && i > 0)
        {
          board[ray[i-1]] = mover^3;
          board[ray[i]] = 0;
          hash ^= hashes[mover^3][ray[i]];
          hash ^= hashes[mover^3][ray[i-1]];
        }
      }
      
      // Opponent groups are removed first, so a move that captures can free its own group before
      // self-capture is checked.
      checkCaptures(mover^3);
      if (checkCaptures(mover))
        winner = mover^3;
      if (winner == 0)
      {
        if (counts[mover] >= CAPTURE_LIMIT || counts[mover^3] >= CAPTURE_LIMIT)
        {
          if (counts[mover] >= CAPTURE_LIMIT && counts[mover^3] >= CAPTURE_LIMIT)
            winner = -1;
          else if (counts[mover] >= CAPTURE_LIMIT)
            winner = mover^3; // mover has lost too many stones, opponent wins
          else winner = mover;
        }
      }
    }
    else winner = mover^3;

    advancePlayer();
  }
  
  /**
   * @return the current game state in some visual representation 
   */
  public String stateDescription()
  {
    return super.stateDescription()
        + "\nCaptures: "
        + "White=" + counts[2]
        + ", Black=" + counts[1]; 
  }
  
  /**
   * Flood-fills each unvisited group of player's stones with an explicit stack and removes every
   * group with no empty neighbour. It clears those stones' hash entries, adds their number to
   * counts[player], and reports whether any stone was removed.
   */
  private boolean checkCaptures(int player)
  {
    int[] stack = new int[board.length];
    int[] groups = new int[board.length];
    int[] liberties = new int[board.length];
    int[] captures = new int[board.length];
    int[] groupCells = new int[board.length];
    int capCount = 0;
    int groupId = 0;
    for (int cell = 0; cell < board.length; cell++)
    {
      if (board[cell] != player || groups[cell] != 0) continue;
      groupId++;
      int groupCount = 0;
      int ptr = 0;
      // mark cells when pushed so no cell enters the stack twice
      groups[cell] = groupId;
      stack[ptr++] = cell;
      while (ptr > 0)
      {
        ptr--;
        int test = stack[ptr];
        groups[test] = groupId;
        groupCells[groupCount++] = test;
        for (int n: topology.neighbours()[test])
        {
          // An empty cell touching several stones of the group is counted more than once; only
          // zero versus non-zero matters.
          if (board[n] == 0) liberties[groupId]++;
          if (board[n] == player && groups[n] == 0)
          {
            groups[n] = groupId;
            stack[ptr++] = n;
          }
        }
      }
      if (liberties[groupId] == 0)
      {
        System.arraycopy(groupCells, 0, captures, capCount, groupCount);
        capCount += groupCount;
      }
    }
    for (int i = 0; i < capCount; i++)
    {
      // Reads the owner before the next line clears the cell.
      hash ^= hashes[board[captures[i]]][captures[i]];
      board[captures[i]] = 0;
    }
    counts[player] += capCount;
    if (capCount > 0)
      return true;
    return false;
  }
  
  public MagneticGo deepCopy()
  {
    return new MagneticGo(this);
  }
  
	//-------------------------------------------------------------------------
	
	/**
	 * @return The skins.
	 */
	public List<Skin> skins()
	{
    final List<Skin> skins = super.skins();
    skins.add(new GoStoneSkin());
		return skins;
	}
	
	/**
	 * @param context The context.
	 * @return A list of DrawableItem for the current context.
	 */
	public List<DrawableItem> drawables(final Object context)
	{
	  final List<DrawableItem> results = super.drawables(context);
	  final int numCells = topology.cellCount();
	  for (int cell = 0; cell < numCells; cell++)
	  {
	    int owner = board[cell];
	    // Owners 1 and 2 map to "GoStoneSkin#1" and "GoStoneSkin#2", any other non-zero value maps
	    // to "GoStoneSkin#0", and empty cells draw nothing.
	    switch(owner)
	    {
	    case 0: break;
	    case 1:
	    case 2:
	      results.add
	      (
	          new DrawableItem
	          (
	              cell, GoStoneSkin.class.getSimpleName() + "#" + owner
	          )
	      );
	      break;
	    default:
        results.add
        (
            new DrawableItem
            (
                cell, GoStoneSkin.class.getSimpleName() + "#" + 0
            )
        );
	    }
	  }
	  return results;
	}
	
	/**
	 * @return the piece counts per owner
	 */
	public int[] getOwnedPieceCounts()
	{
	  return super.countPieces(board);
	}

  @Override
  public void nullMove()
  {
    // Passes the turn without a move, XORs the pass hash into hash, and empties the action cache
    // so generateActions rebuilds it for the new mover.
    advancePlayer();
    hash ^= phashes[0];
    histCount++;
    actions.clear();  
    actionHashes = null;
  }

}
