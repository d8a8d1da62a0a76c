package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * SChess RoyalGuard implementation. When on a cell with the same 'royal' parity as its King,
 * it may additionally move one step like a King.
 */
public final class RoyalGuard implements Generator {
    //The RoyalGuard doesn't use double move zones.

    //The directions in which the RoyalGuard steps while on a 'royal' parity cell.
    private final int[][] directions;

    /**
     * directions is indexed by owner-1, so it needs one row per player; each row lists topology
     * direction indices.
     */
    public RoyalGuard(int[][] directions) {
        this.directions = directions;
    }

    public final void generate(ChessEngine game, PieceState piece, boolean isInCheck, boolean justOne) {
        final Topology t = game.topology();
        final int from = piece.cell;

        final ThreatMap mine = game.threatMaps.myThreatMap(piece.owner);

        // The first set bit of the owner's royal cells is taken as the King; with several royal
        // pieces only the lowest cell counts.
        final int kingCell = mine.royalCells.nextSetBit(0);
        // With no royal piece on the board the guard has no extra moves at all.
        if(kingCell < 0) return;

        final int[] kgrid = t.getCell(kingCell).gridPos;
        // Parity packs the low bits of both grid coordinates into 0..3, e.g. grid (3,4) gives 1 +
        // 0 = 1 and (5,2) also gives 1, so those two cells share a subgrid.
        final int kparity = (kgrid[0]&1) + ((kgrid[1]&1)<<1);
        final int[] grid = t.getCell(from).gridPos;
        final int parity = (grid[0]&1) + ((grid[1]&1)<<1);

        if(parity != kparity) return;

        //PASSIVE/MAJOR MOVES: just a King.
        for(int d : directions[piece.owner-1]) {
            // A negative adjacency means the step leaves the board.
            int to = t.adjacencies()[from][d];
            if (to < 0)
                continue;

            // A cell that is a legal passive endpoint takes a plain move; only otherwise is a
            // capture tried, so one target never yields both.
            if (game.isLegalPassiveEndpoint(piece,to)) {
                game.addTranslate(piece, from, to);
                // With justOne the caller only needs to know a move exists, so the first addition
                // ends generation.
                if(justOne && !game.isEmptyActionsList())
                    return;
            }
            else if (game.canCapture(piece, to)) {
                game.addCapture(piece, from, to);
                if(justOne && !game.isEmptyActionsList())
                    return;
            }
        }
    }

    /**
     * Mirrors generate: the piece is recorded first, then it threatens the king-step cells only
     * while it stands on its King's parity.
     */
    public final void threaten(ChessEngine game, PieceState piece, ThreatMap threatMap) {
        threatMap.piecePresent(piece);

        final Topology t = game.topology();
        final int from = piece.cell;

        //The King is found on the board: game.threatMaps still holds the previous position's maps.
        int kingCell = -1;
        for (PieceState p : game.pieceStates[piece.owner])
            if (p.pieceType.isRoyal()) {
                kingCell = p.cell;
                break;
            }
        if(kingCell < 0) return;

        final int[] kgrid = t.getCell(kingCell).gridPos;
        final int kparity = (kgrid[0]&1) + ((kgrid[1]&1)<<1);
        final int[] grid = t.getCell(from).gridPos;
        final int parity = (grid[0]&1) + ((grid[1]&1)<<1);

        if(parity != kparity) return;

        //PASSIVE/MAJOR MOVES: just a King.
        for(int d : directions[piece.owner-1]) {
            int to = t.adjacencies()[from][d];
            if (to < 0)
                continue;

            // Every adjacent cell is attacked and threatened whatever stands there; only empty
            // legal endpoints also count as reachable moves.
            threatMap.attack(piece, to);
            threatMap.threaten(piece, to);
            if (game.isLegalPassiveEndpoint(piece,to)) {
                threatMap.moveTo(piece, to);
            }
        }
    }

    /**
     * Returns all adjacent cells, ignoring parity and occupancy, so it can include cells the piece
     * cannot reach from this position.
     */
    public final IBitBoard2D movesFrom(ChessEngine game, Piece pieceType, int who, int from, boolean isAttacks) {
        final Topology t = game.topology();

        final IBitBoard2D result = game.data.bbContext.createBitBoard2D();

        for(int d : directions[who-1]) {
            int to = t.adjacencies()[from][d];
            if (to < 0)
                continue;

            result.set(to);
        }
        return result;
    }
    public final void init(ChessImmutables data, Topology t) {

    }
    public final void describeMoves(ChessEngine game, Piece piece, final int who, StringBuilder description) {
        description.append("When on the royal subgrid, may additionally move like a King.<br/>");
    }
    public void modifyRules(ChessImmutables data) {

    }
}
