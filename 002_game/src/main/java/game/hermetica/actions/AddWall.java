/*
 * Places a neutral wall from the off-board stock (slot 6) onto a chosen cell. It updates the
 * hashed wall count and then passes the turn.
 */
package game.hermetica.actions;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

import game.hermetica.Hermetica;

public final class AddWall extends Add implements HermeticaAction {
    public AddWall(int cell) {
        super(cell);
    }

    @Override
    public int fromCell(final Domain resolver) {
        return ((Hermetica) resolver).offCell(6);
    }

    @Override
    public String notation(final Domain resolver) {
        final int cell = toCell(resolver);
        final Hermetica g = (Hermetica) resolver;
        return g.topology().cellToDescription(cell) + "+Wall";
    }

    @Override
    public int idx() {
        return ADD_WALL_IDX;
    }

    @Override
    public final void applyMe(final Hermetica game) {
        final int to = cell();

        // The wall count is hashed by swapping keys. For example, with 3 walls off,
        // wallOffHashes[3] is XORed out, the count drops to 2, and wallOffHashes[2] is XORed in;
        // skipping either XOR leaves the hash out of step with wallsOff.
        game.hash ^= game.wallOffHashes[game.wallsOff];
        game.wallsOff--;
        game.hash ^= game.wallOffHashes[game.wallsOff];

        game.board[to] = Hermetica.toCellValue(32, 0, -1);
        game.hash ^= game.hashes[game.board[to]][to];

        // Placing a wall ends the whole turn through advancePlayer, not through nextAction.
        game.advancePlayer();
    }
}
