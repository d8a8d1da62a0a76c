/*
 * Records a Translate move between two cells, flags whether it captures enemy or friendly stones,
 * and scores it for move ordering.
 */
package game.gess;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

public class Glide extends Translate {
    final boolean isEnemyCapture;
    final boolean isFriendCapture;

    public Glide(int from, int to, boolean isEnemyCapture, boolean isFriendCapture) {
        super(from, to);
        this.isFriendCapture = isFriendCapture;
        this.isEnemyCapture = isEnemyCapture;
    }

    @Override
    public int fromCell(Domain resolver) {
        return super.fromCell(resolver);
    }

    @Override
    public int toCell(Domain resolver) {
        return super.toCell(resolver);
    }

    /**
     * Starts at 10, subtracts 10 for an enemy capture, adds 5 for a friendly capture and adds 1
     * for a target in the outer two rows or columns. For example, an enemy capture to cell 21
     * scores 1.
     */
    @Override
    public int priority() {
        int priority = 10;
        if (isEnemyCapture) priority -= 10;
        if (isFriendCapture) priority += 5;
        int r = getTo() / 20;
        int c = getTo() % 20;
        if ((r<2) || (r>17) || (c<2) || (c>17)) priority ++;
        return priority;
    }

}
