/*
 * Plays Tumbleweed on a topology whose centre starts with a neutral height-2 stack. The first two
 * moves let the host place one white and one black 1-stack, and the third lets the guest pick a
 * colour. After that each player either stacks on a cell they can see or passes. Owner bitboards,
 * a height array and per-colour line-of-sight counts (potential) are updated incrementally by
 * setCell, which recomputes potential along every ray from the changed cell and refreshes the
 * playable bitboards. Play ends after consecutive passes by both players, when cell counts decide
 * the winner. Evaluation playouts and move ordering both filter moves through the same heuristic.
 */
package game.zapawa.tumbleweed;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Tumbleweed.
 *
 * The host places a white and a black 1-stack, then the guest chooses a
 * colour. A stack placed on a cell gets a height equal to the number of the
 * player's stacks in line of sight; a cell is playable when that number
 * exceeds its current height. The game ends when both players pass in a row,
 * and the player owning more cells wins.
 */
public final class TumbleweedGame extends BaseGame {
    
    // Components
    private int[][] potential;
    /**
     * Stack height per cell; 0 means empty, and any nonzero height blocks line of sight.
     */
    private int[] heights;
    private Context2D context;
    /**
     * Index 0 is unused in owners, playables and potential, so neutral stacks appear on no owner
     * board.
     */
    private IBitBoard2D[] owners;
    /**
     * For each colour, the cells whose potential exceeds the current height, which are exactly the
     * cells that colour may play next.
     */
    private IBitBoard2D[] playables;
    
    // Counters
    private int colour;
    
    // Parameters
    private String display;
    /**
     * When false, either option makes the guest take white and move first.
     */
    private boolean swapAllowed;
    
    // Hashes
    private long[][] htHashes;
    
    // Constructors
    public TumbleweedGame() {
    }
    
    @Override
    public final TumbleweedGame deepCopy() {
        return new TumbleweedGame(this);
    }
    
    /**
     * Deep-copies the mutable arrays and bitboards; the context, display setting and height hash
     * table are shared because nothing changes them after init.
     */
    public TumbleweedGame(TumbleweedGame that) {
        super(that);
        
        heights = that.heights.clone();
        
        colour = that.colour;
        context = that.context;
        display = that.display;
        swapAllowed = that.swapAllowed;
        
        owners = new IBitBoard2D[numPlayers + 1];
        playables = new IBitBoard2D[numPlayers + 1];
        potential = new int[numPlayers + 1][];
        
        for(int who = 1; who <= numPlayers; who++) {
            owners[who] = that.owners[who].deepCopy();
            playables[who] = that.playables[who].deepCopy();
            potential[who] = that.potential[who].clone();
        }
        
        // Immutable
        htHashes = that.htHashes; 
    }
    
    @Override
    public final void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        
        // Rows are indexed by colour and columns by cell.
        potential = new int[numPlayers + 1][topology.cellCount()];
        heights = new int[topology.cellCount()];
        
        // 2D Bitboard support
        context = new Context2D(topology.dimensions());
        
        owners = new IBitBoard2D[numPlayers + 1];
        playables = new IBitBoard2D[numPlayers + 1];
        for(int who = 1; who <= numPlayers; who++) {
            owners[who] = context.createBitBoard2D();
            playables[who] = context.createBitBoard2D();
        }
        
        // Prepare standard starting position
        int centre = topology.cellCount() / 2;
        // The neutral centre stack is hashed under piece row 0, which setCell later removes
        // through colour() returning 0.
        heights[centre] = 2;
        hash ^= hashes[0][centre];
        
        display = JSONUtilities.findString(json, "display", "legal");
        swapAllowed = JSONUtilities.findBoolean(json, "swapAllowed", true);
        
        // Colour tracks the stone colour of the side to move; advancePlayer flips both together,
        // so they stay in step unless applyOption swaps them.
        colour = mover;
    }
        
    @Override
    public String name() {
        return super.defaultName();
    }
   
    @Override
    public String getInitialStateDescription() {
        return super.getInitialStateDescription();
    }
    
    @Override
    public final List<ActionInstance> generateActions() {
        if(!actions.isEmpty()) {
            return actions;
        }
        
        // The first three plies differ from normal play: two free placements, then the guest's
        // colour choice.
        if(histCount < 3) {
            switch(histCount) {
                case 0: // Fall-through
                case 1:
                    for(int cell: topology.liveCells()) {
                        if(heights[cell] == 0) {
                            actions.add(new Add(cell));
                        }
                    }
                    return actions;
                case 2:
                    actions.add(new Option(1, "Play White (first)"));
                    actions.add(new Option(2, "Play Black (second)"));
                    return actions;
            }
        }
        
        // Now the game begins.
        for(int cell = playables[colour].nextSetBit(0); cell >= 0; cell = playables[colour].nextSetBit(cell + 1)) {
            actions.add(new Add(cell));
        }
        actions.add(new VoluntaryPass());
        return actions;
    }
    
    @Override
    public int numActions() {
        if(histCount < 3) {
            switch(histCount) {
                case 0: // Fall-through
                case 1:
                    // Free cells are live cells minus the occupied centre and minus stones already
                    // placed. For example, 37 live cells give 36 choices, then 35.
                    return topology.liveCells().length - histCount - 1;
                case 2:
                    return 2;
            }
        }
        // Pass is always offered and is the last index.
        return 1 + playables[colour].cardinality();
    }
    
    @Override
    public void applyNthAction(final int n) {
        long oldHash = hash;
        switch(histCount) {
            case 0: // Fall-through
            case 1:
                // Opening actions are read from the generated list, because its order follows
                // liveCells rather than bit order.
                applyAddAction(generateActions().get(n).toCell(this));
                break;
            case 2:
                applyOption(n);
                break;
            default:
                if(n == numActions() - 1) {
                    applyPass();
                } else {
                    // Bit order of playables matches the order generateActions used for this
                    // colour.
                    applyAddAction(playables[colour].nthSetBit(n));
                }
        }
        histCount++;
        lastHashDelta = (oldHash ^ hash);
        resetActions();
    }
    
    @Override
    public void applyAction(ActionInstance rawAi) {
        throw new UnsupportedOperationException("Use applyNthAction instead");
    }
    
    @Override
    public String actionDescription(int n) {
        this.generateActions();
        return this.actions.get(n).notation(this);
    }
    
    @Override
    public void applyActionOrIndex(final int n, final ActionInstance action) {
        applyNthAction(n);
    }
    
    private final void applyAddAction(final int to) {
        if(histCount < 3) {
            switch(histCount) {
                case 0:
                    // The host places white without passing the turn, so the same side then places
                    // black.
                    setCell(to, 1, 1);
                    return;
                case 1:
                    setCell(to, 2, 1);
                    advancePlayer();
                    return;
            }
            throw new UnsupportedOperationException("Unreachable code!");
        }
        
        hash ^= chashes[consecutivePasses];
        // The new height is this colour's line-of-sight count, which is greater than the old
        // height by the definition of playables.
        setCell(to, colour, potential[colour][to]);
        consecutivePasses = 0;
        hash ^= chashes[consecutivePasses];
        
        advancePlayer();
    }
    
    private final void applyOption(final int choice) {
        // Index 0 means the guest keeps the move and plays white, so only colour flips and
        // phashes[0] records the swap; otherwise the turn passes to the host, who then holds
        // white.
        if(choice == 0 || !swapAllowed) {
            colour ^= 3;
            hash ^= phashes[0];
        } else {
            advancePlayer();
        }
    }
    
    private final void applyPass() {
        hash ^= chashes[consecutivePasses];
        consecutivePasses++;
        // With two players this fires on the second consecutive pass; the pass counter is hashed
        // through chashes.
        if(consecutivePasses >= numPlayers) {
            calcWinner();
        }
        hash ^= chashes[consecutivePasses];
        advancePlayer();
    }
    
    private void calcWinner() {
        // Cell counts are by colour, so they are mapped to player ids through whether colour
        // currently equals mover.
        int count = owners[1].cardinality() - owners[2].cardinality();
        if(count > 0) {
            // White wins
            winner = (colour == mover) ? 1 : 2;
        } else if(count < 0) {
            // Black wins
            winner = (colour == mover) ? 2 : 1;
        } else {
            winner = -1;
        }
    }
    
    @Override
    public String getPlayerName(int playerId) {
        if(histCount < 3) {
            return (playerId == 1) ? "Host" : "Guest";
        }
        // Colour equals mover exactly when the host holds white.
        if(mover == colour) {
            return (playerId == 1) ? "Host(white)" : "Guest(black)";
        }
        return (playerId == 1) ? "Host(black)" : "Guest(white)";
    }
    
    @Override
    public final String stateDescription() {
        if(histCount < 3) {
            switch(histCount) {
                case 0:
                    return "Host to place a white 1-stack";
                case 1:
                    return "Host to place a black 1-stack";
                case 2:
                    return "Guest to choose white(first) or black(second)";
            }
        }
        return (super.stateDescription()
            + "\nWhite:" + owners[1].cardinality()
            + "\nBlack:" + owners[2].cardinality()
        );
    }
    
    @Override
    protected void advancePlayer() {
        hash ^= phashes[mover];
        lastPlayer = mover;
        // XOR with 3 swaps 1 and 2.
        mover ^= 0b11;
        colour ^= 0b11;
        hash ^= phashes[mover];
    }
    
    private int colour(final int cell) {
        if(owners[1].get(cell)) {
            return 1;
        } 
        if(owners[2].get(cell)) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Replaces any existing stack in both hash tables, then recomputes the cell itself and every
     * cell along each ray up to and including the first stack, because only those cells can have
     * their line of sight changed by this stack.
     */
    private void setCell(final int to, final int who, final int height) {
        if(heights[to] > 0) {
            // Remove the old stack from the hash
            hash ^= hashes[colour(to)][to];
            hash ^= htHashes[heights[to]][to];
        }
        owners[who].set(to);
        owners[who ^ 3].clear(to);
        heights[to] = height;
        hash ^= hashes[who][to];
        hash ^= htHashes[height][to];
        recalculatePotential(to);
        for(int[] ray: topology.radials()[to]) {
            for(int cell: ray) {
                recalculatePotential(cell);
                if(heights[cell] > 0) { 
                    // A stone blocks the view!
                    break;
                }
            }
        }
    }
    
    /**
     * Each ray contributes to at most one colour: the first stack met blocks the rest, and a
     * neutral stack blocks without counting. For example, a height-1 cell that sees two white
     * stacks and one black stack has white potential 2 > 1, so it is playable for white, and black
     * potential 1, so it is not playable for black.
     */
    private void recalculatePotential(final int to) {
        potential[1][to] = 0;
        potential[2][to] = 0;
        for(int[] ray: topology.radials()[to]) {
            for(int cell: ray) {
                if(owners[1].get(cell)) {
                    potential[1][to]++;
                } else if(owners[2].get(cell)) {
                    potential[2][to]++;
                }
                if(heights[cell] > 0) { 
                    // A stone blocks the view!
                    break;
                }
            }
        }
        
        if(potential[1][to] > heights[to]) {
            playables[1].set(to);
        } else {
            playables[1].clear(to);
        }
        if(potential[2][to] > heights[to]) {
            playables[2].set(to);
        } else {
            playables[2].clear(to);
        }
    }
    
    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new TumbleweedPieceSkin());
        return skins;
    }
    
    @Override
    public final List<DrawableItem> drawables(final Object resolver) {
        List<DrawableItem> drawables = super.drawables(resolver);
        
        // Draw current state
        for(int cell: topology.liveCells()) {
            if(heights[cell] > 0) {
                if(colour(cell) != 0) {
                    drawables.add(new DrawableItem(cell, TumbleweedPieceSkin.key(heights[cell], colour(cell))));
                } else {
                    // Unowned stack, drawn in the 'neutral' colour.
                    drawables.add(new DrawableItem(cell, TumbleweedPieceSkin.key(heights[cell], 3)));
                }
            }
        }
        
        // Optional
        if(histCount > 2) {
            // "legal" marks every playable cell with its would-be height. "non-suicidal" plays
            // each move on a copy and marks it only if the opponent cannot then play on that cell;
            // otherwise it draws a red x.
            switch(display) {
                case "off":
                    break;
                case "legal":
                    // Indicate all playable positions
                    for(int cell = playables[colour].nextSetBit(0); cell >= 0; cell = playables[colour].nextSetBit(cell + 1)) {
                        drawables.add(new DrawableItem(cell, TumbleweedPieceSkin.key(potential[colour][cell], 0) + "x"));
                    }
                    break;
                case "non-suicidal":
                    for(int cell = playables[colour].nextSetBit(0); cell >= 0; cell = playables[colour].nextSetBit(cell + 1)) {
                        if(potential[colour][cell] > 0) {
                            TumbleweedGame tg = deepCopy();
                            tg.applyAddAction(cell);
                            // The copy's histCount is raised as well, matching what applyNthAction
                            // does after a move.
                            tg.histCount ++;
                            // After applyAddAction the copy's colour is the opponent's, so this
                            // checks whether the opponent could immediately restack the cell.
                            if(!tg.playables[tg.colour].get(cell)) {
                                drawables.add(new DrawableItem(cell, TumbleweedPieceSkin.key(potential[colour][cell], 0) + "x"));
                            } else {
                                drawText(drawables, (Drawer) resolver, "x", cell, Colours.RED.getColour());
                            }
                        }
                    }
                    break;
            }
        }
        return drawables;
    }
    
    @Override
    public int[] getOwnedPieceCounts() {
        return super.countPieces(new int[0]);
    }
    
    // Hashing
    
    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        // Row index is stack height, so 0 to 6 can be hashed.
        htHashes = HashGenerator.hashArray2D(r, 7, boardDim);
    }
    
    @Override
    public void nullMove() {
        // advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
        advancePlayer();
        histCount++;
        resetActions();
    }
    
    // Speedup EVAL. Use a custom heuristic evaluation that prefers Non-suicidal plays
    private static final int BIG_PRIME = 16097;
    @Override
    public void evaluate() {
        if(histCount < 3) {
            // During the opening the first move of the recommended order is played until the game
            // is over.
            while(!isTerminal()) {
                applyNthAction(recommendedMoveOrder(mover, -1, -1, -1)[0]);
            }
        } else {
            while(!isTerminal()) {
                int numActions = numActions();
                // Steps through the action indices from a random start in strides of BIG_PRIME and
                // stops at the first pass or good move.
                int start = ThreadLocalRandom.current().nextInt(numActions);
                int offset = 0;
                int move = (numActions - 1);
                for(; offset < numActions; offset++) {
                    move = (start + (offset * BIG_PRIME)) % numActions;
                    // Accept a pass or a good move
                    if(move == numActions - 1 || isGoodMove(move)) {
                        break;
                    }
                }
                applyNthAction(offset < (numActions - 1) ? move : (numActions - 1));
            }
        }
    }
    
    @Override
    public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits) {
        int[] order = super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
        if(histCount < 3) {
            // Opening moves are not filtered
            return order;
        }
        
        int[] results = new int[order.length];
        int pos = 0;
        for(int oidx: order) {
            // The pass (last index) is always kept, so the unfiltered order is returned only when
            // the filter removes everything.
            if(oidx == order.length - 1 || isGoodMove(oidx)) {
                results[pos++] = oidx;
            }
        }
        if(pos > 0) {
            return Arrays.copyOf(results, pos);
        }
        return order;
    }
    
    /**
     * eidx is a playable-cell index in bit order. A cell we already own is worth restacking only
     * when the enemy could take it and our new height would equal their potential. Any other cell
     * is accepted when our potential is at least theirs. For example, an empty cell seen by 2 of
     * ours and 1 of theirs is good.
     */
    private final boolean isGoodMove(final int eidx) {
        int cell = playables[colour].nthSetBit(eidx);
        // Now evaluate this move.
        boolean isFriend  = owners[colour].get(cell);
        int enemyPotential = potential[colour ^ 0b11][cell];
        int ourPotential   = potential[colour][cell];
        return (isFriend && enemyPotential > heights[cell] && ourPotential == enemyPotential ||
                !isFriend && ourPotential >= enemyPotential);
        
    }
    
}
