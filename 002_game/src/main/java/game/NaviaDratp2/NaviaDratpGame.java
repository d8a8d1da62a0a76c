/*
 * Holds the full state of a two-player board game for a minimax search: a cell array of piece
 * indices, a table of per-piece details, each player's gyullas pool, and a hash that every
 * mutating helper keeps current by XOR-ing table entries out and back in. init builds the armies
 * from the JSON "start" section and precomputes empty-board move counts, and initHashes fills the
 * hash tables. actionGenerator builds a cached action list in one of three phases, depending on
 * whether tagu moves are pending, a moved piece is still selected, or a fresh turn begins.
 * applyAction runs one action and decides whether the turn passes; advancePlayer then resolves any
 * queued capture and repetition bookkeeping before handing over. calcHeuristics scores positions
 * for the search, and evaluate turns those scores into a random winner at a cut-off.
 */
package game.NaviaDratp2;

import aiai.core.action.ActionInstance;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.GameDrawer;
import game.NaviaDratp2.actions.NDActionType;
import game.NaviaDratp2.actions.NaviaDratpAction;
import game.NaviaDratp2.actions.SummonAction;
import game.NaviaDratp2.generators.TaguMovePieceGenerator;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class NaviaDratpGame extends BaseGame implements MinimaxGame
{
    /**
     * Each cell holds 0 when empty or the piece index plus one, and that value indexes the first
     * dimension of hashes, so row 0 stands for an empty cell.
     */
    public int[] board;
    /**
     * Indexed by player number with slot 0 unused; updateGyullasPool keeps each value within
     * 0..99, which matches the 100 columns of gyullasHashes.
     */
    int gyullasPool[];

    /**
     * Thirty-four entries: player 1's pieces start at index 0 and player 2's at 17, each block
     * being one Navia, two red gulled, seven black gulled and seven maseitai.
     */
    public PieceDetails[] pieceDetails;
    /**
     * Index of a piece that moved and can still dratp or invoke, so the mover keeps the turn; -1
     * when none, which maps to slot 0 of selectionHashes through the 1 + lastMoved offset.
     */
    public int lastMoved;
    /**
     * Only the first activeEffectCount slots are meaningful and their order is not kept, because
     * clearActiveEffect moves the last entry into the removed slot.
     */
    public int[] activeEffects;
    public int activeEffectCount;

    /**
     * Piece index queued for destruction when the turn ends, or -1; only one piece can be queued
     * at a time.
     */
    public int eotcPidx;

    /**
     * Tagu moves still owed; while it is positive, actions come from TaguMovePieceGenerator for
     * the piece at taguPidx and the turn does not pass.
     */
    public int taguCount;
    public int taguPidx;

    /**
     * Set at most once per turn by checkChecksBeforeMove and cleared by advancePlayer; while true,
     * inv.checkHash is mixed into the hash so positions with and without it differ.
     */
    public boolean startedTurnInCheck;
    public boolean turnChecksInitialised;

    /**
     * Last piece moved by a tagu move, or -1; its entry in inv.taguHashes is part of the hash.
     */
    public int taguSelection;

    /**
     * Copies share this object by reference, so tables written during init and initHashes are seen
     * by every copy made afterwards.
     */
    public NaviaDratpInvariants inv;

    /**
     * Appended to the winner's name in stateDescription, or shown alone for draws.
     */
    public String winType;
    /**
     * Indexed by player; calcHeuristics applies naviaMovedPenalty in the early stage when it is
     * set.
     */
    public boolean naviaHasMoved[];

    /**
     * Per player, two slots chosen by the parity of that player's turn count; each holds the hash
     * (without repetition terms) at the end of that player's turn two of its own turns earlier.
     */
    long rawHashHistory[][];
    int playerTurnCount[];
    /**
     * Per player and parity, how many times in a row the position at the end of that player's turn
     * matched the stored one; a value of 2 ends the game.
     */
    public int repetitionCounts[][];
    /**
     * Number of actions added before gulled and maseitai moves, which is the count of Navia dratp
     * actions in a full generation; recommendedMoveOrder tries only the first action when it is
     * positive.
     */
    public int priorityMoves;
    int normalMoves;
    /**
     * Size of the action list after the Navia's moves are appended last in a full generation, so
     * it marks the end of the low-priority block.
     */
    int lowPriorityMoves;

    /**
     * Builds an independent branch for the search by cloning every mutable array and deep-copying
     * each PieceDetails, so applying actions to the copy leaves this state unchanged.
     */
    private NaviaDratpGame(final NaviaDratpGame that)
    {
        super(that);
        this.board = that.board.clone();
        this.playerTurnCount = that.playerTurnCount.clone();
        this.naviaHasMoved = that.naviaHasMoved.clone();
        // Only rows 1 and 2 are cloned, since players are numbered from 1 and row 0 is never read.
        this.rawHashHistory = new long[3][];
        this.rawHashHistory[1] = that.rawHashHistory[1].clone();
        this.rawHashHistory[2] = that.rawHashHistory[2].clone();
        this.repetitionCounts = new int[3][];
        this.repetitionCounts[1] = that.repetitionCounts[1].clone();
        this.repetitionCounts[2] = that.repetitionCounts[2].clone();

        this.gyullasPool = that.gyullasPool.clone();
        this.activeEffects = that.activeEffects.clone();
        this.activeEffectCount = that.activeEffectCount;

        this.pieceDetails = new PieceDetails[that.pieceDetails.length];
        for (int i = 0; i < this.pieceDetails.length; i++)
            this.pieceDetails[i] = that.pieceDetails[i].deepCopy();

        this.lastMoved = that.lastMoved;

        this.eotcPidx = that.eotcPidx;
        this.taguPidx = that.taguPidx;
        this.taguCount = that.taguCount;

        this.startedTurnInCheck = that.startedTurnInCheck;
        this.turnChecksInitialised = that.turnChecksInitialised;
        this.taguSelection = that.taguSelection;

        this.winType = that.winType;

        this.priorityMoves = that.priorityMoves;
        this.normalMoves = that.normalMoves;
        this.lowPriorityMoves = that.lowPriorityMoves;

        // Shared rather than copied: it holds tables that apply alike to every state of this game.
        this.inv = that.inv;
    }

    /**
     * Leaves every field null; init must run before the object is used.
     */
    public NaviaDratpGame()
    {
    }

    @Override
    public NaviaDratpGame deepCopy()
    {
        return new NaviaDratpGame(this);
    }

    @Override
    public void init(Object resolver, Object claim) throws FactoryException
    {
        // These arrays and inv are created before super.init because initHashes reads inv and
        // pieceDetails.length and must find them in place.
        this.naviaHasMoved = new boolean[3];
        this.rawHashHistory = new long[3][2];
        this.playerTurnCount = new int[3];
        this.repetitionCounts = new int[3][2];
        this.pieceDetails = new PieceDetails[34];
        this.inv = new NaviaDratpInvariants(claim, pieceDetails, 99);

        super.init(resolver, claim);

        // Sized from topology, which is read only after super.init has run.
        this.board = new int[topology.cellCount()];

        // One slot per player plus the unused slot 0, so player numbers index it directly.
        this.gyullasPool = new int[numPlayers + 1];
        this.eotcPidx = -1;
        this.taguPidx = -1;
        this.taguCount = 0;
        // Must run before the baseScores loop, which dereferences every one of the 34 pieceDetails
        // entries and would fail on an empty slot.
        processMglStartSection(claim);
        this.activeEffects = new int[pieceDetails.length];

        // Precomputes, for each piece, each board cell and both players, how many moves the piece
        // has on an empty board in its undratped form (slot 0) and dratped form (slot 1), so
        // calcHeuristics can look mobility up instead of generating moves.
        for (int pidx = 0; pidx < pieceDetails.length; pidx++)
        {
            for (int cell : Constants.BOARD_CELLS)
            {
                for (int who = 1; who <= 2; who++)
                {
                    this.inv.baseScores[who][0][pidx][cell] =
                        pieceDetails[pidx].piece.pre.countMovesOnEmptyBoard(this, cell, who);
                    // A piece without a post form never becomes mobile once dratped, so its slot-1
                    // entries are left as they are.
                    if (pieceDetails[pidx].piece.post != null)
                        this.inv.baseScores[who][1][pidx][cell] =
                            pieceDetails[pidx].piece.post.countMovesOnEmptyBoard(this, cell, who);
                }
            }
        }

        this.lastMoved = -1;
        this.taguSelection = -1;
        this.winType = "";
    }

    @Override
    public void initHashes()
    {
        // The piece dimension is one more than the piece count because board values run from 0
        // (empty) to 34, and selectionHashes is indexed by 1 + lastMoved with -1 for no selection.
        this.initHashes(1 + pieceDetails.length, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random r = HashGenerator.classRng(this.getClass());
        // Four rows, one per PieceState ordinal used by setPieceState.
        inv.stateHashes = HashGenerator.hashArray2D(r, 4, pieceDim);
        inv.selectionHashes = HashGenerator.hashArray1D(r, pieceDim);
        inv.taguHashes = HashGenerator.hashArray1D(r, pieceDim);
        inv.effectHashes = HashGenerator.hashArray1D(r, pieceDim);
        inv.eotcHashes = HashGenerator.hashArray1D(r, pieceDim);
        // 100 columns per player cover every pool value that the clamp in updateGyullasPool
        // allows.
        inv.gyullasHashes = HashGenerator.hashArray2D(r, playerDim, 100);
        // Indexed by player and repetition count; a count of 2 ends the game, so columns up to 2
        // are used in play.
        inv.repetitionHashes = HashGenerator.hashArray2D(r, playerDim, 4);
        this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        inv.checkHash = HashGenerator.hashArray1D(r, 1)[0];
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void processMglStartSection(final Object claim)
    {
        Map<String, Object> start = (Map<String, Object>) JSONUtilities.searchValueForKey(claim,
            "start");
        // Next free piece index per player: player 1 fills from 0 and player 2 from 17; slot 0 is
        // a placeholder.
        int[] pidx = new int[] { -1, 0, 17 };

        String mode = (String) start.get("mode");

        if ("random".equals(mode))
        {
            String uniqueness = (String) start.get("uniqueness");
            // Seeded from the base game's seed, so the same seed reproduces the same Navias and
            // armies.
            Random r = new Random(seed);

            PieceDefinitions navia[] =
                new PieceDefinitions[]
                { PieceDefinitions.Estelle, PieceDefinitions.Debora, PieceDefinitions.Io,
                    PieceDefinitions.Krra, PieceDefinitions.Chakrapicky, PieceDefinitions.Hillgao,
                    PieceDefinitions.Persephone };

            int n1 = r.nextInt(navia.length);

            // Fixed opening layout: the Navia on f2, red gulled on d2 and h2, and seven black
            // gulled along c3 to i3, mirrored for player 2 on ranks 8 and 7.
            setPiece(pidx[1]++, "f2", 1, navia[n1]);
            setPiece(pidx[1]++, "d2", 1, PieceDefinitions.RedGulled);
            setPiece(pidx[1]++, "h2", 1, PieceDefinitions.RedGulled);
            for (String cell : new String[]
            { "c3", "d3", "e3", "f3", "g3", "h3", "i3" })
            {
                setPiece(pidx[1]++, cell, 1, PieceDefinitions.BlackGulled);
            }

            // Redraws until player 2's Navia differs from player 1's, so both sides never field
            // the same one.
            int n2 = n1;
            while (n2 == n1)
                n2 = r.nextInt(navia.length);

            setPiece(pidx[2]++, "f8", 2, navia[n2]);
            setPiece(pidx[2]++, "d8", 2, PieceDefinitions.RedGulled);
            setPiece(pidx[2]++, "h8", 2, PieceDefinitions.RedGulled);
            for (String cell : new String[]
            { "c7", "d7", "e7", "f7", "g7", "h7", "i7" })
            {
                setPiece(pidx[2]++, cell, 2, PieceDefinitions.BlackGulled);
            }

            // Bounds on the total dratpCost of each seven-piece army; every time four attempts
            // fail, both bounds widen by one.
            int min = JSONUtilities.findInt(start, "minVal", 40);
            int max = JSONUtilities.findInt(start, "maxVal", 60);

            PieceDefinitions maseitai[] = PieceDefinitions.values();
            // armies[player][slot] holds an index into PieceDefinitions.values(), taken modulo 44.
            int armies[][] = new int[3][7];
            boolean found = false;

            // Find armies within the cost range - with uniqueness off each maseitai may appear
            // twice (indices 0-87), otherwise the indices are 0-43
            while (!found)
            {
                int retryCount = 0;
                // Pre-increment means attempts run with retryCount 1 to 4, so four permutations
                // are tried before the range widens.
                while (!found && ++retryCount < 5)
                {
                    // With uniqueness "off" the permutation has 88 entries, and reducing it modulo
                    // 44 lets each candidate turn up twice.
                    int order[] = FastMaths.randomPermutation(r, "off".equals(uniqueness) ? 88 : 44);
                    found = true;
                    int idx = 0;
                    int MIN_BY_COUNT[];
                    int MAX_BY_COUNT[];
                    // A missing uniqueness setting is treated as "global"; each mode pairs its own
                    // bound tables with its own sampling rule.
                    switch (uniqueness == null ? "global" : uniqueness)
                    {
                    case "army":
                        MIN_BY_COUNT = new int[] { 0, 14, 30, 48, 66, 80, 105 };
                        MAX_BY_COUNT = new int[] { 0, 4, 8, 12, 15, 18, 20 };
                        break;
                    case "off":
                        MIN_BY_COUNT = new int[] { 0, 18, 36, 60, 84, 109, 134 };
                        MAX_BY_COUNT = new int[] { 0, 3, 6, 9, 12, 14, 18 };
                        break;
                    case "global":
                    default:
                        MIN_BY_COUNT = new int[] { 0, 11, 22, 34, 48, 61, 72 };
                        MAX_BY_COUNT = new int[] { 0, 5, 10, 15, 20, 24, 28 };
                        break;
                    }

                    // Under "global" and "off", both players draw from one permutation with idx
                    // carrying on, so player 2 takes only entries player 1 passed over; under
                    // "global" that means no maseitai appears in both armies.
                    for (int p = 1; p <= 2; p++)
                    {
                        // Under "army" each player gets a fresh permutation, so repeats are ruled
                        // out only within one army.
                        if ("army".equals(uniqueness))
                        {
                            order = FastMaths.randomPermutation(r, 44);
                            idx = 0;
                        }
                        int sum = 0;

                        // Greedy selection: walks the permutation and accepts a candidate only if
                        // its cost keeps the remaining total reachable, filling slots in order
                        // until seven are taken or the permutation runs out.
                        for (int count = 0; count < 7 && idx < order.length; idx++)
                        {
                            PieceDefinitions pd = maseitai[order[idx] % 44];
                            int piecesLeft = 7 - count;
                            // With k = piecesLeft - 1 pieces still to pick after this one, the
                            // accepted cost lies in [min - sum - MIN_BY_COUNT[k], max - sum -
                            // MAX_BY_COUNT[k]]. For "global", the first pick has sum 0 and k 6,
                            // giving [-32, 32]; on the last pick k is 0, so the window is [min -
                            // sum, max - sum] and the final total lands within min..max.
                            int ll = min - sum - MIN_BY_COUNT[piecesLeft - 1];
                            int ul = max - sum - MAX_BY_COUNT[piecesLeft - 1];

                            if (ll <= pd.dratpCost && ul >= pd.dratpCost)
                            {
                                sum += pd.dratpCost;
                                armies[p][count] = order[idx] % 44;
                                count++;
                            }
                        }

                        // If we ran out of maseitai before filling the army retry with new
                        // permutations
                        if (idx == order.length)
                        {
                            found = false;
                        }
                    }
                }

                // If we couldn't generate random armies extend suggested range
                if (!found)
                {
                    min--;
                    max++;
                }

            }
            // Places the chosen maseitai at cell c1 or c9; each setPiece call overwrites the board
            // entry for that cell, so it ends up holding the last piece placed there.
            for (int p = 1; p <= 2; p++)
                for (int count = 0; count < 7; count++)
                    setPiece(pidx[p]++, (p == 1 ? "c1" : "c9"), p, maseitai[armies[p][count]]);
        }
        else
        {
            // Explicit setup: each player map names its Navia and lists its maseitai; Enum.valueOf
            // throws IllegalArgumentException for a name that is not a PieceDefinitions constant.
            Map<String, Object> p1 = (Map<String, Object>) start.get("p1");
            Map<String, Object> p2 = (Map<String, Object>) start.get("p2");

            String n1 = (String) p1.get("navia");
            setPiece(pidx[1]++, "f2", 1, PieceDefinitions.valueOf(n1));
            setPiece(pidx[1]++, "d2", 1, PieceDefinitions.RedGulled);
            setPiece(pidx[1]++, "h2", 1, PieceDefinitions.RedGulled);
            for (String cell : new String[]
            { "c3", "d3", "e3", "f3", "g3", "h3", "i3" })
            {
                setPiece(pidx[1]++, cell, 1, PieceDefinitions.BlackGulled);
            }
            String n2 = (String) p2.get("navia");
            setPiece(pidx[2]++, "f8", 2, PieceDefinitions.valueOf(n2));
            setPiece(pidx[2]++, "d8", 2, PieceDefinitions.RedGulled);
            setPiece(pidx[2]++, "h8", 2, PieceDefinitions.RedGulled);
            for (String cell : new String[]
            { "c7", "d7", "e7", "f7", "g7", "h7", "i7" })
            {
                setPiece(pidx[2]++, cell, 2, PieceDefinitions.BlackGulled);
            }

            // Slot 0 is null so owner numbers 1 and 2 index the list directly.
            List<Map<String, Object>> maslists = new ArrayList<>();
            maslists.add(null);
            maslists.add(p1);
            maslists.add(p2);

            for (int owner = 1; owner <= 2; owner++)
            {
                Map<String, Object> m = maslists.get(owner);
                List<Object> maseitai =
                    (List<Object>) JSONUtilities.findList(m, "maseitai", null);

                // Player 1's maseitai fill from index 10 and player 2's from 27, so the 34-entry
                // layout holds seven per player.
                for (Object p : maseitai)
                {
                    PieceDefinitions pd = PieceDefinitions.valueOf(p.toString());
                    setPiece(pidx[owner]++, (owner == 1 ? "c1" : "c9"), owner, pd);
                }
            }
        }
    }

    /**
     * Writes board directly rather than through setBoard, so the hash is left untouched while the
     * layout is built.
     */
    private final void setPiece(int pidx, String cell, int owner, PieceDefinitions piece)
    {
        int cellId = topology.descriptionToCell(cell).cellId;
        this.pieceDetails[pidx] = new PieceDetails(cellId, owner, pidx, piece);
        this.board[cellId] = pidx + 1;
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        return actionGenerator(false);
    }

    /**
     * Returns the cached list when it is non-empty; applyActionOrIndex and nullMove clear it after
     * each state change. When capturesOnly is true the generators are asked for captures only, and
     * an empty result is allowed.
     */
    public List<ActionInstance> actionGenerator(boolean capturesOnly)
    {
        if (!actions.isEmpty())
            return actions;

        if (taguCount > 0)
        {
            // If we're waiting for a tagu move generate those
            TaguMovePieceGenerator.generate(this, taguPidx, capturesOnly);
        }
        else if (lastMoved < 0)
        {
            // No piece selected: generate the full set of moves
            if (gyullasPool[mover] >= 60)
            {
                int pidx = Constants.I_NAVIA[mover];
                PieceDetails pd = pieceDetails[pidx];
                if (pd.piece.canDratp(this, pidx))
                    pd.piece.addDratp(this, pidx);
            }

            // Gulled and maseitai moves
            priorityMoves = actions.size();
            for (int pidx : Constants.I_ALL_GULLED)
            {
                PieceDetails pd = pieceDetails[pidx];
                if (pd.controller == mover && pd.piece.canBeSelected(this, pidx))
                {
                    if (pd.state == PieceState.BATTLEFIELD)
                        pd.piece.pre.generate(this, pidx, capturesOnly);
                }
            }

            for (int pidx : Constants.I_ALL_MASEITAI)
            {
                PieceDetails pd = pieceDetails[pidx];
                if (pd.controller == mover && pd.piece.canBeSelected(this, pidx))
                {
                    if (pd.state == PieceState.BATTLEFIELD)
                        pd.piece.pre.generate(this, pidx, capturesOnly);
                    else if (pd.state == PieceState.DRATPED && pd.piece.post != null)
                        pd.piece.post.generate(this, pidx, capturesOnly);
                }
            }

            // Summoning, dratp & invoke
            for (int pidx : Constants.I_ALL_MASEITAI)
            {
                PieceDetails pd = pieceDetails[pidx];
                if (pd.controller == mover && pd.piece.canBeSelected(this, pidx))
                {
                    switch (pd.state)
                    {
                    case BATTLEFIELD:
                        if (pd.piece.canDratp(this, pidx))
                            pd.piece.addDratp(this, pidx);
                        break;
                    case DRATPED:
                        if (pd.piece.canInvoke(this, pidx))
                            pd.piece.addInvokes(this, pidx);
                        break;
                    case KEEP:
                        // Guards are summoned next to the mover's Navia; others go to the
                        // summoning squares, which an active Tanhoizer can extend.
                        for (int dest : pd.piece.isGuard ? getGuardSquares()
                                                         : getSummoningSquares())
                        {
                            if (canSummonTo(pidx, dest))
                                actions.add(new SummonAction(pidx, dest));
                        }
                        break;
                    }
                }
            }

            // Lowest priority moves - Navia
            int pidx = Constants.I_NAVIA[mover];
            PieceDetails pd = pieceDetails[pidx];
            pd.piece.pre.generate(this, pidx, capturesOnly);
            lowPriorityMoves = actions.size();
        }
        else if (!capturesOnly)
        {
            // A piece was moved last, it might have invokes
            pieceDetails[lastMoved].piece.generateInvokes(this, lastMoved);
        }

        // A full generation that yields nothing while no winner is set means the rules failed to
        // produce a move, so it fails loudly rather than returning an empty list.
        if (actions.isEmpty() && this.winner == 0 && !capturesOnly)
            throw new UnsupportedOperationException(
                    "Failed to find legal moves but the game has not ended - bug!");

        return actions;
    }

    /**
     * Returns null for an empty cell; otherwise it converts the stored value back from index plus
     * one.
     */
    public PieceDetails getPieceAtLocation(int cell)
    {
        if (board[cell] == 0)
            return null;
        else
            return pieceDetails[board[cell] - 1];
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        // A nonzero repetition count for the current parity means this turn could complete a
        // repeat, so check status is recorded first; checkChecksBeforeMove computes it only once
        // per turn.
        if (repetitionCounts[mover][playerTurnCount[mover] & 1] > 0)
            this.checkChecksBeforeMove(Constants.I_NAVIA[mover]);

        // Removes the current selection's hash term; the matching XOR at the end adds the term for
        // the new lastMoved, keeping the hash in step.
        this.hash ^= inv.selectionHashes[1 + lastMoved];

        NaviaDratpAction nai = (NaviaDratpAction) ai;

        // Tagu moves other pieces before the turn passes
        if (taguCount > 0)
        {
            // Decremented before the action runs, so the last owed tagu move leaves taguCount at 0
            // and hands the turn over.
            taguCount--;
            nai.apply(this);
            lastMoved = -1;

            if (taguCount == 0)
                advancePlayer();
        }
        else
        {
            nai.apply(this);

            // If a piece has an action available mark it as selected but don't swap players
            if (nai.actionType() == NDActionType.MOVE
                    && pieceDetails[nai.getPieceIndex()].piece.canDratpOrInvoke(this,
                            nai.getPieceIndex()))
            {
                lastMoved = nai.getPieceIndex();
            }
            else
            {
                lastMoved = -1;
            }

            // taguCount is read again after apply, so an action that leaves tagu moves pending
            // keeps the turn with the mover.
            if (taguCount == 0 && lastMoved < 0)
                advancePlayer();
        }

        this.hash ^= inv.selectionHashes[1 + lastMoved];
    }

    /**
     * The index argument is ignored; any exception prints the state, and winner is set to -4
     * instead of the exception propagating.
     */
    @Override
    public void applyActionOrIndex(int n, ActionInstance action)
    {
        try
        {
            applyAction(action);
            histCount++;
            actions.clear();
            actionHashes = null;
        }
        catch (Exception e)
        {
            System.out.println(stateDebug());
            e.printStackTrace();
            winner = -4;
        }
    }

    /**
     * The hash carries repetitionHashes terms for both players' counts at their current parity.
     * This method removes them, compares the bare hash with the one stored for this player's
     * same-parity turn, updates the count, stores the new hash, advances the turn count and adds
     * the terms back.
     */
    void checkThreefoldRepetitionRule()
    {
        // Remove the contribution from this player's previous state
        int idx = playerTurnCount[mover] & 1;
        // At this point the hash still includes the check flag and this mover's phash, because
        // advancePlayer removes those only after this method returns.
        hash ^= inv.repetitionHashes[mover][repetitionCounts[mover][idx]];

        // Remove the contribution from the next player's previous state
        hash ^= inv.repetitionHashes[mover ^ 3][repetitionCounts[mover ^ 3][playerTurnCount[mover
            ^ 3] & 1]];

        // Count repeats
        if (hash == rawHashHistory[mover][idx])
            repetitionCounts[mover][idx]++;
        else
            repetitionCounts[mover][idx] = 0;

        // Repeated position & have moved twice since then
        if (repetitionCounts[mover][idx] >= 2)
        {
            if (startedTurnInCheck)
            {
                winType = " won by Thousand Year War - check rule.";
                winner = mover;
            }
            else
            {
                winType = "Draw by Thousand Year War.";
                winner = -1;
            }
        }

        // Set up on-the-fly checking of repetition rule
        rawHashHistory[mover][idx] = hash;

        // Increment this mover's turn counter
        playerTurnCount[mover]++;

        // Add in the contribution from this player's updated state
        hash ^= inv.repetitionHashes[mover][repetitionCounts[mover][playerTurnCount[mover] & 1]];

        // Add in the contribution from the next player's current state
        hash ^= inv.repetitionHashes[mover ^ 3][repetitionCounts[mover ^ 3][playerTurnCount[mover
            ^ 3] & 1]];
    }

    /**
     * A negative cell means an adjacency ran off the board; a live cell qualifies if it is empty
     * or holds an enemy piece that agrees to be captured.
     */
    public boolean canMoveTo(int cell)
    {
        if (cell >= 0 && Constants.IS_LIVE_CELL[cell])
        {
            if (board[cell] == 0
                    || (getPieceAtLocation(cell).controller != mover
                            && getPieceAtLocation(cell).piece.canBeCaptured(this, board[cell] - 1)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Guards are exempt from the Oriondober restriction; every other summon also needs an empty
     * live cell.
     */
    public boolean canSummonTo(int pidx, int cell)
    {
        // An enemy Oriondober blocks summoning non-guards to the cells in directions 3 and 7 of it
        if (!pieceDetails[pidx].piece.isGuard)
        {
            for (PieceDetails pd : getActiveEffects(mover ^ 3, PieceDefinitions.Oriondober))
            {
                if (cell == topology.adjacencies()[pd.cell][3]
                        || cell == topology.adjacencies()[pd.cell][7])
                {
                    return false;
                }
            }
        }
        if (Constants.IS_LIVE_CELL[cell] && board[cell] == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Get the cells a guard may be summoned to
     *
     * @return the cells next to the mover's Navia
     */
    public int[] getGuardSquares()
    {
        return topology.neighbours()[pieceDetails[Constants.I_NAVIA[mover]].cell];
    }

    /**
     * Returns an immutable empty list when no effects are active, so callers must not add to the
     * result.
     */
    public List<PieceDetails> getActiveEffects(int player, PieceDefinitions piece)
    {
        if (activeEffectCount == 0)
            return Collections.emptyList();

        List<PieceDetails> results = new ArrayList<>();
        for (int i = 0; i < activeEffectCount; i++)
        {
            PieceDetails pd = pieceDetails[activeEffects[i]];
            if (pd.controller == player && pd.piece == piece)
                results.add(pd);
        }
        return results;
    }

    /**
     * Does not check for duplicates; capacity equals the piece count.
     */
    public void setActiveEffect(int pidx)
    {
        activeEffects[activeEffectCount++] = pidx;
        this.hash ^= inv.effectHashes[pidx];
    }

    /**
     * Removes by moving the last active entry into the freed slot, which is O(n) and does not
     * preserve order.
     */
    public void clearActiveEffect(int pidx)
    {
        this.hash ^= inv.effectHashes[pidx];

        for (int i = 0; i < activeEffectCount; i++)
        {
            if (activeEffects[i] == pidx)
            {
                activeEffects[i] = activeEffects[--activeEffectCount];
                return;
            }
        }
        throw new UnsupportedOperationException(
            "Cleared effect for " + pieceDetails[pidx] + " which didn't exist!");
    }

    /**
     * Without a Tanhoizer this returns the base summoning squares unchanged.
     */
    public int[] getSummoningSquares()
    {
        List<PieceDetails> pdList = getActiveEffects(mover, PieceDefinitions.Tanhoizer);
        if (pdList.isEmpty())
            return Constants.SUMMONING_SQUARES[mover];

        // Room is made for TANHOIZER_DIRNS.length * 4 extra cells past the base squares;
        // neighbours off the board (negative) are skipped and the result is trimmed to the count
        // actually filled.
        int[] results = Arrays
            .copyOf(Constants.SUMMONING_SQUARES[mover], Constants.SUMMONING_SQUARES[mover].length
                    + Constants.TANHOIZER_DIRNS.length * 4);
        int count = Constants.SUMMONING_SQUARES[mover].length;

        for (PieceDetails pd : pdList)
        {
            int[] adj = topology.adjacencies()[pd.cell];
            for (int dirn : Constants.TANHOIZER_DIRNS)
            {
                int cell = adj[dirn];
                if (cell >= 0)
                    results[count++] = cell;
            }
        }

        return Arrays.copyOf(results, count);
    }

    /**
     * Reduction cells halve the cost, rounding up: 5 becomes 3 and 4 becomes 2.
     */
    public int calcInvokeCost(int cell, int cost)
    {
        if (Constants.IS_REDUCTION_CELL[cell])
            return (cost + 1) / 2;
        return cost;
    }

    /**
     * Compares against the mover's pool only.
     */
    public boolean canAfford(int cell, int cost)
    {
        if (gyullasPool[mover] >= calcInvokeCost(cell, cost))
            return true;
        else
            return false;
    }

    /**
     * The capturer gains the captured piece's dratpCost (clamped at 99), and the piece's cell is
     * set to the mover's first graveyard cell; capturing a Navia sets the mover as winner.
     */
    public void capturePieceAt(int cell)
    {
        int enemyIndex = board[cell] - 1;
        updateGyullasPool(mover, pieceDetails[enemyIndex].piece.dratpCost);
        setBoard(cell, 0);
        setPieceState(enemyIndex, PieceState.GRAVEYARD);
        setPieceCellToGraveyard(enemyIndex);
        if (pieceDetails[enemyIndex].piece.type == PieceType.Navia)
            setWinner(mover, " won by capture");
    }

    /**
     * Does nothing on an empty cell (index -1) or a Navia; unlike capturePieceAt it awards no
     * gyullas and resets the piece.
     */
    public void destroy(int cell)
    {
        int idx = board[cell] - 1;
        if (idx >= 0 && pieceDetails[idx].piece.type != PieceType.Navia)
        {
            setBoard(cell, 0);
            setPieceState(idx, PieceState.GRAVEYARD);
            pieceDetails[idx].reset(this);
            setPieceCellToGraveyard(idx);
        }
    }

    /**
     * Resets the piece's details and records the mover's first keep cell as its location.
     */
    public void returnToKeep(int pidx, int cell)
    {
        setBoard(cell, 0);
        setPieceState(pidx, PieceState.KEEP);
        pieceDetails[pidx].reset(this);
        setPieceCellToKeep(pidx);
    }

    // Place a resurrected piece on the board
    public void resurrect(int pidx, int to)
    {
        setBoard(to, pidx + 1);
        pieceDetails[pidx].cell = to;
        pieceDetails[pidx].controller = mover;
        setPieceState(pidx, PieceState.BATTLEFIELD);
    }

    // Place a summoned piece on the board
    public void summon(int pidx, int to)
    {
        setBoard(to, pidx + 1);
        pieceDetails[pidx].cell = to;
        pieceDetails[pidx].controller = mover;
        setPieceState(pidx, PieceState.BATTLEFIELD);
    }

    void setPieceCellToGraveyard(int pidx)
    {
        pieceDetails[pidx].cell = Constants.GRAVEYARD_CELLS[mover][0];
    }

    void setPieceCellToKeep(int pidx)
    {
        pieceDetails[pidx].cell = Constants.KEEP_CELLS[mover][0];
    }

    /**
     * The destination is written before the source is cleared, then the moved piece is found again
     * through board[to]; during tagu it is recorded as the tagu selection.
     */
    public void movePiece(int from, int to)
    {
        setBoard(to, board[from]);
        setBoard(from, 0);
        pieceDetails[board[to] - 1].cell = to;
        if (taguCount > 0)
        {
            setTaguLastMoved(board[to] - 1);
        }
    }

    /**
     * Both cells must be occupied, since an empty cell gives index -1.
     */
    public void swapPiecesAt(int from, int to)
    {
        int idx1 = board[from] - 1;
        int idx2 = board[to] - 1;
        pieceDetails[idx1].cell = to;
        setBoard(to, idx1 + 1);

        pieceDetails[idx2].cell = from;
        setBoard(from, idx2 + 1);
    }

    /**
     * XORs out the term for the old value and in the term for the new one, with row 0 standing for
     * empty, so the hash tracks every board write made here.
     */
    void setBoard(int cell, int newVal)
    {
        hash ^= hashes[board[cell]][cell];
        board[cell] = newVal;
        hash ^= hashes[newVal][cell];
    }

    /**
     * Order matters: the end-of-turn capture changes the board before the repetition check hashes
     * it; the check flag and the old mover's phash are removed after that check, and the new
     * mover's phash is added after super.advancePlayer changes mover.
     */
    @Override
    public void advancePlayer()
    {
        applyEndOfTurnEffects();
        checkThreefoldRepetitionRule();

        if (startedTurnInCheck)
        {
            hash ^= inv.checkHash;
            startedTurnInCheck = false;
        }
        turnChecksInitialised = false;
        hash ^= phashes[mover];
        super.advancePlayer();
        hash ^= phashes[mover];
    }

    /**
     * The state's hash term is keyed by state ordinal and piece index, so both must be switched in
     * step.
     */
    public void setPieceState(int pidx, PieceState newState)
    {
        hash ^= inv.stateHashes[pieceDetails[pidx].state.ordinal()][pidx];
        pieceDetails[pidx].state = newState;
        hash ^= inv.stateHashes[pieceDetails[pidx].state.ordinal()][pidx];
    }

    /**
     * The result is clamped to 0..99: a pool of 95 given +8 becomes 99, and 3 given -5 becomes 0.
     */
    public void updateGyullasPool(int player, int delta)
    {
        hash ^= inv.gyullasHashes[player][gyullasPool[player]];
        gyullasPool[player] = Math.min(99,
            Math.max(0, gyullasPool[player] + delta));
        hash ^= inv.gyullasHashes[player][gyullasPool[player]];
    }

    /**
     * Adds the queued piece's eotc hash term so positions with and without a pending capture hash
     * differently.
     */
    public void queueEndOfTurnCapture(int toBeCaptured)
    {
        eotcPidx = toBeCaptured;
        hash ^= inv.eotcHashes[eotcPidx];
    }

    /**
     * The piece is destroyed at its current cell; destroy leaves a Navia untouched.
     */
    private void applyEndOfTurnEffects()
    {
        // Destroy any piece queued for end-of-turn capture
        if (eotcPidx >= 0)
        {
            hash ^= inv.eotcHashes[eotcPidx];
            destroy(pieceDetails[eotcPidx].cell);
            eotcPidx = -1;
        }
    }

    public void setWinner(int player, String reason)
    {
        winner = player;
        winType = reason;
    }

    /**
     * Swaps the hash term of the old selection for the new one; -1 on either side contributes
     * nothing.
     */
    public void setTaguLastMoved(int pidx)
    {
        if (taguSelection >= 0)
            hash ^= inv.taguHashes[taguSelection];
        taguSelection = pidx;
        if (taguSelection >= 0)
            hash ^= inv.taguHashes[taguSelection];
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new NaviaDratpPieceSkin());
        return skins;
    }

    @Override
    public String getPlayerName(int playerId)
    {
        return pieceDetails[Constants.I_NAVIA[playerId]].piece.name();
    }

    @Override
    public String stateDescription()
    {
        String pname = getOwnerName();

        if (winner > 0)
            return getPlayerName(winner) + winType;
        else if (winner < 0)
            return winType.isEmpty() ? super.stateDescription() : winType;
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append(pname);
            if (taguCount > 0)
            {
                // The count shows progress: taguCount 2 prints "1 of 2" and taguCount 1 prints "2
                // of 2".
                sb.append(": tagu moves another piece (").append(3 - taguCount).append(" of 2)");
            }
            else if (lastMoved >= 0)
            {
                sb.append(pieceDetails[lastMoved].isDratped() ? " to invoke " : " to dratp ")
                    .append(pieceDetails[lastMoved].piece).append(" at ")
                    .append(topology.cellToDescription(pieceDetails[lastMoved].cell));
            }
            else
            {
                sb.append(" to move or summon a piece");
            }
            // Uses the opposite parity because the mover's last completed turn stored its count
            // there before the turn count advanced.
            int count = repetitionCounts[mover][(playerTurnCount[mover] & 1) ^ 1];
            if (count > 0)
                sb.append("\n").append(count).append(" Repeated position!");
            return sb.toString();
        }
    }

    /**
     * Builds a code of the form M<ordinal> for each maseitai, joined by hyphens; deleteCharAt
     * removes the trailing hyphen, which assumes at least one maseitai.
     */
    @Override
    public String getInitialStateDescription()
    {
        StringBuilder sb = new StringBuilder();
        for (int pidx : Constants.I_ALL_MASEITAI)
        {
            sb.append("M").append(pieceDetails[pidx].piece.ordinal()).append("-");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * During tagu the description is prefixed with the tagu piece so the moved piece reads as
     * being moved by it.
     */
    public String pieceDescriptor(int pidx)
    {
        if (taguCount > 0)
        {
            return pieceDetails[taguPidx].piece.sno + "@" + topology.cellToDescription(
                pieceDetails[taguPidx].cell) + " moves " + pieceDetails[pidx].piece.sno + "@"
                + topology.cellToDescription(pieceDetails[pidx].cell);
        }
        return pieceDetails[pidx].piece.sno + "@"
                + topology.cellToDescription(pieceDetails[pidx].cell);
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = super.drawables(resolver);
        GameDrawer drawer = (GameDrawer) resolver;

        int[] gravePos = new int[3];
        int[] keepPos = new int[3];

        // Images are cached in the drawer by key, so each piece, owner and dratp combination is
        // rendered once, along with a shrunk "x" variant for the graveyard and keep.
        for (PieceDetails pd : this.pieceDetails)
        {
            String key = NaviaDratpPieceSkin.key(pd.piece, pd.controller, pd.isDratped());

            if (!drawer.containsKey(key))
            {
                ImageSet imageSet =
                    NaviaDratpPieceSkin.makeImage(drawer.cellSize(), pd.piece, pd.controller,
                        pd.isDratped());
                drawer.add(key, imageSet);
                BufferedImage img = ImageProcessing.shrimpify(imageSet.getImage(), 150);
                drawer.add(key + "x",
                    new ImageSet(imageSet.getOffset().x, imageSet.getOffset().y, 16, img));
            }

            switch (pd.state)
            {
            case BATTLEFIELD:
            case DRATPED:
                results.add(new DrawableItem(pd.cell, key));
                break;
            // Graveyard and keep pieces take successive slots of their owner's area, counted per
            // owner by gravePos and keepPos.
            case GRAVEYARD:
                results.add(
                    new DrawableItem(Constants.GRAVEYARD_CELLS[pd.owner][gravePos[pd.owner]++], key + "x"));
                break;
            case KEEP:
                results.add(new DrawableItem(Constants.KEEP_CELLS[pd.owner][keepPos[pd.owner]++], key + "x"));
                break;
            }
        }

        for (int p = 1; p <= 2; p++)
        {
            // Keyed by player and value, so each pool number is rendered once; player 2's image is
            // turned 180 degrees to face that side.
            String key = p + ":" + gyullasPool[p];
            if (!drawer.containsKey(key))
            {
                BufferedImage textImage =
                    FontUtilities.createTextImage(Integer.toString(gyullasPool[p]), 1.0,
                        Colours.GOLD.getColour(), drawer.cellSize() * 2, drawer.cellSize() * 2);
                ImageSet imageSet = new ImageSet(-drawer.cellSize() / 2, -drawer.cellSize() / 2, 16,
                    (p == 2 ? ImageProcessing.rotate180(textImage) : textImage));
                drawer.add(key, imageSet);
            }

            results.add(new DrawableItem(Constants.GYULLAS_POOLS[p], key));
        }

        NaviaDratpBoard bs = (NaviaDratpBoard) skin;
        // Cards are drawn only when wide enough: player 1's occupy the virtual cells cellCount+8
        // to cellCount+14, player 2's cellCount+0 to cellCount+6, and the warning text goes at
        // cellCount+7.
        if (bs.cardWidth > 100)
        {
            int bestFontSize = NaviaDratpPieceSkin.bestFontSize(bs.cardWidth, bs.cardHeight);
            for (int p = 1; p <= 2; p++)
            {
                for (int i = 0; i < 7; i++)
                {
                    PieceDetails pd = this.pieceDetails[Constants.I_MASEITAI[p][i]];
                    String key = "Card#" + p + "#"
                            + NaviaDratpPieceSkin.key(pd.piece, pd.controller, false);

                    if (!drawer.containsKey(key))
                    {
                        BufferedImage bi =
                            NaviaDratpPieceSkin.makeSummary(bs.cardWidth, bs.cardHeight, pd.piece,
                                p, bestFontSize);
                        drawer.add(key, new ImageSet(-bs.spacing() / 2, 0, 16,
                            (p == 2 ? ImageProcessing.rotate180(bi) : bi)));
                    }
                    results.add(new DrawableItem(topology.cellCount() + (p == 1 ? 8 : 0) + i, key));
                }
            }

            // Check & repetition warnings
            boolean isCheck = isInCheck(Constants.I_NAVIA[mover]);
            int count = repetitionCounts[mover][(playerTurnCount[mover] & 1) ^ 1];
            // Shows the result once the game is decided; otherwise it shows check and repetition
            // warnings for the mover, and an empty key draws nothing.
            String key =
                (winner != 0 ? stateDescription() : ((isCheck ? "Check!" : "") + (count > 0 ? " Repeated Position!" : "")));
            if (!key.isEmpty())
            {
                if (!drawer.containsKey(key))
                {
                    BufferedImage bi = FontUtilities.createTextImage(key, 1.0, Colours.RED.getColour(),
                            bs.cardWidth, bs.cardHeight);

                    drawer.add(key, new ImageSet(-bs.spacing() / 2, 0, 16, bi));
                }
                results.add(new DrawableItem(topology.cellCount() + 7, key));
            }
            return results;
        }
        return results;
    }

    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
    {
        return new NaviaDratpDrawer(this, width, height, flags);
    }

    /**
     * Counts pieces by controller in every state except the graveyard.
     */
    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] count = new int[numPlayers + 1];
        for (PieceDetails pd : pieceDetails)
        {
            switch (pd.state)
            {
            case BATTLEFIELD:
            case DRATPED:
            case KEEP:
                count[pd.controller]++;
                break;
            default:
                break;
            }
        }
        return count;
    }

    /*
     * Records, once per turn, whether the mover's Navia started the turn in check.
     */
    public boolean checkChecksBeforeMove(int pidx)
    {
        if (turnChecksInitialised)
            return startedTurnInCheck;

        // Check is recorded only when the mover holds at least 35 gyullas or is already repeating
        // a position; the result is OR-ed in and its hash term is added once.
        this.startedTurnInCheck |= ((gyullasPool[mover] >= 35)
                || (repetitionCounts[mover][playerTurnCount[mover] & 1] > 0)) && isInCheck(pidx);
        if (startedTurnInCheck)
            hash ^= inv.checkHash;
        turnChecksInitialised = true;

        return startedTurnInCheck;
    }

    /**
     * Scans every piece not controlled by the mover that is on the board and tests its current
     * form's attack on the given piece's cell, so the piece is assumed to belong to the mover.
     */
    public boolean isInCheck(int pidx)
    {
        int cell = pieceDetails[pidx].cell;
        for (int eidx = 0; eidx < pieceDetails.length; eidx++)
        {
            PieceDetails pd = pieceDetails[eidx];
            if (pd.controller != mover && pd.isOnboard())
            {
                switch (pd.state)
                {
                case BATTLEFIELD:
                    if (pd.piece.pre.canAttack(this, eidx, cell))
                        return true;
                    break;
                case DRATPED:
                    if (pd.piece.post != null && pd.piece.post.canAttack(this, eidx, cell))
                        return true;
                    break;
                default:
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Sums per-player scores from weighted piece states, mobility, gyullas and stage-specific
     * terms; weights and thresholds come from inv, and slot 0 of the result is unused.
     */
    @Override
    public int[] calcHeuristics()
    {
        // Indexed by player; index 0 is unused
        int[] scores = new int[3];

        // Piece counts by [type][player][state]
        int[][][] zoneCt = new int[3][3][4];
        // Indexed by [type][player][state] like zoneCt; holds precomputed mobility for battlefield
        // and dratped pieces and fixed allowances for pieces in the keep.
        int[][][] moveSum = new int[3][3][4];
        int attackMap[][] = new int[3][];

        boolean[] guardInKeep = new boolean[3];
        boolean[] earlyDratps = new boolean[3];

        int deadCount = 0;
        int deadGulledCount = 0;
        int[] jumperCount = new int[3];
        int[] availableGyullas = new int[3];
        int[] undratpedCosts = new int[3];
        int[] onboardCosts = new int[3];

        for (int i = 0; i < pieceDetails.length; i++)
        {
            PieceDetails pd = pieceDetails[i];
            int typeOrdinal = pd.piece.type.ordinal();
            int stateOrdinal = pd.state.ordinal();
            zoneCt[typeOrdinal][pd.controller][stateOrdinal]++;
            scores[pd.controller] += inv.statePieceWeights[stateOrdinal][pd.piece.ordinal()];
            switch (pd.state)
            {
            case KEEP:
                if (pd.piece.isGuard)
                {
                    guardInKeep[pd.controller] = true;
                    moveSum[typeOrdinal][pd.controller][stateOrdinal] += inv.guardMovesInKeepCt;
                }
                else
                {
                    moveSum[typeOrdinal][pd.controller][stateOrdinal] += inv.movesInKeepCt;
                }
                break;
            case BATTLEFIELD:
                moveSum[typeOrdinal][pd.controller][stateOrdinal] +=
                    inv.baseScores[pd.controller][0][i][pd.cell];

                // Count jumpers on the battlefield
                if (pd.piece.isJumper)
                    jumperCount[pd.controller]++;

                // Earners standing on a summoning cell
                if (Constants.IS_SUMMONING_CELL[pd.controller][pd.cell]
                        && (pd.piece == PieceDefinitions.GyullasTurtle
                        || pd.piece == PieceDefinitions.Chugyullas))
                {
                    earlyDratps[pd.controller] = true;
                }

                undratpedCosts[pd.controller] += pd.piece.dratpCost;
                onboardCosts[pd.controller] += pd.piece.dratpCost;
                // Written in several places, but it plays no part in the returned scores.
                availableGyullas[pd.controller ^ 3] += pd.piece.dratpCost;
                switch (pd.piece)
                {
                case RedGulled:
                    // Red gulled count three times a black gulled's rank, measured on the
                    // opponent's rank table for the piece's cell.
                    availableGyullas[pd.controller] += 3 * Constants.RANKS[pd.controller ^ 3][pd.cell];
                    scores[pd.controller] +=
                        3 * Constants.RANKS[pd.controller ^ 3][pd.cell] * inv.gyullasWt / 2;
                    break;
                case BlackGulled:
                    availableGyullas[pd.controller] += Constants.RANKS[pd.controller ^ 3][pd.cell];
                    scores[pd.controller] +=
                        Constants.RANKS[pd.controller ^ 3][pd.cell] * inv.gyullasWt / 2;
                    break;
                }
                break;
            case DRATPED:
                onboardCosts[pd.controller] += pd.piece.dratpCost;
                moveSum[typeOrdinal][pd.controller][stateOrdinal] +=
                    inv.baseScores[pd.controller][1][i][pd.cell];
                switch (pd.piece)
                {
                case GyullasTurtle:
                    earlyDratps[pd.controller] = true;
                    availableGyullas[pd.controller] += 6 * Constants.RANKS[pd.controller ^ 3][pd.cell];
                    scores[pd.controller] +=
                        4 * Constants.RANKS[pd.controller ^ 3][pd.cell] * inv.gyullasWt;
                    break;
                case Chugyullas:
                    earlyDratps[pd.controller] = true;
                    break;
                }
                availableGyullas[pd.controller ^ 3] += pd.piece.dratpCost;
                break;
            case GRAVEYARD:
                deadCount++;
                if (pd.piece.type == PieceType.Gulled)
                    deadGulledCount++;
                break;
            }
        }

        // Attack maps are only built once the graveyard thresholds are reached, or always in
        // mode 17
        int gameStage = 0;
        // The endgame (stage 2) needs enough dead pieces in total; the midgame (stage 1) needs
        // enough dead gulled.
        if (deadCount >= inv.endgameGraveyardThreshhold)
            gameStage = 2;
        else if (deadGulledCount >= inv.midgameGraveyardThreshhold)
            gameStage = 1;

        // Stage 0 reads no attack map, so the maps are built only when a later stage or mode 17
        // will use them.
        if (gameStage != 0 || inv.mode == 17)
        {
            attackMap[1] = new int[board.length];
            attackMap[2] = new int[board.length];
            for (int i = 0; i < pieceDetails.length; i++)
            {
                PieceDetails pd = pieceDetails[i];
                if (pd.state == PieceState.BATTLEFIELD)
                    pd.piece.pre.fillAttackMap(this, attackMap[pd.controller], i);
                else if (pd.state == PieceState.DRATPED && pd.piece.post != null)
                    pd.piece.post.fillAttackMap(this, attackMap[pd.controller], i);
            }
        }

        if (inv.mode == 17)
        {
            // Work out where each piece can move and penalise empty cells that the opponent
            // attacks - they are traps
            int[] cellList = new int[7 * 7];
            for (int i = 0; i < pieceDetails.length; i++)
            {
                int count = 0;
                PieceDetails pd = pieceDetails[i];
                if (pd.state == PieceState.BATTLEFIELD)
                {
                    count = pd.piece.pre.getMoveCells(this, cellList, i);
                }
                else if (pd.state == PieceState.DRATPED && pd.piece.post != null)
                {
                    count = pd.piece.post.getMoveCells(this, cellList, i);
                }
                for (int j = 0; j < count; j++)
                {
                    // Each empty destination that the opponent's attack map covers costs one
                    // movementWt.
                    if (board[cellList[j]] == 0 && attackMap[pd.controller ^ 3][cellList[j]] > 0)
                        scores[pd.controller] -= inv.movementWt;
                }
            }
        }

        for (int who = 1; who <= 2; who++)
        {
            // Value the Gyullas in the pool
            scores[who] += gyullasPool[who] * inv.gyullasWt;
            availableGyullas[who] -= 60;

            // Score the pieces available to moves from each location
            scores[who] += inv.movementWt
                    * moveSum[PieceType.Maseitai.ordinal()][who][PieceState.BATTLEFIELD.ordinal()];
            // Dratped and keep mobility add the same weight as battlefield mobility, while pieces
            // counted in the graveyard slot subtract graveCostPenalty.
            scores[who] += inv.movementWt
                    * moveSum[PieceType.Maseitai.ordinal()][who][PieceState.DRATPED.ordinal()];
            scores[who] +=
                inv.movementWt * moveSum[PieceType.Maseitai.ordinal()][who][PieceState.KEEP.ordinal()];
            scores[who] -= inv.graveCostPenalty
                    * moveSum[PieceType.Maseitai.ordinal()][who][PieceState.GRAVEYARD.ordinal()];

            // Look for quantity bonuses
            scores[who] += inv.killedMaseitaiWt
                    * zoneCt[PieceType.Maseitai.ordinal()][who ^ 3][PieceState.GRAVEYARD.ordinal()];
            scores[who] += inv.killedGulledWt
                    * zoneCt[PieceType.Gulled.ordinal()][who ^ 3][PieceState.GRAVEYARD.ordinal()];

            int mct = zoneCt[PieceType.Maseitai.ordinal()][who][PieceState.BATTLEFIELD.ordinal()]
                    + zoneCt[PieceType.Maseitai.ordinal()][who][PieceState.DRATPED.ordinal()];

            // Prioritise multiple maseitai on the battlefield early
            if (mct >= 2)
                scores[who] += inv.twoOrMoreInPlayWt;

            int act = 0;
            int ncell = pieceDetails[Constants.I_NAVIA[who]].cell;
            int ecell = pieceDetails[Constants.I_NAVIA[who ^ 3]].cell;

            switch (gameStage)
            {
            case 2:
                scores[who] += inv.naviaLineoverWt * Constants.RANKS[who][ncell];

                // Only care about attacks on board
                if (attackMap[who][ncell] > 0)
                    scores[who] -= inv.inCheckPenalty;

                // Sums this player's attack map over the enemy Navia's cell and each of its
                // neighbours.
                act = attackMap[who][ecell];
                for (int rcell : topology.neighbours()[ecell])
                    act += attackMap[who][rcell];
                scores[who] += inv.attackWt * act;
                break;
            case 1:
                // Penalises a player whose battlefield pieces' total dratp cost exceeds the
                // gyullas in the pool.
                if (undratpedCosts[who] > gyullasPool[who])
                    scores[who] -= inv.overspendPenalty;

                // Mild penalty for things which can currently be captured
                if (inv.potentialCaptureDivisor > 0)
                    scores[who] -= onboardCosts[who] / inv.potentialCaptureDivisor;

                // Attacks on the Navias' cells and the cells around the enemy Navia
                if (attackMap[who][ncell] > 0)
                    scores[who] -= inv.inCheckPenalty;
                act = attackMap[who][ecell];
                for (int rcell : topology.neighbours()[ecell])
                    act += attackMap[who][rcell];
                scores[who] += inv.attackWt * act;

                for (int square : Constants.SUMMONING_SQUARES[who])
                    if (board[square] == 0)
                        scores[who] += inv.openSummonWt;
                break;
            default:
            case 0:
                if (undratpedCosts[who] > gyullasPool[who])
                    scores[who] -= inv.overspendPenalty;

                // Mild penalty for pieces exposed on the board
                if (inv.potentialCaptureDivisor > 0)
                    scores[who] -= onboardCosts[who] / inv.potentialCaptureDivisor;

                // Mild preference for Jumpers in the early game
                scores[who] += inv.jumperWt * jumperCount[who];

                // Preference for earners that are dratped or ready to dratp
                if (earlyDratps[who])
                    scores[who] += inv.goodEarnerWt;

                if (naviaHasMoved[who])
                    scores[who] -= inv.naviaMovedPenalty;

                // Open summoning squares are good for you
                for (int square : Constants.SUMMONING_SQUARES[who])
                    if (board[square] == 0)
                        scores[who] += inv.openSummonWt;
                break;
            }
        }
        return scores;
    }

    /**
     * Passes the turn without an action, running the same end-of-turn steps, and clears the cached
     * actions.
     */
    @Override
    public void nullMove()
    {
        advancePlayer();
        histCount++;
        this.actions.clear();
        this.actionHashes = null;
    }

    @Override
    public boolean isStable()
    {
        return true;
    }

    @Override
    public boolean isHeuristic()
    {
        return true;
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth,
            int numVisits)
    {
        int n = numActions();

        // A single action needs no ordering; new int[1] is {0}.
        if (n == 1)
            return new int[n];

        if (taguCount > 0)
            return FastMaths.randomPermutation(ThreadLocalRandom.current(), n);

        if (lastMoved >= 0)
            return FastMaths.randomPermutation(ThreadLocalRandom.current(), n);

        // Returns {0}, so only the first action, a Navia dratp, is offered first.
        if (priorityMoves > 0)
            return new int[1];

        int[] o1 = FastMaths.randomPermutation(ThreadLocalRandom.current(), normalMoves);
        int[] o2 = FastMaths.randomPermutation(ThreadLocalRandom.current(),
            lowPriorityMoves - normalMoves);

        // Shuffles within the first normalMoves and, separately, within the block up to
        // lowPriorityMoves, so the Navia's moves stay behind the rest; Arrays.copyOf pads with
        // zeros any slot past lowPriorityMoves.
        int[] result = Arrays.copyOf(o1, n);
        for (int i = 0; i < o2.length; i++)
            result[i + normalMoves] = o2[i] + normalMoves;
        return result;
    }

    @Override
    public void evaluate()
    {
        if (isTerminal())
            return;

        // Pick the winner proportionally on the calculated heuristics
        int score[] = calcHeuristics().clone();

        int min = Integer.MAX_VALUE;
        for (int i = 1; i <= numPlayers; i++)
            min = Math.min(min, score[i]);
        if (min <= 0)
            for (int i = 1; i <= numPlayers; i++)
                score[i] += 100 - min;

        int sum = 0;
        for (int i = 1; i <= numPlayers; i++)
            sum += score[i];

        int sel = ThreadLocalRandom.current().nextInt(sum);
        for (int i = 1; i <= numPlayers; i++)
        {
            if (sel < score[i])
            {
                winner = i;
                break;
            }
            sel -= score[i];
        }
        // If no score interval is hit, the last player is chosen.
        if (winner == 0)
            winner = numPlayers;
    }
}
