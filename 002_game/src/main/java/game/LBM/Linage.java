/*
 * Implements a two-player placement game on a square board. Each empty cell stores the length of
 * the vertical and horizontal run of empty cells through it, and an occupied cell stores 0 in
 * both. The first two turns are Option choices, komi and then orientation; every later turn is an
 * Add on a playable cell or a pass. canPlay tests a move by splitting runs with updateCounts,
 * checking neighbours with embargoed and restoring with undoCounts. After each placement
 * excludeClaimedRegions marks empty regions lacking a vertical or horizontal run of 3, and after
 * numPlayers consecutive passes checkWinner scores regions through countGroups. All flood fills
 * share the stack array as scratch space.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.Option;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;
import world.piece.skin.SquareBackgroundSkin;
import world.topology.SquareAll;

/**
 * Line game in which each empty cell tracks its vertical and horizontal run lengths,
 * and regions reachable by only one orientation are claimed and scored for that side.
 */

public class Linage extends BaseGame
{
	/**
	 * Ids used both as orientations and as player numbers: V is 1 and H is 2, and the arrays built
	 * by countGroups are indexed by them.
	 */
	final int V = 1, H = 2;

	/**
	 * Direction indices into topology.adjacencies() and topology.radials(); the N/S pair goes with
	 * vcounts and the E/W pair with hcounts.
	 */
	private static final int N = 0, E = 1, S = 2, W = 3;

	/**
	 * For an empty cell, vcounts and hcounts hold the length of its vertical and horizontal empty
	 * run. A value of 0 marks an occupied cell, and vcounts == 0 is the occupancy test throughout.
	 * stack is sized to cellCount because each flood fill pushes a cell at most once.
	 */
	private int[] vcounts, hcounts, stack;
	/**
	 * Added to the horizontal side's total in checkWinner; the turn-0 Option sets it to choice +
	 * 0.5.
	 */
	private double komi;
	/**
	 * Cells of regions marked by excludeClaimedRegions; canPlay rejects them, and they are never
	 * cleared.
	 */
	private boolean[] isClaimed;
	/**
	 * Tells whether player 1 plays vertical; checkWinner and getPlayerName map orientation to
	 * player through it.
	 */
	private boolean p1isVertical;
	/**
	 * Built in init from the same topology JSON; canPlay reads its neighbour lists for the
	 * eight-neighbour test.
	 */
	private Topology t2;
	/**
	 * Highlighted by drawables; -1 before any placement and after a pass.
	 */
	private int lastCell = -1;
	
	/**
	 * Draws three marker images under VHSkin.key(0..2): a small circle for 0, a tall bar for V (1)
	 * and a wide bar for H (2).
	 */
	public static class VHSkin implements PieceSkin
	{
		@Override
		public int createGraphics
			(
				Topology 					t, 
				int 						width, 
				int 						height, 
				Map<String, ImageSet> 		imageSets, 
				int 						numPlayers,
				EnumSet<DisplayFlag>		flags
			) 
		{ 	
			int spacing = Math.min(width, height);
			
			for (int player = 0; player <= 2; ++player)
			{
				BufferedImage piece = new BufferedImage(spacing, spacing, BufferedImage.TYPE_INT_ARGB);
			    Graphics2D g2d = piece.createGraphics();
			    
				// Bars are 70% long and 20% thick. With spacing 50, wide is 35 and narrow is 10,
				// so the vertical bar's outline starts at x=(50-10)/2=20 and y=(50-35)/2=7.
				int wide = 7*spacing/10;
				int narrow = 2*spacing/10;

			    if (player == 2)
			    {
					g2d.setColor(Color.BLACK);
					g2d.fillRect((spacing-wide)/2 + 1, (spacing-narrow)/2 + 1, wide - 1, narrow - 1);
					g2d.setColor(Color.WHITE);
					g2d.drawRect((spacing-wide)/2, (spacing-narrow)/2, wide, narrow);
			    }
			    else if (player == 1)
			    {
					g2d.setColor(Color.BLACK);
					g2d.fillRect((spacing-narrow)/2 + 1, (spacing-wide)/2 + 1, narrow - 1, wide - 1);
					g2d.setColor(Color.WHITE);
					g2d.drawRect((spacing-narrow)/2, (spacing-wide)/2, narrow, wide);
			    }
			    else
			    {
			    	// Draw the stone image.
					g2d.setColor(Color.BLACK);
					// The circle fills the middle third of the cell.
					g2d.fillOval(spacing/3+ 1, spacing/3+ 1, spacing/3-1, spacing/3-1);
					g2d.setColor(Color.WHITE);
					g2d.drawOval(spacing/3, spacing/3, spacing/3, spacing/3);
			    }
			    
				// Offsets of -spacing/2 centre the image on the cell.
				ImageSet imageSet = new ImageSet(-spacing/2,  -spacing/2, 16, piece);
				imageSets.put(key(player), imageSet);
			}
			
			return width;
		}

		public static final String key(int player)	{ return VHSkin.class.getCanonicalName() + "#" + player; };

		@Override
		public String[] displayKeys(Object state) { return null; };
	}
	
	public Linage()
	{
	}

	/**
	 * Allocates the per-cell arrays only after super.init has built the topology, then gives every
	 * cell a full-length run, since the board starts empty.
	 */
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		vcounts = new int[topology.cellCount()];
		hcounts = new int[topology.cellCount()];
		stack = new int[topology.cellCount()];
		isClaimed = new boolean[topology.cellCount()];
		Object topMap = JSONUtilities.searchValueForKey(json, "topology");
		t2 = new SquareAll();
		// A failure initialising t2 is only printed, and init carries on.
		try
		{
			t2.init(this, topMap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		for (int cell = 0; cell < vcounts.length; ++cell)
		{
			vcounts[cell] = topology.dimensions()[0];
			hcounts[cell] = topology.dimensions()[1];
		}
		// Default read from JSON; the turn-0 Option overwrites it.
		komi = JSONUtilities.findDouble(json, "komi", komi);
		p1isVertical = true;
	}


	/**
	 * Counts and claims are cloned so the copy can diverge. stack is only scratch, so a fresh
	 * array of the same length is enough, and t2 is shared.
	 */
	public Linage(Linage target)
	{	
		super(target);
		this.vcounts = target.vcounts.clone();
		this.hcounts = target.hcounts.clone();
		this.isClaimed = target.isClaimed.clone();
		this.p1isVertical = target.p1isVertical;
		this.stack = new int[target.stack.length];
		this.t2 = target.t2;
		this.lastCell = target.lastCell;
		this.komi = target.komi;
	}

	@Override
	public Linage deepCopy() 
	{
		return new Linage(this);
	}

	/**
	 * Returns the cached list when it is filled. Turn 0 offers komi 0.5 to 10.5 (11 options) and
	 * turn 1 the orientation choice. Later turns offer an Add for each cell passing canPlay, plus
	 * a pass.
	 */
	@Override
	public List<ActionInstance> generateActions() 
	{	
		if (! actions.isEmpty())
			return actions;

		switch (histCount)
		{
			case 0:
			{
				for (int i=0; i<=10; i++)
				{
					actions.add(new Option(hashes[0][i], i, "Komi="+i+".5"));
				}
				break;
			}
			case 1:
			{
				actions.add(new Option(phashes[H], V, "Play Vertical"));
				actions.add(new Option(phashes[V], H, "Play Horizontal"));
				break;
			}
			default:
			{
				for (int cell=0; cell<vcounts.length; cell++)
				{
					if (canPlay(cell))
					{
						long relHash = hashes[mover][cell] ^ phashes[0] ^ chashes[consecutivePasses] ^ chashes[0];
						actions.add(new Add(relHash, cell));
					}
				}
				// Matches the XOR that the pass branch of applyAction applies to hash.
				long passHash = phashes[0] ^ chashes[consecutivePasses]  ^ chashes[consecutivePasses+1];
				actions.add(new VoluntaryPass(passHash));
			}
		}

		return actions;
	}

	/**
	 * Leaves no trace: every count changed for the trial is restored by undoCounts before
	 * returning.
	 */
	private boolean canPlay(int cell)
	{
		if (vcounts[cell] == 0) // occupied
			return false;
		if (isClaimed[cell])
			return false;

		// If diagonal axis unimpeded, OK
		int [] adj = t2.neighbours()[cell];
		// With eight neighbours, the move is accepted at once if at most one is occupied. The
		// first loop stops at the first occupied neighbour and i++ skips it; the second loop
		// reaching the end means there is no second one.
		if (adj.length == 8)
		{
			int i = 0;
			while (i < adj.length && vcounts[adj[i]] > 0) i++;
			i++;
			while (i < adj.length && vcounts[adj[i]] > 0) i++;
			if (i >= adj.length)
				return true;
		}
		
		// Trial placement: split both runs, then reject the move if any neighbouring empty region
		// would become embargoed.
		updateCounts(vcounts, cell, N, S);
		updateCounts(hcounts, cell, E, W);
		for (int ncell : topology.neighbours()[cell])
			if (embargoed(ncell))
			{
				undoCounts(vcounts, cell, N, S);
				undoCounts(hcounts, cell, E, W);				
				return false;
			}
		undoCounts(vcounts, cell, N, S);
		undoCounts(hcounts, cell, E, W);
		
		return true;
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		switch(histCount)
		{
			case	0:
				{
					Option o = (Option)ai;
					komi =  o.choice() + 0.5;
					advancePlayer();
				}	
				break;
				
			case	1:
			{
				Option o = (Option)ai;
				// Choosing V sets p1isVertical to false and does not advance the mover; choosing H
				// sets it to true and advances.
				if (o.choice() == V) // re-label so players names are V and H
				{
					p1isVertical = false;
				}
				else
				{
					p1isVertical = true;
					advancePlayer();
				}
			}
			break;

			default:
				if (! ai.isPass())
				{
					Add add = (Add)ai;
					int cell = add.cell();
					consecutivePasses = 0;
					// Splits the runs through the new piece, then rechecks every region touching
					// it, because the split can leave a region without a run of 3 in one
					// orientation.
					updateCounts(vcounts, cell, N, S);
					updateCounts(hcounts, cell, E, W);

					for (int ncell : topology.neighbours()[cell])
						excludeClaimedRegions(ncell);	
					
					lastCell = cell;
				}
				else	
				{
					hash ^= phashes[0] ^ chashes[consecutivePasses]  ^ chashes[consecutivePasses+1];
					++consecutivePasses;
					// Scoring happens only once numPlayers passes occur in a row; any placement
					// resets the streak.
					if (consecutivePasses >= numPlayers)
						checkWinner();
					lastCell = -1;
				}
				advancePlayer();
		}
	}

	/**
	 * Returns true for an unclaimed empty cell whose whole empty region has no vertical or
	 * horizontal run of 3 or more. The first such run found ends the fill with false.
	 */
	private boolean embargoed(int cell)
	{ 
		if (isClaimed[cell] || vcounts[cell] == 0)
			return false;

		if (vcounts[cell] >= 3 || hcounts[cell] >= 3)
			return false;

		boolean[] connected = new boolean[vcounts.length];

    	int ptr = 0;
    	stack[ptr++] = cell;
        connected[cell] = true;
        while (ptr > 0)
        {
        	int pcell = stack[--ptr];
			if (vcounts[pcell] >= 3 || hcounts[pcell] >= 3)
				return false;
			
            for (int ncell : topology.neighbours()[pcell])
            	if (vcounts[ncell] != 0 && ! connected[ncell])
            	{
            		connected[ncell] = true;
            		stack[ptr++] = ncell;
            	}
        }

        return true; // nowhere to go? dead
	}

	/**
	 * Makes two fills over the same region. The first returns as soon as both a vertical and a
	 * horizontal run of 3 are seen. Otherwise the second marks every cell claimed, which covers
	 * regions with runs in one orientation and regions with none.
	 */
	private void excludeClaimedRegions(int cell)
	{
		if (vcounts[cell] == 0)
			return;

		boolean[] connected = new boolean[vcounts.length];
    	
		boolean hasV = false, hasH = false;
    	int ptr = 0;
    	stack[ptr++] = cell;
        connected[cell] = true;
        while (ptr > 0)
        {
        	int pcell = stack[--ptr];
			hasV |= vcounts[pcell] >= 3;
			hasH |= hcounts[pcell] >= 3;	
			if (hasV && hasH)
				return;
			
            for (int ncell : topology.neighbours()[pcell])
            	if (vcounts[ncell] != 0 && ! connected[ncell])
            	{
            		connected[ncell] = true;
            		stack[ptr++] = ncell;
            	}
        }

        // If we get here, claim the region.
    	connected = new boolean[vcounts.length];
    	ptr = 0;
    	stack[ptr++] = cell;
        connected[cell] = true;
        while (ptr > 0)
        {
        	int pcell = stack[--ptr];
        	isClaimed[pcell] = true;
        	
            for (int ncell : topology.neighbours()[pcell])
            	if (vcounts[ncell] != 0 && ! connected[ncell])
            	{
            		connected[ncell] = true;
            		stack[ptr++] = ncell;
            	}
        }
	}
	
	/**
	 * Records a placement along one axis: the cell becomes 0, the d1 arm gets its own length and
	 * the d2 arm gets the remainder. Example: in a run of 5 with the piece third, oldcount is 4,
	 * the d1 arm counts 2 and the d2 arm gets 4-2=2.
	 */
	private void updateCounts(int[] counts, int cell, int d1, int d2)
	{
		int count = 0;
		
		// Since we've played a piece, the 'real' count of this cell is its neighbour count + 1.
		int oldcount = counts[cell] - 1;
   		counts[cell] = 0;
		
		// For a run of 1, oldcount is 0 and neither arm is touched.
		if (oldcount > 0)
		{
			for (int ncell : topology.radials()[cell][d1])
				if (counts[ncell] == 0)
					break;
				else 
					count++;
			
			// The cells along the first arm now form a run of their own
			for (int ncell : topology.radials()[cell][d1])
				if (counts[ncell] == 0)
					break;
				else
					counts[ncell] = count;
			
			// Now for the other arm which we now know
			oldcount -= count;
			// The d2 arm is not measured: its length is what remains of oldcount.
			for (int ncell : topology.radials()[cell][d2])
				if (counts[ncell] == 0)
					break;
				else
					counts[ncell] = oldcount;
		}			
	}

	/**
	 * Reverses updateCounts. The run is 1 plus the values of the adjacent d1 and d2 cells, which
	 * are 0 when occupied and skipped when off the board. That total is written across both arms,
	 * so arms of 2 and 2 restore 5.
	 */
	private void undoCounts(int[] counts, int cell, int d1, int d2)
	{		
		int count = 1;
		
		int cell1 = topology.adjacencies()[cell][d1];
		if (cell1 >= 0)
			count += counts[cell1];
		
		int cell2 = topology.adjacencies()[cell][d2];
		if (cell2 >= 0)
			count += counts[cell2];
		
		counts[cell] = count;
		
		if (count > 1) // no change needed if count was 1
		{
			for (int ncell : topology.radials()[cell][d1])
				if (counts[ncell] == 0)
					break;
				else
					counts[ncell] = count;
			
			for (int ncell : topology.radials()[cell][d2])
				if (counts[ncell] == 0)
					break;
				else
					counts[ncell] = count;
		}			
	}

	
	/**
	 * Before histCount reaches the larger board dimension, winner is set to -1 without scoring.
	 */
	private void checkWinner()
	{
		if (histCount < topology.dimensions()[0] || histCount < topology.dimensions()[1])
		{
			winner = -1;
			return;
		}
		
		int[] counts = countGroups();
		// Vertical wins when its total beats horizontal's plus komi, e.g. 20 against 15 + 4.5. The
		// final branch is reached only when the totals are equal with komi included.
		if (counts[V] > counts[H] + komi)
			winner = p1isVertical ? V : H;
		else if (counts[H] + komi > counts[V])
			winner = p1isVertical ? H : V;
		else
			winner = -1;
	}

	/**
	 * Flood-fills each empty region once, claimed cells included. The region's size goes to V if
	 * it has a vertical run of 3 and no horizontal one, and to H in the reverse case. Example: an
	 * isolated 3-cell column with vcounts 3 and hcounts 1 adds 3 to V.
	 */
	private int[] countGroups()
	{
		boolean[] connected = new boolean[vcounts.length];
		int[] counts = new int[numPlayers+1];

		for (int cell = 0; cell < vcounts.length; ++cell)
		{
			if (vcounts[cell] == 0 || connected[cell])
				continue;

			// flood-fill the empty region and measure its size
	    	int ptr = 0;
	    	int groupsize = 0;
			boolean hasV = false, hasH = false;

	    	stack[ptr++] = cell;
	        connected[cell] = true;
	        while (ptr > 0)
	        {
	        	int pcell = stack[--ptr];
	        	groupsize++;
	    		hasV |= vcounts[pcell] >= 3;
	    		hasH |= hcounts[pcell] >= 3;	
	        	
	            for (int ncell : topology.neighbours()[pcell])
	            	if (vcounts[ncell] != 0 && ! connected[ncell])
	            	{
	            		connected[ncell] = true;
	            		stack[ptr++] = ncell;
	            	}
	        }

	        // A region reachable by only one orientation scores for that side.
       		if (hasV && ! hasH)
       			counts[V] += groupsize;

       		if (hasH && ! hasV)
       			counts[H] += groupsize;
		}

		return counts;
	}


	/**
	 * Occupied cells draw as stone key 2. An empty cell draws a bar when one orientation owns it,
	 * or the circle (owner 0) when canPlay allows it.
	 */
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);

		if (lastCell >= 0)
			results.add(new DrawableItem(lastCell, SquareBackgroundSkin.key(SquareBackgroundSkin.TileType.TO)));

		int [] owners = markClaimedRegions();
		
		for (int cell = 0; cell < vcounts.length; ++cell)
		{
			if (vcounts[cell] == 0) // occupied
				results.add(new DrawableItem(cell, GoStoneSkin.key(2)));
			else if (owners[cell] > 0 || canPlay(cell))
				results.add(new DrawableItem(cell, VHSkin.key(owners[cell])));
		}

        return results;
	}

	@Override
	public int[] getOwnedPieceCounts() 
	{
		// Every occupied live cell is counted in count[0]; pieces are not credited to either
		// player.
		int[] count = new int[numPlayers+1];
		for (int cell : topology.liveCells())
		{
			if (vcounts[cell] == 0) // occupied
				count[0]++; 			
		}
        return count;
	}
	
	/**
	 * Gives each cell of a region with runs of 3 in exactly one orientation the owner V or H, and
	 * every other cell 0. The fill breaks once both orientations appear; cells already pushed stay
	 * marked in connected, so the outer loop skips them, and that region gets no owner anyway.
	 */
	private int[] markClaimedRegions()
	{
		boolean[] connected = new boolean[vcounts.length];
		int[] owner = new int[vcounts.length];
		int[] visited = new int[vcounts.length];

		for (int cell = 0; cell < vcounts.length; ++cell)
		{
			if (vcounts[cell] == 0 || connected[cell])
				continue;

			boolean[] lconnected = new boolean[vcounts.length];
			int vcount = 0;

			boolean hasV = false, hasH = false;
			int ptr = 0;
	    	stack[ptr++] = cell;
	        connected[cell] = true;
	        lconnected[cell] = true;
	        while (ptr > 0)
	        {
	        	int pcell = stack[--ptr];

	    		hasV |= vcounts[pcell] >= 3;
	    		hasH |= hcounts[pcell] >= 3;	
	    		if (hasV && hasH)
	    			break;
	    		
	    		// visited collects the region's cells so they can be labelled after the fill.
	    		visited[vcount++] = pcell;
	    		
	            for (int ncell : topology.neighbours()[pcell])
	            	if (vcounts[ncell] != 0 && ! lconnected[ncell])
	            	{
	            		connected[ncell] = true;
	            		lconnected[ncell] = true;
	            		stack[ptr++] = ncell;
	            	}
	        }

	        if (hasV != hasH)
	        	for (int v = 0; v < vcount; ++v)
	        		owner[visited[v]] = (hasV ? V : H);
		}

        return owner;
	}
	
	@Override
	public String getPlayerName(int playerId) 
	{ 
		// Orientation is not chosen before turn 2, so plain player numbers are shown.
		if (histCount < 2)
			return playerId == V ? "Player 1" : "Player 2";
		
		switch (playerId)
		{
			case V:
				return  p1isVertical ? "Vertical (p1)": "Horizontal (p1)";
				
			case H:
				return  p1isVertical ? "Horizontal (p2)" : "Vertical (p2)";
			default: 
				return "";
		}
	}
	
	@Override
	public String stateDescription() 
	{ 
		int[] counts = countGroups();
		// A non-zero winner means the game is over; both branches report the current totals from
		// countGroups.
		if (winner != 0)
			return super.stateDescription() + ". Scores: v=" + counts[V] + ", h=" + counts[H] + ", komi=" + komi;
		else
			return getPlayerName(mover) + " to move.  Scores: v=" + counts[V] + ", h=" + counts[H] + ", komi=" + komi;
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		skins.add(new VHSkin());
		skins.add(new SquareBackgroundSkin());
		return skins;
	}

	/**
	 * Skips a turn: flips the side-to-move hash, counts the turn and clears the cached actions so
	 * generateActions rebuilds them.
	 */
	@Override
	public void nullMove() {
		advancePlayer();
		hash ^= phashes[0];
		histCount++;
		actions.clear();
		actionHashes = null;
	}
}
