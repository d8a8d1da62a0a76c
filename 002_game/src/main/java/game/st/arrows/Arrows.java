/*
 * Two-player game of placing arrows. The first arrow may go on any live cell; each later arrow
 * must sit on an empty cell along the line the previous arrow points at, before the first piece on
 * that line. lastPos and lastDirn carry the previous arrow from applyAction to generateActions,
 * and each cell packs owner and direction into one int.
 */
package game.st.arrows;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;
import game.GraphicResolutionGameController;

import java.util.List;
import java.util.Random;

public class Arrows extends BaseGame {

    private int[] board; // pieceValue, low 2 bits = player, higher bits = arrow direction (6 directions)
    /**
     * Both stay -1 until the first placement, which is what makes generateActions offer every live
     * cell and direction.
     */
    int lastPos;
    int lastDirn;
    long ahashes[][][];
            
    public List<ActionInstance> generateActions()
    {
        // The list is reused while it is non-empty; nullMove clears it so the moves are rebuilt
        // after the position changes.
        if (!actions.isEmpty()) return actions;
        if (lastPos < 0) 
        {
            for (int cell : topology.liveCells()) {
                for (int d : topology.validDirections()[cell])
                {
                    actions.add(new AddArrow(phashes[0]^ahashes[mover][cell][d],cell,d));
                }
            }
        } else
        {
            // only cells along the line the last arrow points at, up to the first piece
            for (int d : topology.radials()[lastPos][lastDirn]) {
                if (board[d] != 0) break; // break as all occluded by this piece.
                for (int dd : topology.validDirections()[d]) {
                    // The new arrow may only point at an empty neighbouring cell.
                    if (board[topology.adjacencies()[d][dd]]==0) {
                        actions.add(new AddArrow(phashes[0]^ahashes[mover][d][dd],d,dd));
                    }
                }

            }        
        }
        // With no legal placement the mover gets a forced pass, which applyAction records as a win
        // for that same mover.
        if (actions.isEmpty()) actions.add(new ForcedPass(phashes[0]));
        return actions;
    }
    
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver,json);
        board = new int[topology.cellCount()];
        lastPos = -1;
        lastDirn = -1;
    }
    
    public void initHashes()
    {
        Random r = HashGenerator.classRng(getClass());
        ahashes = HashGenerator.hashArray3D(r,numPlayers+1,topology.cellCount(),topology.numDirections());
        phashes = HashGenerator.hashArray1D(r,numPlayers+1);
    }
    
    public void applyAction(ActionInstance ai)
    {
        if (ai.isPass()) {
            winner = mover;           
        } else 
        {
            AddArrow aa = (AddArrow)ai;
            lastPos = aa.cell();
            lastDirn = aa.dirn;
            // With mover 1 or 2 the value is never 0, so 0 still means empty; for example, player
            // 2 facing direction 3 stores 14, and 14&3 = 2, 14>>2 = 3.
            board[aa.cell()] = (aa.dirn<<2)|mover;
            // Only the first occupied cell on the new arrow's line counts, because empty cells
            // have low bits 0, never match mover, and the loop stops at the first piece. If that
            // piece is the mover's own, the other player wins (mover^3 turns 1 into 2 and 2 into
            // 1).
            for (int cell : topology.radials()[lastPos][lastDirn]) 
            {
                if ((board[cell]&3)==mover) winner = (mover^3);
                if (board[cell]!=0) break;       
            }
        }
        advancePlayer();
    }
    
    public Arrows()
    {
    }

    public Arrows(Arrows target)
    {
        super(target);
        // The board is cloned, but the hash table array is shared; it is only assigned in
        // initHashes.
        board = target.board.clone();
        lastPos = target.lastPos;
        lastDirn = target.lastDirn;
        ahashes = target.ahashes;
    }

    @Override public Arrows deepCopy() { return new Arrows(this); }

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
        for (int cell : topology.liveCells()) 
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
    public void nullMove()
    {
        advancePlayer();
        // Toggles the side term phashes[0] that every generated action's hash also includes, then
        // drops the cached actions and their hashes so the next generateActions rebuilds them.
        hash ^= phashes[0];
        histCount++;
        actions.clear();
        actionHashes = null;
    }    
}
