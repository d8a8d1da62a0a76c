/*
 * Runs a placement game on a bitmask board in which either player may place either colour. Before
 * ply 4 a piece must go on an empty cell with no occupied neighbour, and afterwards next to an
 * occupied one. Each placement flips the colour of every neighbouring piece. Then any mask in
 * `LINES` fully covered by one colour scores a point for the mover and is cleared, and clearing
 * one in colour 2 passes the staff to the mover. `offcount` tracks the remaining supply, and the
 * game ends when it reaches 0 or when a forced pass occurs, with ties settled by the staff.
 */
package game.schutz;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

public final class WizardsGarden extends BaseGame {

    /**
     * A line counts as complete when all of its bits are set in one colour's mask.
     */
    final int[] LINES = new int[]{0xF000, 0x0F00, 0x00F0, 0x000F, 0x8888, 0x4444, 0x2222, 0x1111, 0x8421, 0x1248};
    
    /**
     * Entries 1 and 2 are per-colour masks in which bit `cell` is set for an occupied cell, so
     * cell ids serve as int bit positions; entry 0 is unused.
     */
    int[] board;
    /**
     * Always `20 - score[1] - score[2] - pieces on board`, which lies in 0..20 and indexes
     * `offHashes`.
     */
    int offcount;
    int[] score;
    int  staffOwner;
    long[] offHashes;
    
    public WizardsGarden() {
    }

    @Override
    public final WizardsGarden deepCopy() {
        return new WizardsGarden(this);
    }

    public WizardsGarden(WizardsGarden that) {
        super(that);

        this.board = that.board.clone();
        this.score = that.score.clone();
        this.offcount = that.offcount;
        this.staffOwner = that.staffOwner;
        // The hash table is shared rather than cloned; only `initHashes` assigns it.
        this.offHashes = that.offHashes;
    }

    @Override
    public final void init(Object info, Object json) throws FactoryException {
        super.init(info, json);
        
        board = new int[numPlayers + 1];
        offcount = 20;
        score = new int[numPlayers + 1];
        staffOwner = 0;
    }

    @Override
    public final List<ActionInstance> generateActions() {
        if (! actions.isEmpty())
            return actions;

        // `histCount` below 4 selects the opening rule, where only isolated empty cells are legal;
        // later only cells touching a piece are legal.
        if (histCount < 4) {
            for (int colour = 1; colour <= 2; colour++) {
                for (int cell : topology.liveCells()) {
                    if (isEmpty(cell) && noAdjacentFlowers(cell)) {
                        actions.add(new WAdd(colour, cell));
                    }
                }
            }
        } else {
            for (int colour = 1; colour <= 2; colour++) {
                for (int cell : topology.liveCells()) {
                    if (isEmpty(cell) && !noAdjacentFlowers(cell)) {
                        actions.add(new WAdd(colour, cell));
                    }
                }
            }
        }
        // With no legal placement a `ForcedPass` is offered, and applying it ends the game.
        if (actions.isEmpty())
            actions.add(new ForcedPass());

        return actions;
    }
    
    private boolean noAdjacentFlowers(int cell) {
        for (int ncell : topology.neighbours()[cell])
            if (! isEmpty(ncell))
                return false;
        return true;
    }
    
    private boolean isEmpty(int cell) {
        int flag = 1 << cell;
        if (((board[1] | board[2]) & flag) != 0)
            return false;
        return true;
    }
    
    @Override
    public final void applyAction(ActionInstance ai) {
        // A pass settles the winner and returns without advancing the player.
        if (ai.isPass()) {
            determineWinner();
            return;
        }

        // The old supply count is hashed out here and the new one hashed in after the recount.
        hash ^= offHashes[offcount];
        
        int colour = ((WAdd) ai).colour;
        int to = ai.toCell(this);
        board[colour] |= 1 << to;
        hash ^= hashes[colour][to];
        
        // convert
        for (int ncell : topology.neighbours()[to]) {
            int b1 = (board[1] >> ncell) & 1;
            int b2 = (board[2] >> ncell) & 1;
            // `col` is 1 or 2 for an occupied neighbour; `col ^ 3` swaps between them, so the two
            // XORs move the hash key to the other colour.
            int col = b1 | (b2 << 1);
            if (col == 0)
                continue;

            hash ^= hashes[col][ncell];
            hash ^= hashes[col ^ 3][ncell];

            // Toggling the cell's bit in both masks flips the piece; for example, colour 1 at cell
            // 5 loses bit 5 in `board[1]` and gains it in `board[2]`.
            board[1] ^= 1 << ncell;
            board[2] ^= 1 << ncell;
        }
        
        boolean blackLineFound = false;
        
        // score points
        for (int col = 1; col <= 2; col++) {
            // Completeness is checked for every line before any removal, so two overlapping lines
            // completed together both score even though clearing the first empties shared cells.
            boolean[] isLine = new boolean[LINES.length];
            for (int idx = 0; idx < LINES.length; idx++) {
                isLine[idx] = LINES[idx] == (LINES[idx] & board[col]);
            }

            for (int idx = 0; idx < LINES.length; idx++) {
                if (isLine[idx]) {
                    // Points go to the mover whichever colour formed the line.
                    score[mover]++;
                    // Only bits still set are hashed out, because cells shared with a line cleared
                    // earlier in this loop have already been removed from the hash.
                    for (int m = LINES[idx] & board[col]; m != 0; m &= m - 1)
                        hash ^= hashes[col][Integer.numberOfTrailingZeros(m)];
                    board[col] &= ~LINES[idx];
                    if (col == 2)
                        blackLineFound = true;
                }
            }
        }
        
        // gets staff
        if (blackLineFound) {
            // `chashes` is indexed by holder 0..2; the old holder is XORed out and the new one in.
            hash ^= chashes[staffOwner];
            staffOwner = mover;
            hash ^= chashes[staffOwner];
        }
        
        offcount = 20 - score[1] - score[2] - Integer.bitCount(board[1] | board[2]);
        hash ^= offHashes[offcount];
        
        if (offcount == 0)
            determineWinner();

        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    @Override
    public String getPlayerName(int playerId) {
        return "Player " + playerId;
    }

    private void determineWinner() {
        if (score[1] > score[2])
            winner = 1;
        else if (score[1] < score[2])
            winner = 2;
        else
            winner = staffOwner;
        
        // A tie with no staff holder becomes -1.
        if (winner == 0)
            winner = -1;
        
        hash ^= phashes[0];
    }

    @Override
    public final List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new FlowerCounter());
        skins.add(new StaffOwnerSkin());
        return skins;
    }
    
    @Override
    public final String stateDescription() {
        return super.stateDescription()
                + "\nPlayer 1: " + score[1] + (staffOwner == 1 ? "*" : "")
                + "\nPlayer 2: " + score[2] + (staffOwner == 2 ? "*" : "");
    }
    
    @Override
    public final List<DrawableItem> drawables(Object info) {
        List<DrawableItem> drawables = super.drawables(info);

        for (int colour = 1; colour <= 2; colour++) {
            for (int cell : topology.liveCells()) {
                if ((board[colour] & (1 << cell)) != 0) {
                    drawables.add(new DrawableItem(cell, FlowerCounter.key(colour)));
                }
            }
        }
        
        for (int colour = 1; colour <= 2; colour++) {
            drawables.add(new DrawableItem(offCell(colour), FlowerCounter.key(colour)));
        }
        
        // Text keys include the value, so each distinct count or score gets one cached image.
        drawText(drawables, (Drawer) info, "count:" + offcount, Integer.toString(offcount), offCell(3), Colours.GOLD.getColour());
                
        drawText(drawables, (Drawer) info, "Player 1", "Player 1", offCell(16), Colours.GOLD.getColour());
        drawText(drawables, (Drawer) info, "p1:" + score[1], Integer.toString(score[1]), offCell(15), Colours.GOLD.getColour());
        if (staffOwner == 1) drawables.add(new DrawableItem(offCell(11), StaffOwnerSkin.key()));
        drawText(drawables, (Drawer) info, "Player 2", "Player 2", offCell(14), Colours.GOLD.getColour());
        drawText(drawables, (Drawer) info, "p2:" + score[2], Integer.toString(score[2]), offCell(13), Colours.GOLD.getColour());
        if (staffOwner == 2) drawables.add(new DrawableItem(offCell(9), StaffOwnerSkin.key()));

        return drawables;
    }

    private static void drawText(List<DrawableItem> result, Drawer drawer, String key, String display, int cell, Color colour) {
        if (!drawer.containsKey(key)) {
            // A single character gets a one-cell-wide image; longer text gets two cells.
            BufferedImage bi = FontUtilities.createTextImage(display, 1.0, colour, drawer.cellSize() * (display.length() == 1 ? 1 : 2), drawer.cellSize());
            drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }
    
    @Override
    public int[] getOwnedPieceCounts() {
        int[] counts = new int[3];
        counts[1] = Integer.bitCount(board[1]);
        counts[2] = Integer.bitCount(board[2]);
        return counts;
    }

    @Override
    public final void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random rng = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(rng, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(rng, playerDim);
        chashes = HashGenerator.hashArray1D(rng, (playerDim + 2));
        // 21 keys cover every `offcount` from 0 to 20.
        offHashes = HashGenerator.hashArray1D(rng, 21);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
    
    public int offCell(int colour) {
        // Off-board ids follow the real cells: colour 1 maps to `cellCount()`, and higher numbers
        // map to later display slots.
        return topology.cellCount() + colour - 1;
    }

}
