/*
 * Tracks Monte Carlo statistics and proven outcomes for one search-tree node, keeping extra
 * debugging state: the action labels, hash and history count of the state it was built from.
 * Children are created through newChildIndex(dom), which hands out a random unclaimed slot, and
 * are stored by addChild at their own index. addResult accumulates playout scores until setKnown
 * or propagateKnown marks the node proven through flag bit 1. From then on, the winners bitmask
 * and depth drive every report. Flag bit 2 caches calcFullySolved, which recurses over all
 * children.
 */
package search.node;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FastMaths;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import search.util.Formatting;

/**
 * A class of node struct useful for debugging and examining trees after a search
 * has been completed, but which are unnecessarily verbose as a general trait
 */
public class VerboseSolvingNode extends CommonNode implements SolvingNode {
	/**
	 * Likely want to revise to a generic measure?
	 */
	protected int winners;
	/**
	 * Running sums of playout scores and of their squares; meanValue and meanSq are these divided
	 * by visits.
	 */
	protected int value;
	protected int valueSq;
	protected int visits;
	/**
	 * Integer.MAX_VALUE means no proven depth yet, so valueDescription then omits the " in ...
	 * moves" suffix.
	 */
	protected int depth = Integer.MAX_VALUE;
	protected float meanValue;
	protected float meanSq;
	protected VerboseSolvingNode[] children;
	/**
	 * Snapshot of the constructing domain, used only to build the error message when the node no
	 * longer matches the domain passed to newChildIndex.
	 */
	protected final String[] actions;
	protected final long hash;
	protected final int histCount;
	
	/**
	 * Bit 1 marks the node as known and bit 2 caches the fully-solved result.
	 */
	private int flags;
	
	public VerboseSolvingNode(int owner, Node parent, int n, Domain dom)
	{
		super(owner, parent, n, dom.numActions());
		
		actions = new String[dom.numActions()];
		for (int i = 0; i < dom.numActions(); ++i) {
			actions[i] = dom.actionDescription(i);
		}
		hash = dom.hash();
		histCount = dom.historyCount();
	}
	
	@Override
	public int newChildIndex()
	{
		throw new UnsupportedOperationException("Use newIndex(dom) instead!");
	}
	
	public int newChildIndex(Domain dom) 
	{
		// A differing action count means the caller reached this node from another state; the
		// message prints both states so the mismatch can be traced.
		if (expectedChildren != dom.numActions())
			throw new UnsupportedOperationException("Node has changed.  Original was " + "hash=" + hash + ", histcount=" + histCount + ", actions:" + Arrays.toString(actions) + "\nNew: " + "hash=" + dom.hash() + ", histcount=" + dom.historyCount() + Formatting.domainStateString(dom));
				
		if (children == null)
			children = new VerboseSolvingNode[expectedChildren];

		//Start anywhere
		int offset = ThreadLocalRandom.current().nextInt(expectedChildren);
		
		for (int i = 0; i < expectedChildren; ++i)
		{
			if (children[offset] == null)
			{
				return offset;
			}
			
			offset++;
			if (offset == expectedChildren)
				offset = 0;
		}
		
		return -1;
	}
	
	@Override
	public void addChild(Node child)
	{
		if (children == null)
			children = new VerboseSolvingNode[expectedChildren];
		// The slot comes from the child's own index, so it must lie below expectedChildren.
		// Re-adding the same index still increments actualChildren.
		children[child.n()] = (VerboseSolvingNode) child;
		actualChildren++;
	}
	
	@Override
	public void addResult(Domain domain) {
		visits++;
		int mcScore = domain.mcScore(owner);
		value += mcScore;
		valueSq += mcScore * mcScore;
		
		// Once known, the means are frozen, because meanValue() reports knownScore(owner) instead.
		if (!isKnown())
		{
			meanValue = FastMaths.divideByInt(value, visits);
			meanSq = FastMaths.divideByInt(valueSq, visits);
		}
	}
	
	@Override
	public float meanValue() 
	{
		return isKnown() ? knownScore(owner) : meanValue;
	}

	@Override
	public int visits() {
		return visits;
	}
	
	@Override
	public String conciseDescription(int player)
	{
		if (isKnown()) 
		{
			switch(knownScore(player))
			{
				case 1:
					return "W";
				case -1:
					return "L";
				default:
					return "=";
			}
		}
		
		// Maps a mean in [-1, 1] onto a percentage, e.g. mean 0.2 gives 60%. It is flipped to 40%
		// when reported for a player other than the score owner.
		double pct = 50.0f * (1 + meanValue());
		if (scoreOwner() != player) 
		{
			pct = 100.0f - pct;
		}
		
		return (int)pct + "%";
	}
	
	@Override
	public String valueDescription()
	{
		StringBuilder description = new StringBuilder();
		
		if (isKnown()) 
		{		
			// winners holds one bit per player number (1 << player). Zero is a draw, the owner's
			// bit alone is a win, the owner's bit with others set is a joint win, and any other
			// set lists only other players.
			if (winners == 0) 
			{
				description.append("Draw");				
			}
			else if (winners == (1 << owner)) 
			{
				description.append("Win");				
			}
			else if ((winners & (1 << owner)) != 0) 
			{
				description.append("Joint win (");
				for (int i = 1; i < 32; ++i) 
				{					
					if ((winners & (1 << i)) != 0) 
					{
						description.append("#").append(i);					
					}
				}
				description.append(")");
			}
			else 
			{
				description.append("Loss");
			}
			
			if (depth != Integer.MAX_VALUE) 
			{
				description.append(" in ");
				// Without a full solve the depth is only a bound, so "<=" is inserted.
				if (!calcFullySolved())
					description.append(" <= ");
				description.append(depth).append(" moves");
			}
		}
		
		else {			
			description.append(Definitions.twodp.format(50*(1+meanValue()))).append('%');
		}
		
		return description.toString();
	}
	
	@Override
	public String description(Domain dom, String label)
	{
		StringBuilder description = new StringBuilder();
		try {
			description.append((dom.historyCount() + 1)).append(". ");
			description.append(label).append(" ");
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		description.append(valueDescription());
		
		return description.toString();
	}

	@Override
	public VerboseSolvingNode[] children()
	{
		if (children == null)
			children = new VerboseSolvingNode[expectedChildren];
		return children;
	}
	
	@Override
	public VerboseSolvingNode nthChild(int nth)
	{
		return children == null ? null : children[nth];
	}
	
	@Override
	public boolean isKnown()
	{
		return testFlag(1);
	}

	@Override
	public void setKnown(Domain domain)
	{
		setFlag(1);
		
		// Always checks players 1 and 2, even when numAgents reports fewer. Every player with a
		// positive score is recorded as a winner.
		for (int i = 1; i <= 2 || i <= domain.numAgents(); ++i)
		{
			if (domain.mcScore(i) > 0)
				winners |= (1 << i);
		}

		visits++;
		// A terminal state is proven at depth 0.
		depth = 0;
		
		setFlag(2);//Might not be true
	}

	@Override
	public boolean calcFullySolved() 
	{
		if (testFlag(2))//Cached still valid
			return true;
		
		//Must be all children fully solved for inner nodes
		if (actualChildren < expectedChildren)
			return false;
		
		// Flag 2 is set first and cleared at the first child that is not fully solved. The result
		// is therefore true only if all children are.
		setFlag(2);
		
		for (SolvingNode child : children) 
		{
			if (!child.calcFullySolved()) 
			{
				clearFlag(2);
				break;
			}
		}
				
		return testFlag(2);
	}
	
	@Override
	public void propagateKnown(SolvingNode node, int ndepth)
	{
		// Merges a known child's outcome into this node. The first known child sets winners and
		// depth outright, and later children replace or adjust them according to whether the
		// owner's bit is present.
		int nflags = node.winners();
		int fowner = 1 << owner;
		
		//If I'm the only one searched, after all children are evaluated I'm a known node
		if (!isKnown()) 
		{
			setFlag(1);
			winners = nflags;
			depth = ndepth;
		}
		else 
		{
			if ((winners & fowner) > 0) //Owner has a win on me
			{
				if ((nflags & fowner) == 0)
				{					
					winners = nflags;
					depth = ndepth;
				}
				//Let the highest number of winners win, owners and neutrals preferred
				else if (BitTwiddling.countBits(winners) < BitTwiddling.countBits(nflags)) {
					winners = nflags;
					depth = ndepth;
				}
				//Shortest win or longest loss - if transpositions are used I might need to do some looping
				else if (node.scoreOwner() == owner)
				{
					if (depth > ndepth) {
						depth = ndepth;
					}
				}
				else 
				{
					if (depth < ndepth) {
						depth = ndepth;
					}				
				}
			}
			else if (winners == 0) 
			{
				// Against a current draw, another draw can only lengthen the depth. A decided
				// child without the owner's bit replaces it.
				if (nflags == 0) 
				{
					if (depth < ndepth) {
						depth = ndepth;
					}
				}
				else if ((nflags & fowner) == 0) {
					winners = nflags;
					depth = ndepth;					
				}
			}
			else 
			{
				//Opp has a win on me
				if (nflags != 0 && (nflags & fowner) == 0)
				{
					//Shortest win or longest loss
					if (node.scoreOwner() == owner)
					{
						if (depth < ndepth) {
							depth = ndepth;
						}
					}
					else 
					{
						if (depth > ndepth) {
							depth = ndepth;
						}				
					}				
				}
			}
		}
	}
	
	@Override
	public void updateDepth(SolvingNode node, int ndepth)
	{
		//If it has an exactly equivalent known node then we can change the depth here
		if (isKnown() && node.isKnown() && node.scoreOwner() == scoreOwner() && node.winners() == winners())
		{			
			//For owner wins, update to shortest route to a win
			if (ownerWins())
				depth = Math.min(depth, ndepth);
			else
				depth = Math.max(depth, ndepth);	
		}
	}
	
	@Override
	public int depth() { return depth; }
	
	@Override
	public void setDepth(int newDepth) { depth = newDepth; }
	
	@Override
	public boolean ownerWins()
	{
		if (!isKnown()) return false;
		if (winners == 0) return false;
		if ((winners & (1 << owner)) != 0) return true;
		return false;
	}
	
	@Override
	public boolean ownerLoses()
	{
		if (!isKnown()) return false;
		if (winners == 0) return false;
		if ((winners & (1 << owner)) == 0) return true;
		return false;
	}
	
	@Override
	public int knownScore(int player)
	{
		// Returns 1 if the player's bit is set, -1 if other players won, and 0 when the node is
		// unproven or drawn.
		if (!isKnown()) return 0;
		if (winners == 0) return 0;
		if ((winners & (1 << player)) != 0) return 1;
		return -1;
	}

	@Override
	public int winners() {
		return winners;
	}

	@Override
	public void setFlag(int flag) {
		flags |= flag;		
	}

	@Override
	public void clearFlag(int flag) {
		flags &= ~flag;		
	}

	@Override
	public boolean testFlag(int flag) {
		if ((flags & flag) != 0) return true;
		return false;
	}
	
	@Override
	public float variance()
	{
		// E[x²] − E[x]². For example, scores +1 and −1 give meanSq 1 and mean 0, so the variance
		// is 1.
		return meanSq - (meanValue * meanValue);
	}
	
	@Override
	public void init(int vsts, int val) 
	{
		// valueSq and meanSq are not set here, so variance() reflects only results added through
		// addResult.
		this.visits = vsts;
		this.value = val;
		
		if (!isKnown())
			this.meanValue = FastMaths.divideByInt(value, visits);
	}
}
