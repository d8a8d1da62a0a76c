/*
 * Plays a two-player capture game. init fills every live cell in a checkerboard of both players
 * and records each cell's distance from the grid centre. generateActions lists and caches the
 * mover's outward steps and its captures along rays. applyAction moves the piece, updates the
 * counts and the incremental hash, declares a winner when the opponent's last piece is taken, and
 * passes the turn.
 */
package game.steere_mark.zola;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;

public final class ZolaGame extends BaseGame
{
	/**
	 * Owner of each cell: 0 is empty, and 1 or 2 is that player's piece.
	 */
	private int []board;
	/**
	 * Pieces held by each player, indexed by player number; slot 0 stays unused.
	 */
	private int []counts;
	/**
	 * Distance of each cell's grid position from the grid centre. It is only written in init, so
	 * copies share the array.
	 */
	private double []distances;
	
	public ZolaGame(){}
	
	@Override
	/**
	 * Factory method
	 */
	final public ZolaGame deepCopy() {
		return new ZolaGame(this);
	}
	
	public ZolaGame(final ZolaGame that) {
		super(that);
		
		this.board = that.board.clone();
		this.counts = that.counts.clone();
		this.distances = that.distances;
	}
	
	@Override
	final public void init(final Object resolver, final Object functionInfo) throws FactoryException 
	{
		super.init(resolver, functionInfo);

		board = new int[topology.cellCount()];
		counts = new int[numPlayers+1];
		distances = new double[topology.cellCount()];
		
		// Centre of the grid. For a width of 6, cx is 2.5, so columns 2 and 3 are equally near it.
		double cx = ((topology.dimensions()[0]-1))/2.0;
		double cy = ((topology.dimensions()[1]-1))/2.0;
		
		for (int cell : topology.liveCells())
		{
			final int []grid = topology.getCell(cell).gridPos;
			// Equal coordinate parity gives player 2, so (0,0) is 2 and (1,0) is 1, which makes a
			// checkerboard.
			final int who = ((grid[0]&1) == (grid[1]&1)) ? 2 : 1;
			board[cell] = who;
			counts[who]++;
			distances[cell] = Math.sqrt((grid[0] - cx)*(grid[0] - cx) + (grid[1] - cy)*(grid[1] - cy));
		}
	}
	
	@Override
	final public List<ActionInstance> generateActions()
	{
		// A non-empty list is taken as already generated for this position and is returned
		// unchanged.
		if (!actions.isEmpty()) return actions;

		for (int cell : topology.liveCells())
		{
			if (board[cell] != mover) continue;

			// radial capture moves, not moving away from the centre
			for (int [] ray : topology.radials()[cell])
			{
				for (int rcell : ray)
				{
					// mover^3 swaps 1 and 2 to give the opponent. A capture may not land farther
					// from the centre than the source.
					if (board[rcell] == (mover^3) && distances[rcell] <= distances[cell])
						actions.add(new Translate(cell, rcell));
					// Any occupied cell ends the ray, so only the first piece along it can be
					// taken.
					if (board[rcell] != 0)
						break;
				}
			}
			
			// neighbour moves away from the centre
			for (int ncell : topology.neighbours()[cell])
			{
				// A step needs an empty neighbour strictly farther out, so a piece never steps to
				// a cell at equal distance.
				if (board[ncell] == 0 && distances[ncell] > distances[cell])
						actions.add(new Translate(cell, ncell));
			}
		}
				
		// Pass if no moves 
		if (actions.isEmpty()) {
			// Keeps the list non-empty so the turn still advances.
			actions.add(new ForcedPass());
		}
		
		return actions;
	}

	
	@Override
	final public void applyAction(final ActionInstance ai)
	{
		if (!ai.isPass()) {
			final int from = ai.fromCell(this);
			final int to = ai.toCell(this);

			hash ^= hashes[mover][from];
			board[from] = 0;

			// A non-empty target holds an opponent piece, because generated captures require one.
			if (board[to] != 0) {
				hash ^= hashes[mover^3][to];
				counts[mover^3]--;
				if (counts[mover^3] == 0) {
					winner = mover;
				}
			}

			board[to] = mover;
			hash ^= hashes[mover][to];
		}

		// The player key is toggled out for the old mover and in for the new one around
		// advancePlayer.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
	}
	
	@Override
	final public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new DiscSkin());
		return skins;
	}
	
    @Override
	final public String stateDescription()
    {
    	return super.stateDescription();
    }
	
    @Override
	final public List<DrawableItem> drawables(final Object ggame)
    {
    	final List<DrawableItem> drawables = super.drawables(ggame);
    	
    	for (int cell : topology.liveCells())
    	{
    		if (board[cell] == 0) continue;
    		
    		drawables.add(new DrawableItem(cell, DiscSkin.key(board[cell])));
    	}
    	    	
    	return drawables;
    }
    
	@Override
    public int[] getOwnedPieceCounts()
    {
    	return super.countPieces(new int[0]);
    }
    
    @Override
	final public void initHashes(int pieceDim, int boardDim, int playerDim)
    {
    	final Random rng = HashGenerator.classRng(this.getClass());
        
		hashes = HashGenerator.hashArray2D(rng, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(rng, playerDim);
    	chashes = HashGenerator.hashArray1D(rng, playerDim+2);
    }
    
    @Override
	public void nullMove() {
    	defaultNullMove();
    }
    
}
