/*
 * Runs a two-player stacking game in which each player places each shape from getAllShapes exactly
 * once onto a board of live cells. Placements are kept only where every covered cell is at one
 * height: on the base they need empty cells next to a filled one, and higher up they must span at
 * least two different pieces. generateActions offers, per shape, only the placements at the
 * highest level reachable, and applyAction fills cells, records the move in the history arrays
 * and, on the last move, scores pieces per height. Turns alternate, so history index h always
 * belongs to player 1+(h&1), which scoring, counts and drawing all rely on.
 */
package game.nestor.common;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.StrictController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PolyStackingGame extends BaseGame {
	
	/**
	 * MAX_SHAPES is the per-player shape count, and MAX_OPS is the largest orientation count of
	 * any shape; both size the off-board index space in drawables.
	 */
	int MAX_SHAPES;
	protected int MAX_OPS;
	/**
	 * MAX_MOVES is both players' full sets of pieces, and MAX_POSS_HT bounds the height index in
	 * count(), so every recorded height must stay within 0..MAX_POSS_HT.
	 */
	int MAX_MOVES,MAX_POSS_HT;
	
	protected int heights[];                          // how many pieces in stack at cell
	private int types[];                              // what colour is top of stack at cell
	protected Polyomino shapes[][];                   // shapes still available to each player
	
	private boolean accessible[];                     // is cell accessible (adj to filled cell)
	
	private boolean lowestWins; // variant where lowest wins
	
	private int cellHist[];     // origin cell for the piece added at that point in history
	private int htHist[];       // height at which the piece was added by the move 
	private Polyomino shapeHist[]; // shape added was at that point in history
	private int opHist[][];        // operation applied to shape at that point in history
	
	/**
	 * Live cells in the order set by init; generation scans in this order, and the first move
	 * always uses CELLS[0].
	 */
	protected int CELLS[];	
	
	/**
	 * Constructor
	 */
	public PolyStackingGame()
	{
		

	}
	
	// For use when cloning
	public PolyStackingGame(PolyStackingGame that)
	{
		// History and board arrays are cloned so the copy plays on independently, but opHist and
		// the shapes rows are only copied one level deep, so operation arrays and Polyomino
		// objects stay shared.
		super(that);
		
		heights = that.heights.clone();
	
		types = that.types.clone();
		accessible = that.accessible.clone();
		lowestWins = that.lowestWins;
		
		// Row 0 stays null because players are numbered from 1.
		shapes = new Polyomino[numPlayers+1][];
		for(int i=1;i<shapes.length;i++)
			shapes[i] = that.shapes[i].clone();
		cellHist = that.cellHist.clone();
		htHist = that.htHist.clone();
		shapeHist = that.shapeHist.clone();
		opHist = that.opHist.clone();
		
		// CELLS is shared rather than copied, since it is only read after init.
		this.CELLS = that.CELLS;
		this.MAX_SHAPES = that.MAX_SHAPES;
		this.MAX_OPS = that.MAX_OPS;
		this.MAX_MOVES = that.MAX_MOVES;
		this.MAX_POSS_HT = that.MAX_POSS_HT;

	}
	
	@Override
	public void init(Object resolver,Object json) throws FactoryException
	{
		
		
		super.init(resolver,json);
		
		heights = new int[topology.cellCount()];
		types = new int[topology.cellCount()];
		accessible = new boolean[topology.cellCount()];
	
		shapes = new Polyomino[numPlayers+1][];
		// Only players 1 and 2 get shape sets, matching the parity and mover^3 arithmetic used
		// elsewhere.
		shapes[1] = getAllShapes();
		shapes[2] = getAllShapes();
		
		MAX_SHAPES = shapes[1].length;
		MAX_OPS = 0;
		for(Polyomino p : shapes[1])
			MAX_OPS = Math.max(MAX_OPS,p.getOrientations().length);
		MAX_MOVES = numPlayers*MAX_SHAPES;
		// For 2 players with 12 shapes: sqrt(191) is about 13.8, half truncates to 6, giving 7.
		MAX_POSS_HT = 1+(int)(Math.sqrt(8*numPlayers*MAX_SHAPES-1)/2);
		System.out.println("MAX_SHAPES="+MAX_SHAPES
				+", MAX_OPS="+MAX_OPS
				+", MAX_MOVES="+MAX_MOVES
				+", MAX_POSS_HT="+MAX_POSS_HT);
		cellHist = new int[MAX_MOVES];
		htHist = new int[MAX_MOVES];
		shapeHist = new Polyomino[MAX_MOVES];
		opHist = new int[MAX_MOVES][];
		
		CELLS = new int[heights.length];
		int count = 0;
		for (int cell : topology.liveCells())
			CELLS[count++] = cell;
		CELLS = Arrays.copyOf(CELLS, count);
		// Each weight is the squared distance from the grid centre, e.g. centre (4,4) and cell
		// (5,2) give 1+4=5; these weights are passed with CELLS to insertionWeightSort.
		int WEIGHTS[] = new int[heights.length];
		int R = topology.dimensions()[1]/2;
		int C = topology.dimensions()[0]/2;
		for (int cell : CELLS)
		{
			int coords[] = topology.getCell(cell).gridPos;
			WEIGHTS[cell] = (C-coords[0])*(C-coords[0])+(R-coords[1])*(R-coords[1]);
		}
		FastMaths.insertionWeightSort(WEIGHTS, CELLS);

		String rules = JSONUtilities.findString(json, "ruleset", STANDARD_GAME);
		// Any ruleset text starting with "variant", in any case, selects lowest-wins scoring; a
		// missing key falls back to the standard ruleset.
		lowestWins = rules.toLowerCase().startsWith("variant");
	}
	
	public abstract Polyomino[] getAllShapes() ;
	
	private static final String STANDARD_GAME = "Standard (Highest wins)";
	private static final String VARIANT = "Variant (Lowest wins)";
	protected List<ActionInstance> temp;
	
	@Override
	public List<ActionInstance> generateActions()
	{
		if (!actions.isEmpty())
			return actions;
		// On the first move nothing is yet accessible, so every remaining shape in every
		// orientation is offered at CELLS[0] with no legality test.
		if (histCount == 0)
		{
			for(Polyomino s : shapes[mover])
				for(int[]op : s.getOrientations())
					actions.add(new AddShape(s,CELLS[0],op));
			return actions;
		}
		if (temp == null) temp = new ArrayList<ActionInstance>(100);
        // Used shapes are null and are skipped; temp collects one shape's placements before they
        // are appended.
        for (Polyomino s : shapes[mover])
	        if (s != null)
	        {
	            temp.clear();
	            // find the highest place to put the shape
	            int height = 0;
	            // Trace: while height is 0, empty cells add base placements. A taller cell's first
	            // legal orientation clears temp and raises height, so a legal fit on a height-2
	            // cell drops all base fits, later height-1 cells are ignored, and other height-2
	            // cells add via isLegal.
	            for (int cell : CELLS)
	                if (height == 0 && heights[cell] == 0)
	                {
	                	for (int op[] : s.getOrientations())
	                		if(isLegalAtBase(s,cell,op))
	                			temp.add(new AddShape(s,cell,op));
	                }
	                else
	                {
	                    if (heights[cell] == height)
	                    {
	                    	for (int op[] : s.getOrientations())
		                		if(isLegal(s,cell,op))
		                			temp.add(new AddShape(s,cell,op));
	                    }
	                    else if (heights[cell] > height)
	                    {
	                    	for (int op[] : s.getOrientations())
	                    		if (isLegal(s,cell,op))
	                    		{
	                    			// Reset at the first legal orientation at a higher cell; the
	                    			// later orientations at that same cell are kept beside it.
	                    			if (heights[cell] > height) { temp.clear(); height = heights[cell]; }
	                    			temp.add(new AddShape(s,cell,op));
	                    		}
	                    }
	                }
	
	            actions.addAll(temp);
	        }
        return actions;
	}

	/**
	 * Every cell reached along each path from the origin must exist and be empty, and the origin
	 * or one path cell must be accessible; the caller has already checked that the origin is
	 * empty.
	 */
	private final boolean isLegalAtBase(Polyomino s,int cell,int op[])
	{
		boolean isAnchored = accessible[cell];
		for (int[]path:s.getPaths())
		{
			int pos = cell;
			for(int dir:path)
			{
				pos = topology.adjacencies()[pos][op[dir]]; // next cell
				if (pos < 0 || heights[pos] != 0)
					return false;
				isAnchored |= accessible[pos];  
			}
		}
		return isAnchored;
	}
	   // test if a shape colour can be placed at the given cell
    protected final boolean isLegal(Polyomino s,int cell,int op[])
    {
        int ht = heights[cell];
        int sh = types[cell];
        boolean multipleTypes = false;
        // The first move counts as anchored everywhere, since no cell is accessible yet.
        boolean isAnchored = histCount == 0 || accessible[cell];
        for(int[]path:s.getPaths())
        {
            int pos = cell;
            for(int dir:path)
            {
                pos = topology.adjacencies()[pos][op[dir]];   // next cell in const path
                if (pos < 0 || heights[pos] != ht)
                    return false;
                isAnchored |= accessible[pos];                // one of the cells in path is anchored
                multipleTypes |= (sh != types[pos]);          // remember if any cell's type differs from the origin's
            }
        }

        // Each placed piece gets its own type value (see applyAction), so above the base the shape
        // must bridge two different pieces. For example, an origin of type 3 over path types 3,3,5
        // passes, while all-3 fails.
        return (isAnchored && (multipleTypes || (ht == 0))) ;  // when not on base, we need two colours
    }
    
    
    @Override
    public void applyAction(ActionInstance ai)
    {
    	AddShape add = (AddShape)ai;
    	int cell = add.cell();
        Polyomino s = add.shape;
        int op[] = add.operation;
        
        // Legality keeps every covered cell at the origin's height, so one new height serves them
        // all.
        int ht = heights[cell]+1;
        // Types are unique per player and shape, e.g. MAX_SHAPES 12, player 2, index 3 gives
        // 1+12+3=16; player 1 uses 1..MAX_SHAPES.
        int type = 1+(mover-1)*MAX_SHAPES+s.getIndex();
        
        // Clearing the entry removes the shape from later generation, so getIndex must match its
        // slot in the row.
        shapes[mover][s.getIndex()]=null;

        fillCell(ht,type,cell);
        for(int[]path:s.getPaths())
        {
            int pos = cell;
            for(int dir:path)
            {
                pos = topology.adjacencies()[pos][op[dir]];  // next cell in path
                fillCell(ht,type,pos);       // anchored by previous cell in path
            }
        }
        
        // These entries feed count(), drawables and the turn parity in later calls.
        cellHist[histCount]=cell;
        shapeHist[histCount]=s;
        opHist[histCount]=op;
        htHist[histCount]=ht;
        
        // Index MAX_MOVES-1 is the final piece, placed once both players have used every shape.
        if (histCount == MAX_MOVES-1) // game over
        {
            int counts[][] = count();
            // The first height where the players' piece counts differ decides the game, scanning
            // up from 1 for lowest-wins or down from MAX_POSS_HT otherwise; equal counts at every
            // height set winner to -1.
            if (lowestWins)
            	for(int height = 1; winner == 0 && height <= MAX_POSS_HT; height++)
                	{
	            		if (counts[1][height] > counts[2][height]) winner=1;
	            		if (counts[1][height] < counts[2][height]) winner=2;
                	}
            else
            	for(int height = MAX_POSS_HT; winner == 0 && height > 0; height--)
            		{
            			if (counts[1][height] > counts[2][height]) winner=1;
            			if (counts[1][height] < counts[2][height]) winner=2;
            		}
            if (winner == 0)
            	winner=-1;
        }
        
        advancePlayer();
    }
    
    /**
     * Marking neighbours accessible is what later anchors base placements next to this piece.
     */
    private final void fillCell(int ht,int type,int pos)
    {
        heights[pos] = ht;
        types[pos] = type;
        for(int ncell:topology.neighbours()[pos])
        	accessible[ncell]=true;
    }
    
    private int[][] count()
    {
    	int scores[][] = new int[numPlayers+1][MAX_POSS_HT+1];
        // Unwritten entries hold height 0 and land in column 0, which no scoring loop reads; h <=
        // histCount includes the move just recorded in applyAction.
        for (int h = 0; h <= histCount && h < htHist.length; h++)
        {
            int who = 1+(h&1);
            scores[who][htHist[h]]++;
        }
        return scores;
    }
	    
	@Override
	public List<Skin> skins()
	{
		return super.skins();
	}
	
	@Override
	public String stateDescription() 
	{
		// Lists each height where both players have the same nonzero count, starting from the
		// deciding end, then reports the counts at the height that stopped the scan.
		int counts[][] = count();
		StringBuilder sb = new StringBuilder();
		if (lowestWins)
		{
			int height=1;
			for(;height < MAX_POSS_HT && counts[1][height] == counts[2][height] && counts[1][height] > 0;height++)
				if (counts[1][height] != 0)
					sb.append("\n"+counts[1][height]+" each at height "+height);
			if (height != 0)
				sb.append("\n"+counts[1][height]+" vs "+counts[2][height]+" at height "+height);
		}
		else
		{
			int height=MAX_POSS_HT;
			for(;counts[1][height] == counts[2][height] && height  > 0;height--)
				if (counts[1][height] != 0)
					sb.append("\n"+counts[1][height]+" each at height "+height);
			if (height != 0)
				sb.append("\n"+counts[1][height]+" vs "+counts[2][height]+" at height "+height);
		}

		return super.stateDescription()+sb.toString();
	}
	
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		Drawer drawer = (Drawer) resolver;
		// Keys use ht-htHist[h], the depth below the tallest stack, so pieces draw by relative
		// height.
		int ht = 0;
		for (int h : heights)
			if (h > ht)
				ht = h;
		// Draw placed shapes
	    for(int h=0;h<histCount;h++)
	    {
	    	int who = 1+(h&1);
			int cell = cellHist[h];
			Polyomino s = shapeHist[h];
			int op[] = opHist[h];
			s.render(skin,(Drawer)resolver,topology,who, op);
			drawables.add(new DrawableItem(cell,s.key(who,ht-htHist[h],op)));
	    }
	    
	    for(int cell = 0; cell < heights.length; cell++)
	    	if (heights[cell] > 1)
	    		drawText(drawables,drawer,Integer.toString(heights[cell]),cell,Colours.RED.getColour());
	    
		// offCell indices can lie past the board cells, hence the extra MAX_SHAPES*MAX_OPS slots;
		// calling generateActions here also fills the action cache.
		boolean isAvailable[] = new boolean[topology.cellCount()+MAX_SHAPES*MAX_OPS];
		Polyomino allShapes[] = getAllShapes();
		for (ActionInstance ai : generateActions())
		{
			if (!(ai instanceof AddShape))
				continue;
			AddShape as = (AddShape)ai;
			isAvailable[offCell(as.shape, as.operation)] = true;
		}
	    drawText(drawables,drawer,"Opponent",opptTitleCell()-MAX_OPS+1,mover==2?Colours.WHITE.getColour():Colours.BLACK.getColour(),4*drawer.cellSize(),drawer.cellSize());
    	for(int sidx=0;sidx<shapes[mover].length;sidx++)
    	{
    		Polyomino s = shapes[mover][sidx];
    		
    		// mover^3 swaps 1 and 2, so the opponent's unused shapes are shown in their first
    		// orientation; both rows come from getAllShapes and so share a length.
    		if (shapes[mover^3][sidx] != null)
    		{
    			int cell = opptOffCell(sidx);
    			allShapes[sidx].renderOff(skin,drawer,topology,mover^3,allShapes[sidx].getOrientations()[0]);
    			drawables.add(new DrawableItem(cell,allShapes[sidx].key(mover^3,-1,allShapes[sidx].getOrientations()[0])));
    		}
    		if (s != null)
    		for(int[]op:s.getOrientations())
    		{
    			int cell = offCell(s,op);
	    		s.renderOff(skin,drawer,topology,mover, op);
	    		// The "x" suffix marks an orientation that has no legal placement in the current
	    		// action list.
	    		drawables.add(new DrawableItem(cell,s.key(mover,-1,op)+(isAvailable[cell]?"":"x")));
    		}
    	}
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		int count[] = new int[numPlayers+1];
		// Pieces are credited by history parity, so player 1 owns the even indices.
		for(int h=0;h<histCount;h++)
		{
			int who=1+(h&1);
			count[who]++;
		}
		return count;
	}
	
	/**
	 * Must give each shape and orientation pair its own cell, since it drives both move sources
	 * and the availability marks in drawables.
	 */
	public abstract int offCell(Polyomino shape,int[] operation);
	
	public abstract int opptOffCell(int sidx);
	
	public abstract int opptTitleCell();
	
	@Override
	protected void drawText(List<DrawableItem> result,Drawer drawer,String key,int cell, Color colour)
	{
		drawText(result,drawer,key,cell,colour,drawer.cellSize(),drawer.cellSize());
	}
	
	void drawText(List<DrawableItem> result,Drawer drawer,String key,int cell, Color colour,int w,int h)
	{
		// Images are cached by text alone, so the colour and size used on first creation stay
		// fixed for that text.
		if (!drawer.containsKey(key))
		{
			BufferedImage bi = FontUtilities.createTextImage(key, 1.0, colour,w,h);
			drawer.add(key,new ImageSet(-bi.getWidth()/2
										,-bi.getHeight()/2,
										16,bi
										)
						);
		}
		result.add(new DrawableItem(cell,key));
	}
	
	@Override
    public Controller getController(int width, int height) {
        return new StrictController(this, width, height);
    }
	
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}

}
