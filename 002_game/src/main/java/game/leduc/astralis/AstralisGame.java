/*
 * Runs a two-player territory game on a hex topology: each player places a ship on their own board
 * edge, then each turn moves it along a straight ray and drops a stone next to it. generateActions
 * builds the legal moves for the current turnType, and applyAction steps through the same turnType
 * cycle while keeping the incremental XOR hash in step with every change. After each stone,
 * doExpandExtractExchanges may flip enemy stones or claim empty cells in the ring around it.
 * checkWinner ends the game once the two players' stone neighbourhoods together cover every live
 * cell.
 */
package game.leduc.astralis;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class AstralisGame extends BaseGame {	
	
	//Turn types
	private static final int ADD_SHIP = 0;							//Add ships to the side of the board	
	private static final int ADD_STONE = 1;							//Place a colored stone
	private static final int MOVE_SHIP = 2;							//Move a ship along a line, stopping before enemy pieces
	
	/**
	 * Added only to player 2's score in calcScores; since cell counts are integers, a 3.5 offset
	 * keeps the two totals at least half a point apart.
	 */
	private static final double KOMI = 3.5;
	
	private Context2D context;
	private IBitBoard2D[] stones;
	/**
	 * Per-player cells where that player may first place a ship; slot 0 stays null, as in stones.
	 */
	private IBitBoard2D[] sides;
	/**
	 * Indexed by cell: the live cells lying just outside the cell's inclusive neighbourhood, which
	 * are the only cells doExpandExtractExchanges inspects after a stone lands there.
	 */
	private IBitBoard2D[] rings;
	private IBitBoard2D live;
	
	/**
	 * Ship cell by player number, first written by that player's ADD_SHIP move.
	 */
	private int[] ships;
	private int turnType;
	private boolean showContested;
	
	/**
	 * One key per turn type, so positions that differ only in the coming phase hash differently.
	 */
	private long[] tthashes;

	public AstralisGame() {
		
	}

	@Override
	public final AstralisGame deepCopy() {
		return new AstralisGame(this);
	}
	
	/**
	 * Copies the stone boards and ship cells, which change during play; sides, rings, live,
	 * context and tthashes are shared because this class only reads them after setup.
	 */
	public AstralisGame(AstralisGame that) {
		super(that);
	    this.context = that.context;
		this.stones = new IBitBoard2D[that.stones.length];
		// Starts at 1 because stones[0] is never created.
		for(int who = 1; who < this.stones.length; ++who) {
			this.stones[who] = that.stones[who].deepCopy();
		}
		this.ships = that.ships.clone();
		this.showContested = that.showContested;
		this.turnType = that.turnType;
		this.sides = that.sides;
		this.tthashes = that.tthashes;
		this.rings = that.rings;
		this.live = that.live;

	}
	
	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		
		context = new Context2D(topology.dimensions());
		stones = new IBitBoard2D[numPlayers + 1];
		sides = new IBitBoard2D[numPlayers + 1];
		for(int who = 1; who < stones.length; ++who) {
			stones[who] = context.createBitBoard2D();
			sides[who] = context.createBitBoard2D();
		}
		live = context.createBitBoard2D();
		
		//Set up the starting sides along the board edges
		for (int cell : topology.liveCells()) {
			
			live.set(cell);
			
			// A side cell has exactly four neighbours and adjacency slots 3 and 4 off the board;
			// player 2 uses slots 0 and 1, which picks out a different edge.
			if(topology.neighbours()[cell].length == 4 && topology.adjacencies()[cell][3] == -1 && topology.adjacencies()[cell][4] == -1) {
				sides[1].set(cell);
			}
			if(topology.neighbours()[cell].length == 4 && topology.adjacencies()[cell][0] == -1 && topology.adjacencies()[cell][1] == -1) {
				sides[2].set(cell);
			}
		}
		
		rings = new IBitBoard2D[topology.cellCount()];
		for (int cell : topology.liveCells()) {
			// The single-cell board grows to the cell plus its neighbours, then to the cells just
			// beyond that set; the ring is then clipped to live cells.
			rings[cell] = context.createBitBoard2D(cell).allHexAdjacentInclusive(context).allHexAdjacentExclusive(context);
			rings[cell].and(live);
		}

		ships = new int[numPlayers + 1]; 																		//Ship cell of each player

		showContested = JSONUtilities.findBoolean(json, "showContested", true);
		turnType = ADD_SHIP;																//Start with placing the ships
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// Reuses a list already filled for this position, so the switch runs only while the list
		// is empty.
		if(! actions.isEmpty()) return actions;
		
		switch(turnType) {
			case ADD_SHIP: { 																//Add ships
				for(int cell = sides[mover].nextSetBit(0); cell >= 0; cell = sides[mover].nextSetBit(cell + 1))
					actions.add(new Add(cell));
			}
			break;
			case ADD_STONE: {																//Add stones
				// Allow only untaken cells next to the ship that have no stone of either color next to them
				IBitBoard2D occupied = stones[1].deepCopy();
				occupied.or(stones[2]);
				occupied.set(ships[1]);
				occupied.set(ships[2]);
				
				// Candidates are only the free neighbours of the mover's own ship.
				int[] shipNeighbours = topology.neighbours()[ships[mover]];
				
				for(int i = 0, n = shipNeighbours.length; i < n; ++i) {
				    int cell = shipNeighbours[i];
					if(occupied.get(cell))
						continue;
					
					int[] cellNeighbours = topology.neighbours()[cell];
					
					// Leaving the labelled block skips the add, so a cell is offered only if none
					// of its neighbours holds a stone of either colour.
					valid: {
					    for(int j = 0, m = cellNeighbours.length; j < m; ++j) {
					        int ncell = cellNeighbours[j];
					        if(stones[mover].get(ncell) || stones[mover ^ 3].get(ncell))
					            break valid;
					    }
					    //can place a stone!
					    actions.add(new Add(cell));
					}
				}
				
				// A voluntary pass is always added, so this phase never falls through to
				// ForcedPass.
				actions.add(new VoluntaryPass());
			}
			break;	
			case MOVE_SHIP: { 																//Move ship along its rays up to the first enemy piece
				int[][] radials = topology.radials()[ships[mover]];
				
				for(int i = 0, n = radials.length; i < n; ++i) {
					int[] ray = radials[i];
					
					for(int cell : ray) {
						// An enemy stone or the enemy ship ends the ray and cannot be reached; own
						// stones do not block. Example: on ray [a, b, c, d] with an own stone on b
						// and an enemy stone on d, the targets are a and c.
						if(stones[mover ^ 3].get(cell) || cell == ships[mover ^ 3])
							break;
						
						if(! stones[mover].get(cell))
							actions.add(new Translate(ships[mover], cell));
					}
				}
			}
			break;
		}
		
		// Reached when a phase offers nothing, e.g. a ship whose first cell on every ray is an
		// enemy piece.
		if(actions.isEmpty()) {
			actions.add(new ForcedPass());
		}

		return actions;
	}

	@Override
	public final void applyAction(ActionInstance ai) {
		// Removes the mover, phase and pass-count keys before the state changes; the matching XORs
		// at the end add back the new values.
		hash ^= phashes[mover];
		hash ^= tthashes[turnType];
		hash ^= chashes[consecutivePasses];
		
		if(ai.isPass()) {
			++consecutivePasses;
			// A pass skips the stone; the next player starts with a ship move.
			turnType = MOVE_SHIP;
			advancePlayer();
		}
		else {		
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			
			consecutivePasses = 0;
			
			switch(turnType) {
			case ADD_SHIP:  //Place the ship for the 1st time on a side cell
				ships[mover] = to;
				hash ^= hashes[mover][to];
				// When histCount is zero, the next player also places a ship; after that, play
				// moves on to ship moves.
				turnType = histCount == 0 ? ADD_SHIP : MOVE_SHIP;
				advancePlayer();
				break;
			case ADD_STONE: //When placing the planet/pseudo planet in a blank space next to the ship
				hash ^= hashes[mover + numPlayers][to];
				stones[mover].set(to); 
				doExpandExtractExchanges(to);				
				turnType = MOVE_SHIP;
				// Scored before advancePlayer, while mover is still the player who placed the
				// stone.
				checkWinner(); //check for ending
				advancePlayer();
				break;
			case MOVE_SHIP:	//Moves the ship along one of its rays
				hash ^= hashes[mover][from];
				stones[mover].clear(to);
				ships[mover] = to;
				hash ^= hashes[mover][to];
				// No advancePlayer here: the same player must now place a stone next to the ship's
				// new cell.
				turnType = ADD_STONE;
				break;				
			}
			
		}
		
		hash ^= chashes[consecutivePasses];
		hash ^= tthashes[turnType];
		hash ^= phashes[mover];
		
	}
	
	private final void checkWinner() {
		double[] scores = calcScores(false);
		if(scores == null) return; //not over until every live cell is covered
		if(scores[1] > scores[2])
			winner = 1;
		else if (scores[2] > scores[1])
			winner = 2;
		else
			winner = -1;
	}
	
	/**
	 * Counts, for each player, the live cells within one step of their stones that the other
	 * player does not also reach. When isDisplay is false, it returns null until the two reaches
	 * together cover every live cell. Example: if yellow alone reaches 20 cells and cyan alone 18,
	 * the result is {0, 20, 21.5}; slot 0 lets player numbers index the array directly.
	 */
	private final double[] calcScores(boolean isDisplay) {
		IBitBoard2D p1 = stones[1].deepCopy();
		p1 = p1.allHexAdjacentInclusive(context);
		IBitBoard2D p2 = stones[2].deepCopy();
		p2 = p2.allHexAdjacentInclusive(context);
		
		if (! isDisplay) {
			IBitBoard2D isTerminal = p1.deepCopy();
			isTerminal.or(p2);
			if(! isTerminal.contains(live))
				return null;
		}
		
		IBitBoard2D contested = p1.deepCopy();
		contested.and(p2);
		p1.andNot(contested);
		p1.and(live);
		p2.andNot(contested);
		p2.and(live);
		
		return new double[] {0, p1.cardinality(), p2.cardinality() + KOMI};
		
	}
	 
	/**
	 * Checks only the ring around the new stone at to. An enemy stone there whose neighbours are
	 * all empty and contested becomes the mover's. An unexplored cell whose neighbours are all
	 * empty and inside the mover's uncontested reach gets a new mover stone.
	 */
	private final void doExpandExtractExchanges(int to) {
		IBitBoard2D mine = stones[mover].allHexAdjacentInclusive(context);  
		IBitBoard2D theirs = stones[mover ^ 3].allHexAdjacentInclusive(context);
		IBitBoard2D unexplored = mine.deepCopy();
		unexplored.or(theirs);
		// Unexplored means live cells that neither player's stones reach.
		unexplored.flip(context);
		unexplored.and(live);

		IBitBoard2D contested = mine.deepCopy();
		contested.and(theirs);
		mine.andNot(contested);
		theirs.andNot(contested);

		// The territory boards are computed once before the loop, but the emptiness checks read
		// the stone boards, so a stone placed earlier in the loop can block a later claim.
		for(int test = rings[to].nextSetBit(0); test >= 0; test = rings[to].nextSetBit(test + 1)) {
			if(stones[mover ^ 3].get(test)) {
				//an enemy stone surrounded only by empty contested cells is flipped
				surrounded: {
					for(int surroundingCell : topology.neighbours()[test]) {
						if(! contested.get(surroundingCell)) 
							break surrounded;					
						if(stones[1].get(surroundingCell) || stones[2].get(surroundingCell)) 
							break surrounded;
					}
					flip(test);
				}
			}
			else if(unexplored.get(test) ) {
				//an unexplored cell surrounded only by empty own territory is claimed
				enclosed: {
					for(int surroundingCell : topology.neighbours()[test]) {
						   if(! mine.get(surroundingCell)) 
							   break enclosed;
						   if(stones[1].get(surroundingCell) || stones[2].get(surroundingCell)) 
							   break enclosed;
					}
					stones[mover].set(test);
					hash ^= hashes[mover + 2][test];
				}
			}
		}
	}
	
	/**
	 * Moves a cell from the opponent to the mover, XORing out the opponent's stone key and XORing
	 * in the mover's.
	 */
	private final void flip(int cell) {
		stones[mover ^ 3].clear(cell);
		hash ^= hashes[(mover ^ 3) + 2][cell];
		stones[mover].set(cell);
		hash ^= hashes[mover + 2][cell];
	}
	
	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new AuthorSkins());
		return skins;
	}
	
	@Override
	public String getPlayerName(int who) {
		return who == 1 ? "Yellow" : "Cyan";
	}

	@Override
	public final String stateDescription() {
		double[] scores = calcScores(true);
		
		return 
				new StringBuilder(String.valueOf(super.stateDescription()))
					.append("\n")
					.append(getPlayerName(1))
					.append(": ")
					.append(scores[1])
					.append("\n")
					.append(getPlayerName(2))
					.append(": ")
					.append(scores[2])
					.toString();
				
	}
	
	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
				
		// The if-chain below ranks stones over sole control, sole control over contested cells
		// (when shown), and those over background.
		IBitBoard2D p1 = stones[1].allHexAdjacentExclusive(context);
		IBitBoard2D p2 = stones[2].allHexAdjacentExclusive(context);
		IBitBoard2D contested = p1.deepCopy();
		contested.and(p2);
		p1.andNot(contested);
		p2.andNot(contested);
		
		for(int cell : topology.liveCells()) {
			if(stones[1].get(cell)) {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.YELLOW_PLANET)));
			}
			else if(stones[2].get(cell)) {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.CYAN_PLANET)));
			}
			else if(p1.get(cell)) {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.YELLOW_CONTROL)));
			}
			else if(p2.get(cell)) {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.CYAN_CONTROL)));
			}
			else if(showContested && contested.get(cell)) {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.CONTESTED_2)));
			}	
			else {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.BACKGROUND)));
			}
		}
		
		// Ships are added in a second pass, after every cell's base item.
		for(int cell : topology.liveCells()) {
			if(cell == ships[1]) {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.YELLOW_SHIP)));
			} else if(cell == ships[2]) {
				drawables.add(new DrawableItem(cell, AuthorSkins.key(AuthorSkins.CYAN_SHIP)));
			}
		}
		
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		// Slot 0 has no board and stays 0.
		int[] counts = new int[stones.length];
		
		for(int who = 0; who < stones.length; who++) {
			if(stones[who] != null)
				counts[who] = stones[who].cardinality();
		}		
		
		return counts;
	}
	
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random rng = HashGenerator.classRng(this.getClass());

		hashes = HashGenerator.hashArray2D(rng, pieceDim * 2, boardDim);
		phashes = HashGenerator.hashArray1D(rng, playerDim);
		// One key per possible count of consecutive passes.
		chashes = HashGenerator.hashArray1D(rng, playerDim + 2); 					// indexed by consecutive passes
		tthashes = HashGenerator.hashArray1D(rng, 3);								// 0 = add ship, 1 = add stone, 2 = move ship
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}	

}
