/*
 * Stacking line game: each player starts with one stack of count counters near the centre, and a
 * move splits part of a stack onto an empty cell a knight's jump away that touches any occupied
 * cell. Each board cell packs an owner and a stack height. pieces lists each player's stacks by
 * index, with row 0 holding how many entries each player has used, and a negated cell marks a
 * stack that can no longer move. lineCounts keeps, per player and orientation, the length of the
 * run through every owned cell, so applyAction learns of a four-in-a-row win from setCellAt
 * without rescanning. calcHeuristics reads the same tables to score positions from weighted counts
 * of moves, threats and blocks.
 */
package game.st;

import aiai.core.action.ActionInstance;
import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.GraphicResolutionGameController;
import game.HeuristicGame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import world.piece.skin.SquareCounterSkin;

public class KnightLine extends HeuristicGame {
    /**
     * Number of line orientations: adjacency directions ORTH_OFFSET to ORTH_OFFSET+3 point along
     * one end of each line, and the four directions after those point along the opposite end.
     */
    private static final int NUM_LINES = 4;
    private static final int ORTH_OFFSET = 8;
    protected int[] board;
    /**
     * A split move: getFrom() is an index into the mover's pieces row, not a cell; getTo() is the
     * target cell and count is the number of counters moved. notation and fromCell read the
     * resolver's current mover, so they give the right source cell only before the move is
     * applied.
     */
    private final static class Split extends Translate implements ActionResolvesGraphically {
        final int count;
        final int priority;
        public Split(final long relhash, final int priority, final int from, final int to, final int count) {
            super(relhash, from, to); 
            this.count = count; 
            this.priority = priority; }
        public int priority() { return priority; }
        public String notation(final Domain resolver) {
            final KnightLine game = (KnightLine) resolver;
            final Topology t = game.topology();
            final StringBuilder sb = new StringBuilder();
            sb.append(t.cellToDescription(game.pieces[game.mover][getFrom()]));
            sb.append('-');
            sb.append(t.cellToDescription(getTo()));
            sb.append('x');
            sb.append(count);
            return sb.toString();
        }
        public int fromCell(final Domain resolver) { final KnightLine game = (KnightLine) resolver; return game.pieces[game.mover][getFrom()];}
        public int toCell(final Domain resolver) { return getTo();}
        public String destinationImageKey(final Drawer drawer, final Domain resolver, final boolean isFlip) {
            return SquareCounterSkin.key(count, resolver.getOwner());
        }
    }
    protected int passes = 0;
    protected int count = 0;
    int[] knightMoves;
    int[] stepMoves;
    /**
     * Row p lists the cells of player p's stacks in creation order, negated once a stack is spent;
     * in row 0, entry p holds how many entries player p has used.
     */
    int[][] pieces;
    private static final int GREEN = 3;
    /**
     * Indexed [player][orientation][cell]: the length of the player's run through that cell along
     * the orientation, or 0 where the player has no stack.
     */
    protected int[][][] lineCounts;
    
    private int activePieceWt;
    private int deadWt;
    private int moveWt;
    private int reachableMoveWt;
    private int reachableScoreWt;
    private int stackHeightProductWt;
    private int winWt;
    private int immediateWinWt;
    private int blockWt;
    private int immediateBlockWt;
    private int weakThreatWt;
    private int strongThreatWt;
    private int wkThreatBlockWt;
    private int stThreatBlockWt;
    private int reachWt;
    
    /**
     * Counter count offered for each opening split; at 1 the first move has exactly two choices.
     */
    private static final int START_CT = 1;
    
    /**
     * A cell value is owner times 256 plus height, so heights must stay at most 255: owner 2 with
     * 20 counters is 532, and 532>>8 gives 2 while 532&255 gives 20.
     */
    private static final int OWNER_SHIFT = 8;
    private static final int HEIGHT_MASK = 255;

    public KnightLine() {
        super();
    }
    @Override
    public void init(final Object resolver, final Object json) throws FactoryException {
        // count is read first so it is already set while super.init runs; any call to initHashes
        // during that setup needs count to size the hash table.
        count = JSONUtilities.findInt(json, "count", 20);
        super.init(resolver, json);
        knightMoves = topology.findDirections("knight").directions;
        stepMoves = topology.findDirections("all").directions;
        board = new int[topology.cellCount()];
        // Each player row holds count entries. Each split adds one stack and every stack keeps at
        // least one counter, so no player can have more than count stacks.
        pieces = new int[numPlayers + 1][count];
        lineCounts = new int[numPlayers + 1][NUM_LINES][topology.cellCount()];
        final int w = topology.dimensions()[0];
        final int h = topology.dimensions()[1];
        final int centreX = w / 2;
        final int centreY = h / 2;
        final int whiteStart = topology.calcCellId(centreX, centreY);
        setBoardCell(whiteStart , 1, count);
        pieces[1][0] = whiteStart;
        // Records that player 1's start stack is entry 0 of its row.
        pieces[0][1] = 1;
        // Seeds the run tables so later lines through the start cell include it.
        setCellAt(whiteStart, 1);
        final int blackStart = topology.calcCellId(centreX, centreY + 1);
        setBoardCell(blackStart, 2, count);
        pieces[2][0] = blackStart;
        pieces[0][2] = 1;
        setCellAt(blackStart, 2);
        if (numPlayers > 2) {
            final int greenStart = topology.calcCellId(centreX + 1, centreY);
            setBoardCell(greenStart, GREEN, count);
            pieces[GREEN][0] = greenStart;
            pieces[0][GREEN] = 1;
            setCellAt(greenStart, GREEN);
        }
        activePieceWt = JSONUtilities.findInt(json,"activePieceWt", 1);
        stackHeightProductWt = JSONUtilities.findInt(json,"stackHeightProductWt", 1);
        deadWt = JSONUtilities.findInt(json, "deadWt", 1);
        reachableMoveWt = JSONUtilities.findInt(json,"reachableMoveWt", 1);
        reachableScoreWt = JSONUtilities.findInt(json, "reachableScoreWt", 1);
        moveWt = JSONUtilities.findInt(json, "moveWt", 1);
        winWt = JSONUtilities.findInt(json, "winWt", 1);
        immediateWinWt = JSONUtilities.findInt(json, "immediateWinWt", 1);
        blockWt = JSONUtilities.findInt(json, "blockWt", 1);
        immediateBlockWt = JSONUtilities.findInt(json, "immediateBlockWt", 1);
        weakThreatWt = JSONUtilities.findInt(json, "weakThreatWt", 1);
        strongThreatWt = JSONUtilities.findInt(json, "strongThreatWt", 1);
        wkThreatBlockWt = JSONUtilities.findInt(json, "wkThreatBlockWt", 1);
        stThreatBlockWt = JSONUtilities.findInt(json, "stThreatBlockWt", 1);
        reachWt = JSONUtilities.findInt(json, "reachWt", 1);
        mover = 1;
    }
    private void setBoardCell(final int cell, final int who, final int height) {
       board[cell] = (who  << OWNER_SHIFT) + height; 
    }
    private int getOwner(final int cell) {
        return board[cell] >> OWNER_SHIFT;
    }
    private int getHeight(final int cell) {
        return board[cell] & HEIGHT_MASK;
    }
    public KnightLine(final KnightLine target) {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        pieces = new int[numPlayers + 1][];
        for (int i = 0; i < pieces.length; ++i) { pieces[i] = Arrays.copyOf(target.pieces[i], target.pieces[i].length); }
        // Row 0 of lineCounts stays null because no runs are kept for player 0; pieces rows are
        // copied one by one so splits on the copy leave target unchanged.
        lineCounts = new int[target.numPlayers + 1][NUM_LINES][];
        for (int p = 1; p <= target.numPlayers; ++p) {
            for (int d = 0; d < NUM_LINES; ++d) {
                lineCounts[p][d] = Arrays.copyOf(target.lineCounts[p][d], target.lineCounts[p][d].length);
            }
        }
        passes = target.passes;
        count = target.count;
        knightMoves = target.knightMoves;
        stepMoves = target.stepMoves;
        activePieceWt = target.activePieceWt;
        stackHeightProductWt = target.stackHeightProductWt;
        deadWt = target.deadWt;
        reachableMoveWt = target.reachableMoveWt;
        reachableScoreWt = target.reachableScoreWt;
        moveWt = target.moveWt;
        winWt = target.winWt;
        immediateWinWt = target.immediateWinWt;
        blockWt = target.blockWt;
        immediateBlockWt = target.immediateBlockWt;
        weakThreatWt = target.weakThreatWt;
        strongThreatWt = target.strongThreatWt;
        wkThreatBlockWt = target.wkThreatBlockWt;
        stThreatBlockWt = target.stThreatBlockWt;
        reachWt = target.reachWt;
    }

    @Override
    public Map<String, Object> mglDefaults() {
        final Map<String, Object> defaults = super.mglDefaults();
        defaults.put("size", 13);
        defaults.put("count", 20);
        defaults.put("detail.name", "KnightLine");
        return defaults;
    }

    /**
     * Updates who's runs for a new stack at cellId, one orientation at a time, and returns true at
     * the first orientation that reaches four; the orientations after it are then left unset for
     * this cell.
     */
    private boolean setCellAt(final int cellId, final int who) {
        for (int d = 0; d < NUM_LINES; ++d) {
            if (increase(lineCounts[who][d], cellId, d)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Joins the cell to the runs on both sides. Its length is 1 plus the stored lengths of its two
     * neighbours, because every cell of a run holds the full run length. For example, runs of 2
     * and 1 on either side give 4, which is written over all four cells and wins.
     */
    private final boolean increase(final int[] pLineCounts, final int cellId, final int orthD) {
        final int[][] adjacencies = topology.adjacencies();
        final int d = orthD + ORTH_OFFSET;
        final int opp = d + NUM_LINES;
        byte total = 1;
        final int next = adjacencies[cellId][d];
        if (next >= 0) { total += pLineCounts[next]; }
        final int prev = adjacencies[cellId][opp];
        if (prev >= 0) { total += pLineCounts[prev]; }
        pLineCounts[cellId] = total;
        // An isolated cell needs no spreading and cannot win.
        if (total == 1) { return false; }
        int pos;
        // Walks outward while the player's cells continue, giving each one the new length.
        for (pos = next; (pos >= 0) && (pLineCounts[pos] > 0); pos = adjacencies[pos][d]) {
            pLineCounts[pos] = total;
        }
        for (pos = prev; (pos >= 0) && (pLineCounts[pos] > 0); pos = adjacencies[pos][opp]) {
            pLineCounts[pos] = total;
        }
        if (total >= 4) { return true; }
        return false;
    }
    @Override
    public List<ActionInstance> generateActions() {
        if (actions.size() > 0) { return actions; }
        // The two-player opening is fixed: the only moves are splits from the centre stack (entry
        // 0) to (centreX-1, centreY+2) and to (centreX+1, centreY+2).
        if (histCount == 0 && numPlayers == 2) {
            final int w = topology.dimensions()[0];
            final int h = topology.dimensions()[1];
            final int centreX = w / 2;
            final int centreY = h / 2;
            final int c = topology.calcCellId(centreX, centreY);
            int s1 = topology.calcCellId(centreX - 1, centreY + 2);
            for (int i = 1; i <= START_CT; ++i) {
                long splitHash = splitHash(c, s1, i);
                actions.add(new Split(splitHash, 10, 0, s1, i));
            }
            s1 = topology.calcCellId(centreX + 1, centreY + 2);
            for (int i = 1; i <= START_CT; ++i) {
                long splitHash = splitHash(c, s1, i);
                actions.add(new Split(splitHash, 10, 0, s1, i));
            }
        } else {
            // pieces[0][mover] bounds the used entries; negated, spent stacks are skipped.
            for (int i = 0; i < pieces[0][mover]; ++i) {
                if (pieces[mover][i] >= 0) {
                    addIfEmpty(i);
                }
            }            
        }
        // A forced pass keeps the list non-empty when no split exists.
        if (actions.size() == 0) { actions.add(new ForcedPass(phashes[0])); }
        return actions;
    }
    @Override
    public void initHashes() {
        // Rows are height slots: player p uses row (p-1)*count plus a height. With 2 players and
        // count 20, player 2's full stack needs row 40 of the 41 rows.
        initHashes(numPlayers * count + 1, topology.cellCount(), numPlayers + 1);
    }
    /**
     * Depends on mover through the row offset, so it must be called while the splitting player is
     * to move.
     */
    public long splitHash(final int start, final int end, final int ct) {
        long result = 0L;
        // Hashes the start stack at its current and its remaining height, and the new stack at the destination,
        // so that splits from stacks of different heights are told apart.
        final int temp = getHeight(start);
        final int offset = (mover - 1) * count;
        result ^= hashes[offset + temp][start];
        // temp - ct stays at least 1 because callers only split off fewer counters than the stack
        // holds.
        result ^= hashes[offset + temp - ct][start];
        result ^= hashes[offset + ct][end];
        result ^= phashes[0];
        return result;
    }
    /**
     * Adds every split for the stack at this pieces index: each legal knight target times each
     * size from START_CT to height-1, so the source always keeps one counter.
     */
    private void addIfEmpty(final int piece) {
        final int from = pieces[mover][piece];
        final int stackHeight = getHeight(from);
        if (stackHeight < 2) { return; }
        final int[] tos = topology.adjacencies()[from];
        for (final int step : knightMoves) {
            final int to = tos[step];
            if ((to >= 0) && (board[to] == 0)) {
                if (isReachable(to)) {
                    for (int stack = START_CT; stack < stackHeight; ++stack) {
                        long splitHash = splitHash(from, to, stack);
                        // Priority is the distance from an even split: for height 20, moving 10
                        // counters gives 0 and moving 1 gives 9.
                        actions.add(new Split(splitHash, Math.abs((stackHeight >> 1) - stack), piece,to, stack));
                    }
                }
            }
        }
    }
    /**
     * True when any stepMoves neighbour of the cell is occupied by any player.
     */
    private boolean isReachable(final int to) {
        final int[] adj = topology.adjacencies()[to];
        for (final int d :  stepMoves) {
            if (adj[d] >= 0) {
                if (board[adj[d]] != 0) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public KnightLine deepCopy() { return new KnightLine(this); }
    @Override
    public void applyAction(final ActionInstance ai) {
        if (ai.isPass()) {
            ++passes;
            if (passes >= numPlayers) {
                // After every player passes in a row the game ends. In two-player play, player 2
                // wins the stalemate.
                winner = (numPlayers == 2) ? 2 : -1;
            }
        } else {
            // Every non-pass action is taken to be a Split.
            final Split s = (Split)ai;
            passes = 0;
            // The source cell is read from the mover's pieces row, so this must run before
            // advancePlayer.
            final int from = pieces[mover][s.getFrom()];
            final int to = s.getTo();
            // The owner is read from the source before either write, and the target gets that
            // owner along with the moved count.
            setBoardCell(from, getOwner(from), getHeight(from) - s.count);
            setBoardCell(to, getOwner(from), s.count);
            // A source left with one counter can never split again, so its entry is negated and
            // skipped from then on.
            if (getHeight(from) <= 1) {
                pieces[mover][s.getFrom()] = -pieces[mover][s.getFrom()];
            }
            // Only a new stack of two or more counters gets an entry, since a single counter can
            // never move; newIndex is the entry count before the increment.
            if (s.count > 1) {
                final int newIndex = pieces[0][mover]++;
                pieces[mover][newIndex] = to;
            }
            // Only the runs through the target cell are updated; a line of four wins for the
            // mover.
            boolean isWin = setCellAt(to, mover);
            if (isWin) { winner = mover; }
        }
        advancePlayer();
    }
    /**
     * With three players the winner scores 1, the player whose turn comes just before the winner's
     * scores -1, and any other player 0. For example, if player 1 wins, player 3 gets -1 and
     * player 2 gets 0.
     */
    @Override
    public int mcScore(final int player) {
        if (numPlayers == 2) { return super.mcScore(player); }
        if (winner <= 0) { return 0; }
        if (winner == player) { return 1; }
        final int prev = (winner == 1) ? GREEN : winner - 1;
        return (player == prev) ? -1 : 0;
    }
    /**
     * Three-player results name the player after the winner as second and the player before it as
     * the loser, wrapping between 1 and GREEN.
     */
    @Override
    public String stateDescription() {
        if ((numPlayers == 2) || (winner <= 0)) { return super.stateDescription(); }
        final StringBuilder sb = new StringBuilder();
        sb.append(super.stateDescription());
        sb.append("\n");
        final int prev = (winner == 1) ? GREEN : winner - 1;
        final int next = (winner == GREEN) ? 1 : winner + 1;
        sb.append(getPlayerName(next));
        sb.append(" came second\n");
        sb.append(getPlayerName(prev));
        sb.append(" lost\n");
        return sb.toString();
    }
    @Override
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new SquareCounterSkin());
        return skins;
    }
    
    @Override
    public Controller getController(final int width, final int height) {
        return new GraphicResolutionGameController(this, width, height);
    }
    @SuppressWarnings("boxing")
    public List<DrawableItem> drawables(final Object resolver) {
        final List<DrawableItem> results = super.drawables(resolver);
        for (int cell = 0; cell < board.length; ++cell) {
            if (board[cell] != 0) {
                final int owner = getOwner(cell);
                final int value = getHeight(cell);
                // The key is skin name, owner and height; for example, SquareCounterSkin#2@5 is a
                // five-counter stack of player 2.
                results.add(new DrawableItem(cell, SquareCounterSkin.class.getSimpleName() + "#" + owner + "@" + value));
            }
        }
        return results;
    }
    /**
     * Counts occupied cells per owner, so a stack counts once per cell, not once per counter.
     */
    @Override
    public int[] getOwnedPieceCounts() {
        final int[] totals = new int[numPlayers + 1];
        for (int cell = 0; cell < board.length; ++cell) {
            if (board[cell] != 0) {
                final int owner = getOwner(cell);
                ++totals[owner];
            }
        }
        return totals;
    }
    /**
     * Scores each player from its live stacks of two or more. Each empty knight target counts as a
     * move, and in each of the four orientations the line that a stack placed there would make is
     * measured for every player. Each count is multiplied by its weight from init and added to
     * that player's score; only dead stacks score for the other players.
     */
    @Override
    public int[] calcHeuristics() {
        final int[] scores = new int[numPlayers + 1];
        for (int who = 1; who <= numPlayers; ++who) {
            final boolean[] covered = new boolean[board.length];
            int deadCount = 0;
            int reachableMoveCount = 0;
            int reachableScoreCount = 0;
            // Starts at 1, so a player with no movable stack still gets one unit of
            // stackHeightProductWt; stacks of 5 and 3 give 4 times 2 = 8.
            int stackHeightProduct = 1;
            int activePieceCount = 0;
            int moveCount = 0;
            int winCount = 0;
            int immediateWinCount = 0;
            int blockCount = 0;
            int immediateBlockCount = 0;
            int weakThreatCount = 0;
            int strongThreatCount = 0;
            int wkThreatBlockCount = 0;
            int stThreatBlockCount = 0;
            int reachCount = 0;
            for (int i = 0; i < pieces[0][who]; ++i) {
                final int cell = pieces[who][i];
                if (cell >= 0) {
                    final int stackHeight = getHeight(cell);
                    final int[] tos = topology.adjacencies()[cell];
                    if (stackHeight > 1) {
                        stackHeightProduct *= (stackHeight - 1);
                        activePieceCount += stackHeight - 1;
                        for (final int step : knightMoves) {
                            final int to = tos[step];
                            if ((to >= 0) && (board[to] == 0)) {
                                // covered makes reachCount count distinct target cells, while
                                // moveCount counts every stack-target pair.
                                if (!covered[to]) {
                                    ++reachCount;
                                    covered[to] = true;
                                }
                                ++moveCount;
                                boolean isReachable = isReachable(to);
                                if (isReachable) { ++reachableMoveCount; }
                                // Test for lines and block-lines in each of the four line orientations.
                                for (int ln = 0; ln < NUM_LINES; ++ln) {
                                    final int d = ln + ORTH_OFFSET;
                                    // lens[p] is the run length player p would get from a stack at
                                    // to: 1 plus the stored runs on both sides. Index 0 is unused,
                                    // and the array fits at most three players.
                                    int[] lens = new int[] { 0, 1, 1, 1};
                                    final int test1 = topology.adjacencies()[to][d];
                                    if (test1 >= 0) {
                                        for (int p = 1; p <= numPlayers; ++p) {
                                            lens[p] += lineCounts[p][ln][test1];
                                        }
                                    }
                                    final int opp = d + NUM_LINES;
                                    final int test2 = topology.adjacencies()[to][opp];
                                    if (test2 >= 0) {
                                        for (int p = 1; p <= numPlayers; ++p) {
                                            lens[p] += lineCounts[p][ln][test2];
                                        }
                                    }
                                    // Adds the player's own prospective length whether or not the
                                    // target touches an occupied cell.
                                    reachableScoreCount += lens[who];
                                    // Four or more would win and three is a threat; each is
                                    // counted again as immediate or strong when the target is also
                                    // reachable.
                                    if (lens[who] >= 4) {
                                        ++winCount;
                                        if (isReachable) { ++immediateWinCount; }                                    
                                    } else if (lens[who] == 3) {
                                        ++weakThreatCount;
                                        if (isReachable) { ++strongThreatCount; }                                    
                                    }
                                    // The same lengths for the other players count as blocks and
                                    // threat blocks for who.
                                    for (int p = 1; p <= numPlayers; ++p) {
                                        if (p != who) {
                                            if (lens[p] >= 4) {
                                                ++blockCount;
                                                if (isReachable) { ++immediateBlockCount; }
                                            } else if (lens[p] == 3) {
                                                ++wkThreatBlockCount;
                                                if (isReachable) { ++stThreatBlockCount; }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    ++deadCount;
                }
            }
            // Each of who's dead stacks adds deadWt to every other player rather than subtracting
            // from who.
            for (int p = 1; p <= numPlayers; ++p) {
                if (p != who) { scores[p] += deadCount * deadWt; }
            }
            scores[who] += reachableMoveCount * reachableMoveWt;
            scores[who] += reachableScoreCount * reachableScoreWt;
            scores[who] += stackHeightProduct * stackHeightProductWt;
            scores[who] += moveCount * moveWt;
            scores[who] += winCount * winWt;
            scores[who] += immediateWinCount * immediateWinWt;
            scores[who] += blockCount * blockWt;
            scores[who] += immediateBlockCount * immediateBlockWt;
            scores[who] += weakThreatCount * weakThreatWt;
            scores[who] += strongThreatCount * strongThreatWt;
            scores[who] += wkThreatBlockCount * wkThreatBlockWt;
            scores[who] += stThreatBlockCount * stThreatBlockWt;
            scores[who] += reachCount * reachWt;
            scores[who] += activePieceCount * activePieceWt;
        }
        return scores;
    }
    @Override
    public boolean isHeuristic() {
        return false;
    }


}
