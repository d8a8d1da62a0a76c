package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;
import game.chess.piece.allshogi.AllShogiPieces;

/**
 * Generates slide-and-jump moves as per a vice general in AllShogi.
 */
public final class ViceGeneral implements Generator {
    private final int[][] directions;
    private final boolean jumpCaptureRoyals;

    public ViceGeneral(int[][] directions,boolean jumpCaptureRoyals) {
        this.directions = directions;
        this.jumpCaptureRoyals = jumpCaptureRoyals;
    }

    @Override
    public final void generate(ChessEngine game, PieceState slider, boolean isInCheck, boolean justOne) {
        final int from = slider.cell;
        final int myRank = rankForPiece(slider);
        final ThreatMap myThreats = game.threatMaps.myThreatMap(slider.owner);
        final ThreatMap enemyThreats = game.threatMaps.enemyThreatMap(slider.owner);
        // The copy keeps the or() below from changing the friendly threat map's own occupancy
        // board.
        IBitBoard2D occupied = myThreats.occupiedCells.deepCopy();
        occupied.or(enemyThreats.occupiedCells);
        // Cells within three king steps reachable by stepping around occupied cells. Cells already
        // taken by a slide are cleared from this set, so the final loop never adds the same move
        // twice.
        IBitBoard2D reachable = ChessGenUtils.steppingDestinations(game,slider,occupied,3);
        // Each owner has its own direction list, indexed by owner - 1, so owners must be 1 or 2.
        for (final int dirn : directions[slider.owner-1]) {
            int skipped = 0;
            for (int to : game.topology().radials()[from][dirn]) {
                PieceState target = game.pieceForCell(to);
                // While skipped is 0, no piece has been passed yet on this ray, so quiet moves are
                // still allowed.
                if (skipped == 0) {
                    //We can still go as far as possible until we've run into the first piece
                    if (target == null) {
                        // no piece in the way
                        game.addTranslate(slider, from, to);
                        reachable.clear(to);
                    } else {
                        // a piece is in the way
                        // is it an adversary?
                        if (target.owner != slider.owner) {
                            game.addCapture(slider, from, to);
                            reachable.clear(to);
                        }
                        // Ranks decide blocking. A piece of equal or higher rank ends the ray
                        // after any capture on its cell. A lower-ranked piece of either side is
                        // passed over, and the ray continues as captures only.
                        if (rankForPiece(target) >= myRank) {
                            // base rank: go no further in this direction, but cont. for another dir.
                            break;
                        } else {
                            skipped++;
                        }
                    }
                } else {
                    //jumped at least one piece, only captures are possible from here on.
                    if (target == null) {
                        continue; //keep stepping
                    }
                    // Past the first piece, only enemy cells yield moves. A royal target is taken
                    // only when jumpCaptureRoyals is set.
                    if ( target.owner != slider.owner) {
                        if( !target.pieceType.isRoyal() || jumpCaptureRoyals ) {
                            game.addCapture(slider, from, to);
                            reachable.clear(to);
                        }
                    }
                    if (rankForPiece(target) >= myRank) {
                        break; //can't keep going later on, have hit the same rank.
                    } else {
                        skipped++;
                    }

                }
            }
        }
        //Now check the reachable set for moves not straight in line.
        for (int to = reachable.nextSetBit(0); to >= 0; to = reachable.nextSetBit(to + 1)) {
            // Captures
            if (game.canCapture(slider, to)) {
                game.addCapture(slider, from, to);
            }
            if (game.isLegalPassiveEndpoint(slider, to)) {
                game.addTranslate(slider, from, to);
            }
        }
    }

    /**
     * The pieceType is cast to AllShogiPieces, so this generator expects only that piece set.
     * Bishop and rook generals are rank 1, vice generals rank 2 and great generals rank 3. Royals
     * are 1000, so they always block, and all other pieces are 0, so they never block.
     */
    private final static int rankForPiece(final PieceState target) {
        switch ((AllShogiPieces) (target.pieceType)) {
            case WP_BISHOP_GENERAL_PR:
            case WP_ROOK_GENERAL_PR:
            case WP_BISHOP_GENERAL:
            case WP_ROOK_GENERAL:
            case PBEM_BISHOP_GENERAL_PR:
            case PBEM_ROOK_GENERAL_PR:
            case PBEM_BISHOP_GENERAL:
            case PBEM_ROOK_GENERAL:
                return 1;
            case PBEM_GREAT_GENERAL:
            case PBEM_GREAT_GENERAL_PR:
            case WP_GREAT_GENERAL:
            case WP_GREAT_GENERAL_PR:
                return 3;
            case PBEM_VICE_GENERAL:
            case PBEM_VICE_GENERAL_PR:
            case WP_VICE_GENERAL:
            case WP_VICE_GENERAL_PR:
                return 2;
            default:
                return target.pieceType.isRoyal() ? 1000 : 0;
        }
    }

    @Override
    public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap) {
        final int from = slider.cell;
        threatMap.piecePresent(slider);
        final int myRank = rankForPiece(slider);
        //All cells within three king steps of the piece.
        IBitBoard2D extent = game.data.bbContext.createBitBoard2D(from);
        extent = extent.allAdjacentInclusive(game.data.bbContext);
        extent = extent.allAdjacentInclusive(game.data.bbContext);
        extent = extent.allAdjacentInclusive(game.data.bbContext);

        // This board is rebuilt from both sides' piece lists instead of the threat maps, because
        // the threat maps may still be under construction.
        IBitBoard2D occupied = game.data.bbContext.createBitBoard2D();
        for (int who = 1; who <= 2; who++) {
            for (PieceState p : game.pieceStates[who]) {
                occupied.set(p.cell);
            }
        }
        IBitBoard2D reachable = ChessGenUtils.steppingDestinations(game, slider, occupied, 3);
        // I can move to each square in directions[slider.owner-1]
        // until my rank (or another piece with higher rank) is "blocking"
        for (final int dirn : directions[slider.owner-1]) {
            int skipped = 0;
            for (int to : game.topology().radials()[from][dirn]) {
                PieceState target = game.pieceForCell(to);
                if (skipped == 0) {
                    //We can still go as far as possible until we've run into the first piece
                    threatMap.attack(slider, to);
                    // Only empty cells before the first blocker are recorded as destinations.
                    // Occupied cells are attacked only.
                    if (target == null ) {
                        // no piece in the way, add this as the dest.
                        threatMap.moveTo(slider, to);
                    } else {
                        // a piece is in the way
                        // does it prevent our moving here
                        if (rankForPiece(target) >= myRank) {
                            // equal or higher rank: further cells in this direction are only attacked.
                            skipped++;
                        }else{
                            //We can jump over this, and keep going.
                        }
                    }
                } else {
                    //passed a piece of equal or higher rank, cells beyond are only attacked.
                    threatMap.attack(slider, to);
                    if (target == null) {
                        continue; //keep stepping
                    }else{
                        if (rankForPiece(target) >= myRank) {
                            break; //can't keep going later on, have hit the same rank.
                        }else{
                            //We can jump over this, and keep going
                        }
                    }
                }
            }
        }
        // Cells in the square that stepping can reach are attacked. Those cut off by occupancy are
        // only marked as threatened.
        for (int to = extent.nextSetBit(0); to >= 0; to = extent.nextSetBit(to + 1)) {
            if (to != from) {
                if (reachable.get(to)) {
                    threatMap.attack(slider, to);
                } else {
                    threatMap.threaten(slider, to);
                }
                if (game.isLegalPassiveEndpoint(slider, to)) {
                    threatMap.moveTo(slider, to);
                }
            }
        }
    }

    @Override
    public final IBitBoard2D movesFrom(ChessEngine game, Piece pieceType, int who, int from, boolean isAttacks) {
        // The result ignores occupancy: the king-distance-3 square plus every cell on each of the
        // owner's rays.
        IBitBoard2D lionIsland = game.data.bbContext.createBitBoard2D(from);
        lionIsland = lionIsland.allAdjacentInclusive(game.data.bbContext);
        lionIsland = lionIsland.allAdjacentInclusive(game.data.bbContext);
        lionIsland = lionIsland.allAdjacentInclusive(game.data.bbContext);
        for (final int dirn : directions[who-1]) {
            for( int to : game.topology().radials()[from][dirn] ) {
                lionIsland.set(to);
            }
        }
        return lionIsland;
    }

    @Override
    public final void init(final ChessImmutables data, Topology topology) {}

    @Override
    public final void describeMoves(ChessEngine game,Piece piece, int who, final StringBuilder description) {
        description.append("Slides any distance ");
        // A comma goes before every direction except the first, and " or " goes before the last.
        // Both are found by comparing direction values.
        for (final int dirn : directions[who - 1]) {
            //Go any distance in this direction.
            if(dirn!=directions[who-1][0]) {
                description.append(",");
            }
            if( dirn==directions[who-1][directions[0].length-1]) {
                description.append(" or ");
            }
            description.append(game.topology().directionName(dirn) );
        }
        description.append("<br/>May make a range-jumping capture.");
        description.append("<br/>May jump over ANY NUMBER of pieces of lower rank, friend or foe,  to make a capture.");
        description.append("<br/>Cannot jump over another Great General, or any Royal piece (including your own!).");
        description.append("<br/>May still capture higher-ranking generals or royalty by jumpin.");
    }

    @Override
    public void modifyRules(ChessImmutables data) {

    }
}
