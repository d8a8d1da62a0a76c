/*
 * Holds the rules and state of a two-player stacking game on the EvlTopology board, where stacks
 * live on heptagons and pentagons get claimed. Each cell keeps a bit-packed stack plus its height,
 * and every change goes through paired XOR updates of the Zobrist-style hash so the hash stays in
 * step with the state. generateActions offers adds and sows, applyAction carries either out,
 * dropping pieces along a sow's path, and doCaptures then claims diagonal pentagons through claim,
 * which counts claims toward claimsToWin.
 */
package game.kane_kr.evl;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public final class EvlGame extends BaseGame
{
    /**
     * Direction indices from EvlTopology: 1, 3, 5, 7 are N, E, S, W and drive sowing; 0, 2, 6, 4
     * are NW, NE, SW, SE and drive claims.
     */
    private final static int    ORTHOGONALS[] = { 1, 3, 5, 7 };
    private final static int    DIAGONALS[] = { 0, 2, 6, 4};
   
    /**
     * Bit i is the piece at level i counted from the bottom, 0 for player 1 and 1 for player 2;
     * height says how many low bits are in use, at most 4, so a stack stays below 16.
     */
    private int      stack[];    // Bits: 0 = p1, 1 = p2
    private int        height[];    
    /**
     * Indexed by player number; slot 0 is never changed, as claim skips an owner of 0.
     */
    private int        claims[];       // Claim count per player
    
    // Hashing
    private long           hhashes[][];
    /**
     * clhashes is keyed by player and claim count, hhashes by height and cell.
     */
    private long           clhashes[][];
    private long           lhashes[];

    // Settings / tuning
    private int         claimsToWin;



    public EvlGame()
    {
        super();
    }

    public final EvlGame deepCopy()
    {
        return new EvlGame(this);
    }
    
    public EvlGame(EvlGame that)
    {
        super(that);
        // Stacks, heights and claim counts are cloned so a copy can be played on without touching
        // the original; the hash tables are written only by initHashes, so sharing them is enough.
        this.stack = that.stack.clone();
        this.height = that.height.clone();
        this.claimsToWin = that.claimsToWin;
        this.claims = that.claims.clone();
        // all hash arrays can be shared
        this.hhashes = that.hhashes;
        this.clhashes = that.clhashes;
        this.lhashes = that.lhashes;
    }


    public final void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        stack = new int[topology.cellCount()+1];
        height = new int[topology.cellCount()+1];
        claims = new int[numPlayers+1];
        // claimsToWin falls back to 10 when the JSON lacks it.
        claimsToWin = JSONUtilities.findInt(json, "claimsToWin", 10);
    }

    public final List<ActionInstance>  generateActions()
    {
        // A non-empty list is treated as already generated for this position and returned as is.
        if ( !actions.isEmpty() )
            return actions;
        
        // 1-steps: add a piece controlled by you.
        // Targeting heptagons only: empty, or own stacks with < four pieces
        for (int cell : topology.liveCells())
        {
            var  coords = topology.getCell(cell).gridPos;
            if (! EvlTopology.isHeptagon(coords[0], coords[1]))
                continue;
            
            // Adding is allowed on an empty heptagon or on the mover's own stack below four
            // pieces; a mover's stack of height 3, for example, gets an Add and also starts sows.
            if ( isEmpty(cell) || (height[cell] < 4 && owner(cell) == mover) )
                actions.add( new Add(cell));
            
            // 2-steps (own stacks of two or more only)
            if (owner(cell) == mover && height[cell] > 1)
                recurseAddUnstacks(height[cell], new int[]{ cell } );
        }
        
        // No moves: pass.
        if ( actions.isEmpty() )
            actions.add(new ForcedPass());
        return actions;
    }



    private void  recurseAddUnstacks(int ht, int path[])
    {
        // Each call extends path by one orthogonal step carrying ht pieces. A Sow is recorded when
        // the whole carried stack fits on the neighbour (ht plus its height at most 4). The walk
        // continues, one piece left behind, only while more than one is carried, and never steps
        // straight back. N, E, S and W from a heptagon reach only heptagons. Example: a stack of 3
        // at A yields A-B if B holds at most 1, then A-B-C with 2 carried, then A-B-C-D with 1.
        int  from = path[path.length-1];
        int   prior = ( path.length < 2 ? -1 : path[path.length-2] );
        
        for (int dirn : ORTHOGONALS)
        {
            int   to = topology.adjacencies()[from][dirn];
            // A neighbour at height 4 is full, so it can take neither the carried stack nor a
            // dropped piece.
            if ( to < 0 || to == prior || height[to] >= 4 )
                continue;
             
            int[]   newPath = Arrays.copyOf(path, path.length + 1);
            newPath[ newPath.length-1 ] = to;

            if (ht + height[to] <= 4)
                actions.add( new Sow(newPath) );

            if (ht > 1)
                recurseAddUnstacks(ht-1, newPath);
        }
    }


    private int owner(int cell)
    {
        if ( height[cell] == 0 )
            return 0;
        
        // Owner is 1 plus the top bit: stack 0b101 at height 3 shifts right by 2 to 1, giving
        // player 2; empty cells return 0.
        return 1 + (stack[cell] >> (height[cell]-1));
    }


    private boolean  isEmpty(int cell)
    {
        if ( height[cell] == 0 )
            return true;
        return false;
    }


    public final void   applyAction(ActionInstance action)
    {
        // Adds
        if ( action.idx() == Add.IDX ) 
            addToStack(mover, action.toCell(this));
        else if ( !action.isPass() )
        {
            // ***********
            // 1-step n -step  - 'shuffle elements' to preserve top down bit sequenced stack.
            // ***********
            Sow  sew = (Sow) action;
            int   from = sew.fromCell(this);
            int   to = sew.toCell(this);
            int[]   path = sew.path;
            // Example: source stack 0b110 of height 3 sown A-B-C drops its bit-0 piece (player 1)
            // on B, leaving stk 0b11 and ht 2; if C holds 0b1 at height 1, C becomes 0b111 at
            // height 3.
            int    stk = stack[from];
            int   ht = height[from];
            
            // kill from
            hash ^= hashes[stack[from]][from];
            hash ^= hhashes[height[from]][from];
            stack[from] = 0;
            height[from] = 0;
            // Keys for the now-empty cell are XORed back in, as an empty cell's state is part of
            // the hash too.
            hash ^= hashes[stack[from]][from];
            hash ^= hhashes[height[from]][from];

            // drop one piece from the bottom of the carried stack on each intermediate step
            for (int i=1; i<path.length-1; i++)
            {
                int  step = path[i];
                addToStack(1 + (stk & 1), step);
                stk >>= 1;
                ht--;

                // Special rules
                doCaptures(step);
            }
           
            // add partial stack to final location
            hash ^= hashes[stack[to]][to];
            hash ^= hhashes[height[to]][to];
            // Carried pieces go above the existing ones, shifted by the current height; doCaptures
            // may run before the new keys are XORed in because claim only rewrites diagonal
            // neighbours, never this cell.
            stack[to] |= (stk << height[to]);
            height[to] += ht;
            doCaptures(to);
            hash ^= hashes[stack[to]][to];
            hash ^= hhashes[height[to]][to];
        } 
        
        // toggle player
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];                
    }

    private void  doCaptures(int cell)
    {
        // Only a cell whose top piece is the mover's can claim, so an intermediate drop of the
        // opponent's piece claims nothing.
        if (owner(cell) != mover)
            return;

        // Check for diagonal claims
        BitSet   adj = new BitSet(topology.cellCount());
        for (int to : topology.neighbours()[cell])
            adj.set(to);
        adj.set(cell);
        
        // check for diagonal captures (target must not be ours)
        for (int dirn : DIAGONALS)
        {
            // Diagonal steps go between heptagon and pentagon rows, so from a heptagon the target
            // is a pentagon and the far cell a heptagon. A target that is empty or the opponent's
            // is claimed once any diagonal of it holds a mover stack outside adj; break stops a
            // second claim of the same target.
            int target = topology.adjacencies()[cell][dirn];
            if ( target < 0 || owner(target) == mover )
                continue;
                
            for (int dirn2 : DIAGONALS)
            {
                int  test = topology.adjacencies()[target][dirn2];
                if (test < 0 || adj.get(test) || height[test] <= 0 || owner(test) != mover)
                    continue;
                    
                claim(target);
                break;
            }
        }
    }


    private void claim(int cell)
    {
        // A previous owner loses one from their count before the mover gains one, with the
        // claim-count key swapped each time; reaching claimsToWin, e.g. the 10th claim at the
        // default, sets winner. The cell is then reset to a single mover piece: stack mover-1 at
        // height 1.
        int   old = owner(cell);
        if (old != 0)
        {
            hash ^= clhashes[old][claims[old]];
            claims[old]--;
            hash ^= clhashes[old][claims[old]];
        }
        hash ^= clhashes[mover][claims[mover]]; 
        claims[mover]++;
        hash ^= clhashes[mover][claims[mover]]; 
        if (claims[mover] >= claimsToWin)
            winner = mover;
            
        hash ^= hashes[stack[cell]][cell];
        hash ^= hhashes[height[cell]][cell];
        stack[cell] = mover-1;
        height[cell] = 1;
        hash ^= hashes[stack[cell]][cell];            
        hash ^= hhashes[height[cell]][cell];
    }


    private void  addToStack(int who, int cell)
    {
        hash ^= hashes[stack[cell]][cell];
        hash ^= hhashes[height[cell]][cell];
        // who is 1 or 2; its 0 or 1 bit goes in at position height, so the new piece becomes the
        // top and decides owner, and the XORs on either side keep the hash matched to the new
        // stack and height.
        stack[cell] |= ((who-1) << height[cell]);
        height[cell]++;
        hash ^= hashes[stack[cell]][cell];            
        hash ^= hhashes[height[cell]][cell];
    }
        
    public final List<Skin> skins()
    {
        List<Skin>  skins = super.skins();
        skins.add( new Stack() );        
        return skins;
    }

    public String getPlayerName(int who)
    {
        // Any player number other than 1 is named White.
        return (who == 1 ? "Black" : "White");
    }


    public final List<DrawableItem>     drawables(Object resolver)
    {
        List<DrawableItem>     drawables = super.drawables(resolver);
        
        for (int cell : topology.liveCells())
        {
            if (height[cell] == 0)
                continue;
                
            // Heptagons show their stack as an image keyed by bits and height; a claimed pentagon
            // shows an x in the owner's colour, dark brown for player 1 and ivory otherwise.
            var  coords = topology.getCell(cell).gridPos;
            if ( EvlTopology.isHeptagon(coords[0], coords[1]) )
            {
                // Draw stack
                Stack.render( (Drawer) resolver, stack[cell], height[cell]);
                drawables.add( new DrawableItem(cell,  Stack.key(stack[cell], height[cell])));
            }
            else
            {
                drawText(drawables, (Drawer) resolver, "x", cell, 
                            (owner(cell) == 1 ? Colours.DARK_BROWN.getColour() : Colours.IVORY.getColour()) );
            }
        }
        return drawables;
    }


    public Drawer getDrawer(int width, int ht, EnumSet<DisplayFlag> flags)
    {
        return new EvlDrawer(this, width, ht, flags);
    }
        
    
    public int[]  getOwnedPieceCounts()
    {
        // Counts each live cell under its top owner, so index 0 counts empty cells.
        int[]    counts = new int[numPlayers+1];

        for (int cell : topology.liveCells())
            counts[owner(cell)]++;
        return counts;
    }



    public final void  initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random   r = HashGenerator.classRng(getClass());
        // Sizes follow the state ranges: 16 stack patterns for up to four bits, 5 heights from 0
        // to 4, and 19 claim counts per player row.
        hashes = HashGenerator.hashArray2D(r, 16, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);        
        hhashes = HashGenerator.hashArray2D(r, 5, boardDim);
        clhashes = HashGenerator.hashArray2D(r, playerDim, 19);
        lhashes = HashGenerator.hashArray1D(r, boardDim);
    }

    public  void nullMove()
    {
        defaultNullMove();
    }
}

// End of file.
