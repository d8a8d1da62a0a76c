/*
 * Generates moves for a piece that makes two equal-length slides, the first along one direction
 * and the second along a direction of the opposite index parity, in both orders (even then odd,
 * odd then even). generate enumerates every direction pair through slideWithTurn with a shared
 * visited board, so each destination yields at most one capture and one translate. threaten runs
 * the same enumeration but tolerates one blocker, so it can record threats. movesFrom caches
 * occupancy-free destination boards per cell in an array that init stores in data.extras, so init
 * must run first.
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
 * SChess Sissa implementation. The Sissa slides like a Bishop, then slides the same distance like a Rook
 * (or does the inverse).
 */
public final class Sissa implements Generator {
    public final void generate(ChessEngine game, PieceState piece, boolean isInCheck, boolean justOne) {
        // Shared across all direction pairs, because one destination can be reached along several
        // two-leg paths.
        final IBitBoard2D visited = game.data.bbContext.createBitBoard2D();
        Topology t = game.topology();

        for(int d1 = 0; d1 < t.numDirections(); d1 += 2) {
            for(int d2 = 1; d2 < t.numDirections(); d2 += 2) {
                slideWithTurn(game, t, piece, visited, d1, d2);
            }
        }

        for(int d1 = 1; d1 < t.numDirections(); d1 += 2) {
            for(int d2 = 0; d2 < t.numDirections(); d2 += 2) {
                slideWithTurn(game, t, piece, visited, d1, d2);
            }
        }
    }

    private static void slideWithTurn(ChessEngine game, Topology t, PieceState piece, IBitBoard2D visited, int d1, int d2) {
        int[] ray1 = t.radials()[piece.cell][d1];
        // The turn is taken at ray1[dist], after dist+1 cells, and the destination is ray2[dist],
        // also dist+1 cells along the second leg. Example: dist=2 passes ray1[0..2], then needs
        // ray2[0] and ray2[1] passable and lands on ray2[2].
        for(int dist = 0; dist < ray1.length; dist++) {
            // The turning cell must be passable, and a blocked first leg also ends every longer
            // slide in this direction.
            if(!game.isPassable(piece, ray1[dist]))
                return;

            int[] ray2 = t.radials()[ray1[dist]][d2];
            // Here the second leg leaves the board; a longer first leg turns from a different
            // cell, so the loop carries on.
            if(dist >= ray2.length)
                continue;

            boolean canMove = true;
            for(int dt = 0; dt < dist; dt++) {
                if(!game.isPassable(piece, ray2[dt])) {
                    canMove = false;
                    break;
                }
            }
            if(canMove) {
                addMoveOrCapture(game, piece, visited, ray2[dist]);
            }
        }
    }


    /**
     * The visited board is checked before adding and set afterwards, so the first path that
     * reaches a cell is the one that counts.
     */
    private static final boolean addMoveOrCapture(ChessEngine game, PieceState slider, IBitBoard2D visited, int to) {

        if (game.canCapture(slider, to) && !visited.get(to)) {
            game.addCapture(slider, slider.cell, to);
        }
        if (game.isLegalPassiveEndpoint(slider, to) && !visited.get(to)) {
            game.addTranslate(slider, slider.cell, to);
        }


        visited.set(to);

        return game.isPassable(slider, to);
    }

    public final void threaten(ChessEngine game, PieceState slider, ThreatMap threatMap) {
        Topology t = game.topology();
        threatMap.piecePresent(slider);

        for(int d1 = 0; d1 < t.numDirections(); d1 += 2) {
            for(int d2 = 1; d2 < t.numDirections(); d2 += 2) {
                threatWithTurn(threatMap,game, t, slider, d1, d2);
            }
        }

        for(int d1 = 1; d1 < t.numDirections(); d1 += 2) {
            for(int d2 = 0; d2 < t.numDirections(); d2 += 2) {
                threatWithTurn(threatMap,game, t, slider, d1, d2);
            }
        }
    }

    private static void threatWithTurn(ThreatMap threatMap, ChessEngine game, Topology t, PieceState slider, int d1, int d2) {
        int[] ray1 = t.radials()[slider.cell][d1];
        // Counts blockers seen so far on the first leg; one is allowed so that cells behind it are
        // recorded as threats.
        int coreBlocks = 0;
        for(int dist = 0; dist < ray1.length; dist++) {
            if(!game.isPassable(slider, ray1[dist])) {
                coreBlocks += 1;
                // A second blocker on the first leg ends this direction pair.
                if (coreBlocks > 1)
                    return;
            }

            // Each turn starts from the first-leg count and adds second-leg blockers, without
            // counting the landing cell itself. Example: one blocker on the first leg and none on
            // the second gives blocks=1, so the landing cell is only threatened.
            int blocks = coreBlocks;

            int[] ray2 = t.radials()[ray1[dist]][d2];
            if(dist >= ray2.length)
                continue;

            boolean canMove = true;
            for(int dt = 0; dt < dist; dt++) {
                if(!game.isPassable(slider, ray2[dt])) {
                    blocks += 1;
                    if (blocks > 1) {
                        canMove = false;
                        break;
                    }
                }
            }
            if(canMove) {
                // With no blockers the landing cell is attacked, and it is also marked reachable
                // when passable.
                if(blocks == 0) {
                    threatMap.attack(slider, ray2[dist]);
                    if (game.isPassable(slider, ray2[dist])) {
                        threatMap.moveTo(slider, ray2[dist]);
                    }
                } else {
                    threatMap.threaten(slider, ray2[dist]);
                }
            }
        }
    }

    public final IBitBoard2D movesFrom(ChessEngine game, Piece pieceType, int who, int from, boolean isAttacks) {
        final Topology t = game.topology();
        // Holds the array that init stored under this generator: row 0 caches move boards and row
        // 1 caches attack boards, per origin cell.
        final IBitBoard2D[][] s = (IBitBoard2D[][])game.data.extras.get(this);

        //index 0: moves, index 1: attacks
        if(s[0][from] == null) {
            // Both rows are filled together the first time a cell is asked for, so a null row-0
            // entry means neither board is built yet. The boards ignore occupancy.
            s[0][from] = game.data.bbContext.createBitBoard2D();
            s[1][from] = game.data.bbContext.createBitBoard2D();
            for(int d1 = 0; d1 < t.numDirections(); d1 += 2) {
                for(int d2 = 1; d2 < t.numDirections(); d2 += 2) {
                    final int[] r1 = t.radials()[from][d1];
                    for(int dist = 0; dist < r1.length; dist++) {
                        final int[] r2 = t.radials()[r1[dist]][d2];
                        if(dist >= r2.length)
                            continue;

                        s[0][from].set(r2[dist]);
                        // Attack boards keep only dist 0, which means one cell per leg.
                        if(dist == 0) {
                            s[1][from].set(r2[dist]);
                        }
                    }
                }
            }
            for(int d1 = 1; d1 < t.numDirections(); d1 += 2) {
                for(int d2 = 0; d2 < t.numDirections(); d2 += 2) {
                    final int[] r1 = t.radials()[from][d1];
                    for(int dist = 0; dist < r1.length; dist++) {
                        final int[] r2 = t.radials()[r1[dist]][d2];
                        if(dist >= r2.length)
                            continue;

                        s[0][from].set(r2[dist]);
                        if(dist == 0) {
                            s[1][from].set(r2[dist]);
                        }
                    }
                }
            }
        }
        return s[isAttacks ? 1 : 0][from];
    }

    public final void init(ChessImmutables data, Topology t) {
        //index 0: moves, index 1: attacks
        IBitBoard2D[][] s = new IBitBoard2D[2][t.cellCount()];
        // Keyed by this instance, so each Sissa generator keeps its own cache.
        data.extras.put(this, s);
    }

    public final void describeMoves(ChessEngine game, Piece piece, final int who, StringBuilder description) {
        description.append("The Sissa slides like a Bishop, then slides the same distance like a Rook; or vice versa.");
    }

    public void modifyRules(ChessImmutables data) {

    }
}
