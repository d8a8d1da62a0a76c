/*
 * Plays Dara on the board given by the topology: each player drops 12 stones one at a time, then
 * moves them one step at a time. Forming a line of three by a move sets a pending capture, and the
 * same player then removes one opposing stone before the turn passes. board, off, remaining and
 * captures are the mutable state, and every change to them goes through the add, remove, reduceOff
 * and capture helpers so the incremental hash stays in step. generateActions builds and caches the
 * legal moves for the current phase, applyAction updates the state and the turn, and deepCopy
 * clones the arrays for search.
 */
package game.trad.dara;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Capture;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * Dara: players drop their stones, then move them; making a line of three
 * lets the mover capture an opponent stone.
 */
public class Dara extends BaseGame implements MinimaxGame
{
    // changed on each operation.
    private int board[];
    /**
     * Stones each player has still to drop, indexed by player (1 or 2); slot 0 is unused, and each
     * count runs from 12 down to 0, which is the range ohashes covers.
     */
    private int off[];
    /**
     * Stones each player has not yet lost to captures, indexed like off; a player left with no
     * stones to drop and at most 2 here has lost.
     */
    private int remaining[];
    /**
     * 1 while the mover owes a capture after forming a line, otherwise 0; it selects the chashes
     * entry mixed into the hash.
     */
    private int captures;

    // The hashes for the number of stones still off the board, by player.
    private long ohashes[][];

    // Hashes by cell.
    private long lhashes[];


    public Dara()
    {
        // for serialization
    }

    @Override
    public void init(Object m, Object p) throws FactoryException
    {
        super.init(m, p);
        off = new int[] {0,12,12};
        remaining = new int[] {0,12,12};
        board = new int[topology.cellCount()];
        captures = 0;
    }

    public Dara(Dara m)
    {
        super(m);
        // The mutable arrays are cloned so a search copy never alters the parent, while the hash
        // tables are only read and are shared.
        this.off = m.off.clone();
        this.board = m.board.clone();
        this.remaining = m.remaining.clone();
        this.captures = m.captures;
        this.ohashes = m.ohashes;
        this.lhashes = m.lhashes;
    }


    @Override
    public List<ActionInstance> generateActions()
    {
        if (actions.size() > 0)
        {
            return actions;
        }
        // The three phases are exclusive and checked in order: a pending capture comes first, then
        // dropping while the mover has stones off the board, then moving.
        if (captures > 0)
        {
            // removal of opponents piece only allowed.
            for (int c = 0; c < board.length; c++)
            {
                // mover ^ 0x03 swaps 1 and 2, so this matches any stone of the opponent, wherever
                // it stands.
                if (board[c] == (mover ^ 0x03))
                {
                    actions.add(new Capture(c));
                }
            }
        }
        else if (off[mover] > 0)
        {
            for (int c = 0; c < board.length; c++)
            {
                // Drops may not complete a line; if the mover already has two stones running left
                // of c and none to the right, then 1 + 2 + 0 = 3 and the cell is refused.
                if (board[c] == 0 && !lineTooLong(c, 3))
                {
                    actions.add(new Add(c));
                }
            }
        }
        else
        {
            for (int c = 0; c < board.length; c++)
            {
                if (board[c] == mover)
                {
                    for (int n : topology.neighbours()[c])
                    {
                        if (board[n] == 0)
                        {
                            // check if adding to n makes a
                            // line of 4.
                            board[c] = 0;
                            // A move is refused only at four or more in a row, so it may still
                            // form exactly three, which triggers a capture in applyAction.
                            if (!lineTooLong(n, 4))
                            {
                                actions.add(new Translate(c, n));
                            }
                            board[c] = mover;
                        }
                    }
                }
            }
        }
        if (actions.isEmpty())
        {
            // With no legal action the list holds only a pass, and applyAction treats a pass as a
            // loss for the mover.
            actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * Reports whether a mover stone on c would sit in a line of at least m, joining the unbroken
     * mover runs on both sides of each direction. Opposite radials are taken to sit half the array
     * apart, so radial i is paired with radial i + j.
     */
    private final boolean lineTooLong(final int c, final int m)
    {
        final int[][] lines = topology.radials()[c];
        for (int i = 0, j = lines.length >> 1; i < j; i++)
        {
            if ((1 + (count(lines[i]) + count(lines[i + j]))) >= m)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts consecutive mover stones along one radial, starting next to the origin and stopping
     * at the first cell that is empty or held by the opponent.
     */
    private final int count(final int[] a)
    {
        int res = 0;
        int i = 0;
        while (i < a.length)
        {
            if (board[a[i++]] == mover)
            {
                res++;
            }
            else
            {
                break;
            }
        }
        return res;
    }

    @Override
    public Dara deepCopy()
    {
        return new Dara(this);
    }

    @Override
    public void applyAction(final ActionInstance ai)
    {
        switch (ai.idx())
        {
            case Add.IDX:
            {
                int x = ai.toCell(this);
                add(x);
                reduceOff();
            } break;
            case Translate.IDX:
            {
                int x = ai.fromCell(this), y = ai.toCell(this);
                // simple remove from x, add to y.
                remove(x);
                add(y);
                // Only a move tests for a line, because generateActions never offers a drop that
                // makes three.
                if (hasLine(y))
                {
                    setCaptures();
                }
            } break;
            case Capture.IDX:
            {
                int c = ai.fromCell(this);
                remove(c);
                clearCaptures();
                // Captures reduce only the opponent's remaining count; off is not changed, since
                // only board stones can be taken.
                remaining[mover ^ 0x03]--;
            } break;
            case ForcedPass.IDX: // pass
            {
                clearCaptures();
                // the opponent wins.
                winner = mover ^ 0x03;
            } break;
            default:
                break;
        }
        // check if winner
        if (off[mover ^ 0x03] == 0 && remaining[mover ^ 0x03] <= 2)
        {
            winner = mover;
        }
        // pass the turn only when no capture is pending.
        if (captures == 0)
        {
            advancePlayer();
        }
    }

    @Override
    public void advancePlayer()
    {
        // The old mover's key is taken out and the new one put in, so the hash always holds
        // exactly one side-to-move key.
        hash ^= phashes[mover];
        mover ^= 0x03;
        hash ^= phashes[mover];
    }

    /**
     * True when the mover's stone on k completes three in a row, either with k in the middle
     * (adjacencies on both sides held by the mover; a negative entry means no cell) or with k at
     * one end of a radial.
     */
    private final boolean hasLine(final int k)
    {
        // opposite neighbours sit half the array apart.
        int ad[] = topology.adjacencies()[k];
        int j = ad.length >> 1;
        for (int i = 0; i < j; i++)
        {
            if (ad[i] >= 0 && ad[i + j] >= 0 && board[ad[i]] == mover && board[ad[i + j]] == mover)
            {
                return true;
            }
        }
        // or the next two cells outwards from k along one radial.
        for (int[] a : topology.radials()[k])
        {
            if (a.length >= 2 && board[a[0]] == mover && board[a[1]] == mover)
            {
                return true;
            }
        }
        return false;
    }

    private final void setCaptures()
    {
        // remove the current captures hash.
        hash ^= chashes[captures];
        captures = 1;
        hash ^= chashes[captures];
    }

    private final void clearCaptures()
    {
        hash ^= chashes[captures];
        captures = 0;
        hash ^= chashes[captures];
    }

    private final void reduceOff()
    {
        // The key for the old off count is swapped for the new one; with off at 12 this XORs out
        // ohashes[mover][12] and XORs in ohashes[mover][11].
        hash ^= ohashes[mover][off[mover]];
        off[mover]--;
        hash ^= ohashes[mover][off[mover]];
    }

    private final void remove(final int from)
    {
        // The key is chosen by the stone's owner on that cell, so one helper removes both the
        // mover's stone in a move and the opponent's stone in a capture.
        hash ^= hashes[board[from]][from];
        board[from] = 0;
    }

    private final void add(final int to)
    {
        hash ^= hashes[mover][to];
        board[to] = mover;
    }

    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(final Object skin)
    {
        final List<DrawableItem> results = super.drawables(skin);
        for (int cell : topology.liveCells())
        {
            if (board[cell] != 0)
            {
                results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Counts are taken straight from the board values, which hold the owning player or 0.
        return super.countPieces(board);
    }

    @Override
    public void initHashes()
    {
        // Rows cover empty plus each player, columns cover cells, and the third argument sizes the
        // side-to-move keys.
        initHashes(numPlayers + 1, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void initHashes(final int pc, final int cc, final int oc)
    {
        final Random rand = HashGenerator.classRng(this.getClass());
        // there is no piece set, they are just colors.
        this.hashes = HashGenerator.hashArray2D(rand, pc, cc);
        this.phashes = HashGenerator.hashArray1D(rand, oc);
        // Covers the captures values 0 and 1 and more besides.
        this.chashes = HashGenerator.hashArray1D(rand, oc + 2);
        // off counts run from 0 up to 12, so 13 in total.
        this.ohashes = HashGenerator.hashArray2D(rand, oc + 1, 12 + 1);
        this.lhashes = HashGenerator.hashArray1D(rand, cc);
    }

    @Override
    public String stateDescription()
    {
        StringBuilder sb = new StringBuilder();
        if (winner != 0)
        {
            sb.append(super.stateDescription()).append("\n");
        }
        else
        {
            sb.append(getOwnerName());
            // A pending capture means the same player is still to act, so the prompt says capture
            // rather than play.
            if (captures > 0)
            {
                // to capture.
                sb.append(" to capture.\n");
            }
            else
            {
                sb.append(" to play.\n");
            }
        }
        for (int i = 1; i <= numPlayers; i++)
        {
            sb.append(new StringBuilder(String.valueOf(getPlayerName(i))).append(": off=").append(off[i])
                    .append(", remaining=").append(remaining[i]).append("\n").toString());
        }
        return sb.toString();
    }

    @Override
    public boolean isHeuristic()
    {
        return super.isDebug();
    }

    @Override
    public int[] calcHeuristics()
    {
        // The live remaining array is returned, so the scores are the stones each player still
        // has, and changing the result changes the game state.
        return remaining;
    }

    @Override
    public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits)
    {
        return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
    }

    @Override
    public void nullMove()
    {
        // Any pending capture is dropped first, so after the turn passes the opponent is offered
        // normal moves.
        clearCaptures();
        advancePlayer();
        histCount++;
        // Clearing the cache makes the next generateActions call rebuild for the new mover.
        actions.clear();
        actionHashes = null;
    }

    @Override
    public boolean isStable()
    {
        return true;
    }
}
