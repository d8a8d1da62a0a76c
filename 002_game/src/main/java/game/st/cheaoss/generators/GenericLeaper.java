/*
 * Builds a leaper or rider from (a,b) offsets: the constructor expands each pair into its sign and
 * swap variants, and generate and cellScore walk that set from the piece's grid position. A leaper
 * tries each offset once, while a rider keeps adding the same offset. Targets come from x and y on
 * a row-major board, and ownership plus the victim type's canBeCaptured decide captures. The
 * pacifist and berserk flags remove captures or plain moves.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;
import aiai.core.world.topology.Cell;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.moves.Capture;
import game.st.cheaoss.moves.Move;
import game.st.cheaoss.pieces.PieceState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A generic leaper or rider move generator, built from vectors
 * in all their mirrored and swapped forms.
 *
 */
public class GenericLeaper implements Generator {

    /**
     * Pacifist adds no captures, berserk adds no plain moves, and a rider repeats each offset.
     */
    final boolean isPacifist;
    final boolean isBerserk;
    final boolean isRider;
    
    /**
     * Single grid offset; equals and hashCode compare both parts, so the vector set keeps each
     * offset once.
     */
    private static class Delta implements Comparable<Delta> {
        final int dx,dy;

        public Delta(int dx, int dy) {
            super();
            this.dx = dx;
            this.dy = dy;
        }
        
        @Override
        public int compareTo(Delta that) {
            if(this.dx != that.dx) return Integer.compare(this.dx, that.dx);
            return Integer.compare(this.dy, that.dy);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + dx;
            result = prime * result + dy;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Delta other = (Delta) obj;
            if (dx != other.dx)
                return false;
            if (dy != other.dy)
                return false;
            return true;
        }

        
    }
    
    /**
     * Distinct offsets; HashSet iteration order decides the order of generated actions.
     */
    private final Set<Delta> vector = new HashSet<Delta>();
    private final String label;

    
    /**
     * vectors must hold an even count, read as (a,b) pairs; (1,2) expands to 8 offsets, while
     * (1,0) or (1,1) collapse to 4.
     */
    public GenericLeaper(String label, boolean isPacifist, boolean isBerserk, boolean isRider, int...vectors) {
        this.label = label;
        this.isPacifist = isPacifist;
        this.isBerserk = isBerserk;
        this.isRider = isRider;
        
            // generate the vectors
            for(int i=0;i<vectors.length;i+=2) {
                // a,b
                vector.add(new Delta(-vectors[i],-vectors[i+1]));
                vector.add(new Delta(-vectors[i],vectors[i+1]));
                vector.add(new Delta(vectors[i],-vectors[i+1]));
                vector.add(new Delta(vectors[i],vectors[i+1]));
                // b,a
                vector.add(new Delta(-vectors[i+1],-vectors[i]));
                vector.add(new Delta(-vectors[i+1],vectors[i]));
                vector.add(new Delta(vectors[i+1],-vectors[i]));
                vector.add(new Delta(vectors[i+1],vectors[i]));
            }
            System.out.println(label+" has "+vector.size()+" directions");
        }
    

    @Override
    public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
        final Cell cell = game.topology().getCell(piece.getCell());
        
        // A rider keeps going while the target is empty, so it stops at the first piece, after any
        // capture there, or at the board edge.
        if(isRider) {
            for(Delta d:vector) {
                int dx = d.dx;
                int dy = d.dy;
                while(generate(game, acts, piece, cell, dx, dy)) {
                    dx += d.dx;
                    dy += d.dy;
                }
            }
        } else {
            for(Delta d:vector) {
                generate(game, acts, piece, cell, d.dx, d.dy);
            }
        }
    }

    /**
     * Adds a Move or Capture for one target and returns true only for an empty on-board cell, even
     * for a berserk piece that adds no move there.
     */
    private boolean generate(CheaossGame game, List<ActionInstance> acts, PieceState piece, final Cell cell, int dx, int dy) {
        int x = cell.gridPos[0]+dx;
        int y = cell.gridPos[1]+dy;
        // The cell index is worked out as x+y*cols, one row of columns after another.
        int cols = game.topology().dimensions()[0];
        int rows = game.topology().dimensions()[1];
        // pos is read only once onBoard holds, through short-circuit &&, because an off-board x
        // such as -1 still gives the index of a real cell in the row above.
        int pos = x+y*cols;
        boolean onBoard = x>=0 && y>=0 && x<cols && y<rows;
        boolean isEmpty = onBoard && (game.board[pos]==0);
        // A capture needs an occupied cell, a different owner and the victim type's consent.
        boolean isCapturable = onBoard && !isEmpty && game.pieces[game.board[pos]-1].getOwner()!=piece.getOwner() &&
                    game.pieces[game.board[pos]-1].getType().canBeCaptured(game, game.pieces[game.board[pos]-1], piece);
        
        if(isEmpty) addMove(acts, label, piece.getCell(), pos);
        else if(isCapturable) addCapture(acts,label,piece.getCell(),pos);
        
        return isEmpty;
    }

    void addMove(List<ActionInstance> acts, String lbl, int from, int to) {
        if(!isBerserk) acts.add(new Move(lbl,from, to));
    }

    void addCapture(List<ActionInstance> acts, String lbl, int from, int to) {
        if(!isPacifist) acts.add(new Capture(lbl, from, to));
    }

    @Override
    public int cellScore(CheaossGame game, PieceState piece) {
        
        final Cell cell = game.topology().getCell(piece.getCell());
        int score=0;
        
        if(isRider) {
            for(Delta d:vector) {
                
                int dx = d.dx;
                int dy = d.dy;
                int dscore = 0;
                // Unlike generate, this loop ends only when test returns -1 off the board, so
                // cells past a piece are scored too; a rider at (0,0) with offset (1,0) on an
                // empty 8-wide row scores 7 times moveScore.
                while((dscore = test(game, piece, cell, dx, dy))>=0) {
                    dx+=d.dx;
                    dy+=d.dy;
                    score+=dscore;
                }
            }
            return score;
        }
        // Here each off-board offset adds -1 to the total, lowering scores near the edge.
        for(Delta d:vector) {
            score += test(game, piece, cell, d.dx, d.dy);
        }
        return score;
    }

    
    
    /**
     * Scores the move by the given offset.
     * @param game
     * @param piece
     * @param dx delta x offset
     * @param dy delta y offset
     * @return a score, or -1 if the target is off the board.
     */
    private int test(CheaossGame game, PieceState piece, final Cell cell, int dx, int dy) {
        int x = cell.gridPos[0]+dx;
        int y = cell.gridPos[1]+dy;
        int cols = game.topology().dimensions()[0];
        int rows = game.topology().dimensions()[1];
        int pos = x+y*cols;
        boolean onBoard = x>=0 && y>=0 && x<cols && y<rows;

        // Empty target gives moveScore unless berserk, a capturable enemy gives attackScore unless
        // pacifist, and any other on-board cell gives 0.
        if(onBoard && (!isBerserk) && game.board[pos]==0) return game.moveScore;
        if(onBoard && !isPacifist && game.board[pos] != 0 && game.pieces[game.board[pos]-1].getOwner() != piece.getOwner()
                && game.pieces[game.board[pos]-1].getType().canBeCaptured(game, game.pieces[game.board[pos]-1], piece)){
            return game.attackScore;
        }
        return onBoard?0:-1;
    }

    @Override
    public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
        return true;
    }
}
