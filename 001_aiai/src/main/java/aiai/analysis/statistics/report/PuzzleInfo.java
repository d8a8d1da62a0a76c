/*
 * Searches self-played games for positions where the side to move has a short proven win, scores
 * them and stores the best as puzzle entries for an HTML report section. doCalculations reads
 * limits from config, sets up one GUCT search and calls findPuzzles, which plays games with that
 * search and tests the solved root node at each new mover's turn. When a strict pass finds too few
 * puzzles, findPuzzles runs a second time with weak constraints. findBestPuzzle and
 * recurseBestPuzzle walk the winning lines through the shared field best to build and score one
 * Puzzle, and Puzzle.toMap renders its image and spoiler. paragraph and htmlTableOfContents later
 * read the stored list back from config.
 */
package aiai.analysis.statistics.report;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONParserException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.GUCT;
import search.Search;
import search.WorkerListener;
import search.node.SolvingNode;
import search.util.NodeSorters;

/**
 * PuzzleInfo 
 * 
 * Searches games for positions with a short forced win and reports them as puzzles.
 * 
 */
@SuppressWarnings({"unused", "unchecked"})
public final class PuzzleInfo extends BaseGameStat {

    // Gates the printed rejection reasons in findPuzzles and the relaxing message in
    // doCalculations.
    static boolean VERBOSE = true;

    // Keys into config; params() supplies their default values.
    private static final String     NUM_PUZZLES            = "puzzleCount";
    private static final String     T_SEARCH_TIME          = "puzzleAiTime";
    private static final String     T_MAX_SEARCH_TIME      = "puzzleSearchMaxTime";
    private static final String     MIN_LENGTH             = "minimumPuzzleMoves";
    private static final String     MAX_LENGTH             = "maximumPuzzleMoves";

    // Keys of each puzzle map built by Puzzle.toMap and read back by paragraph.
    private static final String     PUZZLE              = "puzzlePic";
    private static final String     SPOILER             = "puzzleSpoiler";
    private static final String     DESCRIPTION         = "description";

    // PUZZLES holds the stored list of puzzle maps in config; SCORE is the per-puzzle value used
    // for sorting.
    private static final String     PUZZLES             = "puzzles";
    private static final String     SCORE               = "puzzleScore";

    private static final String     RANDOM_MOVES_AT_START = "puzzlesRandomMovesAtStart";
    private static final String     WEAK_PUZZLE_CONSTRAINTS = "puzzlesWeakConstraints";
    private static final String     UNIQUE_1ST_MOVE         = "puzzlesUniqueFirstMove";

    // One candidate puzzle: history holds action indices from the start of the game to the end of
    // the winning line, startingDepth is where the shown position begins and fullDepth is where
    // the line ends.
    class Puzzle
    {
        /**
         * Product of branching ratios from recurseBestPuzzle, rescaled afterwards by
         * findBestPuzzle and findPuzzles.
         */
        double score;
        int[] history;              // action indices of the full solution line
        int fullDepth;
        int startingDepth;
        /**
         * Taken from the terminal domain and passed to dw.newInstance in toMap, so replaying
         * history from that seeded state reaches the puzzle position again.
         */
        long seed;
        String  histogram;

        // answer : AI knows answer, but we should determine how quickly human can find it.

        
        public Map<String, Object> toMap() throws IOException {
            // Replays the first startingDepth moves from the seeded state, draws that position at
            // three quarters of the report image size and adds a spoiler animation of the
            // remaining moves.
            Map<String, Object> map = new HashMap<>();

            map.put(SCORE, score);

            // First, get an image to draw
            File folder = reportFile.getParentFile();
            // createTempFile gives each puzzle a distinct file name in the report folder; the
            // spoiler gif reuses that name with its extension swapped.
            File imgFile = File.createTempFile(FileUtils.sanitiseFileName(dw.domain().name()), ".png", folder);

            // initialState is left unplayed because spoilerButton animates from it; only the copy
            // is advanced.
            Domain initialState = dw.newInstance(seed);
            Domain dom = initialState.deepCopy();
            // replay history from zero
            for (int mv = 0; mv < startingDepth; mv++) {
                dom.applyNthAction(history[mv]);
            }
            EnumSet<DisplayFlag> flags = DomainUtils.displayFlags(dw);
            // The game's usual display flags plus AVAILABLE_MOVE.
            flags.add(DisplayFlag.AVAILABLE_MOVE);
            DomainUtils.drawBoardWithFlags(imgFile, dw.domConfig(), dom, parent.imageWidth * 3 / 4, parent.imageHeight * 3 / 4, flags);

            map.put(PUZZLE, relativeFilename(imgFile.toString()));
            // A random uid makes each spoiler div id distinct, so each button reveals only its own
            // animation.
            map.put(SPOILER, spoilerButton(initialState, history, startingDepth, imgFile.getName().replace(".png", ".gif"),
                                            ThreadLocalRandom.current().nextLong()));
            // The move count includes both sides: a line ending at history 23 that is shown from
            // position 20 reads "to win in 3 moves".
            map.put(DESCRIPTION, dom.getOwnerName() + " to win in " + (fullDepth - startingDepth) + " moves");
            return map;
        }
    }

    public PuzzleInfo(DomainWrapper dw, GameReport parent) throws IOException, JSONParserException {
        super(dw, parent);
    }

    @Override
    protected void doCalculations(WorkerListener listener) {
        System.out.println("=========== In puzzleInfo.doCalculations() ==============");
        File folder = reportFile.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Values are read through Number because params() stores longs and doubles; a key missing
        // from config makes these lines throw.
        int     minLength = ((Number) config.get(MIN_LENGTH)).intValue();
        int     maxLength = ((Number) config.get(MAX_LENGTH)).intValue();
        int randomMovesAtStart = ((Number) config.get(RANDOM_MOVES_AT_START)).intValue();
        boolean weakConstraints = (Boolean) config.get(WEAK_PUZZLE_CONSTRAINTS);
        boolean uniqueFirstMove = (Boolean) config.get(UNIQUE_1ST_MOVE);
        int     numPuzzles = ((Number) config.get(NUM_PUZZLES)).intValue();
        double  maxTimeS = ((Number) config.get(T_MAX_SEARCH_TIME)).doubleValue();

        // A single search instance is reused for every move and re-search, with the per-move time
        // limit taken from puzzleAiTime.
        Search ai = new GUCT();

        Map<String, Object> searchParams = ai.defaults();
        searchParams.put("maxSearchSecs", config.get(T_SEARCH_TIME));
        searchParams.put("quietMode", Boolean.TRUE);
        searchParams.put("shortcutMode", Boolean.FALSE);
        ai.init(searchParams);

        // Progress runs on a 0 to 100 scale; findPuzzles reports the percent of its time budget
        // used.
        listener.startWork(100); //  resolution
        listener.reportProgress("PuzzleInfo");

        //  then, for each game, search ..
        // if theyre especially one-sided, that may be a puzzle

        List<Map<String, Object>> puzzles = (List<Map<String, Object>>) config.get(PUZZLES);
        // Puzzles already stored in config are kept and appended to.
        if (puzzles == null) {
            puzzles = new ArrayList<>();
        }

        findPuzzles(listener, minLength, maxLength, randomMovesAtStart, weakConstraints, uniqueFirstMove, maxTimeS, ai, puzzles);
        // The relaxed flag is written back to config so paragraph's footnote reflects it; the
        // second pass gets its own full time budget, so the total can reach twice maxTimeS.
        if (!weakConstraints && puzzles.size() < numPuzzles) {
            config.put(WEAK_PUZZLE_CONSTRAINTS, Boolean.TRUE);
            if (VERBOSE) System.out.println("=== Insufficient puzzles. Relaxing constraints ===");
            findPuzzles(listener, minLength, maxLength, randomMovesAtStart, true, uniqueFirstMove, maxTimeS, ai, puzzles);
        }

        // Orders by descending score; signum turns the double difference into -1, 0 or 1 before
        // the int cast.
        puzzles.sort((a,b) -> {
            double bval = (Double) b.get(SCORE);
            double aval = (Double) a.get(SCORE);
            return (int) Math.signum(bval-aval);
        
        });

        // Keeps the top numPuzzles and copies them so the stored list is not a subList view.
        if (numPuzzles < puzzles.size()) {
            puzzles = new ArrayList<>(puzzles.subList(0, numPuzzles));
        }
        config.put(PUZZLES, puzzles);
        listener.endWork("Puzzles found: " + puzzles.size());
    }


	// Loops until the time budget runs out, starting a new game on each pass and playing optional
	// random opening moves followed by search moves. A game ends when it reaches a terminal state,
	// when the proven win is shorter than minLength, or after one candidate position has been
	// examined; an exception is printed and the next game begins.
	private void findPuzzles(WorkerListener listener, int minLength, int maxLength, int randomMovesAtStart,
			boolean weakConstraints, boolean uniqueFirstMove, double maxTimeS, Search ai,
            List<Map<String, Object>> puzzles) {
        long startTime = System.currentTimeMillis();
        long endTime   = (long) (startTime + maxTimeS * 1000);
        // history is sized from a 10,000-move length probe plus one. It is reused across games, so
        // entries past the current historyCount are stale.
        int[] history = new int[DomainUtils.maxGameLength(dw.initialState().deepCopy(), 10_000) + 1];

        int passCount = 0;
        while (endTime > System.currentTimeMillis()) {
            try{
                System.out.println("Games tested: "+passCount++ + ", hits: "+puzzles.size());
                Domain dom = dw.newInstance();
                if (randomMovesAtStart > 0) {
                    // nextInt gives 0 to randomMovesAtStart-1 random moves, for example 0 to 9
                    // with the default of 10.
                    int randomStart = ThreadLocalRandom.current().nextInt(randomMovesAtStart);
                    while (!dom.isTerminal() && dom.historyCount() < randomStart) {
                        int numActions = dom.numActions();
                        int hCount = dom.historyCount();
                        int mv = ThreadLocalRandom.current().nextInt(numActions);
                        history[hCount] = mv;
                        dom.applyNthAction(mv);
                    }
                }
                // Only the first of several consecutive moves by the same owner is analysed; later
                // ones are just played.
                int lastOwner = -1;

                while (!dom.isTerminal()) {
                    int hCount = dom.historyCount();
                    int numActions = dom.numActions();

                    // With one legal action no search is run and index 0 is recorded.
                    if (numActions == 1) {
                        history[hCount] = 0;
                        dom.applyNthAction(0);
                        continue;
                    }

                    // After this search, ai.rootNode() holds the solver's status for the current
                    // position.
                    String action = ai.search(null, dom, null);
                    int n = DomainUtils.actionIndex(dom, action);
                    history[hCount] = n;

                    if (lastOwner == dom.getOwner()) {
                        // same guy moving twice
                        dom.applyNthAction(n);
                        continue;
                    }

                    lastOwner = dom.getOwner();

                    // The cast relies on the GUCT root being a SolvingNode.
                    SolvingNode root = (SolvingNode) ai.rootNode();
                    if (!root.isKnown()) {
                        // nothing to work with
                        dom.applyNthAction(n);
                        continue;
                    }

                    // A proven win shorter than minLength ends this game entirely rather than
                    // playing on.
                    if (root.depth() < minLength) {
                        if (VERBOSE) System.out.println("Rejected - too short!");
                        // not interesting
                        break;
                    }

                    // A win that is too long is skipped and play continues, since later positions
                    // may be closer to the end.
                    if (root.depth() > maxLength) {
                        // may be interesting at other points in the game
                        if (VERBOSE) System.out.println("Rejected - too long!");
                        dom.applyNthAction(n);
                        continue;
                    }

                    // Rejects the position when no child is a win for its owner, or when
                    // uniqueFirstMove is set and more than one child is.
                    int childWins = countWins(root);
                    if (childWins == 0 || uniqueFirstMove && childWins > 1) {
                        if (VERBOSE) System.out.println(uniqueFirstMove ? "Rejected - not unique!" : "Rejected - not a win!");
                        dom.applyNthAction(n);
                        continue;
                    }

                    int knownChildren = countKnown(root);
                    // Strict mode needs every child solved; weak mode instead re-searches the
                    // unsolved children into root.
                    if (knownChildren != numActions) {
                        if (!weakConstraints) {
                            // no maybes
                            if (VERBOSE) System.out.println("Rejected - partially solved!");
                            dom.applyNthAction(n);
                            continue;
                        }
                        System.out.println("Weak constraints - fixing(?) root node");
                        updateKnown(ai, dom, root);
                    }

                    // Counted again because updateKnown may have replaced children.
                    childWins = countWins(root);
                    if (childWins == 0 || uniqueFirstMove && childWins > 1) {
                        if (VERBOSE) System.out.println(uniqueFirstMove ? "Rejected - not unique!" : "Rejected - not a win!");
                        dom.applyNthAction(n);
                        continue;
                    }

                    // this may be an interesting point in the game??
                    int immediateLosses = countImmediateLosses(root, dom.getOwner());
                    // Rejects the position if every action either wins or loses at once, for
                    // example 3 actions with 1 win and 2 immediate losses, since 1 + 2 >= 3.
                    if (immediateLosses + childWins >= numActions) {
                        // forced-move scenario
                        if (VERBOSE) System.out.println("Rejected - forced move!");
                        dom.applyNthAction(n);
                        continue;
                    }
 
                    // The score is divided by childWins squared and then scaled by known children
                    // over actions; with 1 win and 4 of 4 children known, a score of 12 stays 12.
                    Puzzle puzzle = findBestPuzzle(root, dom, history);
                    if (puzzle != null) {
                        // Set here because findBestPuzzle only records the full line and seed.
                        puzzle.startingDepth = dom.historyCount();
                        puzzle.score /= (double) (childWins * childWins);
                        puzzle.score *= (double)knownChildren / numActions;
                        puzzles.add( puzzle.toMap());
                    }
                    long elapsed = System.currentTimeMillis() - startTime;
                    long total = endTime - startTime;
                    listener.reportProgress((int) (elapsed * 100 / total));
                    // The game stops after one candidate position whether or not a puzzle was
                    // produced.
                    break;
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}


	// For each missing or unsolved child, searches the position after that action on a copy and,
	// if the result is solved, writes the new root into root's children array. Each search
	// replaces ai.rootNode(), so callers must keep their own reference to root.
	private static void updateKnown(Search ai, Domain domain, SolvingNode root) {
        for (int i = 0; i < root.expectedChildren(); i++) {
        	SolvingNode child = root.nthChild(i);
        	if (child == null || !child.isKnown()) {
        		try{
        			Domain domCopy = domain.deepCopy();
        			domCopy.applyNthAction(i);
        			ai.search(null,  domCopy, null);
        			// copy result into root
        			SolvingNode cnode = (SolvingNode) ai.rootNode();
        			if (cnode.isKnown()) {
        				root.children()[i] = cnode;
        				System.out.println("    root["+i+"] <- " + cnode.valueDescription() + " - " + domCopy.getOwnerName());
        			} else {
                        System.out.println("    root["+i+"] ??? " + cnode.valueDescription() + " - " + domCopy.getOwnerName());
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
	}


    // Writes an animation of history from start onward to filename in the report folder and
    // returns a hidden div holding it plus a button whose onclick shows that div. If writing
    // fails, the exception is printed and whatever HTML was built so far is returned, which may be
    // empty.
    String spoilerButton(Domain initialState, int[] history, int start, String filename, long uid) {
        StringBuilder report = new StringBuilder();
        try {
            File folder = reportFile.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File imgFile = new File(folder, filename);

            DomainUtils.animateMoves(imgFile, initialState, history, start, parent.imageWidth * 3/4, parent.imageHeight * 3 / 4);
            report.append("<div id=\"spoiler_"+uid+"\" style=\"display:none\">");
            report.append("<img src=\"").append(relativeFilename(imgFile.toString())).append("\"/>");
            report.append("</div>");

            // more work? shrinking in size/opacity?
            report.append("<button title=\"Click to Show Solution\" type=\"button\" onclick=\"document.getElementById('spoiler_"+uid+"').style.display=''\">")
                    .append("Show Solution")
                    .append("</button>");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return report.toString();
    }

    // Lowest-scoring line found so far; reset at the start of each findBestPuzzle call.
    private Puzzle best = null;

    // Walks a copy of dom so the caller's game is not advanced, then scales the result by the
    // fraction of root's expected children that are solved.
    private Puzzle findBestPuzzle(SolvingNode root, Domain dom, int[] history)
    {
        best = null;
        recurseBestPuzzle(dom.deepCopy(), root, dom.getOwner(), 1.0, history);
        if (best != null) {
            // factor in how many are known?
            best.score *= countKnown(root);
            best.score /= root.expectedChildren();
        }
        return best;
    }

    // Depth-first search over children that win for owner and cut the proven depth by exactly one,
    // so only optimal winning lines are followed. Each step multiplies the score by actions over
    // winning moves, for example 8 actions with 2 winners gives ×4. A terminal state keeps the
    // line if its product is lower than the current best; siblings overwrite deeper history
    // entries, and the copy takes only the first fullDepth of them.
    private void recurseBestPuzzle(Domain dom, SolvingNode node, int owner, double score, int[] history)
    {
        // One move forced, one not, one not ...
        // no move must be "forced", and there must be only one minimax move.
        // the most entropy in the shortest length.
        if (dom.isTerminal()) {
            if (best == null || score < best.score) {
                best = new Puzzle();
                best.fullDepth = dom.historyCount();
                best.history = Arrays.copyOf(history, best.fullDepth);
                best.score = score;
                best.seed = dom.getSeed();
            }
            return;
        }

        // Stops when history has no room for another move.
        if (dom.historyCount() + 1 >= history.length) return;

        // count the winning moves at this step
        int winCount = 0;
        for (SolvingNode child: node.children()) {
            if (child != null) {
                if (child.isKnown() && child.knownScore(owner) == 1) {
                    winCount++;
                }
            }
        }

        double newScore = score * dom.numActions() / (Math.max(1, winCount));

        // Children are visited in the order that NodeSorters returns for "score".
        SolvingNode[] children = (SolvingNode[]) NodeSorters.sort(node, dom, "score");

        // try all children for score where the prior move is contained in the history
        // Yes, we're only seeing the best line

        for (SolvingNode child : children) {
            if (child != null) {
                // child.n() must be a valid action index in this position before it is applied.
                if (child.knownScore(owner) == 1 && child.depth() == node.depth() - 1 && child.n() < dom.numActions()) {
                    Domain domCopy = dom.deepCopy();
                    history[domCopy.historyCount()] = child.n();
                    domCopy.applyNthAction(child.n());
                    recurseBestPuzzle(domCopy, child, owner, newScore, history);
                }
            }
        }
    }

    // Counts children that are non-null and solved.
    private static int countKnown(SolvingNode root) {
        int count = 0;
        for (SolvingNode child : root.children()) {
            if (child != null && child.isKnown()) {
                count++;
            }
        }
        return count;
    }

    // Counts non-null children for which ownerWins() holds, whether or not they are marked known.
    private static int countWins(SolvingNode root) {
        int count = 0;
        for (SolvingNode child : root.children()) {
            if (child != null && child.ownerWins()) {
                count++;
            }
        }
        return count;
    }

    // Counts children solved as a loss for owner at depth 1 or less.
    private static int countImmediateLosses(SolvingNode root, int owner) {
        int count = 0;
        for (SolvingNode child : root.children()) {
            if (child != null && child.isKnown() && child.knownScore(owner) == -1 && child.depth() <= 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Map<String, Object> params() {
        // Integer settings are stored as Long and times in seconds as Double; doCalculations reads
        // both through Number.
        HashMap<String, Object> params = new HashMap<>();

        params.put(RANDOM_MOVES_AT_START, 10L);
        params.put(NUM_PUZZLES, 12L);
        params.put(T_SEARCH_TIME, 1.0);
        params.put(T_MAX_SEARCH_TIME, 60*60.0);  // one hour
        params.put(MIN_LENGTH, 2L);
        params.put(MAX_LENGTH, 99L);
        params.put(WEAK_PUZZLE_CONSTRAINTS, Boolean.FALSE);
        params.put(UNIQUE_1ST_MOVE, Boolean.TRUE);
        return params;
    }

    @Override
    public void setParams(Map<String, Object> params) {
        // Merges the given values into config, overwriting keys that are already present.
        config.putAll(params);
    }

    @Override
    public void htmlTableOfContents(StringBuilder sb) {
        // Adds a contents link only when puzzles are stored; the anchor matches the h2 id written
        // by paragraph.
        List<Map<String, Object>> puzzlePics = (List<Map<String, Object>>) config.get(PUZZLES);
        if (puzzlePics.size() > 0) {
            sb.append("<li><a href=\"#").append(getClass().getSimpleName()).append("\">Puzzles</a></li>");
        }
    }

    @Override
    public void paragraph(StringBuilder report) {
        // Writes one table row per stored puzzle, with the board image and description in one cell
        // and the spoiler HTML in the other.
        List<Map<String, Object>> puzzles = (List<Map<String, Object>>) config.get(PUZZLES);
        boolean weakConstraints = (Boolean) config.get(WEAK_PUZZLE_CONSTRAINTS);
        boolean uniqueFirstMove = (Boolean) config.get(UNIQUE_1ST_MOVE);

        if (puzzles.size() > 0) {
            report.append("<div class=\"section\">\n");
            report.append("<h2 id=\"").append(getClass().getSimpleName()).append("\">").append("Puzzles").append("</h2>\n");
            report.append("<table class=\"compact_report\">\n");
            // Don't really want to print title, A/B
            report.append("<tr><th>Puzzle</th><th>Solution</th></tr>\n");
            // TODO : print field labels.
            for (Map<String, Object> puzzle : puzzles) {
                report.append("<tr>");
                report.append("<td>")
                        .append("<img src=\"").append(puzzle.get(PUZZLE)).append("\"><br/>")
                        .append(puzzle.get(DESCRIPTION))
                        .append("</td>");
                report.append("<td>").append(puzzle.get(SPOILER)).append("</td>");
                report.append("</tr>\n");
            }
            report.append("</table>\n");

            // The footnote describes the weak criteria when either flag relaxes selection, and the
            // strict criteria otherwise.
            if (weakConstraints || !uniqueFirstMove) {
                report.append("<p class=\"footnote\">Weak puzzle selection criteria are in place; the first move may not be unique.</p>\n");
            } else {
                report.append("<p class=\"footnote\">").append("Selection criteria: first move must be unique, and not forced to avoid losing." +
                        " Beyond that, Puzzles will be rated by the product of [total move]/[best moves] at each step, and the best puzzles selected.")
                        .append("</p>\n");
            }
            report.append("</div>\n");
        }
    }


    @Override
    protected boolean updateRequired() {
        // A recalculation is needed until at least puzzleCount puzzles are stored.
        List<Map<String, Object>> puzzles = (List<Map<String, Object>>) config.get(PUZZLES);
        if (puzzles != null && puzzles.size() >= ((Number) config.get(NUM_PUZZLES)).intValue()) {
            return false;
        }
        return true;
    }

    @Override
    protected List<String> results() {
        // This stat produces no tabular results, so both results() and headers() return empty
        // lists.
        List<String> results = new ArrayList<String>();
        return results;
    }

    @Override
    protected List<String> headers() {
        List<String> headers = new ArrayList<String>();
        return headers;
    }

    @Override
    public boolean isGameConsumer() {
        return false;
    }

}
