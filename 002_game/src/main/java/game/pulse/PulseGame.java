package game.pulse;

import aiai.core.action.ActionInstance;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class PulseGame extends BaseGame implements MinimaxGame {
    
    private static final int TT_ADD = 0;
    private static final int TT_ROTATE = 1;
    private static final int TT_PULSE = 2;

    /**
     * Starting stock per type for each player, indexed by type: green, blue, red.
     */
    private static final int OFF_GREEN = 6;
    private static final int OFF_BLUE = 4;
    private static final int OFF_RED = 2;

    static final int[] START_COUNTS = new int[] { OFF_GREEN, OFF_BLUE, OFF_RED };

    static final String[] PIECE_COLOURS = new String[] { "Green", "Blue", "Red" };
    
    static final String[][] PIECE_ROTATONS = new String[][]
    {
        /*Green*/   new String[] {"NW", "NE", "E", "SE", "SW", "W"},
        /*Blue*/    new String[] {"NW-SE", "NE-SW", "W-E"},
        /*red*/     new String[] {"NW-E-SW", "NE-W-SE"}
    };

    /**
     * For each type and rotation, the radial directions (0..5) that a pulse pushes along; the
     * inner index order must match PIECE_ROTATONS.
     */
    static final int[][][] PULSE_DIRECTIONS = new int[][][]
    {
        /*Green*/   new int[][] {
        new int[] {0},      // NW
        new int[] {1},      // NE
        new int[] {2},      // E
        new int[] {3},      // SE
        new int[] {4},      // SW
        new int[] {5},      // W
        },
        /*Blue*/ new int[][] {
        new int[] {0,3},    // NW-SE
        new int[] {1,4},    // NE-SW
        new int[] {2,5},    // W-E
        },
        /*red*/ new int[][] {
        new int[] {0,2,4},      // NW-E-SW
        new int[] {1,3,5}      // NE-W-SE
        }
    };
    
    
    /**
     * Must equal the inner lengths of PIECE_ROTATONS and PULSE_DIRECTIONS, since rotations are
     * generated up to these counts.
     */
    private static final int[] PIECE_ROTATION_COUNTS = new int[] {6,3,2};
    
    // hash tracking
    long[][][] ohashes;
    long[] thashes;
    
    // board is stored in 1D array.
    // cells that are off-board contain -1, other cells contain 0 if empty, otherwise
    // bits 3:4 = piece type
    // bits 0:2 = direciton
    // bits 5:6 = owner
    // bit 7+ = piece index
    int [] board;
    
    // Each player keeps a count of how many of each type they have off board [player][type]
    int [][] off;
    
    // Each player keeps a list of the board cell that each piece is on [player][piece index]
    int [][] on;
    
    // count of pieces that each player still has, on or off the board [player][type]
    int [][] counts;

    // type of the previous turn within the current pair of turns, -1 if none
    int lastTurn;
    
    
    // wieghts for static evaluation
    private int closenessToWinningWt;       // less pieces you have on the board the more chance of winning
    private int offboardTypeWt;             // less to play
    private int edgePenalty;                // penalty for cells close to the edge
    private int []     captureWt;            // larger for ability to capture more difficult pieces [type]
    private int []     onboardTypeWt;        // a bit of a penalty for anything in play - sow them quickly! [type]
    private int []     cellValue;            // how much you like being in any particular cell - much better to be closer to the centre
    int         targetedEnemyWt;        // bonus for every enemy that we can target, especially 2!
    int         targetedFriendPenalty;    // penalty for every friend that we target
    int         targetedEmptyWt;        // bonus for every empty cell that we can target, especially 3!
    
    private boolean edgeCell[];
    
    public PulseGame()
    {
    }
    
    @Override
    public PulseGame deepCopy()
    {
        return new PulseGame(this);
    }
    
    public PulseGame(PulseGame that)
    {
        super(that);
        
        board = that.board.clone();

        off = new int[that.off.length][];
        // Only player slots 1 and 2 are copied; slot 0 stays null, as built in init.
        off[1] = that.off[1].clone();
        off[2] = that.off[2].clone();

        on = new int[that.on.length][];
        on[1] = that.on[1].clone();
        on[2] = that.on[2].clone();

        counts = new int[that.counts.length][];
        counts[1] = that.counts[1].clone();
        counts[2] = that.counts[2].clone();
        
        lastTurn = that.lastTurn;
        
        // Hash tables and weights are shared, not copied; they are never written after init.
        ohashes = that.ohashes;
        thashes = that.thashes;
        
        cellValue = that.cellValue;
        offboardTypeWt = that.offboardTypeWt;
        edgePenalty = that.edgePenalty;
        onboardTypeWt = that.onboardTypeWt;
        closenessToWinningWt = that.closenessToWinningWt;
        captureWt = that.captureWt;
        targetedEnemyWt = that.targetedEnemyWt;
        targetedEmptyWt = that.targetedEmptyWt;
        targetedFriendPenalty = that.targetedFriendPenalty;
        
        this.edgeCell = that.edgeCell;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(Object resolver,Object json) throws FactoryException 
    {
        // board etc
        super.init(resolver,json);

        // configurable weights
        
        offboardTypeWt = JSONUtilities.findInt(json,"offboardTypeWt",32)*JSONUtilities.findInt(json,"offboardTypeWt",32);
        edgePenalty = JSONUtilities.findInt(json,"edgePenalty",100);
        onboardTypeWt = new int[] 
            {
                JSONUtilities.findInt(json,"onboardGreenWt",6),
                JSONUtilities.findInt(json,"onboardBlueWt",12),
                JSONUtilities.findInt(json,"onboardRedWt",20)
            };
        closenessToWinningWt = JSONUtilities.findInt(json,"closenessToWinningWt",32)*JSONUtilities.findInt(json,"closenessToWinningWt",32);
        int gc = JSONUtilities.findInt(json,"greenCaptureWt",1); 
        int bc = JSONUtilities.findInt(json,"blueCaptureWt",10);
        int rc = JSONUtilities.findInt(json,"redCaptureWt",100);
        // Capture weights are squared too; defaults give 1, 100 and 10000 for green, blue and red.
        captureWt = new int[] { gc*gc,bc*bc,rc*rc };
        targetedEnemyWt = JSONUtilities.findInt(json,"targetedEnemyWt",10);
        targetedEmptyWt = JSONUtilities.findInt(json,"targetedEmptyWt",10);
        targetedFriendPenalty = JSONUtilities.findInt(json,"targetedFriendPenalty",10);
        
        board = new int[topology.cellCount()];
        for(int cell = 0; cell < board.length ; cell++)
        {
            if (topology.deadCells()[cell]) board[cell] = -1;
        }
        
        // no piece at the centre!
        board[board.length/2] = -1;
        
        cellValue = new int[board.length];
        edgeCell = new boolean[board.length];
        
        for(int cell = 0; cell < board.length ; cell++)
        {
            if (!topology.deadCells()[cell])
            {
                // longer distances to the edge are better
                int minToEdge = Integer.MAX_VALUE;
                // Cell value is the sum of the six ray lengths, so central cells score higher; a
                // ray shorter than 2 marks an edge cell.
                for(int d=0;d<6;d++)
                {
                    minToEdge = Math.min(minToEdge,topology.radials()[cell][d].length);
                    cellValue[cell] += topology.radials()[cell][d].length;
                    edgeCell[cell] |= topology.radials()[cell][d].length < 2;
                }
                
                // lanindng too close to the edge has a penalty
                cellValue[cell] -= edgePenalty/(1+minToEdge);
            }
        }
        off = new int[][]
            {
                null,
                new int[] { START_COUNTS[TT_ADD], START_COUNTS[TT_ROTATE], START_COUNTS[TT_PULSE] },
                new int[] { START_COUNTS[TT_ADD], START_COUNTS[TT_ROTATE], START_COUNTS[TT_PULSE] }
            };

        counts = new int[][]
            {
                null,
                new int[] { START_COUNTS[TT_ADD], START_COUNTS[TT_ROTATE], START_COUNTS[TT_PULSE] },
                new int[] { START_COUNTS[TT_ADD], START_COUNTS[TT_ROTATE], START_COUNTS[TT_PULSE] }
            };
        
        // Each player has at most 12 piece slots (6+4+2); -1 marks a slot with no piece on the
        // board.
        on = new int [numPlayers+1][12];
        Arrays.fill(on[1],-1);
        Arrays.fill(on[2],-1);

        lastTurn = -1;
        
    }

    /**
     * Pieces can be generated off the board, since this is the start of play for them.
     * Each piece can then be rotated and pulsed after that.
     * The same kind of turn cannot be taken twice in a row within a player's pair of turns.
     */
    @Override
    public List<ActionInstance> generateActions()
    {
        // Actions are cached until cleared, so the list is built once per position.
        if (!actions.isEmpty())
            return actions;
        
        // add pieces
        if (lastTurn != TT_ADD)
        {
            // An add is offered for every empty cell, every type still in stock and every
            // rotation, so this list can be large early in the game.
            for(int type=0;type<off[mover].length;type++)
                if (off[mover][type] != 0)
                {
                    for(int cell=0;cell < board.length;cell++)
                        if (board[cell] == 0)
                        {
                            // start position can be any rotation
                            for(int r=0;r<PIECE_ROTATION_COUNTS[type];r++)
                                actions.add(new AddPulsePiece(cell, type, r));
                        }
                }
        }
        
        // rotate a piece
        if (lastTurn != TT_ROTATE)
        {
            // foreach piece, if it can rotate somwhere different than it is now
            for(int oidx=0;oidx<on[mover].length;oidx++)
            {
                // if it is on the board
                if (on[mover][oidx] != -1)
                {
                    int cell = on[mover][oidx];
                    int type = getTypeForCell(cell);
                    int rotation = getRotationForCell(cell);
                    
                    for(int r=0;r<PIECE_ROTATION_COUNTS[type];r++)
                    {
                        // can only rotate if it is not the same as we already are!
                        if (r != rotation)
                        {
                            actions.add(new RotatePulsePiece(cell,oidx,r));
                        }
                    }
                }
            }
            
        }
        
        // pulse a piece
        if (lastTurn != TT_PULSE)
        {
            for(int oidx=0;oidx<on[mover].length;oidx++)
            {
                // if it is on the board
                if (on[mover][oidx] != -1)
                    actions.add(new PulsePiece(on[mover][oidx], oidx));
            }
            
        }
        
        
        
        return actions;
    }

    int getTypeForCell(int cell)
    {
        // Decoding follows the layout in the board comment: rotation in bits 0-2, type in 3-4,
        // owner in 5-6, piece index from bit 7 up.
        return (board[cell]>>3)&3;
    }

    int getRotationForCell(int cell)
    {
        return board[cell]&7;
    }
    
    int getOwnerForCell(int cell)
    {
        return (board[cell]>>5)&3;
    }

    int getPieceIndexForCell(int cell)
    {
        return (board[cell]>>7);
    }
    
    /**
     * The hash index is the low 7 bits (rotation, type and owner) and is below 128, matching the
     * 128 piece entries made in initHashes.
     */
    int getHashIndexForCell(int cell)
    {
        return board[cell]&127;
    }
    
    void setCell(int cell,int oidx,int owner,int type, int rotation)
    {
        // Fields are not masked; rotation must stay under 8, type and owner under 4, or they spill
        // into the next field.
        board[cell] = (oidx<<7)|(owner<<5)|(type<<3)|rotation;
    }
    

    @Override
    public void applyAction(ActionInstance ai)
    {
        switch(ai.idx())
        {
            case PulsePiece.IDX:
            {
                PulsePiece act = (PulsePiece)ai;
                
                int type = getTypeForCell(act.cell());
                int rotation = getRotationForCell(act.cell());
                
                int winners = 0;
                
                for(int d : PULSE_DIRECTIONS[type][rotation])
                {
                    int[] ray = topology.radials()[act.cell()][d];
                    
                    // #0 is next to the cell, we need to start from the outside in
                    
                    // find the last cell before any blocked cell
                    int limit = ray.length - 1;
                    // The last ray cell is not tested, so a piece can always fall off there; a
                    // blocked cell at index 0 gives limit -1 and nothing moves.
                    for(int i=0;i<ray.length - 1;i++)
                        if (board[ray[i]]<0)
                        {
                            limit = i-1;
                            break;
                        }
                    
                    // move all the pieces out towards the edge
                    for(int i=limit;i>=0;i--)
                    {
                        int cell = ray[i];
                        if (board[cell]!=0)
                        {
                            int ctype = getTypeForCell(cell);
                            int cowner = getOwnerForCell(cell);
                            int cidx = getPieceIndexForCell(cell);

                            // if the piece is on the last cell, then it falls off the board, 
                            // reduce the count of the pieces, set the cell to empty
                            if (i==ray.length - 1)
                            {
                                // The hash term is removed while the cell still holds the piece,
                                // since the index is read from the board.
                                hash ^= hashes[getHashIndexForCell(cell)][cell];
                                board[cell] = 0;
                                on[cowner][cidx] = -1;
                                
                                // was the last one of its type?
                                if (--counts[cowner][ctype] == 0)
                                {
                                    // bit confusing but the winner is the opponent
                                    winners |= cowner^3;
                                }
                            }
                            else
                            {
                                // if the next cell is empty, then slide to that cell
                                int ncell = ray[i+1];
                                if (board[ncell] == 0)
                                {
                                    // The cell is copied before hashing, so both hash terms read
                                    // the same piece code.
                                    board[ncell] = board[cell];
                                    hash ^= hashes[getHashIndexForCell(ncell)][ncell];
                                    hash ^= hashes[getHashIndexForCell(cell)][cell];
                                    board[cell] = 0;
                                    on[cowner][cidx] = ncell;
                                }
                            }
                        }
                    }
                }

                // handle several wins at once
                if (winners == 1 || winners == 2)
                    winner = winners;
                else
                if (winners!=0)
                    winner = (mover)^3;
                    
                advanceTurn(TT_PULSE);
                break;
            }

            case RotatePulsePiece.IDX:
            {
                RotatePulsePiece act = (RotatePulsePiece)ai;
                
                int type = getTypeForCell(act.cell());
                int idx = getPieceIndexForCell(act.cell());
                
                // The old code is removed from the hash before setCell and the new code added
                // after, so the hash stays in step.
                hash ^= hashes[getHashIndexForCell(act.cell())][act.cell()];
                setCell(act.cell(),idx,mover,type,act.rotation);
                hash ^= hashes[getHashIndexForCell(act.cell())][act.cell()];
                
                // next
                advanceTurn(TT_ROTATE);
                
                break;
            }

            case AddPulsePiece.IDX:
            {
                AddPulsePiece act = (AddPulsePiece)ai;
                
                // find an empty slot in the pieces list for this player
                int idx;
                // Takes the lowest free slot; a free slot must exist or the scan runs past the
                // array end.
                for(idx = 0; on[mover][idx] != -1;idx++);
                
                setCell(act.cell(), idx, mover, act.type, act.rotation);
                hash ^= hashes[getHashIndexForCell(act.cell())][act.cell()];

                // update the off-board count and its hash
                hash ^= ohashes[mover][act.type][off[mover][act.type]];
                off[mover][act.type]--;
                hash ^= ohashes[mover][act.type][off[mover][act.type]];
                
                on[mover][idx] = act.cell();
                
                // next
                advanceTurn(TT_ADD);
                
                break;
            }
        }
    }

    /**
     * lastTurn == -1 then add a piece (by advancing the player)
     */
    private void advanceTurn(int thisTurnType)
    {
        // remove the previous turn type from the hash
        if (lastTurn != -1)
        {
            hash ^= thashes[lastTurn];
            lastTurn = -1;
        }
        
        // On an even history count the turn passes to the other player; on an odd count the same
        // player moves again and the type just played is kept so it cannot repeat.
        if (((histCount&1)==0))
        {
            hash ^= phashes[mover];
            
            advancePlayer();
            
            hash ^= phashes[mover];
        }
        else if (thisTurnType != -1) // in the middle of a bracket turn
        {
            lastTurn = thisTurnType;
            hash ^= thashes[lastTurn];
            
        }
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new PulsePieceSkin());
        return skins;
    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = super.drawables(resolver);
        
        // draw pieces on the board
        for(int cell : topology.liveCells())
        {
            switch(board[cell])
            {
                case -1: results.add(new DrawableItem(cell,PulsePieceSkin.key(0, 0, 0))); break;
                case 0: break;
                
                default:
                {
                    int type = getTypeForCell(cell);
                    int owner = getOwnerForCell(cell);
                    int rot = getRotationForCell(cell);
                    results.add(new DrawableItem(cell, PulsePieceSkin.key(owner, type, rot)));
                    break;
                }
            }
        }
        
        // draw type counts for each player
        for(int who=1;who<=2;who++)
            for(int type=0;type<START_COUNTS.length;type++)
            {
                int cell = cellForPiece(who, type);
                results.add(new DrawableItem(cell,PulsePieceSkin.key(who, type, 0)));
                drawText(results, (Drawer)resolver, ""+off[who][type], cell+1, Colours.WHITE.getColour());
            }
        
        return results;
    }

    
    @Override
    public int[] getOwnedPieceCounts()
    {
        int count[] = new int[numPlayers+1];
        
        for(int cell : topology.liveCells())
        {
            switch(board[cell])
            {
                case -1:
                case 0: break;
                
                default:
                {
                    int owner = getOwnerForCell(cell);
                    count[owner]++;
                    break;
                }
            }
        }
        return count;
    }
    
    public int cellForPiece(int who,int type)
    {
        // noddy layout for the pieces - need one for each of types (3)
        return board.length + 4 + ((who==2)?12:0) + type*3;
    }

    @Override
    public void initHashes()
    {
        initHashes(128,topology.cellCount(),numPlayers+1);
    }

    @Override
    public void initHashes(int pieceDim,int boardDim,int playerDim)
    {
        Random r = HashGenerator.classRng(getClass());

        hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
        phashes = HashGenerator.hashArray1D(r,playerDim);
        chashes = HashGenerator.hashArray1D(r,playerDim+2);
        
        // offboard branches on player, type, and count
        ohashes = HashGenerator.hashArray3D(r,playerDim,PIECE_COLOURS.length+1,7);
        
        // last turn hash
        thashes = HashGenerator.hashArray1D(r, 3);
    }

    @Override
    public int[] calcHeuristics()
    {
        int[] scores = new int[numPlayers+1];

        // add up everything that the opponent has - good old captures
        for (int who=1;who<=2;who++)
        {
            int min = Integer.MAX_VALUE;
            
            // peek at how many you have until the end of the game
            for(int type=0;type<START_COUNTS.length;type++)
            {
                // bonus for having pieces of this type still to play
                if (off[who][type] > 0) 
                    scores[who] += offboardTypeWt;

                // Pieces on the board are counts minus those off board, each costed by its type
                // weight.
                scores[who] += (counts[who][type]-off[who][type])*onboardTypeWt[type];
                min =  Math.min(min,counts[who][type]);
                
                // bonus for piece captures by enemy for a player
                scores[who^3] += captureWt[type]*(START_COUNTS[type]-counts[who][type]);
            }
            
            // _closer_ to drawing has an additional bonus
            // encourage to get down to as few pieces as possible
            scores[who^3] += closenessToWinningWt/(min+1);
            
            // scoring
            int friends = 0;
            int enemies = 0;
            int empties = 0;
            
            for(int idx=0;idx<on[who].length;idx++)
            {
                int cell = on[who][idx];
                if (cell>=0)
                {
                    // being in a good cell is also worth something
                    scores[who] += cellValue[cell];
                    
                    // shadow the move code
                    int t = getTypeForCell(cell);
                    int r = getRotationForCell(cell);
                    
                    for(int d : PULSE_DIRECTIONS[t][r])
                    {
                        int[] ray = topology.radials()[cell][d];
                    
                        // count what lies along the ray up to any blocked cell
                        for(int rcell : ray)
                        {
                            if (board[rcell] == 0)
                            {
                                empties += 1;
                            }
                            else
                                if (board[rcell] == -1)
                                    break;
                                else
                                    if (getOwnerForCell(rcell) == who)
                                        friends += 1;
                                    else
                                        enemies += 1;
                        }
                    }
                    
                }
            }
            
            // we get points for targeting enemies and empty cells
            scores[who] += empties*targetedEmptyWt;
            scores[who] += enemies*targetedEnemyWt;

            // we get penalised for targeting friends - don't do that! 
            // should treat it as a wall unless we can take it out
            scores[who^3] += friends*targetedFriendPenalty;
        }
        
        return scores;
    }

    @Override
    public void nullMove()
    {
        // does not act like a pass!
        advanceTurn(-1);
        // advanceTurn reads histCount before it is raised here, as with a real move.
        histCount++;
        
        // is this required?
        actions.clear();
        actionHashes = null;
    }
    
    @Override
    public boolean isStable()
    {
        // TODO: can never be stable because of the offboard pieces that may arrive at any time!
        return true;
    }

    @Override
    public boolean isHeuristic()
    {
        return true;
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer,int maxDepth,int currentDepth,int numVisits)
    {
        // TODO: use move ordering according to which pieces you land on.

        // pulses first, additions on the edge dropped
        int n = numActions();
        // Start from a random order so equal moves are tried in a different order each call.
        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), n);
        
        int lastgood = 0;
        int lastbad = order.length;
        for(int oidx=0;oidx<lastbad;oidx++)
        {
            ActionInstance ai = actions.get(order[oidx]);
            switch(ai.idx())
            {
            // prioritise pulses
            case PulsePiece.IDX:
            {
                int cell = ai.toCell(this);
                // Only pulses whose own cell holds a piece are moved to the front.
                if (board[cell] != 0)
                    if (lastgood<oidx)
                    {
                        int temp = order[lastgood];
                        order[lastgood] = order[oidx];
                        order[oidx] = temp;
                        lastgood++;
                    }
            }
            break;
            
            case AddPulsePiece.IDX:
                // Adds on edge cells are swapped to the tail and cut off; oidx is stepped back so
                // the action swapped in gets examined.
                if (edgeCell[ai.toCell(null)])
                {
                    lastbad--;
                    int temp = order[lastbad];
                    order[lastbad] = order[oidx];
                    order[oidx] = temp;
                    oidx--;
                }
                
                break;
            }
        }
        
        // if no additions on the edge were found then we should just return the whole order
        return lastbad<order.length ? Arrays.copyOf(order, lastbad) : order;
    }
}
