/*
 * Chooses a move by Monte Carlo tree search over a Domain. Each iteration works on a reified deep
 * copy: it walks down fully explored nodes by UCB, UCB1-Tuned or weighted random choice at chance
 * turns, and expands one untried child. It then scores the state with a random playout, a
 * last-good-move playout or the domain's own evaluation, and adds the result to every node back to
 * the root. Terminal children are marked known, and known wins push solved values and depths up to
 * their parents. resetSearch must run before each continueSearch. With hashing on, nodes for the
 * same position hash share one table entry, and the move table, response map and TD map keep what
 * playouts learn across iterations of one search.
 */
package search;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.TurnType;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.ReflectionHelper;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.book.Book;
import search.hash.HashTable;
import search.hash.UctHashEntry;
import search.node.DisplayNode;
import search.node.HashNode;
import search.node.Node;
import search.node.SimpleNode;
import search.node.SolvingNode;
import search.util.Formatting;
import search.util.NodeFeedback;
import search.util.NodeHelper;
import search.util.NodeSorters;

@ClassDescription(desc = "Grand Unified UCT (random ordering and improved win propagation).")
public final class GUCT extends BaseSearch
{
	private static final String LAST_GOOD_MOVE = "lastGoodMove";
   private static final String EXTEND_PROCESSING = "extendProcessing";
   /**
    * The key string "endGameFast" is both read from config and stored as the rootSelectionMode
    * value passed to NodeSorters.
    */
   private static final String KILL_ME_QUICK              = "endGameFast";
   private static final String IGNORE_DEPTH_UNLESS_WIN    = "ignoreDepthUnlessWin";
   private static final String USE_DOMAIN_SORT            = "useDomainSort";
   private static final String USE_TD                     = "useTD";
   private static final String GAME_SMART_PLAYOUTS        = "smartPlayouts";

   /**
    * UCB adds a plain exploration bonus to the mean; UCB1Tuned scales the bonus by the child's
    * variance, capped at 0.25.
    */
   public enum NodeSelectionMethod { UCB, UCB1Tuned }

   private int maxPlayoutLength = 100;
   private boolean smartPlayouts = true;
   private boolean useTD = false;

   public static final String MCTS_NODE_SELECTION_METHOD = "nodeSelectionMethod";
   public static final String USE_GUCT_HASHING           = "useGuctHashing";

   /**
    * Set by propagateValue whenever a known child's value is pushed into its parent during
    * selection.
    */
   public boolean isPartiallySolved = false;
   public HashTable table;
   private HashTable moveTable;

   private int tableSize;

   /**
    * Created per search in continueSearch and used by buildTree for start, heartbeat and end
    * notifications.
    */
   private NodeFeedback feedback;
   private SolvingNode rootNode;
   private WorkerListener listener;

   private boolean useHashing=true;
   private int activePlayer;
   private boolean extendProcessing=false;
   private boolean lastGoodMove=false;
   /**
    * Counts playout moves taken from the responses map in findGoodMove.
    */
   private int hits;

   private NodeSelectionMethod nodeSelectionMethod = NodeSelectionMethod.UCB1Tuned ;

   /**
    * A copy of the params given to init, reapplied on every resetSearch after resetFlags.
    */
   private Map<String, Object> initialParams;
   /**
    * Maps the hash delta of a move to the hash delta of the reply that followed it in a winning
    * playout; lookups use the state's last hash delta as key.
    */
   private Map<Long,Long>      responses;

   /**
    * Hash delta after each applyAction in the current simulation, paired by index with owners;
    * only the first 1000 moves are recorded.
    */
   private final long[]     history = new long[1000];
   private final int[]      owners = new int[1000];

   /**
    * Next free slot in history and owners; reset to 0 before each simulation, so descent moves are
    * overwritten and only playout moves count.
    */
   private int hindex;

   /**
    * Decayed playout results keyed by move hash delta, cleared on every reset.
    */
   private final Map<Long,Double> tdMap = new HashMap<Long, Double>();

   @Override
   public void init(Map<String, Object> params)
   {
      super.init(params);
      setFlags(params);
      // Copied so that later changes to the caller's map do not alter what resetSearch reapplies.
      initialParams = new HashMap<String, Object>(params);
   }

   @Override
   public Map<String, Object> defaults()
   {
      Map<String, Object> defaults = super.defaults();
      defaults.put( "hashTableSize", 24);
      defaults.put( "extendProcessing", extendProcessing);
      defaults.put( LAST_GOOD_MOVE, lastGoodMove );
      defaults.put( MCTS_NODE_SELECTION_METHOD, nodeSelectionMethod.toString() );
      defaults.put( USE_TD, Boolean.FALSE );
      return defaults;
   }

   @Override
   void resetSearch(Domain domain)
   {
      // Flags are layered in order: reset values, then init params, then the domain's own config,
      // so domain config wins any conflict.
      domain.prepareForSearch();

      resetFlags();
      setFlags(initialParams);
      setDomainFlags(domain);

      tdMap.clear();
      if ( useHashing )
      {
         // A new table each search, so no node statistics carry over between moves.
         table = new HashTable(UctHashEntry.class, tableSize);
      }
      if ( useHashing && lastGoodMove )
      {
         moveTable = new HashTable(UctHashEntry.class, 12);
      }
      responses = new HashMap<Long,Long>(1000,0.5f);
      if ( !useHashing && !quietMode )
      {
         System.out.println("GUCT Hashing disabled by config");
      }

      int n = domain.numActions();
      // The root has no parent and move index 0; with hashing its statistics come from the table
      // entry for the current position hash.
      rootNode = newNode( domain.getOwner(), null, 0, n, domain );
      isSearchValid = false;
      hits = 0;
   }


    @Override
	protected String continueSearch( WorkerListener searchListener, Domain domain_, Book endings)
   {
	   // Searching a copy leaves the caller's domain untouched.
	   Domain domain = domain_.deepCopy();

      if ( domain.isTerminal())
      {
         throw new UnsupportedOperationException("Can't search domain - in terminal state!  "+Formatting.domainStateString(domain));
      }

      // A root with visits means the tree was not reset since the last search.
      if ( rootNode.visits()!=0 )
      {
         throw new UnsupportedOperationException("Pondering is not enabled yet, but have not been reset!");
      }

      listener = searchListener;
      isSearchValid = false;
      activePlayer = domain.getOwner();

      int n = domain.numActions();
      if ( n==0 )
      {
         throw new UnsupportedOperationException("Domain in illegal state - no moves available!"+Formatting.domainStateString(domain));
      }
      feedback = new NodeFeedback( searchListener, domain, rootNode
                                 , searchMaxIterations
                                 , searchMaxSeconds
                                 , getClass().getSimpleName() );

      // With one legal move and shortcuts allowed, no iterations run.
      if ( n==1 && allowShortcuts )
      {
         return singleActionChoice(domain);
      }
      SolvingNode bestMove = buildTree( domain );
      if ( bestMove==null )
      {
         isSearchValid = false;
         System.out.println("GUCT Search "+toString()+"found no moves.  Returning random move.\n"+Formatting.domainStateString(domain));
         int idx = ThreadLocalRandom.current().nextInt(n);
         return domain.actionDescription(idx);
      }
      // The chosen node's n() is its action index in the root domain, so it maps straight to an
      // action description.
      int bestMoveIndex = bestMove.n();

      isSearchValid = true;
      return domain.actionDescription(bestMoveIndex);
   }

   private void resetFlags()
   {
	   useHashing = true;
      expConst = DEFAULT_EXPLORATION_CONSTANT;
      extendProcessing = false;
      lastGoodMove = false;
      useTD = false;
      smartPlayouts = false;
      nodeSelectionMethod = NodeSelectionMethod.UCB1Tuned;
      rootSelectionMode = "score";
   }

   /**
    * Each lookup falls back to the field's current value, so absent keys keep the earlier layer's
    * setting.
    */
   private void setFlags( Object config )
   {
	   useHashing = JSONUtilities.findBoolean( config, USE_GUCT_HASHING, useHashing );
      expConst = (float) JSONUtilities.findDouble( config, "explore", expConst );
      extendProcessing = JSONUtilities.findBoolean( config, EXTEND_PROCESSING, extendProcessing );
      lastGoodMove = JSONUtilities.findBoolean( config, LAST_GOOD_MOVE, lastGoodMove );

      nodeSelectionMethod = NodeSelectionMethod.valueOf( JSONUtilities.findString(config, MCTS_NODE_SELECTION_METHOD, nodeSelectionMethod.toString()) );

      // The three root selection flags are checked in turn and a later one overrides an earlier
      // one, so useDomainSort wins when all are set.
      if ( JSONUtilities.findBoolean(config, KILL_ME_QUICK, false) )
      {
         rootSelectionMode = KILL_ME_QUICK;
      }
      if ( JSONUtilities.findBoolean(config, IGNORE_DEPTH_UNLESS_WIN, false) )
      {
         rootSelectionMode = IGNORE_DEPTH_UNLESS_WIN;
      }
      if ( JSONUtilities.findBoolean(config, USE_DOMAIN_SORT, false) )
      {
         rootSelectionMode = USE_DOMAIN_SORT;
      }
      if ( !useHashing && !quietMode )
      {
         System.out.println("GUCT Hashing disabled by config");
      }
      // A missing size falls back to the defaults map (24); zero or a negative size turns hashing
      // off.
      tableSize = JSONUtilities.findInt( config, "hashTableSize", defaults() );
      if ( tableSize <= 0 )
      {
    	  useHashing = false;
      }

      maxPlayoutLength = JSONUtilities.findInt( config, "playoutMoveLimit", maxPlayoutLength );
      smartPlayouts = JSONUtilities.findBoolean( config, GAME_SMART_PLAYOUTS, smartPlayouts );
      useTD = JSONUtilities.findBoolean( config, USE_TD, useTD );
      if ( useTD && smartPlayouts )
      {
         System.out.println("Smart playouts disabled - TD learning in use");
      }
   }

   private void setDomainFlags(Domain domain)
   {
      Object config = domain.config();
      setFlags( config );
   }

   /**
    * With hashing, nodes whose positions share a hash share one UctHashEntry, so transpositions
    * pool their visits and scores.
    */
   protected SolvingNode newNode( int owner, SolvingNode parent, int n, int nKids, Domain domState )
   {
      if ( useHashing )
      {
         return new HashNode( owner, parent, n, nKids, table.getOrCreate(domState.hash()) );
      }
      return new SimpleNode( owner, parent, n, nKids );
   }

   /**
    * set up for use from an external analysis tool
    * @param depth unused
    * @param maxSeconds max seconds to use
    */
	public void initForAnalysis( int depth, double maxSeconds )
    {
       // Calling init sets quietMode through the params, and it is set again directly afterwards.
       Map<String,Object> params = new HashMap<String, Object>();
       params.put( "quietMode", Boolean.TRUE );
       init(params);
       searchMaxSeconds = maxSeconds;
       quietMode = true;
    }


   protected SolvingNode buildTree( Domain domain)
   {
      long start_at = System.currentTimeMillis();
      // A negative searchMaxSeconds or searchMaxIterations means no limit on that axis; with both
      // negative only a stop request from the listener ends the loop.
      long stop_at = start_at + (long) (searchMaxSeconds * 1000);
      stats.clear();

      feedback.notifyStart();
      int iterations = 0;
      while ( ( searchMaxIterations <0 || iterations < searchMaxIterations ) &&
              ( searchMaxSeconds    <0 || System.currentTimeMillis() <= stop_at )  )
      {
         oneIteration( domain, start_at, iterations );
         iterations++;
         if ( listener != null && listener.isStopRequested() ) break;
      }

      SolvingNode bestMove = (SolvingNode) this.rootChoice( domain);
      // Optionally keep iterating while the best move is unsolved and not the most visited.
      // This may run past the allocated time.
      //===========================================================================
      if ( extendProcessing && !bestMove.isKnown() )
      {
         boolean bestIsMost = true;
         for (DisplayNode dn : rootNode.children())
         {
            if ( dn != null && bestMove.visits() < dn.visits() )
            {
               bestIsMost = false;
               break;
            }
         }
         // Kept so the number of extra iterations can be reported.
         int save = iterations;
         while (!bestMove.isKnown() && !bestIsMost )
         {
            oneIteration( domain, start_at, iterations );
            iterations++;
            if ( listener != null && listener.isStopRequested() ) break;

            bestMove = (SolvingNode) this.rootChoice( domain);
            bestIsMost = true;
            for (DisplayNode dn : rootNode.children())
            {
               if ( dn != null && bestMove.visits() < dn.visits() )
               {
                  bestIsMost = false;
                  break;
               }
            }
         }
         if ( (iterations - save) > 0 )
         {
            System.out.println("Extended by "+(iterations - save) +" iterations");
         }
      }
      // Elapsed time includes any extension.
      double seconds = (System.currentTimeMillis() - start_at)/1000.0;
      NodeHelper.fillStats( domain, rootNode, stats, iterations, seconds );
      feedback.notifyEnd( bestMove, iterations, start_at );
      return bestMove;
   }

   private void oneIteration( Domain domain, long start_at, int iterations )
   {
      // Each iteration starts from a fresh copy of the root position; reify is called on the copy
      // before descent begins.
      Domain domState = domain.deepCopy();
      domState.reify();
      try
      {
         SolvingNode twig = descendTree( domState, rootNode);
         // A node with fewer than visitsBeforeExpansion visits is simulated again instead of
         // growing the tree; -1 is passed as the expansion depth.
         SolvingNode leaf = (twig.visits()<visitsBeforeExpansion) ? twig : expandTree(domState, twig, -1);
         hindex = 0;
         runSimulation( domState , leaf );
         backpropagate( leaf, domState );
         if ( lastGoodMove && useHashing )
         {
            // Learning replays moves from the untouched root domain, so it needs both the root and
            // the final playout state.
            learn( domain, domState, leaf );
         }
         if ( useTD && useHashing )
         {
            updateTD( domState );
         }
      }
      catch( Exception e )
      {
          // Any failure is rethrown with the state string, ending the search.
          Formatting.debugDomain(domState);
          System.out.println("useHashing="+useHashing);
    	  throw new IllegalStateException(Formatting.domainStateString(domState),e);
      }
      feedback.heartbeat( iterations, start_at );
   }

   /**
    * Each visited hash delta decays by 0.9 and gains the final score for the player who made that
    * move; for example, 0 becomes 1 after a win, then 0.9 - 1 = -0.1 after a loss.
    */
   private void updateTD(Domain finalState)
   {
      for ( int hi=0;hi<hindex;hi++)
      {
         Long    hash = history[hi];
         Double  d    = tdMap.get(hash);
         double  value = d==null ? 0.0 : d.doubleValue();
         value *= 0.9;
         value += finalState.mcScore(owners[hi]);
         tdMap.put(hash, value);
      }
   }

   private final void learn( Domain domain, Domain domState, SolvingNode child )
   {
	   Node ptr=child;
      // One slot per move made since the root, filled from the leaf upward through parent links;
      // if the parent chain runs out first, nothing is learned.
      int[] moves = new int[domState.historyCount() - domain.historyCount()];
      for ( int idx=moves.length-1;idx>=0;idx-- )
      {
         if ( ptr==null ) return;
         moves[idx]=ptr.n();
         ptr        = ptr.parent();
      }
      Long lhd = -1L;
      Domain copy = domain.deepCopy();
      for ( int idx=0; idx<moves.length; idx++ )
      {
          int owner = copy.getOwner();
          long lastHash = copy.hash();
          // An index out of range for the replayed position ends learning early.
          if ( moves[idx]<0 || moves[idx]>=copy.numActions() )  return;
          copy.applyNthAction(moves[idx]);
          // XOR of the hashes before and after a move gives a key for that move.
          long hashDelta = copy.hash() ^ lastHash;
          UctHashEntry node = (UctHashEntry) moveTable.getOrCreate(hashDelta);
          // Score is taken from the view of the player who made the move, read before the move was
          // applied.
          int oscore = domState.mcScore( owner);
          node.score += oscore;
          node.visits += 1;
          node.mean = FastMaths.divideByInt(node.score, node.visits);
          Long hd = hashDelta;
          // A win for the mover records this move as the reply to the previous move; a loss
          // removes that pairing only if it is the one stored.
          if (oscore == 1 )
          {
             responses.put(lhd, hd);
          }
          else if (oscore == -1 )
          {
              Long test = responses.get(lhd);
              if (hd.equals(test) )
              {
                responses.remove(lhd);
              }
          }
          // The first move's previous delta is -1, so replies to the root's last move are keyed by
          // -1.
          lhd = hd;
      }
   }

  /**
    * GUCT BACKPROPAGATION.
    * Adds the simulation result to every node from the leaf up to the root.
    */
   protected void backpropagate( SolvingNode node, Domain domState)
   {
	   // The same final state is added at every level; each node's addResult decides how to score
	   // it.
	   for (SolvingNode ptr = node; ptr != null; ptr = (SolvingNode) ptr.parent())
      {
         ptr.addResult( domState);
      }
   }

   /**
    * Sorts the root's children by the root selection mode and picks the first.
    */
   private Node rootChoice( Domain domain)
   {
	   // The sorted list is stored in stats for display, and its first entry becomes the move.
	   Node[] options = NodeSorters.sort( rootNode, domain, rootSelectionMode );
      stats.put("SortedNodeList",options);
      return options[0];
   }

   /**
    * Change this for different domains, or to attempt to use domain knowledge.
    */
   private void runSimulation( Domain domState, SolvingNode node )
   {
      // TD takes precedence over last-good-move, and both need hashing; otherwise a known node is
      // not re-evaluated.
      if ( useTD && useHashing )
      {
         runSimulation(domState);
         return;
      }
      if ( lastGoodMove && useHashing )
      {
         lastGoodMove(domState);
         return;
      }
      if ( !node.isKnown() ) domState.evaluate();
   }

   @SuppressWarnings("PMD.AvoidPrintStackTrace")
   private void runSimulation( Domain domState )
   {
      int stepCounter = 0;
      try
      {
         // With a limit of 100 at most 100 moves are played; a negative limit lets the playout run
         // to a terminal state.
         while (!domState.isTerminal() && (maxPlayoutLength < 0 || stepCounter++ < maxPlayoutLength))
         {
            int numActions = domState.numActions();
            int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
            applyAction( domState, moveIndex);
         }
      }
      catch (Throwable t)
      {
         // A failure is printed, not rethrown, so backpropagation uses the state reached so far.
         if (!quietMode)
         {
            System.out.println(ReflectionHelper.dumpDomain(domState));
         }
         t.printStackTrace();
      }
   }

   private void lastGoodMove( Domain domState )
   {
     // Unlike the random playout, this one has no move limit and runs until the state is terminal.
     while ( !domState.isTerminal() )
     {
        int moveIndex = findGoodMove( domState );
        applyAction( domState, moveIndex );
     }
   }

   private int findGoodMove( Domain domState )
   {
      int numActions = domState.numActions();
      // With a single action no lookup is needed.
      if (numActions == 1) return 0;

      Long lhd = domState.lastHashDelta();
      Long best = responses.get(lhd);
      if (best != null)
      {
         for (int mv = 0; mv < numActions; mv++)
         {
            // Plays the stored reply only if it is still legal here; otherwise a uniform random
            // move is used.
            if (domState.relativeActionHash(mv) == best)
            {
               hits++;
               return (mv);
            }
         }
      }
      return ThreadLocalRandom.current().nextInt(numActions);
   }

   protected SolvingNode expandTree( Domain domState, SolvingNode node, int depth )
   {
      // A known node reached here passes a win up to its parent before being returned unexpanded.
      if ( isFullyExplored(node) || domState.isTerminal() )
      {
         if ( node.isKnown() )
         {
            propagateDepth( (SolvingNode) node.parent(), node );
         }
         return node;
      }
      int moveIndex = -1;
      // The domain's recommended order fixes both the TD scan order and the fallback choice.
      int[] permutation = domState.recommendedMoveOrder(activePlayer, -1, depth, node.visits() );
      if ( useTD && useHashing )
      {
    	  double bestScore = Double.NEGATIVE_INFINITY;
    	  // Among untried children, the one whose hash delta has the highest TD value is picked;
    	  // children with no TD entry are skipped, so none may be chosen.
    	  for ( int mv : permutation )
    	  {
    		  if ( node.nthChild(mv) == null )
    		  {
    			  Long hash = domState.relativeActionHash(mv);
    			  Double d = tdMap.get(hash);
    			  if ( d != null && d > bestScore )
    			  {
    				  moveIndex = mv;
    				  bestScore = d;
    			  }
    		  }
    	  }
      }
      if ( moveIndex == -1 )
      {
    	  // Otherwise take the first unexpanded move in the recommended order
    	  for ( int p : permutation )
    	  {
    		  if ( node.nthChild(p) == null )
    		  {
    			  moveIndex = p;
    			  break;
    		  }
    	  }
      }

      if ( moveIndex==-1 )
      {
         // no unexpanded child left: mark the node as fully explored
         node.setFlag(4);
         return node;
      }
      return addChildNode( domState, node, moveIndex );
   }

   private final SolvingNode addChildNode( Domain domState, SolvingNode node, int moveIndex )
   {
      // The child's owner is the player who makes this move, read before the move is applied.
      int childOwner = domState.getOwner();
      domState.applyNthAction(moveIndex);
      boolean isKnown = domState.isTerminal();
      SolvingNode child = newNode( childOwner, node, moveIndex, domState.numActions(), domState);
      if ( isKnown )
      {
         // A terminal child is solved at once, and a win for its score owner is passed up to the
         // parent straight away.
         float known = domState.mcScore( child.scoreOwner() );
         child.setKnown(domState);
         if ( known==1.0 ) propagateDepth( node, child );
      }
      node.addChild(child);
      return child;
   }

   /**
    * Start at the current root node, and walk (descend) the tree, selecting each child using
    * the UCB algorithm ( meanValue + explorationConst * sqrt( Log(visits to parent) / visits ).
    * Stops at the first node that is not fully explored, or at a terminal state.
    */
	protected SolvingNode descendTree( Domain domState, SolvingNode node )
   {
      // Keep going until at least one child is unexplored, or we hit a terminal state.
      //================================================================================
      SolvingNode current = node;
      // Depth counts levels below the root and is passed to the domain's move ordering.
      for ( int depth=0; isFullyExplored(current) && !domState.isTerminal(); depth++ )
      {
         SolvingNode next = UCBChoice( domState, current, depth );
         // No selectable child means this node is treated as solved from the current state, and a
         // win is passed up.
         if ( next == null ) {
            domState.numActions();
            float known = domState.mcScore( current.scoreOwner() );
            current.setKnown(domState);
            if ( known==1.0 ) {
               propagateDepth( (SolvingNode) current.parent(), current);
            }
            return current;
         }
         current = next;
         // Moves go through applyAction, so they are also recorded in history until hindex is
         // reset.
         applyAction( domState, current.n() );
      }
      return current;
   }

    @Override
	protected void applyAction(Domain domState, int moveIndex)
   {
      // Bounds checks stop recording after 1000 moves without stopping the game.
      if (hindex < owners.length) owners[hindex] = domState.getOwner();
      domState.applyNthAction(moveIndex);
      if (hindex < history.length) history[hindex++] = domState.lastHashDelta();
   }

   private static final boolean isFullyExplored(SolvingNode node)
   {
      // A node counts as fully explored when every child has been visited or flag 4 was set during
      // expansion.
      if ( !node.allVisited() && !node.testFlag(4) )
      {
         return false;
      }
      return true;
   }

   private SolvingNode randomChoice(SolvingNode node, Domain domState)
   {
	   if ( node.numActions()==1 )
	   {
		   SolvingNode child = node.nthChild(0);
		   if ( child.isKnown() )
		   {
			   propagateValue( node, child );
		   }
		   return child;
	   }
      int count = node.numActions();
      if ( count==0 ) return null;
      //=====================================================
      // Use domain weights to pick the child at random
      //=====================================================
      int idx = FastMaths.selectRandom(ThreadLocalRandom.current(), domState.randomActionWeights() );
      return node.nthChild(idx);
   }

   /**
    * Choose the best child using UCB-derived formula
    * @param node the node to choose from
    * @return     the best child node
    */
    protected SolvingNode UCBChoice( Domain domState, SolvingNode node, int depth )
   {
      // With one action there is nothing to weigh, and a known child is passed up directly.
      if ( node.numActions()==1 )
      {
         SolvingNode child = node.nthChild(0);
         if ( child != null && child.isKnown() )
         {
            propagateValue( node, child );
         }
         return child;
      }
      if ( domState.getTurnType() == TurnType.RANDOM )
      {
         return randomChoice( node, domState);
      }

      // visit the children in the domain's recommended move order
      //=============================================================================
      SolvingNode best_choice=null;
      float       best_value=Float.NEGATIVE_INFINITY;
      SolvingNode best_known=null;
      int         best_known_value=Integer.MIN_VALUE;
      SolvingNode least_visited=null;
      int         least_visited_value=Integer.MAX_VALUE;
      // Computed once per call from the parent's visits and shared by every child's bonus.
      float       intRootLog = FastMaths.intRootLog( node.visits());
      float       exploreMultiplier = intRootLog * expConst;

      int count = node.numActions();
      if ( count==0 ) return null;
      int[] moveOrder = domState.recommendedMoveOrder(activePlayer, -1, depth, node.visits() );

      // Known scores are read from the view of the player to move at this node.
      int chooser     = domState.getOwner();
      for ( int idx : moveOrder )
      {
         SolvingNode ptr = node.nthChild(idx);
         if ( ptr != null )
         {
            if ( ptr.isKnown() )
            {
               int  known = ptr.knownScore(chooser);
               if ( known==1 ) propagateValue( node, ptr );
               //=======================================================
               // Known values are now a factor of both score and depth
               //=======================================================
               boolean isBetter = known > best_known_value;
               // Ties between equal known scores prefer a shallower win and a deeper non-win, for
               // example a win at depth 3 over one at depth 5, but a loss at depth 5 over one at
               // depth 3.
               if ( known == best_known_value )
               {
                  if ( known>0 )
                  {
                     isBetter = ptr.depth() < best_known.depth();
                  }
                  else
                  {
                     isBetter = ptr.depth() > best_known.depth();
                  }
               }
               if ( isBetter )
               {
                  best_known_value = known;
                  best_known = ptr;
               }
               // Tracks the least visited known child as the fallback once no unknown child is
               // left.
               int visits = ptr.visits();
               if ( visits < least_visited_value )
               {
                  least_visited = ptr;
                  least_visited_value = visits;
               }
            }
            else
            {
               if (node.isKnown())
               {
                  // Under a solved parent, fully solved children score -1 and others score 1 plus
                  // the reciprocal term, so children with fewer visits come first.
                  float value = ptr.calcFullySolved() ? -1 : 1 + FastMaths.intRootRecip(ptr.visits());
                  if (value > best_value)
                  {
                     best_value = value;
                     best_choice = ptr;
                  }
               }
               else
               {
                  float irrVisits = FastMaths.intRootRecip(ptr.visits());
                  // UCB adds reciprocal times the exploration multiplier to the mean; otherwise
                  // the bonus is also scaled by the square root of the variance plus an
                  // exploration term, capped at 0.25.
                  float value = (nodeSelectionMethod==NodeSelectionMethod.UCB)
                              ? ptr.meanValue()  + irrVisits * exploreMultiplier
                              : (float)(ptr.meanValue() + irrVisits * intRootLog * Math.sqrt( Math.min(0.25,ptr.variance() + Definitions.ROOT_2 * irrVisits * intRootLog) ));

                  if (value > best_value)
                  {
                     best_value = value;
                     best_choice = ptr;
                  }
               }
            }
         }
      }

      // If we have found a move that isn't known, choose that first.
      //================================================================================
      if ( best_choice != null )
      {
         return best_choice;
      }
      // If no unknown moves, then we are left with the known moves.
      //======================================================================================
      if ( best_known != null )
      {
         // With only known children left, the best one's value and depth are pushed into this
         // node.
         propagateValue( node, best_known );
      }
      // least_visited is set whenever best_known is, so the best known child is returned only when
      // neither exists.
      if ( least_visited != null ) return least_visited;
      return best_known;
   }

   protected void propagateValue( SolvingNode n, SolvingNode child )
   {
      // Sets the flag even when either node is null.
      isPartiallySolved = true;
      if ( n!=null && child != null )
      {
         n.propagateKnown(child,child.depth()+1);
      }
   }

   protected static void propagateDepth( SolvingNode n, SolvingNode child )
   {
      if ( n!=null && child != null )
      {
         // Unlike propagateValue, only a child whose owner wins is passed up, one level deeper.
         if ( child.ownerWins() )
         {
            n.propagateKnown(child,child.depth()+1);
         }
      }
   }
   @Override
   protected String displayName()
   {
      return "Grand Unified UCT";
   }

   @Override
	public EnumSet<SearchTypes> searchTypes()
   {
      return EnumSet.of( SearchTypes.MONTE_CARLO, SearchTypes.TREE, SearchTypes.BASIC,
    		             SearchTypes.HASHING, SearchTypes.RANDOM_AWARE );
   }

   /**
    * If there is only one action available, it is daft to go through all of the normal processing
    * to pick the best action.  We just return the only choice.
    * @param domain current domain
    * @return the 'best' (only) move as a string
    */
   protected String singleActionChoice( Domain domain )
   {
      if ( !quietMode ) {
         System.out.println("Move "+domain.historyCount()+": returning only legal move, "+domain.actionDescription(0) );
      }
      // A single child is built only so stats and display show the one move with one iteration.
      SolvingNode child = newNode( domain.getOwner(), rootNode, 0, 1, domain);
      rootNode.addChild(child);
      stats.clear();
      stats.put("SortedNodeList",rootNode.children());
      NodeHelper.fillStats( domain, rootNode, stats, 1, 0.0 );
      return domain.actionDescription(0);
   }
    /**
    * @return a string representing the "type" of player this is
    */
   @Override
   public String toString()
   {
      // For example, the default UCB1Tuned with root mode "score" gives "Grand Unified
      // UCT(U1-T,rSel=s, secs=..." with the seconds formatted by Definitions.twodp.
      return (displayName()+
              "("+(useTD ? "td," : "")+
              (lastGoodMove ? "lgm," : "")+
              (nodeSelectionMethod == NodeSelectionMethod.UCB1Tuned ? "U1-T," : "")+
              "rSel="+rootSelectionMode.substring(0,1)+
              (extendProcessing ? "+" : "")+
              ", "+
              ( (expConst != DEFAULT_EXPLORATION_CONSTANT ) ? "exp="+Definitions.twodp.format(expConst)+", ": "") +
              ( (searchMaxIterations>0) ? "its="+searchMaxIterations+", ": "") +
              "secs="+Definitions.twodp.format(searchMaxSeconds) +
                ")"
             );
   }
   @Override public SolvingNode rootNode() { return rootNode; }

   @Override
   public boolean isCompatible( Domain game )
   {
      // Accepts every domain.
      return true;
   }
}
