/*
 * Runs a single-player chase game on a grid: each turn the player moves, passes, shoots or
 * teleports, then every live robot steps one cell toward the player. Robots that collide with each
 * other or with wreckage are destroyed. The board array is the shared state: 0 is empty, US is the
 * player, CRASH is wreckage, and THEM_OFFSET plus an index is a robot whose coordinates are also
 * kept in robotsX/robotsY. Choosing T sets isTeleport, so the next turn is a RANDOM choice among
 * destination cells, and only after that do the robots move. Clearing every robot makes
 * populateBoard lay out a larger seeded wave, while a robot reaching the player sets winner to
 * ENEMY.
 */
package game.Robots;

import aiai.core.action.ActionInstance;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.identity.Identity;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.HeuristicGame;
import game.HighScores;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A simple game where you need to dodge a growing set of robots which will
 * chase you until you ultimately die. See how long you can last.
 */
public class RobotsGame extends HeuristicGame {

    /**
     * JSON configuration keys read by init and given defaults in mglDefaults.
     */
    private static final String START_POPULATION = "startPopulation",
        INCREASE_PER_LEVEL = "increasePerLevel",
        TELEPORTS_PER_LEVEL = "teleportsPerLevel",
        SHOTS_PER_LEVEL = "shotsPerLevel",
        IS_CUMULATIVE = "isCumulative",
        IS_DIAGONALS = "isDiagonals";
    
    /**
     * ENEMY is the value stored in winner when the player dies; US, CRASH and THEM_OFFSET plus an
     * index are board cell codes, so any value at or above THEM_OFFSET is a robot;
     * MAX_TELEPORT_OPTIONS caps how many destinations are listed.
     */
    private static final int ENEMY = 2,
        US = 1,
        CRASH = -1,
        THEM_OFFSET = 2,
        MAX_TELEPORT_OPTIONS = 8;
    
    /**
     * One entry per topology cell, holding 0, US, CRASH or THEM_OFFSET plus the robot's index in
     * robotsX/robotsY.
     */
    int[] board;
    /**
     * Robot coordinates by index; a destroyed robot has both set to -1, and moveRobots skips it
     * from then on.
     */
    int[] robotsX;
    int[] robotsY;
    /**
     * Player grid position, still valid while the player's board cell is cleared during a teleport
     * choice.
     */
    int pX,pY;
    int level;
    /**
     * Robots destroyed by collisions, worth 10 points each; blaster hits do not add to it.
     */
    int kills;
    
    // Global game parameters.
    boolean isCumulative;
    boolean isDiagonals;
    /**
     * True between choosing T and applying the RobotsTeleport destination; it switches
     * generateActions to destinations and the turn type to RANDOM.
     */
    boolean isTeleport;
    int shotsPerLevel;
    int teleportsPerLevel;
    /**
     * Shots and teleports left in the current level, refilled or topped up by populateBoard.
     */
    int currentShots;
    int currentTeleports;
    
    /**
     * Seeded permutation of all cells, read starting at a histCount offset when listing teleport
     * destinations so different turns offer different samples; copies share this array.
     */
    int[] teleportOrdering;
    
    boolean isPlayout = false;
    
    int startPopulation = 15;
    int increasePerLevel = 10;
    /**
     * Set by prepareForSearch; it hides WAIT and stops high scores from being recorded.
     */
    boolean isAiPass = false;
    
    public RobotsGame() {
    }
    
    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        // Order matters: the topology must exist before the board is sized, and the shot and
        // teleport counters are zeroed before populateBoard so cumulative mode adds to zero.
        super.init(resolver, json);
        Map<String, Object> defaults = mglDefaults();
        Object topMap = JSONUtilities.searchValueForKey(json, "topology");
        topology = (Topology) GenericFactory.instance(resolver, topMap, "topology.SquareAll");
        
        isCumulative = JSONUtilities.findBoolean(json, IS_CUMULATIVE, defaults);
        isDiagonals = JSONUtilities.findBoolean(json, IS_DIAGONALS, defaults);
        shotsPerLevel = JSONUtilities.findInt(json, SHOTS_PER_LEVEL, defaults);
        teleportsPerLevel = JSONUtilities.findInt(json, TELEPORTS_PER_LEVEL, defaults);
        startPopulation = JSONUtilities.findInt(json, START_POPULATION, startPopulation);
        increasePerLevel = JSONUtilities.findInt(json, INCREASE_PER_LEVEL, increasePerLevel);
        
        isTeleport = false;
        
        board = new int[topology.cellCount()];
        
        currentShots = 0;
        currentTeleports = 0;
        
        level = 1;
        populateBoard(startPopulation);
        
        teleportOrdering = FastMaths.randomPermutation(new Random(seed), topology.cellCount());
        
        mover = 1;
    }

    /**
     * Lays out one level from the game seed, so a given seed, topology and level always give the
     * same layout: the player goes on the first permuted cell, and robots go on the following
     * cells more than distance 1 away.
     */
    private void populateBoard(int nRobots) {
        Arrays.fill(board, 0);
        
        Random rand = new Random(seed);
        int[] cells = FastMaths.randomPermutation(rand, topology.cellCount());
        
        // Advance the generator once per level so each level gets a
        // different layout.
        for(int i = 0;i<level;i++) {
            cells = FastMaths.randomPermutation(rand, topology.cellCount());
        }
        
        int[] coords = topology.getCell(cells[0]).gridPos;
        pX = coords[0];
        pY = coords[1];
        // We place the player in the first permitted position.
        board[cells[0]] = US;
        
        robotsX = new int[nRobots];
        robotsY = new int[nRobots];
        
        // Put robots anywhere greater than radius 1 from the start position.
        for(int idx = 0, cellIdx = 1;idx<nRobots;cellIdx++) {
            int[] rpos = topology.getCell(cells[cellIdx]).gridPos;
            
            if (dist(rpos) > 1) {
                board[cells[cellIdx]] = THEM_OFFSET + idx;
                robotsX[idx] = rpos[0];
                robotsY[idx] = rpos[1];
                idx++;
            }
        }
        
        // Cumulative mode carries unused shots and teleports into the next level, while otherwise
        // they reset; e.g. with 3 per level and 2 left, the count becomes 5 or 3.
        if (isCumulative) {
            currentTeleports += teleportsPerLevel;
            currentShots += shotsPerLevel;
        } else {
            currentTeleports = teleportsPerLevel;
            currentShots = shotsPerLevel;
        }
    }

    /**
     * Chebyshev distance from the player, where a diagonal step counts as 1: from player (3,3),
     * cell (5,4) is max(2,1) = 2 and may hold a robot, but (4,4) at distance 1 may not.
     */
    private int dist(int... rpos) {
        return Math.max(Math.abs(rpos[0] - pX), Math.abs(rpos[1] - pY));
    }
    
    @Override
    public Map<String, Object> mglDefaults() {
        // startPopulation and increasePerLevel default to the current field values, which are 15
        // and 10 unless already changed.
        Map<String, Object> defaults = super.mglDefaults();
        defaults.put(IS_CUMULATIVE, Boolean.FALSE);
        defaults.put(IS_DIAGONALS, Boolean.TRUE);
        defaults.put(SHOTS_PER_LEVEL, 0);
        defaults.put(TELEPORTS_PER_LEVEL, 3);
        defaults.put(START_POPULATION, startPopulation);
        defaults.put(INCREASE_PER_LEVEL, increasePerLevel);
        return defaults;
    }
    
    /**
     * Copies the mutable board and robot arrays so a search can play moves on the copy;
     * teleportOrdering is shared because it is only assigned in init.
     */
    public RobotsGame(RobotsGame target) {
        super(target);
        
        robotsX = Arrays.copyOf(target.robotsX, target.robotsX.length);
        robotsY = Arrays.copyOf(target.robotsY, target.robotsY.length);
        board = Arrays.copyOf(target.board, target.board.length);
        pX = target.pX;
        pY = target.pY;
        level = target.level;
        
        isCumulative = target.isCumulative;
        isDiagonals = target.isDiagonals;
        shotsPerLevel = target.shotsPerLevel;
        teleportsPerLevel = target.teleportsPerLevel;
        
        currentShots = target.currentShots;
        currentTeleports = target.currentTeleports;
        
        isTeleport = target.isTeleport;
        startPopulation = target.startPopulation;
        increasePerLevel = target.increasePerLevel;
        teleportOrdering = target.teleportOrdering;
        
        kills = target.kills;
        isAiPass = target.isAiPass;
    }

    @Override
    public int mcScore(int player) {
        return -1;
    }

    @Override
    public String stateDescription() {
        // The score is 10 per collision kill minus the moves made, e.g. 4 kills after 25 moves
        // gives 15pts; the top three stored high scores are appended.
        List<HighScores> hs = HighScores.getHighScores(this);
        StringBuilder top3 = new StringBuilder();
        for(int i = 0;i<3 && i<hs.size();i++) {
            top3.append("\n").append(i+1).append(". ").append(hs.get(i).details);
        }
        
        if (isTerminal()) {
            return "You lost on level " + level + " after " + (histCount + 1) + " moves" + top3.toString();
        } else {
            int points = 10 * kills - histCount;
            return points + "pts" +
                " (lvl=" + level + ", kills=" + kills + ") " +
                (shotsPerLevel > 0 ? ("shots=" + currentShots + ", ") : "") +
                "teleports=" + currentTeleports +
                top3.toString();
        }
    }

    @Override
    public List<ActionInstance> generateActions() {
        // Whenever the cached list is non-empty it is returned as is, so the list is only rebuilt
        // once it has been emptied.
        if(actions.size() > 0) {
            return actions;
        }
        
        if (!isTeleport) {
            int from = topology.calcCellId(pX, pY);

            // Move, shoot or teleport...
            RobotsActionTypes[] types = RobotsActionTypes.values();
            // Diagonal cases fall through to the orthogonal handling when isDiagonals is set and
            // break out otherwise.
            for(RobotsActionTypes act : types) {
                switch(act) {
                    case NE:
                    case SE:
                    case SW:
                    case NW:
                        if (!isDiagonals)
                            break;
                    case N:
                    case E:
                    case S:
                    case W: {
                        // On board and empty.
                        int x = pX + act.dX;
                        int y = pY + act.dY;
                        if (x >= 0 && y >= 0 && x < topology.dimensions()[0] && y < topology.dimensions()[1]) {
                            int cell = topology.calcCellId(x, y);
                            if(board[cell] == 0) {
                                actions.add(new RobotsAction(act));
                            }
                        }
                        break;
                    }
                    // Teleport is always offered, because its destination is chosen on the
                    // following turn.
                    case T: {
                        actions.add(new RobotsAction(act));
                        break;
                    }

                    case WAIT:
                        // Not offered during AI search.
                        if (isAiPass)
                            break;
                    // WAIT falls through to here, so outside an AI pass it is offered under the
                    // same rule as passing.
                    case P: {
                        // Passing is safe if no adjacent robots.
                        boolean safe = true;
                        for (int cell : topology.neighbours()[from]) {
                            if (board[cell] >= THEM_OFFSET) safe = false;
                        }
                        if (safe) actions.add(new RobotsAction(act));
                        break;
                    }

                    case XNE:
                    case XSE:
                    case XSW:
                    case XNW:
                        if(!isDiagonals)
                            break;
                    case XN:
                    case XE:
                    case XS:
                    case XW: {
                        // A shot is only listed if shots remain and the line of fire meets an
                        // occupied cell, robot or wreckage, before it leaves the board.
                        if(currentShots > 0 && sightBlaster(act.dX, act.dY) >= 0) {
                            actions.add(new RobotsAction(act));
                        }
                        break;
                    }
                }
            }
        } else {
            // Applying T cleared the player's own cell, so that cell is excluded explicitly rather
            // than by the emptiness test.
            int from = topology.calcCellId(pX, pY);
            
            // Teleport options.
            if (currentTeleports > 0) {
                int count = 0;
                
                outer: for (int i = 0; i < board.length; i++) {
                    // Starting the scan at a histCount offset samples different destinations on
                    // different turns.
                    int cell = teleportOrdering[(i+histCount) % board.length];
                    if (cell != from && board[cell] == 0) {
                        boolean safe = true;
                        for (int adj : topology.neighbours()[cell]) {
                            safe &= board[adj] < THEM_OFFSET;
                        }
                        
                        if (safe) {
                            actions.add(new RobotsTeleport(from, cell));
                            // The post-increment test breaks only after the ninth destination is
                            // added, because count is 8 when the check first succeeds.
                            if (count++ >= MAX_TELEPORT_OPTIONS) {
                                break outer;
                            }
                        }
                    }
                }
            }

            // No teleports to safe spots so add a few other random locations.
            if (actions.isEmpty()) {
                // This fallback runs when no teleports remain or no safe cell exists: it lists up
                // to nine cells other than the player's, occupied or not, so landing on a robot or
                // wreckage ends the game in applyAction.
                int count = 0;
                
                for (int i = 0; i < board.length; i++) {
                    int cell = teleportOrdering[(i+histCount) % board.length];
                    if (cell != from) {
                        actions.add(new RobotsTeleport(from, cell));
                        if (count++ >= MAX_TELEPORT_OPTIONS) {
                            break;
                        }
                    }
                }
            }
        }
        
        return actions;
    }

    /**
     * Walks outward from the cell next to the player in direction (dX, dY) and returns the id of
     * the first occupied cell, or -1 if the board edge comes first.
     */
    int sightBlaster(int dX, int dY) {
        int x = pX + dX;
        int y = pY + dY;
        
        while(x >= 0 && y >= 0 && x < topology.dimensions()[0] && y < topology.dimensions()[1]) {
            int cell = topology.calcCellId(x, y);
            if (board[cell] == 0) {
                x += dX;
                y += dY;
            } else {
                return cell;
            }
        }
        return -1;
    }
    
    @Override
    public void applyAction(ActionInstance rawAi) {
        // Builds the action list for the state before the move, then clears the player's cell
        // before any branch, so the player is written back at the new position.
        generateActions();
        
        boolean toEnd = false;
        board[topology.calcCellId(pX, pY)] = 0;
        
        if (rawAi instanceof RobotsTeleport) {
            RobotsTeleport ai = (RobotsTeleport) rawAi;
            int coords[] = topology.getCell(ai.getTo()).gridPos;
            board[topology.calcCellId(pX, pY)] = 0;
            pX = coords[0];
            pY = coords[1];
            isTeleport = false;
            // Guarded because the risky fallback destinations are also offered when no teleports
            // remain, which keeps the count from going below zero.
            if (currentTeleports > 0) {
                currentTeleports--;
            }
        }else {
            RobotsAction ai = (RobotsAction) rawAi;
            RobotsActionTypes act = ai.type;
            switch (act) {
                case N:
                case E:
                case S:
                case W:
                case NE:
                case SE:
                case SW:
                case NW: {
                    pX += act.dX;
                    pY += act.dY;
                    break;
                }
                // Returns before the player cell is rewritten and before robots move, leaving the
                // player off the board until the destination is applied.
                case T:
                    isTeleport = true;
                    return;

                // WAIT falls through to P and then lets the robots run until the level or the game
                // ends.
                case WAIT:
                    toEnd = true;
                case P:
                    // Do nothing.
                    break;

                case XN:
                case XE:
                case XS:
                case XW:
                case XNE:
                case XSE:
                case XSW:
                case XNW: {
                    shootBlaster(act.dX, act.dY);
                    break;
                }
            }
        }
        
        // Landing on a robot or on wreckage kills the player.
        int newCell = topology.calcCellId(pX, pY);
        if (board[newCell] != 0) {
            winner = ENEMY;
        }
        board[newCell] = US;
        
        if (winner == 0) {
            boolean isActive = true;

            // Each moveRobots call is one robot step, and WAIT repeats it until it reports false.
            if (toEnd) {
                while(isActive) {
                    isActive = moveRobots();
                }
            } else {
                isActive = moveRobots();
            }
            
            // When all robots are gone and the player is alive, the next level starts; e.g. level
            // 2 with the defaults holds 15 + 1 * 10 = 25 robots.
            if (winner == 0 && !isActive) {
                level++;
                populateBoard(startPopulation + (level - 1) * increasePerLevel);
            }
        }
        
        // Records the final score only in real play, never during an AI pass.
        if (winner != 0 && !isAiPass) {
            int points = 10 * kills - histCount;
            HighScores.addHighScore(this, points, points + " " +
                Identity.getUsername() + " (lvl: " + level + ", " + kills + " kills)");
        }
    }
    
    /**
     * Moves each live robot one step and resolves collisions, returning false once the player is
     * caught or no robot remains. All live robots are lifted off the board first, so a robot only
     * collides with a robot that has already moved this step, not with one about to leave its
     * cell.
     */
    private boolean moveRobots() {
        // Move the robots...
        int liveRobots = 0;
        
        for(int i = 0;i<robotsX.length;i++) {
            if(robotsX[i] >= 0 && robotsY[i] >= 0) {
                int cell = topology.calcCellId(robotsX[i], robotsY[i]);
                board[cell] = 0;
                liveRobots++;
            }
        }
        
        for(int i = 0;i<robotsX.length;i++) {
            if (robotsX[i] >= 0 && robotsY[i] >= 0) {
                // Each axis moves by the sign of the gap, and the compound assignment narrows it
                // back to int, so a robot steps diagonally when both coordinates differ; e.g. a
                // robot at (5,1) chasing a player at (2,3) goes to (4,2).
                robotsX[i] += Math.signum(pX - robotsX[i]);
                robotsY[i] += Math.signum(pY - robotsY[i]);
                int cell = topology.calcCellId(robotsX[i], robotsY[i]);

                switch(board[cell]) {
                    case 0:
                        board[cell] = THEM_OFFSET + i;
                        break;

                    case US:
                        winner = ENEMY;
                        liveRobots--;
                        robotsX[i] = robotsY[i] = -1;
                        break;

                    // Running into wreckage destroys this robot, scores one kill and leaves the
                    // wreckage in place.
                    case CRASH:
                        liveRobots--;
                        // Leave the crash where it is.
                        kills++;
                        robotsX[i] = robotsY[i] = -1;
                        break;

                    // Another robot has already moved here: both are destroyed, two kills are
                    // scored and the cell becomes wreckage.
                    default:
                        liveRobots-=2;
                        kills+=2;
                        robotsX[i] = robotsY[i] = -1;
                        int other = board[cell] - THEM_OFFSET;
                        robotsX[other] = robotsY[other] = -1;
                        board[cell] = CRASH;
                        break;
                }
            }
        }
        
        if (winner != 0 || liveRobots <= 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Spends a shot and follows the same path as sightBlaster: wreckage absorbs the shot, and the
     * first robot hit is removed and its cell turned into wreckage, without adding to kills.
     */
    private void shootBlaster(int dX, int dY) {
        currentShots--;
        
        int x = pX + dX;
        int y = pY + dY;
        
        while(x >= 0 && y >= 0 && x < topology.dimensions()[0] && y < topology.dimensions()[1]) {
            int cell = topology.calcCellId(x, y);
            switch (board[cell]) {
                case 0:
                    x += dX;
                    y += dY;
                    break;

                case CRASH:
                    return;

                case US:
                    throw new UnsupportedOperationException("Not possible");

                default:
                    int enemyIdx = board[cell] - THEM_OFFSET;
                    robotsX[enemyIdx] = robotsY[enemyIdx] = -1;
                    board[cell] = CRASH;
                    return;
            }
        }
    }

    @Override
    public void evaluate() {
        // Do nothing
    }

    @Override
    public RobotsGame deepCopy() {
        return new RobotsGame(this);
    }
    
    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        skins.add(new HumanSkin());
        skins.add(new RobotSkin());
        skins.add(new CrashSkin());
        return skins;
    }
    
    @Override
    public List<DrawableItem> drawables(Object resolver) {
        // Draws wreckage and robots from the board, then draws the player from pX/pY, because the
        // player's board cell is empty during a teleport choice.
        List<DrawableItem> results = super.drawables(resolver);
        
        int numCells = topology.cellCount();
        for(int cell = 0;cell<numCells;cell++) {
            switch (board[cell]) {
                case CRASH:
                    results.add(new DrawableItem(cell, "CRASH"));
                    break;

                case 0:
                case US:
                    break;

                default:
                    results.add(new DrawableItem(cell, "THEM"));
                    break;
            }
        }
        
        int humanCell = topology.calcCellId(pX, pY);
        if (winner != 0) {
            results.add(new DrawableItem(humanCell, "RIP"));
        } else if (isTeleport) {
            results.add(new DrawableItem(humanCell, "BEAM_ME_UP_SCOTTY"));
        } else {
            results.add(new DrawableItem(humanCell, "US"));
        }
        
        return results;
    }
    
    @Override
    public int[] getOwnedPieceCounts() {
        // Index 0 counts robots and index 1 counts the player; wreckage belongs to nobody.
        int[] count = new int[numPlayers+1];
        
        for(int cell = 0;cell<board.length;cell++) {
            switch (board[cell]) {
                case 0:
                case CRASH:
                    break;

                case US:
                    count[1]++;
                    break;

                default:
                    count[0]++;
                    break;
            }
        }
        
        return count;
    }
    
    @Override
    public double[] randomActionWeights() {
        return FastMaths.flatDistribution(numActions());
    }
    
    @Override
    public TurnType getTurnType() {
        // The destination turn is reported as RANDOM, while the T choice itself is a normal
        // CHOICE.
        return isTeleport ? TurnType.RANDOM : TurnType.CHOICE;
    }
    
    @Override
    public String getTurnTypeDescription() {
        if (isTeleport) {
            // The label depends on whether teleports remain, which decides whether generateActions
            // first tries only cells with no adjacent robot.
            return currentTeleports > 0 ? "Teleport (safe)" : "Teleport (risky)";
        } else {
            return TurnType.CHOICE.toString();
        }
    }

    @Override
    public int[] calcHeuristics() {
        // Only the player's slot is filled; e.g. 20 moves, 3 kills, 3 teleports per level and 1
        // shot left give -20 + 30 + 300 + 1000 = 1310.
        int points = -histCount + 10 * kills + teleportsPerLevel * 100 + currentShots * 1000;
        int[] heuristics = new int[2];
        heuristics[1] = points;
        
        return heuristics;
    }
    
    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
        // Gives a random order of action indices, and in the main phase each index is looked up in
        // actions, so generateActions must already have run for this state.
        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
        
        // Teleport destinations keep the random order.
        if (isTeleport) {
            return order;
        }
        
        // Drop the Teleport when no robot is adjacent, and always drop WAIT.
        int ocount = order.length;
        for(int oidx = 0;oidx<ocount;oidx++) {
            RobotsAction ra = (RobotsAction) actions.get(order[oidx]);
            switch (ra.type) {
                case T: {
                    int cell = topology.calcCellId(pX, pY);
                    boolean safe = true;
                    for(int ncell : topology.neighbours()[cell]) {
                        if (board[ncell] >= THEM_OFFSET) {
                            safe = false;
                            break;
                        }
                    }

                    // Removal moves the last kept index into this slot and shrinks ocount, and
                    // Arrays.copyOf then trims the dropped tail.
                    if (safe) {
                        ocount--;
                        order[oidx] = order[ocount];
                    }
                    break;
                }
                case WAIT: {
                    ocount--;
                    order[oidx] = order[ocount];
                    break;
                }
                
                default:
                    break;
            }
        }
        return Arrays.copyOf(order, ocount);
    }

    @Override
    public void reify() {
        // Do nothing.
    }

    @Override
    public void prepareForSearch() {
        // Marks this game for AI search, and copies inherit the flag through the copy constructor.
        isAiPass = true;
    }
}
