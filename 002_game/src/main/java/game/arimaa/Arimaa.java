/*
 * Arimaa rules engine built on bitboards: per-player owner boards, per-strength layer boards and a
 * strength array are kept in step by setCell and removeCell, which also fold every change into XOR
 * hashes. The first sixteen actions place pieces in PLACEMENT_ORDER, after which generateActions
 * lists single steps, pushes, pulls and passes, filtered by freezing and by the repetition checks
 * in legalMove. applyAction then changes the board, resolves traps and wins, counts down
 * actionsRemaining and hands over the turn when it reaches zero. generateActions caches its list
 * until applyActionOrIndex resets it.
 */
package game.arimaa;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Arimaa extends BaseGame {
  /**
   * Indexed by the strength values below; slot 0 stands for an empty cell and has no name.
   */
  static final String[] ANIMAL_NAMES = {null, "Rabbit", "Cat", "Dog", "Horse", "Camel", "Elephant" };
  private static final int MAX_TURNS = 10000;

  private static final int ELEPHANT = 6;
  private static final int CAMEL = 5;
  private static final int HORSE = 4;
  private static final int DOG = 3;
  private static final int CAT = 2;
  private static final int RABBIT = 1;
  /**
   * Indexed by player, with slot 0 unused; each row lists the adjacency directions a rabbit of
   * that player may step in, leaving out one direction per player.
   */
  private static final int[][] RABBIT_DIRNS = { null, {3, 0, 1}, {1, 2, 3} };
  /**
   * One entry per placement action, chosen by histCount & 7, so both players place the same eight
   * pieces in this order; rabbits fill the remaining start cells automatically.
   */
  private static final int[] PLACEMENT_ORDER = {ELEPHANT, CAMEL, HORSE, HORSE, DOG, DOG, CAT, CAT};
  static final String[] TRAPS = { "c3", "f3", "c6", "f6" };

  IBitBoard2D[] owners; // Array indexed by player
  IBitBoard2D[] layers; // Array indexed by piece type
  IBitBoard2D traps;
  IBitBoard2D[] goals, starts;

  // Convenience data
  Context2D context;

  // board state
  int[] strength;

  /**
   * Steps left in the current turn: 8 during each placement turn, 4 afterwards; a push or pull
   * uses two at once.
   */
  int actionsRemaining;
  /**
   * rhashes is indexed by actionsRemaining (0 to 8) and thashes by histCount, so hash also tells
   * apart positions by steps left and move count.
   */
  long[] rhashes, thashes;
  /**
   * stateHash covers only pieces and the side to move; turnStartHash is its value when the current
   * turn began, used to reject turns that leave the board unchanged.
   */
  long stateHash, turnStartHash; // To check repetition violations, & no-op's
  String gameEndReason;
  /**
   * Counts how often each stateHash was seen at the end of a turn.
   */
  Map<Long, Integer> repetitions; // For three-fold repetition

  public Arimaa() {
  }

  @Override
  public final Arimaa deepCopy() {
    return new Arimaa(this);
  }

  /**
   * Board state is deep-copied so the copy can be changed independently, while the tables built in
   * init and initHashes are shared by reference.
   */
  public Arimaa(Arimaa that) {
    super(that);
    owners = new IBitBoard2D[numPlayers + 1];
    owners[1] = that.owners[1].deepCopy();
    owners[2] = that.owners[2].deepCopy();
    layers = new IBitBoard2D[that.layers.length];
    for (int power = 1; power < layers.length; power++)
      layers[power] = that.layers[power].deepCopy();
    strength = that.strength.clone();
    actionsRemaining = that.actionsRemaining;
    stateHash = that.stateHash;
    turnStartHash = that.turnStartHash;
    repetitions = new HashMap<>(that.repetitions);
    gameEndReason = that.gameEndReason;
    // Sharing of immutables
    context = that.context;
    traps = that.traps;
    goals = that.goals;
    starts = that.starts;
    rhashes = that.rhashes;
    thashes = that.thashes;
  }

  @Override
  public final void init(Object resolver, Object json) throws FactoryException {
    super.init(resolver, json);
    context = new Context2D(topology.dimensions());
    owners =  new IBitBoard2D[3];
    owners[1] = context.createBitBoard2D();
    owners[2] = context.createBitBoard2D();
    layers = new IBitBoard2D[7];
    layers[RABBIT] = context.createBitBoard2D();
    layers[CAT] = context.createBitBoard2D();
    layers[DOG] = context.createBitBoard2D();
    layers[HORSE] = context.createBitBoard2D();
    layers[CAMEL] = context.createBitBoard2D();
    layers[ELEPHANT] = context.createBitBoard2D();
    strength = new int[topology.cellCount()];
    // The first player's opening turn places all eight non-rabbit pieces, one action each.
    actionsRemaining = 8;
    stateHash = 0;
    repetitions = new HashMap<>(100, 0.75f);

    traps = context.createBitBoard2D();
    for (String name : TRAPS)
      traps.set(topology.descriptionToCell(name).cellId);
    goals = new IBitBoard2D[3];
    goals[1] = context.createBitBoard2D();
    goals[2] = context.createBitBoard2D();
    starts = new IBitBoard2D[3];
    starts[1] = context.createBitBoard2D();
    starts[2] = context.createBitBoard2D();
    // With COLS columns, starts[1] gets the first two rows of cell ids and goals[2] the first row,
    // while starts[2] and goals[1] mirror these from the last cell down; on an 8 by 8 board that
    // gives 16 start cells per player.
    int COLS = topology.dimensions()[0];
    for (int col = 0; col < COLS; col++) {
      goals[2].set(col);
      goals[1].set(topology.cellCount() - 1 - col);
      starts[1].set(col);
      starts[1].set(COLS + col);
      starts[2].set(topology.cellCount() - 1 - col);
      starts[2].set(topology.cellCount() - 1 - COLS - col);
    }
  }

  @Override
  public String name() {
    return super.defaultName();
  }

  @Override
  public final List<ActionInstance> generateActions() {
    // The list is cached until resetActions runs after an applied action.
    if (!actions.isEmpty())
      return actions;
    // Opening phase
    if (histCount < 16) {
      // Offers every still-empty start cell of the mover for the next piece in PLACEMENT_ORDER;
      // for example at histCount 9 the second player places a Camel.
      IBitBoard2D placements = starts[mover].deepCopy();
      placements.andNot(owners[mover]);
      for (int cell = placements.nextSetBit(0); cell >= 0; cell = placements.nextSetBit(cell + 1))
        actions.add(new AddAnimal(cell, PLACEMENT_ORDER[histCount & 7]));
      return actions;
    }
    for (int cell = owners[mover].nextSetBit(0); cell >= 0; cell = owners[mover].nextSetBit(cell + 1)) {
      int[] neighbours = topology.neighbours()[cell];
      int power = strength[cell];

      // A piece is frozen when some adjacent enemy is stronger and no friendly piece is adjacent;
      // frozen pieces generate no moves at all.
      boolean isParalysed = false, hasFriend = false;
      for (int ncell : neighbours) {
        isParalysed = isParalysed || (owners[mover ^ 3].get(ncell) && strength[ncell] > power);
        hasFriend = hasFriend || owners[mover].get(ncell);
      }
      // Will this piece be paralysed this turn?
      if (isParalysed && !hasFriend) continue;

      // If a rabbit, which directions is it allowed to go?
      if (power == RABBIT) {
        // adjacencies holds a negative value where there is no neighbour in that direction, hence
        // the ncell >= 0 test.
        for (int d : RABBIT_DIRNS[mover]) {
          int ncell = topology.adjacencies()[cell][d];
          if (ncell >= 0 && isEmpty(ncell) && legalMove(cell, ncell))
            actions.add(new Translate(cell, ncell));
        }
      } else {
        for (int ncell : neighbours) {
           if (isEmpty(ncell) && legalMove(cell, ncell)) {
             actions.add(new Translate(cell, ncell));
             // Check if we can pull an animal afterwards
             if (actionsRemaining > 1) {
               for (int pullCell : neighbours)
                 if (isEnemy(pullCell) && strength[pullCell] < power) {
                   if (legalMove(cell, ncell, pullCell, cell))
                    actions.add(new PullAnimal(cell, ncell, pullCell));
                 }
             }
           } else if (actionsRemaining > 1 && isEnemy(ncell) && strength[ncell] < power) {
             // Push: the weaker enemy at ncell is moved to an empty cell next to it, then this
             // piece steps into ncell, again using two steps.
             for (int pushCell : topology.neighbours()[ncell])
               if (isEmpty(pushCell) && legalMove(cell, ncell, ncell, pushCell))
                 actions.add(new PushAnimal(cell, ncell, pushCell));
           }
        }
      }
    }
    // Passing is allowed only once the turn has changed the position, and only if that position
    // has not already occurred twice.
    if (stateHash != turnStartHash && !thirdRepetition(stateHash))
      actions.add(new VoluntaryPass());
    // With no step and no pass available the mover must forfeit through ForcedPass.
    if (actions.isEmpty())
      actions.add(new ForcedPass());
    return actions;
  }

  private final boolean isEnemy(int cell) {
    return owners[mover ^ 3].get(cell);
  }

  /**
   * Only checked when the push or pull would use the last two steps: the resulting hash is derived
   * by XOR-ing both pieces out of their source cells and into their targets, and the move is
   * refused if that position equals the turn start or was already seen twice.
   */
  private final boolean legalMove(int from1, int to1, int from2, int to2) {
    if (actionsRemaining != 2)
      return true;
    long temp = stateHash;
    int pieceKey1 = pieceKey(who(from1), strength[from1]);
    temp ^= hashes[pieceKey1][from1];
    temp ^= hashes[pieceKey1][to1];
    int pieceKey2 = pieceKey(who(from2), strength[from2]);
    temp ^= hashes[pieceKey2][from2];
    temp ^= hashes[pieceKey2][to2];
    if (temp != turnStartHash && !thirdRepetition(temp))
      return true;
    return false;
  }

  /**
   * Single-step counterpart, applied only when this step would be the last of the turn.
   */
  private boolean legalMove(int from, int to) {
    if (actionsRemaining != 1)
      return true;
    long temp = stateHash;
    int pieceKey = pieceKey(who(from), strength[from]);
    temp ^= hashes[pieceKey][from];
    temp ^= hashes[pieceKey][to];
    if (temp != turnStartHash && !thirdRepetition(temp))
      return true;
    return false;
  }

  /**
   * True when the position has already been recorded twice, so reaching it again would be the
   * third time.
   */
  private boolean thirdRepetition(long temp) {
    Integer count = repetitions.get(temp);
    if (count != null && count > 1)
      return true;
    return false;
  }

  private final int who(int cell) {
    if (owners[1].get(cell))
      return 1;
    if (owners[2].get(cell))
      return 2;
    return 0;
  }

  /**
   * Puts the player above the low three bits and the strength in them; for example player 2's
   * Elephant gives 2<<3|6 = 22, so keys stay below the 32 rows of hashes.
   */
  private static final int pieceKey(int who, int power) {
    return (who << 3) | power;
  }

  /**
   * Empty cells have strength 0; the owner boards are not consulted.
   */
  private final boolean isEmpty(int cell) {
    if (strength[cell] == 0)
      return true;
    return false;
  }

  @Override
  public void applyNthAction(int n) {
    // Regenerates or reuses the cached list so n indexes the same order the caller was given.
    generateActions();
    ActionInstance ai = actions.get(n);
    applyActionOrIndex(n, ai);
  }

  @Override
  public void applyActionOrIndex(int n, ActionInstance action) {
    long oldHash = hash;
    applyAction(action);
    // Replace the turn-count component of the hash
    hash ^= thashes[histCount];
    histCount++;
    hash ^= thashes[histCount];
    // lastHashDelta is the XOR of every change this call made to hash, including the step counter,
    // the side to move and the turn count.
    lastHashDelta = oldHash ^ hash;

    resetActions();
  }

  @Override
  public final void applyAction(ActionInstance ai) {
    int from, to, pull, push;
    // Action counter not part of hash before action
    hash ^= rhashes[actionsRemaining];
    switch (ai.idx()) {
      case AddAnimal.IDX:
        to = ai.toCell(this);
        setCell(mover, to, ((AddAnimal) ai).power);
        // A player's eighth placement (histCount 7 or 15) also fills every remaining start cell
        // with rabbits, completing the setup in one turn.
        if ((histCount & 7) == 7) {
          IBitBoard2D placements = starts[mover].deepCopy();
          placements.andNot(owners[mover]);
          for (int cell = placements.nextSetBit(0); cell >= 0; cell = placements.nextSetBit(cell + 1))
            setCell(mover, cell, RABBIT);
        }
        actionsRemaining--;
        break;
      case Translate.IDX:
        from = ai.fromCell(this);
        to = ai.toCell(this);
        int power = strength[from];
        removeCell(mover, from, power);
        setCell(mover, to, power);
        // Traps are resolved before checking for a winner, so pieces captured by this step no
        // longer count toward rabbits or goals.
        checkTraps();
        checkWinner();
        actionsRemaining--;
        break;
      case PushAnimal.IDX:
        from = ((PushAnimal) ai).from;
        to = ((PushAnimal) ai).to;
        push = ((PushAnimal) ai).pushed;
        // The enemy leaves ncell before the pusher enters it, since setCell and removeCell each
        // overwrite strength at that cell.
        int p2 = strength[to];
        int who = who(to);
        removeCell(who, to, p2);
        setCell(who, push, p2);
        int p1 = strength[from];
        removeCell(mover, from, p1);
        setCell(mover, to, p1);
        checkTraps();
        checkWinner();
        actionsRemaining -= 2;
        break;
      case PullAnimal.IDX:
        from = ((PullAnimal) ai).from;
        to = ((PullAnimal) ai).to;
        // Mirror of the push: the puller leaves its cell first so the pulled piece can take it.
        p1 = strength[from];
        removeCell(mover, from, p1);
        setCell(mover, to, p1);
        pull = ((PullAnimal) ai).pulled;
        p2 = strength[pull];
        who = who(pull);
        removeCell(who, pull, p2);
        setCell(who, from, p2);
        checkTraps();
        checkWinner();
        actionsRemaining -= 2;
        break;
      case ForcedPass.IDX:
        // A forced pass ends the game in the opponent's favour and leaves actionsRemaining
        // unchanged.
        setWinner(mover ^ 3, getPlayerName(mover) + " has no legal moves");
        break;
      case VoluntaryPass.IDX:
        // Setting the counter to zero sends control through the turn hand-over below.
        actionsRemaining = 0;
        break;
    }

    // Advance player if turn is finished
    if (actionsRemaining == 0) {
      // Repetition is counted on the position at the end of each turn, before the side to move
      // changes.
      checkRepetitions();
      // The old and new mover's keys are swapped in both hashes so that each encodes the side to
      // move.
      hash ^= phashes[mover];
      stateHash ^= phashes[mover];
      advancePlayer();
      stateHash ^= phashes[mover];
      hash ^= phashes[mover];
      // histCount is not yet incremented here, so the first player's placement turn ends at 7 and
      // gives the second player 8 placements, while the second ends at 15 and starts normal
      // four-step turns.
      actionsRemaining = histCount < 15 ? 8 : 4;
      turnStartHash = stateHash;
    }
    // Adds the new counter value back, balancing the removal at the start of this method.
    hash ^= rhashes[actionsRemaining];
  }

  private void checkRepetitions() {
    Long key = stateHash;
    Integer val = repetitions.get(key);
    val = val == null ? 1 : val + 1;
    repetitions.put(key, val);
    // The mover loses when its end-of-turn position occurs for the third time.
    if (val >= 3)
      setWinner(mover ^ 3, getPlayerName(mover) + " lost by repetition");
  }

  private void setWinner(int who, String winReason) {
    winner = who;
    // chashes has playerDim + 2 entries, so each winner index in that range gets its own key.
    hash ^= chashes[who];
    gameEndReason = winReason;
  }

  /**
   * Checks run in a fixed priority: mover's rabbit on its goal row, opponent's rabbit on theirs,
   * opponent without rabbits, then mover without rabbits; the first match decides and the rest are
   * skipped.
   */
  private void checkWinner() {
    IBitBoard2D friendlyRabbits = owners[mover].deepCopy();
    friendlyRabbits.and(layers[RABBIT]);
    if (goals[mover].intersects(friendlyRabbits)) {
      setWinner(mover, getOwnerName() + " reached the back row");
      return;
    }
    IBitBoard2D enemyRabbits = owners[mover ^ 3].deepCopy();
    enemyRabbits.and(layers[RABBIT]);
    if (goals[mover ^ 3].intersects(enemyRabbits)) {
      setWinner(mover ^ 3, getPlayerName(mover ^ 3) + " reached the back row");
      return;
    }
    if (enemyRabbits.cardinality() == 0) {
      setWinner(mover, getPlayerName(mover ^ 3) + " has no rabbits");
      return;
    }
    if (friendlyRabbits.cardinality() == 0) {
      setWinner(mover ^ 3, getPlayerName(mover) + " has no rabbits");
      return;
    }
  }

  /**
   * Each occupied trap cell loses its piece unless a neighbouring cell holds a piece of the same
   * owner; the occupied set is copied first, so removals during the loop do not change which cells
   * are visited.
   */
  private void checkTraps() {
    IBitBoard2D test = owners[1].deepCopy();
    test.or(owners[2]);
    test.and(traps);
    for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1)) {
      int who = who(cell);
      boolean isProtected = false;
      for (int ncell : topology.neighbours()[cell])
        isProtected = isProtected || (who(ncell) == who);
      if (!isProtected)
        removeCell(who, cell, strength[cell]);
    }
  }

  /**
   * setCell and removeCell keep owners, layers, strength and both hashes in step; because the hash
   * change is an XOR, removeCell exactly undoes setCell for the same arguments.
   */
  private void setCell(int who, int cell, int power) {
    owners[who].set(cell);
    layers[power].set(cell);
    strength[cell] = power;
    long delta = hashes[pieceKey(who, power)][cell];
    hash ^= delta;
    stateHash ^= delta;
  }

  private void removeCell(int who, int cell, int power) {
    owners[who].clear(cell);
    layers[power].clear(cell);
    strength[cell] = 0;
    long delta = hashes[pieceKey(who, power)][cell];
    hash ^= delta;
    stateHash ^= delta;
  }

  @Override
  public final List<Skin> skins() {
    List<Skin> skins = super.skins();
    skins.add(new PieceSkin());
    return skins;
  }

  @Override
  public final String stateDescription() {
    if (histCount < 16)
      return "Place a " + ANIMAL_NAMES[PLACEMENT_ORDER[histCount & 7]] + " on your back two ranks";
    if (isTerminal())
      return super.stateDescription() + "\n" + gameEndReason;
    return super.stateDescription() + "\n" + "Remaining actions: " + actionsRemaining;
  }

  @Override
  public final List<DrawableItem> drawables(Object resolver) {
    List<DrawableItem> drawables = super.drawables(resolver);
    for (int cell : topology.liveCells())
      if (!isEmpty(cell))
        drawables.add(new DrawableItem(cell, PieceSkin.key(who(cell), strength[cell])));
    return drawables;
  }

  @Override
  public int[] getOwnedPieceCounts() {
    return super.countPieces(new int[0]);
  }

  @Override
  public final void initHashes(int pieceDim, int boardDim, int playerDim) {
    Random r = HashGenerator.classRng(getClass());
    hashes = HashGenerator.hashArray2D(r, 32, boardDim);
    phashes = HashGenerator.hashArray1D(r, playerDim);
    chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    rhashes = HashGenerator.hashArray1D(r, 9);
    thashes = HashGenerator.hashArray1D(r, MAX_TURNS + 1);
  }

  @Override
  public void nullMove() {
    defaultNullMove();
  }
}
