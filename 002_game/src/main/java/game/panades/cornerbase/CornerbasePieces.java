/*
 * Defines the piece kinds, each with a pair of move generators that must agree.
 * `addSpecialActions` appends move objects to `game.actions`. `hasSpecialActions` runs the same
 * scan but returns true at the first move it would add. Both find the piece's site through
 * `game.pieceLocations` and inspect neighbours through the topology. `adjacencies` gives one site
 * per direction 0 to 7, negative when off the board; `radials` gives the sites lying outward along
 * each direction. `M` and `H` call the generators of neighbouring pieces' kinds, wrapping the
 * parent action in a `MimeParent` or `HackParent`. `H` also passes a bit mask of sites that stops
 * its recursion.
 */
package game.panades.cornerbase;

import game.panades.cornerbase.actions.CornerbaseAction;
import game.panades.cornerbase.actions.DiagonalMove;
import game.panades.cornerbase.actions.HackParent;
import game.panades.cornerbase.actions.JumpMove;
import game.panades.cornerbase.actions.MimeParent;
import game.panades.cornerbase.actions.PullMove;
import game.panades.cornerbase.actions.PushMove;
import game.panades.cornerbase.actions.SwapMove;
import game.panades.cornerbase.actions.ThrowMove;

/**
 * Definitions for pieces.
 */
public enum CornerbasePieces
{
	/**
	 * Steps onto any empty adjacent site in the even-numbered directions.
	 */
	D (0, "Diagonal")
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[] adj = game.topology().adjacencies()[site];
			// Stepping by 2 visits directions 0, 2, 4 and 6, while every other kind below scans
			// the odd ones.
			for (int m = 0; m < 8; m += 2)
			{
				if (adj[m] >= 0)
				{		
					if (game.isEmpty(adj[m]))
					{
						// Step
						game.actions.add
						(
							new DiagonalMove(who, pidx, site, adj[m], parent)
						);
					}
				}
			}
		}
		
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 0; m < 8; m += 2)
			{
				if (adj[m] >= 0)
				{		
					if (game.isEmpty(adj[m]))
					{
						// Step
						return true;
					}
				}
			}
			
			return false;
		}
	},
	/**
	 * Leaps over an occupied first site in an odd direction, landing on the empty site just beyond
	 * it; it never goes further than that.
	 */
	J (1,   "  Jump  ")
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[][] radial = game.topology().radials()[site];
			for (int m = 1; m < 8; m += 2)
			{
				// The length test comes first, so `radial[m][1]` is only read when the ray has at
				// least two sites.
				if 
				(
					radial[m].length >= 2 && 
					!game.isEmpty(radial[m][0]) && 
					game.isEmpty(radial[m][1])
				) 
				{
					// Jump one ahead (not beyond)
					game.actions.add
					(
						new JumpMove(who, pidx, site, radial[m][1], parent)
					);
				}
			}
		}
		
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[][] radial = game.topology().radials()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if 
				(
					radial[m].length >= 2 && 
					!game.isEmpty(radial[m][0]) && 
					game.isEmpty(radial[m][1])
				) 
				{
					return true;
				}
			}

			return false;
		}
	},
	/**
	 * Pushes the occupied first site of an odd-direction ray one step outward. When nothing lies
	 * beyond that site, the target is -1.
	 */
	P (2, "  Push  ") 
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			// Unlike the other kinds, the moves built here get the pushed piece's site rather than
			// this piece's site.
			final int site = game.pieceLocations[who][pidx];

			final int[][] radial = game.topology().radials()[site];
			for (int m = 1; m < 8; m += 2)
			{
				// The length test guards the read of `radial[m][0]`; an empty ray yields no push.
				if (radial[m].length > 0 && !game.isEmpty(radial[m][0])) 
				{
					if (radial[m].length == 1)
					{
						// Push off end of board
						game.actions.add
						(
							new PushMove(who, pidx, radial[m][0], -1, parent)
						);
					}
					else
					{
						// Push one ahead (not beyond)
						if (game.isEmpty(radial[m][1]))
							game.actions.add
							(
								new PushMove(who, pidx, radial[m][0], radial[m][1], parent)
							);
					}
				}
			}
		}
		
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[][] radial = game.topology().radials()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if (radial[m].length > 0 && !game.isEmpty(radial[m][0]))
				{
					if (radial[m].length == 1)
						return true;
					
					// Push one ahead (not beyond)
					if (game.isEmpty(radial[m][1]))
						return true;
				}
			}
			
			return false;
		}
	},
	/**
	 * Trades places with any occupied neighbour in an odd direction; the neighbour's owner is not
	 * checked.
	 */
	S (3, " Switch ") 
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if (adj[m] >= 0)
				{
					if (!game.isEmpty(adj[m]))
					{
						// Swap with neighbour
						game.actions.add
						(
							new SwapMove(who, pidx, site, adj[m], parent)
						);
					}
				}
			}
		}
		
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if (adj[m] >= 0)
				{
					if (!game.isEmpty(adj[m]))
					{
						// Swap with neighbour
						return true;
					}
				}
			}
			
			return false;
		}
	},
	/**
	 * Moves an occupied neighbour over this piece to the empty site directly opposite it.
	 */
	T (4, " Throw  ")
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				// Adding 4 and masking with 7 turns a direction into its opposite, wrapping round
				// the eight directions; m=5 gives 9&7=1, and m=1 gives 5.
				final int opp = (m + 4) & 0x07;
				if 
				(
					adj[m] >= 0 && !game.isEmpty(adj[m]) &&
					adj[opp] >= 0 && game.isEmpty(adj[opp])
				) 
				{ 
					game.actions.add
					(
						new ThrowMove(who, pidx, adj[m], adj[opp], parent)
					);
				}
			}
		}
		
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				final int opp = (m + 4) & 0x07;
				if 
				(
					adj[m] >= 0 && !game.isEmpty(adj[m]) &&
					adj[opp] >= 0 && game.isEmpty(adj[opp])
				) 
				{ 
					return true;
				}
			}
			
			return false;
		}
	},
	/**
	 * Draws the nearest piece within two sites along an odd direction onto the empty site next to
	 * this piece.
	 */
	A (5, "Attract ")
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[][] radial = game.topology().radials()[site];
			for (int m = 1; m < 8; m += 2)
			{
				// The first site must be empty. If the second is occupied, that piece is pulled
				// and the third is never considered. Only when the second is also empty is an
				// occupied third site pulled, landing on `radial[m][0]`.
				if (radial[m].length > 1 && game.isEmpty(radial[m][0]))
				{
					if (!game.isEmpty(radial[m][1]))
					{	
						// Pull one ahead
						game.actions.add
						(
							new PullMove(who, pidx, radial[m][1], radial[m][0], parent)
						);
					}
					else
					if (radial[m].length > 2 && !game.isEmpty(radial[m][2])) 
					{
						// Pull two ahead
						game.actions.add
						(
							new PullMove(who, pidx, radial[m][2], radial[m][0], parent)
						);
					}
				}
			}
		}
		
		// Must apply exactly the same cases as `addSpecialActions` above, so that it answers true
		// only when that method would add a move.
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			final int site = game.pieceLocations[who][pidx];

			final int[][] radial = game.topology().radials()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if (radial[m].length > 1 && game.isEmpty(radial[m][0]))
				{
					if (!game.isEmpty(radial[m][1]))
						return true;

					// Pull two ahead
					if (radial[m].length > 2 && !game.isEmpty(radial[m][2]))
						return true;
				}
			}
			
			return false;
		}
	},
	/**
	 * Borrows the moves of each adjacent non-Mime piece. The borrowed generator runs with this
	 * piece's own `who` and `pidx`, so it scans from the Mime's site.
	 */
	M (6, "  Mime  ")
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			final int site = game.pieceLocations[who][pidx];
			
			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if (adj[m] >= 0 && !game.isEmpty(adj[m]))
				{
					final int havePid = game.pieceIndex(adj[m]);
					// Two adjacent Mimes would otherwise call each other without end, since the
					// mask is passed through unchanged here.
					if (game.pieceMapping[havePid] == M)  	// avoid infinite recursion
						continue;
					
					// Each borrowed move is parented by a `MimeParent` that records the
					// neighbour's site on top of the incoming parent.
					game.pieceMapping[havePid].addSpecialActions
					(
						game, who, pidx, hackMask, 
						new MimeParent(who, pidx, adj[m], parent)
					);  
				}
			}
		}
		
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			final int site = game.pieceLocations[who][pidx];
			
			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if (adj[m] >= 0 && !game.isEmpty(adj[m]))
				{
					final int havePid = game.pieceIndex(adj[m]);
					if (game.pieceMapping[havePid] == M)  	// avoid infinite recursion
						continue;
					
					if (game.pieceMapping[havePid].hasSpecialActions(game, who, pidx, hackMask))
						return true;
				}
			}
			
			return false;
		}
	},
	/**
	 * Makes each occupied odd-direction neighbour, of any owner, generate its own moves from its
	 * own site under its own owner.
	 */
	H (7, "  Hack  ")
	{
		@Override
		public void addSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask, 
			final CornerbaseAction parent
		) 
		{
			// Bit n of `hackMask` stands for site n. An int shift uses only the low five bits, so
			// site numbers must stay below 32 for each site to have its own bit.
			final int site = game.pieceLocations[who][pidx];

			// Avoid infinite recursion by self-adding
			if ((hackMask & (1 << site)) != 0)
				return;
			
			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				// adj[m] is tested as a bit of the mask, so a neighbour whose site has already
				// been hacked from is skipped.
				if (adj[m] >= 0 && (hackMask & (1 << adj[m])) == 0 && !game.isEmpty(adj[m]))
				{
					final int havePid = game.pieceIndex(adj[m]);
					final int haveWho = game.cellOwner(adj[m]);
					
					// Adds this site to the mask before recursing; with `H` at site 3 and an empty
					// mask, the neighbour receives mask 8. A neighbouring `H` then refuses to
					// recurse back into site 3, and chains of `H` pieces stop once every reachable
					// site is marked.
					game.pieceMapping[havePid].addSpecialActions
					(
						game, haveWho, havePid, 
						hackMask | (1 << site),  // OR with original site 
						new HackParent(who, pidx, parent)
					);  
				}
			}
		}
		
		@Override
		public boolean hasSpecialActions
		(
			final CornerbaseGame game, 
			final int who, 
			final int pidx, 
			final int hackMask
		) 
		{
			// Mirrors `addSpecialActions` above, including the mask tests, so both methods agree
			// on which neighbours are searched.
			final int site = game.pieceLocations[who][pidx];

			// Avoid infinite recursion by self-adding
			if ((hackMask & (1 << site)) != 0)
				return false;
			
			final int[] adj = game.topology().adjacencies()[site];
			for (int m = 1; m < 8; m += 2)
			{
				if (adj[m] >= 0 && (hackMask & (1 << adj[m])) == 0 && !game.isEmpty(adj[m]))
				{
					final int havePid = game.pieceIndex(adj[m]);
					final int haveWho = game.cellOwner(adj[m]);

					if 
					(
						game.pieceMapping[havePid].hasSpecialActions
						(
							game, haveWho, havePid,
							hackMask | (1 << site)   // add original site 
						)
					)  		
						return true;
				}
			}
			
			return false;
		}
	},
	;
	
	/**
	 * Must equal the constant's position in `LOOKUP`, which `indexToPiece` relies on.
	 */
	final int index;
	final String label;
	
	CornerbasePieces(final int idx, final String label) 
	{ 
		this.index = idx; 
		this.label = label;
	}
	
	/**
	 * The order here must match the index given to each constant; `indexToPiece(3)` returns `S`.
	 */
	private static final CornerbasePieces[] LOOKUP = new CornerbasePieces[] {  
			D, J, P, S, T, A, M, H  
		};

	/**
	 * An index outside 0 to 7 throws `ArrayIndexOutOfBoundsException`.
	 */
	public static CornerbasePieces indexToPiece(final int index) {  return LOOKUP[index];  }

	/**
	 * Adds special piece actions for the specified piece
	 * 
	 * @param game     The game state.
	 * @param who      Owner of the piece.
	 * @param pidx     Index of the piece.
	 * @param hackMask Bit mask of sites already hacked from.
	 * @param parent   Parent action of the added actions.
	 */
	public abstract void addSpecialActions
	(
		final CornerbaseGame game, 
		final int who, 
		final int pidx, 
		final int hackMask, 
		final CornerbaseAction parent
	);

	/**
	 * @return True if the piece has at least one special action.
	 */
	public abstract boolean hasSpecialActions
	(
		final CornerbaseGame game, 
		final int who, 
		final int pidx, 
		final int hackMask
	);
	
	/**
	 * Every label is padded with spaces to eight characters, for example "  Jump  ".
	 */
	public String displayText() { return label; }
	
}
