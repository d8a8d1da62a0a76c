/*
 * Runs a two-player hex-grid game of stacking pieces and claiming territory for a minimax game
 * framework, starting from a single module or from a preset hexagon of tiles. init builds the
 * board, then applyAction moves turnType through module placement (ADD_MODULE), opening placements
 * (ADD_PIECE, with one ADD_OR_SWAP chance for the second player) and stack movement
 * (MOVE_OR_PASS), while generateActions lists the legal actions for whichever turn type is
 * current. Each cell is one packed int of terrain, owner and height, and every change goes through
 * setCell so the Zobrist-style hash stays in step; each player's pieceLocations array lists each
 * cell that player occupies exactly once. Vacated tiles become territory or walls, scoring floods
 * connected non-wall land into groups and credits each group's size to whoever has stacks inside,
 * and two passes in a row end the game. Copies clone the mutable arrays but share the Immutables
 * hash tables and heuristic weights.
 */
package game.cf.storisende;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Supplies the MinimaxGame hooks used by the search: recommendedMoveOrder, calcHeuristics,
 * nullMove, isStable and isHeuristic.
 */
public class Storisende extends BaseGame implements MinimaxGame
    {
    // Game phases used to select heuristic weights
    private static final int OPENING = 0;
    private static final int MIDGAME = 1;
    /**
     * Reaching ENDGAME switches calcHeuristics from its quick net-stack group estimate to exact
     * scoring on a copy.
     */
    private static final int ENDGAME = 2;

    // After this many moves without progress, move ordering only offers the last action
    private final static int MAX_CLOCK = 20;
    // Sizes the repetition hash table
    private final static int MAX_REPETITIONS = 3;
    // Sizes the tile count and off-board count hash tables
    private final static int MAX_TILES = 20;

    /**
     * Territory codes held in bits 0-1 of a board cell; because SEA is 0, a cell whose whole
     * packed value is 0 is sea with no owner and no height.
     */
    static final int SEA = 0;
    static final int TILE = 1;
    static final int TERRITORY = 2;
    static final int WALL = 3;

    /**
     * Example: a player 2 stack of height 3 on TERRITORY packs as 3<<4 | 2<<2 | 2 = 58. The hashes
     * table has 1024 rows indexed by this value, so heights run from 0 to 63.
     */
    private int[] board;  // bits 0-1 territory, bits 2-3 player, higher bits height

    // Cells where pieces exist for each player.
    private int[][] pieceLocations;

    // Count of module pieces available
    private int tileCount;
    /**
     * Cell reached by the latest placement or move; an ADD_OR_SWAP turn passes it to SwapSides.
     */
    private int lastPiece;
    /**
     * Plies since the last capture, placement, swap or tile evolution; recommendedMoveOrder
     * compares it with MAX_CLOCK and it is part of the hash.
     */
    private int clock;
    /**
     * One of OPENING, MIDGAME or ENDGAME; it indexes every weight array in Immutables and only
     * moves forward, through calcPhase.
     */
    private int phase;
    // How many pieces to place on the board (at the start)
    private int offCount;

    /**
     * Pieces each player places in the opening, read from "startPieces"; offCount is refilled to
     * this value, and offCountHash has MAX_TILES entries, so it must stay below 20.
     */
    private int offMax;

    /**
     * Decides which branch of generateActions and applyAction runs.
     */
    private TurnType turnType;
    /**
     * Set once SwapSides has been played, so a second ADD_OR_SWAP turn is never offered.
     */
    private boolean swapUsed;

    /**
     * Group id of each cell, with 0 meaning no group; ids are written by evolveTerritory and by
     * the floods in mergeTiles.
     */
    private int[] cellGroups;
    /**
     * Cell count of each group id, indexed by id; allocated in compactBoard and doubled by
     * getNextId as ids grow.
     */
    private int[] groupCounts;
    /**
     * Highest group id handed out so far; ids are never reused, so claims arrays are sized nextId
     * + 1.
     */
    private int nextId;

    private StorisendeDrawer gameDrawer;
    private StorisendeController gameController;

    // Optional explanation string for more complex wins.
    private String winReason;
    // Hash tables and heuristic weights shared between copies.
    private Immutables immutables;
    // Cells in play once the board has been compacted.
    private int[] activeCells;

    /**
     * Set true by compactBoard once the land has been collected and the board skin rebuilt.
     */
    boolean isZoom;

    /**
     * Leaves every field unset; init must run before any other method.
     */
    public Storisende()
        {
        }

    /**
     * Returns an independent copy that moves can be applied to without changing this game.
     */
    public Storisende deepCopy()
        {
        return new Storisende(this);
        }

    // Copy constructor used when deep cloning
    public Storisende(final Storisende that)
        {
        super(that);

        // Each mutable array is cloned so that moves or scoring on the copy leave this game
        // untouched; calcScoresWithoutSideEffects and drawables rely on that.
        board = that.board.clone();
        tileCount = that.tileCount;

        // Only player slots 1..numPlayers are filled, so slot 0 stays null in a copy; no shown
        // loop reads slot 0.
        pieceLocations = new int[that.pieceLocations.length][];
        for (int p = 1; p <= numPlayers; p++)
            {
            pieceLocations[p] = that.pieceLocations[p].clone();
            }

        activeCells = that.activeCells == null ? null : that.activeCells.clone();
        
        cellGroups = that.cellGroups == null ? null : that.cellGroups.clone();
        groupCounts = that.groupCounts == null ? null : that.groupCounts.clone();
        nextId = that.nextId;

        lastPiece = that.lastPiece;
        turnType = that.turnType;
        swapUsed = that.swapUsed;
        winReason = that.winReason;
        clock = that.clock;
        phase = that.phase;
        offCount = that.offCount;
        offMax = that.offMax;
        // Immutables, the drawer and the controller are shared by reference with the original, not
        // copied.
        immutables = that.immutables;
        gameDrawer = that.gameDrawer;
        gameController = that.gameController;
        immutables = that.immutables;
        isZoom = that.isZoom;
        }

    // Basic configuration for a game.
    public void init(final Object resolver, final Object json) throws FactoryException
        {
        // initHashes stores its extra tables in immutables, so the object has to exist before that
        // method runs.
        this.immutables = new Immutables(json);

        super.init(resolver, json);

        // A fresh int array is all zeros, so every cell starts as sea.
        board = new int[topology.cellCount()];
        pieceLocations = new int[numPlayers + 1][0];

        // Configuration parameters
        tileCount = JSONUtilities.findInt(json, "numModules", 7);
        // Passing "numModules" of 0 leaves the board empty after the first module, since the count
        // reaches 0 only when the last placed module is counted.
        offMax = JSONUtilities.findInt(json, "startPieces", 3);
        // The grid's middle cell; the first module is centred here.
        int centre = topology.calcCellId(topology.dimensions()[0] / 2, topology.dimensions()[1] / 2);

        String boardType = JSONUtilities.findString(json, "boardType", "module");
        switch (boardType)
            {
            case "module":
                {
                // addTile uses up one of the tileCount modules (7 becomes 6 with the default) and
                // lays seven cells: the centre and its neighbours.
                addTile(centre);
                turnType = TurnType.ADD_MODULE;
                break;
                }
            case "hexhex4":
                {
                // The hexhex boards fill a hexagon of radius one less than the number in the name
                // (hexhex4 gives radius 3, 37 cells), skip module placement and go straight to
                // piece placement.
                fillTiles(3);
                compactBoard();
                turnType = TurnType.ADD_PIECE;
                tileCount = 0;
                // offCount's old entry is XORed out and its new entry XORed in, so the hash
                // matches the value held.
                hash ^= immutables.offCountHash[offCount];
                offCount = offMax;
                hash ^= immutables.offCountHash[offCount];
                break;
                }
            case "hexhex5":
                {
                fillTiles(4);
                compactBoard();
                turnType = TurnType.ADD_PIECE;
                tileCount = 0;
                hash ^= immutables.offCountHash[offCount];
                offCount = offMax;
                hash ^= immutables.offCountHash[offCount];
                break;
                }
            case "hexhex6":
                {
                fillTiles(5);
                compactBoard();
                turnType = TurnType.ADD_PIECE;
                tileCount = 0;
                hash ^= immutables.offCountHash[offCount];
                offCount = offMax;
                hash ^= immutables.offCountHash[offCount];
                break;
                }
            }


        // Phase and group ids restart here; getNextId increments before returning, so the first
        // group id is 1.
        phase = OPENING;
        swapUsed = false;
        nextId = 0;

        }

    // Fills a hexagon of tiles of the given radius around the centre of the grid
    private void fillTiles(final int radius)
        {
        // Offsets are taken around the grid centre, so the grid must be at least 2·radius+1 cells
        // wide and high.
        int cx = topology.dimensions()[0] / 2;
        int cy = topology.dimensions()[1] / 2;
        for (int dx = -radius; dx <= radius; dx++)
            {
            for (int dy = -radius; dy <= radius; dy++)
                {
                // Keeping only offsets with |dx+dy| ≤ radius trims the square of offsets to a
                // hexagon of 3r(r+1)+1 cells; for radius 1 that drops (1,1) and (−1,−1), leaving
                // 7.
                if (dx + dy >= -radius && dx + dy <= radius)
                    {
                    setCell(topology.calcCellId(dx + cx, dy + cy), TILE, 0, 0);
                    }

                }
            }

        }

    // Service an ever increasing id used for group splitting/merging.
    private int getNextId()
        {
        // Incrementing first keeps 0 free to mean "no group" in cellGroups.
        nextId++;
        // Ids rise by one per call, so a single doubling always makes room; groupCounts must
        // already exist, which compactBoard arranges.
        if (nextId >= groupCounts.length)
            {
            // Grow the count table to fit the new id.
            groupCounts = Arrays.copyOf(groupCounts, groupCounts.length * 2);
            }
        return nextId;
        }

    // Sets a cells terrain, owner and height as identified by the passed parameters.
    private void setCell(final int cell, final int territory, final int owner, final int height)
        {
        // XORing out the key for the old packed value and XORing in the key for the new one keeps
        // the hash equal to a fresh hash of the board.
        hash ^= hashes[board[cell]][cell];
        // Fields are not masked here, so territory and owner must each stay within 0-3 or they
        // spill into the next field.
        board[cell] = height << 4 | (owner << 2) | territory;
        hash ^= hashes[board[cell]][cell];
        }

    private int cellHeight(final int cell)
        {
        // Height is everything above bit 3, so heights are not capped by this accessor.
        return board[cell] >> 4;
        }

    private int cellOwner(final int cell)
        {
        // Masking with 0x03 isolates bits 2-3, giving 0 for an empty cell and 1 or 2 for a player.
        return (board[cell] >> 2) & 0x03;
        }

    private int cellTerritory(final int cell)
        {
        return board[cell] & 0x03;
        }

    // Adds a new Storisende tile.
    private void addTile(final int cell)
        {
        // tileCountHash holds MAX_TILES + 1 entries, so tileCount ranges over 0 to 20.
        hash ^= immutables.tileCountHash[tileCount];
        tileCount--;
        hash ^= immutables.tileCountHash[tileCount];
        setCell(cell, TILE, 0, 0);
        // A module is always a centre cell plus its full ring; canPlaceModule requires six
        // neighbours, so every placed module covers seven cells.
        for (int ncell : topology.neighbours()[cell])
            {
            setCell(ncell, TILE, 0, 0);
            }
        }

    // Generate the (list of) moves available from the current state.
    public List<ActionInstance> generateActions()
        {
        // The list is built once per state; a non-empty list is returned as it stands, so it must
        // be emptied whenever the state changes.
        if (!actions.isEmpty())
            {
            return actions;
            }

        switch (turnType)
            {
            case ADD_MODULE:
                {
                for (int cell = 0; cell < board.length; cell++)
                    {
                    if (canPlaceModule(cell))
                        {
                        actions.add(new Add(cell));
                        }
                    }
                break;
                }
            case ADD_PIECE:
                {
                for (int cell = 0; cell < board.length; cell++)
                    {
                    // mover ^ 0x3 maps player 1 to 2 and 2 to 1, so a piece may go on an empty
                    // tile or on the mover's own stack on a tile, but never on the opponent's.
                    if (cellTerritory(cell) == TILE && cellOwner(cell) != (mover ^ 0x3))
                        {
                        actions.add(new Add(cell));
                        }
                    }
                break;
                }
            case ADD_OR_SWAP:
                {
                for (int cell = 0; cell < board.length; cell++)
                    {
                    if (cellTerritory(cell) == TILE && cellOwner(cell) != (mover ^ 0x3))
                        {
                        actions.add(new Add(cell));
                        }
                    }
                // The swap is appended after every Add, so it is the last action of an ADD_OR_SWAP
                // turn.
                actions.add(new SwapSides(lastPiece));
                break;
                }
            case MOVE_OR_PASS:
                {
                // A stack of height h can move 1 to h cells along each ray, and the whole stack or
                // only its top part may move.
                for (int pid = 0; pid < pieceLocations[mover].length; pid++)
                    {
                    int cell = pieceLocations[mover][pid];
                    int startTerritory = cellTerritory(cell);

                    int h = cellHeight(cell);
                    for (int[] ray : topology.radials()[cell])
                        {
                        for (int step = 0; step < h && step < ray.length; step++)
                            {
                            int territory = cellTerritory(ray[step]);
                            int owner = cellOwner(ray[step]);
                            // SEA has no case, so no action is added for it, but stepping
                            // continues; a stack can therefore reach land beyond sea cells.
                            switch (territory)
                                {
                                case TERRITORY: // Drop onto territory
                                case TILE: // Hop onto tile
                                    actions.add(new MovePiece(cell, ray[step], pid, step + 1));
                                    break;
                                case WALL:
                                    if (startTerritory == WALL)  // Wall -> Wall
                                        {
                                        // Wall to Wall
                                        actions.add(new MovePiece(cell, ray[step], pid, step + 1));
                                        }
                                    break;
                                }
                            // A wall not owned by the mover blocks pieces not starting on a wall
                            if (territory == WALL && startTerritory != WALL && owner != mover)
                                {
                                break;
                                }
                            }
                        }
                    }
                // A voluntary pass is always offered here and always last, which
                // recommendedMoveOrder relies on; a forced pass can therefore only appear in the
                // placement turn types.
                actions.add(new VoluntaryPass());
                break;
                }
            }

        // Reached, for example, in ADD_MODULE when no sea cell has room for another module.
        if (actions.isEmpty())
            {
            actions.add(new ForcedPass());
            }
        return actions;
        }


    /**
     * A module may be placed only when its centre and all six neighbours are sea and the ring
     * around them touches existing land.
     */
    private boolean canPlaceModule(final int cell)
        {
        if (board[cell] != 0 )
            {
            return false;
            }
        int last = -1;
        int count = 0;
        // Fewer than six neighbours means the centre lies on the grid edge, where a full
        // seven-cell module cannot fit.
        if (topology.neighbours()[cell].length < 6)
            {
            return false;
            }
        for (int ncell : topology.neighbours()[cell])
            {
            if (board[ncell] != 0)
                {
                return false;
                }
            for (int nncell : topology.neighbours()[ncell])
                {
                // Land cells next to the ring are counted from each ring cell, skipping only a
                // repeat of the cell counted just before, so one outside cell seen from two ring
                // cells may be counted twice.
                if (nncell != last && board[nncell] != 0)
                    {
                    last = nncell;
                    count++;
                    }
                }
            }

        // Needing at least two hits means the new module must touch existing land; an isolated
        // module with no land nearby gets a count of 0.
        if (count > 1)
            {
            return true;
            }
        return false;
        }

    // Updates the game state to reflect the passed in move,
    public void applyAction(final ActionInstance ai)
        {

        // Update hash with fields used in comparing positions.
        hash ^= immutables.turnTypeHash[turnType.ordinal()];
        // Turn type, pass count, mover and clock are XORed out here and XORed back in with their
        // new values at the end, so every path must leave these fields consistent.
        hash ^= chashes[consecutivePasses];
        hash ^= phashes[mover];
        hash ^= immutables.clockHash[clock];

        /////////////////////////////
        // Zero clock if any progress is made.
        // Otherwise, increment the counter.
        clock++;
        //////////////////////////////////////

        if (ai.idx() == MovePiece.IDX)
            {
            int from = ai.fromCell(this);
            int to = ai.toCell(this);
            int pidx = ((MovePiece)ai).pidx;
            int distance = ((MovePiece)ai).distance;
            int fromHt = cellHeight(from);
            int fromTerritory = cellTerritory(from);

            // Moving the whole stack empties the source, except a height-2 stack on a TILE, which
            // is handled as breeding below.
            if (fromHt == distance && !(fromTerritory == TILE && fromHt == 2))
                {
                // All pieces are moving, so the "from" square is wiped out
                int newTerritory = evolveTerritory(from);
                // The source evolves into territory or wall and is left empty, so its location
                // entry moves with the stack through pidx.
                setCell(from, newTerritory, 0, 0);

                if (cellOwner(to) == 0)
                    {
                    // Simple move onto an empty territory
                    pieceLocations[mover][pidx] = to;
                    // The moved pieces form a new stack of height distance on the target.
                    setCell(to, cellTerritory(to), mover, distance);
                    }
                else if (cellOwner(to) == mover)
                    {
                    // Moving onto one of your own piles
                    pieceLocations[mover][pidx] = to;
                    // Both pidx and the mover's existing entry now hold "to"; removing one
                    // occurrence keeps a single entry for the merged stack.
                    removePieceLocation(mover, to);
                    setCell(to, cellTerritory(to), mover, cellHeight(to) + distance);
                    }
                else
                    {
                    // capture, moving onto an opposing piece.
                    // Old pile is gone, as are the oponents pieces.
                    removePieceLocation(cellOwner(to), to);
                    // The captured stack is replaced outright by a stack of height distance; the
                    // captured pieces are not added to it.
                    setCell(to, cellTerritory(to), mover, distance);

                    pieceLocations[mover][pidx] = to;
                    // AN INSTANCE WHERE WE RESET THE CLOCK
                    clock = 0;
                    }

                }
            else
                {
                // In this branch a full-height move with height 2 can only start on a TILE: both
                // pieces move, the tile evolves, and one new piece stays behind, so the mover
                // gains a piece.
                if (fromHt == distance && fromHt == 2)
                    {
                    // Special move to handle breeding space
                    int newTerritory = evolveTerritory(from);
                    setCell(from, newTerritory, mover, 1);
                    }
                else
                    {
                    // Example: a 3-stack moving 2 leaves height 1 behind, and the source keeps its
                    // location entry.
                    setCell(from, fromTerritory, mover, fromHt - distance);
                    }
                if (cellOwner(to) == 0)
                    {
                    setCell(to,cellTerritory(to), mover, distance);
                    // The target was empty, so it needs a new location entry; the source entry
                    // remains because the source still holds pieces.
                    addPieceLocation(mover, to);
                    }
                else if (cellOwner(to) == mover)
                    {
                    setCell(to, cellTerritory(to), mover, cellHeight(to) + distance);
                    }
                else
                    {
                    removePieceLocation(cellOwner(to), to);
                    setCell(to, cellTerritory(to), mover, distance);
                    addPieceLocation(mover, to);
                    // AN INSTANCE WHERE WE RESET THE CLOCK
                    clock = 0;
                    }
                }
            // Recorded for every move, although only a placement's lastPiece reaches SwapSides.
            lastPiece = to;
            advancePlayer();
            consecutivePasses = 0;
            }
        else if (ai.idx() == Add.IDX)
            {
            int to = ai.toCell(this);
            // advancePlayer is not called on this path, so the same mover places every module.
            if (turnType == TurnType.ADD_MODULE)
                {
                addTile(to);
                // Once the last module is placed, the land is compacted and piece placement starts
                // with a full offCount.
                if (tileCount == 0)
                    {
                    compactBoard();
                    turnType = TurnType.ADD_PIECE;
                    hash ^= immutables.offCountHash[offCount];
                    offCount = offMax;
                    hash ^= immutables.offCountHash[offCount];
                    }
                }
            else
                {
                int height = cellHeight(to);
                // A height-0 target is an empty tile and needs a new location entry; adding onto
                // an own stack only raises its height.
                if (height == 0)
                    {
                    addPieceLocation(mover, to);
                    }
                setCell(to, cellTerritory(to), mover, height + 1);
                lastPiece = to;

                hash ^= immutables.offCountHash[offCount];
                offCount--;
                hash ^= immutables.offCountHash[offCount];
                if (offCount == 0)
                    {
                    // Example: player 1 places all offMax pieces, so player 2 gets ADD_OR_SWAP
                    // with offCount refilled; if player 2 adds, MOVE_OR_PASS begins after the last
                    // of them with player 1 moving; if player 2 swaps, player 1 places offMax
                    // pieces and then player 2 moves first.
                    if (mover != 2 && !swapUsed)
                        {
                        turnType = TurnType.ADD_OR_SWAP;
                        hash ^= immutables.offCountHash[offCount];
                        offCount = offMax;
                        hash ^= immutables.offCountHash[offCount];
                        advancePlayer();
                        }
                    else
                        {
                        turnType = TurnType.MOVE_OR_PASS;
                        advancePlayer();
                        }
                    }
                else
                    {
                    // Still pieces to place, so the same mover stays on plain ADD_PIECE; this also
                    // turns an ADD_OR_SWAP turn into ADD_PIECE after its first add.
                    turnType = TurnType.ADD_PIECE;
                    }
                }
            consecutivePasses = 0;
            // Any action which adds a piece resets the clock
            clock = 0;
            }
        else if (ai.idx() == SwapSides.IDX)
            {
            swapUsed = true;
            // Mark the swap in the hash
            hash ^= phashes[0];
            // The mover takes over the opponent's stack list, and each of those cells is then
            // rewritten with the mover as owner so the board and hash agree.
            pieceLocations[mover] = pieceLocations[mover ^ 0x3];
            pieceLocations[mover ^ 0x3] = new int[0];
            for (int cell : pieceLocations[mover])
                {
                setCell(cell, cellTerritory(cell), mover, cellHeight(cell));
                }
            // offCount is still offMax from the ADD_OR_SWAP setup, so the other player now places
            // a full set of pieces.
            turnType = TurnType.ADD_PIECE;
            advancePlayer();
            consecutivePasses = 0;
            clock = 0;
            }
        else if (ai.isPass())
            {
            // The second pass in a row scores the board and sets the winner on this live state,
            // which also writes new group ids.
            if (++consecutivePasses >= 2)
                {
                calcWinner();
                }

            advancePlayer();
            }

        // Restore hash values
        hash ^= phashes[mover];
        hash ^= chashes[consecutivePasses];
        hash ^= immutables.turnTypeHash[turnType.ordinal()];
        hash ^= immutables.clockHash[clock];
        }

    /**
     * Runs once, when placement of land ends, to list the land cells and build a board skin that
     * matches them.
     */
    private void compactBoard()
        {
        // Record the cells in play and their extent
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        // Collect the active cells and count max-min of dimensions
        activeCells = new int[board.length];
        int activeCellCt = 0;

        for (int cell = 0; cell < board.length; cell++)
            {
            if (board[cell] != 0)
                {
                int[] coords = topology.getCell(cell).gridPos;
                maxX = Math.max(maxX, coords[0]);
                minX = Math.min(minX, coords[0]);
                maxY = Math.max(maxY, coords[1]);
                minY = Math.min(minY, coords[1]);
                activeCells[activeCellCt++] = cell;
                }
            }

        // activeCells ends up holding exactly the land cells, in cell-id order; mergeTiles floods
        // only from these.
        activeCells = Arrays.copyOf(activeCells, activeCellCt);
        // Set up the new skin
        try
            {
            Map<String, Object> params = new HashMap<>();
            // A failure while building the skin is printed and ignored, and the game state is set
            // up regardless.
            skin = new StorisendeBoard(board);
            skin.init(this, params);
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }


        // Starts with room for 100 group ids; getNextId grows it as needed.
        groupCounts = new int[10 * 10];
        cellGroups = new int[board.length];
        isZoom = true;
        }

    // Returns the score for the current board state
    private int[] calcScores()
        {
        // Before the move phase every score is 0.
        if (turnType != TurnType.MOVE_OR_PASS)
            {
            return new int[numPlayers + 1];
            }
        // Called on this object, mergeTiles overwrites cellGroups and uses up fresh ids, which is
        // why display and heuristic code score a copy.
        mergeTiles();
        int[] claims = new int[nextId + 1];
        for (int who = 1; who <= 2; who++)
            {
            for (int cell : pieceLocations[who])
                {
                // claims is a bit mask per group: 1 for player 1, 2 for player 2, 3 when both have
                // stacks there.
                claims[cellGroups[cell]] |= who;
                }
            }

        // Groups claimed by both players are counted under index 3
        int[] scores = new int[4];
        for (int g = 0; g < claims.length; g++)
            {
            // Example: a 5-cell group holding only player 1 stacks adds 5 to scores[1]; a group
            // with stacks of both players goes to scores[3] and counts for neither player.
            scores[claims[g]] += groupCounts[g];
            }
        return scores;
        }

    // Splits tiles into connected groups.
    private void mergeTiles()
        {
        // Before compaction there are no active cells or group tables to fill.
        if (activeCells == null)
            {
            return;
            }

        // A pushed cell is always land and is pushed at most once per flood, so activeCells.length
        // slots are always enough.
        int [] stack = new int[activeCells.length];
        for (int cell : activeCells)
            {
            // Each TILE starts a new flood under a fresh id, even if an earlier flood already
            // reached it, so the last flood through a region labels it.
            if (cellTerritory(cell) == TILE)
                {
                int gid = getNextId();

                int top = 0;
                stack[top++] = cell;
                cellGroups[cell] = gid;
                groupCounts[gid]++;
                for (int ptr = 0; ptr < top; ptr++)
                    {
                    int test = stack[ptr];
                    for (int ncell : topology.neighbours()[test])
                        {
                        // The flood spreads through tiles and territory; walls and sea stop it, so
                        // walls split the land into separate groups.
                        if (cellGroups[ncell] != gid && cellTerritory(ncell) != WALL &&
                                cellTerritory(ncell) != SEA)
                            {
                            if (cellGroups[ncell] != 0)
                                {
                                // A cell taken over from an older group is subtracted from that
                                // group's count before being counted under the new id.
                                groupCounts[cellGroups[ncell]]--;
                                }

                            stack[top++] = ncell;
                            cellGroups[ncell] = gid;
                            groupCounts[gid]++;
                            }
                        }
                    }
                }
            }
        }

    // Sets the winner, once we know no further moves are possible
    private void calcWinner()
        {
        // Only scores 1 and 2 are compared; land held by both players or by neither does not
        // affect the result.
        int []scores = calcScores();
        if (scores[1] > scores[2])
            {
            winner = 1;
            }
        else if (scores[2] > scores[1])
            {
            winner = 2;
            }
        else
            {
            // Equal scores are recorded as -1.
            winner = -1;
            }
        }

    /**
     * Decides what a vacated cell becomes: a TILE turns into territory or wall based on the groups
     * beside it, and territory and walls keep their type.
     */
    private int evolveTerritory(final int cell)
        {
        int old = cellTerritory(cell);
        switch (old)
            {
            case TILE:
                {
                int count = 0;
                int last = 0;
                // Turning a tile into something else counts as progress, so the clock restarts.
                clock = 0;

                // count increases each time a neighbour's non-zero group differs from the last one
                // seen, so groups that alternate around the ring are counted again.
                for (int ncell : topology.neighbours()[cell])
                    {
                    int newGroup = cellGroups[ncell];
                    if (newGroup > 0 && newGroup != last)
                        {
                        count++;
                        last = newGroup;
                        }
                    }
                // With no neighbouring group the cell founds a new one of size 1; with one it
                // joins that group and raises its count.
                if (count == 0)
                    {
                    // Initialise new territory
                    int next = getNextId();
                    cellGroups[cell] = next;
                    groupCounts[next] = 1;
                    return TERRITORY;
                    }
                if (count == 1)
                    {
                    cellGroups[cell] = last;
                    groupCounts[last]++;
                    return TERRITORY;
                    }
                // Two or more neighbouring groups make the cell a wall, keeping those groups
                // apart.
                return WALL;
                }
            case TERRITORY:
                {
                return TERRITORY;
                }
            case WALL:
                {
                return WALL;
                }
            default:
                {
                // Piece moved from the sea
                throw new UnsupportedOperationException("Piece moved from the sea (" + cell + ")\n" + stateDebug());
                }
            }
        }

    /**
     * Drops the first entry equal to cell from the owner's list; the cell must be present, or the
     * search runs past the end of the array.
     */
    private void removePieceLocation(final int owner, final int cell)
        {
        int idx;
        for (idx = 0; pieceLocations[owner][idx] != cell; idx++)
            {
            // Spin!
            }
        // The last entry fills the gap before the array shrinks, so entry order is not preserved
        // and piece indices can change after a removal.
        pieceLocations[owner][idx] = pieceLocations[owner][pieceLocations[owner].length - 1];
        pieceLocations[owner] = Arrays.copyOf(pieceLocations[owner], pieceLocations[owner].length - 1);
        }

    private void addPieceLocation(final int owner, final int cell)
        {
        // Appends by copying into an array one longer; duplicate cells are not checked here.
        pieceLocations[owner] = Arrays.copyOf(pieceLocations[owner], pieceLocations[owner].length + 1);
        pieceLocations[owner][pieceLocations[owner].length - 1] = cell;
        }

    // Get the (list of) skins which can be used to draw the game state
    public List<Skin> skins()
        {
        // Adds the piece and terrain skins to the base skin list.
        List<Skin> skins = super.skins();
        skins.add(new ManSkin());
        skins.add(new TerrainSkin());
        return skins;
        }

    /**
     * Reports the result once there is a winner, otherwise whose turn it is and what they must do.
     */
    public String stateDescription()
        {
        if (winner != 0)
            {
            return super.stateDescription() + ((winReason != null) ? "\n" + winReason : "");
            }
        StringBuilder sb = new StringBuilder();
        sb.append(getOwnerName());

        switch (turnType)
            {
            case ADD_MODULE:
                {
                sb.append(" to place a module");
                break;
                }
            case ADD_PIECE:
                {
                sb.append(" to add a piece");
                break;
                }
            case ADD_OR_SWAP:
                {
                sb.append(" to add a piece or swap");
                break;
                }
            case MOVE_OR_PASS:
                {
                // Scores come from a copy, so building this text does not change the group tables.
                int[] scores = calcScoresWithoutSideEffects();
                sb.append(" to move");
                sb.append("\n").append(getPlayerName(1)).append(":").append(scores[1]).append(", ")
                        .append(getPlayerName(2)).append(":").append(scores[2]);
                break;
                }
            }

        // Shown only when debugging and after more than 10 plies without progress.
        if (isDebug() && clock > 10)
                {
                sb.append("\nMoves without any action: ").append(clock);
                }

        return sb.toString();
        }

    /**
     * Scores a copy so that this game's cellGroups, groupCounts and nextId stay as they are.
     */
    private int[] calcScoresWithoutSideEffects()
        {
        Storisende copy = new Storisende(this);
        return copy.calcScores();
        }

    // List of items which need to be drawn for the current state.  We put actual sprite drawing off
    // to the renderer so we can use a similar class for testing the game state.
    public List<DrawableItem> drawables(final Object resolver)
        {
        List<DrawableItem> results = super.drawables(resolver);
        Drawer drawer = (Drawer)resolver;
        // The copy is scored only so that the red debug labels can show the flood-fill group
        // sizes.
        Storisende copy = new Storisende(this);
        copy.calcScores();
        // Cells are drawn from the highest id down.
        for (int cell = board.length - 1; cell >= 0; cell--)
            {
            if (board[cell] != 0)
                {
                int terrain = cellTerritory(cell);
                int owner = cellOwner(cell);
                int height = cellHeight(cell);
                results.add(new DrawableItem(cell, TerrainSkin.key(terrain)));
                if (owner != 0)
                    {
                    // Stacks taller than 7 are drawn as a 7-stack with the true height written in
                    // gold.
                    results.add(new DrawableItem(cell, ManSkin.key(owner, Math.min(7, height))));
                    if (height > 7)
                        {
                        drawText(results, drawer, Integer.toString(height), cell, Colours.GOLD.getColour() );
                        }
                    }
                if (isDebug() && cellGroups != null)
                    {
                    drawText(results, drawer, "" + cellGroups[cell] + ":" + groupCounts[cellGroups[cell]], cell, Colours.GOLD.getColour());
                    }
                if (isDebug() && copy.cellGroups != null && copy.cellGroups[cell] > 0)
                    {
                    drawText(results, drawer, "" + copy.groupCounts[copy.cellGroups[cell]], cell, Colours.RED.getColour());
                    }
                }
            }
        // While modules are being placed, every legal module centre is marked with "*".
        if (turnType == TurnType.ADD_MODULE)
            {
            for (ActionInstance ai : generateActions())
                {
                int to = ai.toCell(this);
                drawText(results, drawer, "*", to, Colours.BLACK.getColour());
                }
            }
        return results;
        }

    /**
     * Counts occupied cells per owner, so a stack of any height counts once.
     */
    public int[] getOwnedPieceCounts()
        {
        int[] count = new int[numPlayers + 1];
        for (int cell = board.length - 1; cell >= 0; cell--)
            {
            if (board[cell] != 0 )
                {
                int owner = cellOwner(cell);
                if (owner != 0)
                    {
                    count[owner]++;
                    }
                }
            }
        return count;
        }

    // Sets up the hashes
    public void initHashes(final int pieceDim, final int boardDim, final int playerDim)
        {
        // A generator tied to this class is used, so the tables are reproducible between games.
        Random r = HashGenerator.classRng(getClass());
        // 1024 rows cover every packed cell value with height up to 63.
        hashes = HashGenerator.hashArray2D(r, 1024, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        // chashes is indexed by consecutivePasses, which reaches at most 2 before the game ends.
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);

        immutables.tileCountHash = HashGenerator.hashArray1D(r, MAX_TILES + 1);
        immutables.turnTypeHash = HashGenerator.hashArray1D(r, TurnType.values().length + 1);
        immutables.repHash = HashGenerator.hashArray1D(r, MAX_REPETITIONS + 1);
        // clockHash holds one key per clock value from 0 to 1023.
        immutables.clockHash = HashGenerator.hashArray1D(r, 1024);
        // offCountHash holds entries for offCount values from 0 to MAX_TILES - 1.
        immutables.offCountHash = HashGenerator.hashArray1D(r, MAX_TILES);
        immutables.repHash[0] = 0L;  // No repetitions contributes nothing to the hash
        }

    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
        {
        // Each call replaces the stored drawer.
        gameDrawer = new StorisendeDrawer(this, width, height, flags);
        return gameDrawer;
        }

    public Controller getController(int width, int height)
        {
        gameController = new StorisendeController(this, width, height);

        return gameController;
        }

    // Heuristics used for move ordering.
    public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits)
        {
        // The clock resets on every placement and swap, so this only applies to long runs of moves
        // and passes; there the last action is the voluntary pass, steering the search towards two
        // passes that end the game.
        if (clock >= MAX_CLOCK)
            {
            // Only offer the last action once no progress has been made for too long
            return new int[]{numActions() - 1};
            }
        // Otherwise the actions are tried in a fresh random order on each call.
        return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
        }

    // Get the heuristic score for the game state.
    public int[] calcHeuristics()
        {
        // Scores each player from weighted features: stacks, estimated group points, stack
        // heights, wall and breeder positions, territory groups reached and cells each stack can
        // reach.
        int[] scores = new int[numPlayers + 1];
        boolean[][] boardCoverage = new boolean[numPlayers + 1][board.length];
        boolean[][] groupCoverage = new boolean[numPlayers + 1][nextId + 1];
        // calcPhase can advance this game's phase, so evaluating a position changes the phase used
        // here and in later copies.
        calcPhase();
        int[] points = null;
        if (phase != ENDGAME)
            {
            // Get a really quick (and lazy!) result
            int[] claims = new int[nextId + 1];
            points = new int[numPlayers + 1];
            for (int who = 1; who <= 2; who++)
                {
                for (int cell : pieceLocations[who])
                    {
                    if (who == 1)
                        {
                        claims[cellGroups[cell]]++;
                        }
                    else
                        {
                        claims[cellGroups[cell]]--;
                        }
                    }
                }

            // Example: a 6-cell group with two player 1 stacks and one player 2 stack has claim 1,
            // so player 1 gets 6; a claim of 0 gives it to nobody.
            for (int g = 0; g < claims.length; g++)
                {
                if (claims[g] > 0)
                    {
                    points[1] += groupCounts[g];
                    }
                else if (claims[g] < 0)
                    {
                    points[2] += groupCounts[g];
                    }
                }
            }
        else
            {
            // In the endgame the exact scores from a copy are used instead.
            points = calcScoresWithoutSideEffects();
            }
        for (int who = 1; who <= numPlayers; who++)
            {
            scores[who] += pieceLocations[who].length * immutables.pieceWt[phase];
            scores[who] += points[who] * immutables.pointsWt[phase];
            boolean foundDouble = false;
            for (int cell : pieceLocations[who])
                {
                int height = cellHeight(cell);
                int type = cellTerritory(cell);
                if (height == 2)
                    {
                    foundDouble = true;
                    }

                // Stack height, walls and height-2 stacks on tiles add per-stack bonuses.
                scores[who] += height * immutables.heightWt[phase];
                if (type == WALL)
                    {
                    scores[who] += immutables.onWallWt[phase];
                    }
                if (type == TILE && height == 2)
                    {
                    scores[who] += immutables.breederWt[phase];
                    }

                // Each territory group counts once per player, however many of that player's
                // stacks sit in it.
                if (type == TERRITORY && ! groupCoverage[who][cellGroups[cell]])
                    {
                    scores[who] += immutables.groupWt[phase];
                    groupCoverage[who][cellGroups[cell]] = true;
                    }

                // Reach follows the same ray and blocking rules as the move generator; each
                // reachable cell earns coverageWt once per player.
                for (int[] ray : topology.radials()[cell])
                    {
                    for (int step = 0; step < height && step < ray.length; step++)
                        {
                        int under = cellTerritory(ray[step]);
                        int owner = cellOwner(ray[step]);
                        int rcell = ray[step];
                        if (under == TERRITORY || under == TILE ||
                                (under == WALL && type == WALL))
                            {
                            if (!boardCoverage[who][rcell])
                                {
                                boardCoverage[who][rcell] = true;
                                scores[who] += immutables.coverageWt[phase];
                                }
                            // A reached cell held by the mover adds defenseWt, and one held by the
                            // mover's opponent adds its height times attackWt.
                            if (cellOwner(rcell) == mover)
                                {
                                scores[who] += immutables.defenseWt[phase];
                                }
                            else if (cellOwner(rcell) == (mover ^ 0x3))
                                {
                                scores[who] += cellHeight(rcell) * immutables.attackWt[phase];
                                }
                            }
                        if (under == WALL && type != WALL && owner != mover)
                            {
                            break;
                            }
                        }
                    }
                }
            // The penalty shrinks as histCount grows: 100000 when it is 0, and 20000 when it is 4,
            // with integer division.
            if (!foundDouble)
                {
                // Inject an adjustment so double stacks are valued
                scores[who] -= ( 100000 / (histCount + 1));
                }
            }

        return scores;
        }

    /**
     * OPENING becomes MIDGAME once stacks are moving and player 1 has more than two stacks while
     * player 2 has at least two.
     */
    private void calcPhase()
        {
        switch (phase)
            {
            case OPENING:
                {
                if (turnType == TurnType.MOVE_OR_PASS && pieceLocations[1].length > 2 && pieceLocations[2].length >= 2)
                    {
                    phase = MIDGAME;
                    }
                break;
                }
            case MIDGAME:
                {
                // MIDGAME lasts one call only; the next call moves it to ENDGAME, which then never
                // changes.
                phase = ENDGAME;
                break;
                }

            }
        }


    public void nullMove()
        {
        // Uses the base class's standard null move.
        defaultNullMove();
        }

    // This game is always considered stable.
    public boolean isStable()
        {
        return true;
        }

    // This is a game in which heuristics can be used.
    public boolean isHeuristic()
        {
        return true;
        }

    /**
     * Turn types in the order the game passes through them; each ordinal indexes turnTypeHash.
     */
    enum TurnType
        {
        ADD_MODULE,
        ADD_PIECE,
        ADD_OR_SWAP,
        MOVE_OR_PASS,
        }
    }
