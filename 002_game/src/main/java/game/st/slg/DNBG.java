/*
 * Plays a wall-placing game on a grid: each move sets one side of a cell, and closing the fourth
 * side of a cell's tile awards that tile to the mover, who then moves again. Each board int packs
 * a tile value in bits 0-3 and one wall flag per direction in bits 4-7, while owners and collected
 * record who took what, and cumScores turns collected into scores. Every state change XORs
 * matching keys into hash, so the tables from initHashes must exist before init's board loop and
 * before any move. drawables maps the same packed state onto tile, disc and wall images.
 */
package game.st.slg;

import aiai.core.action.ActionInstance;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

/**
 * Game of placing walls around tiles; closing the fourth wall of a tile collects it for the mover,
 * who then moves again.
 */
public class DNBG extends BaseGame implements SelfSortingDomain, MinimaxGame
{

    /**
     * Tile types come from the top two bits of a tile value (value >> 2), e.g. value 13 is type 3,
     * POINTS.
     */
    static final int TRIANGLE = 0;
    static final int SQUARE = 1;
    static final int MAJORITY = 2;
    static final int POINTS = 3;
    static int[] TYPES = new int[]{TRIANGLE, SQUARE, MAJORITY, POINTS};

    /**
     * Tile colours come from the low two bits of a tile value; only POINTS tiles use colour in
     * scoring and drawing.
     */
    static final int RED = 0;
    static final int GREEN = 1;
    static final int BLUE = 2;
    static final int CYAN = 3;
    static final int[] COLOURS = new int[]{RED, GREEN, BLUE, CYAN};

    /**
     * Number of set bits in a 4-bit wall mask, e.g. BITCOUNT[0b1011] is 3 walls.
     */
    private static final int[] BITCOUNT = new int[]
            {
                    0,//,0000
                    1,//,0001
                    1,//,0010
                    2,//,0011
                    1,//,0100
                    2,//,0101
                    2,//,0110
                    3,//,0111
                    1,//,1000
                    2,//,1001
                    2,//,1010
                    3,//,1011
                    2,//,1100
                    3,//,1101
                    3,//,1110
                    4//, 1111
            };

    /**
     * Wall flags start at bit 4, so the flag for direction d is 1 << (4 + d), leaving bits 0-3 for
     * the tile value.
     */
    private static final int WOFF = 4;

    // fields

    private int[] board;
    /**
     * Player who collected each cell's tile, 0 while unclaimed.
     */
    private int[] owners;
    /**
     * Per player, 16 counters: slots 0-2 count TRIANGLE, SQUARE and MAJORITY tiles, and slots
     * 12-15 count POINTS tiles by colour.
     */
    private int[][] collected;
    /**
     * Last placed cell and side, -1 until the first wall.
     */
    private int lastCell;
    private int lastDirn;
    /**
     * Tiles still open; reaching 0 triggers the final score.
     */
    private int tileCount;

    /**
     * Hash keys per history count, per [player][value][count] score state, and per [player][cell]
     * ownership.
     */
    private long[] hhashes;
    private long[] whashes;
    private long[][][] shashes;
    private long[][] ohashes;

    // Constructors

    public DNBG()
    {
        super();
    }

    /**
     * Copies the mutable state; the hash key tables are shared by reference because only
     * initHashes assigns them.
     */
    public DNBG(DNBG that)
    {
        super(that);
        this.board = that.board.clone();
        this.owners = that.owners.clone();
        // Row 0 is left as fresh zeros; only player rows 1..numPlayers are cloned.
        this.collected  = new int[numPlayers+1][16];
        for(int who=1;who<=numPlayers;who++)
        {
            this.collected[who] = that.collected[who].clone();
        }
        this.lastCell = that.lastCell;
        this.lastDirn = that.lastDirn;
        this.tileCount = that.tileCount;

        this.hhashes = that.hhashes;
        this.whashes = that.whashes;
        this.shashes = that.shashes;
        this.ohashes = that.ohashes;
    }

    // Methods

    public DNBG deepCopy()
    {
        return new DNBG(this);
    }


    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);

        this.board = new int[topology.cellCount()];
        this.owners = new int[topology.cellCount()];
        this.collected  = new int[numPlayers+1][16];
        this.lastCell = -1;
        this.lastDirn = -1;
        this.tileCount = 0;

        // The seeded generator makes the same seed give the same layout: each live cell gets a
        // value 0-15 with no walls, and its key is XORed into hash.
        Random r = new Random(seed);
        for(int cell:topology.liveCells())
        {
            this.board[cell] = r.nextInt(16);
            hash ^= hashes[board[cell]][cell];
            this.tileCount++;
        }
    }

    /**
     * @return name of game with parameterisation.
     */
    public String name()
    {
        // Appends the two grid dimensions, e.g. dimensions 5 and 4 give "(5x4)".
        String size = ""+topology.dimensions()[0] +"x"+topology.dimensions()[1];
        return super.name() + "("+size+")";
    }

    @Override
    public String getInitialStateDescription()
    {
        return "";
    }

    /**
     * Construct the list of available actions: one per wall not yet placed.
     */
    public List<ActionInstance> generateActions()
    {
        // reuse the list if already built
        if (actions.size() > 0) return actions;

        // Sides 0 and 1 are offered for every cell, and sides 2 and 3 only where adjacencies gives
        // no neighbour; an inner side 2 or 3 is left to the neighbouring cell, since applyAction
        // also walls the neighbour's opposite side.
        for(int cell:topology.liveCells())
        {
            if(canPlaceWall(cell,0))actions.add(new AddBarrier(cell,0));
            if(canPlaceWall(cell,1))actions.add(new AddBarrier(cell,1));
            if(topology.adjacencies()[cell][2]<0 && canPlaceWall(cell,2))actions.add(new AddBarrier(cell,2));
            if(topology.adjacencies()[cell][3]<0 &&canPlaceWall(cell,3))actions.add(new AddBarrier(cell,3));
        }

        return actions;
    }

    private final boolean canPlaceWall(int cell,int d)
    {
        // True when the wall bit for that direction is still clear.
        if((board[cell] & (1<<(WOFF+d)))==0) return true;
        return false;
    }

    private static final int value(int contents)
    {
        // The low nibble is the tile value, 0-15.
        return contents & 0x0F;
    }

    private static final int wallCount(int contents)
    {
        // Shifts off the value bits and counts the remaining wall flags, e.g. contents 0x7A has
        // walls 0111, giving 3; BITCOUNT has 16 entries, so contents must stay below 256.
        return BITCOUNT[contents >>>4];
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        if(ai.isPass())
        {
            // A pass swaps the pass-count key; two passes in a row score the game, and the turn
            // still advances.
            hash ^= chashes[consecutivePasses]; // swap out old value

            consecutivePasses++;
            hash ^= chashes[consecutivePasses];     // and insert incremented value

            if (consecutivePasses > 1)
            {
                calcWinner();
            }
            advancePlayer();
            return;
        }
        // get the action
        lastCell = ((AddBarrier) ai).cell();
        lastDirn = ((AddBarrier) ai).barrierD;
        // Placing a wall resets the pass count, so only back-to-back passes end the game.
        hash ^= chashes[consecutivePasses];    // swap out
        consecutivePasses = 0;
        hash ^= chashes[consecutivePasses];     // and insert reset value
        // The wall is set on the chosen cell and, if there is one, on the neighbour's opposite
        // side; if either closes a tile, continuation is true and the mover moves again. Closing
        // two tiles with one wall credits both to the mover and drops tileCount by 2.
        boolean continuation  = addWallToCell(lastCell,lastDirn);
        int next = topology.adjacencies()[lastCell][lastDirn];
        if(next>=0)
        {
            continuation |= addWallToCell(next,topology.opp(lastDirn));
        }

        // Scores once the last tile closes; the turn is then kept or passed as below.
        if(tileCount<=0) {calcWinner();}  // final score

        if(!continuation)
        {
            advancePlayer();
        }

    }

    private void calcWinner()
    {
        // Only players 1 and 2 are compared, and equal scores set winner to -1.
        int[] cumScores = cumScores();
        if(cumScores[1]>cumScores[2]) winner = 1;
        else if(cumScores[1]<cumScores[2]) winner = 2;
        else   winner=-1;
    }

    private final int[] cumScores()
    {
        // Triangles give count*(count+1)/2 (3 triangles: 6), squares give count squared (3
        // squares: 9), and majority gives 10 if that player holds more majority tiles than the
        // other. Each POINTS tile subtracts its colour number, so 2 tiles of colour 2 give -4 and
        // colour 0 gives 0.
        int[] cumScores = new int[numPlayers + 1];
        for (int who = 1; who <= numPlayers; who++)
        {
            for (int type : TYPES)
            {
                if(type==POINTS)
                { // scan through the colours
                    for (int colour = 0; colour < 4; colour++)
                    {
                        cumScores[who] += collected[who][12+colour] * -colour;
                    }
                }
                else
                {
                    int count = collected[who][type];
                    switch (type)
                    {
                        case TRIANGLE:
                            cumScores[who] += (count * (count + 1)) / 2;
                            break;
                        case SQUARE:
                            cumScores[who] += count * count;
                            break;
                        case MAJORITY:
                            // who ^ 3 maps player 1 to 2 and player 2 to 1, so this pairing
                            // assumes two players.
                            cumScores[who] += (count > collected[who ^ 3][type]) ? 10 : 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        return cumScores;
    }

    private boolean addWallToCell(int cell,int dirn)
    {
        // E.g. contents with walls 0111 gain side 3 to make 1111; the count becomes 4 and the tile
        // goes to the mover.
        setWall(cell, dirn);
        // once we reach four walls we score a tile
        int value = value(board[cell]);
        int wallCount = wallCount(board[cell]);
        if(wallCount == 4)
        {
            // The owner is the current mover because applyAction calls advancePlayer only after
            // both cells are processed.
            int who = mover;
            updateScore(who,value);
            owners[cell] = who;
            hash ^= ohashes[who][cell];
            tileCount--;
            return true;
        }
        return false;
    }

    private void updateScore(int who,int value)
    {
        // The score key at [who][value][collected[who][value]] is XORed out before the counter
        // update and in after it.
        hash ^= shashes[who][value][collected[who][value]];

        // POINTS tiles (values 12-15) are counted per colour in slot value; the other types share
        // one slot per type, e.g. value 6 increments slot 1.
        int type = value>>2;
        if(type==POINTS)
        {
            collected[who][value]++;
        }
        else
        {
            collected[who][type]++;
        }

        hash ^= shashes[who][value][collected[who][value]];
    }
    private void setWall(int cell, int dirn)
    {
        // The key for the old contents is XORed out and the key for the new contents in, so hash
        // tracks the wall bits; setting an existing wall leaves both unchanged.
        int wall = 1<<(WOFF+dirn);
        hash ^= hashes[board[cell]][cell];
        board[cell] |= wall;
        hash ^= hashes[board[cell]][cell];
    }

    /**
     * Advance the player, updating the hash for the mover and the history count.
     */
    public void advancePlayer()
    {
        // The mover key is swapped around the base advance, then the key for the current histCount
        // is XORed in; histCount must stay below 1000, the size of hhashes.
        hash ^= phashes[mover];
        super.advancePlayer();
        hash ^= phashes[mover];
        hash ^= hhashes[histCount];
    }

    @Override
    public String stateDescription()
    {
        int[] cumScores = cumScores();
        StringBuilder sb = new StringBuilder();
        sb.append(super.stateDescription()).append("\n");
        for (int who = 1; who <= numPlayers; who++)
        {
            // Recomputes the POINTS part here for display; the total after "=" comes from
            // cumScores.
            int points = 0;
            for (int col = 0; col < 4; col++)
            {
                points += collected[who][12+col] * -col;
            }
            sb.append(getPlayerName(who))
                    .append(" ▲").append(collected[who][0])
                    .append(" ■").append(collected[who][1])
                    .append(" >").append(collected[who][2])
                    .append(" Σ").append(points)
                    .append(" = ").append(cumScores[who])
                    .append("\n");
        }

        return sb.toString();
    }

    /**
     * Get a list of skins applicable to this game
     * Call super method, then add any local to the returned list as required.
     * @return List of available skins.
     */
    public List<Skin> skins()
    {
        // Adds this game's four skins after the inherited ones.
        List<Skin> skins = super.skins();

        skins.add(new CounterSkin());
        skins.add(new BarrierSkin());
        skins.add(new TileSkin());
        skins.add(new DiscSkin());

        return skins;
    }

    /**
     * @return a list of items that may be drawn, which will be rendered according to the Skin policy
     */
    @Override
    public List<DrawableItem> drawables(Object renderContext)
    {
        List<DrawableItem> result = super.drawables(renderContext);

        for(int cell:topology.liveCells())
        {
            int value = value(board[cell]);
            // Colour is the low two bits and type the high two; only POINTS tiles are drawn by
            // colour, and other types use key(type,type).
            int colour = value&0x03;
            int type = value>>2;
            if(type==POINTS)
            {
                result.add(new DrawableItem(cell, TileSkin.key(colour,type)));
            }
            else
            {
                result.add(new DrawableItem(cell, TileSkin.key(type,type)));
            }
            if(owners[cell]>0)
            {
               result.add(new DrawableItem(cell, DiscSkin.key(owners[cell])));
            }

        }


        // Walls are drawn with the same side rule as generateActions, mapped to edge positions by
        // SLGBoard.internalToDisplay and always shown with the player-0 bar image.
        for(int cell:topology.liveCells())
        {
            if (isWall(cell, 0)) result.add(new DrawableItem(SLGBoard.internalToDisplay(topology,cell,0), BarrierSkin.key(0,0)));
            if (isWall(cell, 1)) result.add(new DrawableItem(SLGBoard.internalToDisplay(topology,cell,1), BarrierSkin.key(0,1)));
            if (topology.adjacencies()[cell][2] < 0) {if (isWall(cell, 2)) result.add(new DrawableItem(SLGBoard.internalToDisplay(topology,cell,2), BarrierSkin.key(0,2))); }
            if (topology.adjacencies()[cell][3] < 0) {if (isWall(cell, 3)) result.add(new DrawableItem(SLGBoard.internalToDisplay(topology,cell,3), BarrierSkin.key(0,3))); }
        }

        return result;
    }

    private boolean isWall(int cell, int d)
    {
        if((board[cell] & (1<<(WOFF+d)))!=0) return true;
        return false;
    }

    /**
     * @return the number of pieces owned by each player. The '0' slot counts placed walls and unowned tiles.
     */
    public int[] getOwnedPieceCounts()
    {
        // Slot 0 adds every placed wall, counted with the same side rule, plus each unowned tile
        // through owners value 0.
        int[] count = new int[numPlayers + 1];
        for (int cell : topology.liveCells())
        {
            if (isWall(cell, 0)) count[0]++;
            if (isWall(cell, 1)) count[0]++;
            if (topology.adjacencies()[cell][2] < 0) {if (isWall(cell, 2)) count[0]++; }
            if (topology.adjacencies()[cell][3] < 0) {if (isWall(cell, 3)) count[0]++; }

            count[owners[cell]]++;
        }
        return count;
    }

    /**
     * Initialise the hash codes used for repetition detection.
     */
    public void initHashes()
    {
        // 2048 piece states cover every packed contents value up to 255.
        initHashes(2048, topology.cellCount(), numPlayers + 1);
    }

    /**
     * Initialise the hash codes used for repetition detection
     *
     * @param pieceDim  Number of different cell contents
     * @param boardDim  board dimensions
     * @param playerDim number of players
     */
    public void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());
        this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        ohashes = HashGenerator.hashArray2D(r,playerDim,boardDim);
        shashes = HashGenerator.hashArray3D(r,playerDim,16,boardDim);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        // chashes is indexed by consecutivePasses.
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        hhashes =HashGenerator.hashArray1D(r,1000);
        whashes = HashGenerator.hashArray1D(r,playerDim);
    }


    ////////////////////////
    //// MinimaxGame

    @Override
    public void nullMove()
    {
        // Passes the turn without a move and bumps histCount after the hash has used the old
        // count. It then clears the cached action list so generateActions rebuilds it.
        advancePlayer();
        histCount++;
        resetActions(); // forces recalc
    }
    // orders actions by the mover's resulting score, best first
    @Override
    public int compare(int a,int b)
    {
        // Plays each action on its own copy and compares the current mover's cumScores, so higher
        // scores sort first, e.g. 6 against 4 gives signum(4 - 6) = -1; each call makes two full
        // copies.
        DNBG g1 = this.deepCopy();
        DNBG g2 = this.deepCopy();
        g1.applyNthAction(a);
        g2.applyNthAction(b);

        double aScore = g1.cumScores()[mover];
        double bScore = g2.cumScores()[mover];

        return (int) Math.signum(bScore - aScore);
    }

    public int[] calcHeuristics()
    {
        // Scores are indexed by player, with slot 0 always zero.
        return cumScores();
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
