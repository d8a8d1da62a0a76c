/*
 * Plays a two-player hex placement game in which each player owns two colours, places either
 * colour on an empty cell, and wins by capturing a set number of opposing stones. After a single
 * opening placement, each turn is two placements, and the second may be skipped; secondPlacement
 * reads the phase from histCount. Every turn change goes through advancePlayer, which first
 * removes the opponent's groups that are too large or have no empty neighbour, credits the mover
 * and checks for a win. Stones live in one bitboard per colour plus an empties board, and the xor
 * hash is updated alongside each change.
 */
package game.nick_bentley.meadows;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Option;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.nick_bentley.blooms.PieceSkin;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

@SuppressWarnings({"CloneableClassWithoutClone", "CloneableClassInSecureContext"})
public final class Meadow extends BaseGame {

    // Colour ids index board and hashes; PLAYER_COLOURS lists each player's two colours, and its
    // order fixes which colour an odd action index picks.
    private static final int YELLOW = 1;
    private static final int RED = 3;
    private static final int DARK = 2;
    private static final int GREY = 4;
    private static final int[][] PLAYER_COLOURS = {{}, {YELLOW,RED}, {DARK,GREY}};

    // Kept in step with empties by hand; action indices are computed from it.
    private int numEmpties;
    private int[] captured;
    // Captures needed to win, read from the JSON key numCaptures; popLimit is the largest group
    // size that is not captured for its size alone.
    private int counts;
    private int popLimit;

    private Context2D context;
    private IBitBoard2D empties;
    private IBitBoard2D onboard;

    private IBitBoard2D[] board;

    private long[][] captureHashes;

    // The bitboards and captured, which moves change, are copied; onboard, context and
    // captureHashes are shared, since the shown code writes them only in init.
    public Meadow(Meadow that) {
        super(that);
        board = new IBitBoard2D[5];
        for (int i=1;i<=4;i++) {
            board[i] = that.board[i].deepCopy();
        }
        captured = that.captured.clone();
        numEmpties = that.numEmpties;
        empties = that.empties.deepCopy();
        onboard = that.onboard;
        context = that.context;
        counts = that.counts;
        popLimit = that.popLimit;
        captureHashes = that.captureHashes;
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        // Read before super.init, so counts is already set when initHashes sizes captureHashes
        // from it.
        counts = JSONUtilities.findInt(json, "numCaptures", 20);
        popLimit = JSONUtilities.findInt(json, "popLimit", 5);

        super.init(resolver, json);

        numEmpties = 0;
        context = new Context2D(topology.dimensions());
        empties = context.createBitBoard2D();
        onboard = context.createBitBoard2D();
        board = new IBitBoard2D[5];
        board[YELLOW] = context.createBitBoard2D();
        board[DARK] = context.createBitBoard2D();
        board[RED] = context.createBitBoard2D();
        board[GREY] = context.createBitBoard2D();
        // Only live cells start empty, and numEmpties is counted from them here.
        for (int cell : topology.liveCells()) {
            empties.set(cell);
            onboard.set(cell);
            numEmpties++;
        }
        captured = new int[numPlayers+1];
    }



    public Meadow() {

    }

    @Override
    public Meadow deepCopy() {
        return new Meadow(this);
    }

    @Override
    public List<ActionInstance> generateActions() {
        if (actions.size()>0) {
            return actions;
        }

        // Ordered the way applyNthAction decodes indices: for each empty cell in bit order, the
        // mover's two colours, then the skip option when it is allowed.
        for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell+1)) {
            for (int col : PLAYER_COLOURS[mover]) {
                actions.add(new Add(col,cell));
            }
        }

        if (secondPlacement()) {
            actions.add(new SkipSecondPlacement());
        }

        return actions;
    }


    // histCount 0 is the opening single placement; after it, odd counts are the first placement of
    // a turn and even counts are the second, which may be skipped.
    private boolean secondPlacement() {
        return histCount!=0 && (histCount & 1) ==0;
    }

    @Override
    public int numActions() {
        if (secondPlacement()) {
            return 2 * numEmpties + 1;
        } else {
            return 2 * numEmpties;
        }

    }

    @Override
    public void applyAction(ActionInstance ai) {
        // phashes[0] is toggled on every applied action, whatever its kind.
        hash ^= phashes[0];

        switch (ai.idx()) {
            case Add.IDX: {
                int to = ai.toCell(this);
                int col = ((Add)ai).colour;
                doAdd(to, col);
                break;
            }
            case Option.IDX: {
                // The skip option only ends the turn.
                advancePlayer();
                break;
            }
        }
    }

    // Places colour col on cell to; the opening placement and every second placement end the turn.
    private void doAdd(int to, int col) {
        hash ^= hashes[col][to];
        board[col].set(to);
        empties.clear(to);
        numEmpties--;
        if (histCount==0 || secondPlacement()) {
            advancePlayer();
        }
    }

    @Override
    public void applyNthAction(int n) {
        hash ^= phashes[0];
        // Index 2*numEmpties is the skip; otherwise n>>1 picks the empty cell and n&1 picks the
        // colour. Example: n=5 places PLAYER_COLOURS[mover][1] on the third empty cell in bit
        // order.
        if (n==2*numEmpties) {
            advancePlayer();
        } else {
            int eidx = n >> 1;
            int col = PLAYER_COLOURS[mover][n & 1];
            int cell = getNthEmpty(eidx);
            doAdd(cell, col);
        }

        // Drops the cached actions and their hashes, since the empties and the turn phase have
        // changed.
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    // Linear scan over the empties; returns -1 when fewer than eidx+1 cells are empty.
    private int getNthEmpty(int eidx) {
        int count = 0;
        for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell+1)) {
            if (count==eidx) {
                return cell;
            }
            count++;
        }
        return -1;
    }

    @Override
    public void applyActionOrIndex(int n, ActionInstance action) {
        applyNthAction(n);
    }

    @Override
    public void advancePlayer() {
        // Swaps the old mover's player key for the new mover's, with captures and the win check in
        // between.
        hash ^= phashes[mover];
        // Captures and the win test are applied on behalf of the player whose turn is ending.
        checkForCaptures();
        checkForWinner();
        super.advancePlayer();
        hash ^= phashes[mover];
    }

    @Override
    public void nullMove() {
        // Passes the turn without placing a stone; histCount advances as for any move.
        hash ^= phashes[0];
        advancePlayer();
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    // Removes the opponent's dead groups colour by colour: each group is grown by hex adjacency
    // within a copy of that colour's board, judged, then cleared from the copy so each stone is
    // visited once. Stones of different colours never form one group, even when they touch.
    private void checkForCaptures() {
        IBitBoard2D[] deadCells = new IBitBoard2D[5];
        for (int col : PLAYER_COLOURS[mover^3]) {
            IBitBoard2D enemy = board[col].deepCopy();
            deadCells[col] = context.createBitBoard2D();

            for (int cell = enemy.nextSetBit(0); cell >= 0; cell = enemy.nextSetBit(cell+1)) {

                IBitBoard2D group = context.createBitBoard2D(cell);
                BitBoard2DUtils.accreteHex(context, group, enemy);
                // A group is captured if it is larger than popLimit
                // or has no adjacent empty cell
                if (group.cardinality() > popLimit || !group.allHexAdjacentExclusive(context).intersects(empties)) {
                    deadCells[col].or(group);
                }
                enemy.andNot(group);
            }
        }

        // Each removed stone adds to the mover's captured total; the capture key for the old total
        // is swapped for the new one, and each stone's piece key is taken out of the hash.
        for (int col : PLAYER_COLOURS[mover^3]) {
            int deadCount = deadCells[col].cardinality();
            hash ^= captureHashes[mover][captured[mover]];
            captured[mover] +=  deadCount;
            hash ^= captureHashes[mover][captured[mover]];
            board[col].andNot(deadCells[col]);
            empties.or(deadCells[col]);
            numEmpties += deadCount;
            for (int cell = deadCells[col].nextSetBit(0); cell >= 0; cell = deadCells[col].nextSetBit(cell+1)) {
                hash ^= hashes[col][cell];
            }
        }
    }

    private void checkForWinner() {
        // Only the player whose turn is ending can win here.
        if (captured[mover] >= counts) {
            winner = mover;
            hash ^= chashes[winner];
        }
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        Drawer drawer = (Drawer) resolver;
        List<DrawableItem> results = super.drawables(resolver);

        // Surrogate pieces for the mover's two colours sit on the off-board cells that
        // cellForColour gives.
        for (int test : PLAYER_COLOURS[mover]) // Show both surrogates
            results.add(new DrawableItem(cellForColour(test), PieceSkin.key(test)));

        for (int cell : topology.liveCells()) {
            boolean found=false;
            for (int col = 1; col<=4; col++) {
                if (board[col].get(cell)) {
                    found=true;
                    results.add(new DrawableItem(cell, PieceSkin.key(col)));
                }
            }
            // A cell holding no stone is drawn with key 0.
            if (!found) {
                results.add(new DrawableItem(cell, PieceSkin.key(0)));
            }
        }

        // Capture counters use off-board cell cellCount+4 for player 1 and cellCount+5 for player
        // 2, and each is drawn only once that player has captured something.
        for (int who=1;who<=2;who++) {
            if (captured[who]>0) {
                int cell = topology.cellCount() + 3 + who;
                results.add(new DrawableItem(cell, PieceSkin.key(who==1?6:5)));
                drawText(results, drawer, Integer.toString(captured[who]), cell, Colours.WHITE.getColour());

            }
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[3];
        for (int who=1;who<=numPlayers;who++) {
            for (int col : PLAYER_COLOURS[who]) {
                count[who] += board[col].cardinality();
            }
        }
        return count;
    }

    // Maps a colour to its off-board surrogate cell, cellCount to cellCount+3; Add.fromCell uses
    // it as the source of a placement, and -1 answers any other value.
    int cellForColour(int ccell) {
        switch (ccell) {
            case YELLOW: return topology.cellCount();
            case DARK: return topology.cellCount()+2;
            case RED: return topology.cellCount()+1;
            case GREY: return topology.cellCount()+3;
            default: return -1;
        }
    }

    @Override
    public String getPlayerName(int playerId) {
        switch (playerId) {
            case 1: return "Yellow/Red";
            case 2: return "Black/Grey";
            default: return "";
        }
    }

    @Override
    public String getInitialStateDescription() {
        return Integer.toString(counts)+((counts>1)?" captures to win":" capture to win");
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new PieceSkin());

        return skins;
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        // With debug set, early second placements are searched in random order over every index
        // except the last, the skip.
        if (debug && secondPlacement() && histCount < topology.liveCells().length*2/3) {
            return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions()-1);
        } else {
            return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
        }
    }

    // light playout that, for a while after each applied move, rejects
    // placements not next to an empty cell or an enemy piece
    @Override
    public void evaluate() {

        // count holds the rejections since the last applied move; once it reaches numEmpties/2,
        // the next draw is applied untested. Example: with 10 empties, five draws in a row can be
        // rejected and the sixth is applied. The skip index is never rejected.
        int count = 0;
        while (!isTerminal()) {

            int moveIndex = ThreadLocalRandom.current().nextInt(numActions());
            if( count++ < numEmpties/2 && moveIndex != 2*numEmpties) {
                int eidx = moveIndex >> 1;
                int to = getNthEmpty(eidx);

                boolean isInteresting = false;
                for (int ncell : topology.neighbours()[to]) {
                    isInteresting = isInteresting || empties.get(ncell) || isEnemy(ncell);
                }
                if (!isInteresting) {
                    continue;
                }
            }
            applyNthAction(moveIndex);
            count=0;
        }

    }

    // True when ncell holds either of the opponent's two colours.
    private boolean isEnemy(int ncell) {
        return board[PLAYER_COLOURS[mover^3][0]].get(ncell) || board[PLAYER_COLOURS[mover^3][1]].get(ncell);
    }

    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        // hashes has one row per colour id from 0 to 4; captureHashes rows are players and its
        // columns are capture totals, with room past counts so totals beyond the target still have
        // a key.
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, 5, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
        captureHashes = HashGenerator.hashArray2D(r, playerDim+1, counts+boardDim);
    }

}
