/*
 * Runs a two-player line-forming game on a 4x4 or 5x5 grid in which each piece carries the clock
 * value at which it was placed and can be moved at an energy cost, including onto a younger piece,
 * which rewinds the clock. Ownership lives in one bitmask per player and ages and energies in
 * arrays; every change goes through set, clear or paired energy-hash updates so the XOR hash stays
 * in step. generateActions lists adds, translates and passes, applyAction applies one and checks
 * for a win, and calcHeuristics scores positions for minimax search.
 */
package game.st.t6;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class T6 extends BaseGame implements MinimaxGame {
  /**
   * Row count of ageHashes, so any age used as a hash index must stay below 25.
   */
  private static final int MAX_BOARD_SIZE = 25; // 5*5

  // Hashcodes for bit arrays
  /** Indexed by turn. */
  long[] clockHashes;
  /** Indexed by turn then cell. */
  long[][] ageHashes;

  /** Indexed by player then remainder. */
  long[][] energyHashes;

  /** Cell owners stored simply. Indexed by owner. */
  int[] owners;
  /** The clock value at which each cell's piece was placed. */
  int[] ages;
  /** Remaining temporal energy, indexed by player. */
  int[] temporalEnergy;
  /** The clock. */
  int clock;

  /** Heuristics. */
  int energyWt, centreWt, cornerWt, lineWt, keyCellAgeWt;

  /** The 10 winning boards for 4x4 games: rows, columns and diagonals. */
  private static final int[] WINNING_BOARDS_4 = { 61440, 3840, 240, 15,
    34952, 17476, 8738, 4369,
    33825, 4680 };

  /** The 12 winning boards for a 5x5 game: rows, columns and diagonals. */
  private static final int[] WINNING_BOARDS_5 = { 32505856, 1015808, 31744, 992, 31,
    17318416, 8659208, 4329604, 2164802, 1082401,
    17043521, 1118480 };

  /**
   * Relevant winning boards (based on board size).
   */
  int[] wins;

  /** Create a new game. */
  public T6() {
  }

  @Override
  public T6 deepCopy() {
    return new T6(this);
  }

  /**
   * Clones the arrays that moves change but shares the hash tables and winning masks, which are
   * only assigned in initHashes and init.
   */
  public T6(final T6 that) {
    super(that);

    owners = that.owners.clone();
    ages = that.ages.clone();
    temporalEnergy = that.temporalEnergy.clone();
    clock = that.clock;
    energyWt = that.energyWt;
    centreWt = that.centreWt;
    cornerWt = that.cornerWt;
    lineWt = that.lineWt;

    ageHashes = that.ageHashes;
    energyHashes = that.energyHashes;
    clockHashes = that.clockHashes;

    wins = that.wins;

    keyCellAgeWt = that.keyCellAgeWt;
  }

  @Override
  public void init(final Object resolver, final Object json)
    throws FactoryException {
    super.init(resolver, json);

    // Slot 0 of owners and of temporalEnergy goes unused; players are 1 and 2, so player ^ 3 flips
    // between them.
    owners = new int[numPlayers + 1];
    ages = new int[topology.cellCount()];
    final int timePoints = JSONUtilities.findInt(json, "temporalEnergy", 10);
    // Starting energy must not exceed MAX_ENERGY, the last column of energyHashes that applyAction
    // indexes by remaining energy.
    temporalEnergy = new int[] { 0, timePoints, timePoints };

    this.clock = 0;
    this.energyWt = JSONUtilities.findInt(json, "energyWt", 100);
    this.centreWt = JSONUtilities.findInt(json, "centreWt", 30);
    this.cornerWt = JSONUtilities.findInt(json, "cornerWt", 30);
    this.lineWt = JSONUtilities.findInt(json, "lineWt", 1);
    this.keyCellAgeWt = JSONUtilities.findInt(json, "keyCellAgeWt", 1);
    // Any width other than 4 selects the 5x5 masks.
    this.wins = topology.dimensions()[0] == 4 ? WINNING_BOARDS_4 : WINNING_BOARDS_5;
  }

  /**
   * Packs the cell's bit from each player's mask into 0 for empty, 1 or 2; setOwner clears the
   * other player's bit, so both are not set together.
   */
  private int getOwner(final int cell) {
    int result = owners[1] >> cell & 1;
    result |= (owners[2] >> cell & 1) << 1;
    return result;
  }

  @Override
  public List<ActionInstance> generateActions() {
    // A non-empty list is returned as is, so the list is only rebuilt once it has been emptied.
    if (!actions.isEmpty()) return actions;

    for (int cell = 0; cell < ages.length; ++cell) {
      final int owner = getOwner(cell);
      final int turn = ages[cell];

      if (owner != 0) {
        // Occupied: a piece may be moved to an empty cell, or onto a younger
        // piece, as long as the mover has enough energy to pay the cost.
        for (int to = 0; to < ages.length; ++to) {
          final int toOwner = getOwner(to);
          final int toTurn = ages[to];
          // A translate needs a different target that is empty or holds a piece with a later age,
          // and a cost the mover can pay; example: clock 6, a piece aged 2 moving two columns and
          // one row costs 4 + 2 = 6, allowed with 6 energy.
          if (to != cell && calcCost(turn, toOwner, toTurn, cell, to) <= temporalEnergy[mover] && (toTurn > turn || toOwner == 0)) {
            actions.add(new Translate(-1L, cell, to));
          }
        }
      } else {
        // Empty: a piece may be added.
        actions.add(new Add(-1L, cell));
      }
    }

    // ForcedPass is added only when nothing else is legal, so the returned list is never empty.
    if (clock == topology.cellCount()) {
      actions.add(new VoluntaryPass(-1L));
    }
    if (actions.isEmpty()) {
      actions.add(new ForcedPass(-1L));
    }
    return actions;
  }

  /**
   * Cost is the ticks since the piece was placed plus the distance; ages never exceed the clock
   * and source differs from target, so each translate costs at least 1.
   */
  private int calcCost(final int turn, final int toOwner, final int toTurn, final int from, final int to) {
    return clock - turn + distance(from, to);
  }

  /** Calculate the distance from a->b. */
  private int distance(final int from, final int to) {
    final int[] c1 = topology.getCell(from).gridPos; // from
    final int[] c2 = topology.getCell(to).gridPos; // to
    // King-move distance: the larger of the column and row differences, so (0,0) to (2,1) is 2.
    return Math.max(Math.abs(c1[0] - c2[0]), Math.abs(c1[1] - c2[1]));
  }

  @Override
  public void applyAction(final ActionInstance ai) {
    // The mover, clock and pass-count keys are XORed out here and back in at the end, after any of
    // them may have changed.
    hash ^= phashes[mover];
    hash ^= clockHashes[clock];
    hash ^= chashes[consecutivePasses];

    // Taken before the move, so the win check below looks only at the player who was not moving.
    final int opponent = mover ^ 3;
    if (ai.idx() == Add.IDX) {
      // Add
      final int to = ai.toCell(this);
      set(to, mover, clock);
      advancePlayer();
      ++clock;
      consecutivePasses = 0;
    } else if (ai.idx() == Translate.IDX) { // Otherwise move
      final int from = ai.fromCell(this);
      final int fromOwner = getOwner(from);
      final int fromTurn = ages[from];

      final int to = ai.toCell(this);
      final int toOwner = getOwner(to);
      final int toTurn = ages[to];
      // The old energy key is XORed out and the new one in; generateActions only offered moves the
      // mover can pay for, so the index never drops below 0.
      hash ^= energyHashes[mover][temporalEnergy[mover]];
      temporalEnergy[mover] -= calcCost(fromTurn, toOwner, toTurn, from, to);
      hash ^= energyHashes[mover][temporalEnergy[mover]];

      clear(from);
      // Landing on an occupied cell rewinds time: the moved piece keeps its own older age, every
      // piece with a later age than the captured one is removed, and the captured piece's owner
      // moves next with the clock set back to that age.
      if (toOwner != 0) {
        // Replace the target piece, then remove every piece placed after it.
        clear(to);
        set(to, fromOwner, fromTurn);
        // Nb. this next move isn't reversible.
        for (int cell = 0; cell < ages.length; ++cell) {
          // Empty cells hold age 0 and the moved piece is older than toTurn, so neither is
          // cleared; toTurn 4 removes pieces aged 5 and over.
          if (ages[cell] > toTurn) {
            clear(cell);
          }
        }
        mover = toOwner;
        clock = toTurn;
      } else {
        set(to, fromOwner, fromTurn);
      }
      consecutivePasses = 0;
    } else {
      advancePlayer();
      ++consecutivePasses;
    }

    checkWinner(opponent);
    if (winner == 0 && consecutivePasses >= 2) {
      winner = -1;
    }

    hash ^= chashes[consecutivePasses];
    hash ^= clockHashes[clock];
    hash ^= phashes[mover];
  }

  /**
   * Expects an empty cell: it XORs in the new age and owner keys without removing any old ones.
   */
  private void set(final int cell, final int player, final int currentClock) {
    ages[cell] = currentClock;
    hash ^= ageHashes[currentClock][cell];
    setOwner(cell, player);
    hash ^= hashes[player][cell];
  }

  /**
   * Reads the stored age and owner before resetting them, so the XOR removes exactly the keys set
   * added.
   */
  private void clear(final int cell) {
    hash ^= ageHashes[ages[cell]][cell];
    ages[cell] = 0;
    hash ^= hashes[getOwner(cell)][cell];
    clearOwner(cell);
  }

  private void clearOwner(final int cell) {
    owners[1] &= ~(1 << cell);
    owners[2] &= ~(1 << cell);
  }

  /**
   * player must be 1 or 2; clearing the other player's bit keeps a cell out of both masks.
   */
  private void setOwner(final int cell, final int player) {
    owners[player] |= 1 << cell;
    owners[player ^ 3] &= ~(1 << cell);
  }

  /**
   * A player wins when every bit of some line mask is set in their owner mask.
   */
  private void checkWinner(final int owner) {
    for (final int test : wins) {
      if ((owners[owner] & test) == test) {
        winner = owner;
        break;
      }
    }
  }

  @Override
  public List<Skin> skins() {
    final List<Skin> skins = super.skins();
    skins.add(new T6CounterSkin());
    return skins;
  }

  @Override
  public List<DrawableItem> drawables(final Object resolver) {
    final List<DrawableItem> results = super.drawables(resolver);
    final int numCells = topology.cellCount();
    for (final int cell : topology.liveCells()) {
      final int owner = getOwner(cell);
      final int turn = ages[cell];
      if (owner != 0) {
        results.add(new DrawableItem(cell, T6CounterSkin.key(turn, owner)));
      }
    }
    // Each unit of remaining energy becomes a counter in the extra positions after the board
    // cells, two per row and two columns per player; player 2's counter i = 3 gets r = 1, c = 3,
    // position numCells + 7.
    for (int p = 1; p <= 2; ++p) {
      for (int i = 0; i < temporalEnergy[p]; ++i) {
        final int r = i >> 1;
        final int c = (p - 1) * 2 + (i & 1);
        final int cell = numCells + r * 4 + c;
        results.add(new DrawableItem(cell, T6CounterSkin.key(-1, p)));
      }
    }
    return results;
  }

  @Override
  public int[] getOwnedPieceCounts() {
    final int[] count = new int[numPlayers + 1];
    for (final int cell : topology.liveCells()) {
      final int owner = getOwner(cell);
      if (owner != 0) {
        count[owner] += 1;
      }
    }
    return count;
  }

  @Override
  public String stateDescription() {
    return super.stateDescription() + "\nTemporal energy: " + temporalEnergy[1] + " vs " + temporalEnergy[2] + "\nClock: "
      + clock;
  }

  @Override
  public Controller getController(final int width, final int height) {
    return new T6Controller(this, width, height);
  }

  /**
   * Indexed by board width; only entries 4 and 5 hold masks, with bit n standing for cell n.
   */
  private static final int[] CENTRE_CELLS = { -1, -1, -1, -1, 1632, 332096 };
  private static final int[] CORNER_CELLS = { -1, -1, -1, -1, 36873, 17825809 };

  private static final int MAX_ENERGY = 20;

  @Override
  public int[] calcHeuristics() {
    // Scores combine remaining energy, centre pieces, corner pieces and line
    // pieces, plus the age of pieces on key cells.

    final int[] scores = new int[3];

    for (int who = 1; who <= 2; ++who) {
      // Energy.
      scores[who] += temporalEnergy[who] * energyWt;
      // Centre pieces
      scores[who] += BitTwiddling.countBits(owners[who] & CENTRE_CELLS[topology.dimensions()[0]]) * centreWt;
      // Corner pieces.
      scores[who] += BitTwiddling.countBits(owners[who] & CORNER_CELLS[topology.dimensions()[0]]) * cornerWt;

      // Horizontal, vertical, diagonal lines.
      for (final int lines : wins) {
        // Own pieces minus opposing pieces on the line, squared when positive: 3 against 1 scores
        // 4 × lineWt, and a line the opponent leads scores nothing.
        final int aligned = BitTwiddling.countBits(owners[who] & lines) - BitTwiddling.countBits(owners[who ^ 3] & lines);
        scores[who] += (aligned > 0 ? aligned * aligned : 0) * lineWt;
      }
    }

    // Reward pieces that have held centre/corner cells longest.
    if (keyCellAgeWt != 0) {
      // Empty key cells have owner 0 and add to scores[0], which the per-player loop never
      // touches.
      for (int cell = 0; cell < ages.length; ++cell) {
        final int who = getOwner(cell);
        final int turn = ages[cell];
        if ((1 << cell & (CENTRE_CELLS[topology.dimensions()[0]] | CORNER_CELLS[topology.dimensions()[0]])) != 0) {
          scores[who] += (clock - turn) * keyCellAgeWt;
        }
      }
    }
    return scores;
  }

  @Override
  public void nullMove() {
    defaultNullMove();
  }

  @Override
  public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits) {
    // A fresh random order of action indices on every call, from the calling thread's generator.
    return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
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
  public void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
    // All tables draw from one generator in a fixed order, so reordering these calls changes which
    // keys each table receives.
    final Random r = HashGenerator.classRng(getClass());
    hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
    ageHashes = HashGenerator.hashArray2D(r, MAX_BOARD_SIZE, boardDim);

    // Indexed by player then remaining energy.
    energyHashes = HashGenerator.hashArray2D(r, playerDim, MAX_ENERGY + 1);
    // Rest as normal.
    phashes = HashGenerator.hashArray1D(r, playerDim);
    chashes = HashGenerator.hashArray1D(r, playerDim + 2); // for passes
    clockHashes = HashGenerator.hashArray1D(r, boardDim + 2);
  }

}
