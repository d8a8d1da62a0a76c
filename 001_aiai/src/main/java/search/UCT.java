/*
 * Chooses a move by plain Monte Carlo tree search. Each iteration copies the domain, walks down
 * from the root by UCB while nodes report all children visited, adds one new child, scores the
 * reached state with a single evaluate call rather than a random playout, and adds that result to
 * every node back up to the root. The tree lives in rootNode, which resetSearch builds afresh.
 * When the budget ends, rootChoice ranks the root's children by rootSelectionMode and returns the
 * first.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.FastMaths;
import aiai.core.utility.ReflectionHelper;

import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;

import search.book.Book;
import search.node.Node;
import search.node.SimpleNode;
import search.util.Feedback;
import search.util.NodeHelper;
import search.util.NodeSorters;

@ClassDescription(desc = "Vanilla UCT implementation balancing exploration and exploitation without any enhancements.")
public class UCT extends BaseSearch
{
	protected Node						rootNode;
	protected Feedback					feedback;
	WorkerListener						listener;
	//-------------------------------------------------------------------------------------------------

	@Override
	void resetSearch(Domain domain)
	{
		final int n = domain.numActions();
		// The root gets one child slot per legal action and is owned by the player to move;
		// isSearchValid stays false until continueSearch sets it.
		rootNode = newNode(domain.getOwner(), null, 0, n, domain);
		isSearchValid = false;
		domain.prepareForSearch();
	}
	
	@Override
	protected String continueSearch(WorkerListener searchListener, Domain newDomain, Book endings) throws Exception
	{
		final Domain domain = newDomain.deepCopy();			// work with a copy of the domain not to mess the original
		final int n = domain.numActions();
		feedback = new Feedback(searchListener, domain, rootNode, searchMaxIterations, searchMaxSeconds, getClass().getSimpleName());
		listener = searchListener;
		isSearchValid = true;
		
		// With one legal action and shortcuts allowed, no tree is built.
		if (n == 1 && allowShortcuts)
			return singleActionChoice(domain);
		
		Node bestMove = buildTree(domain);
		
		// No best move: each root child is listed in the message, the search is marked invalid and
		// an exception is thrown.
		if (bestMove == null)
		{
			StringBuilder debugText = new StringBuilder();
			debugText.append(getClass().getSimpleName()+" did not find any viable moves with "+rootSelectionMode+".");
			for(int i=0; i<n; i++)
			{
				Node child = rootNode.nthChild(i);
				if (child == null)
					debugText.append(i+": null\n");
				else
					debugText.append(child.toString()+"\n");
			}
			isSearchValid = false;
			throw new UnsupportedOperationException(debugText.toString());
		}
		
		// The node's n is the action index it was created with, so it maps back to an action of
		// the copied domain.
		final int bestMoveIndex = bestMove.n();
		return domain.actionDescription(bestMoveIndex);
	}
	
	/*
	 * Runs the select, expand, simulate and backpropagate loop until the iteration or time budget is used up.
	 */
	protected Node buildTree(final Domain domain) throws Exception
	{
		final long start_at = System.currentTimeMillis();
		// For example 0.5 seconds gives a stop time 500 ms after the start; a negative limit
		// removes that test.
		final long stop_at = start_at+(long)(searchMaxSeconds*1000.0);
		stats.clear();

		feedback.notifyStart();
		
		int iterations = 0;
		while ((searchMaxIterations < 0 || iterations < searchMaxIterations) && (searchMaxSeconds < 0 || System.currentTimeMillis() <= stop_at))
		{
			final Domain domState = domain.deepCopy();			// clone the domain as we will mess about with it
			domState.reify();
			try
			{
				final Node twig 		= descendTree(domState, rootNode);
				final Node leaf 		= expandTree(domState, twig);
				runSimulation(domState, leaf);
				backpropagate(leaf, domState);
				feedback.heartbeat(iterations, start_at);
				
				if (listener != null && listener.isStopRequested())
					break;
			}
			catch (Exception e)
			{
				if (!quietMode) // in quiet mode the failed iteration is skipped
					throw new Exception("Error at iteration "+iterations+" state: "+ReflectionHelper.dumpDomain(domState), e);
			}
			
			// Also reached after a skipped failure, so failed iterations count toward the budget.
			iterations++;
		}
		
		final double seconds = (double)(System.currentTimeMillis() - start_at)/1000.0;
		NodeHelper.fillStats(domain, rootNode, stats, iterations, seconds);
		
		Node bestMove = rootChoice(domain);			
		feedback.notifyEnd(bestMove, iterations, start_at);		
		return bestMove;
	}

	protected Node descendTree(final Domain domState, final Node node)
	{		
		Node current = node;
		// Stops at the first node with an unvisited child, at a terminal state, or when UCBChoice
		// returns null.
		while (current.allVisited() && !domState.isTerminal())
		{
			final Node next = UCBChoice(current);
			if (next == null)
				return current;
			
			current = next;
			// Applied at each step so domState always matches the current node.
			domState.applyNthAction(current.n());
		}
		
		return current;
	}

	protected Node UCBChoice(final Node node)
	{
		final int childCount = node.numActions();
		if (childCount == 1)
			return node.nthChild(0);
		
		Node best_choice = null;
		float best_value = Float.NEGATIVE_INFINITY;
		final float exploreMultiplier = FastMaths.intRootLog(node.visits()) * expConst;	// move constant expression outside loop
		for(int i = 0; i < childCount; i++)
		{
			// No null check, so this must only be called on nodes whose child slots are all
			// filled.
			final Node ptr = node.nthChild(i);

			final float exploit = ptr.meanValue();
			final float explore = FastMaths.intRootRecip(ptr.visits()) * exploreMultiplier;		// UCB formula = root(ln(parent)/me)

			final float value = exploit + explore;
				
			if (value > best_value)
			{
				best_value = value;
				best_choice = ptr;
			}
			else if (value == best_value && ThreadLocalRandom.current().nextInt(childCount) == 0)
				best_choice = ptr;
		}
		return best_choice;
	}
	
	protected Node expandTree(final Domain domState, Node node)
	{
		// A terminal node is returned unchanged, so the backup starts from it.
		if (domState.isTerminal())	// don't expand these nodes 
			return node;
		
		final int moveIndex = node.newChildIndex();

		// Read before the action is applied, so the child is owned by the player who made the
		// move.
		final int childOwner = domState.getOwner();
		applyAction(domState, moveIndex);	// updates the domState
		final Node child = newNode(childOwner, node, moveIndex, domState.numActions(), domState);
		node.addChild(child);
		return child;
	}
	
	protected void runSimulation(final Domain domState, final Node node)
	{
		// No playout: the state at the new child is scored as it stands.
		domState.evaluate();
	}
	
	protected void backpropagate(final Node node, final Domain domState)
	{
		// Every node from the leaf up to and including the root receives the same result.
		for (Node ptr = node; ptr != null; ptr = ptr.parent())
			ptr.addResult(domState);
	}

	protected Node newNode(int owner, Node parent, int index, int nChildren, final Domain state)
	{
		return new SimpleNode(owner, parent, index, nChildren);
	}
	
	protected String singleActionChoice(final Domain domain)
	{
		if (!quietMode)
			System.out.println("Move "+domain.historyCount()+": returning only legal move, "+domain.actionDescription(0));
		
		// Adds the single child at index 0 so the root and the stats report the chosen move.
		final Node child0 = newNode(domain.getOwner(), rootNode, 0, 1, domain);
		rootNode.addChild(child0);		
		
		// Stats are filled as one iteration in zero seconds.
		stats.clear();
		stats.put("Iterations", 1);
		stats.put("Seconds", 0.0);
		stats.put("Its/sec", 0);
		stats.put("SortedNodeList", rootNode.children());
				
		NodeHelper.fillStats(domain, rootNode, stats, 1, 0.0);

		return domain.actionDescription(0);
	}

	protected Node rootChoice(final Domain domain)
	{
		// The first entry of the array sorted by rootSelectionMode is the chosen move.
		Node []options = NodeSorters.sort(rootNode, domain, rootSelectionMode);
		stats.put("SortedNodeList", options);
		return options[0];
	}

	// -------------------------------------------------------------------------------------------------
	
	@Override
	public Node rootNode()
	{
		return rootNode;
	}
	
	@Override
	public EnumSet<SearchTypes> searchTypes() { return EnumSet.of(SearchTypes.MONTE_CARLO, SearchTypes.TREE); }

	@Override
	public boolean isCompatible(final Domain game)
	{
		// Needs nothing beyond the basic domain interface, so any domain is accepted.
		return true;
	}
	
}
