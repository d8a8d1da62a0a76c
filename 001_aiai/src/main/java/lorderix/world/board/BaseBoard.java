package lorderix.world.board;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.GenericFactory;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lorderix.Stateful;
import lorderix.action.ActionGenerator;
import lorderix.action.ActionInstanceImpl;
import lorderix.action.BoardActionType;
import lorderix.action.BoardActions;
import lorderix.game.MglGame;
import lorderix.world.piece.Piece;

import world.board.skin.RectangleBoard;
import world.topology.SquareAll;

public abstract class BaseBoard implements MglBoard
{
    /**
     * Random per-(owner, cell) hash keys, shared by every board and rebuilt only when a board
     * needs more owners or cells than the current table holds. Row 0 is never filled, so an empty
     * cell contributes 0 to the hash.
     */
    private static long[][] hashes;

    protected long hash;
    protected int[] owners;
    protected Empties empties;
    protected Groups groups;
    protected Pieces pieces;
    protected int lastCell = -1;
    protected Topology topology;
    protected int[] captured;
    protected final Map<String, Object> map = new HashMap<>();
    protected BoardSkin skin;

    public BaseBoard()
    {
    }

    /**
     * Copy constructor used by deepCopy. Trackers and arrays are copied, while the topology and
     * skin are shared with the source board.
     */
    public BaseBoard(Stateful target)
    {
        if (target instanceof BaseBoard)
        {
            BaseBoard other = (BaseBoard) target;

            empties = new Empties(other.empties);
            groups = new Groups(other.groups);
            pieces = new Pieces(other.pieces);
            lastCell = other.lastCell;
            topology = other.topology;
            // Sized from the topology, so the arraycopy below assumes the source owners array has
            // exactly cellCount entries.
            owners = new int[topology.cellCount()];
            hash = other.hash;
            captured = Arrays.copyOf(other.captured, other.captured.length);
            System.arraycopy(other.owners, 0, owners, 0, other.owners.length);
            map.clear();
            map.putAll(other.map);
            skin = other.skin;
        }
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        /*
        make topology
         */
        Object o = JSONUtilities.objectFromPath(json, "topology");
        topology = (Topology) GenericFactory.instance(resolver, o, defaultTopology());

        /*
            assemble and populate skin
         */
        Object s = JSONUtilities.objectFromPath(json, "skin");
        skin = (BoardSkin) GenericFactory.instance(topology, s, RectangleBoard.class.getCanonicalName());

        /*
            create owners array with size equal to the number of cells in the graph
         */
        int numCells = topology.cellCount();
        owners = new int[numCells];
        boolean[] deadCells = topology.deadCells();
        for (int i = 0; i < numCells; i++)
        {
            // Dead cells are owned by -1 so they never count as empty.
            if (deadCells[i])
                owners[i] = -1;
        }

        /*
            create the empties tracker (may be disabled)
         */
        empties = new Empties(topology);
        if (!JSONUtilities.findBoolean(json, "trackEmpties", mglDefaults()))
        {
            empties.disable();
        }

        /*
            create and configure the group tracker (may be disabled)
         */
        groups = new Groups(topology);
        groups.setDirections(topology, JSONUtilities.findString(json, "groupDirections", mglDefaults()));
        if (!JSONUtilities.findBoolean(json, "trackGroups", mglDefaults()))
        {
            groups.disable();
        }

        /*
            create pieces tracker (may be disabled)
         */
        pieces = new Pieces(topology);
        if (!JSONUtilities.findBoolean(json, "trackPieces", mglDefaults()))
        {
            pieces.disable();
        }

        /*
            create the board hashing values
         */
        int maxPlayerId = ((MglGame)resolver).numAgents() + 1;
        // Rebuilding replaces the table for every board. Boards built earlier keep hashes XORed
        // from the old keys, so their hashes stop matching new ones.
        if (hashes == null || hashes.length < maxPlayerId || hashes[0].length < numCells)
        {
            System.out.println("Rebuilding board hashes");
            hashes = new long[maxPlayerId + 1][numCells];

            // never use player 0 (indicates empty) or -1 (indicates hole)
            for (int p = 1; p <= maxPlayerId; p++)
            {
                for (int c = 0; c < numCells; c++)
                {
                    hashes[p][c] = ThreadLocalRandom.current().nextLong();
                }
            }
        }
        // A fresh board hashes to 0, consistent with every cell starting as empty or dead, since
        // both contribute 0 from hash(cellId).
        hash = 0;

        /*
            create the captured pieces tracker
         */
        captured = new int[maxPlayerId + 1];
    }

    @Override
    public Map<String, Object> mglDefaults()
    {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("trackEmpties", Boolean.TRUE);
        defaults.put("trackGroups", Boolean.FALSE);
        defaults.put("trackPieces", Boolean.FALSE);
        defaults.put("groupDirections", "all");
        defaults.put("topology", defaultTopology());

        return defaults;
    }

    @Override
    public Stateful deepCopy()
    {
        return ReflectionHelper.invokeCopyConstructor(this);
    }

    @Override
    public String defaultTopology()
    {
        return SquareAll.class.getCanonicalName();
    }

    @Override
    public void clear()
    {
        Arrays.fill(owners, 0);
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public int emptyCellCount()
    {
        return empties.emptyCellCount();
    }

    @Override
    public int[] emptyCellCopy()
    {
        return empties.emptyCellCopy();
    }

    @Override
    public int[] emptyCellRef()
    {
        return empties.emptyCellRef();
    }

    /**
     * Call a requested action, either for action application or for hashing.
     *
     * @param temp the action to apply
     * @param apply if true, apply to the board; if false hash only
     * @return the hash
     */
    private long applyAction(ActionInstance temp, boolean apply)
    {
        ActionInstanceImpl ai = (ActionInstanceImpl)temp;

        switch ((BoardActionType)ai.actionType)
        {
            case ADD:
                // p3 carries a Piece when one is present; otherwise p2 is a plain owner value.
                if (ai.p3 != null)
                {
                    return add(ai.p1, (Piece)ai.p3, apply);
                }
                return add(ai.p1, ai.p2, apply);
            case REMOVE:
                return remove(ai.p1, apply);
            case SWAP:
                return swap(ai.p1, ai.p2, apply);
            case SWAP_SIDES:
                return swapSides(ai.p1, ai.p2, apply);
            case CHANGE_OWNER:
                return changeOwner(ai.p1, ai.p2, apply);
            case SET:
                BoardActions.KV kv = (BoardActions.KV)ai.p3;
                // A negative cell, or a cell without a piece, makes SET act on the board-wide
                // property map.
                Piece p = ai.p1 >= 0 ? pieceAt(ai.p1) : null;
                if (p == null)
                {   // board-wide
                    return setProperty(kv.key, kv.value, apply);
                }
                else
                {   // piece-specific
                    long old = p.hash();
                    Object save = p.getProperty(kv.key);
                    p.setProperty(kv.key, kv.value);
                    // Replaces the piece's old contribution with its new one in the board hash.
                    long newHash = hash ^ old ^ p.hash();
                    // In hash-only mode the property is set just long enough to read the new piece
                    // hash, then restored.
                    if (!apply)
                    {
                        p.setProperty(kv.key, save);
                    }
                    else
                    {
                        hash = newHash;
                    }
                    return newHash;
                }
            case TRANSLATE:
                return translate(ai.p1, ai.p2, apply);
            default:
                throw new UnsupportedOperationException("Don't know what to do with action type " + ai.actionType.getClass().getCanonicalName() + " value " + ai.actionType);
        }
    }

    /**
     * Apply the given action to the board.
     *
     * @param resolver the whole domain
     * @param ai the specific action
     */
    @Override
    public void applyAction(Domain resolver, ActionInstance ai)
    {
        applyAction(ai, true);
    }

    @Override
    public long hash()
    {
        return hash;
    }

    @Override
    public long hash(int cellId)
    {
        int o = owners[cellId];
        // Empty (0) and dead (-1) cells contribute nothing to the hash.
        if (o <= 0)
        {   // empty or not owned
            return 0;
        }

        Piece p = pieceAt(cellId);
        if (p != null)
        {   // use piece hash
            return p.hash();
        }

        // use generic hash based on player id and cell id
        return hashes[o][cellId];
    }

    /**
     * Get the hash of the contents of source cell if moved to target cell.
     * This version returns only the hash of the moved entity, not the hash
     * of the board.
     *
     * @param from the cell to be moved
     * @param to the target cell
     * @return the hash of the entity in from cell if moved to the to cell
     */
    public long hash(int from, int to)
    {
        int o = owners[from];
        if (o <= 0)
        {   // empty or not owned
            return 0;
        }

        Piece p = pieceAt(from);
        if (p != null)
        {   // use piece hash
            return p.hashInCell(to);
        }

        // use generic hash based on player id and cell id
        return o < hashes.length ? hashes[o][to] : -1;
    }

    /**
     * Get the change to the board hash that the given action would cause.
     * Does not actually apply the action to the board.
     *
     * @param resolver the whole domain
     * @param ai the action to hash
     * @return the current board hash XORed with the hash after the action
     */
    @Override
    public long hash(Domain resolver, ActionInstance ai)
    {
        // The private applyAction returns the hash after the action, so this returns the XOR
        // difference, not the new hash.
        return hash ^ applyAction(ai, false);
    }

    @Override
    public int cellValue(int cellId)
    {
        Piece p = pieceAt(cellId);
        if (p != null)
        {
            return p.uid();
        }
        return owners[cellId];
    }

    @Override
    public int cellOwner(int cellId)
    {
        return owners[cellId];
    }

    @Override
    public boolean isEmpty(int cellId)
    {
        if (owners[cellId] == 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public int addFromEmpty(int emptyCellId, int value)
    {
        // Takes an index into the empties list, not a cell id, and returns the cell it removed.
        int cellId = empties.deleteEntry(emptyCellId);
        long old = hash(cellId);
        owners[cellId] = value;
        lastCell = cellId;
        groups.merge(this, cellId);

        // filling an empty cell must recalculate the hash
        int valueIndex = value == -1 ? 0 : value; // replace -1 owner (hole) with 0 owner
        // Clears the old contribution before adding the new one. The old contribution is read
        // before owners is updated.
        hash ^= old;
        hash ^= valueIndex < hashes.length ? hashes[valueIndex][cellId] : -1;

        return cellId;
    }

    /**
     * If it is known that the cell cellId is NOT currently in the empties array, thus
     * that deleteEntry cannot or should NOT be called, then use this method to
     * set the owner and adjust the tracked groups.
     *
     * @param cellId the cell to fill
     * @param value the new owner
     */
    @Override
    public void addIgnoreEmpties(int cellId, int value)
    {
        // Neither the hash, lastCell nor the empties tracker is updated here.
        owners[cellId] = value;
        groups.merge(this, cellId);
    }

    @Override
    public int nthEmptyCell(int n)
    {
        return empties.emptyCellRef()[n];
    }

    @Override
    public int emptyCellIndex(int cellId)
    {
        return empties.reverseRef()[cellId];
    }

    @Override
    public long add(int cellId, int value, boolean apply)
    {
        int valueIndex = value == -1 ? 0 : value; // replace -1 owner (hole) with 0 owner
        // Computed before any change, so hash(cellId) still reflects the previous occupant.
        long newHash = hash ^ hash(cellId) ^ (valueIndex < hashes.length ? hashes[valueIndex][cellId] : -1);

        if (apply)
        {
            int save = owners[cellId];
            owners[cellId] = value;
            // Only an empty cell is removed from empties. Overwriting a hole (-1) neither touches
            // empties nor counts a capture.
            if (save == 0)
            {   // cell is no longer empty
                empties.deleteCell(cellId);
            }
            else if (save > 0)
            {   // an owned cell was overwritten
                markCapture(save);
            }
            lastCell = cellId;
            groups.merge(this, cellId);

            hash = newHash;
        }

        return newHash;
    }

    @Override
    public long add(int cellId, Piece piece, boolean apply)
    {
        // Uses the piece's own cell hash instead of the owner table.
        long newHash = hash ^ hash(cellId) ^ piece.hashInCell(cellId);

        if (apply)
        {
            pieces.add(this, cellId, piece);
            // this next line will update the hashes
            add(cellId, piece.owner(), apply);
            hash = newHash;
        }

        return newHash;
    }

    @Override
    public long translate(int oldCell, int newCell, boolean apply)
    {
        // XORs out both cells' old contents and XORs in the moved entity at its new cell, so a
        // captured target drops out of the hash.
        long newHash = hash ^ hash(oldCell) ^ hash(newCell) ^ hash(oldCell, newCell);

        if (apply)
        {
            int store = owners[newCell];
            // Any positive owner in the target counts as a capture, including the mover's own
            // side.
            if (store > 0)
            {
                markCapture(store);
            }
            owners[newCell] = owners[oldCell];
            groups.merge(this, newCell);
            lastCell = newCell;

            owners[oldCell] = 0;
            groups.delete(this, oldCell);

            // On a capture the target was not in empties, so only the vacated start cell is
            // returned to it. Otherwise the two cells trade places in the empties tracker.
            if (store > 0)
            {
                empties.restoreCell(oldCell);
            }
            else
            {
                empties.addRemove(oldCell, newCell);
            }

            pieces.translate(this, oldCell, newCell);
            hash = newHash;
        }

        return newHash;
    }

    @Override
    public long remove(int cellId, boolean apply)
    {
        // Removing leaves the cell empty, which contributes 0 to the hash.
        long newHash = hash ^ hash(cellId);

        if (apply)
        {
            int store = owners[cellId];
            owners[cellId] = 0;

            // Clearing a hole (-1) also restores it to empties and passes -1 to markCapture.
            if (store != 0)
            {   // cell was nonempty and is now empty
                empties.restoreCell(cellId);
                markCapture(store);
            }
            lastCell = cellId;
            pieces.remove(this, cellId);
            groups.delete(this, cellId);

            hash = newHash;
        }

        return newHash;
    }

    private void markCapture(int who)
    {
        // Owners outside the captured array, including negative ones, are not counted.
        if (who >= 0 && who < captured.length)
        {
            captured[who]++;
        }
    }

    @Override
    public long swap(int cell1, int cell2, boolean apply)
    {
        // Each cell's old contents are removed and each entity is rehashed in the other cell.
        // Empty or dead cells give 0 from both hash calls.
        long newHash = hash ^ hash(cell1) ^ hash(cell2) ^ hash(cell1, cell2) ^ hash(cell2, cell1);

        if (apply)
        {
            int temp = owners[cell1];
            owners[cell1] = owners[cell2];
            owners[cell2] = temp;
            if (temp == 0 && owners[cell1] != 0)
            {
                empties.addRemove(cell2, cell1);
            }
            else if (temp != 0 && owners[cell1] == 0)
            {
                empties.addRemove(cell1, cell2);
            }
            pieces.swap(this, cell1, cell2);
            // The groups tracker is not updated here.
            lastCell = cell1;
            hash = newHash;
        }

        return newHash;
    }

    @Override
    public long changeOwner(int cell, int owner, boolean apply)
    {
        long newHash = hash ^ hash(cell);
        Piece p = pieceAt(cell);
        // Piece-free cells are hashed from the owner table, while cells with pieces use the
        // piece's own owner-aware hash.
        newHash ^= p == null ? (owner < hashes.length ? hashes[owner][cell] : -1) : p.hashWithOwner(owner);

        if (apply)
        {
            // The hash field itself is updated on apply.
            pieces.changeOwner(cell, owner);
            owners[cell] = owner;
            hash = newHash;
        }

        return newHash;
    }

    @Override
    public long swapSides(int owner1, int owner2, boolean apply)
    {
        long newHash = hash;

        // Dead and empty cells pass through unchanged; only cells owned by owner1 or owner2 are
        // swapped. The hash field is assigned on apply.
        for (int cellId = 0; cellId < owners.length; ++cellId)
        {
            int cellValue = owners[cellId];
            Piece p = pieces.pieceAt(cellId);

            if (cellValue == owner1 || cellValue == owner2)
            {
                newHash ^= hash(cellId);
            }
            if (cellValue == owner1)
            {
                if (apply)
                {
                    if (p != null)
                    {
                        p.setOwner(owner2);
                    }
                    owners[cellId] = owner2;
                }
                newHash ^= p == null ? (owner2 < hashes.length ? hashes[owner2][cellId] : -1) : p.hashWithOwner(owner2);
            }
            else if (cellValue == owner2)
            {
                if (apply)
                {
                    if (p != null)
                    {
                        p.setOwner(owner1);
                    }
                    owners[cellId] = owner1;
                }
                newHash ^= p == null ? (owner1 < hashes.length ? hashes[owner1][cellId] : -1) : p.hashWithOwner(owner1);
            }
        }

        if (apply)
        {
            hash = newHash;
        }

        return newHash;
    }

    @Override
    public Piece pieceAt(int cell)
    {
        return pieces.pieceAt(cell);
    }

    @Override
    public int lastCell()
    {
        return lastCell;
    }

    @Override
    public int[] cells()
    {
        // Returns the live array, so callers that write to it bypass empties, groups and the hash.
        return owners;
    }

    @Override
    public Topology topology()
    {
        return topology;
    }

    @Override
    public Object getProperty(String key)
    {
        return map.get(key);
    }

    @Override
    public long setProperty(String key, Object value, boolean apply)
    {
        if (apply)
        {
            map.put(key, value);
        }
        return hash;
    }

    @Override
    public List<ActionGenerator> generators(int player)
    {
        return pieces.generators(player);
    }

    @Override
    public Groups groups()
    {
        return groups;
    }

    @Override
    public int nextCell(int cellId, int direction)
    {
        return topology.adjacencies()[cellId][direction];
    }

    @Override
    public Empties empties()
    {
        return empties;
    }

    @Override
    public int[] captured()
    {
        return captured;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = new ArrayList<>();

        skins.add(skin);
        skins.addAll(pieces.skins());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = new ArrayList<>();

        for (String s : skin.displayKeys(null))
        {
            results.add(new DrawableItem(-1, s));
        }
        results.addAll(pieces.drawables(resolver));

        return results;
    }
}
