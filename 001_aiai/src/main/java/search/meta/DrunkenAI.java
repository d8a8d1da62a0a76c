/*
 * Chooses a move by expanding every root action one ply itself and handing each non-terminal
 * result to a delegate search. Each delegate's root is grafted under this search's own root as the
 * child for that action, while terminal results are scored directly. Once every action is covered,
 * it fills the shared stats and ranks the children. They are ranked by score when an immediate win
 * exists and takeImmediateWins is set, and otherwise by the tutorial sort driven by stayAbove and
 * stayBelow. init replaces the constructor's delegate with the one named in the config and
 * configures it.
 */
package search.meta;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import search.MobileAlphaBeta;
import search.Search;
import search.SearchTypes;
import search.SearchUtils;
import search.WorkerListener;
import search.book.Book;
import search.node.AlphaBetaNode;
import search.node.Node;
import search.util.Formatting;
import search.util.NodeHelper;
import search.util.NodeSorters;

/**
 * {@link DrunkenAI} runs a delegate search on the position after each root move
 * and orders the root moves with the tutorial sort
 */
@ClassDescription(desc = "αβ Tutorial Search")
public class DrunkenAI implements Search
{
	/**
	 * The same delegate is reused for every root action, so its rootNode and stats must be read
	 * right after each search call, before the next call replaces them.
	 */
	private Search delegate;
	private AlphaBetaNode rootNode;
	private final Map<String,Object>	stats=new HashMap<>();
	private boolean isSearchValid;

	/**
	 * stayAbove and stayBelow go to the tutorial sort, takeImmediateWins switches to score
	 * ordering when a move wins outright, and useShortcuts enables the single-action return.
	 */
	private boolean stayBelow=false, stayAbove=true, takeImmediateWins=true, useShortcuts=true;

	public DrunkenAI()
	{
		this(new MobileAlphaBeta());
	}

	public DrunkenAI(final Search delegated)
	{
		delegate=delegated;
	}

	@Override
	public String search(final WorkerListener toNotify,final Domain domain,final Book book) throws Exception
	{
		final int ROOTACTIONS=domain.numActions();
		// A fresh root is built on every call and sized for all root actions, so children from an
		// earlier search never mix into this one.
		rootNode = new AlphaBetaNode(domain.getOwner(), null, 0, ROOTACTIONS);
		isSearchValid=false;

		// Only one action: no need to search
		if (useShortcuts && domain.numActions()==1)
		{
			isSearchValid=true;
			return singleActionChoice(domain);
		}

		final long startTime=System.currentTimeMillis();
		int iterations=0,cumDepth=0;
		boolean isImmediateWin=false;
		for(final int n:domain.recommendedMoveOrder(domain.getOwner(),-1,-1,-1))
		{
			// Each action works on its own deep copy, so the caller's domain stays at the root
			// position.
			final Domain cd=domain.deepCopy();
			cd.applyNthAction(n); // 1-ply

			if (cd.isTerminal())
			{
				// A win maps to +Integer.MAX_VALUE/2, a loss to its negation and anything else to
				// 0. The child has no children, one visit, and counts as one iteration.
				final int mcScore=cd.mcScore(domain.getOwner()); final int score= (mcScore==1) ? Integer.MAX_VALUE/2 : (mcScore==-1) ? -(Integer.MAX_VALUE/2) : 0;
				isImmediateWin |= (mcScore==1);
				final AlphaBetaNode childNode = new AlphaBetaNode(domain.getOwner(),rootNode,n,0);
				childNode.setValue(score,0,score,score);
				childNode.setVisits(1);
				iterations++;
				rootNode.addChild(childNode);
			}
			else
			{
				delegate.search(toNotify,cd,book); // search the position after this move with the delegate

				// The child from the delegate search needs to be integrated into the search tree for use in subsequent sorts
				rootNode.addChild(transformToChild(rootNode, (AlphaBetaNode) delegate.rootNode(), n)); // copy the child search tree from this move into the search tree at the 1st level

				cumDepth+=getValueIfPresent(delegate.stats(),"Depth");
				iterations+=getValueIfPresent(delegate.stats(),"Iterations");
			}
		}

		final long dur=System.currentTimeMillis()-startTime;

		NodeHelper.fillStats(domain,rootNode,stats,iterations,dur / 1000.0d); // Convert to seconds

		// For example, if any terminal child scored a win and takeImmediateWins is true, children
		// are ranked by score so that the win comes first; otherwise the tutorial sort decides.
		final Node[] sortedNodeList = (isImmediateWin&&takeImmediateWins) ? NodeSorters.sort(rootNode,domain,"score") : NodeSorters.tutorialSort(rootNode, stayAbove, stayBelow,domain.getOwner());

		stats.put("SortedNodeList",sortedNodeList);
		// This is an integer average over all root actions, and terminal ones add no depth:
		// delegate depths 4 and 5 plus one terminal action give 9/3 = 3.
		stats.put("Depth",cumDepth/ROOTACTIONS);

		// With no ranked child, the domain is dumped and a uniformly random action is returned,
		// and the search still reports itself valid.
		if (sortedNodeList==null||sortedNodeList.length<=0||sortedNodeList[0]==null)
		{
			Formatting.debugDomain(domain);
			isSearchValid=true;
			return domain.actionDescription(ThreadLocalRandom.current().nextInt(domain.numActions()));
		}

		final String bestMove = domain.actionDescription(sortedNodeList[0].n());
		isSearchValid=true;
		if (toNotify!=null)
		{
			// The rate is iterations per second of wall time, and the depth shown is the same
			// average stored in stats.
			toNotify.endWork("Selected move "+bestMove+", depth="+(cumDepth/ROOTACTIONS)+", "+Definitions.nodp.format(((double)iterations)/(((double)dur)/1000.0d))+"its/s");
		}

		return bestMove;
	}

	/**
	 * Reads a numeric stat and treats an absent key as 0, so a delegate that does not report Depth
	 * or Iterations adds nothing.
	 */
	private final static int getValueIfPresent(final Map<String,Object> src,final String key)
	{
		final Number num=(Number)src.get(key);
		return (num==null)?0:num.intValue();
	}

	/**
	 * Wraps the delegate's root as a child of parent carrying action index n, so the sorters see
	 * one subtree per root action.
	 */
	private static Node transformToChild(
			final AlphaBetaNode parent, final AlphaBetaNode child,
			final int n)
	{
		return new AlphaBetaNode(child,parent,n);
	}

	@Override
	public void ponder(final WorkerListener toNotify,final Domain domain,final Book book,final Node root,final String bestMove) throws Exception
	{
		// Always throws, because this wrapper only supports a full search.
		throw new UnsupportedOperationException("Pondering not allowed here!");
	}

	@Override
	public Map<String, Object> defaults()
	{
		// Starts from the delegate's defaults and adds this wrapper's keys. searchType is always
		// reported as MobileAlphaBeta, whatever the current delegate is.
		final Map<String,Object>  defs=delegate.defaults();
		defs.put("searchType", MobileAlphaBeta.class.getSimpleName());
		defs.put("stayAbove",Boolean.TRUE);
		defs.put("stayBelow",Boolean.FALSE);
		defs.put("takeImmediateWins",takeImmediateWins);
		return(defs);
	}

	@Override
	public void init(final Map<String, Object> config)
	{
		// This wrapper's own settings, including shortcutMode, are read before the shared map is
		// changed for the delegate.
		final String searchType=JSONUtilities.findString(config,"searchType", MobileAlphaBeta.class.getSimpleName());
		useShortcuts = JSONUtilities.findBoolean(config,"shortcutMode", useShortcuts);
		stayAbove = JSONUtilities.findBoolean(config,"stayAbove",stayAbove);
		stayBelow = JSONUtilities.findBoolean(config,"stayBelow",stayBelow);
		takeImmediateWins = JSONUtilities.findBoolean(config, "takeImmediateWins", takeImmediateWins);
		// The same map is passed to the delegate, so the delegate's shortcut mode is off; the
		// caller's map also keeps this change.
		config.put("shortcutMode", Boolean.FALSE);

		delegate= SearchUtils.namedSearch(searchType);
		delegate.init(config);
	}

	/**
	 * Records one child for action 0, with one iteration and zero seconds, and returns action 0
	 * without running the delegate.
	 */
	protected String singleActionChoice(final Domain domain)
	{
		rootNode.addChild(new AlphaBetaNode(domain.getOwner(),rootNode,0,1));
		NodeHelper.fillStats(domain,rootNode,stats,1,0.0d);
		stats.put("SortedNodeList",rootNode.children());
		return(domain.actionDescription(0));
	}

	@Override
	public boolean isSearchValid(){return(isSearchValid);}

	@Override
	public Node rootNode()
	{
		return rootNode;
	}

	@Override
	public Map<String,Object> stats()
	{
		return stats;
	}

	@Override
	public String toString()
	{
		return "Tutorial/"+delegate.toString();
	}

	@Override
	public EnumSet<SearchTypes> searchTypes()
	{
		return EnumSet.of(SearchTypes.HEURISTIC,SearchTypes.TREE,SearchTypes.BASIC,SearchTypes.META);
	}

	@Override
	public boolean isCompatible(final Domain game)
	{
		// Compatibility is decided entirely by the delegate.
		return delegate.isCompatible(game);
	}
}
