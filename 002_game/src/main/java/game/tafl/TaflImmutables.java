/*
 * Reads the rule flags, move ranges and heuristic weights of a tafl variant from a JSON object,
 * using a default for every missing key, and turns them into fixed per-cell lookup tables for the
 * game's board. Every field is final and set once in the constructor. The order of steps matters:
 * escapeCondition, isLargeCorners and the attacker/defender numbers must be set before the escape
 * switch and the per-player tables, which index by them. The tables built are escapeCells with the
 * matching escapes bitboard, kingLocationWeights, the hostile, blocked and invalid-endpoint flags
 * per agent, and pieceSquareTable. In debug mode the piece-square table is printed.
 */
package game.tafl;

import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

/**
 * Fixed fields based on Json selection of rules and board geometry
 */
public class TaflImmutables 
{
    // Heuristic weights
    public final int []kingLocationWeights;
    public final int kingPosWt;
    public final int kingMobilityWt;
    public final int kingLibertyWt;
    
    public final int defenderLosWt;
    public final int defenderPieceWt; // weight of a defender piece
    public final int attackerPieceWt; // weight of an attacker piece

    public final int directBlockWt;
    public final int reachableWinsWt;
    public final int kingFreedomWt;
                   
    /**
     * The weights from here through crucialCellWt are private because they are only read while
     * building pieceSquareTable in the constructor.
     */
    private final int byCornerPenalty;
    private final int blockCornerWt;
    private final int cornerDiagonalWt;
    private final int centrePenalty;
    private final int sidePenalty;
    private final int sideWt;
    private final int crucialCellWt;
    public final int controlledLineWt;
    public final int outsideCordonWt; 
    public final int decimatedPenalty;
    public final int annihilatedPenalty;
    
    // Board and player values
    public final int centreCell;
    /**
     * The most cells a non-king piece may slide in one move: 1 when slowMen is set, otherwise
     * Integer.MAX_VALUE, which leaves the range unbounded.
     */
    public final int pieceRange;
    /**
     * These are player numbers 1 and 2, and attackerStarts decides which is which, so per-player
     * tables must be indexed through these fields rather than through fixed numbers.
     */
    public final int defender;
    public final int attacker;

    // Flags of rules
    public final boolean kingCanCapture;
    public final boolean crossCentre;
    public final boolean captureAgainstCentre; //!< centre is a hostile cell
    public final boolean custodialCaptureWithEdge;
    public final boolean blockingBaseCamps;
    public final boolean hostileBaseCamps;
    public final boolean blockingThrone; //!< no piece can end on or cross the throne
    public final boolean drawFortsAllowed;
    public final boolean jumpingKing;
    public final boolean berserkCaptures;
    public final boolean cornersHostile;
    public final boolean surroundingWins;
    public final boolean shieldWallsAllowed;
    public final boolean exitFortsWin;
    public final boolean variegatedKills;
    public final boolean filterMoves;
    public final boolean noRepetitions; //!< only allow moves that lead to new positions.

    // Features
    final boolean isLargeCorners;
    
    public final boolean randomDistance;
    public final int kingRange;
    public final int maxMovesWithoutCapture;

    final EscapeCondition escapeCondition;
    final KingCapture kingCapture;

    // cell lookup
    final boolean [][]hostileCells;
    /**
     * Each table is indexed [agent][cell] with rows 0 to numAgents; the rule flags set the
     * attacker and defender rows, and row 0 only for some rules.
     */
    final boolean [][]blockedCells;
    final boolean [][]invalidEndpoints;
    /**
     * Marks the cells the escape condition treats as goals; escapes holds the same set as a
     * bitboard, and the constructor sets the two together.
     */
    public final boolean []escapeCells;  
    /**
     * Indexed [row][cell]; debugPrint labels row 0 King, and the other rows follow the attacker
     * and defender numbers.
     */
    public final int [][]pieceSquareTable;
    final boolean isNauticalTheme;
    final int []maxPieceCounts;
    final Context2D context;
    final IBitBoard2D escapes;
    
    TaflImmutables(Object json, TaflGames game)
    {
        // dimensions()[0] is the column count and [1] the row count, which matches the row * COLS
        // + col indexing in debugPrint.
        final Topology topology = game.topology();
        final int COLS = topology.dimensions()[0];
        final int ROWS = topology.dimensions()[1];
        maxPieceCounts = new int [game.numPlayers + 1];
        context = new Context2D(topology.dimensions());
        escapes = context.createBitBoard2D();
        custodialCaptureWithEdge = JSONUtilities.findBoolean(json, "custodialCaptureWithEdge", false);
        kingCanCapture = JSONUtilities.findBoolean(json, "kingCanCapture", true);
        crossCentre = JSONUtilities.findBoolean(json, "crossCentre", false);
        captureAgainstCentre = JSONUtilities.findBoolean(json, "captureAgainstCentre", true);
        /*
         * Ship theme for pieces
         */
        isNauticalTheme = JSONUtilities.findBoolean(json, "isNauticalTheme", false);
        cornersHostile = JSONUtilities.findBoolean(json, "cornersHostile", true);
        blockingThrone = JSONUtilities.findBoolean(json, "blockingThrone", false);
        jumpingKing = JSONUtilities.findBoolean(json, "jumpingKing", false);
        variegatedKills = JSONUtilities.findBoolean(json, "variegatedKills", false);
        berserkCaptures = JSONUtilities.findBoolean(json, "berserkCaptures", false);
        blockingBaseCamps = JSONUtilities.findBoolean(json, "blockingBaseCamps", false);
        hostileBaseCamps = JSONUtilities.findBoolean(json, "hostileBaseCamps", false);
        maxMovesWithoutCapture = JSONUtilities.findInt(json, "drawMovesWithoutCapture", 50);
        /*
         * Forbid repetition
         */
        noRepetitions = JSONUtilities.findBoolean(json, "noRepetitions", true);
        isLargeCorners = JSONUtilities.findBoolean(json, "isLargeCorners", false);
        filterMoves = JSONUtilities.findBoolean(json, "filterMoves", false);
        escapeCondition = EscapeCondition.toEscapeCondition(JSONUtilities.findString(json, "escapeCondition", EscapeCondition.CORNER.toString()));
        kingCapture = KingCapture.toKingCapture(JSONUtilities.findString(json, "kingCapture", KingCapture.TRAP.toString()));
        drawFortsAllowed = JSONUtilities.findBoolean(json, "drawFortsAllowed", false);
        surroundingWins = JSONUtilities.findBoolean(json, "surroundingWins", false);
        exitFortsWin = JSONUtilities.findBoolean(json, "exitFortsWin", false);
        shieldWallsAllowed = JSONUtilities.findBoolean(json, "shieldWallsAllowed", false);

        // The middle index of the board array; on an 11x11 board this is 121 / 2 = 60, which in
        // row-major order is row 5, column 5.
        centreCell = game.board.length / 2;
        
        /*
         * Setup range of pieces.
         */
        final boolean slowKing = JSONUtilities.findBoolean(json, "slowKing", false);
        final boolean slowMen = JSONUtilities.findBoolean(json, "slowMen", false);
        
        /*
         * Random move distances are not supported.
         */
        randomDistance = JSONUtilities.findBoolean(json, "randomDistance", false);
        
        // Unsupported variants are rejected here, so construction fails before any table is built.
        if (randomDistance)
            throw new UnsupportedOperationException("Not yet supported.");        
        
        // With slowKing set the king moves one step; otherwise Integer.MAX_VALUE leaves its range
        // unbounded.
        kingRange = slowKing ? 1 : Integer.MAX_VALUE;
        pieceRange = slowMen ? 1 : Integer.MAX_VALUE;
        
        /*
         * Weights for the heuristics
         */
        kingPosWt = JSONUtilities.findInt(json, "kingPosWt", 1);
        kingMobilityWt = JSONUtilities.findInt(json, "kingMobilityWt", 1);
        kingLibertyWt = JSONUtilities.findInt(json, "kingLibertyWt", 1);
        defenderLosWt = JSONUtilities.findInt(json, "defenderLosWt", 1);
        defenderPieceWt = JSONUtilities.findInt(json, "defenderPieceWt", 1);
        attackerPieceWt = JSONUtilities.findInt(json, "attackerPieceWt", 1);
        directBlockWt = JSONUtilities.findInt(json, "directBlockWt", 100);
        reachableWinsWt = JSONUtilities.findInt(json, "reachableWinsWt", 100);
        kingFreedomWt = JSONUtilities.findInt(json, "kingFreedomWt", 1000);
        byCornerPenalty = JSONUtilities.findInt(json, "byCornerPenalty", 20);
        blockCornerWt = JSONUtilities.findInt(json, "blockCornerWt", 75);
        cornerDiagonalWt = JSONUtilities.findInt(json, "cornerDiagonalWt", 66);
        centrePenalty = JSONUtilities.findInt(json, "centrePenalty", 10);
        sidePenalty = JSONUtilities.findInt(json, "sidePenalty", 10);
        sideWt = JSONUtilities.findInt(json, "sideWt", 10);
        crucialCellWt = JSONUtilities.findInt(json, "crucialCellWt", 33);
        controlledLineWt = JSONUtilities.findInt(json, "controlledLineWt", 8);
        outsideCordonWt = JSONUtilities.findInt(json, "outsideCordonWt", 4);
        decimatedPenalty = JSONUtilities.findInt(json, "decimatedPenalty", 100);
        annihilatedPenalty = JSONUtilities.findInt(json, "annihilatedPenalty", 200);

        // Under the default of true, the attacker is player 1 and the defender player 2; false
        // swaps them.
        final boolean attackerStarts = JSONUtilities.findBoolean(json, "attackerStarts", true);        
        if (attackerStarts)
        {
            attacker = 1;
            defender = 2;
        }
        else
        {
            attacker = 2;
            defender = 1;            
        }
        // kingLocationWeights stays all zero unless the rules use small corners or EDGE.
        kingLocationWeights = new int [game.board.length];
        escapeCells = new boolean[topology.cellCount()];
        // Any escape condition without a case here leaves escapeCells empty.
        switch (escapeCondition)
        {
            default:
                break;
            case CORNER:
            {
                // Large corners take every live cell less than two steps from both a vertical and
                // a horizontal edge, a 2x2 block in each corner, which is 16 cells on a full
                // rectangular board.
                if (isLargeCorners)
                {
                    for (int cell : topology.liveCells())
                    {
                        final int []coords = topology.getCell(cell).gridPos;
                        final int sideX = Math.min(coords[0], COLS - 1 - coords[0]);
                        final int sideY = Math.min(coords[1], ROWS - 1 - coords[1]);
                        if (sideX < 2 && sideY < 2)
                        {
                            escapeCells[cell] = true;
                            escapes.set(cell);
                        }
                    }                                             
                }
                else 
                {
                    final int []cent = topology.getCell(centreCell).gridPos;
                    for (int cell : topology.liveCells())
                    {
                        final int []coords = topology.getCell(cell).gridPos;
                        final int dx = Math.abs(coords[0] - cent[0]);
                        final int dy = Math.abs(coords[1] - cent[1]);
                        // Manhattan distance from the centre; on 11x11 the corner (0,0) scores 5 +
                        // 5 = 10.
                        kingLocationWeights[cell] = dx + dy;
                        // With orthogonal neighbours only a corner cell has exactly two, so this
                        // marks the four corners.
                        if (topology.neighbours()[cell].length == 2)
                        {
                            escapeCells[cell] = true;
                            escapes.set(cell);
                        }
                    }
                }
            }
            break;
            case EDGE:
            {
                final int []cent = topology.getCell(centreCell).gridPos;
                for (int cell : topology.liveCells())
                {
                    final int []coords = topology.getCell(cell).gridPos;
                    final int dx = Math.abs(coords[0] - cent[0]);
                    final int dy = Math.abs(coords[1] - cent[1]);
                    // Chebyshev distance, the ring number counted out from the centre; every
                    // border cell of an 11x11 board scores 5.
                    kingLocationWeights[cell] = Math.max(dx, dy);
                    // Cells with fewer than four neighbours lie on the border, corners included,
                    // so the whole border becomes escape cells.
                    if (topology.neighbours()[cell].length < 4)
                    {
                        escapeCells[cell] = true;
                        escapes.set(cell);
                    }
                }
            }
            break;
            case COPENHAGEN:
            throw new UnsupportedOperationException("Copenhagen rules not yet supported!");        
        }
                
        // Every flag starts false and the steps below only ever set flags to true, so the order of
        // those steps does not change the result.
        hostileCells = new boolean [game.numAgents() + 1] [topology.cellCount()];
        blockedCells = new boolean [game.numAgents() + 1] [topology.cellCount()];
        invalidEndpoints = new boolean [game.numAgents() + 1] [topology.cellCount()];
        // A blocking throne sets every row, row 0 included, as unable to end on or pass the
        // centre.
        if (blockingThrone)
        {
            invalidEndpoints[0][centreCell] = true;
            invalidEndpoints[attacker][centreCell] = true;
            invalidEndpoints[defender][centreCell] = true;
            blockedCells[0][centreCell] = true;
            blockedCells[attacker][centreCell] = true;
            blockedCells[defender][centreCell] = true;
        }      
        
        // Without crossCentre only the attacker and defender rows are blocked, so row 0 can still
        // pass the centre.
        if (!crossCentre)
        {
            blockedCells[attacker][centreCell] = true;
            blockedCells[defender][centreCell] = true;            
        }
        
        if (captureAgainstCentre)
        {
            hostileCells[0][centreCell] = true;
            hostileCells[attacker][centreCell] = true;
            hostileCells[defender][centreCell] = true;            
        }
        
        // Corner cells become hostile in all rows, but they are invalid endpoints only for the
        // attacker and defender rows, not for row 0.
        if (cornersHostile)
        {
            for (int cell : topology.liveCells())
            {
                if (topology.neighbours()[cell].length == 2)
                {
                    invalidEndpoints[attacker][cell] = true;
                    invalidEndpoints[defender][cell] = true;
                    hostileCells[0][cell] = true;
                    hostileCells[attacker][cell] = true;
                    hostileCells[defender][cell] = true;
                }
            }
        }
        
        // Heuristics
        pieceSquareTable = new int [game.numPlayers + 1][topology.cellCount()]; 
        for (int cell : topology.liveCells())
        {
            final int []coords = topology.getCell(cell).gridPos;
            // sideX and sideY are the distances to the nearest vertical and horizontal edge; with
            // 11 columns, x = 8 gives min(8, 2) = 2.
            final int sideX = Math.min(coords[0], COLS - 1 - coords[0]);
            final int sideY = Math.min(coords[1], ROWS - 1 - coords[1]);
            // This is the distance from the centre line, computed with doubled coordinates so it
            // works for even sizes too; with 11 columns, x = 3 gives |10 - 6| / 2 = 2 and the
            // centre column gives 0.
            final int centreX = Math.abs((COLS - 1) - 2 * coords[0]) / 2;
            final int centreY = Math.abs((ROWS - 1) - 2 * coords[1]) / 2;
                        
            if (escapeCondition == EscapeCondition.CORNER)
            {
                // Diagonal cells one or two steps in from a corner get cornerDiagonalWt in every
                // row, and they still go on to the checks below.
                if (sideX == sideY && sideX < 3 && sideX > 0)
                {
                    pieceSquareTable[0][cell] += cornerDiagonalWt;
                    pieceSquareTable[attacker][cell] += cornerDiagonalWt;
                    pieceSquareTable[defender][cell] += cornerDiagonalWt;
                }
                // Cells next to a corner, or for large corners the ring just outside the 2x2
                // block, penalise both players, leave row 0 unchanged and skip the border and
                // centre scoring.
                if ((sideX + sideY == 1) || 
                    (isLargeCorners && ((sideX == 2 && sideY < 2) || (sideY == 2 && sideX < 2))))
                {
                    pieceSquareTable[attacker][cell] -= byCornerPenalty;
                    pieceSquareTable[defender][cell] -= byCornerPenalty;
                    continue;
                }
                else if ((sideX + sideY == 2 && !isLargeCorners) ||
                    (sideX + sideY == 3 && isLargeCorners))
                {
                    // This is the next ring out, the cells that block a corner: the defender gets
                    // the full blockCornerWt and the attacker 75 / 2 = 37 with the defaults. Cell
                    // (1,1) lands here after also getting the diagonal bonus.
                    pieceSquareTable[defender][cell]+= blockCornerWt;
                    pieceSquareTable[attacker][cell] += blockCornerWt / 2;
                    continue;
                }
            }

            // These are border cells, plus the second ring when large corners are used.
            if (sideX == 0 || sideY == 0 || 
               (isLargeCorners && (sideX == 1 || sideY == 1)))
            {
                if (escapeCondition == EscapeCondition.CORNER)
                {
                    pieceSquareTable[attacker][cell] -= sidePenalty;
                    // With the defaults the defender loses 10 * 3 / 2 = 15 against the attacker's
                    // 10. The multiplication is done first because 3 / 2 alone is 1 in integer
                    // arithmetic.
                    pieceSquareTable[defender][cell] -= (sidePenalty * 3 / 2);
                }
                else
                {
                    pieceSquareTable[defender][cell] += sideWt;
                    pieceSquareTable[attacker][cell] += 0;
                }
                // Row 0 gains 25 on each border cell under any escape condition.
                pieceSquareTable[0][cell] += 25;
            }
            else if (centreX + centreY < Math.min(COLS / 2, ROWS / 2) - 1)
            {
                // This branch covers the inner cells, whose centre distance is below min(COLS / 2,
                // ROWS / 2) - 1. On 11x11 that bound is 4, so cell (1,5), with distance 4 + 0, is
                // not inner and gets crucialCellWt instead.
                pieceSquareTable[0][cell] -= centrePenalty;
                pieceSquareTable[attacker][cell] -= centrePenalty;
                pieceSquareTable[defender][cell] -= centrePenalty;
            }
            else
            {
                // The band between the centre zone and the border gets crucialCellWt in every row.
                pieceSquareTable[0][cell] += crucialCellWt;
                pieceSquareTable[attacker][cell] += crucialCellWt;
                pieceSquareTable[defender][cell] += crucialCellWt;
            }            
        }
        
        // This runs last, so the printed tables already hold every adjustment.
        if (game.isDebug())
            debugPrint(topology, pieceSquareTable);
    }

    private void debugPrint(Topology topology, int [][]pieceSquareTable2)
    {
        final int ROWS = topology.dimensions()[1];
        final int COLS = topology.dimensions()[0];
        // Row 0 is labelled King; rows 1 and 2 are labelled by which one holds the defender.
        final String []players = {"King",defender == 1 ? "Defender" : "Attacker",defender == 2 ? "Defender" : "Attacker"};
        for (int player = 0; player < 3; ++player)
        {
            System.out.println("=== " + players[player] + " ===");
            // Rows are printed from the top index down, so grid row 0 appears last; println("\n")
            // leaves a blank line after each row.
            for (int row = ROWS - 1; row >= 0; row--) 
            {
                for (int col = 0; col < COLS; col++) 
                {
                    System.out.print(String.format("%4d", pieceSquareTable2[player][row * COLS + col]));
                }
                System.out.println("\n");
            }
            System.out.println("\n");
        }
    }
}
