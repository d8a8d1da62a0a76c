/*
 * Tracks which piece stands in each board cell. The cells array holds a piece uid per cell, with 0
 * for no piece, and activePieces maps each uid back to its piece. The board calls add, remove,
 * translate, swap and changeOwner to mirror its own cell changes, and pieceAt reads the result.
 * Once disabled, those calls and push do nothing and pieceAt returns null, but generators,
 * drawables and skins still scan the list.
 */
package lorderix.world.board;

import aiai.core.graphics.drawable.Drawable;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.world.topology.Topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorderix.Stateful;
import lorderix.action.ActionGenerator;
import lorderix.world.piece.Piece;

public class Pieces implements Stateful, Drawable
{
    public final List<Piece> activePieces = new ArrayList<>();

    protected boolean enabled = true;
    final int[] cells;
    private final List<ActionGenerator> generators = new ArrayList<>();

    public Pieces(Topology topology)
    {
        int cellCount = topology.cellCount();
        cells = new int[cellCount];

        /*
            add a null to activePieces so the first piece is at index 1
            this is consistent with boards and cellValue using index 0
            as empty cell.
         */
        activePieces.add(null);
    }

    public Pieces(Pieces p)
    {
        // Pieces are copied only when enabled. A disabled copy keeps an empty list, which pieceAt
        // never reads while disabled.
        cells = Arrays.copyOf(p.cells, p.cells.length);
        enabled = p.enabled;
        if (enabled)
        {
            activePieces.clear();
            for (Piece inst : p.activePieces)
            {
                activePieces.add(inst instanceof Stateful ? (Piece) ((Stateful)inst).deepCopy() : inst);
            }
        }
    }

    @Override
    public Stateful deepCopy()
    {
        return new Pieces(this);
    }

    public void disable()
    {
        enabled = false;
    }

    public void enable()
    {
        enabled = true;
    }

    public Piece remove(Board board, Piece p)
    {
        if (!enabled) return null;

        // The slot is set to null rather than removed, so every other uid keeps its index.
        activePieces.set(p.uid(), null);
        cells[p.cell()] = 0;
        p.setCell(board, -1);
        return p;
    }

    public Piece remove(Board board, int cell)
    {
        if (!enabled) return null;

        Piece p = pieceAt(cell);
        if (p == null)
        {
            return null;
        }
        return remove(board, p);
    }

    public Piece add(Board board, int cellId, Piece value)
    {
        if (!enabled) return null;

        Piece save = remove(board, cellId);

        // A uid of zero or below marks a piece not yet registered. It gets the next index; for
        // example, with [null, A, B] it becomes uid 3.
        if (value.uid() <= 0)
        {
            int uid = newPieceId();
            value.setUid(uid);
            activePieces.add(value);
        }
        else
        {
            // A piece that already has a uid goes back into its old slot, so that uid must be
            // below activePieces.size() or set throws.
            activePieces.set(value.uid(), value);
        }
        cells[cellId] = value.uid();
        value.setCell(board, cellId);
        return save;
    }

    public Piece translate(Board board, int startCell, int endCell)
    {
        if (!enabled) return null;

        // Any piece already at endCell is taken off and returned to the caller as the displaced
        // piece.
        Piece pe = remove(board, endCell);
        Piece ps = pieceAt(startCell);
        if (ps != null)
        {
            ps.setCell(board, endCell);
        }
        // The uid is copied even when startCell has no piece, so endCell becomes empty in that
        // case.
        cells[endCell] = cells[startCell];
        cells[startCell] = 0;
        return pe;
    }

    public Piece push(Board board, int startCell, int direction)
    {
        if (!enabled) return null;

        Piece ps = pieceAt(startCell);
        int cellId = board.nextCell(startCell, direction);
        // Each piece moves one cell along the direction and displaces the next. With pieces on A
        // and B and C empty, A goes to B and B goes to C, and the loop stops because C held no
        // piece.
        while (ps != null && cellId >= 0 && cellId != startCell)
        {
            Piece pe = pieceAt(cellId);
            ps.setCell(board, cellId);
            cells[cellId] = ps.uid();
            ps = pe;
            cellId = board.nextCell(cellId, direction);
        }
        // The last displaced piece is unregistered and returned when the chain runs past the edge.
        if (cellId < 0 && ps != null)
        {   // falls off board
            activePieces.set(ps.uid(), null);
            ps.setCell(board, -1);
        }

        if (startCell != cellId)
        {
            cells[startCell] = 0;
        }

        return ps;
    }

    public void swap(Board board, int[] cellIds)
    {
        if (!enabled) return;

        // Rotates pieces one step along cellIds, with the last one wrapping to the first; every
        // listed cell must hold a piece, since each is dereferenced.
        Piece temp = pieceAt(cellIds[cellIds.length - 1]);
        for (int i = cellIds.length - 1; i > 0; --i)
        {
            Piece p = pieceAt(cellIds[i - 1]);
            p.setCell(board, cellIds[i]);
            cells[p.cell()] = p.uid();
        }
        temp.setCell(board, cellIds[0]);
        cells[temp.cell()] = temp.uid();
    }

    public void swap(Board board, int cell1, int cell2)
    {
        if (!enabled) return;

        Piece p1 = pieceAt(cell1);
        Piece p2 = pieceAt(cell2);
        if (p1 != null)
        {
            p1.setCell(board, cell2);
            // A cell whose partner is empty is cleared.
            cells[cell2] = p1.uid();
        }
        else
        {
            cells[cell2] = 0;
        }
        if (p2 != null)
        {
            p2.setCell(board, cell1);
            cells[cell1] = p2.uid();
        }
        else
        {
            cells[cell1] = 0;
        }
    }

    public Piece changeOwner(int cell, int owner)
    {
        if (!enabled) return null;

        Piece p = pieceAt(cell);
        if (p != null)
        {
            p.setOwner(owner);
        }

        return p;
    }

    public Piece pieceAt(int cell)
    {
        if (!enabled) return null;

        int cellValue = cells[cell];
        if (cellValue <= 0)
        {
            return null;
        }
        return activePieces.get(cellValue);
    }

    /**
     * The size is the next free index, because slot 0 is the null sentinel and slots are never
     * removed.
     */
    public int newPieceId()
    {
        return activePieces.size();
    }

    public List<ActionGenerator> generators(int player)
    {
        // The same list is cleared and reused on every call, so a caller must not keep it across
        // calls. A player of -1 selects all pieces, and unowned pieces (owner -1) are returned for
        // any player.
        generators.clear();

        for (Piece p : activePieces)
        {
            if (p != null && (player == -1 || p.owner() == -1 || p.owner() == player) && p instanceof ActionGenerator)
            {
                generators.add((ActionGenerator)p);
            }
        }
        return generators;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem> results = new ArrayList<>();

        for (Piece p : activePieces)
        {
            if (p != null)
            {
                results.addAll(p.drawables(resolver));
            }
        }

        return results;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = new ArrayList<>();

        for (Piece p : activePieces)
        {
            if (p != null)
            {
                skins.addAll(p.skins());
            }
        }

        return skins;
    }
}
