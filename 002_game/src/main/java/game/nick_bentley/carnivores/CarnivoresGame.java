/*
 * Runs a stone-placement capture game on a cell topology, in which stones of the same owner form
 * groups whose shape type evolves as they grow. Each group may capture adjacent enemy groups of
 * the single type it preys on in the active kill order. board stores a group id per cell, with 0
 * meaning empty, and carnivores is indexed by that id. generateActions offers empty cells where
 * the joined group stays at four stones or fewer. applyAction places the stone, merges groups,
 * resolves captures, updates hashes and advances the player. init and initHashes must run before
 * play because capture reads countHashes.
 */
package game.nick_bentley.carnivores;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public class CarnivoresGame extends BaseGame {

    /**
     * A cycle in which each type preys on the one before it, ending with ONE preying on FOUR_LINE.
     */
    private static final EnumMap<CarnivoreType, CarnivoreType> KILL_ORDER_CARNIVORES = new EnumMap<>(CarnivoreType.class);
    /**
     * The same cycle as the map above, but with the four-stone types in a different order.
     */
    private static final EnumMap<CarnivoreType, CarnivoreType> KILL_ORDER_CIRCLE = new EnumMap<>(CarnivoreType.class);
      // Maps each carnivore type to the type it can capture.
      {
          KILL_ORDER_CARNIVORES.put(CarnivoreType.TWO, CarnivoreType.ONE);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.THREE_C, CarnivoreType.TWO);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.THREE_LINE, CarnivoreType.THREE_C);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.THREE_TRIANGLE, CarnivoreType.THREE_LINE);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.FOUR_P, CarnivoreType.THREE_TRIANGLE);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.FOUR_N, CarnivoreType.FOUR_P);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.FOUR_L, CarnivoreType.FOUR_N);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.FOUR_DIAMOND, CarnivoreType.FOUR_L);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.FOUR_BOAT, CarnivoreType.FOUR_DIAMOND);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.FOUR_Y, CarnivoreType.FOUR_BOAT);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.FOUR_LINE, CarnivoreType.FOUR_Y);
          KILL_ORDER_CARNIVORES.put(CarnivoreType.ONE, CarnivoreType.FOUR_LINE);
          KILL_ORDER_CIRCLE.put(CarnivoreType.TWO, CarnivoreType.ONE);
          KILL_ORDER_CIRCLE.put(CarnivoreType.THREE_C, CarnivoreType.TWO);
          KILL_ORDER_CIRCLE.put(CarnivoreType.THREE_LINE, CarnivoreType.THREE_C);
          KILL_ORDER_CIRCLE.put(CarnivoreType.THREE_TRIANGLE, CarnivoreType.THREE_LINE);
          KILL_ORDER_CIRCLE.put(CarnivoreType.FOUR_P, CarnivoreType.THREE_TRIANGLE);
          KILL_ORDER_CIRCLE.put(CarnivoreType.FOUR_L, CarnivoreType.FOUR_P);
          KILL_ORDER_CIRCLE.put(CarnivoreType.FOUR_BOAT, CarnivoreType.FOUR_L);
          KILL_ORDER_CIRCLE.put(CarnivoreType.FOUR_N, CarnivoreType.FOUR_BOAT);
          KILL_ORDER_CIRCLE.put(CarnivoreType.FOUR_DIAMOND, CarnivoreType.FOUR_N);
          KILL_ORDER_CIRCLE.put(CarnivoreType.FOUR_Y, CarnivoreType.FOUR_DIAMOND);
          KILL_ORDER_CIRCLE.put(CarnivoreType.FOUR_LINE, CarnivoreType.FOUR_Y);
          KILL_ORDER_CIRCLE.put(CarnivoreType.ONE, CarnivoreType.FOUR_LINE);
      }

    /**
     * Set in init to one of the two static cycles, depending on the "carnivores" flag.
     */
    private EnumMap<CarnivoreType, CarnivoreType> killOrder;
    /**
     * Captured-stone total that wins the game; defaults to 20.
     */
    private int winCount;
    /**
     * Holds the id of the group occupying each cell, or 0 when the cell is empty.
     */
    protected int[] board;
    /**
     * Indexed by player number, with index 0 unused; holds how many enemy stones each player has
     * captured.
     */
    protected int[] counts;
    /**
     * Holds the id of the group the previous move grew or created, or -1 before any move; in
     * carnivores mode the next move checks it for capture.
     */
    protected int lastEnemyId;
    private boolean isCarnivores;


    /**
     * Indexed by group id; captured or merged-away groups are set to null rather than removed, so
     * ids stay stable.
     */
    protected final List<Carnivore> carnivores;

    /**
     * Holds hash keys indexed by player and capture count; copies share this array by reference.
     */
    private long[][] countHashes;


    public CarnivoresGame() {
        carnivores = new ArrayList<>();
    }

    @Override
    public void init(final Object resolver, final Object json) throws FactoryException {
        super.init(resolver, json);
        final int numCells = topology.cellCount();
        board = new int[numCells];
        counts = new int[numPlayers + 1];
        lastEnemyId = -1;
        winCount = JSONUtilities.findInt(json, "winCount", 20);
        isCarnivores = JSONUtilities.findBoolean(json, "carnivores", true);
        killOrder = isCarnivores ? KILL_ORDER_CARNIVORES : KILL_ORDER_CIRCLE;
        // The null placeholder at index 0 makes real ids start at 1, which lets 0 on the board
        // mean empty.
        carnivores.add(null);
    }

    @Override
    public CarnivoresGame deepCopy() {
        return new CarnivoresGame(this);
    }

    /**
     * Copies board and counts and deep-copies every group, so moves on the copy never alter this
     * game's groups; killOrder and countHashes are shared.
     */
    public CarnivoresGame(final CarnivoresGame that) {
        super(that);
        carnivores = new ArrayList<>();
        board = Arrays.copyOf(that.board, that.board.length);
        counts = Arrays.copyOf(that.counts, that.counts.length);
        lastEnemyId = that.lastEnemyId;
        for (final Carnivore c: that.carnivores) {
            carnivores.add(c == null ? null : c.deepCopy());
        }
        this.winCount = that.winCount;
        this.killOrder = that.killOrder;
        this.isCarnivores = that.isCarnivores;
        this.countHashes = that.countHashes;
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Actions are cached until nullMove or the base class clears them.
        if (actions.size() > 0) {
            return actions;
        }
        for (int i = 0, liveCount = topology.liveCells().length; i < liveCount; i++) {
            final int cell = topology.liveCells()[i];
            if (board[cell] == 0) {
                int cellCount = 1;
                // Marks groups already added, so a group touching the cell on several sides is
                // counted once.
                final boolean[] counted = new boolean[carnivores.size()];
                for (final int ncell : topology.neighbours()[cell]) {
                    final int gid = board[ncell];
                    if (gid != 0) {
                        final Carnivore c = carnivores.get(gid);
                        if (c.owner == mover && !counted[gid]) {
                            counted[gid] = true;
                            cellCount += c.type.size;
                        }
                    }
                }
                // Example: adjacent own groups of sizes 2 and 1 give 1+2+1=4, which is legal;
                // groups of sizes 3 and 1 give 5, which is not offered.
                if (cellCount <= 4) {
                    actions.add(new Add(cell));
                }
            }
        }
        // With no legal cell, the only move is a ForcedPass.
        if (actions.size() == 0) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        // A pass ends the game with the passing mover as the winner.
        if (ai.isPass()) {
            winner = mover;
            return;
        }
        final int cell = ai.toCell(this);
        hash ^= hashes[mover][cell];
        int count = 0;
        // Sized 3 because the legality rule allows at most three other own stones next to the new
        // one.
        final Carnivore[] group = new Carnivore[3];
        for (final int ncell : topology.neighbours()[cell]) {
            final int gid = board[ncell];
            if (gid != 0) {
                final Carnivore nc = carnivores.get(gid);
                if (nc.owner == mover) {
                    if (count == 0) {
                        group[count++] = nc;
                    }
                    else if (nc.id != group[0].id) {
                        // Any multi-stone neighbour is swapped into slot 0, so the new stone
                        // extends that group and the others are merged into it.
                        if (nc.type.size > 1) {
                            group[count] = group[0];
                            group[0] = nc;
                            count++;
                        }
                        else {
                            group[count++] = nc;
                        }
                    }
                }
            }
        }
        if (count != 0) {
            // The new stone is appended at index size, before evolve returns the larger type.
            group[0].cells[group[0].type.size] = cell;
            group[0].type = group[0].type.evolve(topology, board, group[0].id, cell);
            board[cell] = group[0].id;
            for (int i = 1; i < count; i++) {
                group[0] = merge(group[0], group[i]);
            }
        }
        else {
            // A new group takes the next free id, which equals the list size.
            group[0] = new Carnivore(mover, cell, carnivores.size());
            carnivores.add(group[0]);
            board[cell] = group[0].id;
        }

        // Checks the neighbours of every stone in the resulting group; for example, a TWO captures
        // each adjacent enemy ONE.
        for (int i = 0; i < group[0].type.size; i++) {
            for (final int att : topology.neighbours()[group[0].cells[i]]) {
                final int gid = board[att];
                if (gid != 0) {
                    final Carnivore target = carnivores.get(gid);
                    if (target.owner != mover && killOrder.get(group[0].type) == target.type) {
                        capture(target);
                    }
                }
            }
        }
        // In carnivores mode, the group the opponent last played may now be captured by any
        // adjacent group that preys on its type.
        if (isCarnivores) captureLastEnemy();
        lastEnemyId = group[0].id;
        // The player key is XORed out before the turn passes and XORed in for the new mover.
        this.hash ^= this.phashes[this.mover];
        advancePlayer();
        this.hash ^= this.phashes[this.mover];
    }

    /**
     * Looks up the group from the previous move, which is null if it has since been captured or
     * merged. It is captured as soon as any adjacent group of another owner preys on its type, and
     * the stones are credited to the current mover.
     */
    private void captureLastEnemy() {
        if (this.lastEnemyId < 0) {
            return;
        }
        final Carnivore enemy = carnivores.get(this.lastEnemyId);
        if (enemy == null) {
            return;
        }
        for (int i = 0; i < enemy.type.size; i++) {
            for (final int att : this.topology.neighbours()[enemy.cells[i]]) {
                final int gid = this.board[att];
                if (gid != 0) {
                    final Carnivore attacker = carnivores.get(gid);
                    if (attacker.owner != enemy.owner && this.killOrder.get(attacker.type) == enemy.type) {
                        this.capture(enemy);
                        return;
                    }
                }
            }
        }
    }

    private void capture(final Carnivore target) {
        // Nulling the slot keeps the other ids valid.
        this.carnivores.set(target.id, null);
        for (int i = 0; i < target.type.size; i++) {
            this.board[target.cells[i]] = 0;
            // For players 1 and 2, mover ^ 3 picks the opponent (1 becomes 2, 2 becomes 1), which
            // is whose stone keys are removed.
            this.hash ^= hashes[mover ^ 3][target.cells[i]];
        }
        // The old count key is XORed out and the new one in, so the hash tracks the score.
        this.hash ^= this.countHashes[this.mover][this.counts[this.mover]];
        this.counts[this.mover] += target.type.size;
        this.hash ^= this.countHashes[this.mover][this.counts[this.mover]];
        if (this.counts[this.mover] >= winCount) {
            this.winner = this.mover;
        }
    }

    /**
     * Moves the first stone of the smaller group into the larger one; on equal sizes, c is folded
     * into nc. For example, with c of size 2 and nc of size 1, nc's stone becomes c.cells[2] and
     * nc's slot is nulled.
     */
    private Carnivore merge(final Carnivore c, final Carnivore nc) {
        if (c.type.size > nc.type.size) {
            c.cells[c.type.size] = nc.cells[0];
            c.type = c.type.evolve(this.topology, this.board, c.id, nc.cells[0]);
            this.board[nc.cells[0]] = c.id;
            this.carnivores.set(nc.id, null);
            return c;
        }
        else {
            nc.cells[nc.type.size] = c.cells[0];
            nc.type = nc.type.evolve(this.topology, this.board, nc.id, c.cells[0]);
            this.board[c.cells[0]] = nc.id;
            this.carnivores.set(c.id, null);
            return nc;
        }
    }

    @Override
    public String stateDescription() {
        if (this.isTerminal()) {
            return super.stateDescription();
        }
        final String pname = getOwnerName();
        return new StringBuilder(String.valueOf(pname)).append(" to move.").toString();
    }

    /**
     * Renders each label image once per key and reuses it afterwards; single-character text is
     * padded with a leading space.
     */
    private static final void drawText(final List<DrawableItem> result, final Drawer drawer, final String key,
                                       final String text, final int cell, final Color colour) {
        if (!drawer.containsKey(key)) {
            final String fixed = (text.length() < 2) ? new StringBuilder(" ").append(text).toString() : text;
            final BufferedImage bi = FontUtilities.createShadowedText(fixed, 1.0, colour, drawer.cellSize() * 2,
                    drawer.cellSize() * 2);
            drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver) {
        final Drawer drawer = (Drawer) resolver;
        final List<DrawableItem> results = super.drawables(resolver);
        for (final Carnivore c : this.carnivores) {
            if (c != null) {
                for (int i = 0; i < c.type.size; i++) {
                    results.add(new DrawableItem(c.cells[i], GoStoneSkin.class.getSimpleName() + "#" + c.owner));
                }
            }
        }
        // Score labels are placed on pseudo-cells just past the last real cell, at cellCount,
        // cellCount+1 and so on.
        drawText(results, drawer, new StringBuilder("w").append(this.counts[1]).toString(),
                new StringBuilder().append(this.counts[1]).toString(), this.topology.cellCount(), Colours.CREAM.getColour());
        drawText(results, drawer, new StringBuilder("b").append(this.counts[2]).toString(),
                new StringBuilder().append(this.counts[2]).toString(), this.topology.cellCount() + 1, Colours.EIGENGRAU.getColour());
        if (this.numPlayers > 2) {
            drawText(results, drawer, new StringBuilder("?").append(this.counts[3]).toString(),
                    new StringBuilder().append(this.counts[3]).toString(), this.topology.cellCount() + 2,
                    AgentColour.values()[3].pieceColour);
        }
        if (this.numPlayers > 3) {
            drawText(results, drawer, new StringBuilder(">").append(this.counts[4]).toString(),
                    new StringBuilder().append(this.counts[4]).toString(), this.topology.cellCount() + 3,
                    AgentColour.values()[4].pieceColour);
        }
        return results;
    }

    /**
     * Sums the live stones per owner, with totals[1] and totals[2] for the two players.
     */
    @Override
    public int[] getOwnedPieceCounts() {
        final int[] totals = new int[3];
        for (final Carnivore c: this.carnivores) {
            if (c != null) {
                totals[c.owner] += c.type.size;
            }
        }
        return totals;
    }

    @Override
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    /**
     * Passes the turn without placing a stone and clears the cached actions, so generateActions
     * rebuilds them.
     */
    @Override
    public void nullMove() {
        this.advancePlayer();
        ++this.histCount;
        this.actions.clear();
        this.actionHashes = null;
    }

    @Override
    protected void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        final Random r = HashGenerator.classRng(this.getClass());
        this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        // Uses the same dimensions as the board keys, so capture counts index into it up to
        // boardDim - 1.
        this.countHashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }
}
