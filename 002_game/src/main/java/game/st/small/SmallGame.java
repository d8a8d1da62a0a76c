/*
 * Keeps a per-cell int board for a two-player game, plus rule tables for a board of 24 triangles
 * set between hex cells. The only action it adds itself is a ForcedPass, and applying an action
 * changes nothing. The static tables point at one another: HEX_TRIANGLES maps a hex id to the
 * triangles touching it (null where there are none), and TRIANGLE_CORNERS maps each triangle to
 * its three corner hexes. TRIANGLE_ADJACENCIES lists the triangles that share two corner hexes, so
 * triangle 0 with corners {2,6,7} is adjacent to 1 {2,3,7} and 6 {6,7,11}.
 */
package game.st.small;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class SmallGame extends BaseGame
{

   
    //============================================================
    //    STATIC
    //============================================================
    
    /**
     * 
     * Hardcoded matrix for the direction between two adjacent
     * triangles within the same hex.
     * 
     * TRI_BARRIERS_DIRECTIONS[from][to]
     * 
     */
    private final static int[][] TRI_BARRIERS_DIRECTIONS = new int[24][24];
    
    static {
        // Only four ordered pairs are set, and each also appears in TRIANGLE_ADJACENCIES. Every
        // other pair reads 0, the same value stored for 1→2, so a 0 alone does not show that two
        // triangles are adjacent.
        TRI_BARRIERS_DIRECTIONS[ 0][ 1] = 1;
        TRI_BARRIERS_DIRECTIONS[ 0][ 6] = 2;
        
        TRI_BARRIERS_DIRECTIONS[ 1][ 0] = 1;
        TRI_BARRIERS_DIRECTIONS[ 1][ 2] = 0;
    }
    
    /**
     * The ids of each triangle that are adjacent to a given hex
     * (the index is the hex id).
     */
    static final int[][] HEX_TRIANGLES = new int[][] {
        /* 0*/ null,
        /* 1*/ null,
        /* 2*/ {0,1},
        /* 3*/ {1,2,3},
        /* 4*/ {3,4},
        /* 5*/ null,
        /* 6*/ {5,6,0},
        /* 7*/ {6,7,8,2,1,0},
        /* 8*/ {8,9,10,4,3,2},
        /* 9*/ {10,11,4},
        /*10*/ {12,5},
        /*11*/ {12,13,14,7,6,5},
        /*12*/ {14,15,16,9,8,7},
        /*13*/ {16,17,18,11,10,9},
        /*14*/ {18,11},
        /*15*/ {19,13,12},
        /*16*/ {19,20,21,15,14,13},
        /*17*/ {21,22,23,17,16,15},
        /*18*/ {23,18,17},
        /*19*/ null,
        /*20*/ {20,19},
        /*21*/ {22,21,20},
        /*22*/ {23,22},
        /*23*/ null,
        /*24*/ null,
    };
    
    /**
     * Which three hexes each triangle touches at its vertices
     * (the index is the triangle id).
     */
    static final int[][] TRIANGLE_CORNERS = new int[][] {
        {2,6,7},
        {2,3,7},
        {3,7,8},
        {3,4,8},
        {4,8,9},
        {6,10,11},
        {6,7,11},
        {7,11,12},
        {7,8,12},
        {8,12,13},
        {8,9,13},
        {9,13,14},
        {10,11,15},
        {11,15,16},
        {11,12,16},
        {12,16,17},
        {12,13,17},
        {13,17,18},
        {13,14,18},
        {15,16,20},
        {16,20,21},
        {16,17,21},
        {17,21,22},
        {17,18,22},
    };
    
    /**
     * The ids of the triangles adjacent to each triangle
     * (the index is the triangle id).
     */
    static final int[][] TRIANGLE_ADJACENCIES = new int[][] {
        {1,6},
        {0,2},
        {1,3,8},
        {2,4},
        {3,10},
        {2,6},
        {0,5,7},
        {6,8,14},
        {2,7,9},
        {8,10,16},
        {4,9,11},
        {10,18},
        {5,13},
        {12,14,19},
        {7,13,15},
        {14,16,21},
        {9,15,17},
        {16,18,23},
        {17,11},
        {13,20},
        {19,21},
        {15,20,22},
        {21,23},
        {17,22},
        
    };
    

    /**
     * Indexed by topology cell id; it stays null until init runs, so the copy constructor needs an
     * initialised source because it clones this array.
     */
    private int[] board;
    

    //============================================================
    //    CONSTRUCTORS
    //============================================================


    public SmallGame() { }


    @Override
    public final SmallGame deepCopy() {
        return new SmallGame(this);
    }


    public SmallGame(SmallGame that) {
        super(that);
        // Cloned so that writes to a copy's board never reach the source game's array.
        this.board = that.board.clone();
    }


    @Override
    public final void init(Object resolver, Object json)
            throws FactoryException {
        super.init(resolver, json);
        // One zero-filled slot per topology cell, replacing any board left from an earlier init.
        board = new int[topology.cellCount()];
    }

    
    //============================================================
    //    ACTIONS
    //============================================================


    @Override
    public final List<ActionInstance> generateActions() {
        // The actions list doubles as a cache: if it already holds entries, they are returned as
        // they stand without regenerating.
        if(!actions.isEmpty()) {
            return actions;
        }

        if(actions.isEmpty()) {
            // With nothing else to offer, the mover gets a ForcedPass, so the list is never empty
            // on return.
            actions.add(new ForcedPass());
        }

        return actions;
    }


    /**
     * Leaves board, hash and mover unchanged for every action, including the ForcedPass that
     * generateActions supplies.
     */
    @Override
    public final void applyAction(ActionInstance ai) {
    }

    //============================================================
    //    SKINS
    //============================================================


    @Override
    public final List<Skin> skins() {
        // Adds no skins of its own, so the list is BaseGame's as returned.
        List<Skin> skins = super.skins();


        return skins;
    }


    //============================================================
    //    CONVENIENCE
    //============================================================
    
    @Override
    public final String stateDescription() {
        return super.stateDescription();
    }
    
    
    @Override
    public final List<DrawableItem> drawables(Object resolver) {
        return super.drawables(resolver);
    }
    
    
    @Override
    public int[] getOwnedPieceCounts() {
        // Every slot is zero, one per player plus slot 0.
        return new int[this.numPlayers+1];
    }


    @Override
    public final void initHashes(int pieceDim,int boardDim,int playerDim){
        // All three tables draw from this one generator in sequence, so reordering the calls or
        // changing a dimension changes every value drawn after it, and with it every stored hash.
        Random r = HashGenerator.classRng(getClass());
        //[piece ID][cell ID]
        this.hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
        //[player ID]
        this.phashes = HashGenerator.hashArray1D(r,playerDim);
        // Sized two entries larger than phashes, which has one per player dimension.
        this.chashes = HashGenerator.hashArray1D(r,playerDim+2);
    }
    
         
    @Override
    public void nullMove() {
        super.defaultNullMove();
    }
    

}
