/*
 * Runs a two-player hex connection game in which each piece records the clock value at which it
 * was placed, and players spend temporal energy to move pieces. init builds the empty board, the
 * edge masks each player must join and the starting energy. generateActions lists placements and
 * moves for the current state, and applyAction performs one of them, keeping the incremental hash
 * in step through set and clear. Capturing a younger piece rewinds the game: every piece placed
 * after it is removed and the clock returns to its age. evaluate finishes a position by random
 * filling and names a winner, and the drawing methods show pieces and both energy levels.
 */
package game.st.t6;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The T7 game
 */
public final class T7 extends BaseGame {

    /**
     * energyHashes has MAX_ENERGY + 1 slots per player, and energy only falls after init, so the
     * starting energy plus handicap must not exceed this value.
     */
    private final static int MAX_ENERGY = 20;

    /**
     * The context of the game
     */
    private Context2D context;

    /**
     * The game's piece board
     */
    private IBitBoard2D[] board;

    /**
     * The game's sides
     */
    private IBitBoard2D[][] sides;

    /**
     * The age of each piece
     */
    private int[] ages;

    /**
     * The temporal energy of each player
     */
    private int[] temporalEnergy;

    /**
     * The current game clock
     */
    private int clock;

    /**
     * True if the older pieces are harder to move, false if newer pieces are
     */
    private boolean olderHarder;

    /**
     * Hashes for each clock value
     */
    private long[] clockHashes;

    /**
     * Hashes for each age value
     */
    private long[][] ageHashes;

    /**
     * Hashes for each energy level
     */
    private long[][] energyHashes;

    /**
     * Default constructor
     */
    public T7() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final T7 deepCopy() {
        return new T7(this);
    }

    /**
     * Copy constructor
     *
     * @param that The other game
     */
    public T7(T7 that) {
        super(that);
        // Context, side masks and hash tables are only assigned in init and initHashes, so copies
        // share them; board, ages and energy change with each move and are copied.
        this.context = that.context;
        this.board = new IBitBoard2D[that.board.length];
        for (int who = 0; who < this.board.length; ++who) {
            this.board[who] = that.board[who].deepCopy();
        }
        this.ages = that.ages.clone();
        this.temporalEnergy = that.temporalEnergy.clone();
        this.clock = that.clock;
        this.sides = that.sides;
        this.clockHashes = that.clockHashes;
        this.ageHashes = that.ageHashes;
        this.energyHashes = that.energyHashes;
        this.olderHarder = that.olderHarder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void init(Object resolver, Object json)
            throws FactoryException {
        super.init(resolver, json);

        this.context = new Context2D(topology.dimensions());
        // Slot 0 holds empty live cells and slots 1 and 2 the players' pieces; setOwner and
        // clearOwner move a cell between these slots.
        this.board = new IBitBoard2D[numPlayers + 1];
        for (int who = 0; who < this.board.length; ++who) {
            this.board[who] = context.createBitBoard2D();
        }

        // Player 1 must join the edge with no neighbour in direction 4 to the edge with none in
        // direction 1; player 2 joins the edges missing directions 5 and 2; checkWinner starts
        // from side 0 and tests for side 1.
        this.sides = new IBitBoard2D[numPlayers + 1][2];
        for (int who = 1; who < this.board.length; ++who) {
            sides[who][0] = context.createBitBoard2D();
            sides[who][1] = context.createBitBoard2D();
        }
        for (int cell : topology.liveCells()) {
            board[0].set(cell);

            if (topology.adjacencies()[cell][4] < 0) {
                sides[1][0].set(cell);
            }
            if (topology.adjacencies()[cell][1] < 0) {
                sides[1][1].set(cell);
            }

            if (topology.adjacencies()[cell][5] < 0) {
                sides[2][0].set(cell);
            }
            if (topology.adjacencies()[cell][2] < 0) {
                sides[2][1].set(cell);
            }
        }

        // Ages are clock values; 0 marks both an empty cell and a piece placed at clock 0.
        this.ages = new int[topology.cellCount()];

        this.temporalEnergy = new int[numPlayers + 1];
        // Both players start with the same energy, 10 by default, and player 2 then gets the
        // handicap on top, 2 by default, for 12 in all.
        int timePoints = JSONUtilities.findInt(json, "temporalEnergy", MAX_ENERGY / 2);
        for (int who = 1; who <= numPlayers; ++who) {
            temporalEnergy[who] = timePoints;
        }
        temporalEnergy[2] += JSONUtilities.findInt(json, "handicap", MAX_ENERGY / 2 - 8);
        olderHarder = JSONUtilities.findBoolean(json, "olderHarder", false);
        this.clock = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<ActionInstance> generateActions() {
        // The inherited actions list acts as a cache: if it already has entries, they are returned
        // without being recomputed.
        if (!actions.isEmpty()) {
            return actions;
        }

        for (int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell + 1)) {
            actions.add(new Add(cell));
        }

        // A piece may step to a neighbour when the mover can pay calcCost and the target is empty
        // or holds a piece with a larger age, meaning one placed later.
        for (int cell = board[mover].nextSetBit(0); cell >= 0; cell = board[mover].nextSetBit(cell + 1)) {
            int turn = ages[cell];
            for (int to : topology.neighbours()[cell]) {
                int toOwner = getOwner(to);
                int toTurn = ages[to];
                if (to != cell && calcCost(cell, to) <= temporalEnergy[mover] && (toTurn > turn || toOwner == 0)) {
                    actions.add(new Translate(cell, to));
                }
            }
        }

        // A voluntary pass is offered only once the clock equals the cell count.
        if (clock == topology.cellCount()) {
            actions.add(new VoluntaryPass());
        }

        // ForcedPass is added only when nothing else is legal, so the returned list is never
        // empty.
        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }

        return actions;
    }

    /**
     * An empty target costs 1. Onto an occupied cell, the default charges the age gap plus one,
     * while olderHarder charges how long ago the moving piece was placed. With the moving piece
     * aged 3, the target aged 7 and the clock at 10, that is 7 - 3 + 1 = 5 by default, or 10 - 3 +
     * 1 = 8 with olderHarder.
     */
    private int calcCost(int from, int to) {
        if (board[0].get(to)) {
            return 1;
        }

        if (olderHarder) {
            return clock - ages[from] + 1;
        } else {
            return ages[to] - ages[from] + 1;
        }
    }

    /**
     * Returns 1 or 2 for a player's piece, and 0 for an empty cell or any cell in neither player's
     * board.
     */
    private int getOwner(int cell) {
        if (board[1].get(cell)) {
            return 1;
        }

        if (board[2].get(cell)) {
            return 2;
        }

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void applyAction(ActionInstance ai) {
        // The mover, clock and pass-count terms leave the hash here and are added back with their
        // new values at the end, so each branch must finish changing those fields before the
        // closing lines.
        hash ^= phashes[mover];
        hash ^= clockHashes[clock];
        hash ^= chashes[consecutivePasses];

        if (ai.idx() == Add.IDX) {
            // A placement takes the current clock as its age, hands on the turn and then advances
            // the clock, so successive placements get ages 0, 1, 2 and so on.
            int to = ai.toCell(this);

            set(to, mover, clock);
            advp();
            ++clock;
            consecutivePasses = 0;
        } else if (ai.idx() == Translate.IDX) {
            int from = ai.fromCell(this);
            int fromOwner = getOwner(from);
            int fromTurn = ages[from];
            int to = ai.toCell(this);
            int toOwner = getOwner(to);
            int toTurn = ages[to];

            // Energy is charged before clear(from) because calcCost reads ages[from], which clear
            // resets to 0; the old level's hash term is removed before the subtraction and the new
            // one added after.
            hash ^= energyHashes[mover][temporalEnergy[mover]];
            temporalEnergy[mover] -= calcCost(from, to);
            hash ^= energyHashes[mover][temporalEnergy[mover]];

            clear(from);

            // On a capture, the moving piece keeps its own age in the new cell, every piece older
            // in clock terms than the captured one is removed, the captured piece's owner moves
            // next, and the clock returns to that age. For example, a piece aged 2 taking one aged
            // 6 at clock 9 removes the pieces aged 7 and 8 and sets the clock to 6; the moving
            // piece survives because 2 is below 6.
            if (toOwner != 0) {
                clear(to);
                set(to, fromOwner, fromTurn);
                for (int cell = 0; cell < ages.length; ++cell) {
                    if (ages[cell] > toTurn) {
                        clear(cell);
                    }
                }
                this.mover = toOwner;
                this.clock = toTurn;
            } else {
                set(to, fromOwner, fromTurn);
            }

            // A move into an empty cell calls neither advp nor changes the clock, so the same
            // player acts again.
            consecutivePasses = 0;
        } else {
            // Every other action is treated as a pass: the turn moves on and the pass count grows.
            advp();
            ++consecutivePasses;
        }

        // Two passes in a row with no winner yet set winner to -1.
        if (winner == 0 && consecutivePasses >= 2) {
            winner = -1;
        }

        hash ^= chashes[consecutivePasses];
        hash ^= clockHashes[clock];
        hash ^= phashes[mover];
    }

    /**
     * Hands on the turn, then runs the connection test for the player who is now to move.
     */
    private void advp() {
        advancePlayer();
        checkWinner(mover);
    }

    /**
     * Records the cell's age and owner, and folds both into the hash through ageHashes[age][cell]
     * and hashes[player][cell].
     */
    private void set(int cell, int player, int currentClock) {
        ages[cell] = currentClock;
        hash ^= ageHashes[currentClock][cell];

        setOwner(cell, player);
        hash ^= hashes[player][cell];
    }

    /**
     * Both hash terms must be read before their fields are reset: the age term uses ages[cell],
     * and the owner term uses getOwner, which would return 0 once clearOwner has run.
     */
    private void clear(int cell) {
        hash ^= ageHashes[ages[cell]][cell];
        ages[cell] = 0;

        hash ^= hashes[getOwner(cell)][cell];
        clearOwner(cell);
    }

    private void clearOwner(int cell) {
        board[0].set(cell);
        board[1].clear(cell);
        board[2].clear(cell);
    }

    /**
     * who ^ 0x3 maps player 1 to 2 and 2 to 1, so only those two values are valid here.
     */
    private void setOwner(int cell, int who) {
        board[who].set(cell);
        board[who ^ 0x3].clear(cell);
        board[0].clear(cell);
    }

    /**
     * Takes the player's pieces lying on their side 0 edge, passes them with the player's whole
     * board to accreteHex, and declares the player the winner if the result meets the side 1 edge.
     */
    private void checkWinner(int who) {
        IBitBoard2D test = board[who].deepCopy();
        test.and(sides[who][0]);

        BitBoard2DUtils.accreteHex(context, test, board[who]);

        if (test.intersects(sides[who][1])) {
            this.winner = who;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void evaluate() {
        // Completes the position at random, changing board and mover directly without touching the
        // hash. First the player with more energy gets one random empty cell per point of
        // difference. The remaining empty cells are then filled one at a time, and player 1 wins
        // if connected, otherwise player 2. With energies 7 and 4, player 1 first receives 3
        // cells.
        IBitBoard2D empties = board[0].deepCopy();

        // With equal energy the else branch runs, but its loop stops at once because 0 is not
        // below 0.
        int extras = temporalEnergy[1] - temporalEnergy[2];
        if (extras > 0) {
            while (!empties.isEmpty() && extras-- > 0) {
                // A uniform index from 0 to cardinality - 1 passed to nthSetBit picks an empty
                // cell uniformly.
                int cell = empties.nthSetBit(ThreadLocalRandom.current().nextInt(empties.cardinality()));
                board[1].set(cell);
                empties.clear(cell);
            }
        } else {
            while (!empties.isEmpty() && extras++ < 0) {
                int cell = empties.nthSetBit(ThreadLocalRandom.current().nextInt(empties.cardinality()));
                board[2].set(cell);
                empties.clear(cell);
            }
        }

        while (!empties.isEmpty()) {
            int cell = empties.nthSetBit(ThreadLocalRandom.current().nextInt(empties.cardinality()));
            // A mover with no energy left first tries the six directions from a random start. If
            // the cell ahead is empty and both cells flanking that direction hold opponent pieces,
            // the mover takes this cell and the opponent the cell ahead, and the turn does not
            // pass.
            if (temporalEnergy[mover] == 0) {
                int off = ThreadLocalRandom.current().nextInt(6);
                for (int i = 0; i < 6; ++i) {
                    // Computes (i + off) mod 6 without the % operator; off 4 and i 3 give 1.
                    int d = i + off < 6 ? i + off : i + off - 6;
                    int fwd = topology.adjacencies()[cell][d];
                    int left = topology.adjacencies()[cell][L[d]];
                    int right = topology.adjacencies()[cell][R[d]];
                    if (fwd >= 0 && left >= 0 && right >= 0 && empties.get(fwd) && board[mover ^ 0x3].get(left) && board[mover ^ 0x3].get(right)) {
                        board[mover].set(cell);
                        board[mover ^ 0x3].set(fwd);
                        empties.clear(cell);
                        empties.clear(fwd);
                        break;
                    }
                }
            }
            // Otherwise the mover takes the chosen cell and the turn passes to the other player.
            if (empties.get(cell)) {
                board[mover].set(cell);
                empties.clear(cell);
                mover = mover ^ 0x3;
            }
        }

        // Only player 1's connection is tested; every other outcome counts as a win for player 2.
        checkWinner(1);
        if (winner == 0) {
            winner = 2;
        }
    }

    /**
     * L[d] and R[d] are the directions one step before and after d, modulo 6; d 0 gives 5 and 1.
     */
    private final static int[] L = new int[] {5, 0, 1, 2, 3, 4};
    private final static int[] R = new int[] {1, 2, 3, 4, 5, 0};

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Skin> skins() {
        // Adds the counter skin, whose images the keys built in drawables refer to.
        List<Skin> skins = super.skins();
        skins.add(new T6CounterSkin());
        return skins;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Controller getController(int width, int height) {
        return new StrictController(this, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);

        // Each piece is shown with the counter image numbered by its age, keyed as in
        // T6CounterSkin.key.
        for (int who = 1; who <= numPlayers; ++who) {
            for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1)) {
                int turn = ages[cell];

                results.add(new DrawableItem(cell, T6CounterSkin.key(turn, who)));
            }
        }

        // Draw energy levels.
        results.add(new DrawableItem(topology.cellCount(), T6CounterSkin.key(-2, 1)));

        // Both energy tokens use the large image keyed -2 and sit at the two indices just past the
        // board cells, cellCount for player 1 and cellCount + 1 for player 2, with the energy
        // value drawn over each.
        drawText(results, (Drawer) resolver, String.format("%2d", temporalEnergy[1]), topology.cellCount(), Colours.IVORY.getColour());

        results.add(new DrawableItem(topology.cellCount() + 1, T6CounterSkin.key(-2, 2)));

        drawText(results, (Drawer) resolver, String.format("%2d", temporalEnergy[2]), topology.cellCount() + 1, Colours.GRAPHITE.getColour());

        return results;
    }

    /**
     * Add some text to display for this game
     *
     * @param result The result
     * @param drawer The drawer
     * @param text   The text to add
     * @param cell   The cell at which the text is to be drawn
     * @param colour The colour to be used
     */
    @Override
    protected void drawText(List<DrawableItem> result, Drawer drawer, String text, int cell, Color colour) {
        // Images are cached in the drawer under the text plus the colour's RGB value, so each
        // distinct value and colour is rendered once. The white copy is offset 2 pixels up-left
        // and the black copy 2 pixels down-right of the centred fill.
        final String key = text + "#" + colour.getRGB();
        if (!drawer.containsKey(key)) {
            BufferedImage hiImage = FontUtilities.createTextImage(text, 1.0, Color.WHITE, drawer.cellSize(), drawer.cellSize());
            drawer.add(key + ".hi", new ImageSet(-hiImage.getWidth() / 2 - 2, -hiImage.getHeight() / 2 - 2, 16, hiImage));

            BufferedImage loImage = FontUtilities.createTextImage(text, 1.0, Color.BLACK, drawer.cellSize(), drawer.cellSize());
            drawer.add(key + ".lo", new ImageSet(-loImage.getWidth() / 2 + 2, -loImage.getHeight() / 2 + 2, 16, loImage));

            BufferedImage fillImage = FontUtilities.createTextImage(text, 1.0, colour, drawer.cellSize(), drawer.cellSize());
            drawer.add(key + ".f", new ImageSet(-fillImage.getWidth() / 2, -fillImage.getHeight() / 2, 16, fillImage));
        }

        result.add(new DrawableItem(cell, key + ".hi"));
        result.add(new DrawableItem(cell, key + ".lo"));
        result.add(new DrawableItem(cell, key + ".f"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getOwnedPieceCounts() {
        // Index 0 counts empty live cells, and indices 1 and 2 count each player's pieces.
        int[] counts = new int[board.length];
        for (int who = 0; who < board.length; ++who) {
            if (board[who] != null) {
                counts[who] = board[who].cardinality();
            }
        }

        return counts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        // Every table draws from the same generator r, so the order of these calls decides which
        // values each table gets. ageHashes is indexed [age][cell], and energyHashes has one entry
        // per energy level from 0 to MAX_ENERGY.
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        clockHashes = HashGenerator.hashArray1D(r, boardDim + 2);
        ageHashes = HashGenerator.hashArray2D(r, boardDim, boardDim);
        energyHashes = HashGenerator.hashArray2D(r, playerDim, MAX_ENERGY + 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
