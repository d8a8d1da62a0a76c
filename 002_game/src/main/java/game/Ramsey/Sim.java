/*
 * Plays a line-colouring game on the complete graph over the topology's points: each move colours
 * one uncoloured pair of points with the mover's colour, and completing a triangle of one's own
 * colour makes the other colour the winner. The board is a square array indexed by calcCellId(x,
 * y), and it stores each line twice, once per orientation, so lookups never depend on point order.
 * generateActions lists only pairs with x < y, applyAction records the line, checks for a triangle
 * and then advances the player, and drawables places each coloured line on its own display cell
 * after the point cells.
 */
package game.Ramsey;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

public class Sim extends BaseGame {
    private static final int MAX_COLOURS = 4;

    /**
     * Colour for each ordered point pair, 0 when uncoloured; its length is cellCount squared.
     */
    public int[] board;
    /**
     * Display cell id for each pair with x < y; entries with x >= y stay 0.
     */
    public int[][] displayCells;

    public int display1, display2;

    public Sim() {
    }

    public Sim(Sim that) {
        super(that);

        // The board is cloned so moves on the copy leave this state alone, while displayCells is
        // shared because nothing shown writes to it after init.
        board = that.board.clone();
        display1 = that.display1;
        display2 = that.display2;
        displayCells = that.displayCells;
    }

    @Override public Sim deepCopy() {
        return new Sim(this);
    }

    @Override public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        board = new int[topology.cellCount() * topology.cellCount()];
        displayCells = new int[topology.cellCount()][topology.cellCount()];

        // line display cells are numbered after the point cells
        int displayCell = topology.cellCount();
        // With 6 points the 15 pairs get display cells 6 to 20, with (0,1) as 6 and (4,5) as 20.
        for(int x = 0; x <= topology.cellCount() - 1; x++) {
            for (int y = x + 1; y < topology.cellCount(); y++) {
                displayCells[x][y] = displayCell++;
            }
        }
    }

    @Override public List<ActionInstance> generateActions() {
        // The list is built once per position and reused while it is non-empty.
        if (actions.size() > 0) return actions;
        int n = topology.dimensions()[0];
        for(int x = 0; x <= n - 1; x++) {
            for (int y = x + 1; y < n; y++) {
                int cell = topology.calcCellId(x, y);
                if (board[cell] == 0) {
                    // The key mixes the colour-and-cell hash with the hashes of the mover and of
                    // the next player.
                    long relhash = hashes[mover][cell] ^ phashes[mover] ^ phashes[peekNextPlayer()];
                    actions.add(new LineAction(relhash, x, y, mover));
                }
            }
        }

        // Once every pair is coloured, the mover's only choice is a pass.
        if(actions.isEmpty()) {
            actions.add(new ForcedPass());
        }
        return actions;
    }

    @Override public void applyAction(ActionInstance ai) {
        // A pass sets winner to -1 and does not advance the player.
        if(ai.isPass()) {
            winner = -1;
        } else {
            int colour = ((LineAction)ai).colour;
            int from = ai.fromCell(this);
            int to = ai.toCell(this);
            // Both orientations are written so that checkWinner can read calcCellId(x, from)
            // whatever the order of from and to.
            board[topology.calcCellId(from, to)] = colour;
            board[topology.calcCellId(to, from)] = colour;
            checkWinner(colour, from, to);
            advancePlayer();
        }
    }

    // completing a triangle of one's own colour loses, so the other colour wins
    private void checkWinner(int colour, int from, int to) {
        // Each third point x is tested: the new line plus two lines from x in the same colour
        // close a triangle.
        int n = topology.dimensions()[0];
        for(int x = 0; x <= n - 1; x++) {
            if( x != from && x != to) {
                int cell1 = topology.calcCellId(x, from);
                int cell2 = topology.calcCellId(x, to);
                if(board[cell1] == colour && board[cell2] == colour) {
                    // XOR with 3 swaps colours 1 and 2, so a triangle in colour 1 makes 2 the
                    // winner and a triangle in colour 2 makes 1 the winner.
                    winner = colour ^ (MAX_COLOURS - 1);
                    return;
                }
            }
        }
    }

    @Override public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new RamseySkin());
        return skins;
    }

    @Override public Controller getController(int width, int height) {
        return new RamseyController(this, width, height);
    }

    @Override public List<DrawableItem> drawables(Object resolver) {
        List<DrawableItem> result = super.drawables(resolver);

        Drawer d = (Drawer)resolver;
        for(int x = 0; x <= topology.cellCount() - 1; x++) {
            for (int y = x + 1; y < topology.cellCount(); y++) {
                int boardCell = topology.calcCellId(x, y);
                if (board[boardCell] != 0) {
                    String key = RamseySkin.key(board[boardCell], winner > 0, x, y);
                    // The drawer caches line images by key, so each image is rendered only once.
                    if (!d.containsKey(key)) {
                        d.add(key, RamseySkin.addLine(topology, d.cellSize(), board[boardCell], x, y, winner != 0));
                    }
                    result.add(new DrawableItem(displayCells[x][y], key));
                }
            }
        }
        return result;
    }

    @Override public int[] getOwnedPieceCounts() {
        // Indexed by colour, so slot 0 stays 0 and each coloured line is counted once.
        int[] count = new int[numPlayers + 1];
        for(int x = 0; x <= topology.cellCount() - 1; x++) {
            for (int y = x + 1; y < topology.cellCount(); y++) {
                int boardCell = topology.calcCellId(x, y);
                if (board[boardCell] != 0) {
                    count[board[boardCell]]++;
                }
            }
        }
        return count;
    }

    private static final String[] NAMES = {"Undefined", "Blue", "Red", "Green", "Yellow"};
    @Override public String getPlayerName(int player) {
        // Index 0 is "Undefined", and colours 1 to 4 map to the other names.
        return NAMES[player];
    }

    @Override public void initHashes() {
        // The first two sizes fit the hashes[mover][cell] indexing in generateActions: colours 0
        // to MAX_COLOURS and the full board length.
        initHashes(MAX_COLOURS + 1, topology.cellCount() * topology.cellCount(), MAX_COLOURS + 1);
    }


    @Override public void nullMove() {
        defaultNullMove();
    }
}
