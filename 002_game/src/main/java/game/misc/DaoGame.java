/*
 * Plays Dao with each side's stones held as a bitmask in board, indexed by player. generateActions
 * gives each of the mover's stones one slide per direction, ending at the last empty cell before a
 * stone or the edge. applyAction moves the bit, updates the XOR hash, and judges the result before
 * the turn passes. The mover wins by owning every cell of a WINS mask, and loses on a matching
 * LOSSES_FRIEND/LOSSES_ENEMY pair. applyAction reads the hashes, phashes and hhashes tables that
 * initHashes fills.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * Dao on a 4x4 board; each player's pieces are held as a 16-bit cell mask.
 */
public class DaoGame extends BaseGame
{
    // cell masks that win for the player owning all of them
    private static final int[] WINS =
                                 {
            61440, 3840, 240, 15,

            34952, 17476, 8738, 4369,

            36873, 52224, 26112, 13056,

            3264, 1632, 816, 204, 102, 51
    };

    // the mover loses if it owns LOSSES_FRIEND[i] while the enemy owns LOSSES_ENEMY[i]
    private static final int[]	LOSSES_FRIEND	=
                                                         {
            19456, 8960, 196, 50 };

    private static final int[]	LOSSES_ENEMY	=
                                                         {
            32768, 4096, 8, 1 };

    /**
     * Sized three and indexed by the player constants; checkWinner reaches the opponent's slot
     * with mover ^ 0x3.
     */
    private int[]				board;

    /**
     * Keys XORed into the hash by move count, so the same stones reached at different move numbers
     * hash differently; initHashes fills 100 of them.
     */
    private long[]				hhashes;

    public DaoGame()
    {
    }

    @Override
    public DaoGame deepCopy()
    {
        return new DaoGame(this);
    }

    @Override
    public void init(Object g, Object opts) throws FactoryException
    {
        super.init(g, opts);
        // Replaces any earlier board, so init always restarts from the opening masks.
        board = new int[3];
        board[BaseGame.WHITE] = 33825;
        board[BaseGame.BLACK] = 4680;
    }

    /**
     * Clones the board so the copy can move independently, but shares the hhashes array by
     * reference; this class writes that array only in initHashes.
     */
    public DaoGame(DaoGame src)
    {
        super(src);
        this.board = src.board.clone();
        hhashes = src.hhashes;
    }


    @SuppressWarnings("boxing")
    @Override
    public List<ActionInstance> generateActions()
    {
        // Reuses the list already built for this position instead of appending duplicate moves to
        // it.
        if (actions.size() > 0)
        {
            return actions;
        }
        // Masks to the low 16 bits, since ~ also sets the 16 unused high bits of the int.
        int empty =
                  ~(board[BaseGame.WHITE] | board[BaseGame.BLACK])
                  & 0xFFFF;
        int temp = board[mover];
        while (temp != 0)
        {
            // Takes the lowest remaining stone and clears its bit, so the loop visits each of the
            // mover's stones once and ends when temp is zero.
            int cell = Integer.numberOfTrailingZeros(temp);
            temp &= ~(1 << cell);
            int dirs[][] = topology.radials()[cell];
            for (int[] r : dirs)
            {
                // pieces slide as far as possible along the ray
                int pos = -1;
                // pos ends as the farthest empty cell; e.g. a ray 6,10,14 with 6 and 10 empty and
                // 14 occupied gives a move to 10, while an occupied first cell leaves pos at -1
                // and adds no move for that direction.
                for (int ncell : r)
                {
                    if ((empty & (1 << ncell)) == 0)
                    {
                        break;
                    }
                    pos = ncell;
                }
                if (pos >= 0)
                {
                	Translate hop = new Translate(cell, pos);
                    actions.add(hop);
                }
            }
        }
        return actions;
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        // XORs the mover's key out at the source and in at the destination, matching the two bit
        // changes below.
        hash ^= hashes[mover][from];
        hash ^= hashes[mover][to];
        board[mover] &= ~(1 << from);
        board[mover] |= (1 << to);
        // Runs before advancePlayer so that mover is still the player who just moved.
        checkWinner();
        // Taking out the old mover's key here and adding the new mover's key after advancePlayer
        // keeps one side-to-move key in the hash.
        hash ^= phashes[mover];
        advancePlayer();
        // This runs after advancePlayer, so it uses the updated histCount; the 100-entry table
        // is reused after move 100, since Dao has no move limit.
        hash ^= hhashes[histCount % hhashes.length];
        hash ^= phashes[mover];
    }

    private void checkWinner()
    {
        int friends = board[mover];
        int enemies = board[mover ^ 0x3];
        // Win masks are tested before the loss pairs, so a move that completes a win and also
        // forms a losing pattern counts as a win.
        for (int test : WINS)
        {
            if ((test & friends) == test)
            {
                winner = mover;
                return;
            }
        }
        // The mover owning a LOSSES_FRIEND mask alone does not lose; the opponent's stones at the
        // same index are also required.
        for (int testIdx = 0; testIdx < LOSSES_FRIEND.length; testIdx++)
        {
            if (((LOSSES_FRIEND[testIdx] & friends) == LOSSES_FRIEND[testIdx])
                && ((LOSSES_ENEMY[testIdx] & enemies) == LOSSES_ENEMY[testIdx]))
            {
                winner = mover ^ 0x3;
                return;
            }
        }
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object aspect)
    {
        List<DrawableItem> results = super.drawables(aspect);
        for (int cell : topology.liveCells())
        {
            int flag = 1 << cell;
            if ((board[WHITE] & flag) != 0)
            {
                results.add(new DrawableItem(cell, GoStoneSkin.key(WHITE)));
            }
            if ((board[BLACK] & flag) != 0)
            {
                results.add(new DrawableItem(cell, GoStoneSkin.key(BLACK)));
            }
        }
        return results;
    }

    @Override
    public final void initHashes(int ptypes, int cells, int players)
    {
        // The generator is derived from the class and the tables are drawn in a fixed order, so
        // reordering these calls changes every key.
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, ptypes, cells);
        phashes = HashGenerator.hashArray1D(r, players);
        chashes = HashGenerator.hashArray1D(r, players + 2);
        hhashes = HashGenerator.hashArray1D(r, 100);
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] counts = new int[3];
        // One set bit per stone.
        counts[BaseGame.WHITE] = Integer.bitCount(board[BaseGame.WHITE]);
        counts[BaseGame.BLACK] = Integer.bitCount(board[BaseGame.BLACK]);
        return counts;
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
