package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Jumps to a set of relative squares, but only if it has not yet moved
 * and is not attacked.
 * Typically used in a typed array as an overall piece generator.
 * The jump targets are cached per player and cell on first use.<br/>
 * The shifts are rotated to each player's perspective.
 */
public final class VirginJumper implements Generator
{
  //----------------------------------------------------------------------
  // Instance variables
  //----------------------------------------------------------------------

  /**
   * The grid offsets {dx, dy} the piece jumps, from the first player's perspective.
   */
  private final int[][] shifts;
  
  /**
   * Whether there can be no captures.
   */
  private final boolean isPassive;
  
  //----------------------------------------------------------------------
  // Construction
  //----------------------------------------------------------------------
  
  public VirginJumper(final int[][] shifts, final boolean isPassive)
  {
    this.shifts = shifts;
    this.isPassive = isPassive;
  }
  
  public VirginJumper(final int[][] shifts)
  {
    this(shifts,false);
  }

  //----------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------
  
  @Override
  public final void generate(final ChessEngine game, final PieceState jumper, final boolean isInCheck, final boolean justOne)
  {
    final int from = jumper.cell;
    final int who = jumper.owner;
    
    final IBitBoard2D jumps = getJumpMap(game,who,from);
    //can jump if not moved and not attacked
    if(!jumper.hasMoved && !game.isAttacked(from)) //all directions
    {
      for (int i = jumps.nextSetBit(0); i >= 0; i = jumps.nextSetBit(i+1))
      {
        //empty passive endpoint?
        if(game.isLegalPassiveEndpoint(jumper, i))
          game.addTranslate(jumper, from, i);
        //capture?
        else if(!isPassive && game.canCapture(jumper, i))
          game.addCapture(jumper, from, i);
      } //all directions
    } //if not moved and unattacked
  }

  @Override
  public final void threaten(final ChessEngine game, final PieceState jumper, final ThreatMap threatMap)
  {
    if(isPassive)
      return;
    final int from = jumper.cell;
    final int who = jumper.owner;
    
    threatMap.piecePresent(jumper);
    final IBitBoard2D jumps = getJumpMap(game,who,from);
    //can jump if not moved and not attacked
    if(!jumper.hasMoved && !game.isAttacked(from)) //all directions
    {
      for (int i = jumps.nextSetBit(0); i >= 0; i = jumps.nextSetBit(i+1))
      {
        threatMap.attack(jumper,i);
        //empty passive endpoint?
        if(game.isLegalPassiveEndpoint(jumper, i))
          threatMap.moveTo(jumper, i);
      } //all directions
    } //if not moved and unattacked
  }

  private final static int transformX(final int who, final int dx, final int dy)
  {
    // Players 1 and 2 face opposite ways, so player 2 negates both offsets; players 3 and 4 swap
    // the axes. With player 2, a shift {1,2} becomes {-1,-2}.
    switch(who)
    {
      case 1: return dx;
      case 2: return -dx;
      case 3: return dy;
      case 4: return -dy;
      default: return dx;
    }
  }

  private final static int transformY(final int who, final int dx, final int dy)
  {
    switch(who)
    {
      case 1: return dy;
      case 2: return -dy;
      case 3: return dx;
      case 4: return -dx;
      default: return dx;
    }
  }
  
  @Override
  public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
  {
    // The cached set ignores hasMoved and attack state, so it lists jumps the piece might not be
    // allowed to make now.
    return getJumpMap(game,who,from);
  }
  
  private IBitBoard2D getJumpMap(final ChessEngine game, final int who, final int from)
  {
    @SuppressWarnings("unchecked")
    final IBitBoard2D[][] jumpMap = (IBitBoard2D[][])game.data.extras.get(this);
    final Topology t = game.topology();
    //make cache if not already made
    if(jumpMap[who][from] == null)
    {
      jumpMap[who][from] = game.data.bbContext.createBitBoard2D();
      
      final int[] pos = t.getCell(from).gridPos;
      
      //all jumps
      for (final int[] shift: shifts)
      {
        final int x = pos[0]+VirginJumper.transformX(who, shift[0], shift[1]);
        final int y = pos[1]+VirginJumper.transformY(who, shift[0], shift[1]);
  
        if(t.onBoard(x,y))
        {
          jumpMap[who][from].set(t.calcCellId(x,y));
        }
      } //all shifts
    }

    return jumpMap[who][from];
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void init(final ChessImmutables data, final Topology t)
  {
    // One extra row so player numbers starting at 1 index directly.
    final IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers + 1][t.cellCount()];
    data.extras.put(this,jumpMap);
  }

  @Override
  public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
  {
    description.append("Leaps over intervening pieces.<br/>");
    description.append("From the 1st player's perspective, can make the following jumps if it has not yet moved and is not attacked:<br/>");
    
    //all shifts
    boolean first = true;
    for (final int[] shift: shifts)
    {
      if(!first) description.append(",");
      first = false;
      final int dx = VirginJumper.transformX(who, shift[0], shift[1]);
      final int dy = VirginJumper.transformY(who, shift[0], shift[1]);
      description.append("{").
        append(dx > 0 ? "+" : "").append(dx).append(",").
        append(dy > 0 ? "+" : "").append(dy).
        append("}");
    }
  } //describe

  @Override
  public void modifyRules(final ChessImmutables data) {}

}
