/*
 * Holds a Zertz position as an int board of rings and balls, a pool of unplayed balls per colour
 * and each player's captured counts, and drives play through generateActions and applyAction. A
 * turn has two halves: a placement followed by a ring removal, or a jump chain that skips the
 * removal, with advancePlayer flipping the phase and changing mover only after the removal half.
 * While a jump chain is pending, lastCell pins the jumping ball so that only further jumps from it
 * are offered. Every change XORs matching Zobrist-style keys into hash, so board, pool counts,
 * captured counts, phase, mover and pending jump all count towards position identity.
 */
package game.projectgipf.zertz;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Remove;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.BottomFirstGameDrawer;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.NoughtSkin;

/**
 * The main interface class of a Zertz game instance.
 */

public class ZertzGame extends BaseGame implements MinimaxGame {
    public ZertzGame(){
    }

    public ZertzGame(ZertzGame that){
        super(that);
        this.board=that.board.clone();
        this.off=that.off.clone();
        this.lastCell=that.lastCell;
        // Only rows 1 and 2 are copied, so copies keep the two-player layout. winCounts and both
        // hash tables are assigned by reference and shared with the source.
        this.playerCounts=new int[numPlayers+1][];
        this.playerCounts[1]=that.playerCounts[1].clone();
        this.playerCounts[2]=that.playerCounts[2].clone();
        this.isRemovePhase=that.isRemovePhase;
        this.mode=that.mode;
        this.winCounts=that.winCounts;
        this.offHashes=that.offHashes;
        this.countHashes=that.countHashes;
    }
    @Override
    public ZertzGame deepCopy(){
        return new ZertzGame(this);
    }

    /** -1 = dead space, 0 = empty ring, 1-3 = W-G-B, 4 = removed */
    public int []board;
    /** W-G-B counts unplayed */
    public int []off;
    /** [0=count of each colour, 1-3=W-G-B counts] needed to win */
    public int [] winCounts;
    /** [playerId][0=lowest of the colour counts,1=wcount,2=gcount,3=bcount] */
    public int [][]playerCounts;
    public int lastCell;
    /** Current turn is a removal phase? */
    public boolean isRemovePhase;
    public long [][]offHashes;
    public long [][][]countHashes;
    private static final int WHITE_BALL =1;
    private static final int GREY_BALL =2;
    private static final int BLACK_BALL =3;
    private static final int REMOVED_DISC=4;
    private static final int MAX_PIECES=10;
    private static final int TOT_PIECES=24;
    private static final String P1_HEADER="P1";
    private static final String P2_HEADER="P2";
    private static final String OFF_HEADER="Off";
    private int mode;

    @Override
    public void init(Object resolver,Object json) throws FactoryException{
        super.init(resolver,json);
        board=new int[topology.cellCount()];
        for(int cell=0;cell<board.length;++cell){
            if(topology.deadCells()[cell])
                board[cell]=-1;
        }
        off=new int[4];
        // off is indexed by colour, so slot 0 stays unused; counts above MAX_PIECES would run past
        // the offHashes and countHashes tables.
        off[1]= JSONUtilities.findInt(json,"whiteCount",6); // assert <=MAX_PIECES
        off[2]=JSONUtilities.findInt(json,"greyCount",8); // assert <=MAX_PIECES
        off[3]=JSONUtilities.findInt(json,"blackCount",10); // assert <=MAX_PIECES
        lastCell=-1;
        playerCounts=new int[numPlayers+1][4];
        mode=JSONUtilities.findInt(json, "mode", 1);
        // With the defaults 6, 8 and 10 this gives {3, 4, 5, 6}: three of each colour, or four
        // white, five grey or six black.
        winCounts=new int[]{off[1]/2, 1+off[1]/2, 1+off[2]/2, 1+off[3]/2};
        /* Optional cells that start out removed. */
        List<String> removeCells=JSONUtilities.findList(json, "removeCells", null);
        if(removeCells!=null) {
            for (String cellName : removeCells)
                board[topology.descriptionToCell(cellName).cellId] = REMOVED_DISC;
        }
    }

    @Override
    public List<ActionInstance> generateActions(){
        // The list is cached and reused until cleared, so any code that changes the state outside
        // the normal action flow must clear actions, as nullMove does.
        if(actions.size()>0) return actions;
        if(isRemovePhase){
            // If it is a removal phase:
            // find removable discs, using the standard for whether removable
            for(int cell=0;cell<board.length;++cell){
                // Only empty rings (0) may be removed, never one holding a ball, a dead cell or an
                // already removed ring.
                if((board[cell]==0)&&isFreeOnTwoAdjacentSides(cell)) {
                    actions.add(new Remove(cell));
                }
            }
        }
        else if (lastCell>=0){
            // In forced capture phase after a jump.
            // Actions are the next jumps that can be taken from the last cell
            for(int [] ray:topology.radials()[lastCell]){
                // ray[0] is the adjacent cell to jump over, which must hold a ball (1 to 3), and
                // ray[1] is the landing cell, which must be an empty ring.
                if(ray.length>=2 && board[ray[1]]==0 && board[ray[0]]>0 && board[ray[0]]<4) {
                    actions.add(new Jump(lastCell, ray[0], ray[1]));
                }
            }
        }
        else {
            // If not in forced capture phase after a jump:
            // If has legal jumps, must take one and only one (if there are actions, has jumps).
            for (int cell = 0; cell < board.length; ++cell) {
                if (board[cell] > 0 && board[cell] < 4) {
                    for (int[] ray : topology.radials()[cell]) {
                        if (ray.length >= 2 && board[ray[1]] == 0 && board[ray[0]] > 0 && board[ray[0]] < 4) {
                            actions.add(new Jump(cell, ray[0], ray[1]));
                        }
                    }
                }
            }
            // If no actions, have no jumps. Add all moves.
            if (actions.isEmpty()) {
                for (int cell = 0; cell < board.length; ++cell) {
                    if (board[cell] == 0) {
                        for (int col = 1; col <= 3; ++col) {
                            if (off[col] > 0)
                                actions.add(new ZertzAdd(cell, col));
                        }
                    }
                }
            }
        }
        // A position with no legal action, such as a full board or empty pools, gets a single
        // pass, and applyAction treats that pass as ending the game.
        if(actions.isEmpty()){
            actions.add(new ForcedPass());
        }
        return actions;
    }

    /**
     * R and L give the clockwise and anticlockwise neighbour of each of six directions, so the
     * code assumes six-direction adjacency arrays.
     */
    private static final int R[]={1,2,3,4,5,0}, L[]={5,0,1,2,3,4};

    /** true iff cell is free in some even direction d and in L[d] or R[d] */
    private boolean isFreeOnTwoAdjacentSides(int cell){
        int []adj=topology.adjacencies()[cell];
        for(int d=0;d<topology.numDirections();d+=2){
            if((adj[d]<0||board[adj[d]]==-1||board[adj[d]]==REMOVED_DISC) // N free
                    &&(adj[L[d]]<0||board[adj[L[d]]]==-1||board[adj[L[d]]]==REMOVED_DISC||adj[R[d]]<0||board[adj[R[d]]]==-1||board[adj[R[d]]]==REMOVED_DISC)){ // NW||NE free
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyAction(ActionInstance ai){
        if(ai.isPass()){
            // A forced pass ends the game
            winner=-1;
            return;
        }
        if(ai instanceof Remove){
            int cell=ai.fromCell(this);
            board[cell]=REMOVED_DISC;
            // Empty rings carry no key, so removal only XORs in the removed-disc key for that
            // cell.
            hash^=hashes[REMOVED_DISC][cell];
            // Removing a ring can cut off neighbouring balls from every empty ring, so each
            // neighbour's group is tested and captured for the mover.
            for(int ncell:topology.neighbours()[cell]){
                checkIsolationCaptures(ncell);
            }
            // Slot 0 is refreshed as the lowest of the three colour counts after every
            // capture-capable action.
            playerCounts[mover][0]=Math.min(playerCounts[mover][3],Math.min(playerCounts[mover][2],playerCounts[mover][1]));
            checkWinner();
            advancePlayer();
            return;
        }
        if(ai instanceof ZertzAdd){
            ZertzAdd za=(ZertzAdd)ai;
            board[za.cell()]=za.colour;
            hash^=hashes[za.colour][za.cell()];
            // The pool count is hashed by value: the key for the old count is XORed out and the
            // key for the new count XORed in, so offHashes needs MAX_PIECES+1 entries per colour.
            hash^=offHashes[za.colour][off[za.colour]];
            --off[za.colour];
            hash^=offHashes[za.colour][off[za.colour]];
            checkIsolationCaptures(za.cell());
            playerCounts[mover][0]=Math.min(playerCounts[mover][3],Math.min(playerCounts[mover][2],playerCounts[mover][1]));
            checkWinner();
            advancePlayer();
            return;
        }
        if(ai instanceof Jump){
            Jump j=(Jump)ai;
            int jcol=board[j.from];
            hash^=hashes[jcol][j.to];
            board[j.to]=jcol;
            hash^=hashes[jcol][j.from];
            board[j.from] = 0;
            // The jumped ball leaves an empty ring behind (replacement 0), so that ring can later
            // be removed or landed on.
            capture(j.captures, 0);
            playerCounts[mover][0]=Math.min(playerCounts[mover][3],Math.min(playerCounts[mover][2],playerCounts[mover][1]));
            checkWinner();
            // if you can jump again, must jump again with the same ball
            if(canJumpAgain(j.to)){
                // hashes[0] is unused by balls, so hashes[0][cell] is used to mark the cell of a
                // pending jump. The old marker must be removed before the new one is added.
                if(lastCell!=-1) hash^=hashes[0][lastCell];
                // Will have to jump again next turn
                lastCell=j.to;
                hash^=hashes[0][j.to];
            } else {
                if(lastCell!=-1) hash^=hashes[0][lastCell];
                lastCell=-1;
                // Two calls pass through the remove phase and straight on to the next player, so a
                // turn that jumps has no ring removal.
                advancePlayer();
                advancePlayer();
            }
            return;
        }

    }

    /**
     * Credits the captured colour to mover and keeps the hash in step. Replacement 0 leaves an
     * empty ring, which has no key; REMOVED_DISC also takes the ring away and adds its key.
     */
    void capture(int cell, int replacement){
        int ccol=board[cell];
        hash^=hashes[ccol][cell];
        board[cell]=replacement;
        if(replacement!=0) hash^=hashes[replacement][cell];
        hash^=countHashes[mover][ccol][playerCounts[mover][ccol]];
        ++playerCounts[mover][ccol];
        hash^=countHashes[mover][ccol][playerCounts[mover][ccol]];
    }

    private boolean canJumpAgain(int cell){
        for(int []ray:topology.radials()[cell]){
            if(ray.length>=2 && board[ray[1]]==0 && board[ray[0]]>0 && board[ray[0]]<4)
                return true;
        }
        return false;
    }

    private void checkWinner(){
        // Check winCounts against the mover's counts
        boolean nOfEach=true;
        for(int i=1;i<4;++i){
            if(playerCounts[mover][i]>=winCounts[i])
                winner=mover;
            // Check for N-of-each win
            nOfEach&=(playerCounts[mover][i]>=winCounts[0]);
        }
        if(nOfEach)
            winner=mover;
    }


    /** If the group of balls containing this cell has no empty neighbour, capture the whole group. */
    private void checkIsolationCaptures(int cell){
        // Only cells holding a ball start a search; off-board indices, empty rings, dead cells and
        // removed rings are ignored.
        if(cell<0||board[cell]<=0||board[cell]>=4)
            return;
        boolean []checked=new boolean[board.length];
        // Each ball enters the queue at most once thanks to checked, so the queue needs room for
        // only as many balls as the pools hold, TOT_PIECES by the default counts.
        int []queue=new int[TOT_PIECES];
        int bottom=0,top=0;
        queue[top++]=cell;
        checked[cell]=true;
        while(bottom<top){
            int test=queue[bottom++];
            for(int ncell:topology.neighbours()[test]){
                // Finding any empty ring next to the group ends the search at once with nothing
                // captured; dead cells and removed rings do not count as empty.
                if(board[ncell]==0)
                    return;
                if(board[ncell]>0&&board[ncell]<4&&!checked[ncell]){
                    queue[top++]=ncell;
                    checked[ncell]=true;
                }
            }
        }
        // If reach here, had no spaces; capture them all
        for(int i=0;i<top;++i) {
            // Every ball in the group is captured together with its ring; on any throwable the
            // queue and board are printed and the process exits.
            try {
                capture(queue[i],REMOVED_DISC);
            }catch (Throwable t){
                System.out.println("queue["+i+"]="+queue[i]+"("+(topology.cellToDescription(queue[i]))+")");
                System.out.println("queue[0:"+top+"]="+Arrays.toString(queue));
                System.out.println("board="+Arrays.toString(board));
                t.printStackTrace();
                System.exit(1);
            }
        }
    }

    /** Alternates between the place/jump phase and the remove phase; the player changes after the remove phase. */
    @Override
    public void advancePlayer(){
        if(isRemovePhase) {
            // mover's key is swapped for the next player's key; with two players mover goes 1 → 2
            // → 1.
            hash^=phashes[mover];
            lastPlayer = mover;
            mover=(mover==numPlayers)?1:mover+1;
            hash^=phashes[mover];
            isRemovePhase=false;
            // phashes[0] is XORed on every call, so its presence in hash marks the remove phase.
            hash ^= phashes[0];
        } else {
            isRemovePhase=true;
            hash ^= phashes[0];
        }
    }

    @Override
    public String stateDescription(){
        if(winner!=0)
            return super.stateDescription();
        return "Player "+mover+" to "+
                (lastCell>=0?"Capture":(isRemovePhase?"Remove":"Place"))+
                "\nPlayer 1: "+ Arrays.toString(playerCounts[1])+"\nPlayer 2: "+ Arrays.toString(playerCounts[2]);
    }

    @Override
    public String getPlayerName(int playerId){
        return "Player "+playerId;
    }

    @Override
    public List<Skin> skins(){
        List<Skin> skins=super.skins();
        skins.add(new ZertzRingSkin());
        skins.add(new ZertzBallSkin());
        return skins;
    }

    @Override public List<DrawableItem> drawables(Object resolver){
        List<DrawableItem> result=super.drawables(resolver);
        Drawer drawer=(Drawer)resolver;
        // Extra cell ids after the board hold the score table: three header cells, then three rows
        // of three cells from cellCount+3, e.g. row 2 uses cellCount+9 to cellCount+11.
        final int H_P1=topology.cellCount(),H_OFF=topology.cellCount()+1,H_P2=topology.cellCount()+2;
        drawText(result,drawer,P1_HEADER,H_P1);
        drawText(result,drawer,OFF_HEADER,H_OFF);
        drawText(result,drawer,P2_HEADER,H_P2);
        for(int row=0;row<3;++row){
            final int C_P1=topology.cellCount()+(row+1)*3,C_OFF=C_P1+1,C_P2=C_P1+2;
            final int BALL_COLOUR=WHITE_BALL+row;
            drawText(result,drawer,""+playerCounts[1][BALL_COLOUR],C_P1);
            result.add(new DrawableItem(C_OFF,ZertzBallSkin.key(BALL_COLOUR)));
            drawText(result,drawer,""+off[BALL_COLOUR],C_OFF);
            drawText(result,drawer,""+playerCounts[2][BALL_COLOUR],C_P2);
        }
        for(int cell=0;cell<board.length;++cell){
            // Values 0 to 3 all stand on a ring, so rings are added under every ball as well as on
            // empty rings.
            if(board[cell]>=0&&board[cell]<4) // Ring still present
                result.add(new DrawableItem(cell,NoughtSkin.key(2)));
        }
        for(int cell=0;cell<board.length;++cell){
            switch(board[cell]){
                case WHITE_BALL: case GREY_BALL: case BLACK_BALL:
                    result.add(new DrawableItem(cell,ZertzBallSkin.key(board[cell])));
            }
        }
        return result;
    }

    /**
     * The text itself is the image key, so each distinct string is rendered once and then shared
     * by every cell that shows it.
     */
    void drawText(List<DrawableItem> result,Drawer drawer,String key,int cell){
        if(!drawer.containsKey(key)) {
            BufferedImage bi = FontUtilities.createTextImage(key, 1.0, Colours.GOLD.getColour(), drawer.cellSize(), drawer.cellSize());
            drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }
        result.add(new DrawableItem(cell,key));
    }

    @Override
    public Drawer getDrawer(int width,int height,EnumSet<DisplayFlag> flags){
        return new BottomFirstGameDrawer(this,width,height,flags);
    }

    @Override
    public void initHashes(){
        // Piece values 0 to 4 give REMOVED_DISC+1 key rows, and player ids 1 to numPlayers need
        // numPlayers+1 slots.
        initHashes(REMOVED_DISC+1,topology.cellCount(),numPlayers+1);
    }


    @Override
    public void initHashes(int pieceDim,int boardDim,int playerDim){
        Random r=HashGenerator.classRng(getClass());
        hashes=HashGenerator.hashArray2D(r,pieceDim,boardDim);
        // Sized playerDim+1, which is one more slot than the largest player id needs.
        phashes=HashGenerator.hashArray1D(r,playerDim+1); // phashes[0] marks the remove phase
        chashes=HashGenerator.hashArray1D(r,playerDim+2);
        offHashes=HashGenerator.hashArray2D(r,pieceDim,MAX_PIECES+1);
        countHashes=HashGenerator.hashArray3D(r,playerDim,pieceDim,MAX_PIECES+1);
    }


    @Override
    public int[] calcHeuristics(){
        int []scores=new int[numPlayers+1];
        for(int p=1;p<=numPlayers;++p){
            // How far the player is from each winning count
            int wCloseness=winCounts[1]-playerCounts[p][1],gCloseness=winCounts[2]-playerCounts[p][2],bCloseness=winCounts[3]-playerCounts[p][3];
            int eCloseness=0;
            for(int b=1;b<=3;++b)
                eCloseness+=Math.max(0,winCounts[0]-playerCounts[p][b]);
            scores[p]=1000;
            // At the start, with winCounts {3,4,5,6} and nothing captured, closeness is 4, 5, 6
            // and 9 (3 per colour), giving 1000 + 250 − 40 − 30 − 18 − 9 = 1153.
            scores[p]+=Math.max(Math.max(1000/wCloseness,1000/gCloseness),Math.max(1000/bCloseness,1000/eCloseness));
            scores[p]-=wCloseness*10;
            scores[p]-=gCloseness*6;
            scores[p]-=bCloseness*3;
            scores[p]-=eCloseness;
            // Bonus from how far the opponent is from its winning counts
            int feeds=0;
            // p^3 maps player 1 to 2 and 2 to 1, so this assumes two players. At the start the
            // last branch applies: (6−0−1) + (5−0−1) + (3−0−1) = 11, adding 110 for a total of
            // 1263.
            if(playerCounts[p^3][1]>=winCounts[0]&&playerCounts[p^3][2]>=winCounts[0])
                feeds+=winCounts[2]-playerCounts[p^3][2]-1+winCounts[1]-playerCounts[p^3][1]-1+winCounts[0]-playerCounts[p^3][3]-1;
            else if(playerCounts[p^3][1]>=winCounts[0])
                feeds+=winCounts[3]-playerCounts[p^3][3]-1+winCounts[1]-playerCounts[p^3][1]-1+winCounts[0]-playerCounts[p^3][2]-1;
            else
                feeds+=winCounts[3]-playerCounts[p^3][3]-1+winCounts[2]-playerCounts[p^3][2]-1+winCounts[0]-playerCounts[p^3][1]-1;
            scores[p]+=feeds*10;
        }
        return scores;
    }


    /** Advances the phase without an action. */
    @Override
    public void nullMove(){
        // One call steps only half a turn, from the place/jump phase to the remove phase or from
        // removal to the next player.
        advancePlayer();
        ++histCount;
        /* actionHashes belongs to the cached actions, so clear it as well. */
        actions.clear();
        actionHashes=null;
    }

    @Override
    public boolean isStable(){
        // Finished or not in mid-capture
        if(winner!=0||lastCell==-1) return true;
        // Only an undecided position in the middle of a jump chain is reported as unstable.
        return false;
    }


    @Override
    public int[] recommendedMoveOrder(int searchPlayer,int maxDepth,int currentDepth,int numVisits) {
        int[] order = super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
        // Reordering applies only when mode is not 1 and the list holds placements, checked on the
        // first action because placements are never mixed with jumps or removals.
        if (mode!=1 && order.length>=2 && (actions.get(0) instanceof ZertzAdd)) {
            // Move placements that make a jump possible to the front.
            int top = 0;
            for (int oidx = 0; oidx < order.length; ++oidx) {
                ActionInstance ai = actions.get(order[oidx]);
                // Adding a ball to cell
                int cell = ai.toCell(this);
                boolean causesJump = false;
                // The placed ball can jump a neighbour
                int[][] rays = topology.radials()[cell];
                for (int[] ray : rays)
                    causesJump |= (ray.length >= 2 && board[ray[1]] == 0 && board[ray[0]] > 0 && board[ray[0]] < 4);

                // A neighbouring ball can jump over the placed ball
                for (int d = 0; d < 3; ++d)
                    causesJump |= (rays[d].length > 0 && rays[d + 3].length > 0
                            && (board[rays[d][0]] == 0 && board[rays[d + 3][0]] > 0 && board[rays[d + 3][0]] < 4
                            || board[rays[d + 3][0]] == 0 && board[rays[d][0]] > 0 && board[rays[d][0]] < 4));

                if (causesJump){
                    // Swapping each match into the next front slot moves every jump-making
                    // placement ahead of the rest; the rest may change their relative order.
                    int temp=order[top];
                    order[top++] = order[oidx];
                    order[oidx]=temp;
                }
            }
        }
        return order;

    }


    @Override
    public int[] getOwnedPieceCounts(){
        // Slot 0 counts balls still on the board, and each player slot sums that player's captured
        // balls of all three colours.
        int counts[]=new int[numPlayers+1];
        for(int val:board){
            if(val>=WHITE_BALL&&val<=BLACK_BALL)
                ++counts[0];
        }
        for(int who=1;who<=numPlayers;++who) {
            for (int val = WHITE_BALL; val <= BLACK_BALL; ++val)
                counts[who] += playerCounts[who][val];
        }
        return counts;
    }
}
