/*
 * Runs a two-player game where each side places three roamers on a grid, then moves them and
 * places or relocates barriers on the edges between cells. Each cell's occupier and its four edge
 * barriers are packed into one int of board. generateActions builds the mover's legal actions from
 * board and pieces. applyAction changes cells through set/clear helpers that keep the XOR hash in
 * step, then removes trapped roamers via checkForces and passes play on with advancePlayer. After
 * setup, a turn is a roamer move followed by a second action by the same player, and
 * calcHeuristics scores positions for minimax search.
 */
package game.Entrapment;

import aiai.core.action.ActionInstance;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public class EntrapmentGame extends BaseGame implements MinimaxGame {



  // Bits 0,1  : Occupier index (roamers only)
  // Bits 2,3  : Occupier player (0,1,2 --> none,p1,p2)
  // Bits 4-11 : Barrier per direction, two bits each (0,1,2,3 --> none,p1,p2,neutral)
  public int[] board;             // Encoded

  /**
   * Barriers each player still holds, starting at 25; slot 0 is not used.
   */
  public int[] offBarriers;       // Indexed from 1
  /**
   * How many of a player's own barriers that player's roamers have turned neutral by crossing
   * them; read by calcHeuristics.
   */
  public int[] conversions;       // Indexed from 1
  /**
   * Roamers a player has yet to place, starting at 3; while nonzero, generateActions offers only
   * placements.
   */
  public int[] offRoamers;        // Indexed from 1

  /**
   * Cell of each of a player's three roamers, or -1 when it is not on the board (unplaced or
   * removed); the position in the row is the index stored in bits 0,1 of that cell.
   */
  public int[][] pieces;          // Indexed from 1!
  /**
   * When true, generateActions offers roamer moves only and no barrier actions.
   */
  public boolean isMoveOnlyTurn;

  /**
   * Evaluation weights read from the JSON in init, with defaults 100, 5, 1 and 10.
   */
  private int pieceWt;
  private int posWt;
  private int moveWt;
  private int wallWt;

  public EntrapmentGame() {
  }

  /**
   * Clones the board and per-player arrays, so actions applied to the copy do not alter this
   * game's arrays.
   */
  public EntrapmentGame(EntrapmentGame that) {
    super(that);
    this.board         = that.board.clone();

    this.offRoamers    = that.offRoamers.clone();
    this.offBarriers   = that.offBarriers.clone();
    this.conversions   = that.conversions.clone();

    this.pieces        = new int[that.pieces.length][];
    this.pieces[1]     = that.pieces[1].clone();
    this.pieces[2]     = that.pieces[2].clone();

    this.isMoveOnlyTurn= that.isMoveOnlyTurn;

    this.pieceWt       = that.pieceWt;
    this.posWt         = that.posWt;
    this.moveWt        = that.moveWt;
    this.wallWt        = that.wallWt;
  }

  @Override
  public EntrapmentGame deepCopy() {
    return new EntrapmentGame(this);
  }

  @Override
  public void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);

    // Initialise the board
    board          = new int[topology.cellCount()];

    // Index 0 of the per-player arrays is unused, so players 1 and 2 index them directly.
    offRoamers     = new int[3];
    offBarriers    = new int[3];
    offBarriers[1] = 25;
    offBarriers[2] = 25;
    offRoamers[1]  = 3;
    offRoamers[2]  = 3;

    conversions    = new int[numPlayers + 1];

    pieces         = new int[3][];
    pieces[0]      = new int[0];
    // -1 marks a roamer not yet on the board; AddRoamer fills the first such slot.
    pieces[1]      = new int[]{-1, -1, -1};
    pieces[2]      = new int[]{-1, -1, -1};

    // Read in custom game parameters
    pieceWt        = JSONUtilities.findInt(json, "pieceWt", 100);
    posWt          = JSONUtilities.findInt(json, "posWt"  , 5);
    moveWt         = JSONUtilities.findInt(json, "moveWt" , 1);
    wallWt         = JSONUtilities.findInt(json, "wallWt" , 10);

  }

  // Part II: Implement some abstract methods

  private static final int N = 0;
  /**
   * Directions run 0 to 3 with S implied as 2, so d ^ 2 gives the opposite side: N 0 pairs with 2,
   * and E 1 pairs with 3 (W).
   */
  private static final int E = 1;
  private static final int W = 3;
  /**
   * Code for a barrier owned by no player; because 3 sets both bits, setBarrier can OR it over an
   * owner code of 1 or 2.
   */
  private static final int NEUTRAL = 3;

  /**
   * The list is built once per position and reused while non-empty; nullMove clears it through
   * resetActions.
   */
  @Override
  public List<ActionInstance> generateActions() {
    if (actions.size() > 0)
      return actions;

    // Add a piece if there's one available
    if (offRoamers[mover] > 0) {
      // During setup a roamer may go only on a cell whose whole int is 0, meaning no occupier and
      // no barrier on any side. The early return holds back all other actions until the mover's
      // roamers are placed.
      for (int cell = 0; cell < board.length; cell++) {
        if (board[cell] == 0)
          actions.add(new AddRoamer(cell));
      }
      return actions;
    }

    // If one of your pieces is forced, you have to shift it
    for (int r = 0; r < pieces[mover].length; r++) {
      // A forced roamer limits the mover to moving that roamer or an own roamer beside it that
      // could open a cell for it.
      if (isForced(mover, r)) {
        addMoves(r);
        addFreeingMoves(r);
      }
    }

    // If no forced pieces, there's a free choice
    if (actions.isEmpty())
      for (int r = 0; r < pieces[mover].length; r++)
        addMoves(r);

    // Now barriers.
    if (!isMoveOnlyTurn) {
      // dimensions() gives columns, then rows. Each edge is listed once, as the E slot or N slot
      // of one cell; the bounds checks drop the E slot in the last column and the N slot in the
      // last row.
      final int ROWS = topology().dimensions()[1];
      final int COLS = topology().dimensions()[0];

      // While barriers remain in stock only placements are offered, so relocating a barrier is
      // possible only once all 25 are placed.
      if (offBarriers[mover] > 0) {
        // Switch between Add and Move

        // Add a barrier anywhere
        for (int row = 0; row < ROWS; row++) {
          for (int col = 0; col < COLS; col++) {
            final int cell = topology().calcCellId(col, row);
            if (col < COLS - 1 && getBarrier(board[cell], E) == 0)
              actions.add(new AddBarrier(cell, E));
            if (row < ROWS - 1 && getBarrier(board[cell], N) == 0)
              actions.add(new AddBarrier(cell, N));
          }
        }
      } else {
        // Look for a move

        for (int row = 0; row < ROWS; row++) {
          for (int col = 0; col < COLS; col++) {
            final int cell1 = topology().calcCellId(col, row);
            // With no barriers in stock, each own barrier may go to any empty slot, giving own
            // barriers times empty slots actions.
            if (col < COLS - 1 && getBarrier(board[cell1], E) == mover) {
              for (int row2 = 0; row2 < ROWS; row2++) {
                for (int col2 = 0; col2 < COLS; col2++) {
                  final int cell2 = topology().calcCellId(col2, row2);
                  if (col2 < COLS - 1 && getBarrier(board[cell2], E) == 0)
                    actions.add(new MoveBarrier(cell1, E, cell2, E));
                  if (row2 < ROWS - 1 && getBarrier(board[cell2], N) == 0)
                    actions.add(new MoveBarrier(cell1, E, cell2, N));
                }
              }
            }
            if (row < ROWS - 1 && getBarrier(board[cell1], N) == mover) {
              for (int row2 = 0; row2 < ROWS; row2++) {
                for (int col2 = 0; col2 < COLS; col2++) {
                  final int cell2 = topology().calcCellId(col2, row2);
                  if (col2 < COLS - 1 && getBarrier(board[cell2], E) == 0)
                    actions.add(new MoveBarrier(cell1, N, cell2, E));
                  if (row2 < ROWS - 1 && getBarrier(board[cell2], N) == 0)
                    actions.add(new MoveBarrier(cell1, N, cell2, N));
                }
              }
            }
          }
        }

      }
    }

    return actions;
  }

  // Part III: Internal utilities

  private boolean isForced(int owner, int roamer) {
    // A roamer is forced when no side leads straight to an in-board empty cell with no barrier at
    // all. An own barrier counts as blocking here even though addMoves lets it be jumped, and an
    // off-board roamer is not forced.
    int cell = pieces[owner][roamer];
    if (cell == -1)
      return false;

    // Look in each direction
    for (int d = N; d <= W; d++) {
      int cell1 = topology.adjacencies()[cell][d];
      int wall1 = getBarrier(board[cell], d);

      // If an unoccupied, unblocked neighbour, not forced.
      if (cell1 != -1 && wall1 == 0 && getOwner(board[cell1]) == 0)
        return false;
    }
    return true;
  }

  /**
   * Adds the moves of each own roamer next to this one across a side with no barrier or an own
   * barrier; getIndex reads that neighbour's slot in pieces.
   */
  private void addFreeingMoves(int roamer) {
    int cell = pieces[mover][roamer];
    if (cell == -1)
      return;

    for (int d = N; d <= W; d++) {
      int ncell = topology.adjacencies()[cell][d];
      if (ncell != -1 && getOwner(board[ncell]) == mover) {
        if (getBarrier(board[cell], d) == 0 || getBarrier(board[cell], d) == mover)
          addMoves(getIndex(board[ncell]));
      }
    }

  }

  /**
   * For each direction, adds a one-cell step into an empty cell and a two-cell move to the empty
   * cell beyond, with own barriers and own roamers each counting as one obstacle.
   */
  private void addMoves(int roamer) {
    int cell = pieces[mover][roamer];
    if (cell == -1)
      return;

    // Look in each direction
    for (int d = N; d <= W; d++) {
      int cell1 = topology.adjacencies()[cell][d];
      int wall1 = getBarrier(board[cell], d);
      int jumps = 0;

      // If an unoccupied, unblocked neighbour, adjoin
      if (cell1 != -1 && (wall1 == 0 || wall1 == mover) && getOwner(board[cell1]) != (mover ^ 3)) {
        if (wall1 == mover)
          jumps++;

        if (getOwner(board[cell1]) == 0)
          actions.add(new MoveRoamer(cell, cell1, roamer, d));

        if (getOwner(board[cell1]) == mover)
          jumps++;

        int cell2 = topology.adjacencies()[cell1][d];
        int wall2 = getBarrier(board[cell1], d);
        if (cell2 != -1 && (wall2 == 0 || wall2 == mover)
            && getOwner(board[cell2]) == 0) {

          if (wall2 == mover)
            jumps++;

          // At most one obstacle may be passed. Example: own barrier, then own roamer, then an
          // empty cell gives jumps 2 and no move; no barrier and two empty cells give both the
          // step and the two-cell move.
          if (jumps <= 1) {
            actions.add(new MoveRoamer(cell, cell2, roamer, d));
          }
        }
      }
    }
  }

  private static int getBarrier(int value, int dirn) {
    // Side dirn's two-bit code sits at bits 4+2*dirn, so E (1) reads bits 6 and 7.
    return (value >> (4 + dirn + dirn)) & 3;
  }

  private static int getOwner(int value) {
    return (value >> 2) & 3;
  }

  private static int getIndex(int value) {
    return value & 3;
  }

  /**
   * The hash key is board[cell] >> 2, the owner and barrier bits, so the old key is XORed out and
   * the new one in. ORing assumes the cell holds no occupier.
   */
  private void setIndex(int cell, int player, int index) {
    hash ^= hashes[board[cell] >> 2][cell];
    board[cell] |= (player << 2);
    board[cell] |= index;
    hash ^= hashes[board[cell] >> 2][cell];
  }

  /**
   * ORs the code in, so the slot must be empty or the new code must be NEUTRAL, which covers both
   * bits.
   */
  private void setBarrier(int cell, int player, int dirn) {
    hash ^= hashes[board[cell] >> 2][cell];
    board[cell] |= (player << (4 + dirn + dirn));
    hash ^= hashes[board[cell] >> 2][cell];
  }

  private void clearBarrier(int cell, int dirn) {
    hash ^= hashes[board[cell] >> 2][cell];
    board[cell] &= ~(3 << (4 + dirn + dirn));
    hash ^= hashes[board[cell] >> 2][cell];
  }

  /**
   * 0xFF0 keeps only bits 4 to 11, the barriers, and drops the occupier and index.
   */
  private void clearIndex(int cell) {
    hash ^= hashes[board[cell] >> 2][cell];
    board[cell] &= 0xFF0;
    hash ^= hashes[board[cell] >> 2][cell];
  }


  @Override
  public void applyAction(ActionInstance ai) {
    if (ai instanceof MoveRoamer) {
      MoveRoamer mr = (MoveRoamer) ai;

      // The roamer index comes from the source cell's bits 0,1, not from the action.
      int idx = board[mr.getFrom()] & 3;
      clearIndex(mr.getFrom());
      setIndex(mr.getTo(), mover, idx);
      pieces[mover][idx] = mr.getTo();

      // Now check for conversions
      int pos = mr.getFrom();
      // Walks cell by cell along dirn from source to destination. Each own barrier crossed becomes
      // neutral on both faces and is counted once, from the leaving face; a two-cell move over one
      // own barrier adds 1 to conversions.
      do {
        if (getBarrier(board[pos], mr.dirn) == mover) {
          conversions[mover]++;
          setBarrier(pos, NEUTRAL, mr.dirn);
        }

        pos = topology.adjacencies()[pos][mr.dirn];
        if (getBarrier(board[pos], mr.dirn ^ 2) == mover) {
          setBarrier(pos, NEUTRAL, mr.dirn ^ 2);
        }
      } while (pos != mr.getTo());

      // Now possible suicides: currently the roamer
      checkForces(mr.getTo());

      // need to check forced pieces adjacent to destination
      for (int ncell : topology.neighbours()[mr.getTo()]) {
        // Neighbours can be hemmed in by the roamer's new position.
        checkForces(ncell);
      }

    } else if (ai instanceof AddBarrier) {
      AddBarrier ab = (AddBarrier) ai;
      final int cell = ab.cell();

      // The barrier goes on both faces of the edge, this cell's side and the neighbour's opposite
      // side, so either cell reads it.
      setBarrier(cell, mover, ab.barrierD);
      int ncell = topology.adjacencies()[cell][ab.barrierD];
      setBarrier(ncell, mover, ab.barrierD ^ 2);
      offBarriers[mover]--;

      // Only the two cells the edge touches can become forced by it.
      checkForces(cell);
      checkForces(ncell);
    } else if (ai instanceof AddRoamer) {
      // Takes the first -1 slot; generateActions offers placements only while offRoamers is above
      // zero.
      int idx = 0;
      while (pieces[mover][idx] >= 0)
        idx++;

      final int cell = ((AddRoamer) ai).cell();

      // Same hash and bit update as setIndex.
      hash ^= hashes[board[cell] >> 2][cell];
      board[cell] |= (mover << 2);
      board[cell] |= idx;
      hash ^= hashes[board[cell] >> 2][cell];

      pieces[mover][idx] = cell;
      offRoamers[mover]--;
    } else if (ai instanceof MoveBarrier) {
      MoveBarrier mb = (MoveBarrier) ai;

      // Both faces of the old edge are cleared, then both faces of the new edge are set.
      clearBarrier(mb.getFrom(), mb.fromD);
      final int nfrom = topology.adjacencies()[mb.getFrom()][mb.fromD];
      clearBarrier(nfrom, mb.fromD ^ 2);

      setBarrier(mb.getTo(), mover, mb.toD);
      final int nto = topology.adjacencies()[mb.getTo()][mb.toD];
      if (nto < 0) {
        System.out.println(ai.notation(this) + " caused an error: " + mb.getFrom() + "," + mb.fromD + "," + mb.getTo() + "," + mb.toD);
        System.exit(1);
      }
      setBarrier(nto, mover, mb.toD ^ 2);

      checkForces(mb.getTo());
      checkForces(nto);

    }
    advancePlayer();
  }

  /**
   * True only when the roamer has no step or two-cell move under the addMoves rules; an off-board
   * roamer is not dead.
   */
  private boolean isDead(int owner, int roamer) {
    int cell = pieces[owner][roamer];
    if (cell == -1)
      return false;

    // Look in each direction
    for (int d = N; d <= W; d++) {
      int cell1 = topology.adjacencies()[cell][d];
      int wall1 = getBarrier(board[cell], d);

      // If an unoccupied, unblocked neighbour, adjoin
      if (cell1 != -1 && (wall1 == 0 || wall1 == owner) && getOwner(board[cell1]) != (owner ^ 3)) {
        int jumps = 0;
        if (wall1 == owner)
          jumps++;

        if (getOwner(board[cell1]) == 0) {
          return false;
        }

        if (getOwner(board[cell1]) == owner)
          jumps++;

        int cell2 = topology.adjacencies()[cell1][d];
        int wall2 = getBarrier(board[cell1], d);
        if (cell2 != -1 && (wall2 == 0 || wall2 == owner)
            && getOwner(board[cell2]) == 0) {

          if (wall2 == owner)
            jumps++;

          if (jumps <= 1) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Removes the roamer on cell when it is forced and either cannot move at all or its owner has
   * another forced roamer, so a lone forced roamer that can still jump stays. Empty cells are
   * ignored.
   */
  private void checkForces(int cell) {
    int owner = getOwner(board[cell]);
    if (owner == 0)
      return;

    int idx = getIndex(board[cell]);

    if (isForced(owner, idx) && (isDead(owner, idx) || anotherForced(owner, idx))) {
      // The cell and the pieces slot are cleared together so that checkWinner reads an updated
      // pieces row.
      clearIndex(cell);
      pieces[owner][idx] = -1;
      checkWinner(owner);
    }
  }

  /**
   * The other player (owner ^ 3) wins once no entry of owner's pieces row holds a cell.
   */
  private void checkWinner(int owner) {
    for (int i = 0; i < pieces[owner].length; i++)
      if (pieces[owner][i] >= 0)
        return;

    this.winner = owner ^ 3;
  }

  private boolean anotherForced(int owner, int idx) {
    for (int i = 0; i < pieces[owner].length; i++) {
      if (i != idx)
        if (pieces[owner][i] >= 0 && isForced(owner, i))
          return true;
    }
    return false;
  }

  @Override
  public void advancePlayer() {
    // Up to histCount 6, players alternate on every action, and the call at 6 turns move-only mode
    // on.
    if (histCount <= 6) {
      lastPlayer = mover;
      mover = (mover == numPlayers ? 1 : mover + 1);
      isMoveOnlyTurn = histCount == 6;
    } else {
      // After setup, a move-only action keeps the same mover and clears the flag, while a full
      // action switches mover and sets the flag again. phashes[0] is XORed on each flag change in
      // this branch, and phashes[mover] tracks the side to move.
      if (isMoveOnlyTurn) {
        isMoveOnlyTurn = false;
        hash ^= phashes[0];
      } else {
        hash ^= phashes[mover];
        lastPlayer = mover;
        mover = (mover == numPlayers ? 1 : mover + 1);
        hash ^= phashes[mover];

        isMoveOnlyTurn = true;
        hash ^= phashes[0];
      }
    }
  }

  @Override
  public String stateDescription() {
    if (winner != 0)
      return super.stateDescription();

    if (offRoamers[mover] > 0)
      return getPlayerName(mover) + " to place a roamer";
    return getPlayerName(mover) + " to " + (isMoveOnlyTurn ? "move a roamer" : "move a roamer/place a barrier");
  }

  @Override
  public List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new EntrapmentPieceSkin());
    skins.add(new EntrapmentBarrierSkin());
    return skins;
  }

  @Override
  public List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> result = super.drawables(resolver);

    for (int p = 1; p <= 2; p++)
      for (int r = 0; r < 3; r++)
        if (pieces[p][r] >= 0) {
          result.add(new DrawableItem(pieces[p][r], EntrapmentPieceSkin.key(p)));
        }

    final int ROWS = topology.dimensions()[1];
    final int COLS = topology.dimensions()[0];
    int owner;
    // Barrier display cells are numbered after the board cells: first every E slot row by row
    // (COLS-1 per row), then every N slot. On a 5 by 5 grid the E slots take cellCount to
    // cellCount+19 and the N slots take the next 20.
    int displayCell = topology.cellCount();

    for (int row = 0; row < ROWS; row++) {
      for (int col = 0; col < COLS - 1; col++) {
        int boardCell = topology.calcCellId(col, row);

        owner = getBarrier(board[boardCell], E);
        if (owner != 0)
          result.add(new DrawableItem(displayCell, EntrapmentBarrierSkin.key(owner, E)));
        displayCell++;
      }
    }

    for (int row = 0; row < ROWS - 1; row++) {
      for (int col = 0; col < COLS; col++) {
        int boardCell = topology.calcCellId(col, row);

        owner = getBarrier(board[boardCell], N);
        if (owner != 0)
          result.add(new DrawableItem(displayCell, EntrapmentBarrierSkin.key(owner, N)));
        displayCell++;
      }
    }

    return result;
  }

  /**
   * Counts on-board roamers and owned barriers per player, with neutral barriers (code 3) going to
   * slot 0.
   */
  @Override
  public int[] getOwnedPieceCounts() {
    final int[] count = new int[numPlayers + 1];

    for (int p = 1; p <= 2; p++)
      for (int r = 0; r < 3; r++)
        if (pieces[p][r] >= 0)
          count[p]++;

    final int ROWS = topology.dimensions()[1];
    final int COLS = topology.dimensions()[0];
    int owner;

    for (int row = 0; row < ROWS; row++) {
      for (int col = 0; col < COLS - 1; col++) {
        int boardCell = topology.calcCellId(col, row);

        owner = getBarrier(board[boardCell], E);
        if (owner != 0)
          count[owner == 3 ? 0 : owner]++;
      }
    }

    for (int row = 0; row < ROWS - 1; row++) {
      for (int col = 0; col < COLS; col++) {
        int boardCell = topology.calcCellId(col, row);

        owner = getBarrier(board[boardCell], N);
        if (owner != 0)
          count[owner == 3 ? 0 : owner]++;
      }
    }

    return count;
  }

  @Override
  public void initHashes() {
    // 1025 rows cover every value of board >> 2, which is at most 1023 because the packed fields
    // end at bit 11.
    initHashes(1025, topology.cellCount(), numPlayers + 1);
  }

  @Override
  public void initHashes(int pieceDim, int boardDim, int playerDim) {
    Random r = HashGenerator.classRng(getClass());
    hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
    phashes = HashGenerator.hashArray1D(r, playerDim);
    chashes = HashGenerator.hashArray1D(r, playerDim + 2);
  }

  /**
   * For each player, adds pieceWt per on-board roamer, posWt per neighbour of its cell, moveWt per
   * destination counted with the addMoves checks, and a barrier term.
   */
  @Override
  public int[] calcHeuristics() {
    final int[] scores = new int[numPlayers + 1];

    for (int who = 1; who <= 2; who++) {
      for (int idx = 0; idx < pieces[who].length; idx++) {
        final int cell = pieces[who][idx];
        if (cell >= 0) {
          scores[who] += pieceWt;
          scores[who] += topology.neighbours()[pieces[who][idx]].length * posWt;

          // Count moveset size
          int mvs = 0;
          for (int d = N; d <= W; d++) {
            int cell1 = topology.adjacencies()[cell][d];
            int wall1 = getBarrier(board[cell], d);
            int jumps = 0;

            // If an unoccupied, unblocked neighbour, adjoin
            if (cell1 != -1 && (wall1 == 0 || wall1 == mover) && getOwner(board[cell1]) != (mover ^ 3)) {
              if (wall1 == mover)
                jumps++;

              if (getOwner(board[cell1]) == 0)
                mvs++;

              if (getOwner(board[cell1]) == mover)
                jumps++;

              int cell2 = topology.adjacencies()[cell1][d];
              int wall2 = getBarrier(board[cell1], d);
              if (cell2 != -1 && (wall2 == 0 || wall2 == mover)
                  && getOwner(board[cell2]) == 0) {

                if (wall2 == mover)
                  jumps++;

                if (jumps <= 1)
                  mvs++;
              }
            }
          }
          scores[who] += mvs * moveWt;
        }
      }

      // 25 minus conversions minus stock gives the placed barriers not yet made neutral; 20 in
      // stock and 1 converted gives 4, which is 40 at the default wallWt.
      scores[who] += (25 - conversions[who] - offBarriers[who]) * wallWt;
    }


    return scores;
  }

  /**
   * Passes play without acting and clears the cached actions so they are rebuilt for the next
   * position.
   */
  @Override
  public void nullMove() {
    advancePlayer();
    histCount++;

    resetActions();
  }

  @Override
  public boolean isStable() {
    return true;
  }

  @Override
  public boolean isHeuristic() {
    return true;
  }

  @Override
  public String name() {
    return "Entrapment";
  }
}
