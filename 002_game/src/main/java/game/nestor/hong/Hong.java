/*
 * Implements a two-player placement game on a board seeded with three random stones, where each
 * turn the mover puts a horizontal or vertical piece on an empty cell. A line of same-orientation
 * pieces scores once both of its ends are blocked by pieces of the other orientation. MORE (player
 * 2) wins when the score reaches the threshold, and LESS (player 1) wins if the board fills first.
 * Empty cells are kept in an unordered array, and each action index encodes a slot in that array
 * plus an orientation; generateActions, applyNthAction and HongAdd.toCell all rely on this
 * encoding.
 */
package game.nestor.hong;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.GraphicResolutionGameController;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class Hong extends BaseGame
{
  static final int HORIZONTAL = 1;
  static final int VERTICAL   = 2;
  static final int STONE      = -1;

  static final int N = 0;
  static final int E = 1;
  static final int S = 2;
  static final int W = 3;

  static final int[][] DIRECTIONS = new int[][] {
    new int[] {},
    new int[] {E,W},  // Links for horizontal lines
    new int[] {N,S},  // Links for vertical lines
  };

  /**
   * Holds 0 for empty, or HORIZONTAL, VERTICAL or STONE, for each cell.
   */
  int[] board;
           // Number of closed lines so far
  int count;
          // Score at which the game is won
  int winThreshhold;
  /**
   * Holds the indices of empty cells in no fixed order; only the first numEmpties entries are
   * valid.
   */
  int[] empties;
        // Number of valid entries in empties
  private int numEmpties;


  /** On deck. */
  public Hong() { };


  /** Install rules and place stones. */
  @Override public void init(Object resolver, final Object json) throws FactoryException
    {
    super.init(resolver,json);

    final int numCells = topology.cellCount();
    board = new int[numCells];

    // Place random stones
    Random rand = new Random(seed);
// The label lets a rejected pick retry without decrementing ns. The seeded Random gives the same
// stones for the same seed, and the centre cell never gets a stone, so the board needs at least
// three other cells for this loop to end.
No:  
    for(int ns = 3; ns>0; )
      {
      final int idx = rand.nextInt(numCells);
      if (board[idx] != 0 || (idx == numCells/2)) continue No;
      ns--;
      board[idx] = STONE;
      }

    empties = new int[numCells];
    numEmpties = 0;

    for(int index = 0; index<board.length; index++)
      if (board[index] == 0) empties[numEmpties++] = index;

    winThreshhold = JSONUtilities.findInt(json,"winningScore",15);
    }


  /** Copy constructor. */
  public Hong(Hong o)
    {
    super(o);
    this.empties = Arrays.copyOf(o.empties,o.empties.length);
    this.board = Arrays.copyOf(o.board,o.board.length);

    this.count = o.count;
    this.winThreshhold = o.winThreshhold;
    this.numEmpties = o.numEmpties;
    }


  /** Return true if game is terminal. */
  @Override public boolean isTerminal() { return winner!=0 || numEmpties==0; }


  /** Return deep copy of this state. */
  @Override public Hong deepCopy() { return new Hong(this); }


  @Override public List<Skin> skins()
    {
    List<Skin> skins = super.skins();
    skins.add(new HongSkin());
    skins.add(new DiscSkin());
    return skins;
    }


  @Override public List<DrawableItem> drawables(Object resolver)
    {
    var results = super.drawables(resolver);

    for(int cell : topology.liveCells())
    switch(board[cell])
    {
      case HORIZONTAL:
        results.add(new DrawableItem(cell,HongSkin.getKey(HongSkin.H)));
        break;

      case VERTICAL:
        results.add(new DrawableItem(cell,HongSkin.getKey(HongSkin.V)));
        break;

      case STONE:
        results.add(new DrawableItem(cell,DiscSkin.key(0)));
    }

    return results;
    }


  @Override public Controller getController(int width, int height)
     { return new GraphicResolutionGameController(this,width, height); }


  @Override public int[] getOwnedPieceCounts()
    {
    // Index 0 counts stones, index 1 horizontal pieces and index 2 vertical pieces, so numPlayers
    // must be at least 2.
    int[] totals = new int[1+numPlayers];

    for(int cell : topology.liveCells())
    switch(board[cell])
    {
      case STONE: totals[0]++; break;
      case HORIZONTAL: totals[1]++; break;
      case VERTICAL: totals[2]++; break;
    }

    return totals;
    }


  @Override public List<ActionInstance> generateActions()
    {
    // Actions stay cached until a move or a pass clears the list.
    if (!actions.isEmpty()) return actions;

    // Slot eidx yields action 2*eidx for HORIZONTAL and action 2*eidx+1 for VERTICAL; HongAdd
    // stores the slot, not the cell.
    for(int eidx = 0; eidx<numEmpties; eidx++)
      {
      final long hhash = hashes[HORIZONTAL][empties[eidx]];
      actions.add(new HongAdd(hhash,eidx,HORIZONTAL));

      final long vhash = hashes[VERTICAL][empties[eidx]];
      actions.add(new HongAdd(vhash,eidx,VERTICAL));
      }

    return actions;
    }


  @Override public void applyNthAction(final int n)
    {
    // Decodes the index built by generateActions; for example, n=5 gives orientation 2 (VERTICAL)
    // and slot 2.
    final int orientation = (n&1)+1;
    final int emptyIndex = n/2;
    final int cell = empties[emptyIndex];
    // Moving the last valid entry into the used slot removes the cell in constant time but
    // reorders empties, so earlier action indices and HongAdd objects go stale.
    empties[emptyIndex] = empties[--numEmpties];
    board[cell] = orientation;

    // XOR with 3 swaps 1 and 2, giving the other orientation.
    final int opp = orientation^3;
    // A neighbour of the other orientation along its own axis already has its near end closed by
    // the new piece, so its line scores if its far end is closed too.
    terminate(cell,DIRECTIONS[opp][0],opp);
    terminate(cell,DIRECTIONS[opp][1],opp);
    // The new piece's own line then scores if both of its ends meet the other orientation.
    checkClosedAtBothEnds(cell,DIRECTIONS[orientation][0],DIRECTIONS[orientation][1],orientation);

    // Filling the board before the threshold is reached is a win for player 1.
    if (numEmpties==0 && winner==0) winner = 1;

    hash ^= hashes[orientation][cell];
    histCount++;
    mover ^= 3;
    // Clearing the cache and actionHashes makes the next generateActions rebuild the actions for
    // the new order of empties.
    actions.clear();
    actionHashes = null;
    }


  /**
   * The action object is ignored; only the index is used.
   */
  @Override public void applyActionOrIndex(final int n, final ActionInstance action)
  { applyNthAction(n);
  }

 
  @Override public void applyAction(final ActionInstance ai)
  { throw new UnsupportedOperationException(getClass().getSimpleName()+
       " does not support ActionInstances efficiently.  Call applyNthAction directly.");
  }


  private void incCount()
    {
    // Increments before comparing, so player 2 wins on the closure that takes count to
    // winThreshhold.
    if (++count>=winThreshhold) winner = 2;
    }


  private void checkClosedAtBothEnds(final int cell, final int d1, final int d2, final int orientation)
    {
    if (checkTermination(cell,d1,orientation) && checkTermination(cell,d2,orientation))
      incCount();
    }


  private void terminate(final int cell, final int dirn, final int orientation)
    {
    // A negative adjacency means there is no neighbour in that direction.
    final int pos = topology.adjacencies()[cell][dirn];
    if (pos>=0 && board[pos]==orientation && checkTermination(pos,dirn,orientation))
      incCount();
    }


  /**
     Walk from the cell in the given direction past pieces of the
     same orientation; return true if the line is then closed by a
     piece of the opposite orientation.
  */
  private boolean checkTermination(final int cell, final int dirn, final int orientation)
    {
    final int[] line = topology.radials()[cell][dirn];
    int i;
    for(i = 0; i<line.length && board[line[i]]==orientation; i++);
    // Empty cells, stones (-1) and the board edge end the walk without closing the line, since
    // only orientation^3 returns true.
    if (i<line.length && board[line[i]]==(orientation^3))
      return true;
    else
      return false;
    }


  @Override public int numActions()
    {
    // Two actions per empty cell, matching generateActions.
    return isTerminal() ? 0 : 2*numEmpties;
    }


  @Override public String getPlayerName(final int p)
    {
    switch (p)
    {
      case 1: return "LESS";
      case 2: return "MORE";
    }

    return "";
    }


  @Override public String stateDescription()
    {
    if (isTerminal())
      return super.stateDescription();
    else
      {
      String pname = getOwnerName();
      return pname + " to move. Score: " + count + " of " + winThreshhold;
      }
    }


  /** Pass move - switch mover and increment history. */
  @Override public void nullMove()
    {
    // Only the mover and the history change; the board, empties and hash stay as they were.
    mover ^= 3;
    histCount++;
    actions.clear();
    actionHashes = null;
    }

}
