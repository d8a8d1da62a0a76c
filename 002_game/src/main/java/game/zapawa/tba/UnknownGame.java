/*
 * Runs a placement game in which players take turns claiming free cells until none are left, and
 * the final score then weighs stones against connected groups. Free cells are kept on one bitboard
 * and each player's stones on their own bitboard. Actions are numbered so that index n is the nth
 * free cell in ascending order, with a pass appended last when it is offered. applyNthAction
 * updates the boards and the incremental hash, records the hash delta and clears the cached action
 * list. Filling the last cell triggers scoring, which counts each player's groups with the
 * accretion helper that matches the topology.
 */
package game.zapawa.tba;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * Placement game: players claim free cells until the board is full. Each
 * connected group adds groupTax to its owner's stone count.
 */
public final class UnknownGame extends BaseGame {
    
    // Components
    private Context2D context;
    /**
     * Index 0 holds the free cells and indices 1..numPlayers hold each player's stones; a cell is
     * set on exactly one of these boards once it is live.
     */
    private IBitBoard2D[] board;
    
    // Attributes
    private double groupTax;

    // Constructors
    public UnknownGame() {
    }
    
    @Override
    public final UnknownGame deepCopy() {
        return new UnknownGame(this);
    }
    
    /**
     * Deep-copies every bitboard so moves on the copy never touch the source; the context is
     * shared because it does not change.
     */
    public UnknownGame(UnknownGame that) {
        super(that);
                
        // immutable.
        context = that.context;
        
        board = new IBitBoard2D[that.board.length];
        for(int who = 0; who < board.length; who++) {
            if(that.board[who] != null) {
                board[who] = that.board[who].deepCopy();
            }
        }
        groupTax = that.groupTax;
    }
    
    /**
     * Must run before any move: it sizes the boards from the topology, marks every live cell free
     * and reads groupTax, which is -1.0 when the JSON omits it.
     */
    @Override
    public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        
        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[numPlayers + 1];
        for(int who = 0; who < board.length; who++) {
            board[who] = context.createBitBoard2D();
        }
        
        // Activate all cells
        for(int cell: topology.liveCells()) {
            board[0].set(cell);
        }
        groupTax = JSONUtilities.findDouble(json, "groupTax", -1.0);
        lastPlayer = 0;
    }
    
    @Override
    public final List<ActionInstance> generateActions() {
        // The list is cached until resetActions clears it after a move, so repeated calls during
        // one turn rebuild nothing.
        if(!actions.isEmpty()) {
            return actions;
        }
        
        // Add an action per free cell 
        for(int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell + 1)) {
            actions.add(new Add(cell));
        }
        
        // Passing
        if(lastPlayer == mover) {
            actions.add(new VoluntaryPass());
        }
        return actions;
    }

    @Override
    public int numActions() {
        // Must agree with generateActions: one action per free cell, plus one for the pass when
        // lastPlayer equals mover.
        return board[0].cardinality() + ((lastPlayer == mover) ? 1 : 0);
    }
    
    @Override
    public void applyNthAction(final int n) {
        long oldHash = hash;
        // The pass, when offered, is always the last index, so any other n selects the nth free
        // cell in ascending bit order, the same order generateActions uses.
        if(lastPlayer == mover && n == numActions() - 1) {
            applyPass();
        } else {
            applyAddAction(board[0].nthSetBit(n));
        }
        histCount++;
        // Callers can rebuild the pre-move hash from this XOR delta.
        lastHashDelta = (oldHash ^ hash);
        resetActions();
    }

    
    @Override
    public void applyAction(ActionInstance rawAi) {
        throw new UnsupportedOperationException("Use applyNthAction instead");
    }
    
    @Override
    public void applyActionOrIndex(final int n, final ActionInstance action) {
        applyNthAction(n);
    }
    
    /**
     * Skip the mover.
     */
    private final void applyPass() {
        // The mover key and the lastPlayer key are removed before advancePlayer and added back
        // after it, so the hash follows whatever advancePlayer changes.
        hash ^= phashes[mover];
        hash ^= chashes[lastPlayer];
        advancePlayer();
        hash ^= chashes[lastPlayer];
        hash ^= phashes[mover];
    }
    
    /**
     * Claim a point, and check for the endgame.
     * @param to Cell index.
     */
    private final void applyAddAction(final int to) {
        // Toggles the mover's key for this cell; the cell also moves from the free board to the
        // mover's board, so board 0 shrinks by one per claim.
        hash ^= hashes[mover][to];
        board[mover].set(to);
        board[0].clear(to);
        
        hash ^= chashes[lastPlayer];
        lastPlayer = mover;
        hash ^= chashes[lastPlayer];
        
        // Scoring happens only once, when the last free cell is claimed.
        if(board[0].isEmpty()) {
            calcWinner();
        }
    }
    
    private void calcWinner() {
        double[] scores = calcScores();
        if(scores[1] > scores[2]) {
            winner = 2;
        } else if(scores[2] > scores[1]) {
            winner = 1;
        } else {
            winner = -1;
        }
    }
    
    /**
     * Score is stones plus groupTax for each connected group. For example, 5 stones in 2 groups
     * with groupTax -1.0 score 5 - 2 = 3.
     */
    private double[] calcScores() {
        double[] scores = new double[] {
            0,
            board[1].cardinality(),
            board[2].cardinality()
        };
        for(int who = 1; who <= numPlayers; who++) {
            // Works on a copy so that removing counted groups leaves the real board intact.
            IBitBoard2D temp = board[who].deepCopy();
            for(int cell = temp.nextSetBit(0); cell >= 0; cell = temp.nextSetBit(cell + 1)) {
                IBitBoard2D island = context.createBitBoard2D(cell);
                // The topology's direction count selects the neighbour rule: 4 uses orthogonal
                // square adjacency, 6 uses hex adjacency and 8 adds diagonals.
                switch(topology.numDirections()) {
                    case 4:
                        BitBoard2DUtils.accreteSquareOrtho(context, island, board[who]);
                        break;
                    case 6:
                        BitBoard2DUtils.accreteHex(context, island, board[who]);
                        break;
                    case 8:
                        BitBoard2DUtils.accreteAll(context, island, board[who]);
                }
                scores[who] += groupTax;
                // Removing the whole island from the copy means the loop reaches each group once,
                // through its lowest remaining cell.
                temp.andNot(island);
            }
        }
        
        return scores;
    }
    
    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }
    
    @Override
    public final List<DrawableItem> drawables(final Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        
        // Draw current state
        for(int who = 1; who <= numPlayers; who++) {
            for(int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1)) {
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
            }
        }
        return drawables;
    }
    
    @Override
    public String name() {
        return (super.name() + "(" + topology.dimensions()[0] + "x" + topology.dimensions()[1] + ", groupTax=" + groupTax + ")");
    }
    
    @Override
    public String stateDescription() {
        double[] scores = calcScores();
        // Prints each side as stones plus the group adjustment, for example "5+-2.0".
        return (super.stateDescription()
            + "\nWhite=" + board[1].cardinality() + "+" + (scores[1] - board[1].cardinality())
            + "\nBlack=" + board[2].cardinality() + "+" + (scores[2] - board[2].cardinality())
        );
    }
    
    @Override
    public int[] getOwnedPieceCounts() {
        int[] counts = new int[board.length];
        for(int who = 0; who < board.length; who++) {
            if(board[who] != null) {
                counts[who] = board[who].cardinality();
            }
        }
        return counts;
    }
   
    // Hashing
    
    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        // Has two more entries than players because it is indexed by lastPlayer.
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }
    
    @Override
    public void nullMove() {
        defaultNullMove();
    }
    
}
