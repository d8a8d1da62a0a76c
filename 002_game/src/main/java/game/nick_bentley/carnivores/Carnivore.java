package game.nick_bentley.carnivores;

import aiai.core.world.topology.Topology;

import java.util.Arrays;

/**
 * A piece made of up to four cells; type.size says how many entries of cells are in use.
 */
public class Carnivore {
    public CarnivoreType type;
    public final int owner;
    public final int id;
    public final int[] cells;

    public Carnivore(int who, int cell, int id) {
        this.owner = who;
        this.type = CarnivoreType.ONE;
        //  carnivores keep track of their unique identifying number
        this.id = id;
        //  cells is the array of cells occupied by this Carnivore
        this.cells = new int [4];
        // Only the first cell is set here; the other three stay 0 until the carnivore grows, so
        // read no further than type.size.
        this.cells[0] = cell;
    }

    public Carnivore(Carnivore original) {
        owner = original.owner;
        type = original.type;
        id = original.id;
        //  don't need to worry about shared references to arrays
        cells = Arrays.copyOf(original.cells, original.cells.length);
    }

    public Carnivore deepCopy() {
        return new Carnivore(this);
    }

    public String debug(Topology t) {
        StringBuilder sb = new StringBuilder();
        sb.append("Type: ").append(type.name()).
            append(", owner=").
            append(owner == 1 ? "WHITE" : (owner == 2 ? "BLACK" : owner)).
            append(", id=").append(id).
            append(", cells={");
        for (int i=0;  i < type.size;  i++) {
            if (i > 0)
                sb.append(",");
            sb.append(t.cellToDescription(cells[i]));
        }
        sb.append("}");
        return sb.toString();
    }
}
