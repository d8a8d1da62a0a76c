/*
 * Placement move that records its player: the notation is the player's abbreviation followed by
 * the target cell's description, and the source is game.offCell(who); both methods require the
 * resolver to be a WunchunkGame.
 */
package game.cduncan.wunchunk;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class WAdd extends Add {
    final int who;
    
    public WAdd(int who, int cell) {
        super(cell);
        this.who = who;
    }
    
    @Override
    public String notation(Domain resolver) {
        WunchunkGame game = (WunchunkGame) resolver;
        return game.getPlayerAbbreviation(who) + game.topology().cellToDescription(this.toCell(resolver));
    }

    @Override
    public int fromCell(Domain resolver) {
        WunchunkGame game = (WunchunkGame) resolver;
        return game.offCell(this.who);
    }

}
