/*
 * Handles a royal sliding piece that moves along its per-player directions but halts at the first
 * cell game.isAttacked reports, never entering or passing it. generate adds actions, threaten
 * fills a ThreatMap that includes cells seen through one blocker, and movesFrom returns
 * destination bitboards.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * SChess royal Slider implementation. Slides like a normal slider, but stops before attacked cells.
 */
public final class RoyalSlider implements Generator {
    private final int[][] directions;

    public RoyalSlider(int[][] directions) {
        this.directions = directions;
    }

    /**
     * Along each ray the attack test comes first, so an enemy piece on an attacked cell cannot be
     * captured. A capturable occupied cell is captured and then ends the ray, because it is not
     * passable. With justOne the method returns as soon as the actions list is non-empty.
     */
    public void generate(ChessEngine game, PieceState slider, boolean isInCheck, boolean justOne) {
        int from = slider.cell;

        for(int dirn : directions[slider.owner-1]) {
            int[] ray = game.topology().radials()[from][dirn];
            for(int to : ray) {
                if (game.isAttacked(to))
                    break;
                if (game.canCapture(slider, to) ) {
                    game.addCapture(slider, from, to);
                    if(justOne && !game.isEmptyActionsList())
                        return;
                }
                if (game.isPassable(slider, to)) {
                    if (game.isLegalPassiveEndpoint(slider, to) ) {
                        game.addTranslate(slider, from, to);
                        if(justOne && !game.isEmptyActionsList())
                            return;
                    }
                } else
                    break;
            }
        }
    }


    public void threaten(ChessEngine game, PieceState slider, ThreatMap threatMap) {
        final int from = slider.cell;
        threatMap.piecePresent(slider);

        for(int dirn : directions[slider.owner-1]) {
            // Set at the first impassable cell, after which cells are only threatened. Example:
            // for a ray a,b,c,d with a empty, b occupied, c empty and d occupied, a gets attack
            // and move, b gets attack, c and d get threat, and the ray then stops.
            boolean skipped = false;
            int[] ray = game.topology().radials()[from][dirn];
            for(int to : ray) {
                if (game.isAttacked(to)) //a royal piece can't enter or pass attacked cells
                    break;

                if(!skipped) {
                    threatMap.attack(slider, to);
                    if (game.isPassable(slider, to))
                        threatMap.moveTo(slider, to);
                    else
                        skipped = true;
                }
                else {
                    threatMap.threaten(slider, to);
                    if (!game.isPassable(slider, to))
                        break;
                }
            }
        }
    }

    public final IBitBoard2D movesFrom(ChessEngine game, Piece pieceType, int who, int from, boolean isAttacks) {
        IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
        // Attack cells are just the first cell of each ray, taken without the attacked-cell test.
        if(isAttacks) {
            for (int dirn : directions[who-1]) {
                int[] ray = game.topology().radials()[from][dirn];
                if(ray.length > 0)
                    temp.set(ray[0]);
            }
            return temp;
        }
        // Move cells run up to the first attacked cell and ignore occupancy.
        for (int dirn : directions[who-1]) {
            int[] ray = game.topology().radials()[from][dirn];
            for (int to : ray) {
                if (game.isAttacked(to)) //a royal piece can't enter or pass attacked cells
                    break;
                temp.set(to);
            }
        }
        return temp;
    }

    public final void init(ChessImmutables data, Topology topology) {

    }

    public final void describeMoves(ChessEngine game, Piece piece, final int who, StringBuilder description) {

        description.append("<em>Royal</em> piece.<br/>");
        description.append("Slides any distance");
        // Compares array references, so an equal copy of ORTHOGONALS falls through to listing
        // direction names.
        if(directions == ChessConstants.ORTHOGONALS) {
            description.append(" orthogonally");
        }
        else if(directions == ChessConstants.DIAGONALS) {
            description.append(" diagonally");
        }
        else if(directions == ChessConstants.ALL_DIRECTIONS) {
            description.append(" in any direction");
        }
        else {
            for (int dirn : directions[who-1]) {
                if (dirn != directions[who-1][0])
                    description.append(",");

                // The word or is written before the direction equal to the last entry of
                // directions[0].
                if (dirn == directions[who-1][directions[0].length - 1])
                    description.append(" or ");

                description.append(game.topology().directionName(dirn));
            }
        }
    }

    public void modifyRules(ChessImmutables data) {

    }
}
