/*
 * Generates moves, threat data and move descriptions for range-jumping shogi generals. Each
 * direction is scanned along the topology's precomputed radial from the piece's cell. The slider
 * moves freely until the first occupied cell and may capture there. It may then keep going over
 * pieces whose rank, from rankForPiece, is strictly below its own, capturing further enemies.
 * generate and threaten walk the same rays with the same stop rule: one adds moves to the engine,
 * the other marks attacked and reachable cells in a ThreatMap, while movesFrom ignores occupancy.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

public final class SliderGeneral implements Generator
{
    /**
     * Direction lists are indexed by owner minus one, so owner 1 uses row 0; each entry selects
     * one radial in topology().radials()[from].
     */
    private final int[][] directions;
    /**
     * When false, a royal enemy can be captured only as the first piece met on a ray, not after a
     * jump.
     */
    private final boolean jumpCaptureRoyals;
    public SliderGeneral(int[][]directions,boolean jumpCaptureRoyals)
    {
        this.directions = directions;
        this.jumpCaptureRoyals = jumpCaptureRoyals;
    }
    @Override
    public final void generate(ChessEngine game, PieceState slider,
            boolean isInCheck,boolean justOne)
    {
        int from = slider.cell;
        int myRank = rankForPiece(slider);
        for(int dirn : directions[slider.owner-1])
        {
            // Counts pieces passed on this ray; once non-zero the slider can no longer stop on
            // empty cells, only capture.
            int skipped = 0;
            for(int to : game.topology().radials()[from][dirn])
            {
                PieceState target = game.pieceForCell(to);
                if(skipped==0)
                {
                    if(target==null) { game.addTranslate(slider,from,to); }
                    else
                    {
                        // The first piece met is captured if it is an enemy, royal or not; rank is
                        // checked only afterwards, so a higher-ranked enemy still ends the ray but
                        // can be taken.
                        if(target.owner!=slider.owner) { game.addCapture(slider,from,to); }
                        if(rankForPiece(target)>=myRank) { break; }
                        skipped++;
                    }
                }
                else
                {
                    if(target!=null)
                    {
                        // For example, a vice general (rank 2) meets an enemy rook general (rank
                        // 1), an empty cell, then an enemy great general (rank 3). It captures and
                        // jumps the rook general, gets nothing from the empty cell, then captures
                        // the great general, and the ray ends because 3 >= 2.
                        if(target.owner!=slider.owner
                            &&(!target.pieceType.isRoyal()||jumpCaptureRoyals))
                            { game.addCapture(slider,from,to); }
                        if(rankForPiece(target)>=myRank) { break; }
                        skipped++;
                    }
                }
            }
        }
    }
    // Jumping rank: a general may only jump over pieces of strictly lower rank.
    private final static int rankForPiece(PieceState target)
    {
        // The cast throws ClassCastException for a piece type outside AllShogiPieces.
        switch((AllShogiPieces)target.pieceType)
        {
            case PBEM_ROOK_GENERAL:
            case PBEM_ROOK_GENERAL_PR:
            case PBEM_BISHOP_GENERAL:
            case PBEM_BISHOP_GENERAL_PR:
            case WP_ROOK_GENERAL:
            case WP_ROOK_GENERAL_PR:
            case WP_BISHOP_GENERAL:
            case WP_BISHOP_GENERAL_PR:
                return 1;
            case PBEM_VICE_GENERAL:
            case PBEM_VICE_GENERAL_PR:
            case WP_VICE_GENERAL:
            case WP_VICE_GENERAL_PR: return 2;
            case PBEM_GREAT_GENERAL:
            case PBEM_GREAT_GENERAL_PR:
            case WP_GREAT_GENERAL:
            case WP_GREAT_GENERAL_PR: return 3;                    
            default:
            {
                // Royals rank 1000, above every general's 3, so no general jumps them. Other
                // pieces rank 0, so a slider of such a type stops at the first piece like a plain
                // slider.
                if(target.pieceType.isRoyal()) { return 1000; }
                else { return 0; }
            }
        }
    }
    @Override
    public final void threaten(ChessEngine game, PieceState slider,ThreatMap threatMap)
    {
        int from = slider.cell;
        threatMap.piecePresent(slider);
        int myRank = rankForPiece(slider);
        for(int dirn : directions[slider.owner-1])
        {
            int skipped = 0;
            for(int to : game.topology().radials()[from][dirn])
            {
                PieceState target = game.pieceForCell(to);
                if(skipped==0)
                {
                    // Every scanned cell is marked attacked, including cells beyond jumped pieces
                    // and cells holding friends; only empty cells before the first piece are
                    // marked as moves.
                    threatMap.attack(slider,to);
                    if(target==null) { threatMap.moveTo(slider,to); }
                    else
                    {
                        if(rankForPiece(target)>=myRank) { break; }
                        skipped++;
                    }
                }
                else
                {
                    threatMap.attack(slider,to);
                    if(target!=null)
                    {
                        if(rankForPiece(target)>=myRank) { break; }
                        skipped++;
                    }
                }
            }
        }
    }
    @Override
    public final IBitBoard2D movesFrom(ChessEngine game,Piece pieceType,
            int who,int from,boolean isAttacks)
    {
        // Marks every cell on each ray regardless of occupancy, so the result can include cells
        // the piece cannot actually reach; a new board is created on each call.
        IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
        for(int dirn : directions[who-1])
        {
            for(int to : game.topology().radials()[from][dirn])
            {
                temp.set(to);
            }
        }
        return temp;
    }
    @Override
    public final void init(ChessImmutables data,Topology topology){}
    @Override
    public final void describeMoves(ChessEngine game, Piece piece,
            int who, StringBuilder description)
    {
        description.append("Slides any distance ");
        for(int dirn : directions[who-1])
        {
            if(dirn!=directions[who-1][0])
                { description.append(","); }
            if(dirn==directions[who-1][directions[0].length-1])
                { description.append(" or "); }
            description.append(game.topology().directionName(dirn));
        }
        description.append("<br/>May make a range-jumping capture.");
        description.append("<br/>May jump over ANY NUMBER of pieces of lower rank, friend or foe,  to make a capture.");        
        description.append("<br/>Cannot jump over another Great General, or any Royal piece (including your own!).");
        description.append("<br/>May still capture higher-ranking generals or royalty by jumping.");
    }
    @Override
    public void modifyRules(ChessImmutables data) { }    
}
