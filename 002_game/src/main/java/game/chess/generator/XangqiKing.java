/*
 * A king-like piece that takes one step in each of its directions, limited to a per-player named
 * zone. getZone picks that zone, or stands in an unlimited zone when the owner has none. generate
 * turns each in-zone neighbour into a move or a capture. threaten marks the same neighbours as
 * attacked, plus a move where the cell is a legal empty endpoint. movesFrom rebuilds the same
 * neighbour set from a player and cell instead of a live piece. describeMoves writes fixed rule
 * text plus the direction names.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * A king that steps once in given directions but cannot leave its
 * named zone (such as the palace).<br/>
 * Without such a zone it may step anywhere on the board.
 */
public final class XangqiKing implements Generator
{
  //----------------------------------------------------------------------
  // Instance variables
  //----------------------------------------------------------------------

  private final String zoneName;
  
  /**
   * Direction indices into the topology's adjacency table; each one is taken as exactly one step,
   * never a slide.
   */
  private final int[] directions;

  //----------------------------------------------------------------------
  // Construction
  //----------------------------------------------------------------------

  public XangqiKing(final String zoneName, final int[] kingDirections)
  {
    // Looked up per owner through namedZone; a name with no zone for that player leaves the king
    // unrestricted.
    this.zoneName = zoneName;
    this.directions = kingDirections;
  }

  //----------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------
  
  @Override
  public final void generate(final ChessEngine game, final PieceState king, final boolean isInCheck, final boolean justOne)
  {
    // Fetched afresh on every call, so the unlimited case allocates a new board each time.
    final IBitBoard2D zone = getZone(game, king);
    final int from = king.cell;

    for(final int d: directions)
    {
      final int to = game.topology().adjacencies()[from][d]; //adjacent cell in this direction
      //on the board and inside the zone?
      if(to >= 0 && zone.get(to))
      {
        //empty passive endpoint?
        if(game.isLegalPassiveEndpoint(king, to))
        {
          // A plain step wins: a capture is tried only when the cell is not a legal passive
          // endpoint.
          game.addTranslate(king, from, to);
        }
        else if(game.canCapture(king,to))
        {
          game.addCapture(king, from, to);
        }
      }
    }
  }

  /**
   * Returns the owner's named zone, or a freshly created board flipped to stand for an unlimited
   * zone when none exists.
   */
  private final IBitBoard2D getZone(final ChessEngine game, final PieceState king)
  {
    IBitBoard2D zone = game.data.namedZone(king.owner,zoneName);
    //if unlimited zone:
    if(zone == null)
    {
      zone = game.data.bbContext.createBitBoard2D();
      zone.flip(game.data.bbContext);
    }
    return zone;
  }

  @Override
  public final void threaten(final ChessEngine game, final PieceState king, final ThreatMap threatMap)
  {
    final IBitBoard2D zone = getZone(game, king);
    final int from = king.cell;

    //all directions
    threatMap.piecePresent(king);
    for(final int d: directions)
    {
      final int to = game.topology().adjacencies()[from][d]; //adjacent cell in this direction
      // Uses the same bounds and zone test as generate, so every in-zone neighbour is recorded as
      // attacked, whether empty or occupied.
      if(to >= 0 && zone.get(to))
      {
        threatMap.attack(king, to);
        //empty passive endpoint?
        if(game.isLegalPassiveEndpoint(king, to))
          threatMap.moveTo(king, to);
      }
    }
  }

  @Override
  public final void init(final ChessImmutables data, final Topology topology){}


  @Override
  public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
  {
    final IBitBoard2D result = game.data.bbContext.createBitBoard2D();
    // Repeats the getZone logic keyed on who, since only a player number and cell are available
    // here.
    IBitBoard2D zone = game.data.namedZone(who,zoneName);
    //if unlimited zone:
    if(zone == null)
    {
      zone = game.data.bbContext.createBitBoard2D();
      zone.flip(game.data.bbContext);
    }

    for(final int d: directions)
    {
      final int to = game.data.topology.adjacencies()[from][d];
      if(to >= 0) //on the board?
        result.set(to);
    }
    
    // Neighbours are collected first and then clipped to the zone. For example, four on-board
    // neighbours with two inside the palace leave two bits set. isAttacks is ignored, so attacks
    // and moves give the same set.
    result.and(zone);

    return result;
  }

  @Override
  public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
  {
    description.append("The General can move in the following directions: ");
    for(final int d: directions)
    {
      if(d != directions[0])
        description.append(", ");
      description.append(game.topology().directionName(d));
    }
    description.append("<br/>");
    // The text is fixed and names the palace whatever zoneName holds.
    description.append("The General cannot leave the palace.<br/>The two Generals cannot face each other on an open file.<br/>The general is <em>Royal</em>.");
  }
  
  @Override
  public void modifyRules(final ChessImmutables data) {}
}
