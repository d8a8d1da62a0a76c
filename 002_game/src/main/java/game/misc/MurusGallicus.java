/*
 * Runs a board game for several players in which each player's towers topple into walls or knock
 * down a neighbouring enemy wall. Each piece is stored as an integer code in one board array. init
 * builds the board, marks dead cells and loads each player's goal region by name. generateActions
 * lists Topple moves for the mover's towers, or a single ForcedPass when there are none.
 * applyAction rewrites cells through set, which keeps the XOR hash in step with the board, and
 * advancePlayer then skips players who have passed. A player wins by toppling onto a goal cell
 * when useGoals is on, or by being the last player who has not passed.
 */
package game.misc;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Region;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.MonoStackSkin;
import world.topology.HexHex;

/**
 * Murus Gallicus.
 * Pass actions are only generated when no other move is available.
 */
public class MurusGallicus extends BaseGame {

    /**
     * Goal region names indexed by player number, so slot 0 is unused; init picks one table by
     * player count and topology type.
     */
    private static final String[] GOAL_NAMES_2P = { null, "top", "bottom" };
    private static final String[] GOAL_NAMES_2P_HEX = { null, "NW-wards", "SE-wards" };
    private static final String[] GOAL_NAMES_3P_HEX = { null, "NW-NE-side", "E-SE-side", "SW-W-side" };
    private static final String[] GOAL_NAMES_4P = { null, "top", "right", "bottom", "left" };

    // (0 = empty) (-1 = dead) ((owner << 2) + 1 = wall) ((owner << 2) + 2 = tower); the low two bits give the height
    int[] board;
    /**
     * Indexed [player][cell]; built once in init and shared by reference, not copied, by the copy
     * constructor.
     */
    boolean[][] goals;                               // true = goal cell for that player
    /**
     * passed[p] is set when player p takes a pass, and advancePlayer skips that player for the
     * rest of the game; index 0 is unused.
     */
    boolean[] passed;
    boolean useGoals;
    /**
     * Count of players who have not passed; when it drops to 1, the player still in the game
     * becomes the winner.
     */
    int activePlayers;
    BoardSkin boardImage;

    /**
     * A move of a friendly tower in direction dirn that either topples over the next two cells or
     * captures an enemy wall on the next cell; which of the two it is gets decided from the
     * current board on each call, not stored.
     */
    private static final class Topple extends AbstractActionInstance {
        final int cell;
        final int dirn;

        public Topple(int cell, int dirn) {
            this.cell = cell;
            this.dirn = dirn;
        }

        @Override
        public int fromCell(Domain d) {
            return cell;
        }

        /**
         * Uses the same test as applyAction: an empty or friendly-wall neighbour means a topple
         * landing two cells away, anything else a capture on the neighbour. For mover 1 the
         * friendly wall is (1 << 2) + 1 = 5, so a neighbour holding 0 or 5 moves the result one
         * cell further.
         */
        @Override
        public int toCell(Domain d) {
            MurusGallicus s = (MurusGallicus) d;
            int step = s.topology().adjacencies()[cell][dirn];
            int friendlyWall = (s.mover << 2) + 1;
            if (s.board[step] == 0 || s.board[step] == friendlyWall)
                return s.topology().adjacencies()[step][dirn];
            return step;
        }

        /**
         * Topples are written with '-' between the tower and the far cell, captures with 'x'
         * between the tower and the captured wall.
         */
        @Override
        public String notation(Domain d) {
            MurusGallicus s = (MurusGallicus) d;
            int step = s.topology().adjacencies()[cell][dirn];
            int friendlyWall = (s.mover << 2) + 1;
            if (s.board[step] == 0 || s.board[step] == friendlyWall) {
                int step2 = s.topology().adjacencies()[step][dirn];
                return String.valueOf(s.topology().cellToDescription(cell)) + "-" + s.topology().cellToDescription(step2);
            }
            return String.valueOf(s.topology().cellToDescription(cell)) + "x" + s.topology().cellToDescription(step);
        }

        @Override
        public ActionDisplayType displayType() {
            return ActionDisplayType.TRANSLATE;
        }
    }

    public MurusGallicus() {
        super();
    }

    @Override
    public void init(final Object domain, final Object params) throws FactoryException {
        super.init(domain, params);
        board = new int[topology.cellCount()];
        // Dead cells get -1, so in move generation they never match empty (0), a friendly wall or
        // a positive enemy code.
        boolean[] deadCells = topology.deadCells();
        for (int i = 0; i < deadCells.length; i++) {
            if (!deadCells[i]) continue;
            board[i] = -1;
        }

        // find each player's goal region and mark its cells in the goals array
        goals = new boolean[numPlayers + 1][];
        String[] playerGoals;
        // With two players, a HexHex topology uses the hex names; any count other than 2 or 3
        // falls to the four-player table. Each looked-up name is expected to be a named region of
        // the topology.
        switch (numPlayers) {
            case 2: playerGoals = (topology instanceof HexHex) ? GOAL_NAMES_2P_HEX : GOAL_NAMES_2P; break;
            case 3: playerGoals = GOAL_NAMES_3P_HEX; break;
            default: playerGoals = GOAL_NAMES_4P; break;
        }
        for (int p = 1; p <= numPlayers; ++p) {
            goals[p] = new boolean[topology.cellCount()];
            Region farEdge = topology.namedRegions().get(playerGoals[p]);
            for (final int cell : farEdge.cellIds)
                goals[p][cell] = true;
        }
        passed = new boolean[numPlayers + 1];

        // Defaults to true; when false the goal regions are still built but never checked, so the
        // game can only end by passing.
        useGoals = JSONUtilities.findBoolean(params, "useGoals", true);
        System.out.println("useGoals=" + useGoals);
        activePlayers = numPlayers;

        // apply the start section, if any
        processMglStartSection(params);
    }

    @Override
	public void setPiecesForOwner(int owner, String ... posns) {
        for (final String cellName : posns) {
            int cellId = topology.descriptionToCell(cellName).cellId;
            board[cellId] = (owner << 2) + 2;
        }
    }

    // copy constructor
    public MurusGallicus(final MurusGallicus s) {
        super(s);
        // The board and the pass flags are copied, so moves on the copy leave this state
        // untouched; goals and boardImage are shared.
        board = Arrays.copyOf(s.board, s.board.length);
        passed = Arrays.copyOf(s.passed, s.passed.length);
        useGoals = s.useGoals;
        goals = s.goals;
        boardImage = s.boardImage;
        activePlayers = s.activePlayers;
    }

    @Override
	public String getPlayerName(int playerId) {
        // Indexed by player number 1 to 4; slot 0 is unused.
        String[] NAMES = { null, "White", "Black", "Green", "Red" };
        return NAMES[playerId];
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Returns the cached list whenever it is non-empty.
        if (actions.size() > 0)
            return actions;
        final int[][] adjacencies = topology.adjacencies();
        // For mover 1 these codes are 6 (tower) and 5 (wall); for mover 2 they are 10 and 9.
        final int friendlyTower = (mover << 2) + 2;
        final int friendlyWall = (mover << 2) + 1;
        for (int cell = 0; cell < topology.cellCount(); ++cell) {
            if (friendlyTower == board[cell]) {
                for (int d = 0; d < topology.numDirections(); d++) {
                    // either topple one's own tower, or capture an adjacent enemy wall
                    int step = adjacencies[cell][d];
                    // A negative adjacency means there is no neighbour in that direction.
                    if (step >= 0) {
                        // if cell immediately adjacent on direction d is free or friendly wall, then check space 2 away.
                        if (board[step] == 0 || board[step] == friendlyWall) {
                            int step2 = adjacencies[step][d];
                            if (step2 >= 0) {
                                // can topple onto an empty cell
                                if (board[step2] == 0) {
                                    ActionInstance ai = new Topple(cell, d);
                                    actions.add(ai);
                                }
                                // or onto a friendly wall
                                else if (board[step2] == friendlyWall) {
                                    ActionInstance ai = new Topple(cell, d);
                                    actions.add(ai);
                                }
                            }
                        }
                        // if cell immediately adjacent on direction d is enemy wall, then capture it
                        else if (board[step] > 0) {
                            int owner = board[step] >> 2;
                            int height = board[step] & 3;
                            if (owner != mover && height == 1) {
                                ActionInstance ai = new Topple(cell, d);
                                actions.add(ai); // topple by capturing enemy wall
                            }
                        }
                    }
                }
            }
        }
        // A pass is offered only when nothing else is legal, and taking it drops the player from
        // the game.
        if (actions.size() == 0)
            actions.add(new ForcedPass());
        return actions;
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        if (ai.isPass()) {
            // a passing player drops out; the last remaining player wins
            passed[mover] = true;
            hash ^= chashes[mover];
            --activePlayers;
            // When exactly one player has not passed, the loop finds that player and makes them
            // the winner.
            if (activePlayers == 1) {
                for (int p = 1; p <= numPlayers; ++p) {
                    if (!passed[p])
                        winner = p;
                }
            }
        }
        else {
            Topple act = (Topple) ai;
            int cell = act.cell;
            int d = act.dirn;
            int step = topology.adjacencies()[cell][d];
            final int friendlyTower = (mover << 2) + 2;
            final int friendlyWall = (mover << 2) + 1;
            // Same test as generateActions and Topple.toCell: an empty or friendly-wall neighbour
            // means a topple, anything else a capture that turns the tower into a wall and empties
            // the enemy cell.
            if (board[step] == 0 || board[step] == friendlyWall) {
                set(cell, 0);
                // Both landing cells gain one level: empty becomes a wall and a friendly wall
                // becomes a tower, so for mover 1 a 0 becomes 5 and a 5 becomes 6.
                if (board[step] == friendlyWall)
                    set(step, friendlyTower);
                else
                    set(step, friendlyWall);
                int step2 = topology.adjacencies()[step][d];
                if (board[step2] == friendlyWall)
                    set(step2, friendlyTower);
                else
                    set(step2, friendlyWall);
                // Only the far cell, step2, is checked against the mover's goal region.
                if (useGoals) {
                    if (goals[mover][step2])
                        winner = mover;
                }
            }
            else {
                set(cell, friendlyWall);
                set(step, 0);
            }
        }
        // The old mover's phashes entry is XORed out before advancePlayer and the new mover's is
        // XORed in after it, so the hash records whose turn it is.
        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    /**
     * Every board write in applyAction goes through here, so the hash XORs out the old code and
     * XORs in the new one at that cell; hashes is indexed by the raw piece code.
     */
    private void set(int cell, int value) {
        hash ^= hashes[board[cell]][cell];
        board[cell] = value;
        hash ^= hashes[value][cell];
    }

    @Override
	public void advancePlayer() {
        // Cycles through 1 to numPlayers, skipping players who have passed; it relies on at least
        // one player not having passed.
        int newMover = (mover == numPlayers) ? 1 : mover + 1;
        while (passed[newMover])
            newMover = (newMover == numPlayers) ? 1 : newMover + 1;
        lastPlayer = mover;
        mover = newMover;
    }

    @Override
    public MurusGallicus deepCopy() {
        return new MurusGallicus(this);
    }

    @Override
	public List<Skin> skins() {
        MonoStackSkin piece = new MonoStackSkin();
        // Height 2 matches the tallest piece, a tower.
        piece.maxHeight = 2;
        List<Skin> skins = super.skins();
        skins.add(piece);
        return skins;
    }

    @Override
	public List<DrawableItem> drawables(Object domain) {
        List<DrawableItem> results = super.drawables(domain);
        for (final int cell : topology.liveCells()) {
            int piece = board[cell];
            // Skips empty (0) and dead (-1) cells.
            if (piece <= 0)
                continue;
            int owner = piece >> 2;
            int height = piece & 3;
            results.add(new DrawableItem(cell, MonoStackSkin.key(owner, height)));
        }
        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        int[] count = new int[numPlayers + 1];
        for (final int cell : topology.liveCells()) {
            int piece = board[cell];
            if (piece <= 0)
                continue;
            int owner = piece >> 2;
            // Each occupied cell counts once, so a tower counts the same as a wall.
            count[owner] += 1;
        }
        return count;
    }

    @Override
    public void initHashes() {
        // Piece codes reach (numPlayers << 2) + 2, so 4 * numPlayers + 3 rows cover codes 0 to
        // that maximum; with 2 players that is 11 rows for codes up to 10.
        initHashes(4 * numPlayers + 3, topology.cellCount(), numPlayers + 1);
    }

    @Override
    public void nullMove() {
        defaultNullMove();
    }
}
