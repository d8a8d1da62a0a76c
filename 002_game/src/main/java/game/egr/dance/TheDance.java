/*
 * Runs a two-player game on per-player bitboards, one bit per cell. Each turn the mover slides or
 * leaps along radials. A leap over an opponent piece records capCell and keeps the same mover, who
 * must then play a Move that places that piece on any empty legal cell. advancePlayer checks the
 * winner before the turn passes, and every bit change is mirrored into the position hash.
 */
package game.egr.dance;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.ColouredDiscSkin;

public class TheDance extends BaseGame {
    /**
     * These masks use cell-index bits. checkWinner tests CENTRE, AND_NOT and each WINNING_LINES
     * entry, and LEGAL_CELLS limits where a captured piece may be placed.
     */
    private static final long[] WINNING_LINES = new long[] {0x3800000L, 0x41040000L, 0x81020000L, 0x101010000L,};
    private static final long CENTRE = 0x1000000L;
    private static final long AND_NOT = 0x1c2870000L;
    private static final long LEGAL_CELLS = 0x70e7ffffce1cL;

    /**
     * Slots 1 and 2 hold the player bitboards, and slot 0 stays zero.
     */
    long[] owners;
    /**
     * The jumped opponent cell awaiting relocation, or -1. While it is set, only Moves from it are
     * generated.
     */
    int capCell;

    public TheDance() {
        super();
    }

    @Override
    public TheDance deepCopy() {
        return new TheDance(this);
    }

    public TheDance(TheDance that) {
        super(that);
        this.owners = that.owners.clone();
        this.capCell = that.capCell;
    }

    @Override
    public void init(final Object resolver,
                     final Object json) throws FactoryException {
        super.init(resolver, json);
        owners = new long[3];
        owners[1] = 0x404040404L;
        owners[2] = 0x404040404000L;
        capCell = -1;
    }

    @Override
    public List<ActionInstance> generateActions() {
        if (actions.isEmpty() == false) return actions;
        // This local mask holds both players' pieces and shadows the static AND_NOT, which
        // checkWinner still reads.
        long AND_NOT = owners[1] | owners[2];
        long mine = owners[mover];

        if (capCell != -1) {
            long notMine = (~AND_NOT) & LEGAL_CELLS;
            // The loop visits set bits lowest first. For example, notMine 0b1010 yields Moves to
            // cell 1 and then cell 3.
            int cell = Long.numberOfTrailingZeros(notMine);
            while (notMine != 0L) {
                notMine &= ~(1L << cell);
                actions.add(new Move(capCell, cell));
                cell = Long.numberOfTrailingZeros(notMine);
            }
            return actions;
        }

        int cell = Long.numberOfTrailingZeros(mine);
        while (mine != 0L) {
            mine &= ~(1L << cell);
            for (int[] radial : topology.radials()[cell]) {
                // Each radial gives at most one action. A Slide is made if its first cell is
                // empty. Otherwise a Leap is made over that occupied cell if the second is empty,
                // whichever side owns the jumped piece.
                if (radial.length >= 1 && 0L == (AND_NOT & (1L << radial[0]))) {
                    actions.add(new Slide(cell, radial[0]));
                } else if (radial.length >= 2 && 0L == (AND_NOT & (1L << radial[1]))) {
                    actions.add(new Leap(cell, radial[0], radial[1]));
                }
            }
            cell = Long.numberOfTrailingZeros(mine);
        }
        if (actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        final int from = ai.fromCell(this);
        final int to = ai.toCell(this);
        // A leap over the mover's own piece ends the turn. A leap over an opponent piece keeps the
        // mover, and XORs hashes[0][capCell] in so the pending relocation changes the hash.
        if (ai.idx() == Leap.IDX) {
            final int via = ((Leap)ai).via;
            pickUp(mover, from);
            drop(mover, to);
            if (0L != (owners[mover] & (1L << via))) {
                advancePlayer();
            } else {
                capCell = via;
                hash ^= hashes[0][capCell];
            }
        } else if (ai.idx() == Slide.IDX) {
            pickUp(mover, from);
            drop(mover, to);
            advancePlayer();
        } else {
            // the mover relocates the opponent's piece that was leapt over
            pickUp(mover ^ 3, from);
            drop(mover ^ 3, to);
            // The same hashes[0] key removes the marker added at the capture before capCell is
            // cleared.
            hash ^= hashes[0][capCell];
            capCell = -1;
            advancePlayer();
        }
    }

    /**
     * Each bit change is paired with the matching player-cell hash XOR, so hash stays in step with
     * owners.
     */
    private void drop(final int player, final int cell) {
        hash ^= hashes[player][cell];
        owners[player] |= 1L << cell;
    }

    private void pickUp(final int player, final int cell) {
        hash ^= hashes[player][cell];
        owners[player] &= ~(1L << cell);
    }

    @Override
    public void advancePlayer() {
        // The old mover's key is XORed out and the new mover's key in, so the hash records whose
        // turn it is.
        checkWinner();
        hash ^= phashes[mover];
        super.advancePlayer();
        hash ^= phashes[mover];
    }

    private void checkWinner() {
        // A player who holds CENTRE, and either holds no AND_NOT cell or covers a whole
        // WINNING_LINES mask, makes the other player (who ^ 3) the winner. Player 2 is checked
        // last and overrides.
        for (int who = 1; who <= 2; ++who) {
            boolean isLoser = 0L != (CENTRE & owners[who]);
            isLoser &= 0L == (AND_NOT & owners[who]) || WINNING_LINES[0] == (WINNING_LINES[0] & owners[who])
                    || WINNING_LINES[1] == (WINNING_LINES[1] & owners[who])
                    || WINNING_LINES[2] == (WINNING_LINES[2] & owners[who]) || WINNING_LINES[3] == (WINNING_LINES[3] & owners[who]);
            if (isLoser) winner = who ^ 3;
        }
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new ColouredDiscSkin(null, Colours.RED.getColour(), Colours.BLUE.getColour()));
        return skins;
    }

    @Override
    public String stateDescription() {
        if (winner != 0) return super.stateDescription();
        if (capCell != -1) return new StringBuilder().append(getOwnerName()).append(" to move piece at ").append(topology.cellToDescription(capCell)).toString();
        return new StringBuilder().append(getOwnerName()).append(" to slide or leap").toString();
    }

    @Override
    public String getPlayerName(final int playerId) {
        return playerId == 1 ? "Red" : "Blue";
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell : topology.liveCells()) {
            if (0L != (owners[1] & (1L << cell))) drawables.add(new DrawableItem(cell, ColouredDiscSkin.key(1)));
            if (0L != (owners[2] & (1L << cell))) drawables.add(new DrawableItem(cell, ColouredDiscSkin.key(2)));
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[numPlayers + 1];
        for (int cell : topology.liveCells()) {
            if (0L != (owners[1] & (1L << cell))) ++count[1];
            if (0L != (owners[2] & (1L << cell))) ++count[2];
        }
        return count;
    }

    @Override
    public void initHashes(final int pieceDim,
                           final int boardDim,
                           final int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }
    @Override
    public void nullMove() {
        // Clearing the cached actions makes generateActions rebuild for the new mover.
        advancePlayer();
        ++histCount;
        actions.clear();
        actionHashes = null;
    }
}
