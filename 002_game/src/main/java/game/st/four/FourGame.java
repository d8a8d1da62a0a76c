/*
 * Runs a two-player placement game on a 17x17 grid, where each player gets one piece of every
 * FourPieces type, and draws it on a separate 20-column by 14-row display grid. Board state is
 * held as per-cell piece flags, the OR of flags from orthogonally adjacent placed cells, and a
 * bounding box of occupied cells. generateActions scans the cells around that box, packs each cell
 * with flagsForCell and matches pieces against it with testFit. applyAction writes the covered
 * cells, grows the box, embargoes the opponent's pieces that share flags with the one just played,
 * and pins the piece. A player left with no legal placement loses.
 */
package game.st.four;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.GenericFactory;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.BaseGame;
import game.BottomFirstGameDrawer;
import game.GraphicResolutionGameController;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public final class FourGame extends BaseGame
{
  /**
   * Used only for drawing, and returned by topology(); game logic runs on the inherited 17x17
   * topology.
   */
  private              Topology         displayTopology;
  /**
   * boardStates[c] holds the flags of the piece covering c, or 0 when c is empty;
   * neighbourStates[c] ORs the flags of pieces on its orthogonal neighbours, so a nonzero value
   * means c touches a placed cell.
   */
  private              int[]            boardStates, neighbourStates;
  /**
   * Flags of the most recently placed piece; recommendedMoveOrder and the last-piece marker in
   * drawables both read it.
   */
  private              int              lastPieceState ;
  /**
   * Slots 0-15 hold player 1's pieces and slots 16-31 hold player 2's, in the order init creates
   * them; INDICES depends on this layout.
   */
  private              FourPiece[]      pieces ;
  /**
   * Bounding box of occupied cells, with the minimum inclusive and the maximum exclusive. Because
   * xMax and yMax take their values from xMin and yMin in declaration order, the box starts empty
   * at (8,8).
   */
  private              int              xMin=8, yMin=8, xMax=xMin, yMax=yMin ;
  /**
   * pieceShape of the opening piece, which recommendedMoveOrder tests.
   */
  private              int              firstMove ;
  
  /**
   * INDICES[player][group] lists piece slots by footprint: group 0 is tried as a dot, 1 as a
   * two-cell line, 2 as elbows and 3 as a box. Row 0 is a filler, so the mover number 1 or 2
   * indexes the table directly.
   */
  private final static int[][][]        INDICES =
  { {{}},
    {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}},
    {{16, 17, 18, 19}, {20, 21, 22, 23}, {24, 25, 26, 27}, {28, 29, 30, 31}}};
  
  
  public FourGame() {}
  
  
  
  /**
   * The topology map from json is changed in place and reused: the first factory call gets 14 rows
   * by 20 cols for display, and the second gets 17 by 17 for play.
   */
  public void init(Object resolver, Object json) throws FactoryException
  {
    // First create the topologies...
    @SuppressWarnings("unchecked")
    final Map<String, Object> topMap = (Map<String, Object>)
                          JSONUtilities.searchValueForKey(json, "topology");
    topMap.put("rows", 14);
    topMap.put("cols", 20);
    displayTopology = (Topology)
        GenericFactory.instance(resolver, topMap, "topology.SquareOrtho");
    topMap.put("rows", 17);
    topMap.put("cols", 17);
    topology = (Topology)
        GenericFactory.instance(resolver, topMap, "topology.SquareAll");
    
    super.init(resolver, json);
    // Both state arrays are sized from the game topology, not the display one.
    boardStates     = new int[topology.cellCount()];
    neighbourStates = new int[topology.cellCount()];
    lastPieceState = 0 ;
    
    // Create the pieces for both players...
    pieces = new FourPiece[32];
    // The second loop continues the same counter, so player 2's pieces follow player 1's.
    int pieceIndex = 0 ;
    for (final FourPieces pieceType: FourPieces.values())
    {
      final FourPiece piece = new FourPiece(pieceType);
      piece.setOwner(1);
      pieces[pieceIndex++] = piece ;
    }
    for (final FourPieces pieceType: FourPieces.values())
    {
      final FourPiece piece = new FourPiece(pieceType);
      piece.setOwner(2);
      pieces[pieceIndex++] = piece ;
    }
    
    // Finally - ensure that it's player 1 who starts :-)
    mover = 1 ;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Board arrays and every piece are copied, so moves, embargoes and pins on the copy leave the
   * target unchanged; displayTopology is shared because only init assigns it.
   */
  public FourGame(FourGame target)
  {
    super(target);
    boardStates     = Arrays.copyOf(target.boardStates, target.boardStates.length);
    neighbourStates = Arrays.copyOf(target.neighbourStates, target.neighbourStates.length);
    pieces = new FourPiece[32];
    for (int i = 0 ; i < pieces.length; i++)
      pieces[i] = target.pieces[i].deepCopy();
    lastPieceState  = target.lastPieceState ;
    displayTopology = target.displayTopology;
    xMin = target.xMin;   yMin = target.yMin;
    xMax = target.xMax;   yMax = target.yMax;
    firstMove = target.firstMove ;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * You have to generate all actions to know if the game is over.
   */
  public boolean isTerminal()
  {
    // winner is only set when generateActions finds an empty list. While a non-empty list is
    // cached it returns early and leaves winner at 0.
    if (winner != 0)
      return true ;
    else
      generateActions();
    if (winner != 0)
      return true;
    else
      return false ;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  public String stateDescription()
  {
    if (isTerminal())
      return super.stateDescription();
    else
      return "Player "+mover+" to move ("+((mover==1)?"bottom)":"top)");
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Owners 1 and 2 mean an unplaced piece, drawn in a reserve area shifted 12 columns across and 1
   * or 8 rows down. Any other owner (pinned pieces have -1) is drawn relative to the box, so the
   * cell at (xMin, yMin) lands on display (2,2).
   */
  public int getDisplayCell(int cell, int owner)
  {
    if (cell < 0)
      return -1 ;
    final int[] coords = topology.getCell(cell).gridPos ;
    switch (owner)
    {
    case 1: // Bottom
      return displayTopology.calcCellId(coords[0] + 12, coords[1] + 1);
    case 2: // Top
      return displayTopology.calcCellId(coords[0] + 12, coords[1] + 8);
    default:
      return displayTopology.calcCellId(coords[0] - xMin + 2, coords[1] - yMin + 2);
    }
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * On the first move every piece of the mover may go on the start cell.
   * After that, each empty, non-isolated cell around the occupied area is
   * tested against every non-embargoed piece in each of its orientations.
   * The mover loses when no placement is possible.
   */
  public List<ActionInstance> generateActions()
  {
    if (actions.size() > 0)
      return actions;
    // Opening move: the board is empty, so each of the mover's unplaced pieces is offered at the
    // start cell in its current orientation, with no fit test and no loss check.
    if (historyCount() == 0)
    {
      final int     startCell = topology.calcCellId(xMin, yMin);
      for (FourPiece piece : pieces)
      {
        if (piece.owner == mover)
        {
          final long    phash = piece.hashValue(this, startCell,
                                                piece.orientation);
          actions.add(new FourAction(phash, startCell, piece,
                                     piece.orientation));
        }
      }/* next piece */
      return actions ;
    }
    // The window reaches two cells past the box on every side (xMax is exclusive, so x goes up to
    // xMax+1) and is clamped to columns and rows 0-16.
    for (int x = Math.max(0, xMin - 2); x < Math.min(17, xMax + 2); x++)
    {
      for (int y = Math.max(0, yMin - 2); y < Math.min(17, yMax + 2); y++)
      {
        // Row-major index with 17 columns, matching the game grid.
        final int     baseCell = y * 17 + x;
        final int[]   ncells  = topology.adjacencies()[baseCell];
        // A cell is skipped when it is occupied or when neighbourStates is zero for every one of
        // its neighbours; surviving cells must still pass the anchoring test in testFit.
        boolean       isolated = true ;
        for (int cell : topology.neighbours()[baseCell])
          isolated &= (neighbourStates[cell] == 0);
        if ((boardStates[baseCell] != 0) || isolated)
          continue;
        final int    flags   = flagsForCell(baseCell);
        // Directions that are not valid stay 0, and ANDing in 0 clears bits 9 and 10, so any
        // orientation that needs that cell fails testFit. ANDing covered cells keeps bits 9 and 10
        // only if every cell is in bounds and empty. It keeps bit 11 only if none is anchored, and
        // it keeps only those piece bits found in no covered cell's neighbourStates.
        final int[]  nstates = new int[8];
        for (int d : topology.validDirections()[baseCell])
          nstates[d] = flagsForCell(ncells[d]);
        
        // Test the dot piece...
        for (int p : INDICES[mover][0])
        {
          final FourPiece piece = pieces[p];
          // Skips pieces that are embargoed this turn or already pinned (owner -1).
          if (piece.isEmbargoed || (piece.owner <= 0))
            continue;
          if (testFit(piece.pieceDetails.flags(), flags))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.DOT);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.DOT));
          }
        }
        
        // Test two-point lines...
        for (int p : INDICES[mover][1])
        {
          final FourPiece piece = pieces[p];
          // V adds the cell in direction 1 and H the cell in direction 3, as FourPieceOrientation
          // lists them; each fitting orientation becomes a separate action with its own hash.
          if (!piece.isEmbargoed && (piece.owner > 0) &&
              testFit(piece.pieceDetails.flags(), flags & nstates[1]))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.V);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.V));
          }
          if (!piece.isEmbargoed && (piece.owner > 0) &&
              testFit(piece.pieceDetails.flags(), flags & nstates[3]))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.H);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.H));
          }
        }
        
        // Test the corner-elbow pieces...
        for (int p: INDICES[mover][2])
        {
          final FourPiece piece = pieces[p];
          // Each elbow orientation ANDs in the two cells its FourPieceOrientation entry names, and
          // each one that fits yields its own action.
          if (!piece.isEmbargoed && (piece.owner > 0) &&
              testFit(piece.pieceDetails.flags(), flags & nstates[1] & nstates[3]))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.NE);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.NE));
          }
          if (!piece.isEmbargoed && (piece.owner > 0) &&
              testFit(piece.pieceDetails.flags(), flags & nstates[5] & nstates[3]))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.SE);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.SE));
          }
          if (!piece.isEmbargoed && (piece.owner > 0) &&
              testFit(piece.pieceDetails.flags(), flags & nstates[1] & nstates[7]))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.NW);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.NW));
          }
          if (!piece.isEmbargoed && (piece.owner > 0) &&
              testFit(piece.pieceDetails.flags(), flags & nstates[5] & nstates[7]))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.SW);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.SW));
          }
        }
        
        // Test the box-piece...
        for (int p : INDICES[mover][3])
        {
          final FourPiece piece = pieces[p];
          // The box needs directions 1, 2 and 3 to fit together with the base cell.
          if (!piece.isEmbargoed && (piece.owner > 0) &&
              testFit(piece.pieceDetails.flags(),
                      flags & nstates[1] & nstates[2] & nstates[3]))
          {
            final long    phash = piece.hashValue(this, baseCell,
                                                  FourPieceOrientation.BOX);
            actions.add(new FourAction(phash, baseCell, piece,
                                       FourPieceOrientation.BOX));
          }
        }
      }/* next y value */
    }/* next x value */
    if (actions.size() == 0)
      winner = mover ^ 3;
    return actions;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  public FourGame deepCopy()
  {
    return new FourGame(this);
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Embargoes the next player's pieces that share any flag bit with the piece just played and
   * clears the flag on all other pieces, so an embargo lasts until the next applyAction. For
   * example, pieceFlags 0x05 embargoes any opponent piece whose flags include bit 0 or bit 2.
   */
  private final void disablePieces(int nextPlayer, int pieceFlags)
  {
    for (FourPiece piece : pieces)
      piece.isEmbargoed = ((piece.owner == nextPlayer) &&
                           ((piece.pieceDetails.flags() & pieceFlags) != 0));
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Bit 11 is set when no placed piece touches the cell, bit 10 when it is empty and bit 9 when it
   * is in bounds; bits 0-7 hold the piece bits absent from neighbourStates. w and h are the box
   * size if this cell were added.
   */
  private final int flagsForCell(int cell)
  {
    // Pack the cell's bounds, occupancy and neighbour flags together....
    final int[]   coords = topology.getCell(cell).gridPos ;
    final int     w      = Math.max(xMax, coords[0] + 1) - Math.min(xMin, coords[0]),
                  h      = Math.max(yMax, coords[1] + 1) - Math.min(yMin, coords[1]),
                  inBounds = BitTwiddling.oneIfZero((w & (w >> 2) & 2) | (h & (h >> 2) & 2)),
                  empty    = BitTwiddling.oneIfZero(boardStates[cell]),
                  notAnchored = BitTwiddling.oneIfZero(neighbourStates[cell]);
    // The 0xFF mask drops the high bits that ~ sets, so the complement cannot overwrite bits 9-11.
    return (notAnchored << 11) | (inBounds << 9) | (empty << 10) | (0xFF & (~neighbourStates[cell]));
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Note that the embargo-flag needs to be checked individually, whether the
   * piece is available on the board or not...
   */
  private static boolean testFit(int pieceFlags, int boardFlags)
  {
    // 0x600 holds bits 9 and 10, and 0x800 is bit 11; every piece bit must also be present in the
    // low byte.
    if (((boardFlags & 0x600) == 0x600) &&                   // Ensures in-bounds and empty bits are set.
        ((boardFlags & 0x800) == 0) &&                       // Ensures anchored to a neighbour.
        ((pieceFlags & boardFlags) == pieceFlags))           // And tile-support flags.
      return true ;
    else
      return false ;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  public final void applyAction(ActionInstance ai)
  {
    final FourAction  act       = (FourAction) ai;
    final int         pieceFlags = act.piece.pieceDetails.flags();
    
    // Compute new bounds...
    final int   keyCell = act.getTo();
    // Writes the base cell, then each extra cell the orientation lists, and grows the box for each
    // one.
    apply(keyCell, pieceFlags);
    final int[] ncells  = topology.adjacencies()[keyCell];
    for (int d: act.dirn.directions)
      apply(ncells[d], pieceFlags);
    
    // Flag and reset disabled tiles (restricted to opponent block-types)...
    final int   nextPlayer = peekNextPlayer();
    disablePieces(nextPlayer, pieceFlags);
    
    // Record the last piece and pin it to the board...
    lastPieceState = pieceFlags;
    act.piece.pinToBoard(this, keyCell, act.dirn);
    // While histCount is 0 this is the opening placement, so its shape is kept for move ordering.
    if (histCount == 0)
      firstMove = act.piece.pieceDetails.pieceShape ;
    advancePlayer();
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * The box takes coords+1 as its exclusive maximum: placing at (8,8) on a fresh board gives xMax
   * = max(8, 9) = 9, a width of 1. Neighbours whose adjacency index is negative, at the grid edge,
   * are skipped.
   */
  private final void apply(int cell, int pieceFlags)
  {
    final int[] coords = topology.getCell(cell).gridPos;
    xMin = Math.min(xMin, coords[0]);
    yMin = Math.min(yMin, coords[1]);
    xMax = Math.max(xMax, coords[0] + 1);
    yMax = Math.max(yMax, coords[1] + 1);
    boardStates[cell] = pieceFlags;
    
    // Update neighbour spaces...
    final int[] adj = topology.adjacencies()[cell];
    for (int d: Constants.ORTH_DIRNS)
    {
      if (adj[d] >= 0)
        neighbourStates[adj[d]] |= pieceFlags;
    }
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * Callers of topology() get the display grid; move logic and hashing use internalTopology().
   */
  public Topology topology()
  {
    return displayTopology;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  public Topology internalTopology()
  {
    return topology;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  public List<Skin> skins()
  {
    // Adds this game's skins to the base list; DiscSkin supplies the marker that drawables lays
    // over playable pieces.
    final List<Skin>      skins = super.skins();
    skins.add(new BoxSkin());
    skins.add(new ElSkin());
    skins.add(new DotSkin());
    skins.add(new LineSkin());
    skins.add(new DiscSkin());
    return skins ; 
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  public final Controller getController(int width, int height)
  { return new GraphicResolutionGameController(this, width, height); }////////////////////////////////////////////////////////////////////////////
  
  
  
  public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
  {
    return new BottomFirstGameDrawer(this, width, height, flags);
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /** Builds the drawable items for every piece, marking the playable ones. */
  public final List<DrawableItem> drawables(Object resolver)
  {
    // Builds the set of pieces with at least one legal action; calling generateActions here can
    // also set winner.
    final List<DrawableItem>  results = super.drawables(resolver);
    String        lastPieceKey = null;
    
    // Draw the pieces...
    final Set<FourPiece>    active = new HashSet<>();
    for (ActionInstance ai : generateActions())
    {
      final FourAction      act = (FourAction) ai;
      final FourPiece       piece = act.piece ;
      active.add(piece);
    }
    for (FourPiece piece : pieces)
    {
      // Unplaced pieces are drawn at their start location in the reserve, and pinned pieces at
      // their board cell relative to the box.
      final int displayCell = getDisplayCell((piece.owner > 0) ?
                                             piece.pieceDetails.startLocation :
                                             piece.cell, piece.owner);
      results.add(new DrawableItem(displayCell,
                                   piece.
                                   pieceDetails.
                                   imageKey(piece.orientation,
                                            piece.isEmbargoed)));
      if (active.contains(piece))
        results.add(new DrawableItem(displayCell,
                                     DiscSkin.key()));
      // If several pieces have flags equal to lastPieceState, the last one in the array supplies
      // the key.
      if (piece.pieceDetails.flags() == lastPieceState)
        lastPieceKey = piece.originalImageKey();
    }
    
    // Finally - we need to display which tile key was the last.
    if (lastPieceKey != null)
      results.add(new DrawableItem(displayTopology.calcCellId(5, 12),
                                   lastPieceKey));
    
    return results ;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * The first slot reports the number of moves played.
   */
  public final int[] getOwnedPieceCounts() { return new int[]{histCount, 0, 0}; }////////////////////////////////////////////////////////////////////////////
  
  
  
  public final String getPlayerName(int playerId)
  {
	  return (playerId == 1)?"Player 1":"Player 2";
  }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * 16 hash rows indexed by pieceDetails.hashIdx, with one column per game cell;
   * FourPiece.hashValue reads them.
   */
  public final void initHashes()
  { initHashes(16, topology.cellCount(), numPlayers + 1); }////////////////////////////////////////////////////////////////////////////
  
  
  
  public final void nullMove() { defaultNullMove(); }////////////////////////////////////////////////////////////////////////////
  
  
  
  /**
   * After a first move of shape 8, the second and fourth moves are filtered
   * down to fixed preferred replies when any of them are available.
   */
  public final int[] recommendedMoveOrder(int searchPlayer,
                                          int maxDepth, int currentDepth,
                                          int numVisits)
  { // First filter the recommendations as necessary.
    // Starts from a random permutation of action indices. On move 2 after a shape-8 opening, only
    // actions that put a shape-4 piece in NW orientation on cell 147 are kept, and other shape-4
    // moves to that cell are printed as rejected. The full order comes back if nothing matches.
    int[]     order = FastMaths.randomPermutation(ThreadLocalRandom.current(),
                                                  numActions());
    if (histCount == 1 && firstMove == 8)
    {
      final int             keyCell = 147;
      int                   count = 0 ;
      final int[]           newOrder = new int[order.length];
      for (int oidx: order)
      {
        final ActionInstance  ai = actions.get(oidx);
        final FourAction      act = (FourAction) ai;
        final FourPiece       piece = act.piece ;
        if ((act.to == keyCell) &&
            (piece.pieceDetails.pieceShape == 4) &&
            (act.dirn == FourPieceOrientation.NW))
          newOrder[count++] = oidx ;
        else if (piece.pieceDetails.pieceShape == 4 && act.to == keyCell)
          System.out.println("Rejected: " + act.notation(this) +
                             ": " + piece.orientation);
      }
      if (count > 0)
        return Arrays.copyOf(newOrder, count);
      else
        return order ;
    }
    else if (histCount == 3 && firstMove == 8)
    {
      int                   count = 0 ;
      final int[]           newOrder = new int[order.length];
      // Bit 8 of the last piece's flags selects the branch: either only shape-1 pieces on cell
      // 163, or only shape-8 pieces. Both branches fall back to the random order when nothing
      // matches.
      if ((lastPieceState & 8) != 0)
      {
        final int             keyCell = 163;
        for (int oidx: order)
        {
          final ActionInstance  ai = actions.get(oidx);
          final FourAction      act = (FourAction) ai;
          final FourPiece       piece = act.piece ;
          if ((act.to == keyCell) &&
              (piece.pieceDetails.pieceShape == 1))
            newOrder[count++] = oidx ;
          else if (piece.pieceDetails.pieceShape == 1)
            System.out.println("Rejected: " + act.notation(this) +
                               ": " + act.to);
        }
      }
      else
      {
        for (int oidx: order)
        {
          final ActionInstance  ai = actions.get(oidx);
          final FourAction      act = (FourAction) ai;
          final FourPiece       piece = act.piece ;
          if (piece.pieceDetails.pieceShape == 8)
            newOrder[count++] = oidx ;
        }
      }
      if (count > 0)
        return Arrays.copyOf(newOrder, count);
    }
    return order ;
  }////////////////////////////////////////////////////////////////////////////
  
  
  
}/* end FourGame */
