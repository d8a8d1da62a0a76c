/*
 * Runs a capture game on a shared board of unowned pieces worth 1 to 4 points. init gives every
 * cell a value, either a seeded random mix or all 1, and starts player 1. Each player's first turn
 * removes one piece and scores its value; after that, any piece may jump an occupied neighbour
 * into the empty cell beyond it and score the captured value. generateActions builds and caches
 * the legal list for the current phase, and applyAction updates board, scores and an incremental
 * XOR hash. lastPiece carries a multi-jump chain across calls, so the turn only passes once no
 * further jump exists or the player passes, and the game ends when no action remains, with the
 * highest score winning.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.JumpCapture;
import aiai.core.action.hashless.Remove;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import game.HeuristicGame;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 *  Each player first removes a piece, then pieces are jumped over and captured.
 *  <p>
 *  After a capture the same piece may jump again if a further capture is available;
 *  otherwise, or after a voluntary pass, the turn ends.
 */
public final class LeapFrog extends HeuristicGame implements PieceSkin
{
    /**
     * Point value of the piece on each cell, 1 to 4, with 0 meaning the cell is empty.
     */
    private int[] board;
    /**
     * Score per player, indexed from 1; slot 0 stays unused.
     */
    private int[] counts;
    /**
     * Cell of the piece that must continue a jump chain, or -1 when no chain is in progress; while
     * it is set, row 0 of hashes at that cell is mixed into the hash.
     */
    private int lastPiece = -1;
    /**
     * Keys per player and score value, so a score change can be XORed out and back in.
     */
    private long[][] countHashes;
    /**
     * Read from the noOrdering JSON option and carried across copies.
     */
    private boolean noOrdering = false;

    public LeapFrog()
    {
    }

    @Override
    public LeapFrog deepCopy()
    {
        return new LeapFrog(this);
    }

    /**
     * Board and scores are copied, so moves on the copy leave the source unchanged.
     */
    public LeapFrog(LeapFrog target)
    {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        counts = Arrays.copyOf(target.counts, target.counts.length);
        lastPiece = target.lastPiece;
        noOrdering = target.noOrdering;
        countHashes = target.countHashes;	// Hash tables are shared between copies
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        final int cellCount = topology.cellCount();
        board = new int[cellCount];
        counts = new int[numPlayers + 1];
        final boolean useColours = JSONUtilities.findBoolean(json, "useColours", true);

        if (useColours)
        {
            final int total = topology.cellCount();
            // Tier sizes use integer division: with 50 cells green is 5, red 10 and yellow 15, so
            // permutation slots 0-4 get value 4, slots 5-14 get 3, slots 15-29 get 2 and the
            // remaining 20 get 1.
            final int green = total/10;
            final int red = 2 * total/10;
            final int yellow = 3 * total/10;
            // Seeding the shuffle from seed makes the layout reproducible for a given seed.
            final int[] cells = FastMaths.randomPermutation(new Random(seed), topology.cellCount());

            for (int i = 0; i < cells.length; ++i)
            {
                if (i < green)
                    board[cells[i]] = 4;
                else if (i < green + red)
                    board[cells[i]] = 3;
                else if (i < green + red + yellow)
                    board[cells[i]] = 2;
                else
                    board[cells[i]] = 1;
            }
        }
        else
            Arrays.fill(board, 1);

        noOrdering = JSONUtilities.findBoolean(json, "noOrdering", false);
        // Player 1 always moves first after init.
        mover = 1;
    }

    @Override
    public boolean isTerminal()
    {
        // A winner already recorded, including -1 for a draw, short-circuits without regenerating
        // actions.
        if (winner != 0)
            return true;

        // generateActions caches its list, so this call also primes the actions for later use.
        generateActions();

        if (actions.size() == 0)
        {
            winner = 0;
            int winningScore = 0;

            // Picks the highest score; a score equal to the best so far sets winner to -1, and a
            // later strictly higher score overrides that draw. Example: scores 7 and 7 give -1,
            // and scores 0 and 0 also end as a draw, because the first 0 already equals the
            // starting best.
            for (int i = 1; i < counts.length; ++ i)
                if (counts[i] > winningScore)
                {
                    winningScore = counts[i];
                    winner = i;
                }
                else if (counts[i] == winningScore)
                {
                    winner = -1;
                }
        }

        if (winner != 0)
            return true;

        return false;
    }

    @Override
    public String stateDescription()
    {
        if (isTerminal())
        {
            if (winner == 0)
                throw new UnsupportedOperationException("Use negative winner to show draw");

            // Negative winners index STATE_DESCRIPTIONS by their magnitude, so the draw value -1
            // reads entry 1.
            if (winner <= 0)
                return STATE_DESCRIPTIONS[-winner];

            final StringBuilder sb = new StringBuilder();
            sb.append("Player ").append(winner).append(" won (");
            for (int i = 1; i < counts.length; ++i)
            {
                if (i > 1)
                    sb.append(" vs ");
                sb.append(counts[i]);
            }
            sb.append(").");
            return sb.toString();
        }

        // The first numPlayers moves form the removal phase, matching generateActions.
        if (histCount < numPlayers)
            return new StringBuilder("Player ").append(mover).append(" to remove a piece.").toString();

        final StringBuilder sb = new StringBuilder();
        sb.append("Player ").append(mover).append(" to jump (");
        for (int i = 1; i < counts.length; ++i)
        {
            if (i > 1)
                sb.append(" vs ");
            sb.append(counts[i]);
        }
        sb.append(").");
        return sb.toString();
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // A non-empty list is returned as cached; it stays in force until resetActions clears it,
        // as nullMove does.
        if (actions.size() > 0)
            return actions;

        if (histCount < numPlayers)		// Each player's first move removes a piece
        {
            // Any occupied cell may be removed, whatever its value.
            for (int cell = 0; cell < board.length; ++cell)
                if (board[cell] != 0)
                {
                    ActionInstance ai = new Remove(cell);
                    actions.add(ai);
                }
        }
        else
        if (lastPiece >= 0)
        {
            // During a chain only the chain piece may jump, and a pass is always added so the
            // player can stop early.
            final int maxD = topology.numDirections();

            for (int d = 0; d < maxD; ++d)
            {
                int vPos = topology.adjacencies()[lastPiece][d];

                // A jump needs an occupied neighbour in direction d and an empty cell directly
                // beyond it in the same direction; a negative adjacency means off the board.
                if (vPos >= 0 && board[vPos] != 0)
                {
                    int lPos = topology.adjacencies()[vPos][d];

                    if (lPos >= 0 && board[lPos] == 0)
                    {
                        ActionInstance ai = new JumpCapture(lastPiece, lPos, vPos);
                        actions.add(ai);
                    }
                }
            }

            actions.add(new VoluntaryPass());
        }
        else
        {
            // With no chain, every occupied cell is a candidate jumper, since pieces belong to no
            // player.
            for (int cell = 0; cell < board.length; ++cell)
                if (board[cell] != 0)
                {
                    final int maxD = topology.numDirections();

                    for (int d = 0; d < maxD; ++d)
                    {
                        int vPos = topology.adjacencies()[cell][d];

                        if (vPos >= 0 && board[vPos] != 0)
                        {
                            int lPos = topology.adjacencies()[vPos][d];

                            if (lPos >= 0 && board[lPos] == 0)
                            {
                                ActionInstance ai = new JumpCapture(cell, lPos, vPos);
                                actions.add(ai);
                            }
                        }
                    }
                }
        }

        return actions;
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        // generateActions offers a pass only mid-chain, so lastPiece here is the chain cell whose
        // marker key is removed before the turn passes below.
        if (ai.isPass())
        {
            // Last jump has now finished
            hash ^= hashes[0][lastPiece];
            lastPiece = -1;
        }
        else
        if (ai instanceof Remove)
        {
            final int cell = ((Remove) ai).cell();
            final int val = board[cell];
            // Removal swaps the mover's old score key for the new one, then removes the piece's
            // own key before emptying the cell.
            hash ^= countHashes[mover][counts[mover]];
            counts[mover] += val;
            hash ^= countHashes[mover][counts[mover]];
            hash ^= hashes[val][cell];
            board[cell] = 0;
        }
        else
        {
            final JumpCapture hop = (JumpCapture) ai;
            final int from = hop.getFrom();
            final int to = hop.getTo();
            final int via = hop.capture(this);
            // The jumping piece keeps its value: its key is added at to, and board[from] still
            // holds val when its key is XORed out at from.
            int val = board[from];
            hash ^= hashes[val][to];
            board[to] = val;
            hash ^= hashes[board[from]][from];
            board[from] = 0;
            hash ^= countHashes[mover][counts[mover]];
            // The captured value is added to the mover's score, with score keys swapped around the
            // change, and the jumped cell's key is removed before that cell is emptied.
            counts[mover] += board[via];
            hash ^= countHashes[mover][counts[mover]];
            hash ^= hashes[board[via]][via];
            board[via] = 0;

            // Any earlier chain marker is cleared before deciding afresh whether the landed piece
            // can jump again.
            if (lastPiece >= 0)
            {
                hash ^= hashes[0][lastPiece];
                lastPiece = -1;
            }

            final int maxD = topology.numDirections();

            // The loop stops at the first jump found from the landing cell, setting lastPiece
            // there and mixing in its marker so chained and unchained positions hash differently.
            for (int d = 0; d < maxD && lastPiece == -1; ++d)
            {
                final int vPos = topology.adjacencies()[to][d];

                if (vPos >= 0 && board[vPos] != 0)
                {
                    final int lPos = topology.adjacencies()[vPos][d];

                    if (lPos >= 0 && board[lPos] == 0)
                    {
                        lastPiece = to;
                        hash ^= hashes[0][lastPiece];
                    }
                }
            }
        }

        if (lastPiece < 0)	// Turn ends when no further jump is available or after a voluntary pass
        {
            // The player key is swapped around advancePlayer so the hash tracks whose turn it is.
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
        }
    }

    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(this);
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        final List<DrawableItem> results = super.drawables(resolver);

        final int numCells = topology.cellCount();

        for (int cell = 0; cell < numCells; ++cell)
        {
            // While a chain is in progress, every piece except the chain piece gets the x suffix,
            // which createGraphics maps to a shrunken image.
            final boolean isActive = cell == lastPiece || lastPiece == -1;
            final String qualifier = isActive ? "" : "x";

            if (board[cell]  != 0)
                results.add(new DrawableItem(cell, key(board[cell]) + qualifier));
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Pieces have no owner, so every occupied cell is counted in slot 0 and the player slots
        // stay 0.
        final int[] count = new int[numPlayers + 1];

        for (int cell = 0; cell < board.length; ++cell)
            if (board[cell] != 0)
                ++count[0];

        return count;
    }

    @Override
    public String[] displayKeys(Object state)
    {
        return null;
    }

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int junk, EnumSet<DisplayFlag> flags)
    {
        // Colour index per piece value, with value 0 left at index 0; images are built for values
        // 0 to 4.
        final int[] indexes = new int[5];
        indexes[1] = 1;
        indexes[2] = 5;
        indexes[3] = 4;
        indexes[4] = 3;
        final int[] colourIndexes = indexes;

        for (int who = 0; who <= 4; ++who)
        {
            BufferedImage imgDisc = new DiscImage(width, colourIndexes[who]);
            ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, imgDisc);
            imageSets.put(key(who), imgSetA);
            // Each value also gets an x variant shrunk by shrimpify at 50, used for pieces that
            // cannot move during a chain.
            ImageSet imgSetB = new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(imgDisc, 50));
            imageSets.put(key(who) + "x", imgSetB);
        }

        return width;
    }

    /**
     * Keys must match between createGraphics and drawables; for example, value 3 gives Frog#3 and
     * Frog#3x.
     */
    public static String key(int who)
    {
        return "Frog#" + who;
    }

    @Override
    public int[] calcHeuristics()
    {
        // Returns the live scores array, indexed by player with slot 0 unused.
        return counts;
    }

    @Override
    public void initHashes()
    {
        // Five piece rows cover values 0 to 4, with row 0 holding the chain markers.
        initHashes(5, topology.cellCount(), numPlayers + 1);
    }

    @Override
    protected void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        // All tables draw from one class-seeded generator in a fixed order, so reordering these
        // calls changes every key.
        final Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        // Score keys are indexed by the score itself, so each player gets four entries per cell,
        // matching the top piece value of 4.
        countHashes = HashGenerator.hashArray2D(r, playerDim, boardDim * 4);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove()
    {
        // Drops any chain in progress and removes its marker, then hands over the turn with the
        // player key swapped, counts the move in histCount and clears the cached actions so they
        // are rebuilt.
        if (lastPiece >= 0)
        {
            hash ^= hashes[0][lastPiece];
        }

        lastPiece = -1;
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
        ++histCount;
        resetActions();
    }

    @Override
    public boolean isStable()
    {
        return true;
    }
}
