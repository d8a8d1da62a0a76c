/*
 * An L-shaped piece covering four grid cells: an anchor cell plus three satellite cells given by
 * offsets for one of eight orientations. init parses the orientation name and builds a static hash
 * table indexed [orientation][owner][cell]. addActions offers every anchor cell and orientation
 * other than the current one where all four cells lie inside the grid and are empty or already
 * this owner's. applyAction first removes the old satellites, then sets the new orientation and
 * moves the anchor; setCell adds the satellites again for the new placement.
 */
package lorderix.world.piece;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.List;
import java.util.Map;

import lorderix.Stateful;
import lorderix.action.ActionInstanceImpl;
import lorderix.game.MglGame;
import lorderix.world.board.Board;
import lorderix.world.skin.LPieceSkin;

public class LPiece extends ActingPiece
{
    /**
     * Indexed [orientation][owner][anchor cell] and shared by every LPiece.
     */
    static long hashes[][][];

    /**
     * Name positions match the index constants below and the columns of area.
     */
    public static final String[] orientNames     = { "Ur", "Ul", "Dr", "Dl", "Ru", "Rd", "Lu", "Ld" };
    public static final int      NUM_ORIENTS     = orientNames.length;
    static final int             Ur = 0, Ul = 1, Dr = 2, Dl = 3, Ru = 4, Rd = 5, Lu = 6, Ld = 7;

    /**
     * Each orientation lists four {row, col} offsets, the first {0,0} being the anchor. Ur at row
     * 3, col 5 covers (3,5), (4,5), (5,5) and (3,6).
     */
    public static final int[][][] area =
    { //  Ur        Ul         Dr        Dl        Ru        Rd        Lu        Ld
        {{0,0},{1,0},{2,0},{0,1}},{{0,0},{1,0},{2,0},{0,-1}},{{0,0},{-1,0},{-2,0},{0,1}},{{0,0},{-1,0},{-2,0},{0,-1}},
        {{0,0},{0,1},{0,2},{1,0}},{{0,0},{0,1},{0,2},{-1,0}},{{0,0},{0,-1},{0,-2},{1,0}},{{0,0},{0,-1},{0,-2},{-1,0}}
    };

    public int orient = 0;

    public LPiece()                                       { super("piece.LPiece");           }
    public LPiece(LPiece other)                               { super(other); orient = other.orient; }

    @Override
    public void init(Object dom, Object gameDefn) throws FactoryException
    {
        super.init(dom, gameDefn);

        if (renderer == null)
            renderer = new LPieceSkin();

        // Takes "orient" from the definition, falling back to "Ur" from mglDefaults.
        Object o = JSONUtilities.objectFromPath(gameDefn, "orient", mglDefaults());

        if (o instanceof String)
        {
            int s;
            for (s = 0; s < NUM_ORIENTS; s++)
                if (orientNames[s].equals(o))
                {
                    orient = s;
                    break;
                }
            // The loop ran to the end without a match, so the name is not valid.
            if (s >= NUM_ORIENTS)
                throw new UnsupportedOperationException("Unrecognised state label " + o + ", must be [R,L,D,U][r,l,d,u] (case sensitive).");

            int maxPlayerId  = ((Game)dom).numAgents() + 1;
            int numCells     = ((Game)dom).topology().cellCount();

            if (hashes == null || hashes.length < maxPlayerId || hashes[0].length < numCells)
            {
                hashes = new long[NUM_ORIENTS][][];
                for (int stid = 0; stid < NUM_ORIENTS; stid++)
                hashes[stid] = newOwnerCellHash(maxPlayerId + 1, numCells);
            }
        }
        else
            throw new UnsupportedOperationException("Can't parse value for orient");
    }

    @Override
    public Map<String,Object> mglDefaults()
    {
        Map<String,Object> defaults = super.mglDefaults();
        defaults.put("orient", orientNames[Ur]);
        return defaults;
    }

    @Override
    public void addActions(List<ActionInstance> actions, Domain dom)
    {
        MglGame game     = (MglGame)dom;
        Board   bd       = game.board();
        int     numCells = bd.cells().length;
        // dimensions()[0] is the column count and [1] the row count, matching how gridPos is read
        // below.
        int     i, rr, cc, cidd, rows = game.topology().dimensions()[1], cols = game.topology().dimensions()[0];

        for (int cid = 0; cid < numCells; cid++)
            for (int ornt = 0; ornt < NUM_ORIENTS; ornt++)
                if (cid == cell && ornt == orient)
                    continue;
                else
                {
                    int row = bd.topology().getCell(cid).gridPos[1];
                    int col = bd.topology().getCell(cid).gridPos[0];
                    // A break leaves i below 4 and rejects the placement. Cells this owner already
                    // holds count as free, so the new placement may overlap the piece's current
                    // one.
                    for (i = 0; i < 4; i++)
                    {
                        rr = row + area[ornt][i][0];
                        cc = col + area[ornt][i][1];
                        if (rr < 0 || rr >= rows)
                            break;
                        if (cc < 0 || cc >= cols)
                            break;
                        cidd = bd.topology().calcCellId(cc, rr);
                        if (bd.cellOwner(cidd) != 0 && bd.cellOwner(cidd) != owner)
                            break;
                    }
                    if (i >= 4)
                        actions.add(new ActionInstanceImpl(5, this, null, cid, ornt, null));
                }
    }

    @Override
    public Stateful deepCopy()    {  return new LPiece(this);            }

    @Override
    public String abbreviation() { return ""; }

    /**
     * Depends only on orientation, owner and anchor cell, not on the satellite cells.
     */
    @Override
    public long hash() {  return hashes[orient][owner][cell];         }

    @Override
    public void applyAction(Domain dom, ActionInstance inst)
    {
        ActionInstanceImpl ai    = (ActionInstanceImpl)inst;
        MglGame            game  = (MglGame)dom;
        Board              bd    = game.board();

        // Satellites must be removed while orient still holds the old value, or the wrong cells
        // would be cleared.
        manageSatellites(bd, false);

        int moveTo = ai.p1;

        orient = ai.p2;
        // When the anchor stays put, setCell is called directly so the satellites for the new
        // orientation are added.
        if (cell != moveTo)
            bd.translate(cell, moveTo, true);
        else
            setCell(bd, moveTo);

        game.nextAgent(true);
    }

    /**
     * XORs the current placement's hash with the target placement's hash.
     */
    @Override
    public long hash(Domain dom, ActionInstance ai) {   ActionInstanceImpl a = (ActionInstanceImpl)ai; return hash() ^ hashes[a.p2][owner][a.p1];   }

    @Override
    public void setCell(Board bd, int newCell)
    {
        super.setCell(bd, newCell);
        // The satellites are placed only after cell is updated, since manageSatellites reads the
        // cell.
        manageSatellites(bd, true);
    }

    private void manageSatellites(Board bd, boolean addPoints)
    {
        // An off-board piece has no satellites.
        if (cell == -1)
            return;
        int i, rr, cc, cidd, rows = bd.topology().dimensions()[1], cols = bd.topology().dimensions()[0];
        int row = bd.topology().getCell(cell).gridPos[1];
        int col = bd.topology().getCell(cell).gridPos[0];

        // Starts at 1 to skip the anchor, which the board handles as the piece itself; a satellite
        // outside the grid throws.
        for (i = 1; i < 4; i++)
        {
            rr = row + area[orient][i][0];
            cc = col + area[orient][i][1];
            if (rr < 0 || rr >= rows)
                throw new UnsupportedOperationException("** Error: L piece out of bounds. **");
            else if (cc < 0 || cc >= cols)
                throw new UnsupportedOperationException("** Error: L piece out of bounds. **");
            cidd = bd.topology().calcCellId(cc, rr);
            if (addPoints)
                bd.add(cidd, owner, true);
            else
                bd.remove(cidd, true);
        }
    }
}
