package game.cooperj.homeworlds;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 
 * <pre><code>
 * {"class":"game.cooperj.homeworlds.HomeworldsGame"}
 * </code></pre>
 * 
 */
public final class HomeworldsGame extends BaseGame
{
  // Order in which empty systems are picked for discovery.
  private static final int[] EXPLORATION_ORDER = { 5, 14, 11, 8, 15, 4, 0, 19, 13, 6, 12, 7, 10, 9, 18, 1, 16, 3 };

  /**
   * Cells of the two home systems; the only cells treated as binary systems and the only ones that
   * can get deferred removal.
   */
  private static final int P1_HOME = 2, P2_HOME = 17;
  
  /**
   * Indexed by piece id (0..35); each slot is replaced, never mutated, so a copy only needs a
   * shallow array clone.
   */
  private Piece[] pieces;
  /**
   * One bitmask per cell; bit i set means pieces[i] is in that cell. A long holds all 36 piece
   * ids.
   */
  private long[] board;
  /**
   * Actions left this turn; indexes achashes, which has 10 entries, so it must stay in 0..9.
   */
  private int actionCount;
  /**
   * Bit flags of colours usable this turn; 15 (all four bits) means any colour present in the
   * system, a single bit means only that colour after a sacrifice.
   */
  private int actionColour;
  private boolean isTurnStart;
  private boolean allHomeworldsSpecial;
  /**
   * Shared, read-only hash tables; copies reuse the same arrays.
   */
  private long[][][][][] pieceHashes;
  private long[] achashes, colhashes;

  public HomeworldsGame()
  {
  }

  @Override
  public final HomeworldsGame deepCopy()
  {
    return new HomeworldsGame(this);
  }
  
  public HomeworldsGame(HomeworldsGame that)
  {
    super(that);
    // The piece and board arrays are changed in place, so copy them.
    this.pieces = that.pieces.clone();
    this.actionCount = that.actionCount;
    this.actionColour = that.actionColour;
    this.board = that.board.clone();
    this.isTurnStart = that.isTurnStart;
    // Hash tables are never written after initHashes, so sharing them between copies is fine.
    this.colhashes = that.colhashes;
    this.allHomeworldsSpecial = that.allHomeworldsSpecial;
    this.achashes = that.achashes;
    this.pieceHashes = that.pieceHashes;
  }
  
  @Override
  public final void init(Object resolver, Object json)
    throws FactoryException
  {
    super.init(resolver, json);
    
    this.allHomeworldsSpecial = JSONUtilities.findBoolean(json, "allHomeworldsSpecial", true);
    
    // 36 pieces: 3 of each of 4 colours times 3 sizes.
    pieces = new Piece[36];
    board = new long[topology.cellCount()];

    for (int i = 0, t = 0; t < 3; ++t)
    {
      for (int c: Constants.COLOURS)
      {
        for (int s: Constants.SIZES)
        {
          // Ids run colour-major within each of the 3 sets, e.g. with 4 colours and 3 sizes set 1
          // starts at id 12.
          pieces[i] = new Piece(i, c, s); // Pieces start off-board.
          ++i;
        }
      }
    }
    
    // Three actions at start so the six setup placements alternate correctly with advp's reset
    // rule.
    actionCount = 3;
    actionColour = 15;
    this.isTurnStart = true;
  }
  
  @Override
  public final List<ActionInstance> generateActions()
  {
    // Cached value.
    if (!actions.isEmpty())
      return actions;

    // setup.
    if (histCount < 6)
    {
      // Setup: moves 0 and 3 place each player's large ship, moves 1-2 and 4-5 place the two home
      // stars.
      switch (histCount)
      {
      case 0:
      case 3: // Setup, 3 ships.
        largeShipActions(mover, (mover == 1) ? P1_HOME : P2_HOME);
        break;
      case 1:
      case 2:
      case 4:
      case 5: // Setup, pick 2 stars.
        addStarActions(0, (mover == 1) ? P1_HOME : P2_HOME);
        break;
      default: // Should never happen.
        break;
      }

      return actions;
    }

    // First set up some info.
    // 1. Piece lists for each colour and size, to get a sub-piece for trades.
    final Piece[][] freeColourPieces = new Piece[4][4];
    final Piece[] smallestFreePieces = new Piece[4];
    // Counts per cell and colour; a fourth piece of a colour in one system makes a catastrophe
    // available, and each further piece adds another.
    final int[][] colourCellCounts = new int[board.length][4];
    final int[] starSizes = new int[topology.cellCount()];
    int occupiedSystems = 0;
    for (Piece p: pieces)
    {
      if (p.cell >= 0)
      {
        // A count over the limit can add duplicate Catastrophe actions for the same cell and
        // colour.
        if (++colourCellCounts[p.cell][p.colour] >= 4)
        {
          actions.add(new Catastrophe(p.cell, p.colour));
        }
        // Cell bit flags are held in an int, so this assumes fewer than 32 cells.
        occupiedSystems |= toFlag(p.cell);
        
        if (p.isStar())
        {
          starSizes[p.cell] |= toFlag(p.size);
        }
      }
      else
      {
        // Only the first free piece per size and colour is kept; any free piece of that kind is
        // interchangeable.
        if (freeColourPieces[p.size][p.colour] == null)
        {
          freeColourPieces[p.size][p.colour] = p;
        }
        if (smallestFreePieces[p.colour] == null
            || smallestFreePieces[p.colour].size > p.size)
        {
          smallestFreePieces[p.colour] = p;
        }
      }
    }
    
    // With no actions left only catastrophes (added above) and the pass remain.
    if (actionCount == 0)
    {
      actions.add(new VoluntaryPass());
      return actions;
    }

    // 2. Work out the first free, unexplored system.
    int explore = -1;
    for (int cell: EXPLORATION_ORDER)
    {
      // Explore stays -1 if every listed system is occupied; Discovery actions would then target
      // -1.
      if (board[cell] == 0)
      {
        explore = cell;
        break;
      }
    }

    // Main part, go through all non-empty systems and add contextual actions.
    for (int cell = 0; cell < board.length; ++cell)
    {
      if (board[cell] == 0)
        continue;

      // Actions are generated only for systems with pieces; empty cells can be reached only via
      // Discovery.
      addCellActions(freeColourPieces, smallestFreePieces, occupiedSystems, starSizes, explore, cell);
    }

    // Allow player to pass.
    actions.add(new VoluntaryPass());

    return actions;
  }

  private final void addCellActions(final Piece[][] freeColourPieces, final Piece[] smallestFreePieces,
      int occupiedSystems, final int[] starSizes, int explore, int cell)
  {
    // Counts for specific piece types.
    List<Piece>stars = new ArrayList<>(), myShips = new ArrayList<>(), enemyShips = new ArrayList<>();

    // Detailed counts for various actions.
    int usefulColours = 0, friendlyShipColours = 0, maxFriendlySize = 0, localStarSizes = 0;

    // Count system.
    for (long temp = board[cell]; temp != 0;)
    {
      final int pid = Long.numberOfTrailingZeros(temp);
      temp &= ~(1L << pid);

      Piece p = pieces[pid];
      if (p.isStar())
      {
        stars.add(p);
        usefulColours |= toFlag(p.colour);
        localStarSizes |= toFlag(p.size);
      }
      else if (p.owner == mover)
      {
        myShips.add(p);
        friendlyShipColours |= toFlag(p.colour);
        maxFriendlySize = Math.max(maxFriendlySize, p.size);
        usefulColours |= toFlag(p.colour);

        // Sacrifice is only offered as the first action of a turn, before any colour action.
        if (isTurnStart)
        {
          actions.add(new Sacrifice(p));
        }
      }
      else
      {
        enemyShips.add(p);
      }
    }

    // Systems without the mover's ships give no actions, but sacrifices and enemies were still
    // scanned.
    if (myShips.size() == 0)
      return;

    // capture ships-
    if (isLegalAction(usefulColours, 0))
    {
      for (Piece p: enemyShips)
      {
        if (maxFriendlySize >= p.size)
        {
          actions.add(new Capture(p));
        }
      }
    }

    // Build
    if (isLegalAction(usefulColours, 2))
    {
      // Can build a small ship of one of my colours in this system, if free
      // pieces are available
      for (int colour: Constants.COLOURS)
      {
        // Build needs a friendly ship of that colour in the system, not only a star.
        if ((flagFound(friendlyShipColours, colour))
            && smallestFreePieces[colour] != null)
        {
          actions.add(new Build(smallestFreePieces[colour], 1, mover, cell));
        }
      }
    }

    // Trade 
    if (isLegalAction(usefulColours, 3))
    {
      for (Piece p: myShips)
      {
        for (int colour: Constants.COLOURS)
        {
          if (colour == p.colour)
            continue;

          if (freeColourPieces[p.size][colour] != null)
          {
            actions.add(new Trade(p, freeColourPieces[p.size][colour]));
          }
        }
      }
    }

    // Colour 1 governs both travel and discovery.
    if (isLegalAction(usefulColours, 1))
    {
      // Move
      for (int ncell = occupiedSystems; ncell != 0;)
      {
        int sc = Integer.numberOfTrailingZeros(ncell);
        ncell &= ~toFlag(sc);

        // But only if there is no matching star size in my destination
        if ((starSizes[sc] & localStarSizes) != 0)
          continue;

        // can move any ship present to any (occupied) system
        for (Piece p: myShips)
        {
          actions.add(new Travel(p, sc));
        }
      }

      // Discover new system, only if there is a star available and the current
      // system doesn't cover that size
      for (Piece p: myShips)
      {
        for (int colour: Constants.COLOURS)
        {
          for (int size = 1; size <= 3; ++size)
          {
            // A new star must differ in size from every star here, e.g. local stars of size 1 and
            // 3 leave only size 2.
            if (flagFound(localStarSizes, size))
              continue;

            if (freeColourPieces[size][colour] != null)
            {
              actions.add(new Discovery(p, explore, freeColourPieces[size][colour]));
            }
          }
        }
      }
    }
  }

  private final boolean isLegalAction(int systemColours, int colour)
  {
    // All actions allowed, and a colour of this action is valid
    // Colour action matches specified colour identity
    if ((actionColour == 15 && flagFound(systemColours, colour)) || actionColour == toFlag(colour))
    {
      return true;
    }
    return false;
  }
  
  private static final boolean flagFound(int flags, int val)
  { if ((flags & toFlag(val)) != 0)
    { return true; }
    return false; }
  
  private static final int toFlag(int val)
  {
    return 1 << val;
  }
  
  final Piece[] piecesForCell(int cell)
  {
    Piece[] results = new Piece[Long.bitCount(board[cell])];
    int idx = 0;
    for (long temp = board[cell]; temp != 0;)
    {
      final int pid = Long.numberOfTrailingZeros(temp);
      temp &= ~(1L << pid);

      Piece p = pieces[pid];
      results[idx++] = p;
    }
    return results;
  }

  private final boolean isFriendlyShipAtCell(int who, int cell)
  {
    for (long temp = board[cell]; temp != 0;)
    {
      final int pid = Long.numberOfTrailingZeros(temp);
      temp &= ~(1L << pid);

      if (pieces[pid].isShip())
      {
        if (pieces[pid].owner == who)
          return true;
      }
    }
    return false;
  }
  
  private final void checkSystemPopulated(int cell)
  {
    // Homeworlds marked for deferred removal stay on the board when empty; checkHomeworlds decides
    // the game instead.
    if (isDeferredRemoval(cell))
    {
      return;
    }
    
    for (long temp = board[cell]; temp != 0;)
    {
      final int pid = Long.numberOfTrailingZeros(temp);
      temp &= ~(1L << pid);

      if (!pieces[pid].isShip()) continue;
      
      // Populated.
      return;
    }

    // De-populated

    // Simple discard if cell is returning to void.
    for (long temp = board[cell]; temp != 0;)
    {
      final int pid = Long.numberOfTrailingZeros(temp);
      temp &= ~(1L << pid);

      // An empty system sends its stars back off the board, updating the hash before and after
      // each swap.
      Piece piece = pieces[pid];
      clearBoard(piece.cell, piece.idx);
      hash ^= pieces[piece.idx].calcHash(pieceHashes);
      pieces[piece.idx] = piece.recycle();
      hash ^= pieces[piece.idx].calcHash(pieceHashes);
    }
  }
  
  private final void largeShipActions(int who, int cell)
  {
    int found = 0;

    // Only size 3 pieces, in a unique colour.
    for (Piece p: pieces)
    {
      if (p.cell >= 0 || p.size != 3)
        continue;

      if (flagFound(found, p.colour))
        continue;

      actions.add(new AddPiece(p, 1, who, cell));

      found |= toFlag(p.colour);

      // Stops once one large piece of each of the four colours is offered.
      if (found == (1 << 4) - 1)
        break;
    }
  }

  private final void addStarActions(int who, int cell)
  {
    int found = 0;

    // Only one of each colour and size combo is valid.
    for (final Piece p: pieces)
    {
      final int key = pieceKey(p);
      // The key packs size and colour into 0..11, so one action per distinct piece kind.
      if (p.cell >= 0 || flagFound(found, key))
        continue;

      actions.add(new AddPiece(p, 0, who, cell));

      found |= toFlag(key);
    }
  }
  
  private static final int pieceKey(Piece p)
  {
    return pieceKey(p.colour, p.size);
  }
  
  private static final int pieceKey(int colour, int size)
  {
    // Example: colour 2, size 3 gives (2<<2)|2 = 10.
    return ((((size - 1) << 2) | colour));
  }
  
  @Override
  protected final void applyAction(ActionInstance ai)
  {
    // Mover and action count are removed from the hash here and added back with the new values at
    // the end, so any change in between is covered.
    hash ^= phashes[mover];
    hash ^= achashes[actionCount];
    
    switch (ai.idx())
    {
    case AddPiece.IDX:
      AddPiece ap = (AddPiece)ai;
      // Pick a specific piece and add to target/home system
      doAdd(ap.piece, ap.who, ap.type, ap.cell());
      --actionCount;
      advp(false);
      break;

    case Build.IDX:
      Build bu = (Build)ai;
      // Pick a specific piece and add to target/home system
      doAdd(bu.piece, bu.who, bu.type, bu.cell());
      --actionCount;
      advp(false);
      break;
      
    case Capture.IDX:
      Capture cap = (Capture)ai;
      doCapture(cap.piece);
      --actionCount;
      advp(false);
      break;
      
    case Trade.IDX:
      Trade con = (Trade)ai;
      doConvert(con.oldPiece, con.newPiece);
      --actionCount;
      advp(false);
      break;
      
    case Discovery.IDX:
      Discovery disc = (Discovery)ai;
      doDiscovery(disc.piece, disc.getTo(), disc.newStar);
      --actionCount;
      advp(false);
      break;
      
    case Sacrifice.IDX:
      Sacrifice sac = (Sacrifice)ai;
      doSacrifice(sac.piece);
      --actionCount;
      advp(false);
      break;
      
    case Travel.IDX:
      Travel tra = (Travel)ai;
      doTravel(tra.piece, tra.getTo());
      --actionCount;
      advp(false);
      break;
      
    case Catastrophe.IDX:
      Catastrophe cat = (Catastrophe)ai;
      doCatastrophe(cat.cell(), cat.colour);
      // Catastrophes do not use up an action.
      advp(false);
      break;
      
    case VoluntaryPass.IDX:
      // Pass
      actionCount = 0;
      advp(true);
      break;
      
    default:
      break;
    }

    hash ^= achashes[actionCount];
    hash ^= phashes[mover];

  }

  private void doCatastrophe(int cell, int colour)
  {
    // Remove all pieces of the catastrophe colour, noting what survives.
    Piece[] all = piecesForCell(cell);
    boolean starRemains = false, shipRemains = false;
    for (Piece p: all)
    {
      if (p.colour == colour)
      {
        hash ^= p.calcHash(pieceHashes);
        pieces[p.idx] = p.recycle();
        hash ^= pieces[p.idx].calcHash(pieceHashes);
        
        clearBoard(cell, p.idx);
      }

      // Pieces that were removed have the catastrophe colour, so these checks only see survivors.
      if (p.isStar() && p.colour != colour)
      {
        starRemains = true;
      }
      if (p.isShip() && p.colour != colour)
      {
        shipRemains = true;
      }
    }

    // The system survives with a star and a ship left, or with a star only if it is a deferred
    // homeworld.
    if (starRemains && (shipRemains || isDeferredRemoval(cell)))
    {
      return;
    }

    // System collapses - remove the remaining pieces of other colours
    for (Piece p: all)
    {
      if (p.colour != colour)
      {
        hash ^= p.calcHash(pieceHashes);
        pieces[p.idx] = p.recycle();
        hash ^= pieces[p.idx].calcHash(pieceHashes);
        
        clearBoard(cell, p.idx);
      }
    }
  }
  
  private final void doDiscovery(Piece old, int cell, Piece newStar)
  {
    // Travel first so the old system is checked for emptiness before the star is placed at the new
    // cell.
    doTravel(old, cell);
    doAdd(newStar, 0, 0, cell);
  }
  
  private final void doTravel(Piece old, int cell)
  {
    hash ^= old.calcHash(pieceHashes);
    final Piece newPiece = old.modify(mover, old.type, cell);
    pieces[old.idx] = newPiece;
    hash ^= newPiece.calcHash(pieceHashes);
    clearBoard(old.cell, old.idx);
    setBoard(newPiece.cell, newPiece.idx);
    checkSystemPopulated(old.cell);
  }

  private final void doAdd(Piece old, int who, int type, int cell)
  {
    hash ^= old.calcHash(pieceHashes);
    // Pick a specific piece and add to target/home system
    final Piece newPiece = old.modify(who, type, cell);
    pieces[old.idx] = newPiece;
    hash ^= newPiece.calcHash(pieceHashes);
    setBoard(newPiece.cell, newPiece.idx);
 }

  private final void doCapture(Piece old)
  {
    hash ^= old.calcHash(pieceHashes);
    // Capture only changes the owner; the piece keeps its cell, so the board mask is unchanged.
    final Piece newPiece = old.modify(mover, old.type, old.cell);
    pieces[old.idx] = newPiece;
    hash ^= newPiece.calcHash(pieceHashes);
 }
  
  private final void doConvert(Piece old, Piece newPiece)
  {
    // Old/New swap - more like convert now.
    hash ^= pieces[newPiece.idx].calcHash(pieceHashes);
    pieces[newPiece.idx] = newPiece.modify(mover, old.type, old.cell); // Override new piece owner to current mover.
    hash ^= pieces[newPiece.idx].calcHash(pieceHashes);

    hash ^= pieces[old.idx].calcHash(pieceHashes);
    pieces[old.idx] = old.recycle();
    hash ^= pieces[old.idx].calcHash(pieceHashes);
    clearBoard(old.cell, old.idx);
    setBoard(old.cell, newPiece.idx);
  }
  
  private final void doSacrifice(Piece piece)
  {
    // The ship is cleared from the board before the population check, so a system left empty
    // collapses.
    clearBoard(piece.cell, piece.idx);
    checkSystemPopulated(piece.cell);
    
    // A sacrificed ship of size s gives s actions, e.g. size 3 gives 3, so actionCount can grow
    // past its start value.
    actionCount += piece.size;

    hash ^= colhashes[actionColour];
    actionColour = toFlag(piece.colour);
    hash ^= colhashes[actionColour];
    
    hash ^= pieces[piece.idx].calcHash(pieceHashes);
    pieces[piece.idx] = piece.recycle();
    hash ^= pieces[piece.idx].calcHash(pieceHashes);
  }

  private final void setBoard(int cell, int idx)
  {
    board[cell] |= (1L << idx);
  }
  
  private final void clearBoard(int cell, int idx)
  {
    board[cell] &= ~(1L << idx);
  }
  
  private void advp(boolean isPass)
  {
    // The mover keeps playing while actions remain; only the first action clears the turn-start
    // flag.
    if (actionCount > 0)
    {
      // Mover doesn't change.
      if (isTurnStart)
      {
        isTurnStart = false;
        // Reset start of turn hash if needed.
        hash ^= phashes[0];
      }
      return;
    }

    // Reset action state
    hash ^= colhashes[actionColour];
    actionColour = 15;
    hash ^= colhashes[actionColour];

    // Check catastrophes
    if (!isPass && hasCatastrophes())
      return; // Mover is the same.

    // Check wins by homeworld takeover
    checkHomeworlds();

    advancePlayer();

    if (!isTurnStart)
    {
      isTurnStart = true;
      hash ^= phashes[0];
    }
    
    // Reset after passing
    actionCount = (histCount == 2) ? 3 : 1;
  }

  private boolean hasCatastrophes()
  {
    final int[][] colourCellCounts = new int[board.length][4];
    for (Piece p: pieces)
    {
      if (p.cell >= 0)
      {
        if (++colourCellCounts[p.cell][p.colour] >= 4)
        {
          return true;
        }
      }
    }
    return false;
  }

  private void checkHomeworlds()
  {
    if (histCount < 6) // Special check to avoid problems in opening
    {
      return;
    }

    // A player loses with no own ship at their home; both losing at once is a draw (-1).
    boolean p1Lost = !isFriendlyShipAtCell(1, P1_HOME), p2Lost = !isFriendlyShipAtCell(2, P2_HOME);
    if (p1Lost && p2Lost)
    {
      winner = -1;
    }
    else if (p1Lost)
    {
      winner = 2;
    }
    else if (p2Lost)
    {
      winner = 1;
    }
  }

  @Override
  public final List<Skin> skins()
  {
    List<Skin> skins = super.skins();
    skins.add(new PieceSkin());
    return skins;
  }
  
  @Override
  public final String stateDescription()
  { 
    if (winner != 0)
    {
      return super.stateDescription();
    }

    if (histCount < 6)
    {
      switch(histCount)
      {
      case 0:
      case 3:
        return getOwnerName() + " to build a size 3 ship in their home system.";
      default:
        return getOwnerName() + " to build a star in their home system.";
      }
    }
    
    if (actionCount == 0)
      return getOwnerName() + " to cause a catastrophe or pass.";

    if (Integer.bitCount(actionColour) == 1)
    {
      return getOwnerName() + " to make a "
             + Constants.COLOURNAMES[Integer.numberOfTrailingZeros(actionColour)]
             + " action or pass.\n" + actionCount + " actions remaining.";
    }
    else
    {
      return super.stateDescription() + "\n" + actionCount + " actions remaining\n"
          + "Colours: " + ((actionColour == 15) ? "all" : Constants.COLOURNAMES[Integer.numberOfTrailingZeros(actionColour)]);
    }
  }
  
  @Override
  public String getPlayerName(int who)
  {
    return (who == 1) ? "Player 1" : "Player 2";
  }
  
  @Override
  public final List<DrawableItem> drawables(Object resolver)
  {
    final List<DrawableItem> drawables = super.drawables(resolver);
    final Drawer drawer = (Drawer)resolver;

    // Count offboard pieces first.
    final int[] offCounts = new int[12];
    // 12 piece kinds, indexed by pieceKey.
    for (Piece p: pieces)
    {
      if (p.isOff())
      {
        ++offCounts[pieceKey(p)];
      }
    }

    // Stars first
    for (Piece p: pieces)
    {
      if (p.isStar())
      {
        final String key = PieceSkin.key(p.type, p.colour, p.size, p.owner);
        drawables.add(new DrawableItem(targetCell(p), key));
      }
    }
    // Then ships
    for (Piece p: pieces)
    {
      if (p.isShip())
      {
        final String key = PieceSkin.key(p.type, p.colour, p.size, p.owner);
        drawables.add(new DrawableItem(targetCell(p), key));
      }
    }

    for (int type: new int[] { 0, 1 })
    {
      for (int col : Constants.COLOURS)
      {
        for (int size : Constants.SIZES)
        {
          final String key = PieceSkin.key(type, col, size, mover);
          final int cell = offCell(type, col, size);
          if (offCounts[pieceKey(col, size)] > 0)
          {
            drawables.add(new DrawableItem(cell, key));
            drawText(drawables, drawer, Integer.toString(offCounts[pieceKey(col, size)]),
                cell + 24, Colours.WHITE.getColour());
          }
        }
      }
    }

    return drawables;
  }
  
  @Override
  protected void drawText(List<DrawableItem> result, final Drawer drawer, String text, int cell, Color colour)
  {
    String key = text + "#" + colour.getRGB();
    if (!drawer.containsKey(key))
    {
      BufferedImage bi = FontUtilities.createTextImage(text, 1, colour, drawer.cellSize()/8, drawer.cellSize()/8);
      drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2,
          16, bi));
    }
    result.add(new DrawableItem(cell, key));
  }

  @Override
  public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
  {
    return new HomeworldsGameDrawer(this, width, height, flags);
  }

  @Override
  public Controller getController(int width, int height)
  {
    return new HomeworldsGameController(this, width, height);
  }

  private final boolean isDeferredRemoval(int cell)
  {
    if (allHomeworldsSpecial)
    {
      // Any homeworld in play will get deferred removal.
      return ((cell == P1_HOME) || (cell == P2_HOME));
    }
    else
    {
      // Only the mover's homeworld will get deferred removal.
      return (mover == 1 && cell == P1_HOME)
          || (mover == 2 && cell == P2_HOME);
    }
  }
  
  private static final boolean isBinarySystem(int cell)
  {
    // Just do this for the base game system.
    return cell == P1_HOME || cell == P2_HOME;
  }

  @Override
  public int[] getOwnedPieceCounts()
  {
    return super.countPieces(new int[0]);
  }

  @Override
  public final void initHashes(int pieceDim, int boardDim, int playerDim)
  {
    final Random r = HashGenerator.classRng(getClass());
    this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
    this.phashes = HashGenerator.hashArray1D(r, playerDim);
    this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    this.achashes = HashGenerator.hashArray1D(r, 10);
    this.colhashes = HashGenerator.hashArray1D(r, 16);
    this.pieceHashes = HashGenerator.hashArray5D(r, 4, 4, 2, playerDim + 1, boardDim + 1);
  }
  
  @Override
  public void nullMove()
  {
    defaultNullMove();
  }

  /**
   * Return off-cell where a piece would go.
   * @param piece piece to be added to board.
   * @return cell number.
   */
  public int offCell(final Piece piece)
  {
    final int offCell = offCell(piece.type, piece.colour, piece.size);
    System.out.println(Utils.pieceName(piece) + "->" + offCell);
    return offCell;
  }

  /**
   * Return off-cell where a piece would go.
   * @param type piece type.
   * @param colour piece colour.
   * @param size piece size.
   * @return cell number.
   */
  public int offCell(int type, int colour, int size)
  {
    // Off cells follow the system cells; stars are shifted past the 12 ship slots.
    int cell = Constants.SYSTEM_OFFSETS.length * topology.cellCount();
    if (type == 0)
      cell += 12;
    // Example: a star of colour 1, size 2 goes 12 + 5 = 17 cells past the first off cell.
    cell += (((size - 1) << 2) | colour);
    return cell;
  }
 
  /**
   * Get index of the central cell.
   * @param cell system cell.
   * @return the same cell.
   */
  public int centreCell(int cell)
  {
    return cell;
  }
  
  /**
   * Return cell where a piece would go.
   */
  public int targetCell(Piece piece)
  {
    // Count the stars and ships with a lower piece index in the piece cell.
    int starCount = 0;
    int shipCount = 0;
    for (long temp = board[piece.cell]; temp != 0;)
    {
      final int next = Long.numberOfTrailingZeros(temp);
      temp &= ~(1L << next);
      
      // Board bits are scanned in ascending id order, so lower ids take earlier slots.
      if (next >= piece.idx)
        break;
      
      if (pieces[next].isStar())
        starCount++;
      else
        shipCount++;
    }
    
    int offset = 0;
    if (piece.isStar() && isBinarySystem(piece.cell))
    {
      offset = 1+starCount; // Offset star positions by 1.
    }
    if (piece.isShip())
    {
      offset = 3+shipCount; // Offset ship positions by 3, pushing them after stars.
    }
    // Each slot lies one board length further on, so slot k of a cell is cell + k * board.length.
    return piece.cell + offset * board.length;
  }

  @Override
  public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
  {
    final int numActions = numActions();
    if (histCount < 6)
    {
      // First 6 actions have special handling.
      int[]order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions);
      
      // Colour 1 is always excluded from setup picks.
      int colours = toFlag(1);
      int sizes = 0;
      int esizes = 0;
      
      if (histCount == 5)
      {
        // Figure out which star sizes player 1 has at home
        for (long temp = board[P1_HOME]; temp != 0;)
        {
          final int pid = Long.numberOfTrailingZeros(temp);
          temp &= ~(1L << pid);
  
          Piece p = pieces[pid];
          if (p.isStar())
          {
            esizes |= toFlag(p.size);
          }
        }
      }

      // Work out what moves would not be allowed based on what has been played so far in a start position.     
      // Figure out which size stars I have at home already (I can't have matching stars)
      for (long temp = board[(histCount < 3) ? P1_HOME : P2_HOME]; temp != 0;)
      {
        final int pid = Long.numberOfTrailingZeros(temp);
        temp &= ~(1L << pid);

        Piece p = pieces[pid];
        if (p.isStar())
        {
          sizes |= toFlag(p.size);
        }
        colours |= toFlag(p.colour);
      }
      // When player 2 would match player 1's home star sizes, those sizes are excluded as well.
      if (histCount == 5 && (esizes & sizes) != 0)
      {
        // Conflict!  Special handling.
        sizes |= esizes;
      }
      
      int top = 0;
      int bot = order.length;
      // Swap-with-end filter: discarded entries are overwritten from the end, and top is left
      // unchanged so the swapped-in entry is tested next.
      while (top < bot)
      {
        ActionInstance ai = actions.get(order[top]);
        if (isDistinct(ai, colours, sizes))
        {
          // Keep.
          top++;
          continue;
        }
        
        // Discard.
        bot--;
        order[top] = order[bot];
      }
      return Arrays.copyOf(order, top);
    }
    
    // At the start of a turn, leave out the last action (the voluntary pass).
    if (isTurnStart && histCount >= 6 && numActions > 1)
    {
      // The voluntary pass is the last action generated, so leaving the last index out skips it.
      return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions - 1);
    }
    return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions);
  }
  
  private static final boolean isDistinct(ActionInstance ai, int colours, int sizes)
  {
    if (ai instanceof AddPiece)
    {
      Piece p = ((AddPiece)ai).piece;
      
      if (flagFound(colours, p.colour))
        return false;
      if (flagFound(sizes, p.size))
        return false;
    }
    
    return true;
  }
}
