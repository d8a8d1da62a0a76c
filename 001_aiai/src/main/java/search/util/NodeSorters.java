package search.util;

import aiai.core.Definitions;
import aiai.core.domain.Domain;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.utility.FastMaths;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import search.node.Node;
import search.node.SolvingNode;

public final class NodeSorters
{
	private NodeSorters()
	{
		// Exists only to defeat instantiation.
	}
	
	public static final Node[] sort( Node goalNode, Domain domain, String mode )
	{
		// The search entry returns null on no children, while abSort and tutorialSort return small
		// arrays instead.
		if( goalNode.children() == null || goalNode.children().length == 0 )
			return null;
		
		// The clone lets the child array of goalNode be reordered without touching the tree's own
		// order. The Node objects themselves are shared.
		Node[] options = goalNode.children().clone();
		
		int who = domain.getOwner();
		
		switch( mode )
		{			
		case USE_DOMAIN_SORT: domainSorter( domain, options, who ); return options;
		case "visits":
			// The hash sorters are chosen if any non-null child is a SolvingNode. They cast the
			// whole array, which assumes every element is one.
			if( isSolvingNode( options )  )
				hashVisitSorter( options, who );
			else
				nodeVisitSorter( options, who );
			return options;
			
		case "score":
			if( isSolvingNode( options )  )
				hashScoreSorter( options, who );
			else
				nodeScoreSorter( options, who );
			return options;
			
		case IGNORE_DEPTH_UNLESS_WIN_SORT:
			if( isSolvingNode( options )  )
				hashScoreSorterIgnoreDepthUnlessWin( (SolvingNode[])options, who );
			else
				nodeScoreSorter( options, who );
			return options;

		case DONT_PROLONG_THE_AGONY_SORT:
			if( isSolvingNode( options )  )
				hashScoreSorterLoseQuick( (SolvingNode[])options, who );
			else
				nodeScoreSorter( options, who );
			return options;
			
		case "UCB":
			if( isSolvingNode( options )  )
				hashUCBSorter( goalNode, options, who );
			else
				nodeUCBSorter( goalNode, options, who );
			return options;
		}
		
		// The message lists only two modes even though five more are accepted above.
		throw new UnsupportedOperationException("Don't know how to sort by "+mode+". supported values are "+"visits"+", "+"score" );
		
	}

	public final static Node[] abSort( Node goalNode , Node searchSelection, int who)
	{
		if( goalNode.children() == null || goalNode.children().length == 0 )
			return new Node[] { searchSelection };
		
		Node[] options = goalNode.children().clone();
		
		// Sort by score, not just by visits, then move the search's selection to the front.
		nodeScoreSorter( options, who );
		int selIdx;
		// This scans for the selection by identity. selIdx ends at options.length when it is
		// absent.
		for(	selIdx = 0 ; selIdx < options.length && options[selIdx] != searchSelection ; selIdx++ );
		// A swap happens only when the selection was found past index 0. Otherwise the score order
		// is returned unchanged.
		if(!( selIdx <= 0 || selIdx >= options.length ) )
		{
			options[selIdx] = options[0];
			options[0] = searchSelection;
		}
		
		return options;
	}
	
	public final static Node[] tutorialSort(	Node goalNode ,
																boolean avoidNegative, // Great to stop current negatives from becoming very negative...
																boolean avoidPositive ,  // Useful for teaching how to keep points low 
																int who) // who is whose turn to play
	{
		if( goalNode.children() == null || goalNode.children().length == 0 )
			return new Node[] { };
		
		Node[] options = goalNode.children().clone();
		
		closestToZeroSorter( options, avoidNegative, avoidPositive, who );
	
		return options;
	}

	
	
	/**
	 * A single SolvingNode anywhere in the array is enough to pick the solving path. Nulls are
	 * ignored, and an all-null array picks the plain path.
	 */
	private final static boolean isSolvingNode( Node[] options )
	{
		boolean isHash = false;
		for( Node n: options )
			if( n != null )
				isHash |= n instanceof SolvingNode;
		return isHash;
	}
	
	public static final String DONT_PROLONG_THE_AGONY_SORT = "endGameFast";
	public static final String IGNORE_DEPTH_UNLESS_WIN_SORT = "ignoreDepthUnlessWin";
	public static final String USE_DOMAIN_SORT = "useDomainSort";
	/**
	 * Comparator return conventions: negative puts a before b.
	 */
	public static final int A_BEST = -1;
	public static final int B_BEST = 1;
	public static final int SAME = 0;
	
	private final static void hashScoreSorter( Node[] options, int who )
	{
		// Arrays.sort on objects is stable, so without this shuffle ties would keep the children's
		// stored order every time.
		shuffle(options); // Shuffle first so equal options end up in random order.
		try
		{
			Arrays.sort( (SolvingNode[])options, (SolvingNode a, SolvingNode b) -> 
			{
				a:
				{
					if( b == null && a == null )
						return 0;
					
					if( b == null )
						return -1;
					
					if( a == null )
						return 1;
				}
	
				a:
				{
					if( a.meanValue() > b.meanValue() )
						return -1;
				
					if( a.meanValue() < b.meanValue() )
						return 1;
				}
				
				a:
				{
					// Sort unknowns, most visited first.
					if( !a.isKnown() && !b.isKnown() )
					{
						// Visit counts are non-negative, so this subtraction cannot overflow in
						// practice.
						return b.visits() - a.visits(); 
					}
					
					if( a.isKnown() && !b.isKnown() )
						return a.ownerWins()?-1:1; // If a Owner Wins, then return a before b by returning a negative number.
					
					if( !a.isKnown() && b.isKnown() )
						return b.ownerWins()?1:-1; // If b Owner Wins, then return b before a by returning a positive number.
				}
				
				a:
				{
					// Let's see which wins sooner and return that shallowest win before any other deeper answer.
					if( a.depth() < b.depth() )
						return a.ownerWins() ? -1 : 1;
	
					if( a.depth() > b.depth() )
						return b.ownerWins() ? 1 : -1;
				}
				
				a:
				{
					if( a.ownerWins() )
					{
						// Order winning nodes by the size of their solved subtree.
						return (int) Math.signum(solvedTreeSize(b, b.scoreOwner(),1.0, who) - solvedTreeSize(a, a.scoreOwner(),1.0, who) );
					}
				}
				
				a:
				{
					int aLosses = countChildLosses( a, a.scoreOwner() );
					int bLosses = countChildLosses( b, b.scoreOwner() );
	
					if( aLosses != bLosses )
						return aLosses - bLosses; // If a loses more children, then prioritize b.
					
					int aWins = countChildWins( a, a.scoreOwner() );
					int bWins = countChildWins( b, b.scoreOwner() );
					
					if( aWins != bWins )
						return bWins - aWins; // If a wins more children, prioritize a over b!
					
					
					// The cast through signum keeps small fractional differences in standard
					// deviation from truncating to 0.
					return (int) Math.signum( childVariance( b, b.scoreOwner(), who ) - childVariance( a, a.scoreOwner(), who ) ); //Prioritize greater variance over lesser variance
				}
			});
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println("Options - size = "+options.length);
			for( int i = 0 ; i < options.length ; i++ )
			{
				SolvingNode a = (SolvingNode)options[i];
				if( options[i] == null )
				{
					System.out.print( "options["+i+"]: null" );
				}
				else
				{
					System.out.print(	"options["+i+"]: "+
														"mean="+(options[i].meanValue())+", "+
														"known="+a.isKnown()+", "+
														"wins="+(a.isKnown()&&a.ownerWins())+", "+
														"depth="+a.depth()+", "+
														"losses="+countChildLosses( a, a.scoreOwner() )+", "+
														"wins="+countChildWins( a, a.scoreOwner() )+", "+
														"variance="+(	childVariance( a, a.scoreOwner(), who) 
													));
				}
			}
		}
	}
	
	private static final void hashUCBSorter( Node goalNode, Node[] options, int who)
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		
		// The root-log term depends only on the parent's visits, so it is computed once per sort
		// instead of once per comparison.
		double explorationMultiplier = FastMaths.intRootLog( goalNode.visits() )*Definitions.ROOT_2;
		
		try
		{
			Arrays.sort( (SolvingNode[])options, (SolvingNode a, SolvingNode b) -> 
			{
				a:
				{
					if( b == null && a == null )
						return 0;
					
					if( b == null )
						return -1;
					
					if( a == null )
						return 1;
				}
				
				a:
				{
					// UCB only ranks pairs where both are unknown. If either is known, the
					// comparison falls through to the mean and known-result rules below.
					if( a.isKnown() || b.isKnown() )
						break a;
					
					// Mean plus an exploration bonus that shrinks with the child's visit count,
					// scaled by sqrt(2)·sqrt(log parentVisits) as in UCB1.
					double aUCB = a.meanValue() + FastMaths.intRootRecip( a.visits() ) * explorationMultiplier;
					double bUCB = b.meanValue() + FastMaths.intRootRecip( b.visits() ) * explorationMultiplier;
					
					if( aUCB > bUCB )
						return -1;
					
					if( aUCB < bUCB )
						return 1;
				}
	
				a:
				{
					if( a.meanValue() > b.meanValue() )
						return -1;
				
					if( a.meanValue() < b.meanValue() )
						return 1;
				}
				
				a:
				{
					// Sort unknowns, most visited first.
					if( !a.isKnown() && !b.isKnown() )
					{
						return b.visits() - a.visits(); 
					}
					
					if( a.isKnown() && !b.isKnown() )
						return a.ownerWins()?-1:1; // If a Owner Wins, then return a before b by returning a negative number.
					
					if( !a.isKnown() && b.isKnown() )
						return b.ownerWins()?1:-1; // If b Owner Wins, then return b before a by returning a positive number.
				}
				
				a:
				{
					// Let's see which wins sooner and return that shallowest win before any other deeper answer.
					if( a.depth() < b.depth() )
						return a.ownerWins() ? -1 : 1;
	
					if( a.depth() > b.depth() )
						return b.ownerWins() ? 1 : -1;
				}
				
				a:
				{
					if( a.ownerWins() )
					{
						// Order winning nodes by the size of their solved subtree.
						return (int) Math.signum(solvedTreeSize(b, b.scoreOwner(),1.0, who) - solvedTreeSize(a, a.scoreOwner(),1.0, who) );
					}
				}
				
				a:
				{
					int aLosses = countChildLosses( a, a.scoreOwner() );
					int bLosses = countChildLosses( b, b.scoreOwner() );
	
					if( aLosses != bLosses )
						return aLosses - bLosses; // If a loses more children, then prioritize b.
					
					int aWins = countChildWins( a, a.scoreOwner() );
					int bWins = countChildWins( b, b.scoreOwner() );
					
					if( aWins != bWins )
						return bWins - aWins; // If a wins more children, prioritize a over b!
					
					
					return (int) Math.signum( childVariance( b, b.scoreOwner(), who ) - childVariance( a, a.scoreOwner(), who ) ); //Prioritize greater variance over lesser variance
				}
			});
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println("Options - size = "+options.length);
			for( int i = 0 ; i < options.length ; i++ )
			{
				SolvingNode a = (SolvingNode)options[i];
				if( options[i] == null )
				{
					System.out.print( "options["+i+"]: null" );
				}
				else
				{
					System.out.print(	"options["+i+"]: "+
														"mean="+(options[i].meanValue())+", "+
														"known="+a.isKnown()+", "+
														"wins="+(a.isKnown()&&a.ownerWins())+", "+
														"depth="+a.depth()+", "+
														"losses="+countChildLosses( a, a.scoreOwner() )+", "+
														"wins="+countChildWins( a, a.scoreOwner() )+", "+
														"variance="+(	childVariance( a, a.scoreOwner(), who) 
													));
				}
			}
		}
	}
	
	private static final void hashScoreSorterLoseQuick( SolvingNode[] options, int who )
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		try
		{
			Arrays.sort( options, (SolvingNode a, SolvingNode b) -> 
			{
				a:
				{
					if( b == null && a == null )
						return 0;
					
					if( b == null )
						return -1;
					
					if( a == null )
						return 1;
				}
	
				a:
				{
					if( a.meanValue() > b.meanValue() )
						return -1;
				
					if( a.meanValue() < b.meanValue() )
						return 1;
				}
				
				a:
				{
					// Sort unknowns, most visited first.
					if( !a.isKnown() && !b.isKnown() )
					{
						return b.visits() - a.visits(); 
					}
					
					if( a.isKnown() && !b.isKnown() )
						return a.ownerWins()?-1:1; // If a Owner Wins, then return a before b by returning a negative number.
					
					if( !a.isKnown() && b.isKnown() )
						return b.ownerWins()?1:-1; // If b Owner Wins, then return b before a by returning a positive number.
				}
				
				// Unlike the default sort, depth alone decides here, so quick losses come first as
				// well as quick wins.
				a:
				{
					// Shallower answers come first, whether they are wins or losses.
					if( a.depth() < b.depth() )
						return -1;
	
					if( a.depth() > b.depth() )
						return 1;
				}
				
				a:
				{
					if( a.ownerWins() )
					{
						// Order winning nodes by the size of their solved subtree.
						return (int) Math.signum(solvedTreeSize(b, b.scoreOwner(),1.0, who) - solvedTreeSize(a, a.scoreOwner(),1.0, who) );
					}
				}
				
				a:
				{
					int aLosses = countChildLosses( a, a.scoreOwner() );
					int bLosses = countChildLosses( b, b.scoreOwner() );
	
					if( aLosses != bLosses )
						return aLosses - bLosses; // If a loses more children, then prioritize b.
					
					int aWins = countChildWins( a, a.scoreOwner() );
					int bWins = countChildWins( b, b.scoreOwner() );
					
					if( aWins != bWins )
						return bWins - aWins; // If a wins more children, prioritize a over b!
					
					
					return (int) Math.signum( childVariance( b, b.scoreOwner() , who) - childVariance( a, a.scoreOwner(), who ) ); //Prioritize greater variance over lesser variance
				}
			});
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println("Options - size = "+options.length);
			for( int i = 0 ; i < options.length ; i++ )
			{
				SolvingNode a = options[i];
				if( options[i] == null )
				{
					System.out.print( "options["+i+"]: null" );
				}
				else
				{
					System.out.print(	"options["+i+"]: "+
														"mean="+(options[i].meanValue())+", "+
														"known="+a.isKnown()+", "+
														"wins="+(a.isKnown()&&a.ownerWins())+", "+
														"depth="+a.depth()+", "+
														"losses="+countChildLosses( a, a.scoreOwner() )+", "+
														"wins="+countChildWins( a, a.scoreOwner() )+", "+
														"variance="+(	childVariance( a, a.scoreOwner(), who) 
													));
				}
			}
		}
	}

	private static final void hashScoreSorterIgnoreDepthUnlessWin( SolvingNode[] options, int who )
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		
		try
		{
			Arrays.sort( options, (SolvingNode a, SolvingNode b) -> 
			{
				a:
				{
					if( b == null && a == null )
						return 0;
					
					if( b == null )
						return -1;
					
					if( a == null )
						return 1;
				}
	
				a:
				{
					if( a.meanValue() > b.meanValue() )
						return -1;
				
					if( a.meanValue() < b.meanValue() )
						return 1;
				}
				
				a:
				{
					// Sort unknowns, most visited first.
					if( !a.isKnown() && !b.isKnown() )
					{
						return b.visits() - a.visits(); 
					}
					
					if( a.isKnown() && !b.isKnown() )
						return a.ownerWins()?-1:1; // If a Owner Wins, then return a before b by returning a negative number.
					
					if( !a.isKnown() && b.isKnown() )
						return b.ownerWins()?1:-1; // If b Owner Wins, then return b before a by returning a positive number.
				}
				
				a:
				{
					// Let's see which wins sooner and return that shallowest win before any other deeper answer.
					if( a.depth() < b.depth() && a.ownerWins() )
						return -1;
	
					if( a.depth() > b.depth() && b.ownerWins() )
						return 1;
				}
				
				a:
				{
					if( a.ownerWins() )
					{
						// Order winning nodes by the size of their solved subtree.
						return (int) Math.signum(solvedTreeSize(b, b.scoreOwner(),1.0, who) - solvedTreeSize(a, a.scoreOwner(),1.0, who) );
					}
				}
				
				a:
				{
					int aLosses = countChildLosses( a, a.scoreOwner() );
					int bLosses = countChildLosses( b, b.scoreOwner() );
	
					if( aLosses != bLosses )
						return aLosses - bLosses; // If a loses more children, then prioritize b.
					
					int aWins = countChildWins( a, a.scoreOwner() );
					int bWins = countChildWins( b, b.scoreOwner() );
					
					if( aWins != bWins )
						return bWins - aWins; // If a wins more children, prioritize a over b!
					
					
					return (int) Math.signum( childVariance( b, b.scoreOwner() , who) - childVariance( a, a.scoreOwner(), who ) ); //Prioritize greater variance over lesser variance
				}
			});
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println("Options - size = "+options.length);
			for( int i = 0 ; i < options.length ; i++ )
			{
				SolvingNode a =  options[i];
				if( options[i] == null )
				{
					System.out.print( "options["+i+"]: null" );
				}
				else
				{
					System.out.print(	"options["+i+"]: "+
														"mean="+(options[i].meanValue())+", "+
														"known="+a.isKnown()+", "+
														"wins="+(a.isKnown()&&a.ownerWins())+", "+
														"depth="+a.depth()+", "+
														"losses="+countChildLosses( a, a.scoreOwner() )+", "+
														"wins="+countChildWins( a, a.scoreOwner() )+", "+
														"variance="+(	childVariance( a, a.scoreOwner(), who) 
													));
				}
			}
		}
	}

	private static void shuffle( Node[] options )
	{
		// ThreadLocalRandom avoids contention when several search threads sort at once.
		final Random rand = ThreadLocalRandom.current();
		
		// Fisher-Yates from the end: each slot i-1 swaps with a uniform index in [0, i), giving
		// every permutation equally. Arrays of length 0 or 1 are left untouched.
		for (int i = options.length; i > 1 ; i--)
		{
			int r = rand.nextInt( i );
			Node temp = options[r];
			options[r] = options[ i-1 ];
			options[ i-1 ] = temp;
		}
	}

	private static void domainSorter( Domain domain, Node[] options, int who )
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		
		Arrays.sort( options, (Node a, Node b) -> 
		{
			a:
			{
				if( b == null && a == null )
					return 0;
				
				if( b == null )
					return -1;
				
				if( a == null )
					return 1;
			}

			a:
			{
				if( a.meanValue() > b.meanValue() )
					return -1;
			
				if( a.meanValue() < b.meanValue() )
					return 1;
			}
			
			// With equal means, ordering is delegated to the domain. This cast throws
			// ClassCastException if the domain is not a SelfSortingDomain, and the exception is
			// not caught here.
			return ((SelfSortingDomain)domain).compare( a.n(), b.n() );
		});
	}

	private final static void closestToZeroSorter(	 Node[] options
																								,boolean avoidNegative // Great to stop current negatives from becoming very negative...
																								,boolean avoidPositive // Useful for teaching how to keep points low 
																								,int who // who is whose turn to play
																								)
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		
		Arrays.sort( options, (Node a, Node b) -> 
		{
			if( b == null && a == null )
				return 0;
			
			if( b == null )
				return -1;
			
			if( a == null )
				return 1;

			float aval = Math.abs( a.meanValue() );
			float bval = Math.abs( b.meanValue() );
			
			// avoidNegative puts positive means ahead of negative ones. avoidPositive does the
			// opposite. When the signs are the same, or a mean is zero, magnitude decides.
			if( avoidNegative )
			{
				if( b.meanValue() > 0 && a.meanValue() < 0 )
					return 1;
				else if( a.meanValue() > 0 && b.meanValue() < 0 )
					return -1;
			}
			else if( avoidPositive )
			{
				if( b.meanValue() > 0 && a.meanValue() < 0 )
					return -1;
				else if( a.meanValue() > 0 && b.meanValue() < 0 )
					return 1;
			}
			
			// Deal with equal values of both aval and bval later
			
			if( aval > bval )
				return 1;
			else if( aval < bval )
				return -1;
			
			minimumVisits:
			{
				// Equal distances from zero favour the more visited node.
				return b.visits() - a.visits();
			}
		});
	}
	
	private final static void nodeScoreSorter( Node[] options, int who )
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		
		Arrays.sort( options, (Node a, Node b) -> 
		{
			a:
			{
				if( b == null && a == null )
					return 0;
				
				if( b == null )
					return -1;
				
				if( a == null )
					return 1;
			}

			a:
			{
				if( a.meanValue() > b.meanValue() )
					return -1;
			
				if( a.meanValue() < b.meanValue() )
					return 1;
			}
			
			minimumVisits:
			{
				return b.visits() - a.visits();
			}
		});
	}
	
	private static final void nodeUCBSorter( Node goalNode, Node[] options, int who)
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		
		double explorationMultiplier = FastMaths.intRootLog( goalNode.visits() ) * Definitions.ROOT_2; 
		Arrays.sort( options, (Node a, Node b) -> 
		{
			if( b == null && a == null )
				return 0;
			
			if( b == null )
				return -1;
			
			if( a == null )
				return 1;

			// UCB score = mean + explorationMultiplier / sqrt( visits )

			double	aUCB = a.meanValue() + FastMaths.intRootRecip( a.visits() ) * explorationMultiplier,
						bUCB = b.meanValue() + FastMaths.intRootRecip( b.visits() ) * explorationMultiplier;
			
			if( aUCB > bUCB )
				return -1;
			
			if( aUCB < bUCB )
				return 1;
			
			UseTheUCBScore:
			{
				// Equal UCB scores fall back to the higher mean. If the means are also equal, 0
				// keeps the shuffled order.
				return (int)Math.signum( b.meanValue() - a.meanValue() );
			}
		});
	}
	
	private final static void hashVisitSorter( Node[] options, int who )
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		Arrays.sort( (SolvingNode[])options, (SolvingNode a, SolvingNode b) -> 
		{
			a:
			{
				if( b == null && a == null )
					return 0;
				
				if( b == null )
					return -1;
				
				if( a == null )
					return 1;
			}
	
			a:
			{
				// Known wins for the owner come first.
				if( a.isKnown() && a.ownerWins() )
				{
					// A known owner win beats any unknown node regardless of visits. Between two
					// known nodes, the higher mean and then the shallower depth decide.
					if( !b.isKnown() )
					{
						return -1; // A is a known win for us, it goes before b, no matter how many visits b has.
					}
					else if( a.meanValue() > b.meanValue() )
					{
						return -1;
					}
					else
					{
						return a.depth() - b.depth(); // Shorter wins prioritized over longer wins.
					}
				}
				
				if( b.isKnown() && b.ownerWins() )
				{
					if( a.isKnown() )
					{
						if( b.meanValue() > a.meanValue() )
						{
							return 1;
						}
						else
						{
							return b.depth() - a.depth();
						}
					}
					else
					{
						return 1;
					}
				}
				
				// Most visited first.
				if( a.visits() > b.visits() )
					return -1;
				
				if( b.visits() > a.visits() )
					return 1;
			}

			b:
			{
				if( a.meanValue() > b.meanValue() )
					return -1;
			
				if( a.meanValue() < b.meanValue() )
					return 1;
			}
			
			b:
			{
				// Known results go before or after unknowns depending on whether the owner loses.
				if( a.isKnown() )
				{
					if( a.ownerLoses() )
					{
						if( !b.isKnown() )
						{
							return 1;
						}
					}
					else
					{
						if( !b.isKnown() )
						{
							return -1;
						}
					}
				}
				
				// Reached only when a is unknown or both share a result. Any known b is placed
				// ahead unless its owner loses.
				if( b.isKnown() )
				{
					if( !b.ownerLoses() )
					{
						return 1;
					}
					return -1;
				}
			}
			
			minimumNodeSort:
			{
				return b.visits() - a.visits();
			}
		});
	}

	private final static void nodeVisitSorter( Node[] options, int who )
	{
		shuffle(options); // Shuffle first so equal options end up in random order.
		
		Arrays.sort( options, (Node a, Node b) -> 
		{
			a:
			{
				if( b == null && a == null )
					return 0;
				
				if( b == null )
					return -1;
				
				if( a == null )
					return 1;
			}

			VisitSort:
			{
				if( a.visits() > b.visits() )
					return -1;
				
				if( b.visits() > a.visits() )
					return 1;

				if( a.meanValue() > b.meanValue() )
					return -1;
				
				if( a.meanValue() < b.meanValue() )
					return 1;
				
				// Always 0 at this point, since unequal visits have already returned.
				return b.visits() - a.visits();
			}
		});
	}
	
	private static int countChildWins(SolvingNode n, int rootOwner)
	{
		int wins = 0;
		
		for( Node child : n.children() )
		{
			SolvingNode sn = (SolvingNode)child;
			if( sn != null && sn.isKnown() )
			{
				if( sn.scoreOwner() == rootOwner && sn.ownerWins() )
					wins++;
				if( sn.scoreOwner() != rootOwner && sn.ownerLoses() )
					wins++;
			}
		}
		
		return wins;
	}

	private static int countChildLosses(SolvingNode n, int rootOwner )
	{
		int losses = 0;
		
		for( Node child : n.children() )
		{
			SolvingNode sn = (SolvingNode)child;
			
			if( sn == null || !sn.isKnown() )
				continue;
			
			if( sn.scoreOwner() == rootOwner && sn.ownerLoses() )
				losses++;
			else if( sn.scoreOwner() != rootOwner && sn.ownerWins() )
				losses++;
		}
		
		return losses;
	}

	private static double childVariance( SolvingNode n, int rootOwner, int who) // Calculates the Population Standard Deviation of child statistics.
	{
		int		count = 0;	
		
		double	sum = 0.0, sumOfSquares = 0.0;
		
		for( Node child : n.children() )
		{
			if( child == null ) // Skip unexplored children.
				continue;
			
			// Scores are flipped into the root owner's perspective, so children scored for the
			// opponent count with the opposite sign.
			double score = child.scoreOwner() == rootOwner ? child.meanValue() : -child.meanValue(); 
			count++;
			sum += score;
			sumOfSquares+= score * score;
		}
		
		// Sum of squared deviations times count: n*Σx² − (Σx)². Scores {1, -1} give 2*2 − 0 = 4,
		// and sqrt(4)/2 = 1, which is the population standard deviation, not the variance.
		double variance = count > 0 ? count * sumOfSquares - sum * sum : 0 ;
		
		// Dividing the root by count rather than taking a root of variance/count gives the same
		// result, because sqrt(n*Σx² − (Σx)²)/n equals sqrt(Σx²/n − mean²). No children counted
		// yields 0.
		return  count > 0 ? Math.sqrt( variance ) / count : 0;
	}

	private static double solvedTreeSize( SolvingNode n, int rootOwner , double score, int who)
	{
		if( n == null )
			return 0;
		
		// Depth 0 is a terminal answer and adds no size.
		if( n.depth() == 0  )
			return 0;
			
		// A depth-1 node closes the line. It costs nothing for the owner and log of its branching
		// factor for the opponent.
		if( n.depth() == 1 )
		{
			if( n.scoreOwner() == rootOwner )
				return 0;
			else
				return Math.log( n.expectedChildren() ); // log keeps the return values smaller.
		}
		
		// Nodes the root owner scores only need one good move, so they add nothing and the search
		// follows the child whose mean equals score.
		if( n.scoreOwner() == rootOwner )
			return 0 + solvedTreeSize( getBestChild(n,score,who), rootOwner , score, who);
		
		// Each opponent node on the winning line adds log(expectedChildren), since every reply
		// there must be refuted. The opponent is followed to the child whose mean equals -score,
		// the side that is best for them.
		return Math.log( n.expectedChildren() ) + solvedTreeSize( getBestChild(n,-score,who), rootOwner , score, who);
	}

	private static SolvingNode getBestChild(SolvingNode n, double test, int who)
	{
		SolvingNode best = null;
		
		for( Node c : n.children() )
		{
			if( c == null )
				continue;
			
			SolvingNode sn = (SolvingNode)c;
			// Exact float equality is used, so only children whose mean matches test exactly (the
			// solved win or loss value) are candidates.
			if( sn.isKnown() && c.meanValue() == test )
			{
				// For a positive test the shallowest matching child wins, and for zero or negative
				// the deepest one does, so lines run fast toward the owner's win and slowly toward
				// the opponent's.
				if(	best == null ||
						( ( test > 0 && sn.depth() < best.depth() ) || ( test <= 0 && sn.depth() > best.depth() ) )
				)
					best = sn;
			}
		}
		
		// Null when no child matches, and solvedTreeSize then treats that branch as size 0.
		return best;
	}
}
