/*
 * Holds a two-side game on a grid of 9 columns by 8 rows, stored as signed piece numbers per cell,
 * positive for White and negative for Black. add and vacate keep the board, the per-line sums and
 * the piece location cache in step. applyAction uses the sums through the arrival cell to fill
 * nextToMove, which then limits generateActions to a chained move or a pass. isTerminal scores the
 * goal rows once no action is left, and the copy constructor clones all state so a search can
 * branch.
 */
package game.markus_hagenauer.sumon;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Translate;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

/**
 * Eight numbered pieces for each side, starting at opposite ends of the board.
 * After a move, pieces whose number equals a line sum through the arrival
 * cell may move next in the same turn; the mover may also pass.
 * When no actions remain, the side with the higher sum of pieces on its goal
 * row wins; a tie goes to the side to move.
 */
public class SumOnGame extends BaseGame {

    /**
     * Piece numbers run from 1 to this value per side; it sizes the location cache and caps the
     * chaining check.
     */
    private final static int HIGHEST_PIECE = 8;
    private final static int ROWS = 8;
    private final static int COLS = 9;
    
    // index 0 unused; move directions for White=1 and Black=2
    private final static int[][] DIRNS = { {}, {0,1,2}, {4,5,6} }; 
    
    private final static String NAMES[] = {
            "",
            "White",
            "Black"
    };
    
    /**
     * Goal cells for each side, indexed by side like DIRNS; countScore adds only the owner's own
     * pieces standing on them.
     */
    private final static int[][] GOALS = { {}, {63, 64, 65, 66, 67, 68, 69, 70, 71}, {0, 1, 2, 3, 4, 5, 6, 7, 8}};
    
    // This helps in move generation and analysis
    int []board;
    // Sums of piece values along each column/row/ne/se line
    int []nCounts, eCounts, neCounts, seCounts;
    // state for chained moves
    int []nextToMove;
    // cache piece locations to avoid searching for them every time we play
    // [White=1/Black=2] [number]
    int [][]pieceLocations;

    /**
     * The notation reads the piece from the from cell, so it must be built before the move is
     * applied; afterwards that cell is empty and the number shows as 0. A moving 5 gives "5-"
     * followed by the topology's description of the target cell.
     */
    private static final class Move extends Translate {

        public Move(long relhash, int from, int to) {
            super(relhash, from, to);
        }

        @Override
        public String notation(Domain resolver) {
            SumOnGame game = (SumOnGame)resolver;
            int piece = game.board[getFrom()];
            int val = piece > 0 ? piece : -piece;            
            return new StringBuilder().append(val).append("-").append(game.topology().cellToDescription(getTo())).toString();
        }
        
    }
    
    public SumOnGame() {
    }
    
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver,json);;
        
        // state        
        board = new int[topology.cellCount()];
        // Column sums are indexed by x (0 to 8) and row sums by y (0 to 7), so these sizes follow
        // from 9 columns and 8 rows.
        nCounts = new int[ROWS+1];
        eCounts = new int[COLS-1];
        // Each diagonal family has ROWS+COLS-1 = 16 lines: x+y runs 0 to 15, and x+ROWS-y-1 runs
        // from 0 (x=0, y=7) to 15 (x=8, y=0).
        neCounts = new int[ROWS+COLS-1];
        seCounts = new int[ROWS+COLS-1];
        pieceLocations = new int[3][HIGHEST_PIECE+1];
        
        // Pairs of cell and signed piece number; White's numbers are positive and Black's
        // negative, as add expects.
        int [][]wPieceCells = { 
                {0,8},
                {1,7},
                {2,6},
                {3,5},
                {4,4},
                {5,3},
                {6,2},
                {7,1},
        };
        int [][]bPieceCells = { 
                {64,-1},
                {65,-2},
                {66,-3},
                {67,-4},
                {68,-5},
                {69,-6},
                {70,-7},
                {71,-8},
        }; 

        int maxPiece = 0;
        for(int []c : wPieceCells) {
            add(c[0],c[1]);
            if(c[1] > maxPiece)
                maxPiece = c[1];
        }
        for(int []c : bPieceCells) {
            add(c[0],c[1]);
            if(c[1] > maxPiece)
                maxPiece = c[1];
        }
        
        // Null marks an open turn, in which any of the mover's pieces may move.
        nextToMove = null;
        maxMoves = 200;
    }

    // Copy constructor for fast deep copies
    public SumOnGame(SumOnGame target) {
        // Every mutable array is cloned so moves on the copy leave the source untouched;
        // pieceLocations slot 0 stays null, as only sides 1 and 2 are read.
        super(target);
        
        // State
        board = target.board.clone();
        nCounts = target.nCounts.clone();
        eCounts = target.eCounts.clone();
        neCounts = target.neCounts.clone();
        seCounts = target.seCounts.clone();
        pieceLocations = new int[3][];
        pieceLocations[1] = target.pieceLocations[1].clone();
        pieceLocations[2] = target.pieceLocations[2].clone();
        int [] temp = null;
        // A null chain stays null, since it marks an open turn.
        if(target.nextToMove != null) {
            temp = (target.nextToMove.clone());
        }
        nextToMove = temp;
    }
    
    // For positive piece numbers we are white, for negative, black
    private void add(int cell, int piece) {
        // Line sums use the absolute value, so both sides' pieces count toward the same sums; a
        // White 3 and a Black 4 on one row add 7.
        int val = piece > 0 ? piece : -piece;
        
        int []coords = topology.getCell(cell).gridPos;
        int x = coords[0];
        int y = coords[1];
        eCounts[y] += val;
        nCounts[x] += val;
        seCounts[x+y] += val;
        // The index flips y so it never goes negative: x=2, y=5 gives 2+8-5-1 = 4.
        neCounts[x+ROWS-y-1] += val;
        
        // The location cache is keyed by side and number and written only here, so a moved piece's
        // entry is updated at its new cell.
        if(piece > 0)
            pieceLocations[1][piece] = cell;
        else
            pieceLocations[2][-piece] = cell;
        
        board[cell] = piece;
    }
    
    /**
     * Removes the piece's value from its four line sums and clears the cell; the location entry is
     * left for the following add to overwrite.
     */
    private void vacate(int cell) {
        
        int piece = board[cell];
        int val = piece > 0 ? piece : -piece;
        
        int []coords = topology.getCell(cell).gridPos;
        int x = coords[0];
        int y = coords[1];
        eCounts[y] -= val;
        nCounts[x] -= val;
        seCounts[x+y] -= val;
        neCounts[x+ROWS-y-1] -= val;

        board[cell] = 0;
    }
        
    public boolean isTerminal() {
        
        // A winner already set is final, so the goal rows are scored only once.
        if(winner != 0)
            return true;
        
        try {
        // The game ends when the mover has no action; the higher goal-row total wins and a tie
        // goes to the side to move, so 12 against 12 with Black to move gives Black.
        if (numActions() == 0) 
        {
            int []scores = countScore();
            if(scores[1] > scores[2])
                winner = 1;
            else if(scores[1] < scores[2])
                winner = 2;
            else
                winner = mover;
            
            return true;
        }
        }
        catch(Exception e) {
            // Any failure while counting actions ends the game instead of propagating.
            e.printStackTrace();
            return true;
        }
        
        return false;
    }

    private static int abs(int x) {
        return x > 0 ? x : -x;
    }
    
    public String stateDescription() {   
        // Scores are taken before isTerminal, which may set winner when no action is left.
        int []scores = countScore();
        if(isTerminal()) {            
            switch(winner) {
                case 1: return new StringBuilder().append("White won ").append(scores[1]).append(" vs ").append(scores[2]).toString();
                case 2: return new StringBuilder().append("Black won ").append(scores[2]).append(" vs ").append(scores[1]).toString(); 
                default: return new StringBuilder().append("Draw ").append(scores[1]).append(" each").toString();
            }
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(NAMES[mover]).append(" to move");

        // Lists the numbers allowed to chain: {3,5,7} reads " 3,5, or 7" and {3,7} reads " 3, or
        // 7".
        if(nextToMove != null) {
            switch(nextToMove.length) {
                case 0: break;
                case 1: sb.append(' ').append(abs(nextToMove[0])); break;
                default: {
                    sb.append(' ').append(abs(nextToMove[0]));
                    for(int i = 1; i < nextToMove.length-1; i++) {
                        int piece = nextToMove[i];
                        sb.append(',').append(abs(piece));
                    }
                    sb.append(", or ");
                    sb.append(abs(nextToMove[nextToMove.length-1]));                    
                }
            }
        }
        
        // Points, for the mover only, appear once either side has a piece on its goal row, since
        // every piece number is at least 1.
        if(scores[1] > 0 || scores[2] > 0) {
            sb.append(" (").append(scores[mover]).append("pts)");
        }
        return sb.toString();
    }
           
    @Override
    public void initHashes() {        
        // Twenty hash rows cover the piece ids used in generateActions: 1 to 8 for White and 11 to
        // 18 for Black.
        initHashes(20, topology.cellCount(), numPlayers+1);
    }

        
    public List<ActionInstance> generateActions() {

        // A non-empty list is reused as it stands, without regenerating.
        if (actions.size() > 0) {
            // Check for legal move cache
            return actions;
        }
        
        // Each side steps only in its own three directions from DIRNS onto an adjacent empty cell;
        // a negative adjacency means no cell there.
        int [][]adjacencies = topology.adjacencies();
        
        // Chained move: only the listed pieces may move, or the mover passes
        if(nextToMove != null) {
        
            // nextToMove holds signed numbers, so the sign picks the side and the absolute value
            // picks the piece.
            for(int piece : nextToMove) {
                
                int cell = pieceLocations[piece > 0 ? 1 : 2][Math.abs(piece)];

                for(int d : DIRNS[mover]) {                            
                    int next = adjacencies[cell][d];
                    if(next >= 0 && board[next] == 0) {
                        // Different pieces of different types have different random numbers to hash with
                        // Generate hash for transposition table.
                        int pid = piece > 0 ? piece : 10 - piece;
                        // The move is really translate piece <cell> to <next>
                        long relHash = hashes[pid][cell] ^ hashes[pid][next];
                        // The relative hash XORs the piece's random value at both cells; pid maps
                        // Black's -3 to 13, matching 10+piece in the open-turn branch, so one move
                        // hashes alike in both.
                        ActionInstance ai = new Move(relHash,cell,next);
                        actions.add(ai);                        
                    }
                }
            }
            
            // Any state of moving pieces is also a voluntary pass
            long phash = phashes[mover] ^ phashes[mover ^ 3];
            // The pass swaps the two side hashes, as applying it hands the turn to the other side.
            actions.add(new VoluntaryPass(phash));
        }
        else {    
            
            // With an open turn every numbered piece of the mover is tried.
            for(int piece = 1; piece <= HIGHEST_PIECE; piece++) {
                
                int cell = pieceLocations[mover][piece];
                
                for(int d : DIRNS[mover]) {                            
                    int next = adjacencies[cell][d];
                    if(next >= 0 && board[next] == 0) {
                        // Different pieces of different types have different random numbers to hash with
                        // Generate hash for transposition table.
                        int pid = mover == 1 ? piece : 10 + piece;
                        // The move is really translate piece <cell> to <next>
                        long relhash = hashes[pid][cell] ^ hashes[pid][next];
                        ActionInstance ai = new Move(relhash,cell,next);
                        actions.add(ai);                        
                    }
                }
            }
        }
        
        return actions;
    }
        
    /**
     * Maps a direction to the line through (x,y): 0 and 4 to the x+y diagonal, 1 and 5 to the
     * column, 2 and 6 to the other diagonal, and any other value to the row.
     */
    private int getCount(int x, int y, int d) {
        
        switch(d) {
            case 0: case 4: return seCounts[x+y];
            case 1: case 5: return nCounts[x];
            case 2: case 6: return neCounts[x+ROWS-y-1];
        }
        
        return eCounts[y];
    }
    
    /**
     * Sums, per side, that side's own piece numbers on its goal cells; opposing pieces there add
     * nothing.
     */
    private int [] countScore() {
        int []scores = new int[3];
                
        for(int player = 1; player <= 2; player++) {
            for(int cell : GOALS[player]) {
                int piece = board[cell];
                         
                if(piece > 0 && player == 1)
                    scores[player] += piece; 
                else if(piece < 0 && player == 2)
                    scores[player] -= piece; 
            }            
        }

        return scores;
    }
    
    public void applyAction(ActionInstance ai) {

        boolean nextPlayer = false;
        
        if( ! ai.isPass()) {

            Move tr = (Move)ai;
            
            // The piece is read before vacate zeroes its cell, and vacate runs before add so the
            // line sums drop the old cell before gaining the new one.
            int piece = board[tr.getFrom()];
            int abs = Math.abs(piece);
            
            vacate(tr.getFrom());        
            add(tr.getTo(), piece);
            
            int []coords = topology.getCell(tr.getTo()).gridPos;
           
            // Indexed by piece number, so a number found on several lines is listed once.
            boolean []canMove = new boolean[HIGHEST_PIECE+1];
            
            // Check for next jump
            for(int d = 0; d < 4; d++) {
                // Each line through the arrival cell includes the moved piece itself. If a 3
                // arrives and its column now sums to 7, the mover's 7 may move next; a sum of 3 or
                // less, or above 8, allows nothing.
                int next = getCount(coords[0], coords[1], d);
                if(next > abs && next <= HIGHEST_PIECE) {
                    canMove[next] = true;
                }
            }
            
            // Four lines give at most four numbers, so four slots suffice; each is signed by the
            // mover's side.
            int [] toMove = new int[4];
            int i = 0;
            for(int p = 1; p <= HIGHEST_PIECE; p++) {
                if(canMove[p])
                    toMove[i++] = (mover == 1 ? p : -p);
            }

            // No further moves are possible, change player
            if(i == 0) {
                // With no number found the turn passes; otherwise the mover keeps the turn with
                // the list trimmed to the numbers found, such as {5,7}.
                nextPlayer = true;
                nextToMove = null;
            }
            else {
                nextToMove = Arrays.copyOf(toMove,i); 
            }
        }
        else { 
            // Pass
            // Nothing to move, change player
            nextPlayer = true;
            nextToMove = null;
        }

        // XOR with 3 turns 1 into 2 and 2 into 1.
        if(nextPlayer)
            mover ^= 3;  // flip WHITE=1 <-> BLACK=2        
    }

    
    public SumOnGame deepCopy() {
        return new SumOnGame(this);
    }

    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new SumOnCounter());
        return skins;
    }

    public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> results = super.drawables(resolver);

        for(int cell : topology.liveCells()) {
            
            int piece = board[cell];
            // Side and number are split out for the image key; empty cells are skipped before the
            // key is built.
            int owner = piece > 0 ? 1 : 2;
            int value = piece > 0 ? piece : -piece;
            
            if(piece == 0) continue;
            
            results.add(new DrawableItem(cell, SumOnCounter.key(owner,value)));
        }
        
        return results;
    }
    
    public int [] getOwnedPieceCounts() {        
        
        int [] count = new int[numPlayers+1];  
        
        for(int cell : topology.liveCells()) {
            // Any non-zero cell counts for its side by sign; slot 0 of the result stays unused.
            int owner = board[cell] > 0 ? 1 : 2;
            if(board[cell] != 0)
                count[owner]++;
        }
        
        return count;
    }

    @Override
    public void nullMove() {
        // Pass, dropping any pending chained move
        nextToMove = null;
        // Dropping the chain first means the turn after a null move starts open.
        defaultNullMove();
    }

}
