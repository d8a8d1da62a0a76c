/*
 * Builds moves, threat data and move bitboards for a pawn-like piece whose step and capture
 * directions come per player from two arrays. Its cell parity is compared with its King's: column
 * and row parities are packed into a value 0..3, and where the two match the piece may also
 * capture along its step directions. generate adds actions to the ChessEngine, threaten records
 * attacks, threats and reachable cells into a ThreatMap, and movesFrom returns a bitboard of
 * geometric destinations. Multi-step moves are allowed only from cells in the piece's double move
 * zone, read from game.data.pieceDMZ.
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
 * SChess RoyalGuardPawn implementation. Moves like a Pawn, and on 'royal' parity cells
 * may additionally capture along its step directions.
 */
public final class RoyalGuardPawn implements Generator, DirectionProvider {
    //The RoyalGuardPawn acknowledges double move zones.
    //It can move in any of the directions in stepDirections, possibly two or three steps when starting in its double move zone.
    //It can capture in any of the directions in captureDirections.

    //Whether a third step is generated when starting in the double move zone.
    private final boolean generateThirdStep;

    /**
     * Indexed by owner minus one, so owner 1 reads row 0; each row lists direction indices into
     * the topology's adjacency and radial tables.
     */
    private final int[][] stepDirections;
    /**
     * Same indexing as stepDirections; these directions capture but never move passively.
     */
    private final int[][] captureDirections;

    public RoyalGuardPawn(int[][] stepDirections, int[][] captureDirections, boolean generateThirdStep) {
        this.stepDirections = stepDirections;
        this.captureDirections = captureDirections;
        this.generateThirdStep = generateThirdStep;

    }
    /**
     * Pawns built with this two-argument form never get a third step from the double move zone.
     */
    public RoyalGuardPawn(int[][] stepDirections, int[][] captureDirections) {
        this(stepDirections, captureDirections, false);
    }

    public final int[] stepDirections(int who) {
        return stepDirections[who-1];
    }
    public final int[] captureDirections(int who) {
        return captureDirections[who-1];
    }
    /**
     * Dashes reuse the step directions, so a caller asking for dash directions gets the same array
     * as stepDirections(who).
     */
    public final int[] dashDirections(int who) {
        return stepDirections[who-1];
    }

    public final void generate(ChessEngine game, PieceState piece, boolean isInCheck, boolean justOne) {

        final Topology t = game.topology();
        final int from = piece.cell;
        final int who = piece.owner;

        // May be null when this piece type has no double move zone for this player; every later
        // use checks for null first.
        IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece.pieceType);
        // Only its royalCells board is used, for the King lookup in the royal mechanic at the end.
        final ThreatMap mine = game.threatMaps.myThreatMap(piece.owner);

        // Each capture direction tries a plain capture first, and the indirect capture is
        // considered only when that fails. The indirect capture fires when the previous move was a
        // multi-step pawn move that passed through to and stepCount() is zero; the piece goes to
        // to while the capture is recorded at game.lastTo().
        for (final int dirn : captureDirections[who-1]) {
            final int to = t.adjacencies()[from][dirn];

            //Captures.
            if(to >= 0 && game.canCapture(piece, to))
                game.addCapture(piece, from, to);

            //Indirect capture after a multi-step pawn move.
            else if(to >= 0 && game.lastMoveWasMultiPawn() && game.isLastVia(to) && game.stepCount() == 0)
                game.addIndirectCapture(piece, from, to, game.lastTo());
        }

        // A single step uses the radial's first cell; path is empty when the direction leaves the
        // board at once.
        for (final int dirn : stepDirections[who-1]) {
            final int[] path = t.radials()[from][dirn];
            if(path.length > 0) {
                //Normal move.
                if (game.isLegalPassiveEndpoint(piece, path[0]))
                    game.addTranslate(piece, from, path[0]); //that endpoint can't capture
            }

            //Pawnmove: double (or possibly triple) step.
            if(dmz != null && dmz.get(from) && path.length >= 2 && game.isPassable(piece, path[0])) {
                // The double step needs from inside the zone, at least two cells on the radial and
                // a passable first cell; it is tried even when the single step to path[0] was
                // rejected as an endpoint.
                int toDouble = path[1];
                if(game.isLegalPassiveEndpoint(piece, toDouble))
                    game.addMultiPawnMove(from, new int[]{path[0]}, toDouble);

                //Triple pawnmove adds another.
                if(generateThirdStep && path.length >= 3
                        && game.isPassable(piece, path[1])) {
                    // A third step also needs generateThirdStep and a passable path[1], and its
                    // via array then lists both skipped cells.
                    int toTriple = path[2];
                    if(game.isLegalPassiveEndpoint(piece, toTriple))
                        game.addMultiPawnMove(from, new int[]{path[0], path[1]}, toTriple);
                }
            }
        }

        //Royal mechanic
        final int kingCell = mine.royalCells.nextSetBit(0);
        // With no royal piece the royal captures are skipped, but the ordinary moves above stay
        // added. Only the lowest-indexed royal cell is used.
        if(kingCell < 0) return;

        final int[] kgrid = t.getCell(kingCell).gridPos;
        // Column parity goes into bit 0 and row parity into bit 1. Example: a King at grid (3,4)
        // gives 1+0=1, and a piece at (5,2) also gives 1, so it stands on the royal subgrid; at
        // (5,3) the piece gives 3 and the extra captures are skipped.
        final int kparity = (kgrid[0]&1) + ((kgrid[1]&1)<<1);
        final int[] grid = t.getCell(from).gridPos;
        final int parity = (grid[0]&1) + ((grid[1]&1)<<1);

        if(parity != kparity) return;

        //On the royal subgrid: also captures along the step directions.
        for(int d : stepDirections[who-1]) {
            // Only the adjacent cell counts, so a royal capture is a single step along a step
            // direction. justOne is not checked anywhere in generate, so every action is added.
            int to = t.adjacencies()[from][d];
            if (to < 0)
                continue;

            if (game.canCapture(piece,to)) {
                game.addCapture(piece, from, to);
            }
        }
    }

    /**
     * Returns geometric destinations only, without testing occupancy, checks or legality. With
     * isAttacks the board holds capture cells; otherwise it holds move cells.
     */
    public final IBitBoard2D movesFrom(ChessEngine game, Piece pieceType, int who, int from, boolean isAttacks) {
        IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
        IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pieceType);

        Topology t = game.topology();

        //Only captures
        if(isAttacks) {
            for (int dirn : captureDirections[who - 1]) {
                int to = t.adjacencies()[from][dirn];
                if (to >= 0)
                    temp.set(to);
            }

            //Second part of the royal code.
            final ThreatMap mine = game.threatMaps.myThreatMap(who);
            // Uses the current threat maps to find the King, as generate does; threaten below
            // finds the King by scanning pieceStates instead.
            final int kingCell = mine.royalCells.nextSetBit(0);
            if(kingCell >= 0) {

                final int[] kgrid = t.getCell(kingCell).gridPos;
                final int kparity = (kgrid[0] & 1) + ((kgrid[1] & 1) << 1);
                final int[] grid = t.getCell(from).gridPos;
                final int parity = (grid[0] & 1) + ((grid[1] & 1) << 1);

                if (parity == kparity) {
                    //On the royal subgrid: captures along the step directions too.
                    for (int d : stepDirections[who - 1]) {
                        int to = t.adjacencies()[from][d];
                        if (to >= 0)
                            temp.set(to);
                    }
                }
            }
        }
        // Move cells are the first cell of each step radial, plus the second when from lies in the
        // double move zone, plus the third when generateThirdStep is also set. Example: from a
        // zone cell whose radial has length 2, a third-step pawn gets path[0] and path[1] only.
        if(!isAttacks) {
            for (int dirn : stepDirections[who-1]) {
                int[] path = game.data.topology.radials()[from][dirn];
                if(path.length > 0)
                    temp.set(path[0]);
                if(dmz != null && dmz.get(from) && path.length > 1)
                    temp.set(path[1]);
                if(generateThirdStep && dmz != null && dmz.get(from) && path.length > 2)
                    temp.set(path[2]);
            }
        }
        return temp;
    }

    /**
     * Fills threatMap for one pawn: its attack cells, its reachable move cells and, on the royal
     * subgrid, extra attack cells along the step directions.
     */
    public final void threaten(ChessEngine game, PieceState pawn, ThreatMap threatMap) {
        int from = pawn.cell;
        int who = pawn.owner;

        Topology t = game.topology();

        IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pawn.pieceType);

        // The pawn's grid column is passed along with the pawn itself.
        threatMap.pawnPresent(pawn, t.getCell(from).gridPos[0]);

        // Every on-board capture cell is marked as a pawn attack whether or not anything stands
        // there.
        for(final int dirn : captureDirections[who-1]) {
            int to = game.data.topology.adjacencies()[from][dirn];

            //Captures.
            if(to >= 0)
                threatMap.pawnAttack(pawn, to);

            //Normal indirect pawnmove capture.
            else if (to >= 0 && game.lastMoveWasMultiPawn() && game.isLastVia(to) && game.stepCount() == 0)
                threatMap.attack(pawn, game.lastTo());
        }

        for (final int dirn : stepDirections[who-1]) {
            final int[] path = game.data.topology.radials()[from][dirn];
            // Move cells are recorded only where the endpoint is legal, under the same double and
            // triple step conditions as generate.
            if(path.length > 0 && game.isLegalPassiveEndpoint(pawn, path[0])) {
                //Normal move.
                threatMap.moveTo(pawn, path[0]);
            }

            //Pawnmove: double (or possibly triple) step.
            if(dmz != null && dmz.get(from) && path.length >= 2 && game.isPassable(pawn, path[0])) {
                int toDouble = path[1];
                if(game.isLegalPassiveEndpoint(pawn, toDouble))
                    threatMap.moveTo(pawn, toDouble);

                //Triple pawnmove adds another.
                if(generateThirdStep && path.length >= 3
                        && game.isPassable(pawn, path[1])) {
                    int toTriple = path[2];
                    if(game.isLegalPassiveEndpoint(pawn, toTriple))
                        threatMap.moveTo(pawn, toTriple);
                }
            }
        }

        //Royal mechanic: on the royal subgrid the step directions are also captures.
        //The King is found on the board: game.threatMaps still holds the previous position's maps.
        int kingCell = -1;
        // Takes the first royal piece in this owner's list; with no royal piece kingCell stays -1
        // and no extra attacks are added.
        for (PieceState p : game.pieceStates[who])
            if (p.pieceType.isRoyal()) {
                kingCell = p.cell;
                break;
            }
        if(kingCell >= 0) {
            final int[] kgrid = t.getCell(kingCell).gridPos;
            final int kparity = (kgrid[0] & 1) + ((kgrid[1] & 1) << 1);
            final int[] grid = t.getCell(from).gridPos;
            final int parity = (grid[0] & 1) + ((grid[1] & 1) << 1);
            if (parity == kparity) {
                for (int d : stepDirections[who - 1]) {
                    int to = t.adjacencies()[from][d];
                    if (to >= 0)
                        threatMap.pawnAttack(pawn, to);
                }
            }
        }
    }

    public final void init(ChessImmutables data, Topology t) {

    }
    public final void describeMoves(ChessEngine game, Piece piece, final int who, StringBuilder description) {
        description.append("Moves (without capturing):");
        for(int dirn : stepDirections[who-1]) {
            // A comma goes before each direction whose value differs from the row's first entry,
            // so two directions print as Name1,Name2.
            if (dirn != stepDirections[who-1][0])
                description.append(",");
            description.append(game.topology().directionName(dirn));
        }

        description.append("<br/>Captures:");
        for(int dirn : captureDirections[who-1]) {
            if (dirn != captureDirections[who-1][0])
                description.append(",");
            description.append(game.topology().directionName(dirn));
        }

        // Looked up with the Piece passed in, whereas generate uses the piece state's pieceType.
        IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece);
        if(dmz != null && !dmz.isEmpty()) {
            description.append("<br/>Double move zone :");
            // Walks the zone's set bits in ascending cell order, with a comma before every cell
            // except the lowest.
            for(int cell = dmz.nextSetBit(0); cell >= 0; cell = dmz.nextSetBit(cell+1)) {
                if (cell != dmz.nextSetBit(0))
                    description.append(",");
                description.append(game.topology().cellToDescription(cell));
            }
        }

        // Appended in every case, after the move, capture and zone text.
        description.append("When on the royal subgrid, may additionally capture straight forwards.<br/>");
    }
    public void modifyRules(ChessImmutables data) {

    }
}
