package game.chess;

import aiai.core.world.topology.Topology;

import game.chess.piece.PieceState;

public final class ChessUtils {
    /**
     * Resolve an identifier to a player ID
     *
     * @param who  the entry to resolve
     * @return the player ID
     */
    public static final int resolvePlayer(final String who) {
        // Unknown names, like "all", give -1; the match ignores case.
        switch (who.toLowerCase()) {
            case "1":
            case "white":
            case "red":
                return 1;

            case "2":
            case "black":
                return 2;
            case "neutral":
                return 0;
            case "all":
                return -1;
            default:
                return -1;
        }
    }

    /**
     * @param result the string description
     * @return the value from the utility array
     */
    public static final int descriptionToMcValue(final String result) {
        // Unlike resolvePlayer, this match is case-sensitive and rejects unknown values.
        switch (result) {
            case "loss":
                return -1;

            case "win":
                return 1;

            case "draw":
                return 0;
        }
        throw new IllegalArgumentException(
                result + " not recognised. Expecting { win, loss, draw }");
    }

    /**
     * Pretty print the board with file letters above and below, and rank
     * numbers (counted from 0) on either side.
     *
     * @param engine the engine
     * @param board the board to look at.
     * @return the string
     */
    public static final String prettyPrintBoard(final ChessEngine engine,
                                                final PieceState[] board) {
        final StringBuilder sb = new StringBuilder();
        final Topology t = engine.topology();
        final int ROWS = t.dimensions()[1];
        final int COLS = t.dimensions()[0];

        sb.append("    ");
        for (int c = 0; c < COLS; c++) {
            sb.append(" ").append((char)('a' + c)).append(" ");
        }
        sb.append("\n");

        sb.append("   +");
        for (int c = 0; c < COLS; c++) {
            sb.append("---");
        }
        sb.append("+\n");

        // Ranks are printed from the top down so that row 0 ends up at the bottom.
        for (int r = ROWS - 1; r >= 0; r--) {
            sb.append(String.format("%2d", r)).append(" |");
            for (int c = 0; c < COLS; c++) {
                final int cell = t.calcCellId(c, r);
                if (board[cell] == null) {
                    // Each cell takes four characters, but the file header gives each column only
                    // three, so wider boards drift out of line.
                    sb.append("    ");
                } else {
                    String notation = board[cell].pieceType.notation();
                    // Player 2's pieces are shown in lower case.
                    if (board[cell].owner == 2) {
                        notation = notation.toLowerCase();
                    }

                    sb.append(notation).append(" ");
                }
            }
            sb.append("|").append(String.format("%2d", r)).append("\n");
        }

        sb.append("   +");
        for (int c = 0; c < COLS; c++) {
            sb.append("---");
        }
        sb.append("+\n");
        sb.append("    ");
        for (int c = 0; c < COLS; c++) {
            sb.append(" ").append((char)('a' + c)).append(" ");
        }
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Pretty print a stats array to a CSV.
     *
     * @param engine  the engine
     * @param move    the moves array
     * @param attack  the attacks array
     * @param threat  the threat array
     * @return the string
     */
    public static final String prettyPrintPiece(final ChessEngine engine,
                                                final int[] move,
                                                final int[] attack,
                                                final int[] threat) {
        final StringBuilder sb = new StringBuilder();
        final Topology t = engine.topology();

        sb.append("PID,Piece,Owner,Moves,Attacks,Threats\n");
        for (int who = 1;
                 who <= engine.data.numPlayers;
                 ++who) {
            // move and attack must be indexed by pid; threat may be null and then prints empty.
            for (final PieceState ps : engine.pieceStates[who]) {
                sb.append(ps.pid).append(",")
                  .append(ps.pieceType.name())
                  .append("@")
                  .append(t.cellToDescription(ps.cell)).append(",")
                  .append(engine.getPlayerName(ps.owner)).append(",")
                  .append(move[ps.pid]).append(",")
                  .append(attack[ps.pid]).append(",")
                  .append(threat == null ? "" : threat[ps.pid])
                  .append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Smear the intensity values out to adjacent cells.
     *
     * @param t       the topology
     * @param values  the array of values
     */
    public static final void smear(final Topology t, final double[] values) {
        // Ten passes spread each value up to ten steps, halving at every step (e.g. 8 gives 4 next
        // door, then 2). Cells are updated in place, so a value can spread more than one cell in a
        // single pass.
        for (int pass = 0; pass < 10; pass++) {
            for (final int cell : t.liveCells()) {
                double best = values[cell];

                for (final int ncell : t.neighbours()[cell]) {
                    // A cell never drops: it keeps the larger of its own value and half of each
                    // neighbour's.
                    best = Math.max(best, values[ncell] / 2.0d);
                }

                values[cell] = best;
            }
        }
    }
}
