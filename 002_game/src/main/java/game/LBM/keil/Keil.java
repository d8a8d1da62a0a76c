/*
 * Runs a two-player placement game on a hex topology: each move adds a stone and removes any
 * touching enemy group that can no longer reach an empty cell, and a move that leaves the mover's
 * own group in that state, or repeats an earlier position hash, loses at once. Two consecutive
 * passes end play, and countScores decides the game by stones, empties reached by only one side,
 * komi for White and a half-point tiebreak. An optional opening lets player 1 pick the komi and
 * player 2 pick a colour; swapsies then maps player numbers to colours for scoring, names and
 * drawing. Every state change is mirrored in the incremental hash, which also feeds the repetition
 * set kos.
 */
package game.LBM.keil;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.SelfSortingDomain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import world.piece.skin.DraughtsManSkin;
import world.piece.skin.lbm.LBMPieceSkin;

//TODO: remove unused flags
public final class Keil extends BaseGame implements SelfSortingDomain
{
	/** Illegal spots / empty spots. */
	private static final int DEAD_CELL = 0;
	
	private static final int PASS_OFFSET = 6; // i.e. 7, 8
	private static final int LAST_OFFSET = 4; // i.e. 5, 6
	private static final int BUTTON_OFFSET = 2; // i.e. 3, 4
	
	private static final String REPETITION = "Loss by repeating a previous position.";
	private static final String PLAYED_DEAD_STONE = "Loss by playing a dead stone.";
	
	private static final int PLAY_BLACK = 1;
	private static final int PLAY_WHITE = 2;

	private static final int TB_BUTTON = 0;
	private static final int TB_WHITE = 1;
	private static final int TB_NONE = 2;
	
	/**
	 * Negative while the komi pie is pending, and stored negated once chosen; scoring and display
	 * use Math.abs.
	 */
	private int komi;
	private boolean komiPie;
	private int buttonOwner;
	private int tiebreaker;
	private boolean p1Black;
	private int[] board;
	private String reason;
	/**
	 * Hash keys indexed by button owner and by winner, with winner 0 used for a draw.
	 */
	private long[] bhashes;
	private long[] whashes;
	private boolean isHeuristic;
	private boolean legalOnly;
	private boolean showIllegalMoves;
	/**
	 * Cell of the latest placement, or -1 after any other action, so only a fresh stone gets the
	 * last-move marker.
	 */
	private int lastCell;
	Set<Long> kos; // Specifically NOT transient.
	/**
	 * Scratch queue shared by isDead, scanBoard and countScores; each allocates it lazily at board
	 * length.
	 */
	private int[] stack;
	
	// The directions on either side of each hex direction.
	private static final int[] LEFT = { 5, 0, 1, 2, 3, 4 };
	private static final int[] RIGHT = { 1, 2, 3, 4, 5, 0 };
	
	public Keil()
	{/**/}
	
	/**
	 * Reads the settings from JSON; an unrecognised tiebreaker string falls back to no half point
	 * at all.
	 */
	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		int numCells = topology.cellCount();
		board = new int[numCells];
		lastCell = -1;
		p1Black = true;
		// "komi pie": the first player picks the komi, the second picks a colour.
		// Otherwise the komi is given as a number.
		String kv = JSONUtilities.findString(json, "komi", "komi pie").toLowerCase();
		switch(kv)
		{
		case "komi pie":
			// A negative komi marks the pie opening until the komi is picked; komiPie keeps the
			// colour choice that follows, also after a komi of 0.
			komi = -1;
			komiPie = true;
			break;
		default:
			// Any other value must parse as an integer or parseInt throws NumberFormatException;
			// play then starts directly with stone placements.
			komi = Integer.parseInt(kv);
			break;
		}
		String tb = JSONUtilities.findString(json, "tiebreaker", "+0.5 button").toLowerCase();
		switch(tb)
		{
		case "+0.5 button":
			tiebreaker = TB_BUTTON;
			break;
		case "+0.5 for white":
			tiebreaker = TB_WHITE;
			break;
		default:
			tiebreaker = TB_NONE;
			break;
		}
		String search = JSONUtilities.findString(json, "searchType", "UCT").toLowerCase();
		isHeuristic = "AlphaBeta".equalsIgnoreCase(search);
		legalOnly = JSONUtilities.findBoolean(json, "legalOnly", false);
		showIllegalMoves = JSONUtilities.findBoolean(json, "showIllegalMoves", true);
		kos = new HashSet<>();
	}

	/**
	 * Board and repetition set are copied so moves on the copy leave this state alone; the hash
	 * tables are shared, and stack stays null so the copy allocates its own buffer on first use.
	 */
	public Keil(Keil that)
	{
		super(that);
		this.board = that.board.clone();
		this.tiebreaker = that.tiebreaker;
		this.buttonOwner = that.buttonOwner;
		this.komi = that.komi;
		this.komiPie = that.komiPie;
		this.p1Black = that.p1Black;
		this.reason = that.reason;
		this.isHeuristic = that.isHeuristic;
		this.legalOnly = that.legalOnly;
		this.showIllegalMoves = that.showIllegalMoves;
		this.lastCell = that.lastCell;
		this.bhashes = that.bhashes;
		this.whashes = that.whashes;
		this.kos = new HashSet<>(that.kos); // Specifically NOT transient.
	}

	@Override
	public Keil deepCopy()
	{
		return new Keil(this);
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		// Actions are cached until cleared, so repeated calls for one state return the same list.
		if (!actions.isEmpty())
		{
			return actions;
		}
		// First pie move: eleven options whose index equals the komi offered, 0 to 10, which
		// recommendedMoveOrder relies on.
		if (komi < 0 && histCount == 0)
		{
			for (int kmi = 0; kmi <= 10; ++kmi)
			{
				actions.add(new Option(kmi, "Komi=" + kmi));
			}
			return actions;
		}
		// Second pie move: index 0 is Play Black, index 1 Play White.
		if (komiPie && histCount == 1)
		{
			actions.add(new Option(1, "Play Black"));
			actions.add(new Option(2, "Play White"));
			return actions;
		}
		for (int cell: topology.liveCells())
		{
			if (board[cell] == DEAD_CELL)
			{
				if (!legalOnly || isValidPlacement(cell))
				{
					actions.add(new Add(cell));
				}
			}
		}
		// The button is offered only under the button tiebreak and only until someone holds it,
		// and while offered it takes the slot of the pass.
		actions.add(tiebreaker == TB_BUTTON & buttonOwner == 0 ? new TakeTheButton() : new VoluntaryPass());
		return actions;
	}

	/**
	 * A cell is legal when playing it does not end the game, which covers both the dead-stone loss
	 * and the repetition loss; each check costs a full state copy.
	 */
	private boolean isValidPlacement(int cell)
	{
		Keil copy = deepCopy();
		copy.applyAction(new Add(cell));
		return !copy.isTerminal();
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		lastCell = -1;
		switch (ai.idx())
		{
			case Add.IDX:
				int cell = ai.toCell(this);
				lastCell = cell;
				hash ^= hashes[mover][cell];
				board[cell] = mover;
				// Enemy captures are resolved before the new stone is judged, so a capturing move
				// can give its own group room.
				mergeAndCapture(cell);
				setPasses(0);
				break;
			case VoluntaryPass.IDX:
				setPasses(consecutivePasses + 1);
				if (consecutivePasses >= 2)
				{
					calcWinner();
				}
				break;
			// Taking the button resets the pass count, so it does not count toward the two passes
			// that end play.
			case TakeTheButton.IDX:
				hash ^= bhashes[mover];
				buttonOwner = mover;
				setPasses(0);
				break;
			case Option.IDX:
				if (histCount == 0)
				{					
					Option o = (Option) ai;
					// A chosen komi of 0 stores 0, so the pie test komi < 0 turns false, while
					// komiPie still triggers the colour choice next.
					hash ^= hashes[0][o.choice()];
					komi = -o.choice();
				}
				else
				{
					Option o = (Option) ai;
					p1Black = o.choice() == Keil.PLAY_WHITE;
					// Choosing Play Black sets p1Black false and returns before the repetition
					// check and advancePlayer, so the same player moves again, now as Black.
					if (!p1Black)
					{
						return;
					}
				}
				break;
			default:
				break;
		}

		// kos holds every hash seen on this line of play; a repeat makes the mover lose, e.g.
		// mover 1 gives winner 1 ^ 3 = 2.
		if (!kos.add(hash))
		{
			winner = mover ^ 3;
			hash ^= whashes[winner];
			reason = REPETITION;
		}
		advancePlayer();
	}

	/**
	 * Removes each touching enemy group that isDead reports; allDead is checked first so a group
	 * touching the new stone on several sides is searched once.
	 */
	private void mergeAndCapture(int cell)
	{
		BitSet allDead = new BitSet(board.length);
		for (int ncell: topology.neighbours()[cell])
		{
			BitSet visited = new BitSet(board.length);
			if (!allDead.get(ncell) && board[ncell] == (mover ^ 3) && isDead(ncell, visited))
			{
				allDead.or(visited);
			}
		}
		for (int dead = allDead.nextSetBit(0); dead >= 0; dead = allDead.nextSetBit(dead+1))
		{
		     hash ^= hashes[mover ^ 3][dead];
		     board[dead] = DEAD_CELL;
		}
		if (isDead(cell, new BitSet(board.length)))
		{
			reason = PLAYED_DEAD_STONE;
			winner = mover ^ 3;
			hash ^= whashes[winner];
		}
	}

	/**
	 * Breadth-first search over the stones of cell's owner, with stack as the queue. A step in
	 * direction d counts only if the flank cell at LEFT[d] or RIGHT[d] is on the board and not an
	 * enemy stone; for d = 0 the flanks are directions 5 and 1. Reaching an empty cell this way
	 * returns false at once; otherwise it returns true with visited holding the whole group.
	 */
	private boolean isDead(int cell, BitSet visited)
	{
		if (stack == null || stack.length != board.length)
		{
			stack = new int[board.length];
		}
		int who = board[cell];
		int enemy = who ^ 3;
		int top = 0;
		stack[top++] = cell;
		visited.set(cell);
		for (int pos = 0; pos < top; ++pos)
		{
			int next = stack[pos];
			for (int d = 0; d < 6; ++d)
			{
				int[] adj = topology.adjacencies()[next];

				// A negative neighbour index is off the board.
				int ncell = adj[d];
				if (ncell >= 0 && !visited.get(ncell))
				{
					if (validConnection(enemy, adj[Keil.LEFT[d]]) || validConnection(enemy, adj[Keil.RIGHT[d]]))
					{
						if (board[ncell] == DEAD_CELL)
						{
							return false;
						}
						else if (board[ncell] == who)
						{
							visited.set(ncell);
							stack[top++] = ncell;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * An off-board or enemy-held flank blocks the step; an empty or friendly flank allows it.
	 */
	private boolean validConnection(int enemy, int cell)
	{
		if (cell < 0 || board[cell] == enemy)
		{
			return false;
		}
		return true;
	}

	/**
	 * Equal totals give winner -1, hashed with the draw key whashes[0].
	 */
	private void calcWinner()
	{
		double[] scores = countScores();
		if (scores[1] == scores[2])
		{
			winner = -1;
		}
		else if (scores[1] > scores[2])
		{
			winner = 1;
		}
		else
		{
			winner = 2;
		}
		hash ^= whashes[winner == -1 ? 0 : winner];
	}

	@Override
	public void advancePlayer()
	{
		// Toggle off and on the player piece in the incremental hash
		hash ^= phashes[mover];

		lastPlayer = mover;
		mover ^= 3;

		// Toggle off and on the player piece in the incremental hash
		hash ^= phashes[mover];
	}

	/**
	 * Swaps the pass-count key in the hash, so chashes needs an entry for every count reached.
	 */
	private void setPasses(int newval)
	{
		hash ^= chashes[consecutivePasses];
		consecutivePasses = newval;
		hash ^= chashes[consecutivePasses];
	}

	/**
	 * Totals are indexed by player number, not colour. Example: White with 28 stones, 5 own
	 * empties, komi 6 and the button gets 39.5, and Black with 30 stones and 10 empties gets 40
	 * and wins; with no button holder the half point lands in unused index 0.
	 */
	private double[] countScores()
	{
		double score[] = new double[numPlayers + 1];
		if (tiebreaker == TB_BUTTON)
		{
			score[buttonOwner] += 0.5;
		}
		if (tiebreaker == TB_WHITE)
		{
			score[swapsies(PLAY_WHITE)] += 0.5;			
		}
		score[swapsies(PLAY_WHITE)] += Math.abs(komi);
		// scanBoard writes to stack without checking its size, so it must be allocated here first.
		if (stack == null || stack.length != board.length)
		{
			stack = new int[board.length];
		}
		BitSet[] ownedEmpties = new BitSet[3];
		ownedEmpties[1] = new BitSet(board.length);
		ownedEmpties[2] = new BitSet(board.length);
		scanBoard(score, ownedEmpties);
		// Empties reached by both players score for neither.
		for (int who = 1; who <= 2; ++who)
		{
			BitSet temp = (BitSet)ownedEmpties[who].clone();
			temp.andNot(ownedEmpties[who ^ 3]);
			score[who] += temp.cardinality();
		}
		return score;
	}

	/**
	 * For each player, floods outward from each of their stones through empty cells only, using
	 * the same flank rule as isDead; each stone adds one point and each empty reached is marked in
	 * ownedEmpties[who]. visited is reset per player, so one empty can be marked for both.
	 */
	private void scanBoard(double[] score, BitSet[] ownedEmpties)
	{
		for (int who = 1; who <= 2; ++who)
		{
			BitSet visited = new BitSet(board.length);
			int enemy = who ^ 3;
			for (int cell : topology.liveCells())
			{
				if (!visited.get(cell))
				{
					if (board[cell] == who)
					{
						visited.set(cell);
						score[who] += 1;
						int count = 0;
						stack[count++] = cell;
						for (int pos = 0; pos < count; ++pos)
						{
							int next = stack[pos];
							for (int d = 0; d < 6; ++d)
							{
								int[] adj = topology.adjacencies()[next];

								int ncell = adj[d];

								if (ncell >= 0 && !visited.get(ncell) && board[ncell] == DEAD_CELL)
								{
									if (validConnection(enemy, adj[Keil.LEFT[d]]) || validConnection(enemy, adj[Keil.RIGHT[d]]))
									{
										visited.set(ncell);
										ownedEmpties[who].set(ncell);
										stack[count++] = ncell;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Repeats the scan of countScores only to return each player's exclusive empties for drawing;
	 * the point totals are discarded.
	 */
	private BitSet[] ownedEmpties()
	{
		double score[] = new double[numPlayers + 1];
		BitSet[] empties = new BitSet[3];
		empties[1] = new BitSet(board.length);
		empties[2] = new BitSet(board.length);
		if (stack == null || stack.length != board.length)
		{
			stack = new int[board.length];
		}
		BitSet[] ownedEmpties = new BitSet[3];
		ownedEmpties[1] = new BitSet(board.length);
		ownedEmpties[2] = new BitSet(board.length);
		scanBoard(score, ownedEmpties);
		for (int who = 1; who <= 2; ++who)
		{
			BitSet temp = (BitSet)ownedEmpties[who].clone();
			temp.andNot(ownedEmpties[who ^ 3]);
			empties[who] = temp;
		}
		return empties;
	}

	@Override
	// TODO: deal with non-button state...
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		final int COLS = topology.dimensions()[0];
		if (buttonOwner > 0)
		{
			// The button marker sits BUTTON_OFFSET cells before the first live cell, keyed by
			// BUTTON_OFFSET plus the holder's colour.
			results.add(new DrawableItem(topology.liveCells()[0] - BUTTON_OFFSET, LBMPieceSkin.key(BUTTON_OFFSET + swapsies(buttonOwner), 1)));
		}
		// One marker per pending pass, the first for the player who just passed and the second for
		// the mover, placed one and two rows further along.
		if (consecutivePasses > 0)
		{
			results.add(new DrawableItem(topology.liveCells()[0] - 3 + COLS, LBMPieceSkin.key(PASS_OFFSET + swapsies(mover^3), 1)));
		}
		if (consecutivePasses > 1)
		{
			results.add(new DrawableItem(topology.liveCells()[0] - 4 + 2*COLS, LBMPieceSkin.key(PASS_OFFSET + swapsies(mover), 1)));
		}
		BitSet[] ownedEmpties = ownedEmpties();
		for (int cell: topology.liveCells())
		{
			switch (board[cell])
			{
				case DEAD_CELL:
					// At the end, empty cells show their exclusive owner's colour; during play,
					// cells whose placement would end the game are marked instead.
					if (isTerminal())
					{
						if (ownedEmpties[1].get(cell))
						{
							results.add(new DrawableItem(cell, LBMPieceSkin.key(swapsies(PLAY_BLACK), 0)));
						}
						if (ownedEmpties[2].get(cell))
						{
							results.add(new DrawableItem(cell, LBMPieceSkin.key(swapsies(PLAY_WHITE), 0)));
						}
					}
					else
					{
						if (isFatal(cell) && showIllegalMoves)
						{
							results.add(new DrawableItem(cell, LBMPieceSkin.key(DEAD_CELL, 1)));
						}
					}
					break;
				default:
					// The latest placement uses the LAST_OFFSET key range so it stands out.
					if (lastCell == cell)
					{
						results.add(new DrawableItem(cell, LBMPieceSkin.key(LAST_OFFSET + swapsies(board[cell]), 1)));
					}
					else
					{
						results.add(new DrawableItem(cell, LBMPieceSkin.key(swapsies(board[cell]), 1)));
					}
					break;
			}
		}
		return results;
	}

	private boolean isFatal(int cell)
	{
		Keil copy = this.deepCopy();
		copy.applyAction(new Add(cell));
		return copy.isTerminal();
	}

	@Override
	public String getPlayerName(int playerId)
	{
		switch (playerId)
		{
		case 1:
			// Colours are only shown once two moves of history exist.
			if (histCount < 2)
			{
				return "Player 1";
			}
			return p1Black ? "Black (p1)" : "White (p1)";
		case 2:
			if (histCount < 2)
			{
				return "Player 2";
			}
			return p1Black ? "White (p2)" : "Black (p2)";
		default:
			return "";
		}
	}

	//TODO: Either add global flag per Domain, or map UI colors directly,
	//so that games have consistent GUIs?
	int swapsies(int player)
	{
		// The same XOR maps player to colour and back: with p1Black false, player 1 maps to 2
		// (White) and 2 to 1; 0 stays 0 so empty cells and no button keep key 0.
		if (player == 0)
		{
			return 0;
		}
		return p1Black ? player : (player ^ 3);
	}

	@Override
	public String stateDescription()
	{
		double[] scores = countScores();
		// Losses by repetition or a dead stone set reason, so only games ended by two passes show
		// final scores.
		if (isTerminal() && reason != null)
		{
			return super.stateDescription() + "\n" + reason;
		}
		if (isTerminal())
		{
			return super.stateDescription() + "\n" + getPlayerName(1) + "="
					+ scores[1] + ", " + getPlayerName(2) + "=" + scores[2] + "\n"
					+ "(Button: " + getPlayerName(buttonOwner) + ", Komi: " + actualKomi() + ")";
		}
		return getOwnerName() + " to move.\n"
				+ "Est. " + getPlayerName(1) + "=" + scores[1] + ", " + getPlayerName(2) + "=" + scores[2] + "\n"
				+ "(Button: " + getPlayerName(buttonOwner) + ", Komi: " + actualKomi() + ")";
	}

	private String actualKomi()
	{
		// komi == -1 before any move is the unchosen pie; a chosen komi of 1 is also stored as -1,
		// but histCount is then above 0.
		if (histCount == 0 && komi == -1)
		{
			return "???";
		}
		// ".5" is shown only under the White tiebreak; the button half point is listed separately.
		return Integer.toString(Math.abs(komi)) + (tiebreaker == TB_WHITE ?  ".5" : "");
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new DraughtsManSkin());
		skins.add(new LBMPieceSkin());
		return skins;
	}

	@Override
	public void nullMove()
	{
		// Nothing to do except advance the player
		advancePlayer();
		// The board is unchanged, so only the turn, the history count and the action cache change.
		histCount++;

		// Clear the actions list and hash table
		actions.clear();
		actionHashes = null;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());

		// Row 0 of hashes also keys the komi choices 0 to 10 in applyAction.
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		// chashes is indexed by pass count, bhashes by button owner and whashes by winner.
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		bhashes = HashGenerator.hashArray1D(r, playerDim + 2);
		whashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		// Hard-coded choices for the komi pie opening
		if (komi < 0 && histCount < 2)
		{
			if (topology.dimensions()[0] == 9)
			{
				if (histCount == 0)
				{
					// Index 5 is Komi=5 on a width-9 board; otherwise index 6 is Komi=6.
					return new int[] { 5 };
				}
				else
				if (histCount == 1)
				{
					// Index 1 (Play White) when the stored komi is below -5, i.e. a komi of 6 or
					// more, else 0 (Play Black); after a komi of 0 the test above fails and the
					// base order is used.
					return new int[] { komi < -5 ? 1 : 0 };
				}
			}
			else
			{
				if (histCount == 0)
				{
					return new int[] { 6 };
				}
				else
				if (histCount == 1)
				{
					return new int[] { komi < -6 ? 1 : 0 };
				}
			}
		}
		int moveOrder[] = super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
		return moveOrder;
	}

	@Override
	public void prepareForSearch()
	{
		super.prepareForSearch();
		// Search then sees every empty cell without a trial copy per cell; self-defeating
		// placements still lose through isTerminal.
		legalOnly = false;
	}

	/**
	 * Orders two actions by the mover's score after each, higher first; the difference is scaled
	 * by 10 so half-point gaps survive the int cast, e.g. 40 against 39.5 gives 5.
	 */
	@Override
	public int compare(int a, int b)
	{
		Keil ga = new Keil(this);
		ga.applyNthAction(a);
		Keil gb = new Keil(this);
		gb.applyNthAction(b);
		return (int)(10*(gb.countScores()[mover] - ga.countScores()[mover]));
	}
}
