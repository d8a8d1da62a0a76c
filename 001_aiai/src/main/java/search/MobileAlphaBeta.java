package search;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.ab.Line;
import search.ab.Range;
import search.ab.TimeoutException;
import search.book.Book;
import search.hash.ABMoveHashEntry;
import search.hash.HashTable;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;
import search.util.NodeSorters;

/**
 * An iterative-deepening Alpha-Beta search with history-heuristic style move ordering.
 */
@ClassDescription(desc = "αβ for mobile")
public final class MobileAlphaBeta extends MinimaxBase {

  private boolean useGameOrder = true;
  private long reportT = -1;

  private int greatestDepth;

  private long startT, stopT;

  private int searchDepth;
  public List<int[]> pvHistory;

  private boolean useHistoryHeuristic = true;

  private boolean useQuiescence = true;
  private boolean addAllPv = true;

  private int combinedHeuristicThreshold = 0;

  public HashTable moveTable;
  private boolean useShortcuts = true;

  private int moveDropPercentage = 0;

  private static final int MOVE_TABLE_SIZE = 10;
  private Line pv;

  protected void resetSearch(MinimaxGame domain) {
    int n = domain.numActions();
    rootNode = new AlphaBetaNode(domain.getOwner(), null, 0, n);
    activePlayer = domain.getOwner();
    iterations = 0;
    // The move table is rebuilt for each new search, so history counts never carry over between
    // moves.
    moveTable = new HashTable(ABMoveHashEntry.class, MOVE_TABLE_SIZE);
    searchDepth = 0;
    pv = null;
    pvHistory = new ArrayList<>();
    isSearchValid = false;
    domain.prepareForSearch();
  }

  protected String continueSearch(WorkerListener searchListener, MinimaxGame newDomain, Book endings) {
    MinimaxGame domain = newDomain.deepCopy();

    listener = searchListener;
    isSearchValid = true;
    startT = System.currentTimeMillis();
    stopT = startT + (long) (searchMaxSeconds * 1000);

    stats.clear();
    if (useShortcuts) {
      if (domain.numActions() == 1) {
        return singleActionChoice(domain);
      }
    }

    if (listener != null) {
      listener.startWork(1000);
    }
    Node bestNode;
    startAlphaBeta(domain);
    if (!quietMode) {
      System.out.println("Move table stats: " + moveTable.report());
    }
    bestNode = null;
    // pv is null if the first pass itself timed out, and it is empty if only depth 0 completed. In
    // either case a random legal move is returned and isSearchValid is cleared.
    if (pv != null && pv.moves.length > 0) {
      bestNode = rootNode.nthChild(pv.moves[0]);
    }
    if (bestNode != null) {
      String bestMoveLabel = domain.actionDescription(bestNode.n());
      if (listener != null) {
        // pv.moves.length is the depth of the last completed pass, not the number of passes
        // attempted.
        listener.endWork("Selected move " + bestMoveLabel + ", depth=" + pv.moves.length + ", "
            + Definitions.nodp.format(iterations / ((System.currentTimeMillis() - startT) / 1000.0)) + "its/s");
      }
      NodeHelper.fillStats(domain, rootNode, stats, iterations, (System.currentTimeMillis() - startT) / 1000.0);
      Node[] options = NodeSorters.abSort(rootNode, bestNode, domain.getOwner());
      stats.put("SortedNodeList", options);
      stats.put("Depth", pv.moves.length);
      return bestMoveLabel;
    }
    Formatting.debugDomain(domain);
    isSearchValid = false;
    return domain.actionDescription(rand.nextInt(domain.numActions()));

  }

  /** Immediately iterates through the required set of searches. */
  private void startAlphaBeta(MinimaxGame domain) {
    AlphaBetaNode rawRoot = (AlphaBetaNode) rootNode;
    // A maxDepth of 0 or less removes the depth cap, leaving only time or a stop request to end
    // deepening.
    while (maxDepth <= 0 || searchDepth <= maxDepth) {
      try {
        MinimaxGame domState = domain.deepCopy();
        // Start at full Range
        Range range = new Range(-1073741823, 1073741823);
        Line passV = new Line(pvHistory);
        long t = System.currentTimeMillis();
        // The root is searched from depth 0 against searchDepth. With searchDepth 0, alphabeta
        // returns the heuristic of the root state immediately, so the first pass yields an empty
        // PV.
        int score = alphabeta(rawRoot, domState, 0, passV, range.minValue, range.maxValue);
        long lastSearchT = System.currentTimeMillis() - t;
        rawRoot.setValue(score, searchDepth, range.minValue, range.maxValue);
        rawRoot.setVisits(iterations);
        rawRoot.setPV(passV.moves, searchDepth);
        pv = passV;
        if (searchDepth > 0) {
          // Scores beyond ±1063741823 lie within 10,000,000 of the ±1073741823 bounds and are
          // treated as forced results. Deepening further cannot change them, so the search stops.
          if (score < -1063741823) {
            String earlyExitReason = "Taking early  exit at depth " + searchDepth + " after "
                                     + (System.currentTimeMillis() - startT) + "ms - loss detected :("
                                     + "    " + range.minValue + " <= " + score + " <= " + range.maxValue;
            if (!quietMode) {
              System.out.println(earlyExitReason);
            }
            return;
          }
          if (score > 1063741823) {
            String earlyExitReason = "Taking early exit at depth " + searchDepth + " after "
                                     + (System.currentTimeMillis() - startT) +"ms - win detected :)"
                                     + "    " + range.minValue + " <= " + score + " <= " + range.maxValue;
            if (!quietMode) {
              System.out.println(earlyExitReason);
            }
            return;
          }
          if (searchMaxSeconds > 0) {
            // The next pass is assumed to take at least as long as the last one. If it would
            // overrun stopT, the search stops now rather than waste a pass that would time out.
            if (System.currentTimeMillis() + lastSearchT  > stopT) {
              String earlyExitReason = "Taking early  exit at depth " + searchDepth + " after "
                                       + (System.currentTimeMillis() - startT) + "ms - not enough time for another pass (~" + lastSearchT + "ms) "
                                       + range.minValue + " <= " + score + " <= " + range.maxValue;
              if (!quietMode) {
                System.out.println(earlyExitReason);
              }
              return;
            }
          }
        }
      } catch (TimeoutException t) {
        return;
      }
      searchDepth++;
    }
  }


  /**
   * @param parent    Parent node in tree to update
   * @param domState  Game State at this node of the search
   * @param depth     How far down the search we are
   * @param parentPV  PV line of parent to modify
   * @param minV      Range minimum estimate
   * @param maxV      Range maximum estimate
   * @return The heuristic (or minimax) value of this state
   */
  private int alphabeta(AlphaBetaNode parent, MinimaxGame domState, int depth, Line parentPV, int minV, int maxV) throws TimeoutException {
    if (listener != null && listener.isStopRequested()) {
      throw new TimeoutException();
    }
    if (searchMaxSeconds > 0) {
      if (System.currentTimeMillis() > stopT) {
        throw new TimeoutException();
      }
    }
    if (domState.isTerminal()) {
      return terminalState(domState, depth);
    } else if (depth == searchDepth) {
      return heuristic(domState, depth);
    }
    if (domState.getTurnType() == TurnType.RANDOM) {
      return weightedAverage(parent, domState, depth, parentPV, minV, maxV);
    }
    boolean isFriend = (activePlayer == domState.getOwner());
    Range range = new Range(minV, maxV);
    int v = isFriend ? -1073741823 : 1073741823;
    int[] order = getOrder(parent, domState, depth, domState.numActions());
    // Move dropping never applies at the root, so every root move is always searched. With
    // moveDropPercentage 30 and 10 moves, 3 are dropped deeper down.
    int toRemove = (depth == 0) ? 0 : ((moveDropPercentage * order.length) / 100);
    int remaining = order.length;
    for (int moveIndex : order) {
      if (toRemove > 0) {
        if (remaining <= toRemove) {
          break;
        }
        // Each move is skipped with probability about (toRemove / 2) / remaining. The earlier
        // break skips whatever remains once only the leftover drop budget is unsearched, so the
        // total dropped is exactly toRemove.
        if (rand.nextInt(remaining--) < (toRemove / 2)) {
          toRemove--;
          continue;
        }
      }

      v = checkPosition(parent, domState, depth, isFriend, range, parentPV, v, moveIndex);
      // On a cutoff, every move searched before the cutoff move gains butterfly credit and the
      // cutoff move gains history credit. getOrder promotes a move only while its histValue
      // exceeds its butterflyValue.
      if (range.maxValue <= range.minValue) {
        if (useHistoryHeuristic) {
          for (int mv : order) {
            if (mv == moveIndex) {
              break;
            }
            long hash = domState.relativeActionHash(mv);
            ABMoveHashEntry mvEntry = (ABMoveHashEntry) moveTable.getOrCreate(hash);
            mvEntry.butterflyValue++;
          }
          long hash = domState.relativeActionHash(moveIndex);
          ABMoveHashEntry mvEntry = (ABMoveHashEntry) moveTable.getOrCreate(hash);
          mvEntry.histValue++;
        }
        return v;
      }
    }
    report(range.minValue, range.maxValue, depth);
    return v;
  }

  /**
   *
   * @param parent The parent node of the tree to update
   * @param domState The game state at this point in the search. Must be of TurnType.RANDOM
   * @param depth The current depth of the search
   * @param parentLine The principle variation line to modify
   * @param minV The low estimate of the current search range
   * @param maxV The high estimate of the current search range
   * @return The weighted average of the scores of all children of parent
   */
  private int weightedAverage(AlphaBetaNode parent, MinimaxGame domState, int depth, Line parentLine, int minV, int maxV)
      throws TimeoutException {
    double combined = 0.0;
    Range range = new Range(minV, maxV);
    // Spoof line used to store best move at this level (but ignore)
    Line savedLine = new Line(-1, -1, -1);
    // Non-positive weights are skipped
    double[] weights = domState.randomActionWeights();
    int[] order = domState.recommendedMoveOrder(activePlayer, searchDepth, depth, -1);
    for (int mv : order) {
      if (weights[mv] <= 0.0)
        continue;
      MinimaxGame nextState = domState.deepCopy();
      ActionInstance ai = domState.generateActions().get(mv);
      nextState.applyActionOrIndex(mv, ai);
      int its = iterations;
      AlphaBetaNode child = null;
      if (debug && parent != null) {
        child = parent.nthChild(mv);
        if (child == null) {
          child = new AlphaBetaNode(domState.getOwner(), parent, mv, nextState.numActions());
          parent.addChild(child);
        }
      }
      // All random outcomes search into the same parentLine with the same bounds. Bounds are not
      // tightened between outcomes.
      int score = alphabeta(child, nextState, depth + 1, parentLine, range.minValue, range.maxValue);
      if (parent != null) {
        updateChild(parent, domState.getOwner(), nextState, mv, iterations - its, score, searchDepth, range);
      }
      combined += weights[mv] * score;
    }
    // Only the range maximum is narrowed by the average. The chance node's own value is the
    // weighted sum of its children's scores, with weights assumed to sum to 1.
    int v = maxV;
    int score = (int) Math.round(combined);
    if (parent != null) {
      parent.meanRandomScore = score;
    }
    boolean newLine = (score < v);
    if (newLine) {
      v = score;
    }
    if (v < range.maxValue) {
      range.maxValue = v;
    }
    parentLine.merge(savedLine);
    return score;
  }

  /**
   * Returns an array indicating the order in which moves should be applied. This takes into account
   * a standard recommended move order as well as the history heuristic and previously-generated PV
   * lines.
   *
   * @param parent Parent node of the move in question.
   * @param domState Game state from which the moves are to be made.
   * @param depth Plys away from the current state the moves are.
   * @return A permutation of the actions available in the game state corresponding to the moves
   */
  private int[] getOrder(AlphaBetaNode parent, MinimaxGame domState, int depth, int actionCount) {
    int pos = 0;

    int[] order = useGameOrder ? domState.recommendedMoveOrder(activePlayer, searchDepth, depth, -1)
                      : FastMaths.randomPermutation(rand, actionCount);
    if (order.length == 1) {
      return order;
    }
    boolean[] isInList = new boolean[actionCount];
    int[] results = new int[actionCount];
    long currentHash = domState.hash();
    if (addAllPv) {
      for (int mv = 0; mv < actionCount; mv++) {
        if (!isInList[mv]) {
          long mvHash = domState.relativeActionHash(mv);
          for (int d = 0; d < pv.moves.length; d++) {
            // A move matches a PV step either by its relative action hash or by the absolute
            // resulting-state hash, taken as the move hash XOR the current state hash. Any PV
            // depth counts here, so moves from transposed lines are promoted too.
            if (pv.dhashes[d] == mvHash || pv.hashes[d] == (mvHash ^ currentHash)) {
              results[pos++] = mv;
              isInList[mv] = true;
              break;
            }
          }
        }
      }
    } else if (depth < pv.moves.length) {
      for (int mv = 0; mv < actionCount; mv++) {
        if (!isInList[mv]) {
          long mvHash = domState.relativeActionHash(mv);
          // With addAllPv off, only the PV step at this same depth is matched, and only while
          // depth is within the previous PV length.
          if (pv.dhashes[depth] == mvHash || pv.hashes[depth] == (mvHash ^ currentHash)) {
            results[pos++] = mv;
            isInList[mv] = true;
          }
        }
      }
    }

    if (useHistoryHeuristic) {
      for (int mv = 0; mv < actionCount; mv++) {
        if (!isInList[mv]) {
          long mvHash = domState.relativeActionHash(mv);
          ABMoveHashEntry mvEntry = (ABMoveHashEntry) moveTable.getOrCreate(mvHash);
          if (mvEntry.butterflyValue < mvEntry.histValue) {
            results[pos++] = mv;
            isInList[mv] = true;
          }
        }
      }
    }

    // Appending the remaining moves in base order keeps results a permutation. Each index appears
    // at most once because of isInList.
    for (int mv : order) {
      if (!isInList[mv]) {
        results[pos++] = mv;
        isInList[mv] = true;
      }
    }
    if (pos == results.length) {
      return results;
    }
    // The result is shorter than actionCount only when the base order omits some actions.
    return Arrays.copyOf(results, pos);
  }

  private void report(int vMin, int vMax, int depth) {
    if (listener != null) {
      // Progress reports are throttled to at most one every 100 ms.
      if (reportT == -1 || System.currentTimeMillis() - reportT >= 100) {
        reportT = System.currentTimeMillis();
        greatestDepth = Math.max(greatestDepth, depth);
        listener.reportProgress("its=" + Formatting.itsDescription(iterations) + ", score=["
                                + Formatting.abValueDescription(vMin) + "<=v<="
                                + Formatting.abValueDescription(vMax) + ", ply=" + depth + "/" + greatestDepth,
            Arrays.copyOf(pv.moves, pv.moves.length), depth);
        if (searchMaxSeconds > 0) {
          // Progress is in thousandths of the budget, matching startWork(1000): elapsed
          // milliseconds divided by seconds.
          listener.reportProgress((int) ((System.currentTimeMillis() - startT) / searchMaxSeconds));
        }
      }

    }
  }

  /**
   * Apply a single move from the incoming game state, then search the resulting position and
   * update the search range.
   *
   * @param parent   Parent node in tree to update
   * @param domState Game State at this point in the search
   * @param depth    How far down the search this position represents
   * @param isFriend Whether the player is moving is us or a notional un-modelled enemy
   * @param range    Range of search, which can be updated
   * @param parentLine The Line including this move.
   * @param parentV  Best score seen so far at this node
   * @param moveIndex The Move to apply at the node
   * @return The heuristic (or minimax) value of the state
   */
  private int checkPosition(AlphaBetaNode parent, MinimaxGame domState, int depth, boolean isFriend, Range range,
                            Line parentLine, int parentV, int moveIndex) throws TimeoutException {
    int v = parentV;
    MinimaxGame nextState = domState.deepCopy();
    ActionInstance ai = domState.generateActions().get(moveIndex);
    nextState.applyActionOrIndex(moveIndex, ai);
    int its = iterations;
    long deltaHash = nextState.hash() ^ domState.hash();
    Line myLine = new Line(moveIndex, nextState.hash(), deltaHash);
    // Children are passed a null node, so below the root only direct children get tree nodes
    // through updateChild. In debug mode, chance nodes create their own child nodes.
    int score = alphabeta(null, nextState, depth + 1, myLine, range.minValue, range.maxValue);
    if (parent != null) {
      updateChild(parent, domState.getOwner(), nextState, moveIndex, iterations - its, score, searchDepth, range);
    }
    boolean newLine = (isFriend && score > v) || (!isFriend && score < v);
    if (newLine) {
      v = score;
    }
    // A friend move raises alpha and an enemy move lowers beta. Alpha and beta meeting or crossing
    // signals the cutoff handled by the caller.
    if (isFriend && v > range.minValue) {
      range.minValue = v;
    }
    if (!isFriend && v < range.maxValue) {
      range.maxValue = v;
    }
    // After a cutoff the child line is not merged, so a refuted move never enters the PV.
    if (range.maxValue <= range.minValue) {
      return v;
    }
    if (newLine) {
      parentLine.merge(myLine);
    }
    return v;
  }

  private static void updateChild(AlphaBetaNode parent, int owner, MinimaxGame state, int idx, int its,
                                  int score, int searchDepth, Range range) {
    AlphaBetaNode child = parent.nthChild(idx);
    if (child == null) {
      child = new AlphaBetaNode(owner, parent, idx, state.numActions());
      parent.addChild(child);
    }
    child.setValue(score, searchDepth, range.minValue, range.maxValue);
    child.setVisits(child.visits() + its);
  }

  public void init(Map<String, Object> params) {
    Map<String, Object> defaults = defaults();
    searchMaxSeconds = (float) JSONUtilities.findDouble(params, "maxSearchSecs", defaults);
    quietMode = JSONUtilities.findBoolean(params, "quietMode", defaults);
    maxDepth = JSONUtilities.findInt(params, "searchDepth", defaults);
    useGameOrder = JSONUtilities.findBoolean(params, "useGameOrder", defaults);
    useQuiescence = JSONUtilities.findBoolean(params, "useQuiescence", defaults);
    useHistoryHeuristic = JSONUtilities.findBoolean(params, "useHistory", defaults);
    // The shortcut default comes from the current field value, not from defaults().
    useShortcuts = JSONUtilities.findBoolean(params, "shortcutMode", useShortcuts);
    // The percentage is clamped to 0–99 so at least one move is always kept at each node.
    moveDropPercentage = Math.max(0, Math.min(99, JSONUtilities.findInt(params, "moveDropPercentage", defaults)));
    addAllPv = JSONUtilities.findBoolean(params, "useAllPv", defaults);
    combinedHeuristicThreshold = JSONUtilities.findInt(params, "combinedHeuristicThreshold", defaults);
  }

  @SuppressWarnings("boxing")
  @Override
  public Map<String, Object> defaults() {
    Map<String, Object> defaults = new HashMap<>();
    defaults.put("maxSearchSecs", 1.0);
    defaults.put("quietMode", true);
    defaults.put("searchDepth", -1);
    defaults.put("useGameOrder", true);
    defaults.put("useQuiescence", true);
    defaults.put("useHistory", true);
    defaults.put("useAllPv", true);
    defaults.put("moveDropPercentage", 0);
    defaults.put("shortcutMode", useShortcuts);
    defaults.put("combinedHeuristicThreshold", 0);
    return defaults;
  }

  /**
   * Shortcut used if only one legal action is available when search is called.
   */
  private String singleActionChoice(MinimaxGame domain) {
    if (!quietMode) {
      System.out.println("Move " + domain.historyCount() + ": returning only legal move, " + domain.actionDescription(0));
    }
    // The shortcut records a single root child for action 0 so the stats consumers still see a
    // node list.
    rootNode.addChild(new AlphaBetaNode(activePlayer, rootNode, 0, 1));
    NodeHelper.fillStats(domain, rootNode, stats, 1, 0);
    stats.put("SortedNodeList", rootNode.children());
    return domain.actionDescription(0);
  }

  private String getFlags() {
    StringBuilder sb = new StringBuilder();
    if (useGameOrder) {
      sb.append("o");
    }
    if (useQuiescence) {
      sb.append("q");
    }
    if (useHistoryHeuristic) {
      sb.append("k");
    }
    if (addAllPv) {
      sb.append("a");
    }
    if (combinedHeuristicThreshold > 0) {
      sb.append("(t=").append(combinedHeuristicThreshold).append(")");
    }
    return sb.toString();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Mobileαβ + ").append(getFlags()).append(" (");
    if (maxDepth > 0) {
      sb.append("depth=").append(maxDepth);
    }
    if (searchMaxSeconds > 0) {
      if (maxDepth > 0) {
        sb.append(", ");
      }
      sb.append("t=").append(Definitions.twodp.format(searchMaxSeconds)).append("s");
    }
    sb.append(")");
    return sb.toString();

  }

  /**
   * Using the current game state, calculates a heuristic value to estimate whether this node of the tree is of high value or not.
   */
  protected int heuristic(MinimaxGame domState, int depth) {
    iterations++;
    MinimaxGame d = domState.deepCopy();
    int dpth = depth;
    if (useQuiescence) {
      // Quiescence always follows the first recommended move until the position is stable. dpth
      // counts these extra plies so terminal scores still reflect their true distance.
      while (!d.isStable()) {
        dpth++;
        d.applyNthAction(d.recommendedMoveOrder(activePlayer, searchDepth, depth, -1)[0]);
        if (d.isTerminal())
          return terminalState(d, dpth);
      }
    }
    int[] scores = d.calcHeuristics();
    int score = 0;
    // Player indices start at 1, so scores[0] is ignored. The score is the active player's
    // heuristic minus every other player's.
    for (int p = 1; p < scores.length; p++) {
      score += (p == activePlayer) ? scores[p] : -scores[p];
    }
    if (d.historyCount() < combinedHeuristicThreshold) {
      // Early in the game, the score difference is scaled by 16384 and the active player's own
      // heuristic breaks ties. For example, a difference of 2 with an own score of 5 gives 32773.
      return (score * 16384) + scores[activePlayer];
    }
    return score;
  }

  //------------- Simple wrapper methods for statistics queries -------------

  public Node rootNode() {
    return rootNode;
  }

  public Map<String, Object> stats() {
    return stats;
  }

  @Override
  public EnumSet<SearchTypes> searchTypes() {
    return EnumSet.of(SearchTypes.HEURISTIC, SearchTypes.TREE, SearchTypes.BASIC);
  }

}
