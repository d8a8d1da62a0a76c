/*
 * Plays Amazons on bitboards: board[0] holds arrows, and board[1] and board[2] hold each player's
 * queens. Each turn takes two actions. A Translate moves a queen and records its destination in
 * lastPiece, then an Add shoots an arrow from that cell. After the shot the turn passes and
 * checkWinner tests whether the new mover is walled in. The Zobrist-style hash is updated
 * incrementally from four hash rows, the last marking the queen waiting to shoot. evaluate runs
 * random playouts and, in debug mode, may end them early by comparing territories.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import world.piece.skin.XSkin;

public class Amazons2 extends BaseGame
{
	private Context2D context;
    protected IBitBoard2D[] board;
	/**
	 * Cell of the queen that has just moved and must now shoot, or -1 during the move phase.
	 */
	protected int lastPiece;    

    public Amazons2()
    {
    }

	@Override
	public Amazons2 deepCopy()
	{
		return new Amazons2(this);
	}
	
	public Amazons2(final Amazons2 that)
	{
		super(that);
		
		this.board = new IBitBoard2D[that.board.length];
		for(int i = 0; i<board.length; i++)
		{
			board[i] = that.board[i].deepCopy();	
		}
        // Bitboards are copied deeply while the context object is shared.
        this.context = that.context;
        this.lastPiece = that.lastPiece;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		
        context = new Context2D(topology.dimensions());
		// Index 0 is arrows, 1 is White's queens and 2 is Black's queens.
		board = new IBitBoard2D[] { context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D() };
        processMglStartSection(json);
        // Play starts in the move phase.
        lastPiece = -1;
	}
	
	@Override
	public void setPiecesForOwner(int owner, final String ... posns)
	{
		for(String cellName:posns)
		{
			int cellId = topology.descriptionToCell(cellName).cellId;
	        // Owner 0 places arrows rather than queens.
	        board[owner].set(cellId);
		}		
	}
	
	@Override
    public boolean isTerminal()
    {
        // A winner of -1, the tie set by evaluate, also counts as terminal.
        if( winner != 0 ) return true;

        return false;
    }

	@Override
	public String stateDescription()
	{
		if( isTerminal() ) return super.stateDescription();
		
		StringBuilder sb = new StringBuilder();
		sb.append(mover==1?"White to ":"Black to ");
		sb.append(lastPiece>=0?"shoot ":"move");
		return sb.toString();
	}
	
	@Override
	public List<ActionInstance> generateActions()
	{
		if( actions.size()>0 ) return actions;		

		// Copied first so the unions below leave board[0] unchanged.
		final IBitBoard2D occupied = board[0].deepCopy();
		occupied.or(board[1]);
		occupied.or(board[2]);
		
		if( lastPiece>=0 )
		{
            // shooting an arrow case
            for( int [] ray:topology.radials()[lastPiece] )
            {
                for(int rcell:ray)
                {
                    if( occupied.get(rcell) ) break;
                    actions.add( new Add(rcell) );
                }
            }
 		}
		else
		{
			// moving a piece case
            for(int from=board[mover].nextSetBit(0); from>=0; from=board[mover].nextSetBit(from+1))
            {
                for( int [] ray:topology.radials()[from] )
                {
                    for(int to:ray)
                    {
                        // Rays stop at the first occupied cell, so queens and arrows never jump.
                        if( occupied.get(to) ) break;
                        actions.add( new Translate(from,to) );
                    }
                }
            }
		}
		
		return actions;
	}

	@Override
	public void applyAction(final ActionInstance ai)
	{
		if( lastPiece>=0 )
		{
			int to = ai.toCell(this);
			board[0].set(to);
			hash ^= hashes[0][to];
			// Removes the pending-shooter marker before lastPiece is cleared.
			hash ^= hashes[3][lastPiece];
			lastPiece = -1;
			// The player hash is toggled out and back in around advancePlayer so the hash tracks
			// the side to move.
			hash ^= phashes[mover];
			advancePlayer();
			hash ^= phashes[mover];
			// Runs after advancePlayer, so it tests the player about to move.
			checkWinner();
		}
		else
		{
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			
			board[mover].clear(from);
			hash ^= hashes[mover][from];
			
			board[mover].set(to);
			hash ^= hashes[mover][to];
			
			lastPiece = to;
			// Marks the pending shooter, so a position waiting for a shot hashes differently from
			// the same queens in the move phase.
			hash ^= hashes[3][lastPiece];
		}
	}
	
	private void checkWinner()
	{
		IBitBoard2D empties = board[0].deepCopy();
		empties.or(board[1]);
		empties.or(board[2]);
		empties.flip(context);
		IBitBoard2D test = board[mover].allAdjacent(context);
		test.and(empties);
		// If no queen of the mover touches an empty cell, the opponent wins.
		if( test.cardinality()==0 ) winner = mover^3;
	}
	
	@Override
    public void evaluate()
    {
        int stepCounter = 0;
        while( !isTerminal() )
        {
            int numActions = numActions();
            // Each step picks a uniformly random legal action.
            int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
            applyNthAction(moveIndex);
            
            if( winner==0 && debug )
            {
            	stepCounter++;
            	// Runs on every eighth step once history exceeds three quarters of the cells. For
            	// example, on 100 cells it starts after histCount passes 75.
            	if( (stepCounter&0x7)==0 && histCount > (topology.cellCount()*3)/4 )
            	{       		
        			final IBitBoard2D empties = board[0].deepCopy();
        			empties.or(board[1]);
        			empties.or(board[2]);
        			empties.flip(context);
        			
        			final IBitBoard2D wterritory = board[1].deepCopy();
        			final IBitBoard2D bterritory = board[2].deepCopy();
        			// Each side's queens are grown through connected empty cells to estimate the
        			// territory they can reach.
        			BitBoard2DUtils.accreteAll(context,wterritory,empties);
        			BitBoard2DUtils.accreteAll(context,bterritory,empties);
        			// Once the territories are separated the outcome is fixed: the larger one
        			// wins, and equal sizes give winner -1.
        			if( !wterritory.intersects(bterritory) )
        			{
        				if( wterritory.cardinality()>bterritory.cardinality() ) winner = 1;
        				else if( wterritory.cardinality()<bterritory.cardinality() ) winner = 2;
        				else winner = -1;
        			}
            	}
            }
        }
    }	
    
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		
		for( int cell:topology.liveCells() )
		{
			if( board[0].get(cell) ) results.add(new DrawableItem(cell, XSkin.key(0)));
			if( board[1].get(cell) ) results.add(new DrawableItem(cell, AmazonPieceSkin.key(1)));
			if( board[2].get(cell) ) results.add(new DrawableItem(cell, AmazonPieceSkin.key(2)));
		}
		return results;
	}
	
	@Override
	public int[] getOwnedPieceCounts()
	{
		// Counts are indexed like board, so index 0 is the arrow count.
		return new int[] { board[0].cardinality(), board[1].cardinality(), board[2].cardinality() };
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new AmazonPieceSkin());
		skins.add(new XSkin());
		return skins;
	}
	
	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
	
	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		// Four rows: arrows, the two players and the pending-shooter marker used by applyAction.
		hashes = HashGenerator.hashArray2D( r, 4, boardDim );
		phashes = HashGenerator.hashArray1D( r, playerDim );
		chashes = HashGenerator.hashArray1D( r, playerDim+2 );
	}
	
	static final class AmazonPieceSkin implements PieceSkin
	{
		
		private static final String [] FILENAMES = { null, "img/WHITE CHESS QUEEN.png", "img/BLACK CHESS QUEEN.png" };

		@Override
		public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,EnumSet<DisplayFlag> flags)
		{
			// Degenerate sizes return 1 without loading anything.
			if( width<=1 || height<=1 ) return 1;
			
			for(int who=1; who<FILENAMES.length; who++)
			{
				final String key = key(who);
				// Keys already present and players without a file are skipped, so repeated calls
				// reuse loaded images.
				if( imageSets.containsKey(key) || FILENAMES[who]==null ) continue;
				try
				{
					final URL url = ResourceUtilities.locateResource(Amazons2.class, FILENAMES[who]);
					final BufferedImage imgBitmap = ImageIO.read(url);
					ImageProcessing.awaitLoad(imgBitmap);
					final BufferedImage img = ImageProcessing.scaledImage( imgBitmap, width, height, ImageProcessing.Fit.TRANSPARENT_PAD );
					ImageProcessing.makeTransparent(img);
					// Offsets of half the size centre the image on the cell. A second set under
					// key plus "x" holds the shrimpify variant.
					imageSets.put(key, new ImageSet(-width/2, -height/2, 16, img));	
					imageSets.put(key+"x", new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(img,50)));
				}
				catch (IOException e)
				{
					// On a read failure that player's images stay missing and the loop continues.
					e.printStackTrace();
				}
			}
			return width;
		}

		public static String key(final int who)
		{
			// Same key format that drawables uses, for example AmazonPieceSkin#1.
			return AmazonPieceSkin.class.getSimpleName()+"#"+who;
		}

		@Override
		public String[] displayKeys(Object state)
		{
			return null;
		}
		
	};	

}
