/*
 * Two players take turns adding to one shared shape on a hex grid. The board marks each occupied
 * cell 1 with no owner, and a move may only fill an empty cell touching exactly one occupied cell.
 * A player left with no such cell gets a ForcedPass, and a pass ends the game with the opponent as
 * winner. Each move keeps the running hash in step, and drawables picks a TipSkin sprite for a
 * cell with one occupied neighbour and a CentreSkin sprite otherwise.
 */
package game.st.snowpaque;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

public final class SnowpaqueGame extends BaseGame
{


    private int[] board;


    //============================================================
    //    CONSTRUCTORS
    //============================================================


    public SnowpaqueGame() { }


    @Override
    public SnowpaqueGame deepCopy() {
        return new SnowpaqueGame(this);
    }


    /**
     * Initial pre-play.
     * 
     */
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        final int cellCount = this.topology.cellCount();
        this.board = new int[cellCount];
        // starting cells around the centre
        int id = cellCount/2;
        // Four cells are seeded around the middle cell id = cellCount/2: the cell itself, the one
        // before it, one a row-width (dimensions()[0]) after it, and one a row-width minus one
        // before it. For example, cellCount 81 and width 9 give cells 40, 39, 49 and 32.
        this.board[id] = 1;
        this.board[id-1] = 1;
        this.board[id+this.topology.dimensions()[0]] = 1;
        this.board[id-this.topology.dimensions()[0]+1] = 1;
        // 1st player
        this.mover = 1;
    }


    public SnowpaqueGame(SnowpaqueGame target) {
        super(target);
        this.board = target.board.clone();
    }


    //============================================================
    //    ACTIONS
    //============================================================


    @Override
    public List<ActionInstance> generateActions() {
        // A non-empty list is a cache from an earlier call in this state and is returned as it
        // stands.
        if(this.actions.size()>0) {
            return this.actions;
        }

        /*************************************************************
         * generate actions:
         * Legal moves: any empty hex touching exactly one
         * occupied hex
         *************************************************************/
        for (int cell:topology.liveCells()) {
            if (board[cell]!=0) {
                continue;
            }
            // count
            int count = 0;
            for (int ncell:topology.neighbours()[cell]) {
                // Any value above zero counts as occupied.
                if (board[ncell]>0) {
                    count++;
                }
            }
            // Empty cells touching no occupied cell, or more than one, are skipped.
            if (count!=1) {
                continue;
            }
            this.actions.add(new Add(cell));
        }

        if (this.actions.size()==0) {
            this.actions.add(new ForcedPass());
        }

        return this.actions;
    }

    
    @Override
    public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            // XOR with 3 swaps 1 and 2, so the player who could not move loses.
            this.winner = this.mover^3;
        }
        else {
            int to = ((Add)ai).cell();
            this.board[to] = 1;
            // Piece index 0 is used for every cell, since occupied cells have no owner.
            this.hash^=super.hashes[0][to];
        }
        // The mover's key is XORed out before advancePlayer and the new mover's key XORed in
        // after, so the hash tracks whose turn it is; a pass changes only this part.
        this.hash ^= this.phashes[this.mover];
        this.advancePlayer();
        this.hash ^= this.phashes[this.mover];
    }


    //============================================================
    //    SKINS
    //============================================================

    
    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new CentreSkin());
        skins.add(new TipSkin());
        return skins;
    }


    @Override
    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);
        final int numCells = this.topology.cellCount();
        for (int cell=0; cell<numCells; cell++) {
            if (board[cell]==0) continue;
            int sides = 0x00;
            int count = 0;
            for (int d=0; d<6; d++) {
                int ncell = topology.adjacencies()[cell][d];
                // Negative adjacency entries mark directions that lead off the board.
                if (ncell>=0 && board[ncell]>0) {
                    sides |= 0x01<<d;
                    count++;
                }
            }
            // For example, a single occupied neighbour in direction 2 gives sides 0x04 and the key
            // "TipSkin#1/4".
            String key = count==1 ?
                            TipSkin.key(1, sides) :
                        CentreSkin.key(1, sides);
            results.add(new DrawableItem(cell,key));
        // Prints each chosen key and cell to standard output on every call.
        System.out.println(key+"@"+cell);
        }
        return results;
    }

    
    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[this.numPlayers+1];
        // Only slot 0 is filled, with histCount+1; the player slots stay 0.
        count[0] = super.histCount+1;
        return count;
    }
    
    
    @Override
    public void nullMove() {
        super.defaultNullMove();
    }
    

}
