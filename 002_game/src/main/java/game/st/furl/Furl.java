/*
 * Action that gathers an unbroken line of single stones onto one cell, where from is the far stone
 * of the line, to is the gathering cell, and dirn indexes the radial walked from to.
 */
package game.st.furl;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Furl extends Translate {

    final int dirn;

    public Furl(int from, int to, int dirn) {
        super(from, to);
        this.dirn = dirn;
    }

    @Override
    public String notation(final Domain resolver) {
        Topology t = ((Game) resolver).topology();
        return "Furl " + t.cellToDescription(fromCell(resolver)) + ":" + t.cellToDescription(toCell(resolver));
    }

}
