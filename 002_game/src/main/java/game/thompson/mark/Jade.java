/*
 * Plays a connection game in which either player may place a stone of either colour on an empty
 * cell. board[0] holds the empty cells and board[1], board[2] the two colours. After each
 * placement, checkWinner awards the Cross player a group touching all four edges, or awards the
 * Parallel player when both colours each span a pair of opposite edges. Actions come as a pair per
 * legal cell in ascending order, so generateActions, numActions and applyNthAction must all read
 * the same legalCells result. With isHox set, every move after the first must lie on the plane
 * following the last stone's plane, and the second move may instead swap sides.
 */
package game.thompson.mark;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.SwapSides;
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

import world.piece.skin.GoStoneSkin;

public final class Jade extends BaseGame
{
    /**
     * Letters for planes 0, 1 and 2, indexed by the plane number that calcPlane and the plane
     * field produce.
     */
    private static final String PLANE_NAMES[] = { "J", "E","D" };

    /**
     * Edge masks built once in init and only read afterwards, so copies share them by reference.
     */
    private IBitBoard2D top, bottom, left, right;
    /**
     * Three masks that split the live cells by calcPlane; together with the edge masks they are
     * only written in init.
     */
    private IBitBoard2D[] planes;
    /**
     * Index 0 is the empty-cell mask and indices 1 and 2 hold each colour's stones; these masks
     * change every move, so the copy constructor deep-copies them.
     */
    private IBitBoard2D [] board;
    private Context2D context;
    /**
     * Cell of the latest placement, or -1 before any; the mirror rule in legalCells reads it on
     * the second move.
     */
    private int lastCell;
    /**
     * Plane (0 to 2) that the next isHox move must use, set from the cell just played.
     */
    private int plane;
    /**
     * True while player 1 is the Cross player; doSwap toggles it, which also flips winners and
     * player names.
     */
    private boolean crossFirst;
    private boolean isHox;

    public Jade()
    {
        //no args reqd
    }

    /**
     * @return a deep copy of this instance
     */
    @Override
    public final Jade deepCopy()
    {
        return new Jade(this);
    }

    /**
     * copy c'tor
     *
     * @param that the instance to copy
     */
    public Jade(Jade that)
    {
        super(that);
        board = new IBitBoard2D[that.board.length];
        for (int who = 0; who < that.board.length; who++)
        {
            board[who] = that.board[who].deepCopy();
        }

        lastCell = that.lastCell;
        crossFirst = that.crossFirst;
        isHox = that.isHox;
        context = that.context;
        top = that.top;
        bottom = that.bottom;
        left = that.left;
        right = that.right;
        planes = that.planes;
        plane = that.plane;
    }

    /**
     * not a copy c'tor
     * <p>
     * called when loading a regular instance
     *
     * @param resolver   parent recipe resolver
     * @param jInstance json definition of the recipe instance
     * @throws FactoryException if initialisation fails
     */
    @Override
    public final void init(Object resolver, Object jInstance) throws FactoryException
    {
        super.init(resolver, jInstance);
        context = new Context2D(topology.dimensions());

        board = new IBitBoard2D[]{context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D()};
        top = context.createBitBoard2D();
        bottom = context.createBitBoard2D();
        left = context.createBitBoard2D();
        right = context.createBitBoard2D();

        planes = new IBitBoard2D[]{context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D()};

        // Flipping the empty-cell mask marks every cell empty at the start, while both colour
        // boards start with no stones.
        board[0].flip(context);

        int COLS = topology.dimensions()[0];
        int ROWS = topology.dimensions()[1];

        // On a 5x5 grid bottom gets cells 0 to 4 and top gets cells 20 to 24.
        for (int col = 0; col < COLS; col++)
         {
            bottom.set(col);
            top.set(topology.cellCount() - 1 - col);
        }
        // On a 5x5 grid left gets cells 0, 5, 10, 15, 20 and right gets 24, 19, 14, 9, 4.
        for (int row = 0; row < ROWS; row++)
         {
            int cell = row * COLS;
            left.set(cell);
            right.set(topology.cellCount() - 1 - cell);
        }

        for (int cell : topology.liveCells())
         {
            int p = calcPlane(cell);
            planes[p].set(cell);
        }

        lastCell = -1;
        // Both flags default to true when the JSON instance omits them.
        crossFirst = JSONUtilities.findBoolean(jInstance, "crossFirst", true);
        isHox = JSONUtilities.findBoolean(jInstance, "isHox", true);
    }

    /**
     * Plane is (2·x + y) mod 3 of the grid position; for example (1,2) gives 4 mod 3 = 1. The
     * coordinates must be non-negative, or Java's % would yield a negative index into planes.
     */
    private int calcPlane(int cell)
    {
        int[] coords = topology.getCell(cell).gridPos;
        int p = (2 * coords[0] + coords[1]) % 3;
        return p;
    }

    /**
     * @return this game's name
     */
    @Override
    public String name()
    {
        // For example, isHox with crossFirst on a 7x7 board gives "Jed (X first, 7x7)".
        return (isHox ? "Jed" : "Jade") + " (" + (crossFirst ? "X first" : "= first") + ", " +
                topology.dimensions()[0] + "x" + topology.dimensions()[1] + ")";
    }

    /**
     * Keeps the colour board, the empty mask and the hash in step. The cell is not checked for
     * emptiness, so callers must pick it from legalCells.
     */
    private void setCell(int who, int cell)
    {
        board[who].set(cell);
        board[0].clear(cell);
        hash ^= hashes[who][cell];
    }

    /**
     * generate all available actions
     *
     * @return a list of available actions
     */
    @Override
    public final List<ActionInstance> generateActions()
    {
        // Returns the cached list until resetActions clears it after a move.
        if (!actions.isEmpty())
         {
            return actions;
        }

        IBitBoard2D valid = legalCells();

        // Each legal cell yields colour 1 then colour 2, so index 2k is colour 1 and 2k+1 is
        // colour 2 on the k-th cell, which is the layout applyNthAction decodes.
        for (int cell = valid.nextSetBit(0); cell >= 0; cell = valid.nextSetBit(cell + 1))
         {
            actions.add(new JAdd(cell, 1));
            actions.add(new JAdd(cell, 2));
        }
        // Swap is appended last and exists only on the second move of isHox games.
        if (isHox && histCount == 1)
         {
            actions.add(new SwapSides(-1));
        }
        return actions;
    }

    private IBitBoard2D legalCells()
    {
        IBitBoard2D valid = board[0].deepCopy();
        // The two opening restrictions apply only when crossFirst is set outside isHox mode.
        if (crossFirst && !isHox)
         {
            if (histCount == 0 && topology.dimensions()[0] == topology.dimensions()[1] && !isEven(topology.dimensions()[0]))
             {
                // on odd square boards the first move may not be on the anti-diagonal
                for (int c = 0; c < topology.dimensions()[0]; c++)
                {
                    // Walks the anti-diagonal: on a 5x5 board this clears (0,4), (1,3), (2,2),
                    // (3,1) and (4,0).
                    int r = topology.dimensions()[1] - 1 - c;
                    int cell = topology.calcCellId(c, r);
                    valid.clear(cell);
                }
            }
            // Mirror example: on a 6x6 board with 36 cells, a first stone on cell 7 makes cell 36
            // - 7 - 1 = 28 illegal.
            if (histCount == 1 && (isEven(topology.dimensions()[0]) || isEven(topology.dimensions()[1])))
             {
                // the second move may not mirror the first through the centre
                valid.clear(topology.cellCount() - lastCell - 1);
            }
        }
        if (isHox && histCount != 0)
         {
            // The plane was set by the previous placement, so the first move may go anywhere.
            valid.and(planes[plane]);
        }
        return valid;
    }

    private static final boolean isEven(int i)
    {
        return (i & 1) == 0;
    }

    /**
     * @return the number of legal moves
     */
    @Override
    public int numActions()
    {
        IBitBoard2D valid = legalCells();
        // Must match generateActions: with 10 legal cells on an isHox second move this gives 21,
        // and index 20 is the swap.
        return 2 * valid.cardinality() + ((isHox && histCount == 1) ? 1 : 0);
    }

    /**
     * applies the n'th action in base order
     *
     * @param n index to the action to apply
     */
    @Override
    public void applyNthAction(int n)
    {
        // Saved so that lastHashDelta can record this move's combined hash change.
        long oldHash = hash;
        // numActions runs before any state changes, so its last index is still the swap.
        if (isHox && histCount == 1 && n == (numActions() - 1))
         {
            doSwap();
        }
        else
         {
            // For example n = 7 gives colour 2 and idx 3, the fourth legal cell, because nthSetBit
            // counts from 0.
            int colour = (n & 1) + 1;
            int idx = n >>> 1;

            IBitBoard2D valid = legalCells();
            int cell = valid.nthSetBit(idx);

            setCell(colour, cell);
            lastCell = cell;

            int p = calcPlane(cell);
            // Next plane is the one after the cell's plane, wrapping around: a stone on plane 2
            // sends the opponent to plane 0.
            plane = (p >= 2 ? 0 : p + 1);

            checkWinner();
        }
        // The turn and history advance before resetActions, so the next generateActions sees the
        // new histCount and plane.
        advancePlayer();
        histCount++;
        lastHashDelta = oldHash ^ hash;
        resetActions();
    }

    /**
     * Swapping leaves the stones alone and only changes which player is Cross. phashes[0] serves
     * as its hash key, since mover ^= 3 alternates between players 1 and 2.
     */
    private void doSwap()
    {
        crossFirst = !crossFirst;
        hash ^= phashes[0];
    }

    @Override
    protected void advancePlayer()
    {
        // The old mover's key is XORed out and the new mover's key XORed in, so the hash tracks
        // whose turn it is.
        lastPlayer = mover;
        hash ^= phashes[mover];
        mover ^= 3;
        hash ^= phashes[mover];
    }

    @Override
    public void applyActionOrIndex(int n, ActionInstance action)
    {
        // The action object is ignored, so n must be the index in base order.
        applyNthAction(n);
    }

    /**
     * not supported; use applyNthAction instead
     *
     * @param ai an action instance that necessarily belongs to this recipe
     */
    @Override
    public final void applyAction(ActionInstance ai)
    {
        throw new UnsupportedOperationException("use applyNthAction instead");
    }

    /**
     * Splits each colour into connected groups. A group touching all four edges ends the search at
     * once with a win for the Cross player. Bit `who` of parallelPlayers is set when colour `who`
     * has a group spanning top–bottom or left–right, so a value of 3 means both colours do and the
     * Parallel player wins. Otherwise winner keeps its previous value.
     */
    private void checkWinner()
    {
        int parallelPlayers = 0;
        // find the connected groups of each colour
        for (int who = 1; who <= 2; who++)
         {
            IBitBoard2D all = board[who].deepCopy();
            while (!all.isEmpty())
             {
                // Seeds a group at the lowest remaining stone and grows it through hex neighbours
                // within all; removing it afterwards ensures each stone is grouped once.
                int next = all.nextSetBit(0);
                IBitBoard2D island = context.createBitBoard2D(next);
                BitBoard2DUtils.accreteHex(context, island, all);
                all.andNot(island);

                if ((island.intersects(bottom) && island.intersects(top) &&
                        island.intersects(left) && island.intersects(right)))
                 {
                    winner = (crossFirst ? 1 : 2);
                    return;
                }
                if ((island.intersects(top) && island.intersects(bottom))
                        || (island.intersects(left) && island.intersects(right)))
                 {
                    parallelPlayers |= who;
                }
            }
        }
        if (parallelPlayers == 3)
         {
            winner = (crossFirst ? 2 : 1);
        }
    }

    /**
     * fill the empty cells randomly and determine the winner
     */
    @Override
    public void evaluate()
    {
        // Random playout: every empty cell gets a uniformly chosen remaining cell order and a
        // random colour. Stones are written directly into the colour boards, leaving the empty
        // mask, hash and history unchanged. Once all cells are full, checkWinner decides the
        // result.
        IBitBoard2D empties = board[0].deepCopy();
        Random r = ThreadLocalRandom.current();
        while (!empties.isEmpty())
         {
            int cell = empties.nthSetBit(r.nextInt(empties.cardinality()));
            board[r.nextInt(2) + 1].set(cell);
            empties.clear(cell);
        }
        checkWinner();
    }

    /**
     * returns the name of the specified player
     *
     * @param who id of player of interest
     * @return name of player (in range)
     */
    @Override
    public String getPlayerName(int who)
    {
        // Names follow crossFirst, so after a swap player 1 is labelled Parallel.
        if (crossFirst)
         {
            return (who == 1 ? "Player 1 (Cross)" : "Player 2 (Parallel)");
        }
        else
         {
            return (who == 1 ? "Player 1 (Parallel)" : "Player 2 (Cross)");
        }
    }

    @Override
    public String stateDescription()
    {
        if (isTerminal() || !isHox)
         {
            return super.stateDescription();
        }
        // For an isHox second move this reads, for example, "… to play on E or swap".
        return getOwnerName() + " to play on " + PLANE_NAMES[plane] + (histCount == 1 ? " or swap" : "");
    }

    /**
     * @return the collection of supported skins
     */
    @Override
    public final List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    /**
     * @param resolver the drawer used to do the drawing
     * @return a fresh list 'o drawable items
     */
    @Override
    public final List<DrawableItem> drawables(Object resolver)
    {
        // In isHox mode every plane cell is labelled with its letter. The two trays get stones and
        // the plane indicator shows the current plane.
        List<DrawableItem> drawables = super.drawables(resolver);

        if (isHox)
         {
            for (int pidx = 0; pidx < 3; pidx++)
             {
                for (int cell = planes[pidx].nextSetBit(0); cell >= 0; cell = planes[pidx].nextSetBit(cell + 1))
                 {
                    drawText(drawables, (Drawer) resolver, PLANE_NAMES[pidx], cell, getExactColour(pidx));
                }
            }
        }

        drawables.add(new DrawableItem(offCell(1), GoStoneSkin.key(1)));
        drawables.add(new DrawableItem(offCell(2), GoStoneSkin.key(2)));
        if (isHox)
         {
            drawText(drawables, (Drawer) resolver, PLANE_NAMES[plane], offCell(3), getExactColour(plane));
        }

        // With no winner yet, stones are drawn plainly.
        if (winner == 0)
         {
            for (int who = 1; who <= 2; who++)
             {
                for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1))
                {
                    drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
                }
            }
            return drawables;
        }
        for (int who = 1; who <= 2; who++)
         {
            IBitBoard2D all = board[who].deepCopy();
            while (!all.isEmpty())
             {
                // do it again to see if it's connected - would be nice to know earlier ;-)
                int next = all.nextSetBit(0);
                IBitBoard2D island = context.createBitBoard2D(next);
                BitBoard2DUtils.accreteHex(context, island, all);
                all.andNot(island);
                // After a result, stones in groups that do not span a pair of opposite edges get
                // the "x" variant of their key.
                final boolean connected = ((island.intersects(bottom) && island.intersects(top)) ||
                        (island.intersects(left) && island.intersects(right)));
                for (int cell = island.nextSetBit(0); cell >= 0; cell = island.nextSetBit(cell + 1))
                 {
                    drawables.add(new DrawableItem(cell, GoStoneSkin.key(who) + (connected ? "" : "x")));
                }
            }
        }

        return drawables;
    }

    private static final Color getExactColour(int index)
    {
        // Hue is the fractional part of index·2·PHI, so each plane gets a fixed hue, shown at full
        // saturation and 0.6 brightness.
        float hue = (float)((index * 2 * Definitions.PHI));
        hue %= 1.0f;
        int rgb = Color.HSBtoRGB(hue, 1f, 0.6f);
        return new Color(rgb);
    }

    @Override
    protected void drawText(List<DrawableItem> result, Drawer drawer, String text, int cell, Color color)
    {
        // Images are cached in the drawer under text#rgb, so each label and colour pair is
        // rendered once. White is offset up-left by 2 pixels, black down-right by 2, and the
        // coloured face is centred; all are sized to 90% of a cell, for example 45 pixels for a
        // 50-pixel cell.
        String key = text + "#" + color.getRGB();

        if (!drawer.containsKey(key))
         {
            int cellSize = (drawer.cellSize() * 9) / 10;

            BufferedImage bi3 = FontUtilities.createTextImage(text, 1.0, Color.WHITE, cellSize, cellSize);
            drawer.add(key + ".hi", new ImageSet(-bi3.getWidth() / 2 - 2, -bi3.getHeight() / 2 - 2, 16, bi3));

            BufferedImage bi = FontUtilities.createTextImage(text, 1.0, Color.BLACK, cellSize, cellSize);
            drawer.add(key + ".lo", new ImageSet(-bi.getWidth() / 2 + 2, -bi.getHeight() / 2 + 2, 16, bi));

            BufferedImage bi2 = FontUtilities.createTextImage(text, 1.0, color, cellSize, cellSize);
            drawer.add(key + ".f", new ImageSet(-bi2.getWidth() / 2, -bi2.getHeight() / 2, 16, bi2));
        }
        result.add(new DrawableItem(cell, key + ".hi"));
        result.add(new DrawableItem(cell, key + ".lo"));
        result.add(new DrawableItem(cell, key + ".f"));
    }

    /**
     * @return total number of stones still on-board
     */
    @Override
    public int[] getOwnedPieceCounts()
    {
        // Stones have no owner, so only counts[0] is filled, with the total of both colours;
        // entries 1 and 2 stay 0.
        int[] counts = new int[3];
        counts[0] = board[1].cardinality() + board[2].cardinality();
        return counts;
    }

    /**
     * creates the hash tables for this class
     */
    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        // The generator is seeded per class, so the tables are identical for every Jade instance.
        // chashes gets two more entries than there are players.
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    /**
     * Passes the turn and advances history without changing stones, lastCell or plane;
     * lastHashDelta is not updated here.
     */
    @Override
    public void nullMove()
    {
        // advance lastPlayer and mover
        advancePlayer();
        histCount++;
        resetActions();
    }

    /**
     * Tray and indicator cells sit just past the board. On a 25-cell board, who 1, 2 and 3 give
     * 25, 26 and 27, matching the three extra positions JadeBoard appends.
     */
    int offCell(int who)
    {
        return topology.cellCount() + who - 1;
    }
}
