/*
 * Immutable record of one Benediction piece: its owner, cell, height and a bitfield of F_ flags.
 * hash packs these into a row index for game.hashes, and score combines height, flags and the
 * positional table of the game.
 */
package game.ae.benediction;

public class Piece {
    static final int F_KING = 1;
    static final int F_CURSED = 2;
    static final int F_BLESSED = 4;
    static final int F_START = 8;

    static final int F_VANILLA = 0;

    final int owner;
    final int cell; // Current position
    final int height;
    final int states; // Bitfield of F_ flags

    public Piece(int owner, int cell, int height, int states) {
        this.states = states;
        this.height = height;
        this.cell = cell;
        this.owner = owner;
    }

    public long hash(BenedictionGame game) {
        // Height is shifted up by 5 bits, the states by 2 bits, and the owner takes the low bits.
        // Height 2, king plus blessed (5), owner 1 gives 64 | 20 | 1 = 85.
        int key = (height << 5) | (states << 2) | owner;
        return game.hashes[key][cell];
    }

    public boolean isBlessed() {
        if ((states & F_BLESSED) != 0) return true;

        return false;
    }

    public boolean isCursed() {
        if ((states & F_CURSED) != 0) return true;

        return false;
    }

    public boolean isKing() {
        if ((states & F_KING) != 0) return true;

        return false;
    }

    String toString(BenedictionGame game) {
        // Example: "R2@e5:K+" for a blessed king of height 2 whose owner's name starts with R.
        return game.getPlayerName(owner).substring(0, 1) + height + "@" + game.topology().cellToDescription(cell) + ":" + (isKing() ? "K" : "") + (isBlessed() ? "+" : "") + (isCursed() ? "x" : "");
    }

    public int score(BenedictionGame game)
    // Cursed stacks are worth half
    {
        double multiplier = isCursed() ? 0.5 : 1;
        // A blessing adds 0.9 to the height before squaring, so a blessed height 2 counts as 2.9
        // and scores 8.41 times heightWt.
        double vHeight = height + (isBlessed() ? 0.9 : 0);

        // Kings do not get the positional-table bonus, which is added after the curse halving.
        return (int) ((game.basePieceWt + vHeight * vHeight * game.heightWt) * multiplier) +
                (isKing() ? 0 : game.pst[owner][cell]);
    }
}
