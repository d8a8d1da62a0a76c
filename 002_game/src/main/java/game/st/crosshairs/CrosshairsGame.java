/*
 * Runs a turn-based plane-combat game on a cell topology for several players. Planes enter from
 * each player's home edge, fly forward while changing height and heading, and are destroyed when
 * they stand in enough enemy lines of fire. State is the board of plane indices, the cloud mask,
 * the Plane array and per-turn counters, and every mutator XORs its parts of the running hash out
 * and back in. generateActions offers moves for the current phase (cloud placement, a continuing
 * dive, or normal moves), and applyAction runs the chosen action, resolves shots until none lands,
 * checks for a winner and passes the turn.
 */
package game.st.crosshairs;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Region;

import game.GraphicResolutionGameController;
import game.HeuristicGame;
import game.st.crosshairs.actions.Add;
import game.st.crosshairs.actions.Climb;
import game.st.crosshairs.actions.Cloud;
import game.st.crosshairs.actions.Crash;
import game.st.crosshairs.actions.LevelFlight;
import game.st.crosshairs.actions.PlaneAction;
import game.st.crosshairs.actions.PowerDive;
import game.st.crosshairs.actions.Swoop;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class CrosshairsGame extends HeuristicGame
{
    /**
     * Height cap used by movePlane; it is also the last pass of automatic cloud placement, whose
     * rules loosen with each pass.
     */
    private static final int MAX_HEIGHT = 6;
    static final int MAX_PLAYERS = 6;
    /**
     * Every plane move is offered once per heading change listed here, so each destination yields
     * three actions.
     */
    private static final Rotations[] ROTATIONS = { Rotations.AHEAD, Rotations.LEFT_1, Rotations.RIGHT_1 };
    /**
     * Indexed as [numPlayers][mover]; rows for zero and one player and the first entry of each row
     * are empty because lookups use numPlayers and a 1-based mover.
     */
    private static final String[][] HOME_SPACES_NAMES =
    {
        {}, {},
        { "", "SE-SW-side", "NW-NE-side" },
        { "", "SE-SW-side", "W-NW-side", "NE-E-side" },
        { "", "SE-SW-side", "SW-W-side", "NW-NE-side", "NE-E-side" },
        { "", "SE-SW-side", "SW-W-side", "NW-NE-side", "NE-E-side", "E-SE-side" },
        { "", "SE-SW-side", "SW-W-side", "W-NW-side", "NW-NE-side", "NE-E-side", "E-SE-side" }
    };

    private static final String[] PLAYER_NAMES = { "", "Green", "Red", "Yellow", "Blue", "Grey", "Camo" };

    int piecesPerPlayer;
    /**
     * Zero marks an empty cell; otherwise the value is the index of the plane there plus one.
     */
    int[] board;
    boolean[] isCloud;
    /**
     * Index of the plane whose dive must continue before the turn moves on, or -1; applyAction
     * resets it before every action.
     */
    int divingPlane;
    public Plane[] pieces;
    /**
     * Bit i is set once plane i has acted this turn, so indices must stay below 64;
     * clearPlanesMoved empties it at the end of a turn.
     */
    private long planesMoved;
    /**
     * Moves allowed per turn; it rises by one after every turn until it reaches piecesPerPlayer.
     */
    private int moveCount;
    private int movesRemaining;
    /**
     * Planes per owner, including planes not yet on the board; index 0 is unused.
     */
    private int[] planeCounts;
    /**
     * Nonzero only when players place clouds themselves, and while it is nonzero every action is a
     * cloud placement.
     */
    private int remainingClouds;

    private CrosshairsHeuristics heuristics;
    private boolean isKillTurn;

    /**
     * Random tables read by the hash updates; each counter uses its current value as the index.
     */
    private long[] cloudHashes, dvHashes;
    private long[][][][] planeHashes;
    private long[][] planeCtHashes;
    private long[] mvCtHashes, mvRemHashes, planesMovedHashes;

    public CrosshairsGame()
    {
    }

    @Override
    public CrosshairsGame deepCopy()
    {
        return new CrosshairsGame(this);
    }

    /**
     * Board, clouds, counts and every Plane get their own copies because moves change them;
     * heuristics and the hash tables are shared, and the shown code only reads the tables after
     * initHashes.
     */
    public CrosshairsGame(CrosshairsGame that)
    {
        super(that);

        this.board = Arrays.copyOf(that.board, that.board.length);
        this.isCloud = Arrays.copyOf(that.isCloud, that.isCloud.length);
        this.planeCounts = Arrays.copyOf(that.planeCounts, that.planeCounts.length);

        this.piecesPerPlayer = that.piecesPerPlayer;
        this.isKillTurn = that.isKillTurn;
        this.pieces = new Plane[that.pieces.length];
        for(int i = 0; i < that.pieces.length; ++i)
        {
            if (that.pieces[i] != null)
                this.pieces[i] = that.pieces[i].copy();
        }
        this.planesMoved = that.planesMoved;
        this.moveCount = that.moveCount;
        this.movesRemaining = that.movesRemaining;
        this.divingPlane = that.divingPlane;
        this.remainingClouds = that.remainingClouds;

        this.heuristics = that.heuristics;
        this.cloudHashes = that.cloudHashes;
        this.dvHashes = that.dvHashes;
        this.planeHashes = that.planeHashes;
        this.planeCtHashes = that.planeCtHashes;
        this.mvCtHashes = that.mvCtHashes;
        this.mvRemHashes = that.mvRemHashes;
        this.planesMovedHashes = that.planesMovedHashes;
    }

    @Override
    public void init(Object con, Object p) throws FactoryException
    {
        // Read before super.init, because initHashes sizes several tables from piecesPerPlayer.
        this.piecesPerPlayer = JSONUtilities.findInt(p, "pieceCount", 6);
        this.moveCount = 1;
        this.movesRemaining = 1;
        this.divingPlane = -1;
        this.isKillTurn = false;
        super.init(con, p);
        final int numCells = topology.cellCount();
        board = new int[numCells];
        pieces = new Plane[piecesPerPlayer*numPlayers];
        for(int i = 0; i < pieces.length; ++i)
        {
            // Planes are grouped by owner: with 6 per player, indices 0 to 5 belong to player 1
            // and 6 to 11 to player 2.
            pieces[i] = new Plane(i/piecesPerPlayer + 1);
        }
        isCloud = new boolean[numCells];
        final boolean placeClouds = JSONUtilities.findBoolean(p, "placeClouds", false);
        // When placeClouds is false, clouds are placed here from the seed and no cloud phase is
        // played; otherwise the players place remainingClouds clouds one action at a time.
        if (!placeClouds)
        {
            final int[] scramble = FastMaths.randomPermutation(new Random(seed), numCells);
            int toPlace = JSONUtilities.findInt(p, "numClouds", 16);
            // Each pass relaxes isGoodCloudPosition, so later passes fill the clouds the stricter
            // ones could not place.
            for(int pass = 0; pass <= MAX_HEIGHT && toPlace > 0; ++pass)
            {
                for(int cell : scramble)
                {
                    if(isGoodCloudPosition(cell, pass))
                    {
                        isCloud[cell] = true;
                        --toPlace;
                        if (toPlace <= 0) break;
                    }
                }
            }
        }
        else
        {
            remainingClouds = JSONUtilities.findInt(p, "numClouds", 16);
        }
        planeCounts = new int[numPlayers+1];
        for(int i = 1; i <= numPlayers; ++i)
            planeCounts[i] = piecesPerPlayer;
        heuristics = new CrosshairsHeuristics(p);
    }

    /**
     * Accepts a live, cloud-free cell only if few lines through it already meet a cloud. On pass 0
     * no direction may see a cloud, and on pass 2 up to two may. Up to pass 3 a cloud next to the
     * cell also rules it out.
     */
    private final boolean isGoodCloudPosition(int cell, int pass)
    {
        if (cell < 0) return false;
        if (topology.deadCells()[cell]) return false;
        if (isCloud[cell]) return false;
        if (pass <= 3)
        {
            for(int neighbour : topology.neighbours()[cell])
            {
                if (isCloud[neighbour]) return false;
            }
        }

        // Walks each direction to the board edge and counts directions that meet a cloud,
        // returning false once the count passes the allowed number.
        int blocks = 0;
        for(int d = 0; d < topology.numDirections(); ++d)
        {
            int pos = topology.adjacencies()[cell][d];
            boolean rowBlocked = false;
            while (pos >= 0)
            {
                if (isCloud[pos])
                {
                    rowBlocked = true;
                    break;
                }
                pos = topology.adjacencies()[pos][d];
            }
            if (rowBlocked) ++blocks;
            if (blocks > pass) return false;
        }

        return true;
    }

    @Override
    public final Map<String, Object> mglDefaults()
    {
        Map<String, Object> values = super.mglDefaults();
        values.put("size", 6);
        return values;
    }

    /**
     * Returns the cached list when it is not empty, so callers that change state must clear
     * actions first, as nullMove does.
     */
    @Override
    public final List<ActionInstance> generateActions()
    {
        if (actions.size() > 0)
            return actions;
        if (remainingClouds > 0)
        {
            for(int cell : topology.liveCells())
            {
                if (!isCloud[cell])
                    actions.add(new Cloud(cell));
            }
            return actions;
        }
        else
        if (divingPlane >= 0)
        {
            final Plane active = pieces[divingPlane];
            int nextCell = -1;
            if (active.height > 0)
            {
                nextCell = topology.adjacencies()[active.location][active.direction];
                if (nextCell >= 0 && board[nextCell] == 0)
                {
                    for(Rotations r : ROTATIONS)
                        actions.add(new Swoop(divingPlane, nextCell, r));
                }
            }
            if (pieces[divingPlane].height > 1)
            {
                for(Rotations r : ROTATIONS)
                    actions.add(new PowerDive(divingPlane, active.location, r));
            }
            actions.add(new VoluntaryPass());
        }
        else
        {
            final boolean[] isDead = topology.deadCells();
            boolean isOffboard = false;
            // Normal turn: each of the mover's planes that has not yet acted adds its moves, and
            // planes not yet on the board add placement moves together.
            for(int pid = 0; pid < piecesPerPlayer; ++pid)
            {
                int planeIndex = pid + (mover-1)*piecesPerPlayer;
                if ((((1L << planeIndex) & planesMoved) != 0))
                    continue;
                boolean thisPlaneHasActions = false;
                final Plane active = pieces[planeIndex];
                // A destroyed plane is marked as moved here, hash included, so this method changes
                // state as well as listing moves.
                if (active == null)
                {
                    planesMoved |= (1L << planeIndex);
                    hash ^= planesMovedHashes[planeIndex];
                    continue;
                }
                if (active.location < 0)
                {
                    isOffboard = true;
                    continue;
                }

                // A power dive keeps the plane on its cell, so it is open even when the way ahead
                // is blocked.
                if (active.height >= 2)
                {
                    for(Rotations r : ROTATIONS)
                        actions.add(new PowerDive(planeIndex, active.location, r));
                    thisPlaneHasActions = true;
                }
                final int nextCell =  topology.adjacencies()[active.location][active.direction];
                // Climb needs one free, live cell ahead, and swoop also needs height; level flight
                // needs the next cell too.
                if (nextCell >= 0 && board[nextCell] == 0 && !isDead[nextCell])
                {
                    thisPlaneHasActions = true;
                    if (active.height >= 1)
                    {
                        for(Rotations r : ROTATIONS)
                            actions.add(new Swoop(planeIndex, nextCell, r));
                    }
                    for(Rotations r : ROTATIONS)
                        actions.add(new Climb(planeIndex, nextCell, r));
                    int finalCell = topology.adjacencies()[nextCell][active.direction];
                    if (finalCell >= 0 && board[finalCell] == 0 && !isDead[finalCell])
                    {
                        for(Rotations r : ROTATIONS)
                            actions.add(new LevelFlight(planeIndex, finalCell, r));
                    }
                }
                else
                    if (!thisPlaneHasActions)
                        actions.add(new Crash(planeIndex));

            }
            if (isOffboard)
            {
                // One Add per empty home cell and valid heading; doAdd takes the mover's first
                // unused plane.
                Region r = topology.findRegion(HOME_SPACES_NAMES[numPlayers][mover]);
                for(int cell : r.cellIds)
                {
                    if (board[cell] == 0)
                    {
                        for(int d : topology.validDirections()[cell])
                            actions.add(new Add(d, cell));
                    }
                }
            }
            // If no plane can act, a ForcedPass ends the turn.
            if (actions.size() == 0)
            {
                actions.add(new ForcedPass());
            }
        }
        return actions;
    }

    /**
     * Each of the mover's planes outside cloud fires along its heading at the first plane it
     * meets; clouds stop the shot. It kills at most one plane and returns true, so applyAction
     * calls it again until it returns false.
     */
    private boolean processAttacks()
    {
        // Per-target hit counts for this call only; only the two-player rule uses them.
        final int[] planeCaptures = new int[piecesPerPlayer*7];
        for(int newPid = 0; newPid < piecesPerPlayer; ++newPid)
        {
            int planeIndex = newPid + (mover-1)*piecesPerPlayer;
            final Plane active = pieces[planeIndex];
            if (active != null && active.location >= 0 && !isCloud[active.location])
            {
                final int[] ray = topology.radials()[active.location][active.direction];
                for(int cell : ray)
                {
                    if (isCloud[cell])
                        break;
                    else
                    if (board[cell] != 0)
                    {
                        int target = board[cell] - 1;
                        // With two players a target needs two of the mover's planes aiming at it
                        // as their first hit. With more players isDead needs two enemy planes
                        // lined up on it.
                        if (pieces[target].owner != mover && ((numPlayers == 2 && ++planeCaptures[target] >= 2) || (numPlayers != 2 && isDead(target))))
                        {
                            killPlane(target);
                            return true;
                        }
                        // The first plane in the line blocks the shot, whether it is friendly or
                        // not.
                        break;

                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks from the target along every direction and counts the first plane seen in each, if it
     * belongs to another owner and faces back at the target. Clouds break the line, and a second
     * such plane makes the target dead.
     */
    private final boolean isDead(int target)
    {
        final Plane active = pieces[target];
        int attackedCount = 0;
        for(int dirn = 0; dirn < topology.numDirections(); ++dirn)
        {
            final int[] ray = topology.radials()[active.location][dirn];
            for(int cell : ray)
            {
                if (isCloud[cell])
                    break;
                if (board[cell] != 0)
                {
                    int test = board[cell] - 1;
                    if (pieces[test].owner != active.owner && pieces[test].direction == topology.opp(dirn))
                    {
                        ++attackedCount;
                        if (attackedCount > 1)
                            return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Removes the plane from the board, pieces and hash, and marks this as a kill turn for
     * checkWin.
     */
    private final void killPlane(int pid)
    {
        final Plane p = pieces[pid];
        hash ^= p.planeHash(planeHashes);
        hash ^= planeCtHashes[p.owner][planeCounts[p.owner]];
        // Pre-decrement, so newCount holds the count after this kill (2 gives newCount 1 and a
        // stored 1). The branch below therefore runs when the owner is left with one plane, and
        // it clears any of that owner's planes still in pieces.
        final int newCount = --planeCounts[p.owner];
        hash ^= planeCtHashes[p.owner][planeCounts[p.owner]];
        // Assumes the plane is on the board; Crash is only offered for placed planes and shots
        // only hit placed ones.
        board[p.location] = 0;
        pieces[pid] = null;
        if (newCount == 1)
        {
            for(int newPid = 0; newPid < piecesPerPlayer; ++newPid)
            {
                int planeIndex = newPid + (p.owner-1)*piecesPerPlayer;
                final Plane active = pieces[planeIndex];
                if (active != null)
                {
                    if (active.location >= 0)
                    {
                        board[active.location] = 0;
                        hash ^= active.planeHash(planeHashes);
                    }
                    pieces[planeIndex] = null;
                }
            }
            // The count hash is swapped from the one-plane entry to the zero entry as the survivor
            // is removed.
            hash ^= planeCtHashes[p.owner][planeCounts[p.owner]];
            planeCounts[p.owner] = 0;
            hash ^= planeCtHashes[p.owner][planeCounts[p.owner]];
        }
        isKillTurn = true;
    }

    /**
     * A player stays in the game only with more than one plane. One such player becomes the
     * winner, two or more leave the game running, and none writes -1.
     */
    private final void checkWin()
    {
        int activeCount = 0;
        int lastActive = -1;
        for(int who = 1; who <= numPlayers; ++who)
        {
            if (planeCounts[who] > 1)
            {
                ++activeCount;
                if (activeCount > 1)
                    return;
                lastActive = who;
            }
        }
        winner = lastActive;
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        // The turn counters are XORed out here and back in at the end, so the hash follows every
        // counter whichever branch runs.
        hash ^= phashes[mover];
        hash ^= dvHashes[divingPlane+1];
        hash ^= mvCtHashes[moveCount];
        hash ^= mvRemHashes[movesRemaining];
        boolean killedSomething = true;
        isKillTurn = false;
        divingPlane = -1;
        // Captured before the action, since doCloud lowers remainingClouds and the last placement
        // would otherwise count as a normal move.
        final boolean isAddCloud = remainingClouds > 0;
        // ForcedPass zeroes movesRemaining so the decrement below ends the turn. Any other pass
        // applies nothing but still uses one move.
        if (ai instanceof ForcedPass)
        {
            movesRemaining = 0;
        }
        else if (!ai.isPass())
        {
            ((PlaneAction)ai).apply(this);
        }
        while (killedSomething)
        {
            killedSomething = processAttacks();
            isKillTurn |= killedSomething;
        }
        if (isKillTurn)
            checkWin();
        // A cloud placement passes the turn at once and leaves the move counters alone.
        if (isAddCloud)
        {
            advancePlayer();
        }
        else
        if (divingPlane < 0)
        {
            --movesRemaining;
            if (movesRemaining <= 0)
            {
                advancePlayer();
                clearPlanesMoved();
                divingPlane = -1;
                if (moveCount < piecesPerPlayer)
                    ++moveCount;
                // With moveCount 4 and 3 planes left, the next mover gets 3 moves; the minimum
                // keeps the value within mvRemHashes.
                movesRemaining = Math.min(moveCount, planeCounts[mover]);
            }
        }
        hash ^= mvRemHashes[movesRemaining];
        hash ^= mvCtHashes[moveCount];
        hash ^= dvHashes[divingPlane+1];
        hash ^= phashes[mover];
    }

    /**
     * Clears the set bits one at a time, lowest first, so each clear XORs out its hash entry.
     */
    private void clearPlanesMoved()
    {
        while (planesMoved != 0)
        {
            final int idx = Long.numberOfTrailingZeros(planesMoved);
            planesMoved &= ~(1L << idx);
            hash ^= planesMovedHashes[idx];
        }
    }

    /**
     * Marks the cell as cloud and uses up one of the placements still owed in the cloud phase.
     */
    public void doCloud(int cell)
    {
        isCloud[cell] = true;
        --remainingClouds;
        hash ^= cloudHashes[cell];
    }

    /**
     * Moves a plane, turns it, changes its height by heightDelta and marks it as moved, updating
     * the hash along the way.
     */
    private final void movePlane(int pid, int destination, int direction, int heightDelta)
    {
        hash ^= pieces[pid].planeHash(planeHashes);
        // The old cell is cleared before the new one is set, so a power dive whose destination is
        // its own cell still leaves the plane on the board.
        board[pieces[pid].location] = 0;
        pieces[pid].location = destination;
        board[pieces[pid].location] = pid + 1;
        pieces[pid].direction = direction;
        // The height is capped but not floored: height 5 with delta +2 gives 6.
        pieces[pid].height = Math.min(MAX_HEIGHT, pieces[pid].height + heightDelta);
        hash ^= pieces[pid].planeHash(planeHashes);
        planesMoved |= (1L << pid);
        hash ^= planesMovedHashes[pid];
    }

    /**
     * Puts the mover's first unused plane on the board; it counts as moved, so it cannot act again
     * this turn.
     */
    public final void doAdd(int destination, int direction)
    {
        final int planeIndex = getUnusedPlaneIdx();
        // Returns silently when the mover has no plane left to place.
        if (planeIndex < 0) return;
        final Plane newPlane = pieces[planeIndex];
        newPlane.direction = direction;
        newPlane.location = destination;
        board[newPlane.location] = planeIndex+1;
        hash ^= newPlane.planeHash(planeHashes);
        planesMoved |= (1L << planeIndex);
        hash ^= planesMovedHashes[planeIndex];
    }

    public final void doCrash(int pid)
    {
        killPlane(pid);
    }

    /**
     * If the plane still has height after the swoop, it becomes divingPlane, so the next actions
     * continue its dive instead of spending a move.
     */
    public final void doSwoop(int pid, int destination, int direction, int heightDelta)
    {
        movePlane(pid, destination, direction, heightDelta);
        if (pieces[pid].height > 0)
        {
            divingPlane = pid;
        }
    }

    public final void doMove(int pid, int destination, int direction, int heightDelta)
    {
        movePlane(pid, destination, direction, heightDelta);
    }

    /**
     * Returns the first of the mover's planes that is not destroyed and not on the board, or -1.
     */
    private final int getUnusedPlaneIdx()
    {
        for(int newPid = 0; newPid < piecesPerPlayer; ++newPid)
        {
            int planeIndex = newPid + (mover-1)*piecesPerPlayer;
            final Plane newPlane = pieces[planeIndex];
            if (newPlane != null && newPlane.location < 0)
                return planeIndex;
        }
        return -1;
    }

    @Override
    public Controller getController(int width, int height)
    {
        return new GraphicResolutionGameController(this, width, height);
    }

    @Override
    public final String stateDescription()
    {
        if (isTerminal())
            return super.stateDescription();
        final int numMoves = Math.min(moveCount, planeCounts[mover]);
        // The move number is numMoves - movesRemaining + 1: with moveCount 3, five planes and 2
        // moves left, it shows "(2/3)".
        return PLAYER_NAMES[mover] + " to move (" + (numMoves - movesRemaining + 1) + "/" + numMoves + ")" + (divingPlane >= 0 ? " continued" : "");
    }

    @Override
    public final String getPlayerName(int playerId)
    {
        return PLAYER_NAMES[playerId];
    }

    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new PlaneSkin());
        skins.add(new ShotSkin());
        skins.add(new CloudSkin());
        return skins;
    }

    /**
     * Clouds first, then planes. A plane that cannot act now gets the "x" key variant, and an
     * unclouded plane's line of fire is drawn until an edge, a plane, a cloud or a dead cell.
     */
    @Override
    public List<DrawableItem> drawables(Object context)
    {
        final List<DrawableItem> results = super.drawables(context);
        for(int cell : topology.liveCells())
        {
            if (isCloud[cell])
                results.add(new DrawableItem(cell, CloudSkin.class.getSimpleName()));
        }
        final boolean[] isDead = topology.deadCells();
        for(int i = 0; i < pieces.length; ++i)
        {
            final Plane p = pieces[i];
            if (p != null && p.location >= 0)
            {
                if (isTerminal())
                {
                    results.add(new DrawableItem(p.location, p.imageKey()));
                }
                else
                if (i == divingPlane)
                {
                    results.add(new DrawableItem(p.location, p.imageKey()));
                }
                else
                if ((planesMoved & (1L << i)) == 0 && divingPlane < 0)
                {
                    results.add(new DrawableItem(p.location, p.imageKey()));
                }
                else
                {
                    results.add(new DrawableItem(p.location, p.imageKey() + "x"));
                }

                if (!isCloud[p.location] && !isTerminal())
                {
                    int cell = topology.adjacencies()[p.location][p.direction];
                    while (cell >= 0 && board[cell] == 0 && !isCloud[cell] && !isDead[cell])
                    {
                        results.add(new DrawableItem(cell, ShotSkin.key(p.owner, p.direction)));
                        cell = topology.adjacencies()[cell][p.direction];
                    }
                }
            }

        }
        return results;
    }

    /**
     * Index 0 counts clouds, and each player's entry counts only planes on the board.
     */
    @Override
    public int[] getOwnedPieceCounts()
    {
        final int[] count = new int[numPlayers+1];
        for(int cell : topology.liveCells())
        {
            if (isCloud[cell])
            {
                count[0] += 1;
            }
        }
        for(int i = 0; i < pieces.length; ++i)
        {
            final Plane p = pieces[i];
            if (p != null && p.location >= 0)
                count[p.owner]+=1;
        }
        return count;
    }

    @Override
    public int[] calcHeuristics()
    {
        return heuristics.calcHeuristics(this);
    }

    @Override
    public void nullMove()
    {
        applyAction(new ForcedPass());
        histCount++;
        // The cached actions are dropped because generateActions would otherwise return the list
        // for the previous mover.
        actions.clear();
        actionHashes = null;
    }

    @Override
    public boolean isStable()
    {
        return true;
    }

    /**
     * Sizes the custom tables from piecesPerPlayer and numPlayers; the diving and moved-plane
     * tables have one extra entry because divingPlane + 1 ranges from 0 to the plane count.
     */
    @Override
    protected void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        cloudHashes = HashGenerator.hashArray1D(r, boardDim);
        dvHashes = HashGenerator.hashArray1D(r, piecesPerPlayer*numPlayers+1);
        planeHashes = HashGenerator.hashArray4D(r, playerDim, 7, 7, boardDim+1);
        planeCtHashes = HashGenerator.hashArray2D(r, playerDim, piecesPerPlayer+1);
        mvCtHashes = HashGenerator.hashArray1D(r, piecesPerPlayer+1);
        mvRemHashes = HashGenerator.hashArray1D(r, piecesPerPlayer+1);
        planesMovedHashes = HashGenerator.hashArray1D(r, piecesPerPlayer*numPlayers+1);
    }

    /**
     * The search arguments are ignored; the order comes only from the heuristics and the current
     * position.
     */
    @Override
    public final int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
    {
        return heuristics.recommendedMoveOrder(this);
    }
}
