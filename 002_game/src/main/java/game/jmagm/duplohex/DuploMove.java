/*
 * Records a move of one piece between two neighbouring cells on one board layer, carrying the
 * relative hash computed by the game. idx() returns IDX, which DuploLineGame.applyAction checks
 * before casting, and notation joins the two cell descriptions with a dash.
 */
package game.jmagm.duplohex;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class DuploMove extends AbstractActionInstance {

    private final int from;
    private final int to;
    private final int layer;
    /**
     * applyAction treats any non-pass action whose idx is not DuploAdd.IDX as a move, so this
     * value must differ from DuploAdd.IDX.
     */
    public final static int IDX = 2;

    public DuploMove(long relhash, int from, int to, int layer) {
        super(relhash);
        this.from = from;
        this.to = to;
        this.layer = layer;
    }

    @Override
    public int fromCell(Domain resolver) {
        return from;
    }

    @Override
    public int toCell(Domain resolver) {
        return to;
    }

    @Override
    public String notation(Domain resolver) {
        Topology t = (((Game)resolver)).topology();
        return t.cellToDescription(fromCell(resolver)) + "-" + t.cellToDescription(toCell(resolver));
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.TRANSLATE;
    }

    int getFrom() {
        return from;
    }

    int getTo() {
        return to;
    }

    int getLayer() {
        return layer;
    }

    @Override
    public int idx() {
        return IDX;
    }

   }
