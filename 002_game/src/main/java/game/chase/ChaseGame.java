/*
 * Runs a two-player dice game on the hex board built by ChaseTopology. Each player's dice live in
 * the parallel arrays pieceCells and pips, indexed by die number, while board records the owner
 * and die number of each occupied cell. generateActions offers three kinds of action: sliding a
 * die exactly its pip count along a precomputed ray, shifting pips between adjacent own dice, or,
 * while captured pips are pending, choosing which lowest die gets them. applyAction carries these
 * out, using cascade for dice that are pushed or split and allocateExcess to hand captured pips to
 * the loser. Every change to pips, cells or excessPips is paired with XOR updates to hash, so the
 * position key stays in step.
 */
package game.chase;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public class ChaseGame extends BaseGame
{
    /**
     * Direction indices follow the order of the topology's adjacency rows: 0=NW, 1=NE, 2=E, 3=SE,
     * 4=SW, 5=W.
     */
    private static final int NW = 0;
    private static final int NE = NW+1;
    private static final int E = NE+1;
    private static final int SE = E+1;
    private static final int SW = SE+1;
    private static final int W = SW+1;

    /**
     * Maps a heading to the one used after running off the board: NW and SW swap, and NE and SE
     * swap. E and W map to themselves because ChaseTopology wraps each row end to end. This is the
     * same mirroring ChaseTopology applies when it builds its radials.
     */
    private static final int[] REFLECTIONS =
    {
        SW,     // NW
        SE,     // NE
        E,      // no equivalent
        NE,     // SE
        NW,     // SW
        W       // no equivalent
    };

    /**
     * Capacity of each player's die arrays. A chamber split needs a free slot below this, and die
     * numbers must fit the four low bits of a board entry.
     */
    private static final int MAX_PIECES = 10;

    /** The board */
    int[] board; // top four bits player, bottom four bits die number 
    /** Cells containing pieces */
    int[][] pieceCells;
    /** Corresponding pips */
    int[][] pips;
    /** Pips not allocated */
    int excessPips;
    /** Cell ID for 'chamber', where cascading pieces go */
    int CHAMBER;
    /** Around the chamber, what are the returns for ejected pieces */
    int[][] CHAMBER_EXITS;

    /** Hashcodes for the number of excess pips */
    long[] ehashes;
    
    /**
     * For each heading a die enters the chamber with, gives the headings of the two dice leaving
     * through the matching CHAMBER_EXITS cells. Index 0 is used when only one die leaves.
     */
    private static final int[][] CHAMBER_EXIT_DIRNS =
    {
            {SW, E},
            {W, SE},
            {NW, SW},
            {NE, W},
            {E, NW},
            {SE, NE}
    };

    /**
     * Leaves all state unset, so init must run before any other method.
     */
    public ChaseGame()
    {
    }
    
    @Override
    public ChaseGame deepCopy()
    {
        return new ChaseGame(this);
    }
    
    /**
     * Board, pieceCells and pips rows are cloned so moves on the copy leave the source untouched.
     * CHAMBER_EXITS and ehashes are shared by reference; this class writes them only in init and
     * initHashes.
     */
    public ChaseGame(ChaseGame that)
    {
        super(that);
        this.board = that.board.clone();
        this.pieceCells = new int[numPlayers+1][];
        this.pips = new int[numPlayers+1][];
        for(int p=1;p<=numPlayers;++p)
        {
            this.pieceCells[p] = that.pieceCells[p].clone();
            this.pips[p] = that.pips[p].clone();
        }
        this.excessPips = that.excessPips;
        this.CHAMBER = that.CHAMBER;
        this.CHAMBER_EXITS = that.CHAMBER_EXITS;
        this.ehashes = that.ehashes;
    }

    /**
     * Builds empty state from the topology, then reads the JSON "start" list. Each entry names a
     * player by "who" and lists dice, each with a "cell" name and "pips" (default 6).
     */
    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        board = new int[topology.cellCount()];

        pieceCells = new int[numPlayers+1][MAX_PIECES];
        pips = new int[numPlayers+1][MAX_PIECES];
        excessPips = 0;
        // The chamber is the middle cell id: on the default 13 by 9 board that is 117/2 = 58, row
        // 4 column 6, the same cell ChaseTopology cuts off as its hole.
        CHAMBER = topology.cellCount()/2;
        int[] c = topology.getCell(CHAMBER).gridPos;
        // Row i holds the two cells beside the chamber, by grid offset, through which a die that
        // entered travelling in direction i leaves.
        CHAMBER_EXITS = new int[][]{
            {topology.calcCellId(c[0]+0,c[1]-1),topology.calcCellId(c[0]+1,c[1]+0)},
            {topology.calcCellId(c[0]-1,c[1]+0),topology.calcCellId(c[0]+1,c[1]-1)},
            {topology.calcCellId(c[0]-1,c[1]+1),topology.calcCellId(c[0]+0,c[1]-1)},
            {topology.calcCellId(c[0]+0,c[1]+1),topology.calcCellId(c[0]-1,c[1]+0)},
            {topology.calcCellId(c[0]+1,c[1]+0),topology.calcCellId(c[0]-1,c[1]+1)},
            {topology.calcCellId(c[0]+1,c[1]-1),topology.calcCellId(c[0]+0,c[1]+1)}
        };        
        int[] pcounts = new int[numPlayers+1];
        
        List<Object> list = JSONUtilities.findList(json, "start",null);
        for(Object pstart:list)
        {
                int who = JSONUtilities.findInt(pstart, "who", -1);         
                // Unused slots are marked -1, which is how cascade finds a free slot for a split
                // die.
                Arrays.fill(pieceCells[who], -1);
                List<Object> dice = JSONUtilities.findList(pstart, "dice", null);
                for(Object die:dice)
                {
                    String cellName = JSONUtilities.findString(die, "cell", "");
                    pieceCells[who][pcounts[who]] = topology.descriptionToCell(cellName).cellId;
                    pips[who][pcounts[who]] = JSONUtilities.findInt(die, "pips", 6);
                    // Packs the owner and die number into one entry, e.g. player 1 die 2 becomes
                    // 0x12.
                    board[pieceCells[who][pcounts[who]]] = (who<<4) | pcounts[who];
                    pcounts[who]++;
                }
         }
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // The list doubles as a cache: when it is already filled it is returned unchanged.
        if(!actions.isEmpty()) return actions;
        
        // While captured pips wait to be placed, the only choice is which of the mover's lowest
        // dice gets them. The minimum starts at 10, above the six-pip maximum, and dice with 0
        // pips are skipped. E.g. dice 3,2,2,5 yield two AddPips actions, one for each die showing
        // 2.
        if(excessPips>0)
        {
            int lpips = 10;
            for(int p=0;p<pips[mover].length;++p) 
                if(pips[mover][p]>0)
                    lpips = Math.min(lpips, pips[mover][p]);
            
            for(int p=0;p<pips[mover].length;++p) 
                if(pips[mover][p]==lpips)
                    actions.add(new AddPips(pieceCells[mover][p]));
            return actions;
        }
        
        // Each live die may move exactly its pip count along each of the six radials. Only the
        // cells before the landing cell must be empty; whatever is on the landing cell is resolved
        // later by cascade.
        for(int p=0;p<pieceCells[mover].length;++p)
        {
            int cell = pieceCells[mover][p];
            if(cell<0) continue;
            final int myPips = pips[mover][p];
            
            for(int d=0;d<6;++d)
            {
                int[] ray = topology.radials()[cell][d];
                // E.g. with 3 pips, a ray of length 5 passes if ray[0] and ray[1] are empty, and
                // the die lands on ray[2]. A ray of length 2 fails before the loop runs.
                boolean canMove = ray.length >= myPips;
                int dist=0;
                for(; dist < myPips-1 && dist<ray.length && canMove ;dist++) canMove &= board[ray[dist]]==0;
                if(canMove)
                    actions.add(new ChaseMove(cell, ray[myPips-1], d));
            }
            
            if(myPips>0)
            {
                for(int ncell:topology.neighbours()[cell])
                {
                    int np = board[ncell] & 0xF;
                    int nowner = board[ncell] >> 4;
                    // Transfers are only between adjacent dice of the mover, and p>np lists each
                    // pair once, from its higher-numbered die. Empty cells decode to owner 0 and
                    // never match.
                    if(nowner==mover && p>np)
                    {
                        int npips = pips[nowner][np];
                        // k covers every amount that keeps both dice within 1..6: positive k moves
                        // pips from this die to the neighbour, negative k moves them the other
                        // way. E.g. myPips 4 and npips 5 give ll=-2 and ul=1, so 1 pip out, or 1
                        // or 2 pips in; k=0 is skipped.
                        int ll = - Math.min(6-myPips, npips-1);                            
                        int ul = Math.min(myPips-1, 6-npips);

                        for(int k=ll;k<=ul;k++)
                        {
                            if(k>0)
                                actions.add(new PipTransfer(cell,ncell,k));
                            else if(k<0)
                                actions.add(new PipTransfer(ncell,cell,-k));
                        }
                     }
                }
            }
        }
        
        // A pass is offered only when no move or transfer is legal.
        if(actions.isEmpty()) actions.add(new VoluntaryPass());
        return actions;
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        switch(ai.idx())
        {
        case AddPips.IDX:
        {
                // Tops the chosen die up to at most 6 from the pending pool. The hash term is
                // removed before and restored after the change because its key includes the pip
                // count. The mover does not change, so any remaining tie is offered again as
                // AddPips.
                final int p = board[ai.toCell(this)] & 0xF;
                int toAdd = Math.min(excessPips, 6-pips[mover][p]);
                
                setOrClearHash(mover, p);
                pips[mover][p] += toAdd;
                setOrClearHash(mover, p);
                
                addToExcess(-toAdd);
                
                // Remaining pips then flow on automatically for as long as the lowest die is
                // unique.
                allocateExcess(mover);
            break;
        }
        case ChaseMove.IDX:
        {
            final int p = board[ai.fromCell(this)] & 0xF;
            int from = ai.fromCell(this);
            int to = ai.toCell(this);
            
            // Removes the die's hash term at its old cell; cascade adds it back wherever the die
            // finally settles.
            setOrClearHash(mover, p);
            board[ai.fromCell(this)] = 0;
            int newDirn = ((ChaseMove)ai).dirn;
            
            // this may cause a reflection of direction so check other options
            int pos = from;
            // Walks the straight line from the start cell. If it runs off the board before
            // reaching the landing cell, the ray was reflected, so further pushes use the mirrored
            // heading; the loop stops at the first such reflection.
            while(pos != ai.toCell(this))
            {
                pos = topology.adjacencies()[pos][newDirn];
                if(pos==-1)
                {
                    newDirn = REFLECTIONS[newDirn];
                    break;
                }
            }
            cascade(p, to, newDirn);
            
            // Captured pips go to the opponent (mover^3 swaps 1 and 2), who may lose at this
            // point. The turn then passes, with the player component of the hash swapped around
            // advancePlayer.
            allocateExcess(mover^3);
            
            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];  
            break;
        }
        case PipTransfer.IDX:
        {
            final int p1 = board[ai.fromCell(this)] & 0xF;
            final int p2 = board[ai.toCell(this)] & 0xF;               
            // Both dice are unhashed before and rehashed after the change. The amounts coming from
            // generateActions keep both dice within 1..6.
            setOrClearHash(mover, p1);
            setOrClearHash(mover, p2);
            pips[mover][p1] -= ((PipTransfer)ai).pips;
            pips[mover][p2] += ((PipTransfer)ai).pips;
            setOrClearHash(mover, p1);
            setOrClearHash(mover, p2);

            hash ^= phashes[mover];
            advancePlayer();
            hash ^= phashes[mover];  
            break;  
        }
       }
    }

    /**
     * Gives pending pips to the player's lowest die while it is the only die with that value,
     * capping each die at 6. On a tie it stops and leaves the choice to AddPips. E.g. dice
     * 6,2,4,5,6 with 5 pending: the 2 takes 4 and becomes 6, then the 4 takes the last pip and
     * becomes 5.
     */
    private void allocateExcess(int player)
    {
        if(excessPips<=0) return;
        
        boolean actionTaken = true;
        
        while(actionTaken && excessPips>0)
        {
                int count = 0;
                int lcount = 0;
                int lpips = 10;
                int lid = -1;
                actionTaken = false;
                
                for(int p=0;p<pips[player].length;++p)
                {
                    final int die = pips[player][p];
                    if(die>0)
                    {
                        if(die<lpips) {
                            lpips = die;
                            lcount = 1;
                            lid = p;
                        }
                        else if(die==lpips) lcount++;
                        count++;
                    }
                }
                // Having four or fewer dice with pips loses: the other player is recorded as
                // winner, and any pending pips stay unplaced.
                if(count<=4) // did someone win?
                {
                    winner = (player^3);
                    return;
                }
                if(lcount == 1)
                {
                    // toAdd is 0 only when the unique lowest die already shows 6, which also ends
                    // the loop.
                    int toAdd = Math.min(6-lpips, excessPips);
                    if(toAdd>0)
                    {
                        setOrClearHash(player,lid);
                        pips[player][lid] += toAdd;
                        setOrClearHash(player,lid);
                        addToExcess(-toAdd);
                        actionTaken = true;
                    }
                }
        }
    }

    /**
     * Places the mover's die p on cell to while it travels in direction dirn and resolves what it
     * lands on, recursing for pushed dice or dice leaving the chamber. The caller must already
     * have removed p's hash term and board entry at its old cell.
     */
    private void cascade(int p, int to, int dirn)
    {
        
        if(to==CHAMBER)
        {
            // A one-pip die cannot split, so it leaves unchanged through the first exit.
            if(pips[mover][p]==1) // lost piece
                cascade(p,CHAMBER_EXITS[dirn][0],CHAMBER_EXIT_DIRNS[dirn][0]);
            else // add new piece
            {
               
               // Scans for the first slot whose cell is -1.
               int newP = 0;
               while(newP<pieceCells[mover].length && pieceCells[mover][newP]>=0) newP++;
               
               if(newP<pieceCells[mover].length) // if piece limit not reached
               {
                   // Splits the die with the larger half on the new die, e.g. 5 pips gives 2 to p
                   // and 3 to the new die. The new die leaves through the first exit and p through
                   // the second.
                   int die = pips[mover][p];
                   pips[mover][p] = die/2;
                   pips[mover][newP] = die-die/2;
                   
                   cascade(newP,CHAMBER_EXITS[dirn][0],CHAMBER_EXIT_DIRNS[dirn][0]);
                   cascade(p,CHAMBER_EXITS[dirn][1],CHAMBER_EXIT_DIRNS[dirn][1]);
               }
               else // lose the piece anyway
                   cascade(p,CHAMBER_EXITS[dirn][0],CHAMBER_EXIT_DIRNS[dirn][0]);
            }
        }
        else if(board[to]==0)
        {
            // On an empty cell the die stops, and its hash term is added with its current pips.
            board[to] = (mover<<4)|p;
            pieceCells[mover][p] = to;
            setOrClearHash(mover, p);
        }
        else if(board[to] >> 4 != mover) // displace
        {
            // An enemy die is captured and its pips join the pending pool. Its hash term must be
            // removed before its pips and cell are cleared, since the key is computed from them.
            int enemy = board[to] >> 4;
            int ep = board[to] & 0xF;

            addToExcess(pips[enemy][ep]);
            setOrClearHash(enemy, ep);
            pips[enemy][ep] = 0;
            pieceCells[enemy][ep] = -1;
            board[to] = mover<<4 | p;
            pieceCells[mover][p] = to;
            setOrClearHash(mover, p);
        }
        else // displace and move along
        {
            // An own die is bumped one cell further in the same heading, mirrored if that step
            // leaves the board. Its hash term is removed now and restored where it settles, and it
            // may bump further dice in turn.
            int fp = board[to] & 0xF;
            setOrClearHash(mover, fp);
            board[to] = mover<<4|p;
            pieceCells[mover][p] = to;
            setOrClearHash(mover, p);
            int newDirn = dirn;
            int newTo = topology.adjacencies()[to][newDirn];
            if(newTo == -1)
            {
                newDirn = REFLECTIONS[dirn];
                newTo = topology.adjacencies()[to][newDirn];
            }
            cascade(fp,newTo,newDirn);
        }
    }

    /**
     * Swaps the hash term for the pending count. ehashes has 13 entries, so the count must stay
     * within 0..12.
     */
    private void addToExcess(int delta)
    {
         hash ^= ehashes[excessPips];
         excessPips += delta;
         hash ^= ehashes[excessPips];
    }
    
    /**
     * XOR toggles, so the same call adds a die to the hash or, with unchanged pips and cell,
     * removes it. The row is player*8 + pips, e.g. player 2 with 3 pips uses row 19, within the 32
     * rows made in initHashes. The parameter shadows the mover field, so any player's die can be
     * toggled.
     */
    private void setOrClearHash(int mover, int piece)
    {
       hash ^= hashes[(mover<<3)+pips[mover][piece]][pieceCells[mover][piece]];
    }

    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        Random r = HashGenerator.classRng(this.getClass());
        // Rows are indexed by player and pip count rather than by piece type, hence 32 rows.
        hashes = HashGenerator.hashArray2D(r, 32, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
        ehashes = HashGenerator.hashArray1D(r, 13);

    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
       // Adds one item per die on the board, using the key built from its pip count and owner that
       // ChasePieceSkin registers.
       List<DrawableItem> drawables = super.drawables(resolver);
       
       for(int who=1;who<=numPlayers;++who)
           for(int p=0;p<pieceCells[who].length;++p)
                if(pieceCells[who][p]<0) continue;
                else drawables.add(new DrawableItem(pieceCells[who][p], ChasePieceSkin.key(pips[who][p],who)));
       return drawables;
    }
 
    @Override public int[] getOwnedPieceCounts()
    {
        // Counts the dice on the board for each player, skipping slots marked -1.
        int[] count = new int[numPlayers+1];
        for(int who=1;who<=numPlayers;++who)
            for(int p=0;p<pieceCells[who].length;++p)
                if(pieceCells[who][p]<0) continue;
                else
                    count[who]++;
        return count;
    }

    @Override
    public String getPlayerName(int playerId)
    {
        // Player 1 is Blue and any other id is Red, matching the colours ChasePieceSkin uses.
        return playerId==1?"Blue":"Red";
    }
    
    @Override
    public String stateDescription()
    {
        // While pips wait to be placed and nobody has won, the status asks the mover to choose a
        // lowest die.
        if(winner==0 && excessPips>0)
            return ""+getOwnerName() + "to add pips to a lowest die.\nExcess="+excessPips;
        else
            return super.stateDescription();
    }


    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new ChasePieceSkin());
        return skins;
    }   
    
    @Override
    public Controller getController(int width, int height)
    {
        return new ChaseController(this, width, height);
    }
    
    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
    {
        return new ChaseDrawer(this, width, height, flags);
    }

    @Override
    public void nullMove()
    {
        // Clears any pending pips, keeping the hash in step, before the default null move.
        hash ^= ehashes[excessPips];
        excessPips = 0;
        hash ^= ehashes[excessPips];
        defaultNullMove();
    }

}
