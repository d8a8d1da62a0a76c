/*
 * Plays a configured number of games from fresh domain instances and probes each turn with a short
 * search, a search ten times longer, a null-move search and one short search per legal action,
 * then plays the move the long search recommends. The per-turn values feed counters for hot turns,
 * momentum, correction, depth, drama, buried and surprising moves, lead changes and decisiveness,
 * plus effective and good move tallies for index 0 (all players) and each player index. At the end
 * the totals become two-decimal strings stored in config. paragraph and results later read those
 * keys, so doCalculations must run first. searchVal always probes a deep copy, so the game being
 * played changes only through applyNthAction.
 */
package aiai.analysis.statistics.report;

import aiai.core.Definitions;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.utility.json.JSONParserException;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.AlphaBeta;
import search.GUCT;
import search.Search;
import search.WorkerListener;
import search.node.Node;
import search.node.SolvingNode;

/**
 * Computes several different quality measures.
 */
public final class QualityInfo extends BaseGameStat
{
  /**
   * Config key for the short search time in seconds; the long search gets ten times this value.
   */
  private static final String T_SEARCH_TIME = "qualitySearchTime";
  private static final String HOTNESS = "hotness";

  /**
   * Config key for the margin below the best value within which an action still counts as
   * effective; the default is 0.1.
   */
  private static final String T_COUNT_MOVES_WITHIN = "effectiveComplexityMovesWithin";

  private static final String EFFECTIVE_MOVE_PCT = "effectiveMovePct";
  private static final String EFFECTIVE_MOVE_MEAN = "effectiveMoveMean";
  private static final String EFFECTIVE_MOVE_GAME_SPACE = "effectiveMoveGS";
  private static final String GOOD_MOVE_PCT = "goodMovePct";
  private static final String GOOD_MOVE_MEAN = "goodMoveMean";
  private static final String GOOD_MOVE_GAME_SPACE = "goodeMoveGS";

  /**
   * Sentinel move indices for searchVal; they are negative so they never clash with real action
   * indices, which start at 0.
   */
  private static final int NULL_SEARCH = -1;
  /**
   * Evaluates the position as it stands, without applying any move first.
   */
  private static final int TOP_SEARCH = -2;

  private static final String MOMENTUM = "momentum";
  private static final String CORRECTION = "correction";
  private static final String DEPTH = "depth";
  private static final String DRAMA = "drama";
  private static final String BURIED_MOVES = "buriedMoved";
  private static final String SURPRISING_MOVES = "surprisingMoves";
  private static final String LAST_LEAD_CHANGE = "lastLeadChange";
  private static final String DECISIVENESS = "decisiveness";
  /**
   * Config key for the number of games to play; the default is the Long 10, so it is read through
   * Number.intValue.
   */
  private static final String NUM_GAMES = "qualityGameCount";

  //-------------------------------------------------------------------------

  class SearchResults
  {
    /**
     * Score from the point of view of the player to move in the game passed to searchVal, not the
     * player to move in the probed copy.
     */
    final double value;
    final boolean isSolved;
    /**
     * Non-zero only when the best child is a solved SolvingNode; terminal and unsolved results
     * carry 0.
     */
    final int depth;
    /**
     * Action index the search chose, or -1 when the probed position was already terminal.
     */
    final int recommended;

    public SearchResults(double value, boolean isSolved, int depth, int recommended)
    {
      this.value = value;
      this.isSolved = isSolved;
      this.depth = depth;
      this.recommended = recommended;
    }
  }

  //-------------------------------------------------------------------------

  /**
   * Constructor.
   *
   * @param dw     The domain wrapper.
   * @param parent The details of the analysis being carried out.
   */
  public QualityInfo(final DomainWrapper dw, final GameReport parent) throws IOException, JSONParserException
  {
    super(dw, parent);
  }

  //-------------------------------------------------------------------------

  /**
   * Calculates the info.
   */
  @Override
  protected void doCalculations(WorkerListener listener)
  {
    // Every per-turn array below is indexed by history count, so the game loop stops at this
    // length to stay in bounds.
    int MAX_GAME_LEN = DomainUtils.maxGameLength(dw.domain(), 1000);

    int numAgents = dw.initialState().numAgents();

    Color[] playerColours = new Color[numAgents + 1];
    playerColours[0] = Colours.TURDLY.getColour();
    for (int who = 1; who <= numAgents; who++)
    {
      playerColours[who] = Colours.inferPlayerColour(who, dw.domain().getPlayerName(who)).getColour();
    }

    // Per-turn arrays are shared by all games; each game overwrites the entries for the turns it
    // reaches.
    double[] nullScores = new double[MAX_GAME_LEN];
    double[] bestScores = new double[MAX_GAME_LEN];
    double[] worstScores = new double[MAX_GAME_LEN];
    double[] p1Scores = new double[MAX_GAME_LEN];
    // Each row is allocated per turn with one slot per legal action in that turn.
    double[][] allScores = new double[MAX_GAME_LEN][];
    int[] owner = new int[MAX_GAME_LEN];
    double[] turnMean = new double[MAX_GAME_LEN];  // not currently used
    double[] turnSD = new double[MAX_GAME_LEN];    // not currently used

    //---------------------------------------------
    // searches
    Search shortSearch = dw.initialState().isHeuristic() ? new AlphaBeta() : new GUCT();
    // The search type above depends on isHeuristic; both searches get the same quiet and shortcut
    // flags and differ in time budget.
    Map<String, Object> shortParams = shortSearch.defaults();
    shortParams.put("maxSearchSecs", config.get(T_SEARCH_TIME));
    shortParams.put("quietMode", Boolean.TRUE);
    shortParams.put("shortcutMode", Boolean.FALSE);
    shortSearch.init(shortParams);

    Search longSearch = dw.initialState().isHeuristic() ? new AlphaBeta() : new GUCT();
    Map<String, Object> longParams = shortSearch.defaults();
    // Example: the default 0.1 seconds gives the long search 1.0 second; the value is cast to
    // Number because config may hold any numeric type.
    longParams.put("maxSearchSecs", 10.0 * ((Number) config.get(T_SEARCH_TIME)).doubleValue());
    longParams.put("quietMode", Boolean.TRUE);
    longParams.put("shortcutMode", Boolean.FALSE);
    longSearch.init(longParams);

    //---------------------------------------------

    double movesWithin = ((Number) config.get(T_COUNT_MOVES_WITHIN)).doubleValue();
    int numGames = ((Number) config.get(NUM_GAMES)).intValue();

    // stats
    int hotness = 0;
    // Turns where the best move beats the null move count as hot; ties (delta of 0) count as cold.
    int coldness = 0;
    // These flags start true and are only ever cleared, over every turn of every game.
    boolean allPositive = true;
    boolean allNegative = true;
    boolean increasing = true;
    boolean decreasing = true;
    int leadChanges = 0;
    int criticalMoves = 0;

    // Index 0 sums over all players and indexes 1 to numAgents sum per mover; the sums are
    // averaged at the end.
    double[] effectiveMovePct = new double[numAgents + 1];
    double[] effectiveMoveMean = new double[numAgents + 1];
    double[] effectiveGameSpace = new double[numAgents + 1];

    int[] playerMoveCount = new int[numAgents + 1];

    double[] goodMovePct = new double[numAgents + 1];
    double[] goodMoveMean = new double[numAgents + 1];
    double[] goodMoveGameSpace = new double[numAgents + 1];

    // lastLeadChange, lastPlayerScore, solvedDepth and trailingSum are reset at each game start;
    // the other counters run across all games.
    int lastLeadChange = -1;
    double[] lastPlayerScore = new double[numAgents + 1];
    int solvedDepth = -1;
    int lastLeadChangeSum = 0;
    int decisiveMoves = 0;
    int buriedMoves = 0;
    int surprisingMoves = 0;
    int[] trailingCount = new int[numAgents + 1];
    // Sum of the negative long-search values each player saw in the current game, used for drama.
    double[] trailingSum = new double[numAgents + 1];
    // Sum of absolute gaps between long and short top-search values over all turns.
    double depth = 0;
    int momentum = 0;
    int correction = 0;
    int moveCount = 0;
    double cumDrama = 0;
    int dramaEntries = 0;

    listener.startWork(200);
    listener.reportProgress(this.getClass().getSimpleName());

    //---------------------------------------------
    // main testing

    for (int iteration = 0; iteration < numGames; iteration++)
    {
      // Each game has its own try, so an exception reports failure and prints the trace, then the
      // loop continues with the next game, keeping counters already added.
      try
      {
        Game dom = (Game) dw.newInstance();
        // Clear per-game state before the first turn of the new game.
        Arrays.fill(trailingSum, 0.0);
        Arrays.fill(lastPlayerScore, 0.0);
        solvedDepth = -1;
        lastLeadChange = -1;

        while (!dom.isTerminal() && dom.historyCount() < MAX_GAME_LEN)
        {
          int hCount = dom.historyCount();

          int numActions = dom.numActions();
          int who = dom.getOwner();
          // The mover of each turn is recorded, and playerMoveCount becomes the divisor for
          // per-player averages.
          owner[hCount] = who;
          playerMoveCount[who]++;

          // Value to the mover if they pass instead of moving; compared with the best value below
          // to classify the turn as hot or cold.
          SearchResults nullRes = searchVal(shortSearch, dom, NULL_SEARCH);

          nullScores[hCount] = nullRes.value;
          // Sentinels outside the score range: bestScores is replaced right after, and worstScores
          // is lowered by the per-action minimum.
          bestScores[hCount] = -2.0;  // not a valid result
          worstScores[hCount] = 2.0;  // not a valid result

          allScores[hCount] = new double[numActions];

          double turnSum = 0;
          double turnSumSq = 0;

          int goodMoves = 0;

          // The long search on the current position supplies both the best value and the move that
          // will be played.
          SearchResults topResL = searchVal(longSearch, dom, TOP_SEARCH);

          bestScores[hCount] = topResL.value;

          // The short top search is compared with the long one for depth and surprising turns.
          SearchResults topResS = searchVal(shortSearch, dom, TOP_SEARCH);

          // solvedDepth and lastLeadChange are turn indices within the current game, reset to -1
          // at its start.
          if (topResL.isSolved && solvedDepth == -1)
          {
            solvedDepth = hCount;
          }

          // A negative long-search value means the mover is behind; these sums feed drama.
          if (topResL.value < 0.0)
          {
            trailingCount[who]++;
            trailingSum[who] += topResL.value;
          }

          // A sign flip between this player's previous value and the current one marks a lead
          // change; previous 0.3 and now -0.2 give a product of -0.06. Since lastPlayerScore
          // starts at 0, a player's first turn never counts.
          if (topResL.value * lastPlayerScore[who] < 0.0)
          {
            lastLeadChange = hCount;
          }

          // Surprising: the short search sees a loss while the long search sees a win.
          if (topResS.value < 0.0 && topResL.value > 0.0)
          {
            surprisingMoves++;
          }

          // Example: long 0.6 and short 0.2 add 0.4; the total is scaled by 50 and divided by
          // moveCount at the end.
          depth = depth + Math.abs(topResL.value - topResS.value);

          int decoys = 0;

          // Each action is scored by the short search on the position after it, still from the
          // mover's point of view, so scores compare with topResL.
          for (int n = 0; n < numActions; n++)
          {
            SearchResults res = searchVal(shortSearch, dom, n);

            double score = res.value;

            if (score < worstScores[hCount]) worstScores[hCount] = score;
            allScores[hCount][n] = score;
            turnSum += score;
            turnSumSq += score * score;
            if (score > 0) ++goodMoves;
            // A decoy is an action whose short-search score exceeds the long-search best value.
            if (score > topResL.value) decoys++;
          }

          if (decoys > 0) buriedMoves++;

          // Effective means within movesWithin of the long-search best; with best 0.5 and margin
          // 0.1, 0.45 counts and 0.35 does not. Decoys above the best give a negative difference
          // and always count.
          int ecount = 0;
          for (double val : allScores[hCount])
          {
            if (bestScores[hCount] - val <= movesWithin) ecount++;
          }
          effectiveMoveMean[0] += ecount;
          effectiveMovePct[0] += ecount / (double) numActions;
          // Game space sums log10 of the count per turn, so the counts multiply; counts 2 and 5
          // give 0.301 + 0.699 = 1, shown as "10^1.00". Turns with a count of 0 add nothing, which
          // is a multiplier of 1.
          if (ecount > 0) effectiveGameSpace[0] += Math.log10(ecount);

          effectiveMoveMean[who] += ecount;
          effectiveMovePct[who] += ecount / (double) numActions;
          if (ecount > 0) effectiveGameSpace[who] += Math.log10(ecount);

          goodMoveMean[0] += goodMoves;
          goodMovePct[0] += goodMoves / (double) numActions;
          if (goodMoves > 0) goodMoveGameSpace[0] += Math.log10(goodMoves);

          goodMoveMean[who] += goodMoves;
          goodMovePct[who] += goodMoves / (double) numActions;
          if (goodMoves > 0) goodMoveGameSpace[who] += Math.log10(goodMoves);

          turnMean[hCount] = turnSum / numActions;
          // Standard deviation as the square root of the mean of squares minus the squared mean.
          turnSD[hCount] = Math.sqrt(turnSumSq / numActions - turnMean[hCount] * turnMean[hCount]);

          // Critical: exactly one action scores above 0 while more than one action exists.
          if (goodMoves == 1 && numActions > 1) criticalMoves++;

          // Converts the mover's best value to player 1's view by negating it for any mover other
          // than player 1.
          p1Scores[hCount] = who == 1 ? bestScores[hCount] : -bestScores[hCount];

          allPositive &= p1Scores[hCount] > 0.0;
          allNegative &= p1Scores[hCount] < 0.0;

          // The first turn of a game has nothing to compare with; hCount is a per-game index, so
          // the comparison never crosses games.
          if (hCount > 0)
          {
            increasing &= p1Scores[hCount] >= p1Scores[hCount - 1];
            decreasing &= p1Scores[hCount] <= p1Scores[hCount - 1];

            if (p1Scores[hCount] * p1Scores[hCount - 1] < 0.0) leadChanges++;
          }

          double delta = bestScores[hCount] - nullScores[hCount];
          if (delta > 0)
          {
            hotness++;
          }
          else
          {
            coldness++;
          }

          // Momentum: the player was ahead on their previous turn and is further ahead now, for
          // example 0.2 then 0.4.
          if (lastPlayerScore[who] > 0 && bestScores[hCount] > lastPlayerScore[who])
          {
            momentum++;
          }

          // Correction: the magnitude of the player's value shrank since their last turn; with the
          // 0 start, the first turn never counts.
          if (Math.abs(lastPlayerScore[who]) > Math.abs(topResL.value))
          {
            correction++;
          }

          // Stored for this player's next turn in the same game.
          lastPlayerScore[who] = bestScores[hCount];

          // The loop only runs on non-terminal positions, so the TOP_SEARCH result carries a real
          // action index here.
          dom.applyNthAction(topResL.recommended);

          // Counts turns across all games and is the divisor for most final percentages.
          moveCount++;

          listener.reportProgress(hCount);
        }

        // game ends when we get here
        // Each game adds its own last lead change and the turns left once its result was known.
        lastLeadChangeSum += Math.max(0, lastLeadChange);
        // Turns played from the first position the long search solved to the end; solved at turn
        // 30 in a 40-turn game adds 10.
        decisiveMoves += solvedDepth == -1 ? 0 : dom.historyCount() - solvedDepth;
        // Each player with an mcScore of 1 adds their mean deficit per turn; a trailingSum of -3
        // over 40 turns adds 0.075.
        for (int who = 1; who <= numAgents; who++)
        {
          if (dom.mcScore(who) == 1)
          {
            cumDrama += -trailingSum[who] / dom.historyCount();
            dramaEntries++;
          }
        }
      }
      catch (Exception e)
      {
        // The game loop goes on after this, and the method still ends work again after the last
        // game.
        listener.endWork("QualityInfo failed.");
        e.printStackTrace();
      }
    }

    //---------------------------------------------
    // final stats

    config.put(MOMENTUM, Definitions.twodp.format(100.0 * momentum / moveCount));
    // Most measures are percentages of all turns; drama is averaged over winners instead, with max
    // guarding the case of no winner.
    config.put(CORRECTION, Definitions.twodp.format(100.0 * correction / moveCount));
    config.put(DEPTH, Definitions.twodp.format(50.0 * depth / moveCount));
    config.put(DRAMA, Definitions.twodp.format(100.0 * cumDrama / Math.max(1, dramaEntries)));
    config.put(BURIED_MOVES, Definitions.twodp.format(100.0 * buriedMoves / moveCount));
    config.put(SURPRISING_MOVES, Definitions.twodp.format(100.0 * surprisingMoves / moveCount));
    // Sums each game's last lead-change turn index (0 if none) and divides by the total turns over
    // all games.
    config.put(LAST_LEAD_CHANGE, Definitions.twodp.format(100.0 * lastLeadChangeSum / moveCount));
    config.put(DECISIVENESS, Definitions.twodp.format(100.0 * decisiveMoves / moveCount));

    config.put(EFFECTIVE_MOVE_PCT, Definitions.twodp.format(100.0 * effectiveMovePct[0] / moveCount));
    config.put(EFFECTIVE_MOVE_MEAN, Definitions.twodp.format(effectiveMoveMean[0] / moveCount));
    // Game space is not averaged: it is the total log sum over every turn of every game.
    config.put(EFFECTIVE_MOVE_GAME_SPACE, "10^" + Definitions.twodp.format(effectiveGameSpace[0]));
    config.put(GOOD_MOVE_PCT, Definitions.twodp.format(100.0 * goodMovePct[0] / moveCount));
    config.put(GOOD_MOVE_MEAN, Definitions.twodp.format(goodMoveMean[0] / moveCount));
    config.put(GOOD_MOVE_GAME_SPACE, "10^" + Definitions.twodp.format(goodMoveGameSpace[0]));

    // per-player values
    for (int who = 1; who <= numAgents; who++)
    {
      // Clamped to 1 so a player with no turns divides by 1 rather than 0.
      int hCount = Math.max(1, playerMoveCount[who]);
      config.put(EFFECTIVE_MOVE_PCT + "/" + who, Definitions.twodp.format(100.0 * effectiveMovePct[who] / hCount));
      config.put(EFFECTIVE_MOVE_MEAN + "/" + who, Definitions.twodp.format(effectiveMoveMean[who] / hCount));
      config.put(EFFECTIVE_MOVE_GAME_SPACE + "/" + who, "10^" + Definitions.twodp.format(effectiveGameSpace[who]));
      config.put(GOOD_MOVE_PCT + "/" + who, Definitions.twodp.format(100.0 * goodMovePct[who] / hCount));
      config.put(GOOD_MOVE_MEAN + "/" + who, Definitions.twodp.format(goodMoveMean[who] / hCount));
      config.put(GOOD_MOVE_GAME_SPACE + "/" + who, "10^" + Definitions.twodp.format(goodMoveGameSpace[who]));
    }

    StringBuilder sb = new StringBuilder();

    if (allPositive)
    {
      sb.append("The first player held the advantage throughout the game. ");
    }

    if (allNegative)
    {
      sb.append("The first player never had the advantage. ");
    }

    if (increasing)
    {
      sb.append("First player's position continued to improve throughout the game. ");
    }

    if (decreasing)
    {
      sb.append("First player's position continued to deteriorate throughout the game. ");
    }

    // Integer arithmetic truncates; 7 lead changes in 40 turns give 17.
    sb.append("The lead changed on ").append((100 * leadChanges) / moveCount).append("% of the game turns. ");

    sb.append("Ai Ai found ").append(criticalMoves).append(" critical turn").append(criticalMoves == 1 ? "" : "s").append(" (turns with only one good option).");

    // Share of turns where moving beat passing, using the two counters from each turn.
    config.put(HOTNESS, Definitions.twodp.format(100.0 * hotness / (hotness + coldness)));

    listener.endWork("QualityInfo completed successfully.");
  }


  /**
   * @param move Can be any valid action index, or one of the two special values NULL_SEARCH or TOP_SEARCH.
   * @return The value of the search for the state of the domain directly after the move is applied, or directly after a null move
   * if the move is NULL_SEARCH. If the move is TOP_SEARCH then the value of the best move in the given domain is returned.
   */
  private final SearchResults searchVal(final Search search, final Game dom, final int move) throws Exception
  {
    // Probing a copy keeps the caller's game unchanged whatever move is applied.
    Game copy = dom.deepCopy();

    if (move != TOP_SEARCH)
    {
      if (move == NULL_SEARCH)
      {
        copy.nullMove();
      }
      else
      {
        copy.applyNthAction(move);
      }
    }

    // A terminal copy needs no search: its score for the original mover is exact, so it is marked
    // solved with no recommended action.
    if (copy.isTerminal())
    {
      return new SearchResults(copy.mcScore(dom.getOwner()), true, 0, -1);
    }

    // The search returns the chosen action as a string; its index in the copy selects the matching
    // child of the root node.
    String best = search.search(null, copy, null);
    int action = DomainUtils.actionIndex(copy, best);

    Node bestNode = search.rootNode().nthChild(action);
    double value = 0;

    // A solved child gives an exact score for the original mover and its depth.
    if (bestNode instanceof SolvingNode && ((SolvingNode) bestNode).isKnown())
    {
      return new SearchResults(((SolvingNode) bestNode).knownScore(dom.getOwner()), true, ((SolvingNode) bestNode).depth(), action);
    }
    else
    {
      // The node's mean value is negated when the node scores for another player, so the result is
      // always from the original mover's view.
      value = bestNode.scoreOwner() == dom.getOwner() ? bestNode.meanValue() : -bestNode.meanValue();
    }

    return new SearchResults(value, false, 0, action);
  }

  //-------------------------------------------------------------------------

  /**
   * The configuration parameters for the info gathering.
   *
   * @return The default parameters.
   */
  @Override
  public Map<String, Object> params()
  {
    // Default values for every key that doCalculations reads from config.
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put(T_SEARCH_TIME, 0.1);
    params.put(T_COUNT_MOVES_WITHIN, 0.1);
    params.put(NUM_GAMES, 10L);
    return params;
  }

  /**
   * Sets the configuration parameters from the config object.
   *
   * @param params The parameters.
   */
  @Override
  public void setParams(final Map<String, Object> params)
  {
    // don't need to calculate anything here
    config.putAll(params);
  }

  //-------------------------------------------------------------------------

  /**
   * @param sb The string builder to add the table of contents item to.
   */
  @Override
  public void htmlTableOfContents(final StringBuilder sb)
  {
    // Anchor names must match the h2 ids written in paragraph.
    sb.append("<li><a href=\"#" + this.getClass().getSimpleName() + "_effective\">Good/Effective moves</a></li>\n");
    sb.append("<li><a href=\"#" + this.getClass().getSimpleName() + "_quality\">Quality Measures</a></li>\n");
  }

  /**
   * @param report The string builder to add the section of report to.
   */
  @Override
  public void paragraph(final StringBuilder report)
  {
    report.append("<div class=\"section\">\n");

    report.append("<h2 id=\"" + this.getClass().getSimpleName() + "_effective\">Good/Effective moves</h2>\n");

    report.append("<table class=\"compact_report\">\n");
    // One column per player, read from the domain's agent count.
    int numPlayers = dw.domain().numAgents();
    report.append("<tr><th>Measure</th><th>All players</th>");
    for (int who = 1; who <= numPlayers; who++)
    {
      report.append("<th>Player ").append(who).append("</th>");
    }
    report.append("</tr>\n");
    // Each cell reads a key written by doCalculations; per-player keys are the base key plus "/"
    // and the player index.
    report.append("<tr><td>Mean % of effective moves</td>").append("<td>").append(config.get(EFFECTIVE_MOVE_PCT)).append("</td>");
    for (int who = 1; who <= numPlayers; who++)
    {
      report.append("<td>").append(config.get(EFFECTIVE_MOVE_PCT + "/" + who)).append("</td>");
    }
    report.append("</tr>\n");
    report.append("<tr><td>Mean no. of effective moves</td>").append("<td>").append(config.get(EFFECTIVE_MOVE_MEAN)).append("</td>");
    for (int who = 1; who <= numPlayers; who++)
    {
      report.append("<td>").append(config.get(EFFECTIVE_MOVE_MEAN + "/" + who)).append("</td>");
    }
    report.append("</tr>\n");
    report.append("<tr><td>Effective game space</td>").append("<td>").append(config.get(EFFECTIVE_MOVE_GAME_SPACE)).append("</td>");
    for (int who = 1; who <= numPlayers; who++)
    {
      report.append("<td>").append(config.get(EFFECTIVE_MOVE_GAME_SPACE + "/" + who)).append("</td>");
    }
    report.append("</tr>\n");

    report.append("<tr><td>Mean % of good moves</td>").append("<td>").append(config.get(GOOD_MOVE_PCT)).append("</td>");
    for (int who = 1; who <= numPlayers; who++)
    {
      report.append("<td>").append(config.get(GOOD_MOVE_PCT + "/" + who)).append("</td>");
    }
    report.append("</tr>\n");
    report.append("<tr><td>Mean no. of good moves</td>").append("<td>").append(config.get(GOOD_MOVE_MEAN)).append("</td>");
    for (int who = 1; who <= numPlayers; who++)
    {
      report.append("<td>").append(config.get(GOOD_MOVE_MEAN + "/" + who)).append("</td>");
    }
    report.append("</tr>\n");
    report.append("<tr><td>Good move game space</td>").append("<td>").append(config.get(GOOD_MOVE_GAME_SPACE)).append("</td>");
    for (int who = 1; who <= numPlayers; who++)
    {
      report.append("<td>").append(config.get(GOOD_MOVE_GAME_SPACE + "/" + who)).append("</td>");
    }
    report.append("</tr>\n");
    report.append("</table>\n");

    // Read again here only to show the margin in the footnote.
    double movesWithin = ((Number) config.get(T_COUNT_MOVES_WITHIN)).doubleValue();

    report.append("<p class=\"footnote\">These figures were calculated over a single game.</p>\n");
    report.append("<p class=\"footnote\">An <em>effective move</em> is one with score ").append(movesWithin).append(" of the best move (including the best move). -1 (loss) <= score <= 1 (win)</p>\n");
    report.append("<p class=\"footnote\">A <em>good move</em> has a score > 0. Note that when there are no good moves, an multiplier of 1 is used for the game space calculation.</p>\n");

    report.append("</div>\n");


    report.append("<div class=\"section\">\n");

    report.append("<h2 id=\"" + this.getClass().getSimpleName() + "_quality\">Quality Measures</h2>\n");

    report.append("<table class=\"compact_report\">\n");
    report.append("<tr><th>Measure</th><th>Value</th><th>Description</th></tr>");
    // Values come from config; without a prior doCalculations run, append writes "null".
    report.append("<tr><td>Hot turns</td><td>").append(config.get(HOTNESS)).append("%</td><td>A hot turn is one where making a move is better than doing nothing.</td></tr>");
    report.append("<tr><td>Momentum</td><td>").append(config.get(MOMENTUM)).append("%</td><td>% of turns where a player improved their score.</td></tr>");
    report.append("<tr><td>Correction</td><td>").append(config.get(CORRECTION)).append("%</td><td>% of turns where the score headed back towards equality.</td></tr>");
    report.append("<tr><td>Depth</td><td>").append(config.get(DEPTH)).append("%</td><td>Difference in evaluation between a short and long search.</td></tr>");
    report.append("<tr><td>Drama</td><td>").append(config.get(DRAMA)).append("%</td><td>How much the winner was behind before their final victory.</td></tr>");
    report.append("<tr><td>Foulup Factor</td><td>").append(config.get(BURIED_MOVES)).append("%</td><td>Moves that looked better than the best move after a short search.</td></tr>");
    report.append("<tr><td>Surprising turns</td><td>").append(config.get(SURPRISING_MOVES)).append("%</td><td>Turns that looked bad after a short search, but good after a long one.</td></tr>");
    report.append("<tr><td>Last lead change</td><td>").append(config.get(LAST_LEAD_CHANGE)).append("%</td><td>Distance through game when the lead changed for the last time.</td></tr>");
    report.append("<tr><td>Decisiveness</td><td>").append(config.get(DECISIVENESS)).append("%</td><td>Distance from the result being known to the end of the game.</td></tr>");
    report.append("</table>\n");

    report.append("<p class=\"footnote\">")
        .append("These figures were calculated over a single representative* game, ")
        .append("and based on the measures of quality described in \"Automatic Generation and Evaluation of Recombination Games\" (Cameron Browne, 2007). ")
        .append("(* Representative, in the sense that it is close to the mean game length.)")
        .append("</p>\n");

    report.append("</div>\n");
  }
  //-------------------------------------------------------------------------

  /**
   * This stat is always updated.
   */
  @Override
  protected boolean updateRequired()
  {
    // Always true, so the stat is recomputed on every update.
    return true;
  }

  @Override
  protected List<String> results()
  {
    List<String> results = new ArrayList<String>();
    // Only hotness is exported, and it must stay in the same position as its header.
    results.add(config.get(HOTNESS).toString());
    return results;
  }

  @Override
  protected List<String> headers()
  {
    List<String> headers = new ArrayList<String>();
    // Header order must match the order of values in results.
    headers.add("Hot position %");
    return headers;
  }

  @Override
  public boolean isGameConsumer()
  {
    return false;
  }
}
