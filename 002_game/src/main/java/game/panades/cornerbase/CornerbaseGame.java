/*
 * Runs a two-player board game in which each player's pieces start in a deck, are drawn into hand
 * on chance turns, are added on start cells and then step in that player's two allowed directions
 * toward a goal cell. All per-piece state sits in pieceLocations, one row per player holding
 * either a board cell or one of three off-board codes. turnType, moveFlags and numAdds describe
 * the turn in progress. generateActions lists legal moves for the current turn type, non-pass
 * actions change state through their own applyMe, and advanceTurn and advancePlayer choose what
 * comes next. Each state change XORs matching keys into hash.
 */
package game.panades.cornerbase;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.TurnType;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.GameDrawer;
import game.panades.cornerbase.actions.AddPiece;
import game.panades.cornerbase.actions.CornerbaseAction;
import game.panades.cornerbase.actions.DiscardPieceAction;
import game.panades.cornerbase.actions.DrawPieceAction;
import game.panades.cornerbase.actions.StandardMove;
import game.panades.cornerbase.actions.Suicide;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CornerbaseGame extends BaseGame
{
	private static final int MAX_BOARD_SIZE = 25;
	private static final int RED=1,BLACK=2;
	/**
	 * The off-board codes start just past the largest cell index (24 on a 5x5 board), so isEmpty
	 * and cellOwner can never mistake a dead, held or deck piece for one on the board.
	 */
	public static final int PIECE_DEAD = MAX_BOARD_SIZE;
	public static final int PIECE_IN_HAND = MAX_BOARD_SIZE + 1;
	public static final int PIECE_IN_DECK = MAX_BOARD_SIZE + 2;
	private static final int TT_DRAW=0,TT_ACTION=1,TT_DISCARD=2;
	/**
	 * Indexed by board width (topology.dimensions()[0]) and then by player; gives the cells where
	 * a hand piece may be added. Only widths 4 and 5 have entries.
	 */
	private static final int[][][] START_SPACES = new int[][][]{
		{},
		{},
		{},
		{},
		{{}, {1,4}, {11,14}},
		{{}, {2,6,10},{14,18,22}}
	};
	/**
	 * Goal cell per width and player: on width 4 Red wins on cell 15 and Black on cell 0. Column 0
	 * is unused because there is no player 0.
	 */
	private static final int[][] GOALS = new int[][]{
		{},
		{},
		{},
		{},
		{-1,15,0},
		{-1,24,0}
	};
	/**
	 * Adjacency direction indices a piece may step in, per player (Red 1 and 3, Black 5 and 7);
	 * row 0 is null since there is no player 0.
	 */
	private static final int[][] DIRECTIONS = new int[][]{
		null,
		{1,3},
		{5,7},
	};
	private static final int	MAX_PIECE_TYPES = 8;
	private static final int	MAX_PIECE_ZONES = 28;
	private static final int	MAX_TURN_TYPES = 3;
	private static final int	LARGEST_ACTIVE_HASH = 16;
	
	/**
	 * One of TT_DRAW, TT_ACTION or TT_DISCARD; it always has a turnTypeHashes entry XORed into
	 * hash, so it must be changed only between matching XORs.
	 */
	int			turnType;
	/**
	 * Bit pidx is set once piece pidx has acted this turn; a set bit excludes the piece from
	 * generateActions and enables VoluntaryPass.
	 */
	public int	moveFlags;
	/**
	 * Nonzero once a piece has been added this turn, which blocks any further AddPiece until
	 * advancePlayer resets it.
	 */
	public int	numAdds;
	public int[][]	pieceLocations;
	/**
	 * Maps piece index to piece type and is shared by both players, so Red's and Black's piece
	 * pidx are the same type.
	 */
	public CornerbasePieces[]	pieceMapping;
	int			piecesPerPlayer;
	

	
	public long[][][]	pieceStateHashes;
	public long[]		turnTypeHashes;
	public long[]		moveFlagHashes;
	
	public CornerbaseGame()
	{
		
	}
	
	
	public @Override CornerbaseGame deepCopy()
	{
		return new CornerbaseGame(this);
	}
	
	public CornerbaseGame(final CornerbaseGame that)
	{
		super(that);
		
		moveFlags 		= that.moveFlags;
		piecesPerPlayer	= that.piecesPerPlayer;
		turnType		= that.turnType;
		numAdds			= that.numAdds;
		
		// Row 0 stays null, matching init, where no player 0 exists. Location rows are cloned
		// because moves change them; the hash tables are shared by reference.
		pieceLocations	= new int[that.pieceLocations.length][];
		for (int p=1;p<=numPlayers;p++)
			pieceLocations[p] = that.pieceLocations[p].clone();

		pieceMapping	= that.pieceMapping.clone();
		pieceStateHashes = that.pieceStateHashes;
		moveFlagHashes	= that.moveFlagHashes;
		turnTypeHashes	= that.turnTypeHashes;
	}
	
	@Override
	public void init(final Object parameters,final Object gameOptions) throws FactoryException
	{
		super.init(parameters,gameOptions);
				
		// pieceLocations rows are indexed by pidx into pieceMapping, so piecesPerPlayer must not
		// exceed the number of CornerbasePieces values.
		piecesPerPlayer			= JSONUtilities.findInt(gameOptions,"piecesPerPlayer",4);

		{
			pieceMapping			= new CornerbasePieces[CornerbasePieces.values().length];
			// Seeding from seed makes the type assignment repeatable for a given game seed.
			int[] order = FastMaths.randomPermutation(new Random(seed), pieceMapping.length);
			for (int i=0;i<pieceMapping.length;i++)
				pieceMapping[i] = CornerbasePieces.indexToPiece(order[i]);
		}
		pieceLocations	= new int[numPlayers+1][piecesPerPlayer];
		
		for (int p=1;p<=numPlayers;p++)
			for (int i=0;i<pieceLocations[p].length;i++)
				pieceLocations[p][i] = PIECE_IN_DECK;
	}
	
	@Override
	public List<ActionInstance> generateActions()
	{
		// The list is cached and returned as is while non-empty; whatever changes state must clear
		// it, as nullMove does.
		if (!actions.isEmpty()) return actions;
		switch(turnType)
		{
			case TT_DRAW:
			{
				for (int pidx=0;pidx<pieceLocations[mover].length;pidx++)
				{
					if (pieceLocations[mover][pidx]==PIECE_IN_DECK)
						actions.add(new DrawPieceAction(mover, pidx));
				}
			}
			break;
	
			case TT_DISCARD:
			{
				// In a discard turn the mover picks which of the opponent's (mover^3) hand pieces
				// to discard.
				for (int pidx=0;pidx<pieceLocations[mover^3].length;pidx++)
					if (isInHand(mover^3,pidx))
						actions.add(new DiscardPieceAction(mover^3, pidx));
			}
			break;
			
			case TT_ACTION:
			{
				for (int pidx=0;pidx<pieceLocations[mover].length;pidx++)
				{
					if ((moveFlags&(1<<pidx))!=0)
						continue;
					
					switch(pieceLocations[mover][pidx])
					{
						// The continue statements below skip to the next piece, not just out of
						// the switch.
						case PIECE_DEAD	: 
						case PIECE_IN_DECK:
							continue;
							
						case PIECE_IN_HAND: 
						{
							if (numAdds != 0)
								continue;
							
							// Only one piece may be added per turn, and only onto a free start
							// cell for this board width and player.
							for (int cell : START_SPACES[topology.dimensions()[0]][mover])
							{
								if (isEmpty(cell))
									actions.add(new AddPiece(mover, pidx, cell));						
							}
						}
						break;
						default : 
						{
							pieceMapping[pidx].addSpecialActions(this, mover, pidx, 0, null);
							
							int cell = pieceLocations[mover][pidx];
							int[] adj = topology.adjacencies()[cell];
							boolean hasSuicided = false;
							// A direction leading off the board gives one Suicide action at most,
							// even when both directions leave the board, as at a corner.
							for (int d : DIRECTIONS[mover])
							{
								if (adj[d]>=0)
								{
									if (isEmpty(adj[d]))
										actions.add(new StandardMove(mover,pidx,cell,adj[d]));
								}
								else
								if (!hasSuicided)
								{
									hasSuicided = true;
									actions.add(new Suicide(mover,pidx,cell));
								}
								
							}
						}
						break;					
					}
				}
			}
			break;
		}
		
		// A pass is voluntary only after at least one piece has acted; with moveFlags at 0
		// applyAction treats a pass as a loss.
		if (moveFlags!=0)
			actions.add(new VoluntaryPass());

		if (actions.isEmpty())
			actions.add(new ForcedPass());
		
		return actions;
	}
	
	public boolean isEmpty(int cell)
	{
		// Scans every piece of both players, so the cost grows with piece count rather than board
		// size.
		for (int p=RED;p<=BLACK;p++)
			for (int ploc : pieceLocations[p])
				if (ploc==cell)
					return false;
		return true;
	}
	public int cellOwner(int cell)
	{
		for (int p=RED;p<=BLACK;p++)
			for (int ploc : pieceLocations[p])
				if (ploc==cell)
					return p;
		return 0;
	}
	/**
	 * Returns only the piece index, not its owner; callers needing the owner use cellOwner.
	 */
	public int pieceIndex(int cell)
	{
		for (int p=RED;p<=BLACK;p++)
			for (int pidx=0;pidx<pieceLocations[p].length;pidx++)
				if (pieceLocations[p][pidx]==cell)
					return pidx;
		return -1;
	}
	@Override
	public void applyAction(ActionInstance ai)
	{
		if (ai.isPass())
		{
			// Passing before any piece has acted this turn ends the game in the opponent's favour
			// (mover^3 flips 1 and 2).
			if (moveFlags==0)
				winner = mover^(RED|BLACK);			
			else
				advancePlayer();
		}
		else
		{
			CornerbaseAction ca = (CornerbaseAction)ai;
			ca.applyMe(this);
		}
	}
	
	/**
	 * An opponent piece survives if any existing neighbour in direction 1, 3, 5 or 7 is empty or
	 * holds one of its own pieces; board edges give no support. A killed piece's hash key moves
	 * from its cell to PIECE_DEAD.
	 */
	public void killSurroundedEnemies()
	{
		for (int pidx=0;pidx<pieceLocations[mover^3].length;pidx++)
		{
			int cell = pieceLocations[mover^3][pidx];
			if (cell < PIECE_DEAD)
			{
				boolean isAlive = false;
				for (int d=1;(d<8)&&!isAlive;d+=2)
				{
					int ncell = topology.adjacencies()[cell][d];
					if (ncell>=0)
					{
						isAlive |= isEmpty(ncell);
						isAlive |= (cellOwner(ncell)==(mover^3));
					}
				}
				if (!isAlive)
				{
					hash ^= pieceStateHashes[mover^3][pidx][cell];
					pieceLocations[mover^3][pidx] = PIECE_DEAD;
					hash ^= pieceStateHashes[mover^3][pidx][PIECE_DEAD];
				}
			}
		}
	}
	public void checkWin()
	{
		if (mover==cellOwner(GOALS[topology.dimensions()[0]][mover]))
			winner = mover;
	}

	/**
	 * last is the index of the piece that just acted, or negative when no piece should be flagged.
	 * The branch order matters: more than two deck pieces forces another draw; otherwise a draw
	 * turn becomes an action turn, a discard turn becomes action or draw, and an action turn ends
	 * only when no unflagged piece can still move or be added.
	 */
	public void advanceTurn(int last)
	{
		if (last>=0)
		{
			// The moveFlags hash table has an entry for every combination of flags over up to
			// MAX_PIECE_TYPES pieces; with the default four pieces the largest value is 15.
			hash ^= moveFlagHashes[moveFlags];
			moveFlags |= (1<<last);
			hash ^= moveFlagHashes[moveFlags];
		}
		
		boolean moreMoves=false;
		int piecesInDeck = 0;
		// moreMoves mirrors the rules in generateActions: an unflagged board piece with a step,
		// edge or special action, or an unflagged hand piece while no add has been made.
		for (int pidx=0;pidx<pieceLocations[mover].length;pidx++)
		{
			if (pieceLocations[mover][pidx]==PIECE_IN_DECK)
				piecesInDeck++;
			moreMoves |= (((moveFlags&(1<<pidx))==0) &&
					((isOnboard(mover,pidx)&&hasMoves(pidx)) || (isInHand(mover,pidx)&&(numAdds==0))));
					
		}
		
		// With the default four pieces all in the deck, the first draw leaves three (>2) and keeps
		// TT_DRAW, and the second leaves two and moves on to TT_ACTION.
		if (piecesInDeck >2)
		{
			hash ^= turnTypeHashes[turnType];
			turnType = TT_DRAW;
			hash ^= turnTypeHashes[turnType];
		}
		else
		if (turnType==TT_DRAW)
		{
			hash ^= turnTypeHashes[turnType];
			turnType = TT_ACTION;
			hash ^= turnTypeHashes[turnType];
		}
		else
		if (turnType==TT_DISCARD)
		{
			hash ^= turnTypeHashes[turnType];
			turnType = (piecesInDeck==0)?TT_ACTION:TT_DRAW;
			hash ^= turnTypeHashes[turnType];
		}
		else
		if (!moreMoves)
			advancePlayer();
		

	}

	
	boolean isInHand(int who,int pidx)
	{
		return (pieceLocations[who][pidx]==PIECE_IN_HAND);
	}

	boolean isOnboard(int who,int pidx)
	{
		return pieceLocations[who][pidx]<PIECE_DEAD;
	}

	@Override
	public void advancePlayer()
	{
		hash ^= moveFlagHashes[moveFlags];
		moveFlags=0;
		hash ^= moveFlagHashes[moveFlags];

		// The hash holds phashes[0] while numAdds is positive, so it is removed before the count
		// is reset.
		if (numAdds>0)
			hash ^=phashes[0];
		numAdds=0;
		lastPlayer = mover;
		hash ^= phashes[mover];
		mover ^= (RED|BLACK);
		hash ^= phashes[mover];
		// Removes the old turn type's key; the new one is XORed back in at the end of the method,
		// after turnType is chosen.
		hash ^= turnTypeHashes[turnType];
		
		int handCount=0;
		for (int pidx=0;pidx<pieceLocations[mover^3].length;pidx++)
			if (pieceLocations[mover^3][pidx]==PIECE_IN_HAND)
				handCount++;	
		
		// After the switch, mover^3 is the player who just moved; if they hold two or more hand
		// pieces the new mover must discard one. Otherwise the new mover's deck count decides:
		// none means act, one is moved straight to hand and then act, more means draw.
		if (handCount<2)
		{
			int deckCount=0;
			for (int pidx=0;pidx<pieceLocations[mover].length;pidx++)
			{
				if (pieceLocations[mover][pidx]==PIECE_IN_DECK)
					deckCount++;
			}
			switch(deckCount)
			{
				default : turnType = TT_DRAW; break;
				case 0 : turnType = TT_ACTION; break;
				case 1 : 
				for (int pidx=0;pidx<pieceLocations[mover].length;pidx++)
				{
					if (pieceLocations[mover][pidx]==PIECE_IN_DECK)
					{
						hash ^= pieceStateHashes[mover][pidx][PIECE_IN_DECK];
						pieceLocations[mover][pidx] = PIECE_IN_HAND;
						hash ^= pieceStateHashes[mover][pidx][PIECE_IN_HAND];
					}
				}
					turnType=TT_ACTION;
			}
		}
		else
		{
			turnType = TT_DISCARD;
		}

		hash ^= turnTypeHashes[turnType];
	}
	
	
	private boolean hasMoves(int pidx)
	{
		// Must agree with generateActions, since advanceTurn uses it to decide whether the turn is
		// over; an edge direction counts because it allows Suicide.
		int []adj = topology.adjacencies()[pieceLocations[mover][pidx]];
		for (int d : DIRECTIONS[mover])
		{
			if (adj[d]<0)
				return true;
			else
			if (adj[d]>=0 && isEmpty(adj[d]))
				return true;
		}
		return pieceMapping[pidx].hasSpecialActions(this, mover, pidx,0);
	}
	

	@Override
	public double[] randomActionWeights()
	{
		switch(turnType)
		{
			case TT_DISCARD : return null;
			case TT_DRAW : 
			{
				// Draws are equally likely: with three deck pieces each draw action gets weight
				// 1/3.
				int count = numActions();
				double[] results = new double[count];
				
				Arrays.fill(results, 1.0/count);
				return results; 
			}
			default:
				return null;
		}
	}



	@Override
	public TurnType getTurnType()
	{
		switch(turnType)
		{
		case TT_DRAW : return TurnType.RANDOM;
		default	: return TurnType.CHOICE;
		}
	}
	
	@Override
	public String getTurnTypeDescription()
	{
		return super.getTurnTypeDescription();
	}
	
	@Override
	public void initHashes() 
	{
		// With two players this is 3*7*7 = 147 piece rows by the board cell count.
		initHashes((numPlayers+1)*(MAX_PIECE_TYPES-1)*(MAX_PIECE_TYPES-1), topology.cellCount(), numPlayers+1);
	}

	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());

		hashes=HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes=HashGenerator.hashArray1D(r,playerDim);	
		chashes = HashGenerator.hashArray1D(r,playerDim+2);

		// Per player, up to MAX_PIECE_TYPES+1 pieces and 29 zones, covering every board cell up to
		// 24 and the codes 25 to 27.
		pieceStateHashes = HashGenerator.hashArray3D(r, playerDim, MAX_PIECE_TYPES+1, MAX_PIECE_ZONES+1);
		turnTypeHashes = HashGenerator.hashArray1D(r, MAX_TURN_TYPES);
		// 1<<8 = 256 entries cover every moveFlags value for up to eight pieces, well above
		// LARGEST_ACTIVE_HASH+1.
		moveFlagHashes = HashGenerator.hashArray1D(r, Math.max(LARGEST_ACTIVE_HASH+1, 1<<MAX_PIECE_TYPES));
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new CornerbasePieceSkin('D','J','P','S','T','A','M','H','?'));
		skins.add(new CornerbaseDecorators());
		
		return skins;
	}
	

	@Override
	public String getPlayerName(int playerId)
	{
		return (playerId==1)?"Red":"Black";
	}
	
	@Override
	public String stateDescription()
	{
		if (winner!=0)
			return super.stateDescription();

		switch(turnType)
		{
		default: 					
			return super.stateDescription();

		case TT_DRAW: return getOwnerName()+" to draw";
		case TT_ACTION: return getOwnerName()+" to play";
		case TT_DISCARD: 
			{
				return getOwnerName()+" to discard";
			}
		}
	}

	private static final String IN_DECK = "DECK ";
	private static final String IS_DEAD = "DEAD ";
	private static final String IN_HAND = "HAND ";
	private static final String ON_BOARD = "BOARD";

	@Override
	public List<DrawableItem> drawables(Object rendType)
	{
		List<DrawableItem> drawables = super.drawables(rendType);

		GameDrawer drawer= (GameDrawer)rendType;
		int textCellWidth = 2*drawer.cellSize();


		// Each label image is built once and cached in the drawer under its text key, so later
		// frames reuse it.
		if (!drawer.containsKey(IN_DECK))
		{
			BufferedImage bi = FontUtilities.createTextImage(IN_DECK,1.0,Colours.WHITE.getColour(),textCellWidth,drawer.cellSize()/3);
			drawer.add(IN_DECK,new ImageSet(-bi.getWidth()/2,-bi.getHeight(),LARGEST_ACTIVE_HASH,bi));
		}

		if (!drawer.containsKey(IN_HAND))
		{
			BufferedImage bi = FontUtilities.createTextImage(IN_HAND,1.0,Colours.WHITE.getColour(),textCellWidth,drawer.cellSize()/3);
			drawer.add(IN_HAND,new ImageSet(-bi.getWidth()/2,-bi.getHeight(),LARGEST_ACTIVE_HASH,bi));
		}

		if (!drawer.containsKey(ON_BOARD))
		{
			BufferedImage bi = FontUtilities.createTextImage(ON_BOARD,1.0,Colours.WHITE.getColour(),textCellWidth,drawer.cellSize()/3);
			drawer.add(ON_BOARD,new ImageSet(-bi.getWidth()/2,-bi.getHeight(),LARGEST_ACTIVE_HASH,bi));
		}

		if (!drawer.containsKey(IS_DEAD))
		{
			BufferedImage bi = FileImage.loadScaledImage(drawer.cellSize(), drawer.cellSize()/3,"nd/Skull200.png");
			drawer.add(IS_DEAD, new ImageSet(-bi.getWidth()/2,-bi.getHeight(),LARGEST_ACTIVE_HASH,bi));
		}

		for (CornerbasePieces p : CornerbasePieces.values())
		{
			if (!drawer.containsKey(p.displayText()))
			{
				BufferedImage bi = FontUtilities.createTextImage(p.displayText(),1.0,Colours.SILVER.getColour(),textCellWidth,drawer.cellSize()/2);
				drawer.add(p.displayText(), new ImageSet(-bi.getWidth()/2,0,LARGEST_ACTIVE_HASH,bi));
			}
		}

		for (int who=RED;who<=BLACK;who++)
		{
			for (int cell : START_SPACES[topology.dimensions()[0]][who])
				drawables.add(new DrawableItem(cell,CornerbaseDecorators.key(who,"landing")));
			drawables.add(new DrawableItem(GOALS[topology.dimensions()[0]][who],CornerbaseDecorators.key(who,"target")));
		}
		for (int who=RED;who<=BLACK;who++)
		{
			if (who==mover)
			{
				String toMove = stateDescription();
				
				if (!drawer.containsKey(toMove))
				{
					BufferedImage bi = ImageProcessing.trim(FontUtilities.createTextImage(toMove,1.0, Colours.RED.getColour(), 3*drawer.cellSize(), drawer.cellSize()));
					drawer.add(toMove,new ImageSet(0,-bi.getHeight()/2,LARGEST_ACTIVE_HASH,bi));
				}
				// Cell index cellCount is the first off-board slot and holds the state message, so
				// piece panels start one slot later.
				drawables.add(new DrawableItem(topology.cellCount(),toMove));
			}

			for (int pidx=0;pidx<pieceLocations[who].length;pidx++)
			{
				// Each piece gets three off-board slots (icon, status, type text); on a 16-cell
				// board piece 2 uses slots 23, 24 and 25.
				int refCell = offboardDisplayCell(pidx);

				// During a discard the panel shows the opponent's pieces, with deck pieces drawn
				// as '?' and no type text; otherwise it shows the mover's own pieces. The "x" key
				// variant marks a piece that cannot act now.
				if (turnType==TT_DISCARD)
				{
					if (who==(  mover^3))
					{
						switch(pieceLocations[who][pidx])
						{
						case (PIECE_DEAD)	:
							drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))+"x"));
							drawables.add(new DrawableItem(refCell+1,IS_DEAD));
							drawables.add(new DrawableItem(refCell+2,pieceMapping[pidx].displayText()));
							break;
						case (PIECE_IN_HAND)	:
							drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))));
							drawables.add(new DrawableItem(refCell+1,IN_HAND));
							drawables.add(new DrawableItem(refCell+2,pieceMapping[pidx].displayText()));
							break;
						case (PIECE_IN_DECK)	:
							drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,'?')));
							drawables.add(new DrawableItem(refCell+1,IN_DECK));
							break;
						default:
							drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))+"x"));
							drawables.add(new DrawableItem(refCell+1,ON_BOARD));
							drawables.add(new DrawableItem(refCell+2,pieceMapping[pidx].displayText()));
							break;
						}
					}
				}
				else
				if (who==mover)
				{
					boolean isActive = (moveFlags&(1<<pidx))==0;
					switch(pieceLocations[who][pidx])
					{
					case (PIECE_DEAD)	:
						drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))+"x"));
						drawables.add(new DrawableItem(refCell+1,IS_DEAD));
						drawables.add(new DrawableItem(refCell+2,pieceMapping[pidx].displayText()));
						break;
					case (PIECE_IN_HAND)	:
						drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))+((numAdds==0)?"":"x")));
						drawables.add(new DrawableItem(refCell+1,IN_HAND));
						drawables.add(new DrawableItem(refCell+2,pieceMapping[pidx].displayText()));
						break;
					case (PIECE_IN_DECK)	:
						drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))+"x"));
						drawables.add(new DrawableItem(refCell+1,IN_DECK));
						drawables.add(new DrawableItem(refCell+2,pieceMapping[pidx].displayText()));
						break;
					default:
						drawables.add(new DrawableItem(refCell,CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))+(isActive?"":"x")));
						drawables.add(new DrawableItem(refCell+1,ON_BOARD));
						drawables.add(new DrawableItem(refCell+2,pieceMapping[pidx].displayText()));
						break;					
					}
				}
				// Board pieces of both players are drawn on their cells whatever the panel shows.
				if (pieceLocations[who][pidx]<topology.cellCount())
					drawables.add(new DrawableItem(pieceLocations[who][pidx],CornerbasePieceSkin.key(who,pieceMapping[pidx].name().charAt(0))));
			}
		}
		
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] count = new int[numPlayers+1];
		for (int who=RED;who<=BLACK;who++)
			for (int cell : pieceLocations[who])
				if ((cell>=0) && (cell<topology.cellCount()))
					count[who]++;
		return count;
	}
	
	public int offboardDisplayCell(int pidx)
	{
		// Example: pidx 0 on a 25-cell board gives 26, one past the state-message slot 25.
		return topology.cellCount()+1+(pidx*3);
	}

	
	
	@Override
	public String stateDebug()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\nPieceMap : ").append(Arrays.toString(pieceMapping));
		sb.append("\nPieces : ");
		for (int who=RED;who<=BLACK;who++)
		{
			for (int pidx=0;pidx<pieceLocations[who].length;pidx++)
			{
				sb.append("\n\t").append(getPlayerName(who)).append("[").append(pidx).append("] : ").append(pieceMapping[pidx]).append(" @ ");
				switch(pieceLocations[who][pidx])
				{
					case (PIECE_DEAD)	: sb.append("dead");break;
					case (PIECE_IN_HAND)	: sb.append("hand");break;
					case (PIECE_IN_DECK)	: sb.append("deck");break;
					default					: sb.append(topology.cellToDescription(pieceLocations[who][pidx]));break;
				}
			}
		}
		sb.append("\nSeed : ").append(seed);
		return sb.toString();
	}

	/**
	 * Gives a short label: the piece's type name, with its cell description appended only when it
	 * is on the board.
	 */
	public String pd(int owner,int pid)
	{
		int cell = pieceLocations[owner][pid];
		switch(cell)
		{
			case PIECE_DEAD: return pieceMapping[pid].name();
			case PIECE_IN_HAND: return pieceMapping[pid].name();
			case PIECE_IN_DECK: return pieceMapping[pid].name();
			default : return pieceMapping[pid].name() + topology.cellToDescription(cell);
		}
	}

	@Override
	public void nullMove()
	{
		advancePlayer();
		histCount++;
		// The turn changes without an action, so the cached action list and its hashes are dropped
		// and generateActions rebuilds them for the new mover.
		actions.clear();
		actionHashes=null;	
	}

}
