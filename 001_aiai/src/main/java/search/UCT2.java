/*
 * Runs a Monte Carlo tree search over a Domain and returns the description of the chosen root
 * action. resetSearch builds a fresh root node and must run before continueSearch, which works on
 * a deep copy of the domain and hands it to buildTree. Each iteration of buildTree copies the
 * state again, descends by UCB, expands one child, scores the state with evaluate and adds that
 * result to every node from the new child to the root. After the loop the root children are sorted
 * by rootSelectionMode and the first is returned, with counts and timings left in stats.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.ReflectionHelper;

import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;

import search.book.Book;
import search.node.Node;
import search.node.SimpleNode;
import search.util.Feedback;
import search.util.NodeHelper;
import search.util.NodeSorters;

@ClassDescription(desc="Vanilla UCT implementation balancing exploration and exploitation without any enhancements.")
public class UCT2 extends BaseSearch {
	protected Node rootNode;

	/**
	 * This is a sort of 'call back' that can be used to get progress on the search from either a GUI or from a test case.
	 * But it is only relative to a domain set up for search 
	 */
	protected Feedback feedback;
	WorkerListener listener;

	@Override
	void resetSearch(Domain domain) {
		int n = domain.numActions();
		// The root has no parent and index 0, with one child slot per legal action; isSearchValid
		// stays false until continueSearch starts.
		rootNode = newNode( domain.getOwner(), null, 0, n,domain );
		this.isSearchValid = false;
		domain.prepareForSearch();
	}

	@Override
	protected String continueSearch(WorkerListener searchListener, Domain newDomain, Book endings) throws Exception {
		// Working on a copy keeps the caller's domain unchanged while nodes are expanded.
		Domain domain = newDomain.deepCopy();
		int n = domain.numActions();

		feedback = new Feedback( searchListener, domain, rootNode, searchMaxIterations, searchMaxSeconds, this.getClass().getSimpleName()); 
		listener = searchListener;

		this.isSearchValid = true;
		// With one legal action and shortcuts allowed, the tree is skipped and that action is
		// returned, with stats filled as for one iteration.
		if( n == 1 && allowShortcuts ) {
			return singleActionChoice(domain);
		}
		Node bestMove = buildTree(domain);

		// A null choice puts each root child, or "null" for an empty slot, into the exception text
		// and marks the search invalid.
		if( bestMove == null ) {
			StringBuilder debugText = new StringBuilder();
			debugText.append( new StringBuilder().append(getClass().getSimpleName()).append(" did not find any viable moves with ").append(rootSelectionMode).append(".").toString());
			for(int i=0;i<n;i++) {
				Node child = rootNode.nthChild(i);
				if( child == null ) {
					debugText.append(new StringBuilder().append(i).append(": null\n").toString() );					
				} else {
					debugText.append(new StringBuilder().append(child.toString()).append("\n").toString() );
				}
			}
			this.isSearchValid = false;
			throw new UnsupportedOperationException( debugText.toString() );
		}
		// A child's n() is its action index in the parent, so it maps straight to the action
		// description.
		int bestMoveIndex = bestMove.n();
		return domain.actionDescription(bestMoveIndex);
	}

	/** Build a tree */
	protected Node buildTree(Domain domain) throws Exception {
		long start_at = System.currentTimeMillis();
		// A negative limit disables that bound; for example searchMaxSeconds 0.5 gives stop_at 500
		// ms after start.
		long stop_at = start_at + (long)(searchMaxSeconds * 1000.0);

		int iterations = 0;
		stats.clear();
		feedback.notifyStart();
		while(
				(searchMaxIterations < 0 || iterations < searchMaxIterations)
				&&
				(searchMaxSeconds < 0 || System.currentTimeMillis() <= stop_at)
				) {
			// Each iteration gets its own copy, since descending and expanding apply actions to
			// it.
			Domain domState = domain.deepCopy();
			domState.reify();

			try {
				Node twig = descendTree(domState, rootNode);
				Node leaf = expandTree(domState,twig);
				runSimulation(domState, leaf);
				backpropagate(leaf, domState );

				feedback.heartbeat(iterations, start_at);
				if( listener != null && listener.isStopRequested() ) {
					break;
				}
			} catch( Exception e ) {
				if( !quietMode ) {
					throw new Exception("Error at iteration " + iterations + " state: " + ReflectionHelper.dumpDomain(domState),e);
				}
			}
			iterations++;
		}
		double seconds = (System.currentTimeMillis() - start_at) / 1000.0;

		NodeHelper.fillStats(domain, rootNode, stats, iterations, seconds);
		Node bestMove = rootChoice(domain);
		feedback.notifyEnd(bestMove, iterations, start_at);
		return bestMove;
	}

	protected Node descendTree(Domain domState, Node node) {
		Node current = node;
		// descend the tree
		while( current.allVisited() && !domState.isTerminal() ) {
			Node next = UCBChoice(current);
			if(next == null ) {
				return current;
			}
			current = next;
			domState.applyNthAction(current.n());
		}
		return current;
	}

	protected Node expandTree(Domain domState, Node node) {
		if( domState.isTerminal() ) {
			return node;
		}
		int moveIndex = node.newChildIndex();
		// The owner is read before the action is applied, so the child records the player who made
		// the move.
		int childOwner = domState.getOwner();
		this.applyAction(domState, moveIndex);				
		Node child = newNode( childOwner, node, moveIndex, domState.numActions(), domState );
		node.addChild( child );

		return child;
	}


	protected void runSimulation(Domain domState, Node node) {
		// No random playout is played; the state's own evaluation is the result passed up.
		domState.evaluate();
	}

	protected void backpropagate(Node node, Domain domState) {
		Node ptr = node;
		while( ptr != null ) {
			// Each node on the path reads the same final state, so every ancestor gets this
			// iteration's result.
			ptr.addResult(domState);
			ptr = ptr.parent();
		}
	}

	protected Node UCBChoice(Node node) {
		int childCount = node.numActions();
		// A single child is taken without the formula.
		if( childCount == 1 ) {
			return node.nthChild(0);
		}
		Node best_choice = null;
		double best_value = Double.NEGATIVE_INFINITY;
		for( int i=0;i<childCount;i++ ) {
			Node ptr = node.nthChild(i);
			double value, exploit, explore;
			exploit = ptr.meanValue();
			// Mean value plus expConst times sqrt(2 ln N / n); for example, a parent with 100
			// visits, a child with 10 visits and expConst 1 gives a bonus of about 0.96.
			explore = Math.sqrt(2 * Math.log( node.visits() ) / ptr.visits() ) * expConst;
			value = exploit + explore;
			if( value > best_value ) {
				best_value = value;
				best_choice = ptr;
			} else {
				// An exact tie replaces the current best with probability 1/childCount.
				if( value == best_value ) {
					if( ThreadLocalRandom.current().nextInt(childCount) == 0) {
						best_choice = ptr;
					}
				}
			}
		}
		return best_choice;
	}

	protected Node newNode(int owner, Node parent, int index, int nChildren, Domain state) {
		// The state argument is not used here.
		return new SimpleNode( owner, parent, index, nChildren );
	}

	protected String singleActionChoice(Domain domain) {
		if( !quietMode ) {
			System.out.println( new StringBuilder().append("Move ").append(domain.historyCount()).append(": returning only legal move, ").append(domain.actionDescription(0)).toString()); 
		}
		Node child = newNode( domain.getOwner(), rootNode, 0, 1, domain );
		rootNode.addChild( child );
		stats.clear();
		stats.put("Iterations", 1);
		stats.put("Seconds", 0.0);
		stats.put("Its/sec", 0);
		stats.put("SortedNodeList",rootNode.children());
		NodeHelper.fillStats(domain, rootNode, stats, 1, 0.0);
		return domain.actionDescription(0);
	}


	protected Node rootChoice(Domain domain) {
		// options[0] is the best child under rootSelectionMode; the full sorted list stays in
		// stats.
		Node[] options = NodeSorters.sort(rootNode, domain, rootSelectionMode);
		stats.put("SortedNodeList", options);
		return options[0];
	}

	@Override
	public Node rootNode() {
		return rootNode;
	}

	@Override
	public EnumSet<SearchTypes> searchTypes() {
		return EnumSet.of( SearchTypes.MONTE_CARLO, SearchTypes.TREE );
	}

	@Override
	public boolean isCompatible(Domain game) {
		return true;
	}

}
