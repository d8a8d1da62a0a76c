package search.node;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FastMaths;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The plain Monte Carlo tree node: sums the results added for its owner, and records a proven
 * result once one is known.
 */
public class SimpleNode extends CommonNode implements SolvingNode
{
	/** Bit i set when player i wins the known result. */
	protected int winners;
	/** Sum of the Monte Carlo scores added, and of their squares. */
	protected int value;
	protected int valueSq;
	protected int visits;
	/** Moves to the known result; Integer.MAX_VALUE while none is known. */
	protected int depth = Integer.MAX_VALUE;
	protected float meanValue;
	protected float meanSq;
	protected SolvingNode[] children;

	/** Bit 1 marks a known result and bit 2 a fully solved node. */
	private int flags;

	public SimpleNode(int owner, Node parent, int n, int expectedChildren)
	{
		super(owner, parent, n, expectedChildren);
	}

	/** Picks a random empty child slot, so children are expanded in no fixed order. */
	@Override
	public int newChildIndex()
	{
		// With no actions, nextInt(0) would throw, so -1 is returned first.
		if (expectedChildren == 0)
			return -1;

		// Starts at a random slot and wraps, so each slot is tried once. The result is -1 only
		// when every slot is filled.
		int offset = ThreadLocalRandom.current().nextInt(expectedChildren);
		for (int i = 0; i < expectedChildren; ++i)
		{
			if (children == null || children[offset] == null)
				return offset;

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
			children = new SolvingNode[expectedChildren];
		// Only the first fill of a slot is counted.
		if (children[child.n()] == null)
			actualChildren++;
		children[child.n()] = (SolvingNode) child;
	}

	@Override
	public void addResult(Domain domain)
	{
		int mcScore = domain.mcScore(owner);
		visits++;
		value += mcScore;
		valueSq += mcScore * mcScore;

		// Once known, the means are frozen and meanValue() reports the known score instead.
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
	public int visits()
	{
		return visits;
	}

	@Override
	public SolvingNode[] children()
	{
		if (children == null)
			children = new SolvingNode[expectedChildren];
		return children;
	}

	@Override
	public SolvingNode nthChild(int nth)
	{
		// Once the array exists, nth must lie in 0..expectedChildren-1.
		return children == null ? null : children[nth];
	}

	@Override
	public String conciseDescription(int player)
	{
		if (isKnown())
		{
			// knownScore gives 1, -1, or 0 for a draw.
			switch (knownScore(player))
			{
				case 1:
					return "W";
				case -1:
					return "L";
				default:
					return "=";
			}
		}

		// A mean of 0.2 is 60% for the owner and 40% for anyone else.
		double pct = 50.0 * (1 + meanValue());
		if (scoreOwner() != player)
			pct = 100.0 - pct;
		return (int)pct + "%";
	}

	@Override
	public String valueDescription()
	{
		StringBuilder description = new StringBuilder();
		if (isKnown())
		{
			// winners equal to the owner's bit alone means a sole win, and any other set that
			// holds the owner's bit means a shared win.
			if (winners == 0)
				description.append("Draw");
			else if (winners == (1 << owner))
				description.append("Win");
			else if ((winners & (1 << owner)) != 0)
			{
				description.append("Joint win (");
				// Players are numbered from 1, so bit 0 is never set.
				for (int i = 1; i < 32; ++i)
				{
					if ((winners & (1 << i)) != 0)
						description.append("#").append(i);
				}
				description.append(")");
			}
			else
				description.append("Loss");

			if (depth != Integer.MAX_VALUE)
			{
				description.append(" in ");
				// An unsolved subtree may still hold another line, so the depth is only an upper
				// bound.
				if (!calcFullySolved())
					description.append(" <= ");
				description.append(depth).append(" moves");
			}
		}
		else
			description.append(Definitions.twodp.format(50 * (1 + meanValue()))).append('%');

		return description.toString();
	}

	@Override
	public String description(Domain dom, String label)
	{
		StringBuilder description = new StringBuilder();
		description.append(dom.historyCount() + 1).append(". ");
		description.append(label).append(" ");
		description.append(valueDescription());
		return description.toString();
	}

	@Override
	public boolean isKnown()
	{
		return testFlag(1);
	}

	/** A terminal state is known and solved, at depth 0. */
	@Override
	public void setKnown(Domain domain)
	{
		setFlag(1);
		winners = 0;
		// Players 1 and 2 are always checked, even if numAgents reports fewer.
		for (int i = 1; i <= 2 || i <= domain.numAgents(); ++i)
		{
			if (domain.mcScore(i) > 0)
				winners |= (1 << i);
		}
		depth = 0;
		// A terminal state is solved as well as known.
		setFlag(2);
	}

	@Override
	public boolean calcFullySolved()
	{
		if (testFlag(2))
			return true;

		// An inner node is solved only once every child exists and is solved.
		if (actualChildren < expectedChildren || children == null)
			return false;

		for (SolvingNode child : children)
		{
			if (child == null || !child.calcFullySolved())
				return false;
		}
		setFlag(2);
		return true;
	}

	@Override
	public void propagateKnown(SolvingNode node, int ndepth)
	{
		int nflags = node.winners();
		int fowner = 1 << owner;

		if (!isKnown())
		{
			// The first known result from a child is adopted as it is.
			setFlag(1);
			winners = nflags;
			depth = ndepth;
		}
		else if ((winners & fowner) != 0)
		{
			// The owner already wins here: a result without the owner winning replaces it, as does
			// one with more winners; otherwise keep the quicker win or the slower loss.
			if ((nflags & fowner) == 0 || BitTwiddling.countBits(winners) < BitTwiddling.countBits(nflags))
			{
				winners = nflags;
				depth = ndepth;
			}
			else if (node.scoreOwner() == owner)
				depth = Math.min(depth, ndepth);
			else
				depth = Math.max(depth, ndepth);
		}
		else if (winners == 0)
		{
			// A draw is kept against another draw at the longer depth. A result with an opponent
			// winning replaces it, and one the owner wins in leaves it unchanged.
			if (nflags == 0)
				depth = Math.max(depth, ndepth);
			else if ((nflags & fowner) == 0)
			{
				winners = nflags;
				depth = ndepth;
			}
		}
		else if (nflags != 0 && (nflags & fowner) == 0)
		{
			// An opponent wins here already.
			if (node.scoreOwner() == owner)
				depth = Math.max(depth, ndepth);
			else
				depth = Math.min(depth, ndepth);
		}
	}

	@Override
	public void updateDepth(SolvingNode node, int ndepth)
	{
		// Only a known node with the same owner and the same winners counts as equivalent.
		if (isKnown() && node.isKnown() && node.scoreOwner() == scoreOwner() && node.winners() == winners())
		{
			if (ownerWins())
				depth = Math.min(depth, ndepth);
			else
				depth = Math.max(depth, ndepth);
		}
	}

	@Override
	public int depth()
	{
		return depth;
	}

	@Override
	public void setDepth(int newDepth)
	{
		depth = newDepth;
	}

	@Override
	public boolean ownerWins()
	{
		return isKnown() && (winners & (1 << owner)) != 0;
	}

	@Override
	public boolean ownerLoses()
	{
		// A draw is neither a win nor a loss for the owner.
		return isKnown() && winners != 0 && (winners & (1 << owner)) == 0;
	}

	@Override
	public int knownScore(int player)
	{
		// An unknown result or a draw gives 0.
		if (!isKnown() || winners == 0)
			return 0;
		return ((winners & (1 << player)) != 0) ? 1 : -1;
	}

	@Override
	public int winners()
	{
		return winners;
	}

	@Override
	public void setFlag(int flag)
	{
		flags |= flag;
	}

	@Override
	public void clearFlag(int flag)
	{
		flags &= ~flag;
	}

	@Override
	public boolean testFlag(int flag)
	{
		return (flags & flag) != 0;
	}

	@Override
	public float variance()
	{
		// Both means freeze once known, so the variance stops changing then.
		return meanSq - (meanValue * meanValue);
	}

	@Override
	public void init(int vsts, int val)
	{
		visits = vsts;
		value = val;
		// While the result is known, the mean stays frozen, as it does in addResult.
		if (!isKnown())
			meanValue = FastMaths.divideByInt(value, visits);
	}
}
