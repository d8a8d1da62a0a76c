/*
 * Runs a two-player tile game on bitboards. Player 1 first places the sea god, two sea tiles, the
 * land god and two land tiles on empty cells, and player 2 then picks a terrain. After that, each
 * turn moves the mover's god to an empty cell that lies in a straight orthogonal line from any
 * tile of the god's connected group, and that cell joins the terrain. generateActions builds the
 * legal moves from the setup step (histCount) or from the mover's god and terrain, while
 * applyAction updates the bitboards, god cells and incremental hash. After the choice and after
 * each move, checkConnectionWin compares the largest closed terrain regions to settle the game,
 * and a player with no move passes and loses.
 */
package game.panades.kuniumi;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.chess.ChessImageSkin;

/** 
 * Kuniumi, an abstract strategy board game for two players.
 * Player 1 places the sea and land tiles with their gods, player 2 then chooses a side.
 */
@SuppressWarnings("serial")
public final class KuniUmiGame extends BaseGame
{
    /**
     * Slot indexes into board, gods and hashes; SEA and LAND equal player numbers 1 and 2, which
     * player1Land and getOwnedPieceCounts rely on.
     */
    private static final int EMPTIES = 0;
    private static final int SEA = 1;
    private static final int LAND = 2;

    /**
     * Bitboard context built from the topology's dimensions; copies share this reference.
     */
    private Context2D context;
    /**
     * Per-slot bitboards, of which only EMPTIES, SEA and LAND are read.
     */
    private IBitBoard2D[] board;
    /**
     * God cell per terrain, indexed by SEA and LAND; -1 until that god is placed, which drawables
     * checks.
     */
    private int[] gods;
    /**
     * Terrain of the player to move once the choice is made. advp flips it by xor 3 together with
     * the mover; during setup it goes from 0 to 3, and ChooseSide then overwrites it.
     */
    private int side;

    public KuniUmiGame()
    {
    }

    @Override
    final public KuniUmiGame deepCopy()
    {
        return new KuniUmiGame(this);
    }

    public KuniUmiGame(KuniUmiGame that)
    {
        super(that);
        // The context reference is shared, while each bitboard goes through deepCopy and gods is
        // cloned.
        this.context = that.context;
        this.board = new IBitBoard2D[that.board.length];
        for ( int who=0; who < board.length; ++who)
        {
            this.board[who] = that.board[who].deepCopy();
        }
        this.side = that.side;
        this.gods = that.gods.clone();
    }

    @Override
    final public void init(Object resolver, Object jsonvals) throws FactoryException
    {
        super.init(resolver, jsonvals);
        this.context = new Context2D(topology.dimensions());
        // Six more slots than players, although only slots 0 to 2 are used.
        this.board = new IBitBoard2D[numPlayers + 6];
        for (int who = 0; who < board.length; ++who)
        {
            this.board[who] = context.createBitBoard2D();
        }
        // Set the empties
        this.board[0].flip(context);
        // Fresh gods
        this.gods = new int[]{0, -1, -1};
    }

    @Override
    public final List<ActionInstance> generateActions()
    {
        // Returns the cached list when it already holds actions.
        if (!actions.isEmpty()) return actions;
        
        // histCount 0 to 5 are player 1's six placements, each allowed on any empty cell, and 6 is
        // player 2's terrain choice.
        if (histCount < 6)
        {
            // Initial tile placements
            for (int to = board[EMPTIES].nextSetBit(0); to >= 0; to = board[EMPTIES].nextSetBit(to+1))
            {
                actions.add(new Add(to));
            }
        }
        else if (histCount == 6)
        {
            // Player 2 only choose land or sea.
            actions.add(new ChooseSide(SEA, "Play Sea"));
            actions.add(new ChooseSide(LAND, "Play Land"));
        }
        else // Normal play
        {
            // The island the god is on
            IBitBoard2D island = context.createBitBoard2D(gods[side]);
            BitBoard2DUtils.accreteSquareOrtho(context, island, board[side]);

            // All reachable squares
            IBitBoard2D reachable = island.deepCopy();
            
            // Look in each orthogonal direction
            for (int d : new int[]{0, 1, 2, 3})
            {
                IBitBoard2D shifted = island.deepCopy();
                BitBoard2DUtils.orthShift(context, shifted, d);
                // Slides the whole island one step at a time and carries on through occupied
                // cells, stopping once a shift adds nothing new; occupied cells are removed only
                // afterwards by the empties mask.
                while (!reachable.contains(shifted))
                {
                    reachable.or(shifted);
                    BitBoard2DUtils.orthShift(context, shifted, d);
                }
            }
            // Mask out occupied cells
            reachable.and(board[EMPTIES]);
           
            // Actions
            for (int to = reachable.nextSetBit(0); to >= 0; to = reachable.nextSetBit(to+1))
            {
                // Every target is an empty cell in an orthogonal line from some tile of the god's
                // island, and the god always moves from its current cell.
                actions.add(new Translate(gods[side], to));
            }

            // Add Pass
            if (actions.isEmpty())
            {
                // Passing is offered only when the god has no target, and applyAction scores it as
                // a loss.
                actions.add(new VoluntaryPass());
            }
        }

        return actions;
    }

    /**
     * Adds the cell to the terrain, toggling that terrain's hash key and clearing it from empties.
     * Callers pass only empty cells, because every generated target is masked by empties.
     */
    private void setPiece(int side, int cell)
    {
        // Set the cell
        hash ^= hashes[side][cell];
        board[side].set(cell);
        // Remove from empties
        board[EMPTIES].clear(cell);
    }

    @Override
    final public void applyAction(ActionInstance ai)
    {
        final int from = ai.fromCell(this);
        final int to = ai.toCell(this);

        switch (ai.idx())
        {
        case Add.IDX: // Add a piece
        {
            // Cases follow the fixed setup order, first the god and then two tiles, for sea and
            // then for land, all played by player 1.
            switch (this.histCount)
            {
            case 0: // sea god
                gods[SEA] = to;
                // Row EMPTIES of hashes keys the god's cell, on top of the terrain key that
                // setPiece adds.
                hash ^= hashes[EMPTIES][to];
                setPiece(SEA, to);
                break;
            case 1: // sea
                setPiece(SEA, to);
                break;
            case 2: // sea
                setPiece(SEA, to);
                break;
            case 3: // land god
                gods[LAND] = to;
                hash ^= hashes[EMPTIES][to];
                setPiece(LAND, to);
                break;
            case 4: // land
                setPiece(LAND, to);
                break;
            case 5: // land
                setPiece(LAND, to);
                // The turn passes only after the sixth placement, to player 2 for the choice.
                advp();
                break;
            }
            break;
        }
        case Translate.IDX: // Move
        {
            // The old cell keeps its tile and the new cell becomes a tile as well, so each move
            // grows the mover's terrain by one cell.
            gods[side] = to; // Move the god
            // Set god in hash after move
            hash ^= hashes[EMPTIES][from];
            hash ^= hashes[EMPTIES][to];
            
            // Set the piece on its new cell
            setPiece(side, to);

            checkConnectionWin();
            advp();
            break;
        }
        case ChooseSide.IDX: // Choose side
        {
            // side becomes player 2's terrain; advp then flips it to player 1's terrain, because
            // player 1 moves next.
            side = ((Option)ai).choice();
            // Setup can already leave a terrain region with no empty neighbour, so the result is
            // checked as soon as the terrains are assigned.
            checkConnectionWin();
            advp();
            // Keyed by side after advp, which is the new mover's terrain.
            hash ^= chashes[side]; // hash in the chosen side
            break;
        }
        case VoluntaryPass.IDX: // Pass
        {
            // The passing player loses: xor 3 maps player 1 to 2 and player 2 to 1.
            winner = mover ^ 3;
            advp();
            break;
        }
        default:
            break;
        }

        // Hash in the consecutive pass count
        hash ^= chashes[consecutivePasses];
    }

    private void advp()
    {
        // Swaps the mover's key out and back in around the turn change, and flips side between SEA
        // and LAND in step with the mover.
        hash ^= phashes[mover];
        super.advancePlayer();
        side ^= 3;
        hash ^= phashes[mover];
    }

    private void checkConnectionWin()
    {
        // Indexed by terrain, with entry 0 unused. Each entry ends as the size of that terrain's
        // largest region with no empty orthogonal neighbour, or 0 if there is none.
        int[] largest = new int[3];

        for (int god : new int[]{LAND, SEA})
        {
            // find islands
            IBitBoard2D test = board[god].deepCopy();
            for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell+1))
            {
                IBitBoard2D island = context.createBitBoard2D(cell);
                BitBoard2DUtils.accreteSquareOrtho(context, island, board[god]);
                
                // Removing the whole region from test skips its other cells, so each region is
                // measured once.
                test.andNot(island);
                
                // Only regions cut off from every empty cell count, and a region that can still
                // grow is ignored.
                if (!board[EMPTIES].intersects(island.allOrthAdjacent(context)))
                {
                    largest[god] = Math.max(largest[god], island.cardinality());
                }
            }
        }
        
        // The terrain with the larger closed region wins. For example, land 4 against sea 3 gives
        // land, which is player 1 when player1Land holds. Equal nonzero sizes give a draw (-1),
        // and no closed region at all leaves winner unchanged.
        if (largest[LAND] > largest[SEA])
        {
            winner = player1Land() ? 1 : 2;
        }
        else if (largest[SEA] > largest[LAND])
        {
            winner = player1Land() ? 2 : 1;
        }
        else if (largest[SEA] > 0)
        {
            winner = -1;
        }
    }

    /**
     * Valid once the choice is made. Because side tracks the mover's terrain and SEA and LAND
     * equal 1 and 2, player 1 is Land exactly when mover differs from side: mover 1 with side LAND
     * (2) gives true, and mover 2 with side LAND gives false.
     */
    private boolean player1Land()
    {
        if (mover != side)
            return true;
        return false;
    }

    @Override
    final public String stateDescription()
    {
        // Setup steps get fixed texts that match the histCount cases in applyAction.
        if (histCount < 7)
        {
            switch (histCount)
            {
            case 0:
                return "Player 1 to place the sea god.";
            case 1:
            case 2:
                return "Player 1 to place a sea tile.";
            case 3:
                return "Player 1 to place the land god.";
            case 4:
            case 5:
                return "Player 1 to place a land tile.";
            case 6:
                return "Player 2 to choose Land/Sea.";
            default:
                break;
            }
        }
        return super.stateDescription();
    }

    @Override
    public String getPlayerName(int who)
    {
        // Terrain labels appear only once the choice at histCount 6 has been applied.
        if (histCount < 7) return who==1 ? "Player 1" : "Player 2";
        StringBuilder sb = new StringBuilder();
        sb.append(who==1 ? "p1" : "p2");
        if (player1Land())
            sb.append(who==1 ? "(Land)" : "(Sea)");
        else
            sb.append(who==1 ? "(Sea)" : "(Land)");
        return sb.toString();
    }

    @Override
    final public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        // Square counters draw the terrain tiles, and chess images draw the gods.
        skins.add(new SquareCounterSkin());
        skins.add(new ChessImageSkin());
        return skins;
    }
    
    @Override
    final public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell: topology.liveCells())
        {
            // SquareCounterSkin keys follow the terrain index, so sea tiles use key 1 (blue) and
            // land tiles use key 2 (green).
            if (board[SEA].get(cell))
                drawables.add(new DrawableItem(cell, SquareCounterSkin.key(SEA)));
            if (board[LAND].get(cell))
                drawables.add(new DrawableItem(cell, SquareCounterSkin.key(LAND)));
        }
        // Both gods share the same image key; a negative cell means that god is not yet placed.
        if (gods[SEA]>=0)
            drawables.add(new DrawableItem(gods[SEA], ChessImageSkin.key(1, 0)));
        if (gods[LAND]>=0)
            drawables.add(new DrawableItem(gods[LAND], ChessImageSkin.key(1, 0)));
        
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] counts = new int[numPlayers+1];
        for (int who = 0; who < counts.length && who < board.length; ++who)
        {
            if (board[who] != null)
                counts[who] = board[who==LAND||who==SEA ? (histCount >= 7 && player1Land() ? who ^ 3 : who) : EMPTIES].cardinality();
        }
        return counts;
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());
        // Row EMPTIES of this table doubles as the god-position key; chashes serves both the
        // consecutive-pass count and the chosen-side key.
        hashes = HashGenerator.hashArray2D(r, pieceDim+5, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
