package search.pn;

import aiai.core.domain.Domain;

import search.node.Node;

/**
 * Proof-number search node: proof and disproof are counted from the view of scoreOwner, and
 * Integer.MAX_VALUE stands for infinity.
 */
public abstract class PNNode implements Node
{
    final PNNode parent; // The node this position was reached from
    final int actionIdx; // The move which led to this pos from parent
    final int depth;

    PNNode[] children; // All possible moves from this node

    final int scoreOwner;
    // Numeric value of node.  For terminal node, the ones encoding victory for 0, 0.5, 1 represent domain score.  For non-terminal nodes they are heuristic values.
    final double[] scores;

    boolean isSolved;

    int proof;
    int disproof;

    public PNNode(PNNode parent, int scoreOwner, int nPlayers, int move, int depth)
    {
        this.parent = parent;
        this.scoreOwner = scoreOwner;
        // Indexed by player number; evaluate fills only indices 1 to numAgents()-1, so slot 0
        // stays 0.0 and scoreOwner must lie in that range for a solved node to register a win.
        scores = new double[nPlayers];
        isSolved = false;
        actionIdx = move;
        this.depth = depth;
    }

    /** Sets the state value, and determines whether it is determined or not.
     * For terminal states, the score is absolute.  For all
     * other states, nothing is recorded.
     *
     * @param domain The {@link Domain} to check for state values
     */
    public void evaluate(Domain domain)
    {
        // Non-terminal nodes keep isSolved false and scores untouched, so initialise will give
        // them proof = disproof = 1.
        if (domain.isTerminal())
        {
            isSolved = true;
            for (int who = 1; who < domain.numAgents(); who++) {
                scores[who] = domain.mcScore(who);
            }
            return;
        }
    }

    public abstract void recalibrate();

    public abstract PNNode bestChild();

    /** Definitions here:
     * The definition of "proof" is the number of nodes to visit before we confirm this is a win through analysis of all children
     *
     *  If game is done (terminal position)
     *      proof = 0 and dis-proof = infinity for a score of 1 for the score owner
     *      proof = infinity and dis-proof = 0 otherwise
     *
     *  Else if game NOT yet complete and node has not yet been expanded
     *      proof = 1 and dis-proof = 1
     *
     *  Expanded nodes are handled by {@link #recalibrate()}.
     */
    public void initialise()
    {
        if (isSolved)
        {
            // Exact equality with 1 is needed: a draw scored 0.5 counts as a disproof, just like a
            // loss.
            if (scores[scoreOwner] == 1)
            {
                proof = 0;
                // Callers that add disproof numbers must guard against overflow from this value.
                disproof = Integer.MAX_VALUE;
            }
            else
            {
                proof = Integer.MAX_VALUE;
                disproof = 0;
            }
        }
        else
        {
            proof    = 1;
            disproof = 1;
        }
    }

    /**
     * Must run after evaluate, since initialise reads isSolved; an expanded node's numbers come
     * only from its children.
     */
    public void setProofAndDisproofNumbers()
    {
        if (isExpanded())
        {
            recalibrate();
        }
        else
        {
            initialise();
        }
    }

    /**
     * An empty children array counts as unexpanded, so a node with no moves is scored by
     * initialise instead.
     */
    public boolean isExpanded()
    {
        if (  (children != null) &&
              (children.length > 0)
           )
        {
            return true;
        }

        return false;
    }

    @Override
    public PNNode parent()
    {
        return parent;
    }

    public abstract  void expand(Domain dom, int hashSize);

    @Override
    public void addChild(Node child)
    {
        // This node type builds its children array in expand rather than one child at a time.
        throw new UnsupportedOperationException("Used by proof number search only");
    }

    @Override
    public void addResult(Domain domain)
    {
        throw new UnsupportedOperationException("Used by proof number search only");
    }

    @Override
    public boolean allVisited()
    {
        // Once we've been expanded, we've been visited.
        return isExpanded();
    }

    @Override
    public int newChildIndex()
    {
        throw new UnsupportedOperationException("Used by proof number search only");
    }

    @Override
    public int expectedChildren()
    {
        throw new UnsupportedOperationException("Used by proof number search only");
    }

    @Override
    public int numActions()
    {
        return (children==null) ? 0 : children.length;
    }

    @Override
    public Node nthChild(int n)
    {
        return children[n];
    }

    @Override
    public Node[] children()
    {
        return children;
    }

    @Override
    public PNNode dparent()
    {
        return parent;
    }

    @Override
    public float meanValue()
    {
        // Proven wins map to +1 and disproven nodes to -1, so move ordering puts solved wins
        // first.
        if (proof == 0)
        {
            return +1.0f;
        }

        if (disproof == 0)
        {
            return -1.0f;
        }

        // This isn't technically right, but ensures we get sensible move orderings
        return 0.0f;
    }

    @Override
    public int visits()
    {
        // A constant 1 keeps visit-based percentages even across children.
        return 1;
    }

    /**
     * Returns the index of the action that led here from the parent.
     */
    @Override
    public int n()
    {
        return actionIdx;
    }

    @Override
    public int scoreOwner()
    {
        return scoreOwner;
    }

    @Override
    public String valueDescription()
    {
        if (proof == 0)
        {
            return "Win";
        }

        if (disproof == 0)
        {
            return "Loss";
        }
        return "Unknown (p=" + proof + ", d=" + disproof + ")";
    }

    @Override
    public String conciseDescription(int player)
    {
        if (player == scoreOwner)
        {
            return valueDescription();
        }
        return "Unknown";
    }

    @Override
    public String description(Domain dom, String label)
    {
        StringBuilder description = new StringBuilder();

        try
        {
            // Move number is one more than the moves played so far, for example "5. label Win"
            // after four moves.
            description.append(dom.historyCount() + 1).append(". ");
            description.append(label).append(" ");
        }
        catch (Exception e) { e.printStackTrace(); }

        description.append(valueDescription());

        return description.toString();
    }
}
