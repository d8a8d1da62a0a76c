/*
 * Plays Dou shou qi, in which ranked animal pieces move on a board with water, traps and a den for
 * each side, and a player wins by stepping into the opponent's den. owners holds one bitboard per
 * player, and pieces records the animal rank on each cell; setPiece and removePiece keep these,
 * the Zobrist hash and the per-player scores in step. generateActions walks the mover's pieces and
 * applies movement rules for each kind: the rat may enter water, the lion and tiger jump across
 * water, and the elephant cannot take a rat. applyAction carries out a move or a pass and hands
 * over the turn, and calcHeuristics exposes the running scores.
 */
package game.trad.doushouqi;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

/**
 * Dou shou qi: animal pieces of ranked strength race to enter the opponent's den.
 */
public final class DouShouQi extends BaseGame implements MinimaxGame
{

    /**
     * Ranks run 1 to 8, and a higher rank may take an equal or lower one; the value also indexes
     * the score tables and the hash rows.
     */
    private static final int RAT = 1;
    private static final int CAT = 2;
    private static final int WOLF = 3;
    private static final int DOG = 4;
    private static final int LEOPARD = 5;
    private static final int TIGER = 6;
    private static final int LION = 7;
    private static final int ELEPHANT = 8;
    /**
     * Material value added per piece kind, indexed by rank; index 0 is for an empty cell.
     */
    private static final int PIECE_SCORES[] = new int[]
            {0, 42, 8, 18, 32, 50, 92, 118, 128};
    private static final int PIECE_SCORES2[] = new int[]
            {0, 42, 8, 18, 32, 50, 92, 118, 128};
    /**
     * Positional bonus by cell seen from player 1; player 2 reads it at the point-mirrored index,
     * so both sides score alike relative to their own starting side.
     */
    private static final int CELL_SCORES[] = new int[]
            {0, 10, 15, 30, 15, 10, 0,
                    1, 2, 20, 15, 20, 2, 1,
                    3, 5, 5, 10, 5, 5, 3,
                    6, 25, 25, 15, 25, 25, 6,
                    10, 25, 25, 21, 25, 25, 10,
                    15, 25, 25, 36, 25, 25, 15,
                    21, 28, 36, 45, 36, 28, 21,
                    15, 36, 45, 55, 45, 36, 15,
                    10, 45, 55, 66, 55, 45, 10};
    private static final int CELL_SCORES2[] = new int[]
            {0, 1, 5, 20, 5, 1, 0,
                    1, 2, 10, 5, 10, 2, 1,
                    3, 5, 5, 10, 5, 5, 3,
                    6, 25, 25, 15, 25, 25, 6,
                    10, 25, 25, 21, 25, 25, 10,
                    15, 25, 25, 36, 25, 25, 15,
                    21, 28, 36, 45, 36, 28, 21,
                    15, 36, 45, 55, 45, 36, 15,
                    10, 45, 55, 66, 55, 45, 10};
    private IBitBoard2D[] owners;
    // trap(s) are adjacent to dens.
    private IBitBoard2D[] traps;
    // den(s) are bases.
    private IBitBoard2D[] dens;
    // water bitboard
    private IBitBoard2D water;
    private int pieces[];
    // helper object.
    private Context2D context;
    // scores based on the pieces, by cell, by player.
    private int scores[];


    @Override
    public DouShouQi deepCopy()
    {
        return new DouShouQi(this);
    }

    public DouShouQi()
    {
        // serialization.
    }

    public DouShouQi(DouShouQi that)
    {
        super(that);
        this.context = that.context;
        // Player bitboards are deep-copied because moves change them, while traps, dens and water
        // are fixed after init and are shared.
        this.owners = new IBitBoard2D[that.owners.length];
        for (int i = 0; i < this.owners.length; i++)
        {
            if (that.owners[i] != null)
            {
                this.owners[i] = that.owners[i].deepCopy();
            }
        }
        this.pieces = that.pieces.clone();
        this.scores = that.scores.clone();
        // these are fixed.
        this.traps = that.traps;
        this.dens = that.dens;
        this.water = that.water;
    }

    @Override
    public final void init(final Object m, final Object p) throws FactoryException
    {
        super.init(m, p);
        context = new Context2D(topology.dimensions());
        owners = new IBitBoard2D[numPlayers + 1];
        for (int i = 0; i < owners.length; i++)
        {
            owners[i] = context.createBitBoard2D();
        }
        pieces = new int[topology.cellCount()];
        scores = new int[numPlayers + 1];
        // topology.dimensions() gives columns first and then rows.
        final int COLS = topology.dimensions()[0], ROWS = topology.dimensions()[1];

        traps = new IBitBoard2D[numPlayers + 1];
        dens = new IBitBoard2D[numPlayers + 1];
        water = context.createBitBoard2D();
        // Each den is the middle cell of its home row, and its traps are the cells orthogonally
        // next to it.
        dens[1] = context.createBitBoard2D(topology.calcCellId(COLS / 2, 0));
        traps[1] = dens[1].allOrthAdjacent(context);
        dens[2] = context.createBitBoard2D(topology.calcCellId(COLS / 2, ROWS - 1));
        traps[2] = dens[2].allOrthAdjacent(context);
        // Water fills the rows from 3 up to ROWS - 4 and, in each, columns 1 to COLS/2 - 1 and
        // their mirrors; with COLS = 7 that is columns 1, 2, 4 and 5, leaving the middle column
        // and both edges as land.
        for (int i = 3; i < ROWS - 3; i++)
        {
            for (int j = 1; j < COLS / 2; j++)
            {
                water.set(topology.calcCellId(j, i));
                water.set(topology.calcCellId(COLS - 1 - j, i));
            }
        }

        setPiece(1, TIGER, topology.calcCellId(0, 0));
        setPiece(1, LION, topology.calcCellId(6, 0));
        setPiece(1, CAT, topology.calcCellId(1, 1));
        setPiece(1, DOG, topology.calcCellId(5, 1));
        setPiece(1, ELEPHANT, topology.calcCellId(0, 2));
        setPiece(1, WOLF, topology.calcCellId(2, 2));
        setPiece(1, LEOPARD, topology.calcCellId(4, 2));
        setPiece(1, RAT, topology.calcCellId(6, 2));

        // Player 2's pieces go on the point reflection of player 1's cells, cellCount - 1 - id, so
        // the two armies face each other.
        setPiece(2, TIGER, topology.cellCount() - 1 - topology.calcCellId(0, 0));
        setPiece(2, LION, topology.cellCount() - 1 - topology.calcCellId(6, 0));
        setPiece(2, CAT, topology.cellCount() - 1 - topology.calcCellId(1, 1));
        setPiece(2, DOG, topology.cellCount() - 1 - topology.calcCellId(5, 1));
        setPiece(2, ELEPHANT, topology.cellCount() - 1 - topology.calcCellId(0, 2));
        setPiece(2, WOLF, topology.cellCount() - 1 - topology.calcCellId(2, 2));
        setPiece(2, LEOPARD, topology.cellCount() - 1 - topology.calcCellId(4, 2));
        setPiece(2, RAT, topology.cellCount() - 1 - topology.calcCellId(6, 2));
        // cap draws.
        maxMoves = 300;
    }

    @Override
    public final List<ActionInstance> generateActions()
    {
        if (!actions.isEmpty())
        {
            return actions;
        }
        // generate all free cells not in either owner.
        IBitBoard2D empties = owners[1].deepCopy();
        empties.or(owners[2]);
        empties.flip(context);
        int from = owners[mover].nextSetBit(0);
        while (from >= 0)
        {
            switch (pieces[from])
            {
                case RAT:
                {
                    // can enter den of opponent.
                    // cannot enter own den.
                    for (int to : topology.neighbours()[from])
                    {
                        // The rat moves one step in any neighbour direction, water included, and
                        // may not step into its own den.
                        if (!dens[mover].get(to) && (empties.get(to) || ratCanCapture(from, to)))
                        {
                            actions.add(new Translate(from, to));
                        }
                    }
                } break;
                case LION:
                case TIGER:
                {
                    // Along each radial, empty water cells are passed over, and the first land
                    // cell reached is the only target; next to land that is a plain step, across
                    // water it is a jump.
                    for (int[] l : topology.radials()[from])
                    {
                        for (int to : l)
                        {
                            if (water.get(to))
                            {
                                // a piece in the water blocks the jump.
                                if (pieces[to] != 0)
                                {
                                    // Any piece in the water, of either side, stops the jump along
                                    // this radial.
                                    break;
                                }
                            }
                            else
                            {
                                if (!dens[mover].get(to) && (empties.get(to) || canCapture(from, to)))
                                {
                                    actions.add(new Translate(from, to));
                                }
                                break;
                            }
                        }
                    }
                } break;
                case ELEPHANT:
                {
                    for (int to : topology.neighbours()[from])
                    {
                        // The elephant cannot enter water, and elephantCanCapture keeps it from
                        // taking a rat.
                        if (!dens[mover].get(to) &&
                                !water.get(to) && (empties.get(to) || elephantCanCapture(from, to)))
                        {
                            actions.add(new Translate(from, to));
                        }
                    }
                } break;
                default:
                    // cats, wolfs, leopards, dogs.
                {
                    for (int to : topology.neighbours()[from])
                    {
                        if (!dens[mover].get(to) && !water.get(to) && (empties.get(to) || canCapture(from, to)))
                        {
                            actions.add(new Translate(from, to));
                        }
                    }
                } break;
            }
            from = owners[mover].nextSetBit(from + 1);
        }
        if (actions.isEmpty())
        {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * An opposing piece can be taken if its rank is no higher than the elephant's and it is not a
     * rat, or if it stands on one of the mover's traps.
     */
    private boolean elephantCanCapture(final int from, final int to)
    {
        if (owners[mover ^ 0x3].get(to))
        {
            if ((pieces[from] >= pieces[to] && pieces[to] != RAT)
                    || traps[mover].get(to))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The rat takes only a rat, an elephant when the rat is not itself in water, or any piece
     * standing on the mover's traps.
     */
    private boolean ratCanCapture(final int from, final int to)
    {
        if (owners[mover ^ 0x3].get(to))
        {
            if ((pieces[to] == RAT)
                    // can capture an elephant if not in the water.
                    || (pieces[to] == ELEPHANT && !water.get(from)) || traps[mover].get(to))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The rule for every other piece: an opposing piece of equal or lower rank, or any piece
     * standing on the mover's traps, where traps[mover] are the cells around the mover's own den.
     */
    private boolean canCapture(final int from, final int to)
    {
        if (owners[mover ^ 0x3].get(to))
        {
            if (pieces[from] >= pieces[to] || traps[mover].get(to))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void applyAction(final ActionInstance ai)
    {
        // A pass is generated only when the mover has no move, and it gives the game to the
        // opponent.
        if (ai.isPass())
        {
            winner = mover ^ 0x3;
            hash ^= chashes[mover];
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];
            return;
        }
        final int from = ai.fromCell(this), to = ai.toCell(this);
        // A captured enemy piece is removed first, so its hash and score are taken out before the
        // capturing piece lands.
        if (owners[mover ^ 0x3].get(to))
        {
            removePiece(mover ^ 0x3, to);
        }
        // add this piece to new cell.
        setPiece(mover, pieces[from], to);
        removePiece(mover, from);
        // check if winner by den.
        if (dens[mover ^ 0x3].get(to))
        {
            winner = mover;
        }
        // The side-to-move keys are XORed on either side of the turn change.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    private void setPiece(final int mover, final int piece, final int to)
    {
        pieces[to] = piece;
        owners[mover].set(to);
        // Hash rows are grouped by player: player 1 uses rows 1 to 8 and player 2 rows 9 to 16, so
        // a player-2 lion (7) uses row 15.
        hash ^= hashes[(mover - 1) * 8 + piece][to];
        scores[mover] += debug ? PIECE_SCORES2[piece] : PIECE_SCORES[piece];
        // For player 2 the cell is mirrored, so cell cellCount - 1 reads the same bonus as cell 0
        // does for player 1.
        int temp = (mover == 1 ? to : (topology.cellCount() - to - 1));
        scores[mover] += debug ? CELL_SCORES2[temp] : CELL_SCORES[temp];
    }

    private void removePiece(final int mover, final int from)
    {
        int piece = pieces[from];
        hash ^= hashes[(mover - 1) * 8 + piece][from];
        pieces[from] = 0;
        owners[mover].clear(from);
        scores[mover] -= debug ? PIECE_SCORES2[piece] : PIECE_SCORES[piece];
        // Uses the same mirroring and table choice as setPiece, so removing a piece exactly undoes
        // the score it added.
        int temp = (mover == 1 ? from : (topology.cellCount() - from - 1));
        scores[mover] -= debug ? CELL_SCORES2[temp] : CELL_SCORES[temp];
    }

    @Override
    public final List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new MergedImageSkin());
        skins.add(new PieceSkin());
        return skins;
    }

    @Override
    public final List<DrawableItem> drawables(final Object skin)
    {
        final List<DrawableItem> drawables = super.drawables(skin);

        for (int cell : topology.liveCells())
        {
            // Board features are drawn before the pieces; a cell can be both a trap and a den
            // marker only if the sets overlap.
            if (dens[1].get(cell) || dens[2].get(cell))
            {
                // den
                drawables.add(new DrawableItem(cell, PieceSkin.key(1)));
            }
            if (traps[1].get(cell) || traps[2].get(cell))
            {
                // trap
                drawables.add(new DrawableItem(cell, PieceSkin.key(2)));
            }
            if (water.get(cell))
            {
                // water
                drawables.add(new DrawableItem(cell, PieceSkin.key(3)));
            }
        }
        for (int j = 1; j <= numPlayers; j++)
        {
            int cell = owners[j].nextSetBit(0);
            while (cell >= 0)
            {
                drawables.add(new DrawableItem(cell, MergedImageSkin.key(j, pieces[cell])));
                cell = owners[j].nextSetBit(cell + 1);
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        int res[] = new int[owners.length];
        for (int i = 0; i < owners.length; i++)
        {
            if (owners[i] != null)
            {
                res[i] = owners[i].cardinality();
            }
        }
        return res;
    }

    @Override
    public final void initHashes(final int pieceCount, final int cellCount, final int playerCount)
    {
        final Random rand = HashGenerator.classRng(this.getClass());
        // eight animals per player, plus the empty slot.
        this.hashes = HashGenerator.hashArray2D(rand, 8 * 2 + 1, cellCount);
        this.phashes = HashGenerator.hashArray1D(rand, playerCount);
        this.chashes = HashGenerator.hashArray1D(rand, playerCount + 2);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }

    @Override
    public int[] calcHeuristics()
    {
        // The array returned is the object's own running scores, indexed by player.
        return scores;
    }

    @Override
    public boolean isStable()
    {
        return true;
    }

    @Override
    public boolean isHeuristic()
    {
        return true;
    }
}
