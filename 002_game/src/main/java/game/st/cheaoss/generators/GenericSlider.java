package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.moves.Capture;
import game.st.cheaoss.moves.Move;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

/**
 * Used to generate moves for slidey pieces. Moves along each of the given directions
 * up to maxDist steps, passing over up to numJumps pieces.
 *
 */
public class GenericSlider implements Generator {

    private final int numJumps,maxDist;
    final boolean isPacifist;
    final boolean isBerserk;
    private final int[] directions;

    private final String label;

    /**
     * Add a slider
     * @param maxDist how far it will step
     * @param numJumps how many pieces the piece can leap over.
     * @param isPacifist true if this piece cannot capture
     * @param isBerserk true if this piece can only capture
     * @param directions the directions we can move in.
     */
    public GenericSlider(String label, int maxDist, int numJumps, boolean isPacifist,boolean isBerserk,int ...directions) {
        this.label = label;
        this.maxDist = maxDist;
        this.numJumps = numJumps;
        this.isPacifist = isPacifist;
        this.directions = directions;
        this.isBerserk = isBerserk;
    }

    @Override
    public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
        for(int d:directions) {
            int stepCount = 0, jumpCount = 0;
            // radials lists the cells in order along direction d from this cell, stopping at the
            // board edge.
            for(int to:game.topology().radials()[piece.getCell()][d]) {
                boolean isEmpty = game.board[to]==0;
                if(isEmpty) addMove(acts,label,piece.getCell(), to);
                else {
                    int pidx = game.board[to]-1; // occupied, so this is a piece index
                    PieceState toState = game.pieces[pidx];
                    boolean isEnemy = piece.getOwner()!= toState.getOwner();
                    if(isEnemy && toState.getType().canBeCaptured(game,toState,piece))
                        addCapture(acts,label,piece.getCell(), to);
                    // A piece that cannot be jumped stops the line after its capture is tried;
                    // with numJumps 0 the first piece ends the line.
                    if(++jumpCount>numJumps) break;
                }

                // Occupied cells count as steps too, so maxDist limits cells looked at, not only
                // empty ones.
                if(++stepCount>=maxDist) break;
            }
        }

    }


    void addMove(List<ActionInstance> acts, String lbl, int from, int to) {
        if(!isBerserk) acts.add(new Move(lbl,from, to));

    }

    void addCapture(List<ActionInstance> acts, String lbl, int from, int to) {
        if(!isPacifist) acts.add(new Capture(lbl,from, to));
    }

    @Override
    public int cellScore(CheaossGame game, PieceState piece) {

        int steps = 0,caps = 0;
        for(int d:directions) {
            int stepCount = 0, jumpCount = 0;
            for(int to:game.topology().radials()[piece.getCell()][d]) {
                boolean isEmpty = game.board[to]==0;
                if(isEmpty) {if(!isBerserk) ++steps; }
                else {
                    int pidx = game.board[to]-1;
                    PieceState toState = game.pieces[pidx];
                    boolean isEnemy = piece.getOwner()!= toState.getOwner();
                    // Unlike generate, this counts any enemy, without asking whether it can be
                    // captured.
                    if(isEnemy && !isPacifist) ++caps;
                    if(++jumpCount>numJumps) break;
                }

                if(++stepCount>=maxDist) break;
            }
        }
        // For example, 3 empty cells and 1 enemy score 3*moveScore + attackScore.
        return game.moveScore*steps + game.attackScore*caps;
    }

    @Override
    public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
        return true;
    }

}
