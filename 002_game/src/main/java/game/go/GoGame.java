/*
 * Plays Go on a bitboard topology: the position is three bitboards (empty, black, white) plus, for
 * each player, an array of connected-group bitboards that add merges and doAdd removes on capture.
 * Move generation tests liberties and captures against these groups and filters ko repeats using
 * the raw position hashes that applyNthAction stores in hashHistory, indexed by histCount.
 * Territory games are scored by copying the state, running a random playout that avoids filling
 * single-point eyes, then counting stones, surrounded points and komi. The hash is kept
 * incrementally: a key per stone, a side-to-move toggle, and a pass-count key swapped out and back
 * in around each action.
 */
package game.go;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class GoGame extends BaseGame
{
    /**
     * Orthogonal neighbours of each live cell, built once in init and shared by every copy;
     * entries for cells outside liveCells stay null.
     */
    private IBitBoard2D ADJACENCIES[];
    private Context2D context;
    /**
     * groups[p] holds one bitboard per connected group of player p's stones. The methods here
     * build new group bitboards rather than changing existing ones, which lets copies share them.
     */
    private IBitBoard2D groups[][];
    /**
     * Index 0 is the set of empty cells, 1 is black stones, 2 is white stones; each cell is in
     * exactly one of the three.
     */
    private IBitBoard2D board[];
    /**
     * Raw hash after each applied move, stored at the histCount the move was made at; the ko
     * checks compare against entries two plies apart.
     */
    private long hashHistory[];
    
    /**
     * Stones captured by each player, indexed by the capturing player.
     */
    private int captureCount[];
    private String finalResult = "";
    /**
     * Keyed by histCount in hash(), so identical boards reached at different move counts hash
     * differently.
     */
    private long turnHash[];
    
    private GoImmutables ref;
    
    /**
     * Maps player 1 (black) to stone colour 2 and player 2 (white) to colour 1 for GoStoneSkin
     * keys.
     */
    private static final int PLAYER_TO_PIECE_COL[] = new int[] { -1, 2, 1 };
    
    public GoGame()
    {
        
    }
    
    public GoGame(GoGame that)
    {
        super(that);
        this.context    = that.context;
        // Only the group arrays are cloned; the group bitboards inside them are shared, while the
        // three board planes are deep-copied because they are modified in place.
        this.groups     = new IBitBoard2D[3][];
        this.groups[1]  = that.groups[1].clone();
        this.groups[2]  = that.groups[2].clone();
        this.board      = new IBitBoard2D[] { that.board[0].deepCopy(),
                                              that.board[1].deepCopy(),
                                              that.board[2].deepCopy() };
        
        this.hashHistory = that.hashHistory.clone();
        this.captureCount = that.captureCount.clone();
        this.finalResult = that.finalResult;
        this.ref = that.ref;
        // Shared rather than copied because turnHash and ADJACENCIES are never written after init.
        this.turnHash = that.turnHash;
        this.ADJACENCIES = that.ADJACENCIES;
    }
    
    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        context = new Context2D(topology.dimensions());
        // Each player starts with an empty group array; add grows it one entry per new group.
        groups = new IBitBoard2D[super.numPlayers + 1][0];
        board = new IBitBoard2D[] { context.createBitBoard2D(),
                                    context.createBitBoard2D(),
                                    context.createBitBoard2D()
                                  };
        // all cells empty on start
        board[0].flip(context);
        ref = new GoImmutables(json);
        captureCount = new int[3];
        
        ADJACENCIES = new IBitBoard2D[topology.cellCount()];
        for(int cell : topology.liveCells())
        {
            ADJACENCIES[cell] = context.createBitBoard2D(cell).allOrthAdjacent(context).immutableCopy();
        }
        
        // handicap stones
        if (ref.getHandicap() > 1)
        {
            // HANDICAPS is indexed by the board's first dimension and then by handicap count, so
            // the count must be a valid index into that row.
            if (GoConstants.HANDICAPS[topology.dimensions()[0]].length <= ref.getHandicap())
                throw new IllegalArgumentException("Board size is too small for this handicap");
            
            // place handicap stones and set mover = white
            for(String h : GoConstants.HANDICAPS[topology.dimensions()[0]][ref.getHandicap()])
            {
                int cell = topology.descriptionToCell(h).cellId;
                // Handicap stones go through add so their hash keys and group merges are recorded
                // like normal stones.
                add(1, cell);
            }
            mover = 2;
        }
        
        // Starts at one slot per cell; updateHashHistory doubles it when histCount reaches the
        // end.
        hashHistory = new long[topology.cellCount()];      
        
        this.maxMoves = topology.cellCount() * 2;
        this.maxMovesInPlayout = topology.cellCount() * 2;
    }
    
    
    @Override
    protected void initHashes(int pieceDim, int boardDim, int playerDim) 
    {
        Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        // Indexed by consecutivePasses, which stays between 0 and 2 in this class.
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        // Sized at four times the board so hash() stays in range; scoringPlayout stops before
        // histCount reaches this length.
        turnHash = HashGenerator.hashArray1D(r, 4 * boardDim);
    }
    
    @Override
    public String name()
    {
        StringBuilder params = new StringBuilder();
        params.append(super.name()).append("(");
        params.append(topology.dimensions()[0]).append("x").append(topology.dimensions()[1]);
        params.append(",komi=").append(ref.getKomi());
        // Options appear only when they differ from the defaults, e.g. a 9x9 game with komi 7.5
        // and handicap 2 yields "(9x9,komi=7.5,h=2)" after the base name.
        if (ref.getHandicap() > 0)
            params.append(",h=").append(ref.getHandicap());
        if (ref.getWinCondition() != WinType.TERRITORY)
            params.append(",").append(ref.getWinCondition().name());
        if (ref.getKoType() != KoType.KO)
            params.append(",").append(ref.getKoType().name());
        if (ref.isOneEyedGo())
            params.append(",one-eyed");
        
        params.append(")");
        
         return params.toString();
    }
    
    @Override
    public long hash()
    {
        // The raw field hash is what the ko checks and relativeActionHash use; only this public
        // value mixes in the move count.
        return hash ^ turnHash[histCount];
    }
    
    @Override
    public long relativeActionHash(int index)
    {
        if (actionHashes == null || index >= actionHashes.length)
        {
            // Created lazily and reset to null after every applied move, so cached deltas always
            // belong to the current position.
            actionHashes = new long[numActions()];
        }

        // Zero means not yet computed; a delta that is exactly zero is recomputed on each call.
        if (actionHashes[index] == 0)
        {
            // Applies the action to a full copy, so the cost is one deep copy and one move per
            // uncached index.
            GoGame g = this.deepCopy();
            g.applyNthAction(index);
            actionHashes[index] = this.hash ^ g.hash;
        }
        return actionHashes[index];
    }
    
    @Override
    public List<ActionInstance> generateActions()
    {        
        // The list is cached until applyNthAction clears it, so repeated calls in the same
        // position return the same list.
        if (this.actions.size() > 0) return this.actions;
        
        for(int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell + 1) )
        {
            // A stone here has a liberty either directly or through a friendly group it joins, so
            // it cannot be suicide; under simple ko no repeat is possible without a capture, so
            // only superko is checked.
            if (cellHasLiberties(cell) || cellHasFriendWithLiberties(cell))
            {
                if (ref.getKoType() == KoType.SUPERKO && isKoViolation(calcAbsHash(cell)))
                    continue;
                else
                    this.actions.add(new Add(cell));
            }
            else
            {
                // Otherwise the stone has no liberties unless it captures; such moves are refused
                // in one-eyed mode and when they would repeat a position.
                if (cellCanCapture(cell) && !ref.isOneEyedGo() && !isKoViolation(calcAbsHash(cell)))
                {
                    this.actions.add(new Add(cell));
                }
                else
                    continue;
            }
        }
        
        if (ref.getWinCondition() == WinType.TERRITORY)
            actions.add(new VoluntaryPass());
                
        // When neither a stone nor a voluntary pass is available the player must pass; under
        // NOPASS and NOGO applyAction scores that pass as a loss.
        if (actions.size() == 0)
            this.actions.add(new ForcedPass());
                
        return this.actions;
    }
    
    private boolean isKoViolation(long newHash)
    {
        switch(ref.getKoType())
        {
            case NO_KO:
                return false;
            case KO:
                // hashHistory[histCount - 2] is the position after the mover's own previous move,
                // so matching it recreates the position the opponent just left.
                if (histCount < 5)
                    return false;
                else
                    return newHash == hashHistory[histCount - 2];
            case SUPERKO:
                // Steps back two at a time so only positions with the same side to move are
                // compared.
                for(int i = histCount - 2; i >= 0; i -= 2)
                {
                    if (hashHistory[i] == newHash) return true;
                }
        }
        return false;
    }
    
    
    private long calcAbsHash(int cell)
    {
        // The copy is needed because doAdd changes board, groups and hash in place.
        GoGame copy = this.deepCopy();
        copy.doAdd(cell);
        return copy.hash;
    }
   
    private void add(int who, int cell)
    {
        hash ^= hashes[who][cell];
        board[0].clear(cell);
        board[who].set(cell);
                
        IBitBoard2D newPlane = context.createBitBoard2D(cell),
                    adj = ADJACENCIES[cell];
        // count shrinks as merged groups are removed; the array is then cut to count and the new
        // group appended in the last slot.
        int count = groups[who].length;
        if (adj.intersects(board[who]))
        {
            for(int pos = 0; pos < count; )
            {
                if (adj.intersects(groups[who][pos]))
                {
                    newPlane.or(groups[who][pos]);
                    // Swap-removes by moving the last group into pos and not advancing pos, so the
                    // moved group is tested too. E.g. groups [A,B,C] with the cell touching A and
                    // C: A merges and C moves to 0, C merges and B moves to 0, B stays, giving [B,
                    // cell+A+C].
                    groups[who][pos] = groups[who][--count];
                }
                else
                    ++pos;
            }
        }
        groups[who] = Arrays.copyOf(groups[who], count + 1);
        groups[who][count] = newPlane;
    }
    
    private boolean cellCanCapture(int cell)
    {
        IBitBoard2D adj = ADJACENCIES[cell];
        if (!adj.intersects(board[mover ^ 3])) return false;
        
        // Clearing the cell first means an enemy group whose only liberty is this cell counts as
        // having none; the cell is restored on both return paths.
        board[0].clear(cell);
        for(IBitBoard2D plane : groups[mover ^ 3])
        {
            if (     adj.intersects(plane) && 
                 !plane.allOrthAdjacent(context).intersects(board[0]) )
            {
                board[0].set(cell);
                return true;
            }
        }
        board[0].set(cell);
        return false;  
    }
    
    private boolean cellHasFriendWithLiberties(int cell)
    {
        IBitBoard2D adj = ADJACENCIES[cell];
        if (!adj.intersects(board[this.mover])) return false;
        
        IBitBoard2D plane, footprint;
        // Same temporary clear as in cellCanCapture: a friendly group whose only liberty is this
        // cell would be left with none.
        board[0].clear(cell);
        for(int g = 0; g < groups[this.mover].length; ++g)
        {
            plane = groups[this.mover][g];
            footprint = plane.allOrthAdjacent(context);
            if ( !adj.intersects(plane) || !footprint.intersects(board[0]) )
                continue;
            else
            {
                board[0].set(cell);
                return true;
            }
        }
        board[0].set(cell);
        return false;
    }
    
      
    private void updateHashHistory(long newhash)
    {
        if (histCount >= hashHistory.length)
        {
            // Callers store at histCount and then increment it, so growth only has to cover the
            // slot about to be written.
            hashHistory = Arrays.copyOf(hashHistory, histCount << 1);
        }
        hashHistory[histCount] = newhash; 
    }
    
    @Override
    public void applyNthAction(int n)
    {
        // Fills the action cache if it is empty so that index n refers to the same list the caller
        // saw.
        generateActions();
        ActionInstance ai = actions.get(n);
        
        // a failing action is reported and ends the game with an error result
        try
        {
            applyAction(ai);
            // Recorded before histCount is incremented, so entry i is the position after move i.
            updateHashHistory(this.hash);  
            ++histCount;
            this.actions.clear();
            actionHashes = null;
        }
        catch(Exception e)
        {
            System.out.println(this.stateDebug());
            e.printStackTrace();
            // -4 marks an error result; the state is printed first to show where the action
            // failed.
            winner = -4;
        }
    }
    
    @Override
    public void applyActionOrIndex(int n, ActionInstance action)
    {
        // applyNthAction records the position for the ko checks, which BaseGame's version does not.
        final long oldHash = hash;
        applyNthAction(n);
        // The action argument is ignored; the move is always taken by index from the generated
        // list.
        lastHashDelta = oldHash ^ hash;
    }
    
    @Override
    public void applyAction(ActionInstance ai)
    {   
        int cell;
        
        if (ai.isPass())
        {
            // The old pass-count key is removed here and the new one added at the end, keeping the
            // hash in step with consecutivePasses.
            hash ^= chashes[this.consecutivePasses];
            switch(ref.getWinCondition())
            {
                case TERRITORY:
                    if (++this.consecutivePasses >= 2) 
                    {
                        // A second consecutive pass ends a territory game with playout scoring; on
                        // the first the turn passes to the opponent.
                        double scores[] = countScores(false);
                        winnerFromScores(scores);
                    }
                    else
                    {
                        advancePlayer();
                    }
                    hash ^= phashes[0];
                    break;
                    
                case CAPTURE:
                    if (++this.consecutivePasses >= 2) 
                    {
                        winnerFromScores(this.captureCount);
                    }
                    else
                    {
                        advancePlayer();
                    }
                    hash ^= phashes[0];
                    break;
                    
                case NOPASS:
                case NOGO:
                    // In these modes a pass is only generated when forced and loses on the spot.
                    winner = mover ^ 3;
                    hash ^= phashes[0];
                    break;
            }
            hash ^= chashes[this.consecutivePasses];
            return;
        }
        
        cell = ai.toCell(this);
        doAdd(cell);
    }
    
    private void doAdd(int cell)
    {
        IBitBoard2D adj;
        
        hash ^= chashes[this.consecutivePasses];
        // The stone is placed before captures are checked so this cell no longer counts as a
        // liberty of adjacent enemy groups.
        add(this.mover, cell);
        
        // check for case if AddMove is capture
        adj = ADJACENCIES[cell];
        if (adj.intersects(board[mover ^ 3]))
        {
            int count = groups[mover ^ 3].length;
            for(int pos = 0; pos < count; )
            {
                IBitBoard2D plane = groups[mover ^ 3][pos];
                
                if (     adj.intersects(plane) && 
                     !plane.allOrthAdjacent(context).intersects(board[0]) )
                {
                    removePlane(plane);
                    // Swap-removes as in add; each captured enemy group is dropped, and the array
                    // is trimmed below only if something was removed.
                    groups[mover ^ 3][pos] = groups[mover ^ 3][--count];
                }
                else ++pos;
            }
            
            if (count != groups[mover ^ 3].length)
            {
                groups[mover ^ 3] = Arrays.copyOf(groups[mover ^ 3], count);
            }
        }  
        
        // Pass count and mover change only after captures, because removePlane credits the capture
        // to the current mover.
        consecutivePasses = 0;
        advancePlayer();
        hash ^= phashes[0];
        hash ^= chashes[this.consecutivePasses];
    }
    
    private void removePlane(IBitBoard2D plane)
    {
        // Captured stones become empty again and their hash keys are removed one by one.
        board[0].or(plane);
        board[mover ^ 3].andNot(plane);
        for(int cell = plane.nextSetBit(0); cell >= 0; cell = plane.nextSetBit(cell + 1))
        {
            hash ^= hashes[mover ^ 3][cell];
        }
        
        captureCount[mover] += plane.cardinality();
        
        // In NOGO any capture makes the capturer lose, while in CAPTURE reaching the required
        // count wins.
        if (WinType.NOGO == ref.getWinCondition())
        {
            winner = mover ^ 3;
        }
        else if ( WinType.CAPTURE == ref.getWinCondition()&&
             captureCount[mover] >= ref.getCapturesRequired() )
        {
            winner = mover;
        }
         
    }
    
    
    private void winnerFromScores(double[] scores)
    {
        // Equal scores give -1, a draw; otherwise the higher of black (1) and white (2) wins, and
        // index 0 is ignored.
        if (scores[2] == scores[1])
            winner = -1;
        else if (scores[2] > scores[1])
            winner = 2;
        else
            winner = 1;
        
        finalResult = getPlayerName(1) + ": " + scores[1] + ", " + this.getPlayerName(2) + ": " + scores[2];
    }
        
    private void winnerFromScores(int[] scores)
    {
        if (scores[2] == scores[1])
            winner = -1;
        else if (scores[2] > scores[1])
            winner = 2;
        else
            winner = 1;
        
        finalResult = getPlayerName(1) + ": " + scores[1] + ", " + this.getPlayerName(2) + ": " + scores[2];
    }
    
    private double[] countScores(boolean debugPlayout)
    {      
        // Scoring plays on a copy so the real game state, hash history and move count are left as
        // they were.
        GoGame copy = new GoGame(this);
        return copy.scoringPlayout();
    }
        
    private double[] scoringPlayout()
    {
        // Komi is credited to white at index 2; index 0 collects points that belong to neither
        // player.
        double score[] = new double[] { 0, 0, ref.getKomi() };
        int start, stepCounter = 0, passes = 0;
        boolean didSomething, isEye;
        
        outer:
        while(     (maxMovesInPlayout < 0 || stepCounter++ < maxMovesInPlayout) 
                    && histCount < turnHash.length )
        {
            // start at a random cell and play the next playable empty cell
            // after it; the playout ends after two passes in a row or when
            // the step limit is reached
                        
            int noEmpties = board[0].cardinality();
            if (noEmpties == 0)
            {
                System.out.println("State corruption!");
                System.out.println(board[0].toString(context, ""));
                System.out.println(board[1].toString(context, ""));
                System.out.println(board[2].toString(context, ""));
                System.exit(1);
            }
              
            // A random starting point varies which empty cell is tried first, so repeated scorings
            // of the same position can give different results.
            start = ThreadLocalRandom.current().nextInt(topology.cellCount());

            didSomething = false;
            for(int cell = start, count = 0; count < noEmpties;)
            {
                // Walks empty cells cyclically from start + 1, wrapping to the lowest empty cell,
                // and tries at most noEmpties candidates before giving up.
                cell = board[0].nextSetBit(cell + 1);
                if (cell < 0) 
                    cell = board[0].nextSetBit(0);    
                
                if (cell < 0)
                {
                    System.out.println("State corruption!");
                    System.out.println(board[0].toString(context, ""));
                    System.out.println(board[1].toString(context, ""));
                    System.out.println(board[2].toString(context, ""));
                    System.out.println("#empties=" + noEmpties);
                    System.out.println("start=" + start);
                    System.exit(1);
                }
                
                // Uses the same legality tests as generateActions, except that non-capturing moves
                // are not checked for superko.
                if (cellHasLiberties(cell) || cellHasFriendWithLiberties(cell))
                {
                }
                else if (cellCanCapture(cell) && 
                        !ref.isOneEyedGo() && 
                        !isKoViolation(calcAbsHash(cell)))
                {
                }
                else
                {
                    ++count;
                    continue;
                }
                
                // Filling one's own single-point eye is skipped so groups are not made capturable
                // by their owner.
                isEye = this.isEye(cell);
                if (isEye)
                {
                    ++count;
                    continue;
                }
                
                doAdd(cell);
                didSomething = true;
                break;
            }
            
            if (!didSomething)
            {
                // With no acceptable cell the mover passes; the hash is not changed for this pass.
                advancePlayer();
                ++passes;
                if (passes >= 2) break;
            }
            updateHashHistory(hash);
            ++histCount;
        }
        
        // Area scoring: every stone counts, and after the loop each empty point whose neighbours
        // are all one colour's stones counts for that colour. E.g. komi 6.5, black 12 stones plus
        // 1 eye, white 10 stones, 2 mixed points: black 13, white 16.5.
        score[1] += board[1].cardinality();
        score[2] += board[2].cardinality();
        
        
        // basic scoring, considering single-space eyes to be ours
        for(int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell + 1) )
        {
            score[singleSpaceEyeOwner(cell)] += 1.0;
        }
        
        return score;
    }
    
      
    private boolean isEye(int to)
    {
        IBitBoard2D adj = ADJACENCIES[to];
        
        // A fast check that every neighbour is the mover's stone, before testing that one group
        // covers them all.
        if (board[mover].contains(adj))
        {
            for(IBitBoard2D plane : groups[mover])
            {
                if (plane.contains(adj)) return true;
            }
        }
        return false;
    }
    
    private int singleSpaceEyeOwner(int cell)
    {
        IBitBoard2D adj = ADJACENCIES[cell];
        
        // Returns 0 when the neighbours mix colours or include an empty cell; that point is
        // credited to index 0 and ignored.
        if (board[1].contains(adj)) return 1;
        
        if (board[2].contains(adj)) return 2;
        
        return 0;
    }
    
    @Override
    public void evaluate()
    {
        if (WinType.TERRITORY != ref.getWinCondition())
        {
            super.evaluate();
            return;
        }
        
        // Territory games score by playout even when evaluated before two passes.
        double scores[] = countScores(false);
        winnerFromScores(scores);
    }
   
    @Override
    public GoGame deepCopy()
    {
        return new GoGame(this);
    }
    
     
    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = super.drawables(resolver);
        for(int who = 1; who <= 2; ++who)
        {
            for(int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell + 1))
            {
                // Each stone is drawn with the skin key for its colour, looked up through
                // PLAYER_TO_PIECE_COL.
                results.add(new DrawableItem(cell, GoStoneSkin.key(PLAYER_TO_PIECE_COL[who])));
            }
        }
        
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Index 0 stays zero; only black and white stones are counted.
        int counts[] = new int[3];
        counts[1] = board[1].cardinality();
        counts[2] = board[2].cardinality();
        return counts;
    }
    
    @Override
    public String getPlayerName(int playerId)
    {
        if (playerId == 1) return "Black";
        if (playerId == 2) return "White";
        return super.getPlayerName(playerId);
    }
    
    @Override
    public String stateDescription()
    {
        if (isTerminal())
        {
            return super.stateDescription() + ".  " + finalResult + "\nkomi=" + ref.getKomi();
        }
        else
        {
            // The estimate comes from a random playout, so it can change between calls on the same
            // position.
            double[] scores = countScores(true);
            return this.getOwnerName() + " to move.\nEstimated scores b=" + scores[1] + ", w=" + scores[2] + "\nkomi=" + ref.getKomi();
        }
    }
    
    @Override
    public void nullMove()
    {
        this.defaultNullMove();
    }
    
    private boolean cellHasLiberties(int cell)
    {   
        // A cell has a liberty when any orthogonal neighbour is empty.
        return ADJACENCIES[cell].intersects(board[0]);
    }
  
}
