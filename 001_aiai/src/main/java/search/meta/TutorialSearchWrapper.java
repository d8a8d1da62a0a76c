/*
 * Expands each root action one ply, scores terminal results directly and runs a delegate search on
 * the rest, grafting each delegate root under its own root as that action's child. Along the way
 * it records whether any action wins at once and whether any delegate subtree is a known win for
 * the owner. Children are normally ranked by score. The tutorial sort is used only when a delayed
 * win exists, no preferred immediate win exists, and a random draw exceeds winPct, so the chosen
 * move can be weaker. init must run to configure the delegate and winPct; search then fills the
 * shared root and stats that callers read.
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
 * {@link TutorialSearchWrapper} runs a delegate search on the position after each root move.
 * <p>
 * When a delayed win is found it may randomly choose to play badly, depending on the win percentage
 */
@ClassDescription(desc = "αβ Tutorial Search")
public final class TutorialSearchWrapper implements Search
{
	/**
	 * init replaces this with the delegate named in the config. It is reused for each root action,
	 * so its rootNode and stats are read right after each call.
	 */
	private Search delegate = new MobileAlphaBeta();
	private AlphaBetaNode rootNode;
	private final Map<String,Object>	stats=new HashMap<>();
	private boolean isSearchValid;

	private boolean stayBelow=false, stayAbove=false, takeImmediateWins=true, useShortcuts=true;
	/**
	 * Controls how often a found delayed win is kept; see the random draw in search.
	 */
	private int winPct=50;

	public TutorialSearchWrapper()
	{
		super();
	}

	@Override
	public String search(final WorkerListener toNotify,final Domain domain,final Book book) throws Exception
	{
		final int ROOTACTIONS=domain.numActions();
		// A fresh root is built on every call and sized for all root actions, so children from an
		// earlier search never mix into this one.
		rootNode = new AlphaBetaNode(domain.getOwner(), null,0,ROOTACTIONS);
		isSearchValid=false;

		// Only one action: no need to search
		if (useShortcuts && domain.numActions()==1)
		{
			isSearchValid=true;
			return singleActionChoice(domain);
		}

		final long startTime=System.currentTimeMillis();
		int iterations=0,cumDepth=0;
		boolean isImmediateWin=false,isDelayedWin=false;
		for(final int n:domain.recommendedMoveOrder(domain.getOwner(),-1,-1,-1))
		{
			// Each action works on its own deep copy, so the caller's domain stays at the root
			// position.
			final Domain cd=domain.deepCopy();
			cd.applyNthAction(n); // 1-ply

			if (cd.isTerminal())
			{
				final int mcScore=cd.mcScore(domain.getOwner());
				// A win maps to +Integer.MAX_VALUE/2, a loss to its negation and anything else to
				// 0, and the child counts as one visit and one iteration.
				final int score= (mcScore==1) ? Integer.MAX_VALUE/2 : (mcScore==-1) ? -(Integer.MAX_VALUE/2) : 0;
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
				final AlphaBetaNode holderNode = transformToChild(rootNode, (AlphaBetaNode) delegate.rootNode(), n);
				rootNode.addChild(holderNode); // copy the child search tree from this move into the search tree at the 1st level

				// A delayed win is a delegate subtree whose value is known and favours the owner;
				// wins that end the game at once are tracked separately as immediate wins.
				isDelayedWin|=( holderNode.isKnown() && holderNode.ownerWins() );

				cumDepth+=getValueIfPresent(delegate.stats(),"Depth");
				iterations+=getValueIfPresent(delegate.stats(),"Iterations");
			}
		}

		final long dur=System.currentTimeMillis()-startTime;

		NodeHelper.fillStats(domain,rootNode,stats,iterations,dur / 1000.0d); // Convert to seconds

		// nextInt(100) yields 0..99, so with winPct 50 the draw exceeds it for 51..99, a 49%
		// chance of playing badly. winPct 99 or more never plays badly and a negative value always
		// does, once a delayed win exists. An immediate win blocks this only while
		// takeImmediateWins is true.
		final boolean playBadly=isDelayedWin&&ThreadLocalRandom.current().nextInt(100)>winPct && (!isImmediateWin || !takeImmediateWins);

		if (isImmediateWin)
		{
			System.out.println("Immediate win detected.");
		}
		if (isDelayedWin)
		{
			System.out.println("Delayed win detected. Win% is "+winPct+" have randomly decided to play "+(playBadly ? "badly" : "well"));
		}

		// Playing badly ranks children with the tutorial sort using stayAbove and stayBelow;
		// otherwise they are ranked by score, which puts a winning child first.
		final Node[] sortedNodeList=playBadly ? NodeSorters.tutorialSort(rootNode,stayAbove,stayBelow,domain.getOwner()) : NodeSorters.sort(rootNode,domain,"score");
		stats.put("SortedNodeList",sortedNodeList);
		// This is an integer average over all root actions, and terminal ones add no depth:
		// delegate depths 6 and 2 plus one terminal action give 8/3 = 2.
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
	 * Wraps the delegate's root as a child of parent carrying action index n, so the sorters and
	 * the delayed-win check see one subtree per root action.
	 */
	private static AlphaBetaNode transformToChild(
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
		defs.put("stayAbove",Boolean.FALSE);
		defs.put("stayBelow",Boolean.FALSE);
		defs.put("takeImmediateWins",takeImmediateWins);
		// Defaults publish "win%", which init reads back; an explicit "winPct" entry takes
		// precedence.
		defs.put("win%",winPct);
		return(defs);
	}

	@Override
	public void init(final Map<String, Object> config)
	{
		final String searchType=JSONUtilities.findString(config,"searchType", MobileAlphaBeta.class.getSimpleName());
		// This wrapper's own shortcutMode is read before the shared map is changed for the
		// delegate below.
		useShortcuts = JSONUtilities.findBoolean(config,"shortcutMode", useShortcuts);
		stayAbove = JSONUtilities.findBoolean(config,"stayAbove",stayAbove);
		stayBelow = JSONUtilities.findBoolean(config,"stayBelow",stayBelow);
		takeImmediateWins = JSONUtilities.findBoolean(config, "takeImmediateWins", takeImmediateWins);
		// If neither winPct nor win% is present, the current value is kept, which is 50 unless
		// init already changed it.
		winPct = JSONUtilities.findInt(config,"winPct",JSONUtilities.findInt(config,"win%",winPct));
		// The same map is passed to the delegate, so the delegate's shortcut mode is off; the
		// caller's map also keeps this change.
		config.put("shortcutMode", Boolean.FALSE);

		delegate= SearchUtils.namedSearch(searchType);
		delegate.init(config);
	}

	protected String singleActionChoice(final Domain domain)
	{
		// Records one child for action 0, with one iteration and zero seconds, and returns action
		// 0 without running the delegate.
		rootNode.addChild(new AlphaBetaNode(domain.getOwner(),rootNode,0,1));
		NodeHelper.fillStats(domain,rootNode,stats,1,0.0d);
		stats.put("SortedNodeList",rootNode.children());
		return(domain.actionDescription(0));
	}

	@Override
	public boolean isSearchValid(){return(isSearchValid);}

	@Override
	public AlphaBetaNode rootNode()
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
	public boolean isCompatible(final Domain domain)
	{
		// Compatibility is decided entirely by the current delegate.
		return delegate.isCompatible(domain);
	}
}
