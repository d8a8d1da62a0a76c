/*
 * Two-player capture game on a board filled at random with arrows of alternating owners. On each
 * turn the mover either captures or rotates one of its own arrows, and the arrow can take any new
 * direction. To capture, the arrow moves onto the first piece its line reaches, when that piece
 * belongs to the opponent. counts tracks pieces per player for the capture win and for the
 * tie-break after too many rotations, and consecutiveRotates is folded into the position hash
 * through hashes[0].
 */
package game.st.arrows;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;
import game.GraphicResolutionGameController;

import java.util.List;
import java.util.Random;

public class Arrows2 extends BaseGame {

    private int[] board; // pieceValue, low 2 bits = player, higher bits = arrow direction (6 directions)
    long ahashes[][][];
    int counts[];
    int consecutiveRotates;
            
    public List<ActionInstance> generateActions()
    {
        if (!actions.isEmpty()) return actions;
        for (int cell=0;cell<board.length;++cell) {
            int player = board[cell]&3;
            int dirn = board[cell]>>2;
            if (player==mover) {
                // capture the first piece the arrow points at, if it is an opponent's
                for (int d : topology.radials()[cell][dirn]) {
                    int p = board[d]&3;
                    int dd = board[d]>>2;
                    if (p==0) continue;
                    if (p==(mover^3)) {
                        for (int a=0;a<topology.numDirections();++a) {
                            // hdiff toggles the side term, removes the mover's arrow at cell, adds
                            // it at d facing a, removes the captured opponent arrow, and swaps the
                            // rotate-counter key for the key of 0, because a capture resets the
                            // counter.
                            long hdiff = phashes[0]^ahashes[mover][cell][dirn]^ahashes[mover][d][a]^
                                    ahashes[mover^3][d][dd]^
                                    hashes[0][consecutiveRotates]^hashes[0][0];
                            actions.add(new MoveArrow(hash^hdiff,hdiff,cell,d,a));
                        }
                    } 
                    // The walk stops at the first occupied cell whether it was captured or not, so
                    // pieces behind it can't be reached.
                    break;
                }
                // Rotation is offered for every direction, the current one included; in that case
                // the old and new ahashes terms cancel, and only the side and counter keys change.
                for (int a=0;a<topology.numDirections();++a) {
                    long hdiff = phashes[0]^ahashes[mover][cell][dirn]^ahashes[mover][cell][a]^
                            hashes[0][consecutiveRotates]^hashes[0][consecutiveRotates+1];
                    actions.add(new RotateArrow(hdiff,cell,a));
                }
            }
        }
        if (actions.isEmpty()) actions.add(new ForcedPass(phashes[0]));
        return actions;
    }
    
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver,json);
        board = new int[topology.cellCount()];
        counts = new int[numPlayers+1];
        Random r = new Random(seed);
        // Live cells are dealt in random order to players 2, 1, 2 and so on, each with a random
        // direction from 0 to 5, so the two counts differ by at most one.
        int[] cells = FastMaths.randomPermutation(r,board.length);
        int p=2;
        for (int cell : cells) {
            if (!topology.deadCells()[cell])
            {
                board[cell] = p|(r.nextInt(6)<<2);
                counts[p]+=1;
                p = p^3;
            }
        }
    }
    
    public void initHashes()
    {
        Random r = HashGenerator.classRng(getClass());
        // There are ten counter keys. A rotation made while the counter is already 4 ends the
        // game, and from a counter of 4 the largest index used is 5.
        hashes = HashGenerator.hashArray2D(r, 1, 10);
        ahashes = HashGenerator.hashArray3D(r,numPlayers+1,topology.cellCount(),topology.numDirections());
        phashes = HashGenerator.hashArray1D(r,numPlayers+1);
    }
    
    public void applyAction(ActionInstance ai)
    {
        if (ai.isPass()) {
            // A forced pass only arises when the mover owns no arrow, because each of its own
            // arrows offers rotations; the pass gives the opponent the win.
            winner = mover^3;           
        } else if (ai instanceof MoveArrow) {
            MoveArrow ma = (MoveArrow)ai;
            // The capturing arrow overwrites the captured one at the target with its new
            // direction, so the captured piece leaves the board without a separate step.
            board[ma.getTo()] = mover|(ma.dirn<<2);
            board[ma.getFrom()] = 0;
            --counts[mover^3];
            if (counts[mover^3]==0)
                winner = mover;
            consecutiveRotates = 0;
        } else if (ai instanceof RotateArrow) {
            RotateArrow ra = (RotateArrow)ai;
            board[ra.cell()] = mover|(ra.dirn<<2);
            // The post-increment compares the old value. Rotations that find the counter at 0, 1,
            // 2 or 3 just count up, and the fifth rotation in a row, finding 4, ends the game.
            if (consecutiveRotates++>=4) {
                // too many rotations in a row: the player with more pieces wins, equal counts draw
                if (counts[1]==counts[2])
                    winner = -1;
                else if (counts[1]>counts[2])
                    winner = 1;
                else
                    winner = 2;
            }
        }
        advancePlayer();
    }
    
    public Arrows2()
    {
    }

    public Arrows2(Arrows2 target)
    {
        super(target);
        board = target.board.clone();
        counts = target.counts.clone();
        ahashes = target.ahashes;
        consecutiveRotates = target.consecutiveRotates;
    }

    @Override public Arrows2 deepCopy() { return new Arrows2(this); }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new ArrowSkin());
        return skins;
    } 
    
    public Controller getController(int width,int height)
    {
        return new GraphicResolutionGameController(this,width,height);
    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = super.drawables(resolver);
        int n = topology.cellCount();
        // init never fills dead cells, and moves only land on occupied cells, so scanning every
        // index still draws only pieces.
        for (int cell=0;cell<n;cell++)
        {
            if (board[cell]==0) continue;
            int player =  board[cell]&3;
            int dirn = board[cell]>>2;
            String key = ArrowSkin.key(player,dirn);           
            results.add(new DrawableItem(cell,key));
        }
        return results;
    }
    
    public int[] getOwnedPieceCounts()
    {
        int[] count = new int[numPlayers+1];
        for (int cell : topology.liveCells()) 
        {
            if (board[cell]==0) continue;
            int player =  board[cell]&3;
            count[player]++;
        }
        return count;   
    }
    
    @Override
    public String stateDescription()
    {
        return super.stateDescription()+", w="+counts[1]+" b="+counts[2];
    }

    
    
    @Override
    public void nullMove()
    {
        advancePlayer();
        // Toggles the side term phashes[0] that every generated action also toggles, then drops
        // the cached actions so generateActions rebuilds them.
        hash ^= phashes[0];
        histCount++;
        actions.clear();
        actionHashes = null;
    }    
}
