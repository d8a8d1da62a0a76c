/*
 * Implements a two-player Ringo board game, where each cell packs a dot owner and a ring owner
 * into one int. A turn has two phases that share the mover: a dot phase, which adds a dot onto a
 * ring for the first MOVE_THRESHOLD history steps and moves an existing dot afterwards, then a
 * ring phase that moves the ring under that dot. lastCellC and lastCellR carry the dot's cell from
 * the first phase to the second. generateActions builds and caches the legal moves for the current
 * phase, and applyAction updates cells, checks for four in a line and switches phase.
 * randomPlayout drives random games for scoring, and the rest supports drawing, naming, piece
 * counts and hashing.
 */
package game.jg.ringo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;

import game.variable.VariableBoardGame;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class Ringo extends VariableBoardGame {
    private static final int MOVE_THRESHOLD = 40;
    /**
     * Ordered so that entry k and entry k+4 point in opposite directions, for example {0,1} and
     * {0,-1}. The win checks walk index dirn and dirn+4 as the two halves of one line.
     */
    private static final int[][] ALL_DIRECTIONS = {{-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}};
    private static final int[][] ORTH_DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    /**
     * True while the mover must add or move a dot, and false while the mover must move a ring.
     */
    private boolean isDotTurn;
    /**
     * Cell where the last dot was added or moved. The following ring move always starts from this
     * cell.
     */
    private int lastCellC, lastCellR;

    // Low two bits of a cell hold the dot owner, the next two the ring owner.
    private static final int M_DOT = 0x3;
    private static final int M_RING = 0xC;

    /**
     * Scratch buffers of ring and dot coordinates, allocated on first use by generateActions. They
     * are left null in copies, so each instance fills its own.
     */
    private int[][] rings, dots;

    public Ringo() {}
    public Ringo deepCopy() {return new Ringo(this);}
    /**
     * Copies only the turn-phase fields; the board and shared game state come from the superclass
     * copy.
     */
    private Ringo(final Ringo that) {
        super(that);
        this.isDotTurn = that.isDotTurn;
        this.lastCellC = that.lastCellC;
        this.lastCellR = that.lastCellR;
    }

    @Override
    public void init(final Object resolver, final Object json) {
        super.init(resolver, json);

        // The game opens in the dot phase. Eight rings surround the empty centre (2,2): value 0x4
        // is a ring of player 1 on the corners, and 0x8 is a ring of player 2 on the edges.
        isDotTurn = true;
        setCell(1, 1, 0x4);
        setCell(2, 1, 0x8);
        setCell(3, 1, 0x4);

        setCell(1, 2, 0x8);
        setCell(3, 2, 0x8);

        setCell(1, 3, 0x4);
        setCell(2, 3, 0x8);
        setCell(3, 3, 0x4);
    }

    public List<ActionInstance> generateActions() {
        // Returns the cached list when present, so callers must clear actions after each move.
        if(!actions.isEmpty()) {
            return actions;
        }
        if(rings == null) {
            // Eight slots fit because rings are only ever moved, never added or removed, so the
            // count stays at the eight placed by init.
            rings = new int[8][2];
        }
        if(dots == null) {
            dots = new int[20][2];
        }

        int ringCount = 0;
        int dotCount = 0;

        for (int r = 0; r < rows(); ++r) {
            for (int c = 0; c < cols(); ++c) {
                if (isRing(c, r)) {
                    rings[ringCount][0] = c;
                    rings[ringCount][1] = r;
                    ++ringCount;
                } else if (isDot(c, r)) {
                    dots[dotCount][0] = c;
                    dots[dotCount][1] = r;
                    ++dotCount;
                }
            }
        }

        if (isDotTurn) {
            // Before the threshold, every ring cell is a target for a new dot. After it, the mover
            // may only move one of their own free dots onto a ring.
            if (histCount < MOVE_THRESHOLD) {
                for (int k = 0; k < ringCount; ++k) {
                    actions.add(new AddDot(rings[k][0], rings[k][1]));
                }
            } else {
                for (int l = 0; l < dotCount; ++l) {
                    if (isFriendlyDot(dots[l][0], dots[l][1])) {
                        // A dot whose removal would split its occupied neighbours into
                        // disconnected groups is not allowed to move.
                        if (boardRemainsLinked(dots[l])) {
                            for (int k = 0; k < ringCount; ++k) {
                                actions.add(new MoveDot(
                                        dots[l][0],
                                        dots[l][1],
                                        rings[k][0],
                                        rings[k][1]));
                            }
                        }
                    }
                }
            }
            // A player with no legal move passes, and applyAction scores the pass as a loss for
            // that player.
            if (actions.isEmpty()) {
                actions.add(new ForcedPass());
            }
            return actions;
        }

        // Every empty cell orthogonally next to some other ring becomes a destination for the ring
        // at the last dot cell.
        for (int r = 0; r < rows(); ++r) {
            for (int c = 0; c < cols(); ++c) {
                if (getCell(c,r) == 0) {
                    if (isAdjacentToRing(c, r)) {
                        actions.add(new MoveRing(lastCellC, lastCellR, c, r));
                    }
                }
            }
        }

        if (actions.isEmpty()) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    @Override
    protected int randomPlayout() {
        final int instigator = mover;
        int numActions = numActions();
        int stepCounter = 0;
        try {
            while (!isTerminal()) {
                if (maxMovesInPlayout >= 0 && stepCounter++ >= maxMovesInPlayout) {
                    break;
                }
                if (numActions == 0) {
                    throw new UnsupportedOperationException( "No moves available, but game not in terminal state." + stateDebug());
                }
                // In debug mode, when the ring under the last dot belongs to the mover, each
                // candidate ring destination is probed with checkRingWin first. The playout stops
                // as soon as a probe sets winner.
                if(debug &&!isDotTurn && lastRingFriendly()) {
                    generateActions();
                    if(actions.size() > 1) {
                        for (int n = 0; n < actions.size(); ++n) {
                            final MoveRing ai = (MoveRing) actions.get(n);
                            checkRingWin(ai.ecol, ai.erow);
                            if(winner != 0) {
                                return mcScore(instigator);
                            }
                        }
                    }
                }

                final int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
                applyNthAction(moveIndex);

                if (isTerminal()) {
                    break;
                }
                numActions = numActions();
            }
        } catch(final Throwable t) {
            System.out.println(stateDebug());
            t.printStackTrace();
        }
        return mcScore(instigator);
    }

    private final boolean lastRingFriendly() {
        // Shifting right by two leaves only the ring owner bits, since nothing is stored above
        // them.
        if(getCell(lastCellC, lastCellR) >> 2 == mover) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the occupied cells around the moved dot stay connected to one another without
     * passing through it. The search starts from the last occupied neighbour found and crosses
     * only occupied cells. It succeeds once every other neighbour has been reached.
     */
    private boolean boardRemainsLinked(final int[] moved) {
        final BitSet test = new BitSet(size());
        int keR = -1, keC = -1;
        for (final int[] d : ALL_DIRECTIONS) {
            final int newC = moved[0] + d[0];
            final int newR = moved[1] + d[1];
            if(getCell(newC, newR) != 0) {
                test.set(toCellId(newC,newR));
                keR = newR;
                keC = newC;
            }
        }

        // With zero or one occupied neighbour there is nothing that could be split apart.
        if(test.cardinality() <= 1) {
            return true;
        }
        test.clear(toCellId(keC,keR));
        final BitSet visited = new BitSet(size());
        final int[] stackR = new int[44];
        final int[] stackC = new int[44];
        stackR[0] = keR;
        stackC[0] = keC;
        int top = 1;

        // The moving dot's own cell is marked visited so the search cannot route through it.
        visited.set(toCellId(moved[0],moved[1]));
        visited.set(toCellId(keC,keR));

        for(int pos = 0; pos < top; pos++) {
            for (final int[] d : ALL_DIRECTIONS) {
                final int newC = stackC[pos] + d[0];
                final int newR = stackR[pos] + d[1];
                if(getCell(newC, newR) != 0) {
                    final int id = toCellId(newC, newR);
                    if (!visited.get(id)) {
                        visited.set(id);
                        test.clear(id);

                        if(test.cardinality() == 0) {
                            return true;
                        }

                        stackC[top] = newC;
                        stackR[top] = newR;
                        top++;
                    }
                }
            }
        }
        return false;
    }

    private boolean isAdjacentToRing(final int c, final int r) {
        for (final int[] d : ORTH_DIRECTIONS) {
            final int newC = c + d[0];
            final int newR = r + d[1];
            // Only neighbours with column and row above 0 count, and the ring at the last dot cell
            // is excluded because it is the ring being moved.
            if (
                    newC > 0
                            && newR > 0
                            && newC < cols()
                            && newR < rows()
                            && (getCell(newC, newR) & 0xC) != 0
                            && (newC != lastCellC || newR != lastCellR)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRing(final int c, final int r) {
        if ((getCell(c, r) & M_RING) != 0) {
            return true;
        }
        return false;
    }

    private boolean isDot(final int c, final int r) {
        if ((getCell(c, r) & M_DOT) != 0) {
            return true;
        }
        return false;
    }

    private boolean isFriendlyDot(final int c, final int r) {
        // The dot bits must equal the mover exactly, so an empty cell or an opponent's dot both
        // fail.
        if ((getCell(c, r) & M_DOT) == mover) {
            return true;
        }
        return false;
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        switch(ai.idx()) {
            case ForcedPass.IDX:
                // XOR with 3 swaps player 1 and player 2, so the player who had to pass loses.
                winner = mover ^ M_DOT;
                break;
            case AddDot.IDX:
                final AddDot ad = (AddDot)ai;
                final int newVal = getCell(ad.col, ad.row) | mover;
                setCell(ad.col, ad.row, newVal);
                checkDotWin(ad.col, ad.row);
                // The mover does not change after placing a dot. The same player now moves the
                // ring under that dot.
                isDotTurn = false;
                lastCellC = ad.col;
                lastCellR = ad.row;
                break;
            case MoveDot.IDX:
                final MoveDot mr = (MoveDot)ai;
                // The source keeps only its ring bits, which removes the dot and leaves any ring
                // in place.
                setCell(mr.scol, mr.srow, getCell(mr.scol, mr.srow) & M_RING);
                setCell(mr.ecol, mr.erow, getCell(mr.ecol, mr.erow) | mover);
                checkDotWin(mr.ecol, mr.erow);
                isDotTurn = false;
                lastCellC = mr.ecol;
                lastCellR = mr.erow;
                break;
            case MoveRing.IDX:
                final MoveRing mr2 = (MoveRing)ai;
                final int fromVal = getCell(mr2.scol, mr2.srow);
                // The dot stays behind on the source cell while the ring bits are ORed into the
                // destination.
                setCell(mr2.scol, mr2.srow, fromVal & M_DOT);
                setCell(mr2.ecol, mr2.erow, getCell(mr2.ecol, mr2.erow) | fromVal & M_RING);
                // The destination is raised to at least column 1 and row 1 before the line check,
                // and only then does the turn pass to the other player.
                checkRingWin(Math.max(1, mr2.ecol), Math.max(1, mr2.erow));
                advancePlayer();
                isDotTurn = true;
                break;
        }
    }

    /**
     * Counts a line of the mover's dots through the given cell along each of four axes. Example:
     * with the mover's dots at columns 1 to 3 of a row, a new dot at column 4 finds none toward +c
     * and three toward -c, giving len 4, so the mover wins.
     */
    private void checkDotWin(final int col, final int row) {
        for (int dirn = 0; dirn < 4; ++dirn) {
            final int[] d = ALL_DIRECTIONS[dirn];
            final int[] o = ALL_DIRECTIONS[dirn + 4];

            // After the forward walk ends, the position is reset to the start so the opposite walk
            // counts from the new dot.
            int len = 1, posC = col, posR = row;
            while(true) {
                posC += d[0];
                posR += d[1];
                if(isFriendlyDot(posC, posR)) {
                    ++len;
                } else {
                    posC = col;
                    posR = row;
                    break;
                }
            }
            while(true) {
                posC += o[0];
                posR += o[1];
                if(isFriendlyDot(posC, posR)) {
                    ++len;
                } else {
                    break;
                }
            }
            if (len >= 4) {
                winner = mover;
                return;
            }
        }
    }

    /**
     * Works like checkDotWin but on ring owners, counting for the ring owner of the given cell.
     * Each walk stops at the board edge and stops early once len reaches 4.
     */
    private void checkRingWin(final int col, final int row) {
        final int ringOwner = getCell(col, row) >> 2;
        for (int dirn = 0; dirn < 4; ++dirn) {
            final int[] d = ALL_DIRECTIONS[dirn];
            final int[] o = ALL_DIRECTIONS[dirn + 4];

            int len = 1, posC = col, posR = row;
            while(len < 4) {
                posC += d[0];
                posR += d[1];
                // A cell off the board stops the count, as does a cell without the owner's ring.
                if (posC < 0 || posC >= cols() || posR < 0 || posR >= rows()
                        || getCell(posC, posR) >> 2 != ringOwner) {
                    break;
                }
                ++len;
            }
            posC = col;
            posR = row;
            while(len < 4) {
                posC += o[0];
                posR += o[1];
                if (posC < 0 || posC >= cols() || posR < 0 || posR >= rows()
                        || getCell(posC, posR) >> 2 != ringOwner) {
                    break;
                }
                ++len;
            }
            if (len >= 4) {
                winner = ringOwner;
                return;
            }
        }
    }

    /**
     * Adds the dot and ring skins after the base skins, matching the keys that drawables uses.
     */
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new DotSkin());
        skins.add(new RingSkin());
        return skins;
    }

    public String stateDescription() {
        if (isTerminal()) {
            return super.stateDescription();
        }
        // The phase text follows the same threshold test that generateActions uses.
        if (isDotTurn && histCount < MOVE_THRESHOLD) {
            return getOwnerName() + " to add a dot";
        }
        if (isDotTurn) {
            return getOwnerName() + " to move a dot";
        }

        return getOwnerName() + " to move a ring";
    }

    public String getPlayerName(final int playerId) {
        return playerId == 1 ? "Red" : "Blue";
    }

    public List<DrawableItem> drawables(final Object resolver) {
        final List<DrawableItem> drawables = super.drawables(resolver);
        for(int r = 0; r < rows(); ++r) {
            for(int c = 0; c < cols(); ++c) {
                final int val = getCell(c,r);
                final int rowner = val >> 2;
                final int downer = val & M_DOT;
                // A cell holding both pieces produces two items, a dot and a ring, at the same
                // cell id.
                if(downer != 0) {
                    drawables.add(new DrawableItem(toCellId(c,r), DotSkin.key(downer,false)));
                }
                if(rowner != 0) {
                    drawables.add(new DrawableItem(toCellId(c,r), RingSkin.key(rowner,false)));
                }
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Indexed by player number, with slot 0 unused. Dots and rings of a player are summed
        // together.
        final int[] count = new int[numPlayers + 1];
        for(int r = 0; r < rows(); ++r) {
            for(int c = 0; c < cols(); ++c) {
                final int val = getCell(c, r);
                final int rowner = val >> 2;
                final int downer = val & M_DOT;
                if (downer != 0)
                    ++count[downer];
                if (rowner != 0)
                    ++count[rowner];
            }
        }
        return count;
    }

    public void initHashes() {
        initHashes(5, numPlayers + 1);
    }

    @Override
    public void nullMove() {
        advancePlayer();
        ++histCount;
        actions.clear();
        actionHashes = null;
    }

    @Override
    public boolean isFogOfWar() {
        return false;
    }
}
