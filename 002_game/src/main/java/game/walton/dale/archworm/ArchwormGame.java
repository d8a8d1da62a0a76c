/*
 * Implements a two-player game in which each side adds an egg from its reserve, moves an egg to an
 * empty neighbouring cell, or takes one back. A side wins by filling the four body cells of a
 * curved four-cell worm (or numLines such worms) while keeping its own pieces off every border
 * cell of that worm. init traces every worm over the topology once and indexes them per cell in
 * tracks. Those tables, the hash keys and the direction maps are shared by reference with deep
 * copies, while board, reserves, influence and piece lists are copied per position. applyAction
 * keeps these in step and checks for a win before advancePlayer, and calcHeuristics and
 * recommendedMoveOrder read the same worm tables to score positions and to trim and reorder the
 * move list for a minimax search.
 */
package game.walton.dale.archworm;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.BottomFirstGameDrawer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ArchwormGame extends BaseGame implements MinimaxGame {

    /**
     * Zobrist-style keys indexed by player and by how many pieces that player still holds in
     * reserve; applyAction leaves only the key of the player to move in the hash.
     */
    long[][] offHashes;

    /**
     * Owner of each cell: 0 for empty, otherwise the player id 1 or 2.
     */
    int[] board;
    /**
     * Pieces still in reserve, indexed by player id; slot 0 is unused and set to -1. Values must
     * stay below 30 to index offHashes.
     */
    int[] offcount;
    /**
     * How many distinct completed worms a player needs at once to win; 1 selects the cheaper local
     * win checks.
     */
    int numLines;
    int[][][] tracks; // per cell: the worms through it, each as 4 body cells followed by its border cells
    /**
     * Maps compass index 0..11, clockwise from N in twelfths of a turn, to the topology's
     * direction index, so adding or subtracting 1 turns by one step.
     */
    int[] inDirns;
    /**
     * Per player and cell: for each of that player's pieces, every worm listed for the piece's
     * cell adds 1 to each of its four body cells.
     */
    int[][] influence;
    /**
     * Cells holding each player's pieces in no fixed order; removal swaps in the last entry, and
     * rows are replaced rather than grown in place.
     */
    int[][] pieceLocations;
    /**
     * Running per-player total, adjusted on each add, move and remove by the influence value at
     * the affected cells, read before that action's own influence update.
     */
    int[] cumInf;
    /**
     * Topology direction indices for the four cardinal directions, taken from inDirns.
     */
    int N;
    int S;
    int E;
    int W;
    /**
     * Filled for the four cardinal directions only, other entries stay null: that direction plus
     * the two flanking its opposite, e.g. N maps to N, SSE and SSW.
     */
    int[][] VALID_BLOCKS;

    /**
     * Heuristic weights read from JSON in init and added per player in calcHeuristics.
     */
    int influenceWt;
    int oppInfluenceWt;
    /**
     * Reserve-count adjustments stored negated: offPt[k] is added when a player has k pieces left,
     * for k from 0 to 2.
     */
    int[] offPt;
    int strongBridgeWt;
    int trianglePenalty;
    int winInOneWt;
    int winInTwoWt;
    int winInThreeWt;
    int strongThreatWt;
    int weakThreatWt;
    int veryWeakThreatWt;
    int delayedThreatWt;
    /**
     * Subtracted once for each piece that lies on at least one pinned worm.
     */
    int pinalty;
    /**
     * How many leading entries of the move order are examined before low-influence adds start
     * being dropped.
     */
    int varietyCt;
    int weakBridgeWt;
    /**
     * Cell of the latest add or move, or -1 after a removal or before any move;
     * recommendedMoveOrder forces its neighbours.
     */
    int last;
    /**
     * Percentage applied to the side to move's score, e.g. 110 turns 500 into 550.
     */
    int scalePct;

    /**
     * Leaves every field unset; init must run before the game is used.
     */
    public ArchwormGame() {
    }

    @Override
    public ArchwormGame deepCopy() {
        return new ArchwormGame(this);
    }

    /**
     * Copy constructor.
     */
    public ArchwormGame(ArchwormGame that) {
        // Per-position arrays are cloned so moves on the copy leave this game untouched, while
        // worm tracks, hash keys, direction maps and offPt are shared by reference, as nothing
        // here writes them after init. For influence and pieceLocations only rows 1 and 2 are
        // cloned; row 0 is left null.
        super(that);
        this.board = that.board.clone();
        this.offcount = that.offcount.clone();
        this.numLines = that.numLines;
        this.cumInf = that.cumInf.clone();
        this.N = that.N;
        this.S = that.S;
        this.E = that.E;
        this.W = that.W;
        this.VALID_BLOCKS = that.VALID_BLOCKS;
        this.influence = new int[that.influence.length][];
        this.influence[1] = that.influence[1].clone();
        this.influence[2] = that.influence[2].clone();
        this.pieceLocations = new int[that.pieceLocations.length][];
        this.pieceLocations[1] = that.pieceLocations[1].clone();
        this.pieceLocations[2] = that.pieceLocations[2].clone();
        this.offHashes = that.offHashes;
        this.tracks = that.tracks;
        this.inDirns = that.inDirns;
        this.influenceWt = that.influenceWt;
        this.oppInfluenceWt = that.oppInfluenceWt;
        this.offPt = that.offPt;
        this.strongBridgeWt = that.strongBridgeWt;
        this.trianglePenalty = that.trianglePenalty;
        this.winInOneWt = that.winInOneWt;
        this.winInTwoWt = that.winInTwoWt;
        this.winInThreeWt = that.winInThreeWt;
        this.strongThreatWt = that.strongThreatWt;
        this.weakThreatWt = that.weakThreatWt;
        this.veryWeakThreatWt = that.veryWeakThreatWt;
        this.delayedThreatWt = that.delayedThreatWt;
        this.pinalty = that.pinalty;
        this.varietyCt = that.varietyCt;
        this.scalePct = that.scalePct;
        this.last = that.last;
        this.weakBridgeWt = that.weakBridgeWt;
    }

    /**
     * Reads reserve sizes, line count and weights from the JSON, resolves the twelve compass
     * directions from the topology by name and precomputes every worm once. super.init runs first;
     * the steps below read topology, numPlayers and hashes[0].
     */
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);
        board = new int[topology.cellCount()];
        // Defaults give each side 12 pieces in reserve; slot 0 is a placeholder for player id 0.
        offcount = new int[]{-1, JSONUtilities.findInt(json,
                "blackPieces", 12), JSONUtilities.findInt(json,
                "whitePieces", 12)};
        numLines = JSONUtilities.findInt(json, "numLines", 1);
        last = -1;
        Map<String, Integer> dmap = new HashMap<String, Integer>();
        // The topology must name these twelve directions among its first twelve indices, or the
        // lookups below find no entry.
        for (int i = 0; i < 12; i++) {
            dmap.put(topology.directionName(i), i);
        }
        inDirns = new int[12];
        int ct = 0;
        // Listing the names clockwise gives inDirns the turn-by-one property that getWorm relies
        // on.
        for (String d : new String[]{"N", "NNE", "ENE", "E", "ESE", "SSE",
                "S", "SSW", "WSW", "W", "WNW", "NNW"}) {
            inDirns[ct++] = dmap.get(d);
        }
        N = inDirns[0];
        S = inDirns[6];
        E = inDirns[3];
        W = inDirns[9];
        VALID_BLOCKS = new int[12][];
        // Index 5 is SSE and 7 is SSW in the clockwise list, so N maps to itself and the two
        // directions beside S; the other three rows follow the same pattern.
        VALID_BLOCKS[N] = new int[]{N, inDirns[5], inDirns[7]};
        VALID_BLOCKS[S] = new int[]{S, inDirns[11], inDirns[1]};
        VALID_BLOCKS[E] = new int[]{E, inDirns[8], inDirns[10]};
        VALID_BLOCKS[W] = new int[]{W, inDirns[2], inDirns[4]};

        // Keyed by uid, so the same worm found from different starting cells or directions is
        // stored once.
        Map<Long, WormCast> worms = new HashMap<Long, WormCast>();
        // Traces from every cell and compass direction, turning anticlockwise (-1) and clockwise
        // (+1).
        for (int cell = 0; cell < topology.cellCount(); cell++) {
            for (int d = 0; d < inDirns.length; d++) {
                WormCast wl = getWorm(cell, d, -1);
                if (wl != null) {
                    worms.put(wl.uid(hashes[0]), wl);
                }
                WormCast wr = getWorm(cell, d, 1);
                if (wr != null) {
                    worms.put(wr.uid(hashes[0]), wr);
                }
            }
        }
        // One full scan of all worms per cell, done once here so move handling only reads the
        // precomputed lists.
        tracks = new int[board.length][][];
        for (int cell = 0; cell < topology.cellCount(); cell++) {
            List<WormCast> matches = new ArrayList<WormCast>();
            for (WormCast w : worms.values()) {
                if (w.coversCell(cell)) {
                    matches.add(w);
                }
            }
            tracks[cell] = new int[matches.size()][];
            for (int i = 0; i < tracks[cell].length; i++) {
                tracks[cell][i] = matches.get(i).toArray();
            }
        }
        influence = new int[numPlayers + 1][board.length];
        pieceLocations = new int[numPlayers + 1][0];
        cumInf = new int[numPlayers + 1];

        influenceWt = JSONUtilities.findInt(json, "influenceWt", 7);
        oppInfluenceWt = JSONUtilities.findInt(json, "oppInfluenceWt", 0);
        // Negated so the configured values act as penalties.
        offPt = new int[]{-JSONUtilities.findInt(json, "offPt0", 100),
                -JSONUtilities.findInt(json, "offPt1", 0),
                -JSONUtilities.findInt(json, "offPt2", 0)};
        strongBridgeWt = JSONUtilities.findInt(json, "strongBridgeWt", 1);
        // Defaults to half the strong weight by integer division, so a strong weight of 1 gives 0.
        weakBridgeWt = JSONUtilities.findInt(json, "weakBridgeWt",
                strongBridgeWt / 2);
        trianglePenalty = JSONUtilities.findInt(json, "trianglePt", 10);
        strongThreatWt = JSONUtilities.findInt(json, "strongThreatWt", 255);
        weakThreatWt = JSONUtilities.findInt(json, "weakThreatWt", 100);
        veryWeakThreatWt = JSONUtilities.findInt(json, "veryWeakThreatWt", 10);
        delayedThreatWt = JSONUtilities.findInt(json, "delayedThreatWt", 100);
        pinalty = JSONUtilities.findInt(json, "pinalty", 10);
        varietyCt = JSONUtilities.findInt(json, "varietyCt", 3);
        scalePct = JSONUtilities.findInt(json, "scalePct", 110);

        // Win weights are configured as roots and squared: the defaults 255, 100 and 32 give
        // 65025, 10000 and 1024, far above the single-threat weights.
        int k;
        k = JSONUtilities.findInt(json, "winInOneWt", 255);
        winInOneWt = k * k;
        k = JSONUtilities.findInt(json, "winInTwoWt", 100);
        winInTwoWt = k * k;
        k = JSONUtilities.findInt(json, "winInThreeWt", 32);
        winInThreeWt = k * k;

    }

    /**
     * Traces a four-cell worm: one step from cell in compass direction d, then before each of the
     * next two steps the direction turns by delta twelfths of a turn. Returns null as soon as a
     * step leaves the board, where the adjacency is negative. Border cells are the neighbours of
     * the four body cells that are not body cells; visited keeps any cell from being listed twice.
     */
    private WormCast getWorm(int cell, int d, int delta) {
        boolean[] visited = new boolean[board.length];
        int[] worm = new int[4];
        int[] empties = new int[10];
        int ecount = 0;
        int ccount = 0;
        worm[ccount++] = cell;
        visited[cell] = true;
        int pos = topology.adjacencies()[cell][inDirns[d]];
        if (pos < 0)
            return null;
        worm[ccount++] = pos;
        visited[pos] = true;
        // Adding 12 keeps the index non-negative: with d 0 (N) and delta -1 this gives 11 (NNW).
        d = (d + delta + 12) % 12;
        pos = topology.adjacencies()[pos][inDirns[d]];
        if (pos < 0)
            return null;
        worm[ccount++] = pos;
        visited[pos] = true;
        d = (d + delta + 12) % 12;
        pos = topology.adjacencies()[pos][inDirns[d]];
        if (pos < 0)
            return null;
        worm[ccount++] = pos;
        visited[pos] = true;
        for (int c : worm)
            for (int ncell : topology.neighbours()[c]) {
                if (!visited[ncell]) {
                    empties[ecount++] = ncell;
                    visited[ncell] = true;
                }
            }

        // empties is trimmed to the border cells actually found.
        return new WormCast(worm, Arrays.copyOf(empties, ecount));
    }

    /**
     * Builds the mover's legal actions once and caches them in actions until the list is cleared;
     * an empty result is rebuilt on every call.
     */
    @Override
    public List<ActionInstance> generateActions() {
        if (!actions.isEmpty()) {
            return actions;
        }
        for (int cell = 0; cell < board.length; cell++) {
            // An empty cell yields an add only while the mover has reserve pieces; an own cell
            // yields a removal plus a move to each empty neighbour.
            if (offcount[mover] > 0 && board[cell] == 0) {
                actions.add(new AddEgg(cell));
            } else if (board[cell] == mover) {
                actions.add(new RemoveEgg(cell));
                for (int ncell : topology.neighbours()[cell]) {
                    if (board[ncell] == 0) {
                        actions.add(new MoveEgg(cell, ncell));
                    }
                }
            }
        }
        return actions;
    }

    /**
     * XORs out the current mover's off-count key, updates board, hash, reserve, influence and
     * piece list for the action, checks for a win, then XORs in the new mover's off-count key and
     * toggles the side-to-move key. Win checks and updateInfluence read mover, so they must run
     * before advancePlayer.
     */
    @Override
    public void applyAction(ActionInstance ai) {
        hash ^= offHashes[mover][offcount[mover]];
        int to = ai.toCell(this);
        int from = ai.fromCell(this);
        switch (ai.idx()) {
            case AddEgg.IDX: {
                board[to] = mover;
                hash ^= hashes[mover][to];
                offcount[mover]--;
                // pieceLocations does not hold to yet, but any worm this add completes has its
                // other three body cells among the listed pieces, so checkAllWins still finds it.
                checkWinsThroughCell(to);
                // Reads influence at to before this piece's own contribution is added.
                cumInf[mover] += influence[mover][to];
                updateInfluence(to, 1);
                // A fresh array is built rather than the row being grown in place.
                pieceLocations[mover] = Arrays.copyOf(pieceLocations[mover],
                        pieceLocations[mover].length + 1);
                pieceLocations[mover][pieceLocations[mover].length - 1] = to;
                last = to;
            }
            break;
            case MoveEgg.IDX: {
                board[to] = mover;
                hash ^= hashes[mover][to];
                board[from] = 0;
                hash ^= hashes[mover][from];
                // Vacating from can complete a worm that had from on its border, so pieces around
                // from are rechecked as well as to.
                checkCells(from, to);
                cumInf[mover] -= influence[mover][from];
                cumInf[mover] += influence[mover][to];
                updateInfluence(to, 1);
                updateInfluence(from, -1);
                int idx = 0;
                // Assumes from is listed; the search stops at its first occurrence.
                while (pieceLocations[mover][idx] != from) {
                    idx++;
                }
                pieceLocations[mover][idx] = to;
                last = to;
            }
            break;
            case RemoveEgg.IDX: {
                board[from] = 0;
                hash ^= hashes[mover][from];
                offcount[mover]++;
                // Removing a piece can finish a worm it bordered, so the mover's pieces around
                // from are rechecked.
                checkCells(from, -1);
                cumInf[mover] -= influence[mover][from];
                updateInfluence(from, -1);
                int idx = 0;
                while (pieceLocations[mover][idx] != from) {
                    idx++;
                }
                // Swap-remove: the last entry overwrites the removed one and the row shrinks by
                // one, so order is not kept.
                pieceLocations[mover][idx] = pieceLocations[mover][pieceLocations[mover].length - 1];
                pieceLocations[mover] = Arrays.copyOf(pieceLocations[mover],
                        pieceLocations[mover].length - 1);
                last = -1;
            }
            break;
        }
        advancePlayer();
        // Leaves only the new mover's off-count key in the hash.
        hash ^= offHashes[mover][offcount[mover]];
        hash ^= phashes[0];
    }

    /**
     * Adds delta on the mover's influence row to every body cell of every worm listed for cell;
     * e.g. a cell on 6 worms changes 24 entries, and a cell shared by several of them changes once
     * per worm.
     */
    private void updateInfluence(int cell, int delta) {
        for (int[] worm : tracks[cell]) {
            for (int c = 0; c < 4; c++)
                influence[mover][worm[c]] += delta;
        }
    }

    /**
     * With one line needed, a worm completed by vacating from must have from on its border, and
     * border cells are neighbours of body cells, so checking the mover's pieces beside from, plus
     * to, is enough. With more lines needed it falls back to a full scan. to is -1 for a removal.
     */
    private void checkCells(int from, int to) {
        if (numLines == 1) {
            for (int ncell : topology.neighbours()[from]) {
                if (board[ncell] == mover) {
                    checkWinsThroughCell(ncell);
                }
            }
            if (to >= 0)
                checkWinsThroughCell(to);
        } else {
            checkAllWins();
        }
    }

    /**
     * Sets winner to the mover once the required number of completed worms is reached; does
     * nothing if a winner is already set.
     */
    private void checkWinsThroughCell(int cell) {
        if (winner != 0)
            return;
        if (numLines == 1) {
            for (int[] worm : tracks[cell]) {
                if (checkWorm(worm)) {
                    winner = mover;
                    return;
                }
            }
            return;
        }
        int count = 0;
        for (int[] worm : tracks[cell]) {
            if (checkWorm(worm))
                count++;
        }
        // If there are some completed worms here but too few, others elsewhere may make up the
        // rest, so every piece is scanned.
        if (count == 0)
            return;
        if (count >= numLines)
            winner = mover;
        else
            checkAllWins();
    }

    /**
     * Scans every piece of the mover and declares a win as soon as the count reaches numLines; if
     * the scan ends first, winner stays unchanged.
     */
    private void checkAllWins() {
        boolean[] checked = new boolean[board.length];
        int count = 0;
        // checked marks the body cells of every completed worm already counted, so a piece is
        // skipped only if it lay on an earlier completed worm.
        for (int cell : pieceLocations[mover]) {
            if (!checked[cell]) {
                for (int[] worm : tracks[cell]) {
                    if (checkWorm(worm)) {
                        count++;
                        if (count >= numLines) {
                            winner = mover;
                            return;
                        }
                        for (int c = 0; c < 4; c++)
                            checked[worm[c]] = true;
                    }
                }
            }
        }
    }

    /**
     * A worm is complete for the mover when all four body cells are the mover's and no border cell
     * is; opponent pieces on the border do not matter.
     */
    private boolean checkWorm(int[] worm) {
        for (int c = 0; c < 4; c++) {
            if (board[worm[c]] != mover)
                return false;
        }
        for (int c = 4; c < worm.length; c++) {
            if (board[worm[c]] == mover)
                return false;
        }
        return true;
    }

    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new EggSkin());
        return skins;
    }

    @Override
    public String getPlayerName(int playerId) {
        // Player 1 is Black and any other id is reported as White.
        return playerId == 1 ? "Black" : "White";
    }

    @Override
    public String stateDescription() {
        return super.stateDescription();
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        // Draws one egg per occupied cell, then uses the two cell indices just past the board,
        // board.length for Black and board.length + 1 for White, to show each reserve egg with its
        // remaining count.
        Drawer drawer = (Drawer) resolver;
        List<DrawableItem> drawables = super.drawables(resolver);
        for (int cell = 0; cell < board.length; cell++) {
            if (board[cell] != 0) {
                drawables.add(new DrawableItem(cell, EggSkin.key(board[cell])));
            }
        }
        drawables.add(new DrawableItem(board.length, EggSkin.key(1)));
        drawText(drawables, drawer, Integer.toString(offcount[1]),
                board.length, Colours.GOLD.getColour());
        drawables.add(new DrawableItem(board.length + 1, EggSkin.key(2)));
        drawText(drawables, drawer, Integer.toString(offcount[2]),
                board.length + 1, Colours.GOLD.getColour());

        return drawables;
    }

    /**
     * The drawer's cell size is the board's grid unit, a thirtieth of an egg, so the counts are
     * sized to a third of an egg.
     */
    @Override
    protected void drawText(List<DrawableItem> result, Drawer drawer, String text, int cell, Color colour) {
        // Keying images by text and colour means each distinct count is rendered once and then
        // reused from the drawer.
        String key = text + "#" + colour.getRGB();
        if (!drawer.containsKey(key)) {
            // Multiplying before dividing keeps integer precision in the size.
            int size = drawer.cellSize() * ArchwormBoard.SIZE_SCALE_FACTOR / 3;
            BufferedImage bi = FontUtilities.createTextImage(text, 1.0, colour, size, size);
            // Negative half-size offsets centre the image on the cell.
            drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
        }
        result.add(new DrawableItem(cell, key));
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Counts only pieces on the board; reserves are not included.
        return super.countPieces(board);
    }

    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
        return new BottomFirstGameDrawer(this, width, height, flags);
    }

    @Override
    public Controller getController(int width, int height) {
        return new ArchwormController(this, width, height);
    }

    /**
     * All keys come from one generator r in a fixed sequence, so reordering these calls changes
     * every key. offHashes holds reserve counts 0 to 29.
     */
    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim) {
        Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        offHashes = HashGenerator.hashArray2D(r, playerDim, 30);
    }

    /**
     * Scores both players from their own side: influence, a reserve penalty, bridges, a triangle
     * penalty and worm threats counted per piece, then scales the mover's score. A worm listed
     * under several of a player's pieces is scored once per such piece.
     */
    @Override
    public int[] calcHeuristics() {
        // Calculates heuristics
        int[] result = new int[numPlayers + 1];
        for (int who = 1; who <= 2; who++) {
            result[who] += influenceWt * cumInf[who];
            result[who] += oppInfluenceWt * cumInf[who ^ 3];
            // Only reserves of 0, 1 or 2 are adjusted; with defaults an empty reserve costs 100,
            // and 1 or 2 pieces cost nothing.
            if (offcount[who] < offPt.length)
                result[who] += offPt[offcount[who]];
            for (int cell : pieceLocations[who]) {
                final int[] adj = topology.adjacencies()[cell];
                // Own pieces are rewarded only to the N and E, while empty cells earn the weak
                // bonus in all four cardinal directions.
                if (adj[N] >= 0 && board[adj[N]] == who)
                    result[who] += strongBridgeWt;
                if (adj[E] >= 0 && board[adj[E]] == who)
                    result[who] += strongBridgeWt;
                if (adj[N] >= 0 && board[adj[N]] == 0)
                    result[who] += weakBridgeWt;
                if (adj[E] >= 0 && board[adj[E]] == 0)
                    result[who] += weakBridgeWt;
                if (adj[S] >= 0 && board[adj[S]] == 0)
                    result[who] += weakBridgeWt;
                if (adj[W] >= 0 && board[adj[W]] == 0)
                    result[who] += weakBridgeWt;
                final int[] ns = topology.neighbours()[cell];
                // Only pieces with exactly five neighbours are tested; the penalty applies once if
                // own pieces sit on index pairs 0-1, 1-2, 2-3, 3-4 or 0-4 of the neighbour list.
                if (ns.length == 5) {
                    if ((board[ns[1]] == who && (board[ns[0]] == who || board[ns[2]] == who))
                            || (board[ns[3]] == who && (board[ns[2]] == who || board[ns[4]] == who))
                            || (board[ns[0]] == who && board[ns[4]] == who)) {
                        result[who] -= trianglePenalty;
                    }
                }
                int strongThreats = 0;
                int delayedWeakThreats = 0;
                int weakThreats = 0;
                int veryWeakThreats = 0;
                int pins = 0;
                int winInOne = 0;
                int winInTwo = 0;
                // Each worm is classed by own and enemy body cells and by own border cells; e.g. 3
                // own, 0 enemy and no own border is one empty cell from completion.
                for (int[] worm : tracks[cell]) {
                    int friend = 0;
                    int enemy = 0;
                    int fblocks = 0;
                    for (int ci = 0; ci < 4; ci++) {
                        final int wcell = worm[ci];
                        // Friend and enemy are taken relative to who, so each player's entry is
                        // scored from that player's side.
                        if (board[wcell] == (who ^ 3))
                            enemy++;
                        else if (board[wcell] == who)
                            friend++;
                    }
                    for (int ci = 4; ci < worm.length; ci++) {
                        final int wcell = worm[ci];
                        if (board[wcell] == who)
                            fblocks++;
                    }
                    // One own and three enemy body cells with no own border: an opponent worm held
                    // off by a single own piece.
                    if (friend == 1 && enemy == 3 && fblocks == 0)
                        pins++;
                    if (friend == 3 && enemy == 0 && fblocks == 0)
                        strongThreats++;
                    if (friend == 3 && enemy == 0 && fblocks == 1)
                        delayedWeakThreats++;
                    if (friend == 2 && enemy == 0 && fblocks == 0)
                        weakThreats++;
                    if (friend == 1 && enemy == 0 && fblocks == 0)
                        veryWeakThreats++;
                    // All four body cells own with one own border piece: moving that piece away
                    // wins; with two border pieces it takes two moves.
                    if (friend == 4 && enemy == 0 && fblocks == 1) {
                        winInOne++;
                    }
                    if (friend == 4 && enemy == 0 && fblocks == 2) {
                        winInTwo++;
                    }
                }
                // Only the strongest win tier counts for each piece.
                if (winInOne > 0) {
                    result[who] += winInOneWt;
                } else if (winInTwo > 0) {
                    result[who] += winInTwoWt;
                }
                // Counts past a threshold collapse to a larger fixed bonus: with defaults one
                // strong threat gives 255, while two or more give 65025.
                if (strongThreats > 1)
                    result[who] += winInOneWt;
                else
                    result[who] += strongThreats * strongThreatWt;
                if (delayedWeakThreats > 1)
                    result[who] += winInTwoWt;
                else
                    result[who] += delayedWeakThreats * delayedThreatWt;
                // Weak threats earn winInTwoWt only beyond two; three give 10000 with defaults
                // rather than 300.
                if (weakThreats > 2)
                    result[who] += winInTwoWt;
                else
                    result[who] += weakThreats * weakThreatWt;
                if (veryWeakThreats > 3)
                    result[who] += winInThreeWt;
                else
                    result[who] += veryWeakThreats * veryWeakThreatWt;
                if (pins > 0)
                    result[who] -= pinalty;
            }
        }
        // Only the side to move is scaled, and integer division truncates, e.g. 7 at 110 percent
        // stays 7.
        result[mover] *= scalePct;
        result[mover] /= 100;
        return result;
    }

    /**
     * Passes the turn: the side-to-move key is toggled and the cached actions are cleared so
     * generateActions rebuilds them for the new mover. Board and reserves are untouched.
     */
    @Override
    public void nullMove() {
        advancePlayer();
        hash ^= phashes[0];
        histCount++;
        actions.clear();
        actionHashes = null;
    }

    @Override
    public boolean isStable() {
        return true;
    }

    @Override
    public boolean isHeuristic() {
        return true;
    }

    /**
     * Starts from the base order of indices into actions. It returns a single winning action if it
     * finds one; otherwise it moves actions on forced cells to the front, drops some, and may cut
     * the list to the front part. On the first move (histCount 0) the base order is returned
     * unchanged.
     */
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth,
                                      int currentDepth, int numVisits) {
        int[] order = super.recommendedMoveOrder(searchPlayer, maxDepth,
                currentDepth, numVisits);
        if (histCount == 0) {
            return order;
        }
        boolean[] forces = new boolean[board.length];
        boolean[] pins = new boolean[board.length];
        int forceCt = 0;
        // First pass over the mover's pieces. Per worm, good counts own body cells, blocks counts
        // enemy body cells and bad counts own border cells; to is the last empty body cell and
        // from the last own border cell seen.
        for (int pcell : pieceLocations[mover]) {
            for (int[] worm : tracks[pcell]) {
                int good = 0;
                int blocks = 0;
                int bad = 0;
                int from = -1;
                int to = -1;
                for (int c = 0; c < 4; c++) {
                    if (board[worm[c]] == 0) {
                        to = worm[c];
                    } else if (board[worm[c]] == mover)
                        good++;
                    else if (board[worm[c]] == (mover ^ 3))
                        blocks++;
                }
                for (int c = 4; c < worm.length; c++) {
                    if (board[worm[c]] == mover) {
                        bad++;
                        from = worm[c];
                    }
                }
                // Three own body cells and no blocks leave exactly one empty body cell, so filling
                // it wins; the one-element array makes that action the only candidate.
                if (good == 3 && bad == 0 && blocks == 0) {
                    int winIdx = findWinningAdd(order, to, worm);
                    if (winIdx >= 0) {
                        return new int[]{winIdx};
                    }
                    forces[to] = true;
                } else if (good == 4 && bad == 1) {
                    int winIdx = findWinningRemove(order, from, worm);
                    if (winIdx >= 0) {
                        return new int[]{winIdx};
                    }
                } else if (good == 3 && bad == 1 && blocks == 0) {
                    int winIdx = findWinningMove(order, from, to);
                    if (winIdx >= 0) {
                        return new int[]{winIdx};
                    }
                }

                // Two own body cells with nothing blocking: both empty body cells become forced.
                if (good == 2 && bad <= 1 && blocks == 0) {
                    for (int c = 0; c < 4; c++)
                        if (board[worm[c]] == 0)
                            forces[worm[c]] = true;
                    forceCt += 2;
                } else if (good == 3 && bad == 1 && blocks == 0) {
                    forces[to] = true;
                    forceCt++;
                }
            }
            // A piece with five empty neighbours is treated as isolated, and cells next to it are
            // forced.
            int ct = 0;
            for (int ncell : topology.neighbours()[pcell]) {
                if (board[ncell] == 0)
                    ct++;
            }
            if (ct == 5) {
                // On the second move (histCount 1) the largest cell index among its cardinal
                // neighbours is chosen; off-board ones are -1, e.g. N -1, S 40, E 12, W -1 picks
                // 40.
                if (histCount == 1) {
                    int block = Math.max(Math
                            .max(topology.adjacencies()[pcell][N],
                                    topology.adjacencies()[pcell][S]), Math
                            .max(topology.adjacencies()[pcell][E],
                                    topology.adjacencies()[pcell][W]));
                    if (block >= 0) {
                        forces[block] = true;
                        forceCt++;
                    }
                } else {
                    // Later, the first cardinal direction that has a neighbour selects a
                    // VALID_BLOCKS row, and each on-board neighbour in those directions is forced.
                    int cd = getCardinalDirectionForCell(pcell);
                    if (cd >= 0) {
                        for (int d : VALID_BLOCKS[cd]) {
                            int ncell = topology.adjacencies()[pcell][d];
                            if (ncell >= 0) {
                                forces[ncell] = true;
                                forceCt++;
                            }
                        }
                    }
                }

            }
        }
        // Second pass over opponent pieces: good counts their body cells, block is the last mover
        // body cell and candidate the last empty body cell.
        for (int cell : pieceLocations[mover ^ 3]) {
            for (int[] worm : tracks[cell]) {
                int good = 0;
                int block = -1;
                int bad = 0;
                int candidate = 0;
                for (int c = 0; c < 4; c++) {
                    if (board[worm[c]] == 0) {
                        candidate = worm[c];
                    } else if (board[worm[c]] == (mover ^ 3)) {
                        good++;
                    } else if (board[worm[c]] == mover) {
                        block = worm[c];
                    }
                }
                for (int c = 4; c < worm.length; c++) {
                    if (board[worm[c]] == (mover ^ 3)) {
                        bad++;
                    }
                }
                // Three opponent body cells with no block leave one empty cell, which is forced so
                // the mover can block it; at most one opponent border piece is allowed.
                if (good == 3 && bad <= 1 && block < 0) {
                    forces[candidate] = true;
                    forceCt++;
                }
                if (good == 2 && bad == 0 && block < 0) {
                    for (int c = 0; c < 4; c++)
                        if (board[worm[c]] == 0)
                            forces[worm[c]] = true;
                    forceCt++;
                }
                // A mover piece that is the only block on a three-piece opponent worm is pinned:
                // removing it is dropped and moving it is not promoted.
                if (good == 3 && block >= 0) {
                    pins[block] = true;
                }
            }
            int ct = 0;
            for (int ncell : topology.neighbours()[cell]) {
                if (board[ncell] == 0)
                    ct++;
            }
            if (ct == 5) {
                if (histCount == 1) {
                    int block = Math.max(Math
                            .max(topology.adjacencies()[cell][N],
                                    topology.adjacencies()[cell][S]), Math.max(
                            topology.adjacencies()[cell][E],
                            topology.adjacencies()[cell][W]));
                    if (block >= 0) {
                        forces[block] = true;
                        forceCt++;
                    }
                } else {
                    // After the second move, every neighbour of an isolated opponent piece is
                    // forced.
                    for (int ncell : topology.neighbours()[cell]) {
                        forces[ncell] = true;
                        forceCt++;
                    }
                }
            }
        }
        // Neighbours of the previous action's destination are forced too, but they do not raise
        // forceCt.
        if (last >= 0 && histCount > 1) {
            for (int ncell : topology.neighbours()[last]) {
                forces[ncell] = true;
            }
        }
        // order is partitioned in place: promoted actions gather in [0, top), dropped ones are
        // swapped past bot, and the rest stay between.
        int top = 0;
        int bot = order.length;
        int varietyCount = varietyCt;

        for (int oidx = 0; oidx < bot; oidx++) {
            final int idx = order[oidx];
            final ActionInstance ai = actions.get(idx);
            final int to = ai.toCell(this);
            final int from = ai.fromCell(this);
            // Once varietyCt entries have been examined, an add to a cell where neither player has
            // positive influence is dropped.
            varietyCount--;
            if (varietyCount < 0 && ai.idx() == AddEgg.IDX
                    && influence[mover][to] <= 0
                    && influence[mover ^ 3][to] <= 0) {
                bot--;
                // Stepping oidx back makes the entry swapped in from bot the next one examined.
                order[oidx--] = order[bot];
                continue;
            }
            switch (ai.idx()) {
                case AddEgg.IDX:
                    if (forces[to]) {
                        order[oidx] = order[top];
                        order[top++] = idx;
                    }
                    break;
                case MoveEgg.IDX:
                    if (forces[to] && !pins[from]) {
                        order[oidx] = order[top];
                        order[top++] = idx;
                    }
                    break;
                case RemoveEgg.IDX:
                    if (pins[from]) {
                        bot--;
                        order[oidx--] = order[bot];
                        continue;
                    }
                    // With an empty reserve, removals are promoted.
                    if (offcount[mover] == 0) {
                        order[oidx] = order[top];
                        order[top++] = idx;
                    }
                    break;
            }

        }

        // The list is cut to the promoted prefix only when some force was counted; otherwise only
        // the dropped tail is cut.
        if (top > 0 && forceCt > 0) {
            order = Arrays.copyOf(order, top);
        } else if (bot < order.length) {
            order = Arrays.copyOf(order, bot);
        }
        return order;
    }

    /**
     * Returns the first of N, S, E and W that has an on-board neighbour, or -1 if there is none.
     */
    private int getCardinalDirectionForCell(int cell) {
        if (topology.adjacencies()[cell][N] >= 0)
            return N;
        if (topology.adjacencies()[cell][S] >= 0)
            return S;
        if (topology.adjacencies()[cell][E] >= 0)
            return E;
        if (topology.adjacencies()[cell][W] >= 0)
            return W;
        return -1;
    }

    /**
     * Returns the action index, not its position in order, of a move from from to to, or -1.
     */
    private int findWinningMove(int[] order, int from, int to) {
        for (int oidx = 0; oidx < order.length; oidx++) {
            final int idx = order[oidx];
            final ActionInstance ai = actions.get(idx);
            if (ai.idx() == MoveEgg.IDX && ai.fromCell(this) == from
                    && ai.toCell(this) == to) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * A move also counts unless its destination is one of the worm's border cells, where the piece
     * would still spoil the worm.
     */
    private int findWinningRemove(int[] order, int from, int[] worm) {
        for (int oidx = 0; oidx < order.length; oidx++) {
            final int idx = order[oidx];
            final ActionInstance ai = actions.get(idx);
            if (ai.idx() == RemoveEgg.IDX && ai.fromCell(this) == from) {
                return idx;
            }
            if (ai.idx() == MoveEgg.IDX && ai.fromCell(this) == from) {
                boolean isCriticalPiece = false;
                for (int i = 4; i < worm.length; i++) {
                    isCriticalPiece |= worm[i] == ai.toCell(this);
                }
                if (!isCriticalPiece) {
                    return idx;
                }
            }
        }
        return -1;
    }

    /**
     * A move into to counts only if it starts outside the worm's body, since moving a body piece
     * would open a new gap.
     */
    private int findWinningAdd(int[] order, int to, int[] worm) {
        for (int oidx = 0; oidx < order.length; oidx++) {
            final int idx = order[oidx];
            final ActionInstance ai = actions.get(idx);
            if (ai.idx() == AddEgg.IDX && ai.toCell(this) == to) {
                return idx;
            }
            if (ai.idx() == MoveEgg.IDX && ai.toCell(this) == to) {
                boolean isCriticalPiece = false;
                for (int i = 0; i < 4; i++) {
                    isCriticalPiece |= worm[i] == ai.fromCell(this);
                }
                if (!isCriticalPiece) {
                    return idx;
                }
            }
        }
        return -1;
    }

}
