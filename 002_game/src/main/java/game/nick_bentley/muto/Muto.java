package game.nick_bentley.muto;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Implementation of the game "Muto".
 */
public class Muto extends BaseGame {

  // Precomputed rotations for different hexhex sizes.
  // Each rotation is encoded as a list of where each cell in a canonical shape goes.
  private static final int[] IDENTITY_4 = {24, 30, 31, 25, 18, 17, 23, 36, 37, 38, 32, 26, 19, 12, 11, 10, 16, 22, 29, 42, 43, 44, 45, 39, 33, 27, 20, 13, 6, 5, 4, 3, 9, 15, 21, 28, 35};
  private static final int[] ROTATE_4 = {24, 31, 25, 18, 17, 23, 30, 38, 32, 26, 19, 12, 11, 10, 16, 22, 29, 36, 37, 45, 39, 33, 27, 20, 13, 6, 5, 4, 3, 9, 15, 21, 28, 35, 42, 43, 44};
  private static final int[] FLIP_4 = {24, 30, 23, 17, 18, 25, 31, 36, 29, 22, 16, 10, 11, 12, 19, 26, 32, 38, 37, 42, 35, 28, 21, 15, 9, 3, 4, 5, 6, 13, 20, 27, 33, 39, 45, 44, 43};

  private static final int[][] OPS_4 = {ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, FLIP_4, ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4};

  private static final int[] IDENTITY_3 = {12, 16, 17, 13, 8, 7, 11, 20, 21, 22, 18, 14, 9, 4, 3, 2, 6, 10, 15};
  private static final int[] ROTATE_3 = {12, 17, 13, 8, 7, 11, 16, 22, 18, 14, 9, 4, 3, 2, 6, 10, 15, 20, 21};
  private static final int[] FLIP_3 = {12, 16, 11, 7, 8, 13, 17, 20, 15, 10, 6, 2, 3, 4, 9, 14, 18, 22, 21};

  private static final int[][] OPS_3 = {ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, FLIP_3, ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3};


  private static final int[][] PLAYER_COLOURS = new int[][]{
          null,
          { 1, 2 },     // Player 1 plays Red and Orange
          { 3, 4 }      // Player 2 plays Green and Blue
  };

  // Entries store colour (1-4:  red/orange/green/blue) or 0 if unoccupied
  private int[] cellToColour;
  private int[] cellToBug;

  // Entries store a 64-bit bitset of occupancy on the board for each bug
  private long[] groups;

  // Transformation list to convert normal board shape to canonical shape
  private int[] identity;

  // Transformation list to derange canonical shape
  private int[][] ops;

  // Array used for keeping track of which cells are free
  private int[] empties;
  private int numEmpties;


  public Muto() {
    super();
  }

  @Override
  public Muto deepCopy() {
    return new Muto(this);
  }

  public Muto(Muto that) {
    super(that);
    this.empties     = that.empties     .clone();
    this.numEmpties  = that.numEmpties;
    this.cellToColour= that.cellToColour.clone();
    this.cellToBug   = that.cellToBug.clone();
    this.groups      = that.groups     .clone();
    this.identity    = that.identity;
    this.ops         = that.ops;
  }

  @Override
  public void init(Object resolver, Object descObj) throws FactoryException {
    super.init(resolver, descObj);

    // Initialise numEmpties from the topology
    this.empties = new int[topology.cellCount()];
    this.numEmpties = 0;
    for (int cell : topology.liveCells()) empties[numEmpties++] = cell;

    int numCells = topology.cellCount();
    if (numCells > 7*7) {
      throw new UnsupportedOperationException("Only hexhex3 and hexhex4 board supported here!");
    }

    this.ops      = numCells == 5*5 ? OPS_3 : OPS_4;
    this.identity = numCells == 5*5 ? IDENTITY_3 : IDENTITY_4;

    cellToColour = new int[numCells];
    cellToBug    = new int[numCells];
    groups       = new long[numEmpties];
    Arrays.fill(this.cellToBug, -1);
  }

  @Override
  public List<ActionInstance> generateActions() {
    if (!actions.isEmpty()) return this.actions;
    for (int eidx = 0; eidx < numEmpties; ++eidx) {
      actions.add(new AddMuto(empties[eidx], mover == 1 ? 1 : 3));    // red or green
      actions.add(new AddMuto(empties[eidx], mover == 1 ? 2 : 4));    // orange or blue
    }
    return this.actions;
  }

  @Override
  public int numActions() {
    return numEmpties << 1;
  }

  @Override
  public void applyNthAction(int n) {
    // Each empty cell has two actions, so n = 2*eidx + colourBit; numActions returns numEmpties*2
    // to match.
    int eidx   = n >> 1;
    // Even n gives the mover's first colour and odd n the second: mover 1 yields 1 or 2, mover 2
    // yields 3 or 4, matching generateActions.
    int colour = ((mover << 1) - 1) + (n & 1);    // work out the colour for this action

    // Squeeze cell out of the empty positions list fast
    int cell = popEmpties(eidx);
    applyActionForCell(cell, colour);
    ++histCount;
    actions.clear();
    actionHashes = null;
  }

  /**
   * Swap-remove in O(1): the last empty cell moves into idx, so empties order is not preserved and
   * later indices shift.
   */
  private int popEmpties(int idx) {
    int cell = empties[idx];
    empties[idx] = empties[--numEmpties];
    return cell;
  }

  @Override
  public void applyActionOrIndex(int didx, ActionInstance action) {
    applyNthAction(didx);
  }

  @Override
  public void applyAction(ActionInstance ai) {
    throw new UnsupportedOperationException(
            getClass().getSimpleName() + " does not support ActionInstances efficiently.  " +
                    "Call applyNthAction directly."
    );
  }
  private void applyActionForCell(int cell, int colour) {
    applyAddOrGrow(cell, colour);

    // The turn hash is toggled out and back in around advancePlayer so it always reflects the
    // current mover.
    hash ^= hashes[colour][cell];
    hash ^= phashes[mover];
    // The player only changes after the second placement of a turn, when histCount is even before
    // incrementing.
    if ((histCount & 1) == 0) advancePlayer();
    hash ^= phashes[mover];

    // Work out uniques if the board is full
    if (numEmpties == 0) {
      int[] scores = countUniques();
      if (scores[1] > scores[2]) winner = 1;
      else if (scores[2] > scores[1]) winner = 2;
      else winner = -1;
    }
  }

  private int[] countUniques() {
    int[] scores = new int[numPlayers + 1];
    Set[] uniques = new HashSet[numPlayers + 1];
    for (int who = 1; who <= numPlayers; ++who) uniques[who] = new HashSet();
    for (int bugIdx = 0; bugIdx < groups.length; ++bugIdx) {
      long bug = groups[bugIdx];
      if (bug != 0) {
        // Duplicate shapes collapse in the set, so each player scores distinct bug shapes, not bug
        // count.
        uniques[groupOwner(bugIdx)].add(uniqueId(bug));
      }
    }

    for (int who = 1; who <= numPlayers; ++who) scores[who] = uniques[who].size();

    return scores;
  }

  private Long uniqueId(long bug) {
    // rotate bug to its canonical orientation to find unique copies
    long lowest = bug >>> Long.numberOfTrailingZeros(bug);
    long deranged = bug;
    // Twelve steps: six rotations, a flip, then five more rotations, visiting all orientations;
    // the smallest shifted bitset is kept as the id.
    for (int[] op : ops) {
      // derange deranged into new position
      long temp = 0;
      for (int j = 0; j < identity.length; ++j) {
        // Bits are read at identity[j] and written at op[j], mapping each cell to its image under
        // this step.
        if (0 != (deranged & (1L << identity[j]))) temp |= (1L << op[j]);
      }
      deranged = temp;
      // keep lowest rotation as id
      temp >>>= Long.numberOfTrailingZeros(temp);
      lowest = Math.min(lowest, temp);
    }
    return lowest;
  }

  private int groupOwner(int bugIdx) {
    // A bug's colour decides the owner: colours 1 and 2 belong to player 1, 3 and 4 to player 2.
    for (int cell : topology.liveCells()) if (cellToBug[cell] == bugIdx) return cellToColour[cell] <= 2 ? 1 : 2;
    throw new UnsupportedOperationException("Group not on board!");
  }

  @Override
  public void evaluate() {
    // Play out randomly to the end of the game
    ThreadLocalRandom r = ThreadLocalRandom.current();
    // numEmpties is decremented per move instead of swap-removing, because the permutation already
    // visits each index once.
    for (int idx : FastMaths.randomPermutation(r, numEmpties)) {
      --numEmpties;

      // Make a random move
      int colour = ((mover << 1) - 1) + r.nextInt(2);
      applyActionForCell(empties[idx], colour);
      if (winner != 0) break;

      // Count when we really pass turn
      ++histCount;
    }

    // Running out of moves without a decided winner is scored as a draw.
    if (winner == 0) winner = -1;
  }

  private void applyAddOrGrow(int to, int colour) {
    // Set colour on the board
    cellToColour[to] = colour;

    // Set group for the cell
    int lowest = Integer.MAX_VALUE;
    int  count = 0;
    // Cells are stored as bits of a long, so cell indices must stay below 64; init rejects boards
    // over 49 cells.
    long aggregate = (1L << to);
    long allTouched = 0L;
    for (int ncell : topology.neighbours()[to]) {
      if (cellToColour[ncell] == colour) {
        lowest = Math.min(lowest, cellToBug[ncell]);
        aggregate |= groups[cellToBug[ncell]];
        // Bug indices are also packed into a long, so this relies on bug indices staying below 64.
        allTouched |= (1L << cellToBug[ncell]);
        ++count;
      }
    }

    switch (count) {
      // No same-coloured neighbour: the cell starts a new bug in the first free slot; an empty
      // slot exists because groups has one entry per live cell.
      case 0: {
        // Find an empty slot in the bugs array
        int bugIdx = 0;
        while (groups[bugIdx] != 0) ++bugIdx;
        groups[bugIdx] = aggregate;
        cellToBug[to]  = bugIdx;
        break;
      }
      case 1: {
        groups[lowest] = aggregate;
        cellToBug[to]  = lowest;
        break;
      }
      // The cell joins two or more bugs; they merge into the lowest index and the others are
      // cleared.
      default: {
        groups[lowest] = aggregate;
        cellToBug[to]  = lowest;

        // And remove the duplicates
        for (int g = 0; g < groups.length; ++g) if (g != lowest && (allTouched & (1L << g)) != 0) groups[g] = 0L;
        // Cells with cellToBug -1 shift by -1, which Java masks to 63, so index 63 must stay
        // unused.
        for (int cell = 0; cell < cellToBug.length; ++cell) if ((allTouched & (1L << cellToBug[cell])) != 0) cellToBug[cell] = lowest;
        break;
      }
    }
  }


  @Override
  public final void initHashes(int pieceDim, int boardDim, int playerDim) {
    Random r = HashGenerator.classRng(this.getClass());
    // First dimension 5 covers colours 0 to 4 so hashes[colour] is valid.
    hashes = HashGenerator.hashArray2D(r, 5, boardDim);         // pieces x board
    phashes = HashGenerator.hashArray1D(r, playerDim);          // regular player turn hashes
    chashes = HashGenerator.hashArray1D(r, playerDim + 2);      // "chance" player hashes
  }

  @Override
  public List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new MutoPieceSkin());
    return skins;
  }


  @Override
  public String stateDescription() {
    int[] scores = countUniques();
    return super.stateDescription() + "\nPlayer 1: " + scores[1] + "\nPlayer 2: " + scores[2];
  }

  @Override
  public List<DrawableItem> drawables(Object skin) {
    List<DrawableItem> results = super.drawables(skin);
    for (int cell : topology.liveCells()) {
      int colour = cellToColour[cell];
      if (colour == 0) continue;
      String key = MutoPieceSkin.key(colour);
      results.add(new DrawableItem(cell, key));
    }

    // Shows the mover's two colours in the extra off-board cells as a turn indicator.
    for (int test : PLAYER_COLOURS[mover]) results.add(new DrawableItem(cellForColour(test), MutoPieceSkin.key(test)));

    return results;
  }

  @Override
  public int[] getOwnedPieceCounts() {
    return super.countPieces(cellToColour);
  }


  final int cellForColour(int colour) {
    // Player 1 uses cells 0 and 1; player 2 uses cellCount-1 for colour 3 and cellCount-2 for
    // colour 4.
    return mover == 1 ? colour - 1 : topology.cellCount() + 2 - colour;
  }

  @Override
  public void nullMove() {
    // As in applyActionForCell, the mover only changes on an even histCount.
    if ((histCount & 1) == 0) {
      hash ^= phashes[mover];
      advancePlayer();
      hash ^= phashes[mover];
    }
    ++histCount;
    actions.clear();
    actionHashes = null;
  }
}
