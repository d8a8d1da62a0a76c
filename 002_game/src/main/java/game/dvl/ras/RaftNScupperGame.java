/*
 * Implements a two-player tile game on bitboard layers. init lays out a seeded random pattern of
 * coloured and shaped ship tiles in rotation pairs; then player 1 places two Blackbeard and two
 * Yellowbeard pirates, and player 2 picks a side. generateActions builds and caches the jumps,
 * sails, scuppers and pass open to the side to move, and applyAction applies one of them while
 * keeping the incremental hash in step with every layer and counter it touches. The side field and
 * mover toggle together in advp, which is what lets player1Blackbeard recover which player holds
 * which side. Play ends when a colour or shape layer forms one connected group, after four
 * scuppers by one player with no opposing scupper in between, or on passes, with the tiebreaker
 * settling ties.
 */
package game.dvl.ras;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class RaftNScupperGame extends BaseGame {

    // Layers
    private static final int EMPTIES = 0;
    static final int DARK = 3;
    static final int GOLD = 4;
    static final int ROUND = 5;
    static final int SQUARE = 6;
    /**
     * LIVE is index 7, the last slot of the numPlayers + 6 array built in init, so this layer
     * layout fits two players.
     */
    static final int LIVE = 7;

    // pirate layers, also used as side codes
    private static final int BLACKBEARD = 1;
    /**
     * Side codes 1 and 2 double as player numbers for winner and tiebreaker, and side ^ 3 swaps
     * them (1 ^ 3 = 2, 2 ^ 3 = 1).
     */
    private static final int YELLOWBEARD = 2;

    // other constants
    private static final int[][] SHIPS_BY_SIDE = new int[][] { null, new int[] { DARK, SQUARE }, new int[] { GOLD,
            ROUND } };

    // symmetry patterns: each entry is a pair of cells related by a 180-degree rotation;
    // setTiles() gives the two cells of a pair opposite colours and opposite shapes.
    private static final String[][] SYMMETRIES_5 = { { "b3", "d3" }, { "a3", "e3" }, { "a4", "e2" }, { "b4", "d2" },
            { "c4", "c2" }, { "d4", "b2" }, { "d5", "b1" }, { "c5", "c1" } };
    /**
     * Each of these 18 pairs, like the short board's 8, gets one dark and one gold tile and one
     * round and one square tile. No cell repeats, so each of the four tile layers ends up with
     * exactly as many tiles as there are pairs.
     */
    private static final String[][] SYMMETRIES_7 = { { "c4", "e4" }, { "b4", "f4" }, { "a4", "g4" }, { "a5", "g3" },
            { "b5", "f3" }, { "c5", "e3" }, { "d5", "d3" }, { "e5", "c3" }, { "f5", "b3" }, { "g5", "a3" },
            { "f6", "b2" }, { "e6", "c2" }, { "d6", "d2" }, { "c6", "e2" }, { "b6", "f2" }, { "c7", "e1" },
            { "d7", "d1" }, { "e7", "c1" } };

    private static final String WIN_BY_RAFTING = "Win by Rafting up.";
    private static final String WIN_BY_SCUPPERING = "Win by Scuppering.";
    private static final String WIN_BY_TIEBREAKER = "Win by Vengeance.";

    // instance variables
    private Context2D context;

    // layer 0 is the empties layer, layers 1 and 2 hold the pirates, 3-6 the tile colours and shapes,
    // and layer 7 the live cells.
    private IBitBoard2D[] board;

    /**
     * Stays 0 until the first scupper; it holds the mover's player number, not a side code.
     */
    private int tiebreaker; // player who made the last scupper
    /**
     * Only a scupper by the other player resets this, so non-scupper moves in between do not break
     * a run.
     */
    private int captureCount; // consecutive scuppers by the tiebreaker player

    /**
     * advp flips this together with mover, so mover == side holds exactly when player 1 is
     * Blackbeard.
     */
    private int side; // side to play: board[side] is piece layer for moving side, board[side^3] is
    // for opponent

    private int[] ppasses; // consecutive passes per player
    /**
     * Indexed by winner + 1.
     */
    private long[] whashes; // hashes per winner (including an entry for no winner)
    /**
     * The second index is a pass count from 0 to 4; a count of 4 ends the game.
     */
    private long[][] pphashes; // hashes per player and pass count
    private String reason;
    private IBitBoard2D[] ROWS;
    private IBitBoard2D[] COLS;

    public RaftNScupperGame() {
    }

    @Override
    public final RaftNScupperGame deepCopy() {
        return new RaftNScupperGame(this);
    }

    /**
     * Board layers and pass counts are copied so the copy can be played on independently. context,
     * the hash tables, ROWS and COLS are shared, and nothing shown writes to them after init.
     */
    public RaftNScupperGame(final RaftNScupperGame that) {
        super(that);
        context = that.context;
        board = new IBitBoard2D[that.board.length];
        for (int who = 0; who < board.length; ++who) {
            board[who] = that.board[who].deepCopy();
        }
        tiebreaker = that.tiebreaker;
        captureCount = that.captureCount;
        side = that.side;
        ppasses = that.ppasses.clone();
        reason = that.reason;
        whashes = that.whashes;
        pphashes = that.pphashes;
        ROWS = that.ROWS;
        COLS = that.COLS;
    }

    @Override
    public final void init(final Object resolver, final Object json) throws FactoryException {
        super.init(resolver, json);
        context = new Context2D(topology.dimensions());
        // index 0 holds empties, then one pirate layer per player, then colour, shape and live layers
        board = new IBitBoard2D[numPlayers + 6];
        boolean valid = false;
        // threshhold sets how quickly value steps through its four colour and shape combinations
        // as pairs are laid; the long board has 18 pairs against 8.
        int threshhold = isShortGame() ? 4 : 9;
        String[][] symmetry = isShortGame() ? SYMMETRIES_5 : SYMMETRIES_7;
        // Seeding java.util.Random with seed makes the random sequence, and so the layout
        // attempts, repeat for a given seed.
        Random r = new Random(seed);
        int passCount = 0;
        // repeat the random layout until no colour or shape layer is already connected
        while (!valid) {
            for (int who = 0; who < board.length; ++who) {
                // Every retry rebuilds all layers, so no tile from a rejected layout carries over.
                board[who] = context.createBitBoard2D();
            }
            // Flipping the fresh empties layer marks every cell empty, and setTile then clears
            // each cell it tiles, so untiled cells stay empty.
            board[EMPTIES].flip(context);
            // now lay out the initial board
            int[] order = FastMaths.randomPermutation(r, symmetry.length); // we'll pick symmetries from this order

            // bit 1 of value chooses the colour, bit 2 the shape
            int count = 0;
            int value = 0;
            for (int idx : order) {
                setTiles(value, symmetry[idx][0], symmetry[idx][1]);
                ++count;
                if (++count >= threshhold) {
                    count = 0;
                    ++value;
                }
            }

            // A layout is rejected if any tile layer is already one connected group, since
            // checkConnectionWin would count that as a rafting win.
            valid = true;
            for (int layer : new int[] { DARK, GOLD, ROUND, SQUARE }) {
                valid = valid && !connected(board[layer]);
            }
            ++passCount;
        }
        System.out.println("Initialisation complete after pass #" + passCount);

        // COLS is sized by the second dimension and indexed by gridPos[1]; ROWS is sized by the
        // first and indexed by gridPos[0].
        COLS = new IBitBoard2D[topology.dimensions()[1]];
        ROWS = new IBitBoard2D[topology.dimensions()[0]];
        for (int col = 0; col < topology.dimensions()[1]; ++col) {
            COLS[col] = context.createBitBoard2D();
        }
        for (int row = 0; row < topology.dimensions()[0]; ++row) {
            ROWS[row] = context.createBitBoard2D();
        }

        // All topology cells start live; shrinkBoard later removes cells from LIVE.
        for (int cell : topology.liveCells()) {
            board[LIVE].set(cell);
            int[] cs = topology.getCell(cell).gridPos;
            COLS[cs[1]].set(cell);
            ROWS[cs[0]].set(cell);
        }
        // Sized numPlayers + 1 so it can be indexed directly by player number.
        ppasses = new int[numPlayers + 1];
        tiebreaker = 0;
        captureCount = 0;
        // side starts equal to mover, so player1Blackbeard reads true until ChooseSide overwrites
        // side.
        side = mover;
        reason = "";
    }

    /**
     * With value 3, bit 1 makes the first cell gold and the second dark, and bit 2 makes the first
     * square and the second round.
     */
    private void setTiles(final int value, final String cellName1, final String cellName2) {
        int cell1 = topology.descriptionToCell(cellName1).cellId;
        int cell2 = topology.descriptionToCell(cellName2).cellId;
        setTile((value & 1) == 0 ? DARK : GOLD, cell1);
        setTile((value & 1) != 0 ? DARK : GOLD, cell2);
        setTile((value & 2) == 0 ? ROUND : SQUARE, cell1);
        setTile((value & 2) != 0 ? ROUND : SQUARE, cell2);
    }

    /**
     * Toggles the tile into the hash and clears the cell from the empties layer; every tiled cell
     * passes through here twice, once for colour and once for shape.
     */
    private void setTile(final int layer, final int cell) {
        hash ^= hashes[layer][cell];
        board[layer].set(cell);
        board[EMPTIES].clear(cell);
    }

    /**
     * Only the first dimension decides: 5 means the short board.
     */
    private boolean isShortGame() {
        return topology.dimensions()[0] == 5;
    }

    @Override
    public String name() {
        return super.defaultName() + (isShortGame() ? "(short)" : "");
    }

    /**
     * Placement of the pirates, then the choice of side, then jumps, sails, scuppers and a pass.
     */
    @Override
    public final List<ActionInstance> generateActions() {
        // A non-empty actions list is returned as it stands rather than rebuilt.
        if (!actions.isEmpty()) {
            return actions;
        }
        if (histCount < 4) {
            // start of game - place two Blackbeard pirates, then two Yellowbeard pirates
            IBitBoard2D reachable = board[histCount < 2 ? DARK : GOLD].deepCopy();
            reachable.or(board[histCount < 2 ? SQUARE : ROUND]);
            reachable.andNot(board[histCount < 2 ? BLACKBEARD : YELLOWBEARD]);
            for (int to = reachable.nextSetBit(0); to >= 0; to = reachable.nextSetBit(to + 1)) {
                actions.add(new Add(to));
            }
            return actions;
        }
        // Ply 4 belongs to player 2, because the move passed to them after the fourth placement.
        if (histCount == 4) {
            actions.add(new ChooseSide(BLACKBEARD, "Play Blackbeards"));
            actions.add(new ChooseSide(YELLOWBEARD, "Play Yellowbeards"));
            return actions;
        }
        // game in progress - can move one of our pieces (including sail) or scupper a tile
        for (int cell = board[side].nextSetBit(0); cell >= 0; cell = board[side].nextSetBit(cell + 1)) {
            IBitBoard2D reachable = context.createBitBoard2D();
            // A pirate may jump anywhere its current ship connects to orthogonally through one of
            // its side's layers (dark or square for Blackbeard, gold or round for Yellowbeard).
            // Only layers the current ship belongs to are followed.
            for (int layer : SHIPS_BY_SIDE[side]) {
                if (board[layer].get(cell)) {
                    reachable.or(getMoveGroup(layer, cell));
                }
            }
            // can't jump onto a ship holding a pirate
            reachable.andNot(board[BLACKBEARD]);
            // Removing every pirate cell also drops the start cell, since it holds this pirate, so
            // no jump stays in place.
            reachable.andNot(board[YELLOWBEARD]);
            for (int to = reachable.nextSetBit(0); to >= 0; to = reachable.nextSetBit(to + 1)) {
                actions.add(new JumpShip(cell, to));
            }
        }

        // can sail anywhere into empty space and not disconnect everything
        for (int cell = board[side].nextSetBit(0); cell >= 0; cell = board[side].nextSetBit(cell + 1)) {
            // Sail targets are the empty cells joined to the pirate's cell through other empty
            // cells. The group is grown from the pirate's own tiled cell, which clear() then
            // removes.
            IBitBoard2D reachable = getMoveGroup(EMPTIES, cell);
            reachable.clear(cell);
            for (int to = reachable.nextSetBit(0); to >= 0; to = reachable.nextSetBit(to + 1)) {
                // Rejects a sail that would leave the tiles in more than one group.
                if (connectedAfterSail(cell, to)) {
                    actions.add(new Sail(cell, to));
                }
            }
        }

        // Can scupper a live, occupied cell next to one of our pirates that holds no enemy pirate,
        // has a free side, and whose removal keeps the remaining tiles connected
        IBitBoard2D targets = board[side].allOrthAdjacent(context);
        targets.and(board[LIVE]);
        targets.andNot(board[side ^ 3]);
        targets.andNot(board[EMPTIES]);
        for (int cell = targets.nextSetBit(0); cell >= 0; cell = targets.nextSetBit(cell + 1)) {
            if (hasFreeSide(cell) && connectedAfterRemove(cell)) {
                actions.add(new Scupper(cell));
            }
        }
        // A pass is added in every position after the side choice, so the list there is never
        // empty.
        actions.add(new VoluntaryPass());
        return actions;
    }

    /**
     * Returns the orthogonally connected part of layer reachable from cell, grown from a one-cell
     * seed that need not lie in the layer. world is board[layer] itself, so the and() strips
     * non-live cells from the stored layer rather than from a copy.
     */
    private IBitBoard2D getMoveGroup(final int layer, final int cell) {
        IBitBoard2D world = board[layer];
        world.and(board[LIVE]);
        IBitBoard2D island = context.createBitBoard2D(cell);
        BitBoard2DUtils.accreteSquareOrtho(context, island, world);
        return island;
    }

    /**
     * True if any neighbour entry is -1, empty or not live; a cell boxed in by live tiles on every
     * side cannot be scuppered.
     */
    private boolean hasFreeSide(final int cell) {
        for (int ncell : topology.adjacencies()[cell]) {
            if (ncell == -1 || board[EMPTIES].get(ncell) || !board[LIVE].get(ncell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grows an island from the first set cell and compares it with the whole layer. For example,
     * with dark tiles on a1, a2 and c3, growth cannot link c3 with a1 and a2, so the result is
     * false.
     */
    private boolean connected(final IBitBoard2D layer) {
        IBitBoard2D island = context.createBitBoard2D(layer.nextSetBit(0));
        BitBoard2DUtils.accreteSquareOrtho(context, island, layer);
        return island.equals(layer);
    }

    /**
     * Tiles are live cells outside the empties layer; this checks that they stay one group once
     * from is gone.
     */
    private boolean connectedAfterRemove(final int from) {
        IBitBoard2D occupied = board[EMPTIES].deepCopy();
        occupied.flip(context);
        occupied.and(board[LIVE]);
        occupied.clear(from);
        return connected(occupied);
    }

    /**
     * Builds the tile set as it would be after the sail, with from removed and to added.
     */
    private boolean connectedAfterSail(final int from, final int to) {
        IBitBoard2D occupied = board[EMPTIES].deepCopy();
        occupied.flip(context);
        occupied.and(board[LIVE]);
        occupied.clear(from);
        occupied.set(to);
        return connected(occupied);
    }

    @Override
    public final void applyAction(final ActionInstance ai) {
        // Pass-counter hash terms are removed here and added back at the end with their new
        // values, so each branch can change consecutivePasses, ppasses and mover in between.
        hash ^= chashes[consecutivePasses];
        hash ^= pphashes[mover][ppasses[mover]];
        // capture details before alteration
        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        switch (ai.idx()) {
        case VoluntaryPass.IDX: // pass
            // This test short-circuits. If this pass completes a full round of passes (two in a
            // row with two players), the game ends and ppasses is not incremented. Otherwise the
            // mover's own count rises, and their fourth pass without a move of their own in
            // between also ends it. For example, if A passes and B moves four times over, A's
            // fourth pass ends the game.
            if (++consecutivePasses >= numPlayers || ++ppasses[mover] >= 4) {
                endWithTiebreaker();
            }
            advp();
            break;
        case ChooseSide.IDX: // choose side
            // Choosing Blackbeard hands the move to player 1, and advp flips side so player 1
            // plays Yellowbeard. Choosing Yellowbeard keeps player 2 on move. Either way, the
            // Yellowbeard side moves first.
            side = ((Option) ai).choice();
            if (BLACKBEARD == side) {
                advp();
                break;
            }
            hash ^= phashes[0];
            break;
        // Player 1 makes all four placements, and the move passes to player 2 only after the one
        // at histCount 3.
        case Add.IDX: // add
            set(to, histCount < 2 ? BLACKBEARD : YELLOWBEARD);
            if (histCount == 3) {
                advp(); // only advance every second ply for add
            }
            break;
        case JumpShip.IDX:
            // A jump counts as a move, so both pass counters reset before the pirate moves on its
            // side layer.
            consecutivePasses = 0;
            ppasses[mover] = 0;
            clear(from, side);
            set(to, side);
            advp();
            break;
        case Scupper.IDX:
            consecutivePasses = 0;
            ppasses[mover] = 0;
            // The scuppered cell loses both tile layers and becomes empty, and shrinkBoard may
            // then remove the lines around it.
            clear(from, getColour(from));
            clear(from, getShape(from));
            board[EMPTIES].set(from);
            shrinkBoard(from);
            // The scupper run is hashed as one entry in row EMPTIES at index tiebreaker * 8 +
            // captureCount, removed before the update and added after. For example, player 2's
            // third scupper in a run moves the entry from index 18 to 19.
            hash ^= hashes[EMPTIES][(tiebreaker << 3) | captureCount];
            // A scupper by the other player takes over the tiebreak and restarts the count, so
            // they begin at 1.
            if (mover != tiebreaker) {
                tiebreaker = mover;
                captureCount = 0;
            }
            // The fourth scupper of a run wins outright, and checkConnectionWin below then does
            // nothing because winner is already set.
            if (++captureCount >= 4) {
                winner = tiebreaker;
                hash ^= whashes[winner + 1];
                reason = WIN_BY_SCUPPERING;
            }
            hash ^= hashes[EMPTIES][(tiebreaker << 3) | captureCount];
            // A scupper can also complete a rafting connection for either side.
            checkConnectionWin();
            advp();
            break;
        case Sail.IDX:
            consecutivePasses = 0;
            ppasses[mover] = 0;
            // Colour and shape are read before they are cleared. The tile and the mover's pirate
            // then move together: from becomes empty and to stops being empty.
            int colour = getColour(from);
            int shape = getShape(from);
            clear(from, colour);
            clear(from, shape);
            clear(from, side);
            board[EMPTIES].set(from);
            set(to, colour);
            set(to, shape);
            set(to, side);
            board[EMPTIES].clear(to);
            // shrinkBoard runs on the vacated cell, not on the destination.
            shrinkBoard(from);
            checkConnectionWin();
            advp();
            break;
        default:
            break;
        }
        // set the next state
        hash ^= pphashes[mover][ppasses[mover]];
        hash ^= chashes[consecutivePasses];
    }

    /**
     * If rays 0 and 2 from the cell both hold no tile up to a dead cell or their end, the two rays
     * and the cell leave LIVE and the empties layer. drawables then marks such dead cells with an
     * x. Rays 1 and 3 are tested the same way, even after the first test has killed the cell.
     */
    private void shrinkBoard(final int cell) {
        if (isEmpty(topology.radials()[cell][0]) && isEmpty(topology.radials()[cell][2])) {
            kill(topology.radials()[cell][0]);
            kill(topology.radials()[cell][2]);
            board[LIVE].clear(cell);
            board[EMPTIES].clear(cell);
        }
        if (isEmpty(topology.radials()[cell][1]) && isEmpty(topology.radials()[cell][3])) {
            kill(topology.radials()[cell][1]);
            kill(topology.radials()[cell][3]);
            board[LIVE].clear(cell);
            board[EMPTIES].clear(cell);
        }
    }

    /**
     * Any cell outside the square layer reads as ROUND, so callers here pass only tiled cells.
     */
    private int getShape(final int cell) {
        return board[SQUARE].get(cell) ? SQUARE : ROUND;
    }

    /**
     * Any cell outside the dark layer reads as GOLD.
     */
    private int getColour(final int cell) {
        return board[DARK].get(cell) ? DARK : GOLD;
    }

    /**
     * Walks the ray in order. A dead cell ends it as empty, a tile makes it non-empty, and a ray
     * of only empty live cells, or of no cells, counts as empty.
     */
    private final boolean isEmpty(final int[] ray) {
        for (int cell : ray) {
            if (!board[LIVE].get(cell)) {
                return true;
            }
            if (!board[EMPTIES].get(cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dead cells belong to neither LIVE nor the empties layer, which is how drawables tells them
     * apart from open water.
     */
    private final void kill(final int[] ray) {
        for (int cell : ray) {
            board[LIVE].clear(cell);
            board[EMPTIES].clear(cell);
        }
    }

    /**
     * The last player to scupper wins. If nobody has scuppered, the Yellowbeard player wins:
     * player 2 when player 1 is Blackbeard, otherwise player 1.
     */
    private void endWithTiebreaker() {
        winner = tiebreaker;
        if (winner == 0) {
            winner = (player1Blackbeard()) ? YELLOWBEARD : BLACKBEARD;
        }
        hash ^= whashes[winner + 1];
        reason = WIN_BY_TIEBREAKER;
    }

    /**
     * The hash entry toggles whatever the bit held, so callers must only clear a set bit and only
     * set a clear one to keep hash and board in step.
     */
    private void clear(final int cell, final int layer) {
        hash ^= hashes[layer][cell];
        board[layer].clear(cell);
    }

    private void set(final int cell, final int layer) {
        hash ^= hashes[layer][cell];
        board[layer].set(cell);
    }

    /**
     * Removes the old mover's hash term, advances the player, flips side between 1 and 2, and adds
     * the new mover's term.
     */
    private void advp() {
        hash ^= phashes[mover];
        super.advancePlayer();
        side ^= 3;
        hash ^= phashes[mover];
    }

    /**
     * Checks both sides at once. Blackbeard rafts up when the dark or the square tiles form one
     * group, Yellowbeard when the gold or round ones do, and both at once goes to the tiebreaker.
     * winner is a player number, mapped from the side through player1Blackbeard.
     */
    private void checkConnectionWin() {
        if (winner == 0) {
            boolean blackbeardWins = connected(board[DARK]) || connected(board[SQUARE]);
            boolean yellowbeardWins = connected(board[GOLD]) || connected(board[ROUND]);
            if (blackbeardWins && yellowbeardWins) {
                endWithTiebreaker();
            } else if (blackbeardWins) {
                winner = (player1Blackbeard()) ? BLACKBEARD : YELLOWBEARD;
                reason = WIN_BY_RAFTING;
            } else if (yellowbeardWins) {
                winner = (player1Blackbeard()) ? YELLOWBEARD : BLACKBEARD;
                reason = WIN_BY_RAFTING;
            }
        }
    }

    /**
     * For example, mover 2 with side 2 means player 2 plays Yellowbeard, so player 1 is
     * Blackbeard.
     */
    private boolean player1Blackbeard() {
        return (mover == side);
    }

    @Override
    public final List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new ShipSkin());
        return skins;
    }

    @Override
    public final String stateDescription() {
        // Up to ply 4 the text follows the fixed opening: two placements, two more, then the side
        // choice.
        if (histCount < 2) {
            return "Player 1 to place a Blackbeard piece";
        }
        if (histCount < 4) {
            return "Player 1 to place a Yellowbeard piece";
        }
        if (histCount == 4) {
            return "Player 2 to choose a side";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(super.stateDescription());
        if (!isTerminal()) {
            // A capture count is shown only once someone has scuppered.
            if (tiebreaker > 0) {
                sb.append("<br/><b>").append(getPlayerName(tiebreaker)).append(" has ").append(captureCount).append(
                        " captures</b>");
            }
        } else {
            sb.append("<br/>").append(reason);
        }
        return sb.toString();
    }

    @Override
    public String getPlayerName(final int who) {
        // Side names are used only from ply 5, after ChooseSide has set side.
        if (histCount < 5) {
            return who == 1 ? "Player 1" : "Player 2";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(who == 1 ? "p1" : "p2");
        if (player1Blackbeard()) {
            sb.append(who == 1 ? "(Blackbeard)" : "(Yellowbeard)");
        } else {
            sb.append(who == 1 ? "(Yellowbeard)" : "(Blackbeard)");
        }
        return sb.toString();
    }

    @Override
    public final List<DrawableItem> drawables(final Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell : topology.liveCells()) {
            // Only non-empty cells are drawn. Dead ones get a red x; live ones get the ship image
            // for their colour and shape, with gold mapped to the LIGHT images, plus any pirates
            // on them.
            if (!board[EMPTIES].get(cell)) {
                if (!board[LIVE].get(cell)) {
                    drawText(drawables, (Drawer) resolver, "x", cell, Colours.RED.getColour());
                } else {
                    int colour = getColour(cell);
                    int shape = getShape(cell);
                    if (colour == DARK) {
                        if (shape == SQUARE) {
                            drawables.add(new DrawableItem(cell, ShipSkin.key(ShipSkin.SHIP_DARK_SQUARE)));
                        } else {
                            drawables.add(new DrawableItem(cell, ShipSkin.key(ShipSkin.SHIP_DARK_ROUND)));
                        }
                    } else {
                        if (shape == SQUARE) {
                            drawables.add(new DrawableItem(cell, ShipSkin.key(ShipSkin.SHIP_LIGHT_SQUARE)));
                        } else {
                            drawables.add(new DrawableItem(cell, ShipSkin.key(ShipSkin.SHIP_LIGHT_ROUND)));
                        }
                    }

                    if (board[BLACKBEARD].get(cell)) {
                        drawables.add(new DrawableItem(cell, ShipSkin.key(ShipSkin.PIRATE_DARK)));
                    }
                    if (board[YELLOWBEARD].get(cell)) {
                        drawables.add(new DrawableItem(cell, ShipSkin.key(ShipSkin.PIRATE_LIGHT)));
                    }
                }
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Slot 0 counts empty cells, and slots 1 and 2 count Blackbeard and Yellowbeard pirates by
        // side rather than by player.
        int[] counts = new int[numPlayers + 1];
        for (int who = 0; who < counts.length; who++) {
            if (board[who] != null) {
                counts[who] = board[(who == BLACKBEARD || who == YELLOWBEARD) ? who : EMPTIES].cardinality();
            }
        }
        return counts;
    }

    @Override
    public Controller getController(final int width, final int height) {
        return new StrictController(this, width, height);
    }

    /**
     * pphashes has 5 columns, one for each pass count from 0 to 4. Row EMPTIES of hashes also
     * holds the scupper-run entries at tiebreaker * 8 + captureCount.
     */
    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim + 5, boardDim);
        pphashes = HashGenerator.hashArray2D(r, pieceDim + 5, 5);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        whashes = HashGenerator.hashArray1D(r, playerDim + 1);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
