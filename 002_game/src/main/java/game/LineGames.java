/*
 * Runs a placement game in which a run of one player's pieces along a configured direction, with a
 * length between a test's min and max, decides a win, loss or draw. init reads the topology, line
 * tests, turn order and weights from JSON. Each placement records the cell, runs the line tests
 * and then advances the mover through playerForMove. The line tests also raise per-player
 * influence on empty cells beyond the run. For minimax search, classify grades empty cells,
 * calcHeuristics turns those grades and centrality into per-player scores, and
 * recommendedMoveOrder returns forced moves or ranks empties by influence.
 */
package game;

import aiai.core.domain.GenericFactory;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Games in which players build lines of pieces; for positional values the influence of each player
 * along those lines is counted
 *
 */
public final class LineGames extends StrictPlacementGame implements MinimaxGame
{
    /**
     * Owner of each cell: 0 for empty, otherwise the player number (1..numPlayers) that placed
     * there.
     */
    protected int[] board;
    /**
     * Only empty cells reached beyond a newly extended run are incremented; recommendedMoveOrder
     * sums a cell's column over all players to rank it.
     */
    int[][] influence;      // [who][cell]
    /**
     * Cell placed at each move index; recommendedMoveOrder reads entry histCount - 1 to find the
     * previous move.
     */
    protected int[] cellHistory;
    LineTest[] tests;
    int[] firstMoves;
    int[] repeatMoves;
    /**
     * Half the topology's direction count; the code treats direction d + numLines as the opposite
     * of direction d.
     */
    int numLines;
    Weights weights;
    /**
     * Squared distance of each cell from the grid centre, truncated to int.
     */
    int[] centreDistances;
    /**
     * Scratch table for recommendedMoveOrder: row is an influence score, columns hold indices into
     * empties. Copies share this same array.
     */
    int[][] bucketSort;
    /**
     * Per folded direction, the largest min of any line test along it; filled in by the LineTest
     * constructor.
     */
    int[] lineLengthsByDistance;

    /**
     * Zero-argument constructor
     */
    public LineGames()
    {
        super();
    }

    @Override
    public void init(Object reg, Object json) throws FactoryException
    {
        // super.init must run first because numPlayers is used below to size influence and the
        // default turn order.
        super.init(reg, json);
        Object topMap = JSONUtilities.searchValueForKey(json, "topology");
        topology = (Topology)GenericFactory.instance(reg, topMap, "topology.SquareAll");
        final int numCells = topology.cellCount();

        influence = new int[numPlayers + 1][numCells];
        // numLines and lineLengthsByDistance must exist before the LineTest constructors below
        // run, because they use numLines' base count and write into lineLengthsByDistance.
        numLines = topology.numDirections() >> 1;
        lineLengthsByDistance = new int[numLines];
        board = new int[numCells];
        cellHistory = new int[numCells];

        Object lines = JSONUtilities.searchValueForKey(json, "lineDefinitions");
        // lineDefinitions may be a list of line maps or a single map; both end up as the tests
        // array.
        if (lines instanceof List)
        {
            List<LineTest> temp = new ArrayList<LineTest>();
            List<Map<String, Object>> lineDefs = (List<Map<String, Object>>)lines;
            for (Map<String, Object> m : lineDefs)
                temp.add(new LineTest(m, topology));
            tests = temp.toArray(new LineTest[0]);
        }
        else
        {   // a single line specification
            tests = new LineTest[1];
            tests[0] = new LineTest((Map<String, Object>)lines, topology);
        }

        Object first = JSONUtilities.searchValueForKey(json, "firstTurns");
        // Each JSON number is narrowed with byteValue, so only values in the byte range survive
        // unchanged.
        if (first != null)
        {
            List<Long> entries = (List<Long>)first;
            firstMoves = new int[entries.size()];
            for (int i = 0; i < entries.size(); i++)
                firstMoves[i] = entries.get(i).byteValue();
        }
        else
            firstMoves = new int[0];

        Object repeat = JSONUtilities.searchValueForKey(json, "repeatingTurns");
        if (repeat != null)
        {
            List<Long> entries = (List<Long>)repeat;
            repeatMoves = new int[entries.size()];
            for (int i = 0; i < entries.size(); i++)
                repeatMoves[i] = entries.get(i).byteValue();
        }
        else
        {   // defaults to repeating sequence of players 1,2,...,numPlayers
            // For example, with two players the default cycle is {1, 2}, so turns alternate
            // starting with player 1 once firstMoves is used up.
            repeatMoves = new int[numPlayers];
            for (int p = 0; p < numPlayers; p++)
                repeatMoves[p] = (byte)(p+1);
        }
        weights = new Weights(json);
        centreDistances = new int[topology.cellCount()];
        // For an 11 by 11 grid the centre is (5.5, 5.5): cell (5,5) gets (int)0.5 = 0 and cell
        // (0,0) gets (int)60.5 = 60.
        double cx = topology.dimensions()[0] / 2.0;
        double cy = topology.dimensions()[1] / 2.0;
        for (int cell = 0; cell < centreDistances.length; cell++)
        {
            int[] coords = topology.getCell(cell).gridPos;
            centreDistances[cell] = (int)((coords[0] - cx) * (coords[0] - cx) + (coords[1] - cy) * (coords[1] - cy));
        }
        // Rows must exceed any summed influence score a cell can reach, and each row has room for
        // every empty cell plus one.
        bucketSort = new int[Math.max(33, topology.cellCount())][topology.cellCount() + 1];
        // The first mover comes from the same turn schedule that advancePlayer uses later.
        mover = playerForMove(0);
    }

    /**
     * Copy constructor
     */
    public LineGames(LineGames other)
    {
        super(other);
        // board, cellHistory and the influence rows are cloned so moves played on the copy leave
        // the original untouched; the configuration arrays and bucketSort below are shared by
        // reference.
        this.board = other.board.clone();
        this.cellHistory = other.cellHistory.clone();
        this.influence = new int[other.numPlayers + 1][];
        // Row 0 of influence is not copied and stays null in the copy, since only players
        // 1..numPlayers are ever indexed.
        for (int p = 1; p <= other.numPlayers; p++)
            this.influence[p] = other.influence[p].clone();
        this.numLines = other.numLines;
        this.tests = other.tests;
        this.firstMoves = other.firstMoves;
        this.repeatMoves = other.repeatMoves;
        this.weights = other.weights;
        this.centreDistances = other.centreDistances;
        this.bucketSort = other.bucketSort;
        this.lineLengthsByDistance = other.lineLengthsByDistance;
    }

    @Override
    public Map<String, Object> mglDefaults()
    {
        Map<String, Object> defaults = super.mglDefaults();
        defaults.put("size", 11);
        defaults.put("detail.name" ,"Hex");
        return defaults;
    }

    @Override
    public boolean isTerminal()
    {
        // The game ends once winner is set, including the -1 that applyActionForCell stores for a
        // full board without a decided line.
        if (winner == 0 && numEmpties() != 0)
            return false;
        return true;
    }

    @Override
    public void applyActionForCell(int cell)
    {
        // The piece must be on the board before doLineTests, which reads board[cell] as the player
        // whose runs it measures.
        board[cell] = mover;
        // histCount still indexes the move being played here, which is why advancePlayer asks for
        // move histCount + 1.
        cellHistory[histCount] = cell;
        doLineTests(cell);
        // A full board with no line result is recorded as winner -1.
        if (winner == 0 && numEmpties() == 0)
            winner = -1;
        advancePlayer();
    }

    @Override
    public void advancePlayer()
    {
        lastPlayer = mover;
        mover = playerForMove(histCount + 1);
    }

    public int playerForMove(int n)
    {
        // Example: with firstMoves {1} and repeatMoves {2, 2, 1, 1}, move 0 gives 1, move 1 gives
        // repeatMoves[0] = 2, and move 5 gives repeatMoves[(5 - 1) % 4] = 2.
        if (n < firstMoves.length)
            return firstMoves[n];
        return repeatMoves[(n - firstMoves.length) % repeatMoves.length];
    }

    @Override
    public LineGames deepCopy()
    {
        return new LineGames(this);
    }

    /**
     * Tests the lines through the newly placed cell for a result; in addition, adds to the mover's
     * influence on the empty cells that follow along those lines
     *
     * @param cellId
     */
    private void doLineTests(int cellId)
    {
        final int[][] adjacencies = topology.adjacencies();

        for (LineTest t : tests)
        {
            // A test with owner -1 applies to every player; otherwise only to the player it names.
            if (t.owner == -1 ||  t.owner == mover)
            {
                // dirn is already folded below numLines by LineTest, so adding numLines gives the
                // opposite direction.
                int d = t.dirn;
                int opp = d + numLines;
                int player = board[cellId];
                // len counts the new piece plus the mover's contiguous pieces found in both
                // directions.
                int len = 1;

                {   // block for evaluating first direction along the line
                    int lineLength = 0;
                    int pos = adjacencies[cellId][d];
                    // Negative adjacency entries mark the board edge and end the walk.
                    while (pos >= 0 && board[pos] == player)
                    {
                        len++;
                        pos = adjacencies[pos][d];
                        lineLength += 1;
                    }
                    // After the run, each empty cell raises the mover's influence until lineLength
                    // passes t.max. Example: with t.max 5 and two own pieces beyond the new one,
                    // lineLength is 2 and only three empty cells are credited.
                    while (pos >= 0 && board[pos] == 0)
                    {
                        ++lineLength;
                        if (lineLength > t.max)
                            break;
                        influence[mover][pos]++;
                        pos = adjacencies[pos][d];
                    }
                }
                {   // and the opposite direction
                    int lineLength = 0;
                    int pos = adjacencies[cellId][opp];
                    while (pos >= 0 && board[pos] == player)
                    {
                        len++;
                        pos = adjacencies[pos][opp];
                        lineLength += 1;
                    }
                    while (pos >= 0 && board[pos] == 0)
                    {
                        ++lineLength;
                        if (lineLength > t.max)
                            break;
                        influence[mover][pos]++;
                        pos = adjacencies[pos][opp];
                    }
                }
                // The first test whose length range is met sets winner and returns, so later tests
                // neither score nor add influence for this move.
                if (t.min <= len && len <= t.max)
                {
                    winner = t.determineWinner(this);
                    return;
                }
            }
        }
        return;
    }

    /**
     * Used in both the ranking and selection of moves; classifies the position that would result
     * from placing a piece of the given player on a particular cell, looking along the line of the
     * given test.
     * <p>
     * In many cases, there are no meaningful patterns that correspond to a particular classification,
     * so those cases fall through to NONE.
     */
    private Classification classify(LineTest t, int player, int cellId)
    {
        final int d = t.dirn & 3;
        final int opp = d + numLines;
        final int[][] adjacencies = topology.adjacencies();
        // Win tests (result 1) get graded patterns; loss and draw tests are only checked for an
        // exact completed run in the default branch.
        switch (t.result)
        {
            case 1:
            {
                // The piece is not placed; len starts at 1 to count the empty cellId as if the
                // player had placed there.
                int len = 1;

                {
                    int trailing1 = 0;
                    int trailing1b = 0;
                    int trailing2 = 0;
                    int trailing2b = 0;
                    int afterGap1 = 0;
                    int afterGap2 = 0;
                    // Scans outward: the player's run, then the empty gap (trailing1), then any
                    // further player pieces (afterGap1), then empties beyond them (trailing1b);
                    // the opposite direction mirrors this.
                    int pos = adjacencies[cellId][d];
                    while (pos >= 0 && board[pos] == player)
                    {
                        len++;
                        pos = adjacencies[pos][d];
                    }
                    while (pos >= 0 && board[pos] == 0)
                    {
                        ++trailing1;
                        pos = adjacencies[pos][d];
                    }
                    while (pos >= 0 && board[pos] == player)
                    {
                        ++afterGap1;
                        pos = adjacencies[pos][d];
                    }
                    while (pos >= 0 && board[pos] == 0)
                    {
                        ++trailing1b;
                        pos = adjacencies[pos][d];
                    }
                    pos = adjacencies[cellId][opp];
                    while (pos >= 0 && board[pos] == player)
                    {
                        len++;
                        pos = adjacencies[pos][opp];
                    }
                    while (pos >= 0 && board[pos] == 0)
                    {
                        ++trailing2;
                        pos = adjacencies[pos][opp];
                    }
                    while (pos >= 0 && board[pos] == player)
                    {
                        ++afterGap2;
                        pos = adjacencies[pos][opp];
                    }
                    while (pos >= 0 && board[pos] == 0)
                    {
                        ++trailing2b;
                        pos = adjacencies[pos][opp];
                    }
                    // The first matching branch decides. Example with min = max = 5: a would-be
                    // run of 4 with space at both ends is INDIRECT, even though it also meets the
                    // FORCE test; a run of 2 with a one-cell gap then 2 more pieces makes 2 + 2 =
                    // 4, which is FORCE.
                    if (t.min <= len && len <= t.max)
                        return Classification.WIN;
                    else if (len == t.min-1 && trailing1 > 0 && trailing2 > 0)
                        // one short of a win with space at both ends
                        return Classification.INDIRECT;
                    else if (len == t.min-1 && (trailing1 > 0 || trailing2 > 0) ||
                            trailing1 == 1 && len + afterGap1 == t.min-1 ||
                            trailing2 == 1 && len + afterGap2 == t.min-1)
                        // one short of a win with a single completing cell
                        return Classification.FORCE;
                    else if (len == t.min-2 &&
                            (trailing1 > 1 && trailing2 > 1 || trailing1 == 1 && trailing2 > 1 || trailing1 > 1 && trailing2 == 1))
                        // two short of a win with room to extend
                        return Classification.THREAT;
                    else if (len > t.max || trailing1 == 0 || trailing2 == 0)
                        return Classification.NONE;
                    else if (
                            // a single gap in direction 1 followed by more of the player's pieces
                        (trailing1 == 1 && trailing1b > 0 && afterGap1 + len == t.min-2)
                            // or symmetric here
                        || (trailing2 == 1 && trailing2b > 0 && afterGap2 + len == t.min-2)
                        )
                        return Classification.THREAT;
                }
                // Win tests matching no pattern fall out of the switch to NONE.
                break;
            }
            default:
            {
                // Loss and draw tests measure only the contiguous run through cellId; empty cells
                // beyond it are ignored.
                int len = 1;
                int pos = adjacencies[cellId][d];
                while (pos >= 0 && board[pos] == player)
                {
                    len++;
                    pos = adjacencies[pos][d];
                }
                pos = adjacencies[cellId][opp];
                while (pos >= 0 && board[pos] == player)
                {
                    len++;
                    pos = adjacencies[pos][opp];
                }
                if (t.min <= len && len <= t.max)
                    return t.result == -1 ? Classification.LOSS : Classification.DRAW;
            }
            break;
        }
        return Classification.NONE;
    }

    /**
     * Shared zero-length result, so the common no-block case allocates nothing.
     */
    private static final int[] NO_BLOCKS = new int[0];

    /**
     * A lesser mirror image of the classify test: finds the cells that would block the given player's
     * line through the cell. Would be good to unify the two, but it needs to properly prioritise
     * forced blocks rather than propose them all.
     *
     * //TODO this method is heavily duplicated. Refine it?
     */
    private int[] blocks(LineTest t, int player, int cellId)
    {
        // Only win tests that apply to the player can produce blocks; the stone at cellId is
        // already on the board here.
        if (t.result != 1 || t.owner != -1 && t.owner != player)
            return NO_BLOCKS;
        int d = t.dirn;
        int opp = d + numLines;
        final int[][] adjacencies = topology.adjacencies();
        int len = 1;
        int pos = adjacencies[cellId][d];
        int bck = adjacencies[cellId][opp];
        while (pos >= 0 && board[pos] == player)
        {
            len++;
            pos = adjacencies[pos][d];
        }
        while (bck >= 0 && board[bck] == player)
        {
            len++;
            bck = adjacencies[bck][opp];
        }
        // A run that already satisfies the test has nothing left to block.
        if (t.min <= len && len <= t.max)
            return NO_BLOCKS;
        int trailing1 = 0;
        int trailing2 = 0;
        // First cell beyond each run, saved before the empties are counted; branches only return
        // one after checking that its trailing count is positive.
        int tpos1 = pos;
        int tpos2 = bck;
        while (pos >= 0 && board[pos] == 0)
        {
            ++trailing1;
            pos = adjacencies[pos][d];
        }
        while (bck >= 0 && board[bck] == 0)
        {
            ++trailing2;
            bck = adjacencies[bck][opp];
        }
        // Example with min 5: an open-ended run of four returns both end cells, and a run of four
        // open at one end returns only that end.
        if (len == t.min-1 && trailing1 > 0 && trailing2 > 0)
        {
            // one short of a win with space at both ends: block both
            return new int[]{tpos1, tpos2};
        }
        else if (len == t.min-1 && trailing1 > 0)
            return new int[]{tpos1};
        else if (len == t.min-1 && trailing2 > 0)
            return new int[]{tpos2};
        else if (len == t.min-2 && trailing1 > 1 && trailing2 > 1)
        {
            // could be interpreted as a threat, but block the worst case choice
            return new int[]{tpos1, tpos2};
        }
        else if (len == t.min-2 && trailing1 == 1 && trailing2 > 1)
            return new int[]{tpos1, tpos2, adjacencies[tpos2][opp]};
        else if (len == t.min-2 && trailing1 > 1 && trailing2 == 1)
            return new int[]{tpos1, adjacencies[tpos1][d], tpos2};
        else
        {
            int afterGap1 = 0;
            int afterGap2 = 0;
            while (pos >= 0 && board[pos] == player)
            {
                ++afterGap1;
                pos = adjacencies[pos][d];
            }
            while (bck >= 0 && board[bck] == player)
            {
                ++afterGap2;
                bck = adjacencies[bck][opp];
            }

            // A single-cell gap whose joined pieces would reach at least min - 1 is blocked at
            // that gap.
            if (trailing1 == 1 && len + afterGap1 >= t.min - 1)
                return new int[]{tpos1};
            else if (trailing2 == 1 && len + afterGap2 >= t.min - 1)
                return new int[]{tpos2};
            else if (len > t.max || trailing1 == 0 || trailing2 == 0)
                return NO_BLOCKS;
            else
            {
                int trailing1b = 0;
                int trailing2b = 0;
                // tpos1b and tpos2b are the first cells past the pieces beyond each gap; they are
                // returned only when the matching trailing count is positive.
                int tpos1b = pos;
                int tpos2b = bck;
                while (pos >= 0 && board[pos] == 0)
                {
                    ++trailing1b;
                    pos = adjacencies[pos][d];
                }
                while (bck >= 0 && board[bck] == 0)
                {
                    ++trailing2b;
                    bck = adjacencies[bck][opp];
                }
                if (
                    // a single gap in direction 1 followed by more of the player's pieces
                    (trailing1 == 1 && trailing1b > 0 && afterGap1 + len == t.min-2)
                )
                    return new int[]{tpos1, tpos1b, tpos2};
                else if (
                   // or symmetric here
                    (trailing2 == 1 && trailing2b > 0 && afterGap2 + len == t.min-2)
                )
                    return new int[]{tpos1, tpos2b, tpos2};
            }
        }
        return NO_BLOCKS;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        // Stones are drawn with GoStoneSkin, keyed by the owner's number.
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object reg)
    {
        List<DrawableItem> results = super.drawables(reg);
        final int[][] adjacencies = topology.adjacencies();
        final int numCells = topology.cellCount();

        // At game end each stone is checked against the line tests, filtered by owner against
        // mover as in doLineTests.
        if (isTerminal())
        {   // only special case: mark the stones that are not on a completed line
            for (int cell = 0; cell < numCells; cell++)
            {
                int owner = board[cell];
                if (owner != 0)
                {   // find if the cell is on a winning line: it's common but could be
                    // on more than one line and not all winning
                    boolean found = false;
                    for (LineTest t : tests)
                    {
                        if (t.owner == -1 ||  t.owner == mover)
                        {
                            int d = t.dirn;
                            int opp = d + numLines;
                            int player = board[cell];
                            int len = 1;
                            int pos = adjacencies[cell][d];
                            while (pos >= 0 && board[pos] == player)
                            {
                                len++;
                                pos = adjacencies[pos][d];
                            }
                            pos = adjacencies[cell][opp];
                            while (pos >= 0 && board[pos] == player)
                            {
                                len++;
                                pos = adjacencies[pos][opp];
                            }
                            found |= (t.min <= len && len <= t.max);
                        }
                    }
                    // For example, a player 2 stone on no qualifying line gets the key
                    // "GoStoneSkin#2x"; one on such a line gets "GoStoneSkin#2".
                    results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner + (found ? "" : "x")));
                }
            }
            return results;
        }
        for (int cell = 0; cell < numCells; cell++)
        {
            int owner = board[cell];
            if (owner != 0)
            {
                // During play every stone uses the plain key without the "x" suffix.
                results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner));
            }
        }
        return results;
    }

    // From here on, methods support the Minimax interface

    @Override
    public int[] getOwnedPieceCounts()
    {
        return super.countPieces(board);
    }

    final static int sqDiff(int[] p1, int[] p2)
    {
        if (p1 == null || p2 == null)
            return 0;
        // Squared Euclidean distance of the first two coordinates, e.g. (1,2) and (4,6) give 9 +
        // 16 = 25; a null point gives 0.
        return (p1[0] - p2[0]) * (p1[0] - p2[0]) + (p1[1] - p2[1]) * (p1[1] - p2[1]);
    }

    /**
     * Combines the classifications of all the lines through a cell for the given player
     *
     */

    private Classification classify(int player, int cell)
    {
        // The first test that yields WIN, LOSS or DRAW returns at once, so test order decides
        // between them. A single INDIRECT line counts 2, and two THREAT or FORCE lines count 2 as
        // well; either way the combined result is INDIRECT, and FORCE is never returned from here.
        int cellThreats = 0;
        for (LineTest t : tests)
        {
            if (t.owner == -1 ||  t.owner == player)
            {
                Classification c = classify(t, player, cell);
                switch (c)
                {
                    case WIN:
                    case LOSS:
                    case DRAW:
                        // a decisive result on any line decides the cell
                        return c;
                    case THREAT:
                    case FORCE:
                        ++cellThreats;
                        break;
                    case INDIRECT:
                        cellThreats += 2;   // so it ranks higher than a proper threat
                        break;
                }
            }
        }
        if (cellThreats > 1)
            return Classification.INDIRECT;
        else if (cellThreats == 1)
            return Classification.THREAT;
        return Classification.NONE;
    }

    @Override
    public int[] calcHeuristics()
    {
        // Each player's score is built from that player's view of every empty cell, and isWin cuts
        // that player's pass short once a winning cell is found.
        final int[] scores = new int[numPlayers+1];
        boolean[] isWin = new boolean[numPlayers+1];

        for (int player = 1; player <= numPlayers; player++)
        {
            int deadCells = 0;

            for (int cell = 0; cell < topology.cellCount() && !isWin[player]; cell++)
            {
                int owner = board[cell];
                if (owner == 0)
                    switch (classify(player, cell))
                    {
                        case FORCE:
                        case THREAT:
                            scores[player] += player == mover ? weights.singleThreatWt : weights.delayedSingleThreatWt;
                            break;
                        case INDIRECT:
                            scores[player] += player == mover ? weights.immediateThreatWt : weights.delayedThreatWt;
                            break;
                        case WIN:
                            isWin[player] = true;
                            break;
                        case LOSS:
                            ++deadCells;
                            break;
                        case DRAW:
                            ++deadCells;
                            break;
                    }
                else
                    // occupied cells score by their centrality
                    scores[owner] += centreDistances.length - centreDistances[cell];
            }
            // Cells that would complete a loss or draw line for this player reduce the score by
            // deadCellWt each.
            scores[player] -= deadCells * weights.deadCellWt;

            if (isWin[player])
                // an immediate win is worth more than a delayed one
                scores[player] = 1000 * (player == mover ? weights.immediateWinWt : weights.delayedWinWt);
        }
        return scores;
    }

    @Override
    public void nullMove()
    {
        // A pass is handled by the default null move.
        defaultNullMove();
    }

    @Override
    public boolean isStable()
    {
        // Every position is reported as stable.
        return true;
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
    {
        // There is a 'selection phase' and a 'ranking phase': if winning, threatening or blocking
        // moves exist, only those are returned. Otherwise the moves are ranked by influence.

        // cells are visited in random order, so ties in the ranking phase are also broken randomly

        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numEmpties());
        // Results are indices into empties, not cell ids. With fewer than two moves played the
        // shuffled full list is returned, which also ensures cellHistory[histCount - 1] below
        // exists.
        if (histCount < 2)
            return order;

        // phase 1: sort out the 'necessary' moves

        boolean[] cellsInList = new boolean[board.length];
        int[] results = new int[numEmpties()];
        int resCount = 0;

        // Only the mover's own winning and threatening cells are gathered here; cellsInList
        // prevents a cell from being listed twice.
        for (int eidx : order)
        {
            int cell = empties[eidx];
            if (!cellsInList[cell])
            {
                Classification c = classify(mover, cell);
                if (c == Classification.WIN)
                    // a winning move is the only one worth considering
                    return new int[]{eidx};

                if (c == Classification.INDIRECT || c == Classification.FORCE || c == Classification.THREAT)
                {
                    results[resCount++] = eidx;
                    cellsInList[cell] = true;
                }
            }
        }
        // The previous move's stone belongs to the player who just moved, so blocks() looks for
        // that player's lines to cut.
        int lastCell = cellHistory[histCount - 1];

        for (LineTest t : tests)
            for (int cell : blocks(t, board[lastCell], lastCell))
                if (!cellsInList[cell])
                {
                    // blocks yields cell ids, so findInEmpties converts each back to an index into
                    // empties.
                    results[resCount++] = findInEmpties(cell);
                    cellsInList[cell] = true;
                }

        final boolean isForced = resCount > 0;
        if (isForced)
            return resCount < results.length ? Arrays.copyOf(results, resCount) : results;

        // maxMovesToConsider defaults to 14; zero or a negative value allows every empty cell.
        int moveLimit = weights.maxMovesToConsider > 0 ? weights.maxMovesToConsider : numEmpties();

        {   // will use influence to rank the moves
            int[] bucketCounts = new int[Math.max(33, bucketSort.length)];
            int highScore = 0;
            for (int eidx : order)
            {
                int cell = empties[eidx];
                int score = 0;
                for (int who = 1; who <= numPlayers; who++)
                    score += influence[who][cell];
                highScore = Math.max(score, highScore);
                // Cells enter their score bucket in shuffled order, so ties keep a random order
                // when read back.
                bucketSort[score][bucketCounts[score]++] = eidx;
            }
            // Buckets are read from the highest score down; the limit is checked per bucket, so a
            // whole bucket is taken. Example: limit 14 with buckets of 10 and 8 gives 18 entries,
            // which are trimmed below.
            for (int score = highScore; resCount < moveLimit && score >= 0; score--)
                for (int bucket = 0; bucket < bucketCounts[score]; bucket++)
                {
                    int eidx = bucketSort[score][bucket];
                    int cell = empties[eidx];
                    if (!cellsInList[cell])
                    {
                        results[resCount++] = eidx;
                        cellsInList[cell] = true;
                    }
                }
        }

        // Trims to the limit, or to the number filled if fewer.
        moveLimit = Math.min(resCount, moveLimit);
        return moveLimit < results.length ? Arrays.copyOf(results, moveLimit) : results;
    }

    @Override
    public boolean isHeuristic()
    {
        // Marks the game as scored by calcHeuristics rather than by exact outcomes alone.
        return true;
    }

    /**
     * Description of the various weights to use in applying analysis to the scoring/ranking
     */
    class Weights
    {
        /**
         * Win and threat weights come in pairs: the first applies when the scored player is the
         * mover, the second otherwise.
         */
        final int immediateWinWt, delayedWinWt;
        final int immediateThreatWt, delayedThreatWt;
        final int singleThreatWt, delayedSingleThreatWt;
        final int deadCellWt;
        final int centreWt;
        /**
         * Cap on moves returned by the influence ranking in recommendedMoveOrder.
         */
        final int maxMovesToConsider;
        final boolean useLocal;

        public Weights(Object json)
        {
            // Each weight is read from the same game JSON, falling back to the default shown when
            // the key is absent.
            immediateWinWt = JSONUtilities.findInt(json, "immediateWinWt", 100);
            delayedWinWt = JSONUtilities.findInt(json, "delayedWinWt", 50);
            immediateThreatWt = JSONUtilities.findInt(json, "immediateThreatWt", 100);
            delayedThreatWt = JSONUtilities.findInt(json, "delayedThreatWt", 50);
            singleThreatWt = JSONUtilities.findInt(json, "singleThreatWt", 10);
            delayedSingleThreatWt = JSONUtilities.findInt(json, "delayedSingleThreatWt", 5);
            deadCellWt = JSONUtilities.findInt(json, "deadCellWt", 10);
            centreWt = JSONUtilities.findInt(json, "centreWt", 1);
            maxMovesToConsider = JSONUtilities.findInt(json,"maxMovesToConsider", 14);
            useLocal = JSONUtilities.findBoolean(json, "useLocal", false);
        }
    }

    /**
     * Specific implementation of a basic encoding of what a result means on these games: a line of
     * between min and max pieces along a direction, with its outcome
     */
    private class LineTest
    {
        public final int min;
        public final int max;
        public final int dirn;
        public final int owner;
        public final int result;

        public LineTest(Map<String, Object> json, Topology t)
        {
            // Without a min key, min is -1; without max, any length from min upward satisfies the
            // test.
            min = JSONUtilities.findInt(json, "min", -1);
            max = JSONUtilities.findInt(json, "max", Integer.MAX_VALUE);
            // A "who" of -1, the default, makes the test apply to every player.
            owner = JSONUtilities.findInt(json, "who", -1);
            String test = JSONUtilities.findString(json, "direction", "");
            int temp = -1;
            int numD = t.numDirections();
            // Direction names are matched against the topology without regard to case.
            for (int i = 0; i < numD; i++)
                if (t.directionName(i).equalsIgnoreCase(test))
                {
                    temp = i;
                    break;
                }
            // Folds opposite directions together, e.g. index 5 of 8 becomes 1. An unmatched name
            // leaves temp at -1, and Java's -1 % n is -1, so the next line throws
            // ArrayIndexOutOfBoundsException.
            dirn = temp % (t.numDirections() >> 1);
            // This writes the outer game's array, so init must allocate it before any LineTest is
            // built.
            lineLengthsByDistance[dirn] = Math.max(lineLengthsByDistance[dirn], min);
            String res = JSONUtilities.findString(json, "outcome", "win");
            switch (res)
            {
                // Any unrecognised outcome string is treated as a win.
                default:
                case "win":
                    result = 1;
                    break;
                case "loss":
                    result = -1;
                    break;
                case "draw":
                    result = 0;
                    break;
            }
        }

        /**
         * Called while game.mover is still the player who completed the line. A win goes to the
         * mover; a draw outcome returns -1.
         */
        public int determineWinner(LineGames game)
        {
            if (result == 1)
                return game.mover;
            else if (result == -1)
            {
                // The most recent other player to move takes the win, or else the next one due.
                for (int n = game.histCount - 1; n >= 0; n--)
                    if (game.playerForMove(n) != game.mover)
                        return game.playerForMove(n);
                // If no other player has moved yet, the scan looks forward through one full span
                // of firstMoves plus repeatMoves for the next player due.
                for (int n = game.histCount + 1; n <= game.histCount + firstMoves.length + repeatMoves.length; n++)
                    if (game.playerForMove(n) != game.mover)
                        return game.playerForMove(n);
            }
            // Also reached by a loss line when no player other than the mover appears in the
            // schedule.
            return -1;
        }
    }

    /**
     * Classification is based on an explicit concept of a threat (i.e. one creates a forcing move that
     * has to be responded to for solid play). On top of this, direct threats are distinguished from
     * indirect ones.
     */
    enum Classification
    {
        /**
         * FORCE is produced only per line by classify(LineTest, ...); the per-cell classify folds
         * it into THREAT or INDIRECT.
         */
        NONE, FORCE, INDIRECT, THREAT, WIN, LOSS, DRAW
    }
}
