package game.ae.benediction;

import world.topology.HexHex;

public class BenedictionTopology extends HexHex {
    /**
     * Override; uses the standard hex-hex adjacencies
     */
    @Override
    public void setAdjacencies() {
        super.setAdjacencies();
    }

    // A simple utility to add bidirectional mappings between cells
    protected void relink(int lcol, int lrow, int rcol, int rrow, int dirn) {
        // Cells are numbered row * width + column.
        int l = lrow * dimensions[0] + lcol;
        int r = rrow * dimensions[0] + rcol;

        adjacencies[l][dirn] = r;
        // Direction d + 3 mod 6 is the opposite direction, so the link is set both ways.
        adjacencies[r][(dirn + 3) % 6] = l;
    }
}
