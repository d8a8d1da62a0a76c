package game.lazovic.tankchess;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Controller;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.GraphicResolutionGameController;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class TankChess extends BaseGame implements MinimaxGame {
	private static final int COMMAND_IDX = 0;
	static final int PIDX_SHIFT = 10;
	static final int OWNER_SHIFT = 7;
	static final int DIRN_SHIFT = 4;
	static final int OWNER_MASK = 7;
	static final int PIECE_MASK = 15;
	/**
	 * Keeps owner, facing and type but drops the piece index, so a piece's hash row doesn't change
	 * when its index differs.
	 */
	static final int HASH_MASK = 1023;
	private static final int MAX_PIECES_PER_SIDE=20;
	/**
	 * The starting facing for each owner's pieces, indexed by owner number. Player 1 starts facing
	 * 5 and player 2 facing 1.
	 */
	private static final int[] OWNER_DIRECTIONS = {-1,1,5,3,7};
	/**
	 * Bitmasks of facings that count as advancing. Player 1 uses 7 (facings 0,1,2) and player 2
	 * uses 112 (facings 4,5,6). Slot 0 is unused.
	 */
	private static final int[] GOOD_DIRECTIONS = {-1,7,112};
	// facing to the directions a unit can shoot in
	private static final int[][] FWD =
		{ { 0 },{ 1 },{ 2 },{ 3 },
		  { 4 },{ 5 },{ 6 },{ 7 }
		};
	private static final int[][] ALL =
		{ { 7, 0, 1 },{ 0, 1, 2 },{ 1, 2, 3 },{ 2, 3, 4 },
		  { 3, 4, 5 },{ 4, 5, 6 },{ 5, 6, 7 },{ 6, 7, 0 }
		};
	// rotate left/right, opposite
	private static final int[] L = { 7, 0, 1, 2, 3, 4, 5, 6 };
	private static final int[] R = { 1, 2, 3, 4, 5, 6, 7, 0 };
	private static final int[] O = { 4, 5, 6, 7, 0, 1, 2, 3 };

	private static final int ACTIVE_HASH_IDX=0;
	private static final int DEAD_HASH_IDX=1;
	// these values go in a slot meant to be used for pieces
	// pick values unlikely to be used for actual pieces
	// barrier is immoveable and stops shots
	// dead is non-engageable
	static final int BARRIER_VAL = -1;
	/**
	 * Real pieces always have an owner of at least 1, so their values are at least 128 and never
	 * equal 1 or -1.
	 */
	static final int DEAD_VAL = 1;

	private static final int DIRN_MASK=7;

	// upper bound on the number of priority moves stored per turn
	private static final int MAX_MOVES_PER_TURN=1000;

	private boolean[][] tooClose;
	private int[] board;
	private int[][] pieces;
	private int activeCell;
	// player/board
	private int[][] leaderScores;
	// player/board/ptype/direction
	private boolean[][][][] isAttacked;
	private int[] defensePotential;
	private int[][][][] shotScores;
	private int[][][][] safety;
	private int[][][] attackPotential;
	private int deadPieceWt=100;
	private int enemyLeaderDistanceWt=1;
	private int attackPotentialWt=1;
	private int defensePotentialWt=1;
	private int shotScoresWt=10;
	private int safetyWt=10;

	private int[] priorityMoves; // saved list of priority move indexes
	private int  priorityMoveCount; // count of moves in list
	// temporary store for generating move lists
	private int[] marray;

	// player/direction -> can the leader cross the board edge that way?
	private static final boolean[][] LINE_OVER_DIRNS= {
		null,
		{true,true,true,false,false,false,false,false},
		{false,false,false,false,true,true,true,false}
	};
	// grid x/y delta for each direction
	private static final int[][] DIRN_DELTAS=
		{ { -1, 1 },{ 0, 1 },{ 1, 1 },{ 1, 0 },
		  { 1, -1 },{ 0, -1 },{ -1, -1 },{ -1, 0 }
		};
	private static final int MAX_DIRECTIONS=8;
	
	public TankChess() {
	}

	@Override public final TankChess deepCopy() { return new TankChess(this); }
	
	/**
	 * The per-game tables are filled by prepareForSearch and shared by reference, so copies made
	 * during a search see them without reallocating. Only the board and the piece lists are
	 * cloned.
	 */
	public TankChess(TankChess that) {
		super(that);
		this.board=that.board.clone();
		this.pieces=new int[that.pieces.length][];
		// pieces[0] is never filled, so copying starts at player 1.
		for(int i=1;i<that.pieces.length;i++) {
			this.pieces[i]=that.pieces[i].clone();
		}
		this.activeCell=that.activeCell;
		// these are shared between copies
		this.leaderScores=that.leaderScores;
		this.defensePotential=that.defensePotential;
		this.shotScores=that.shotScores;
		this.safety=that.safety;
		this.attackPotential=that.attackPotential;
		this.tooClose=that.tooClose;
		this.isAttacked=that.isAttacked;
		this.deadPieceWt=that.deadPieceWt;
		this.enemyLeaderDistanceWt=that.enemyLeaderDistanceWt;
		this.attackPotentialWt=that.attackPotentialWt;
		this.defensePotentialWt=that.defensePotentialWt;
		this.shotScoresWt=that.shotScoresWt;
		this.safetyWt=that.safetyWt;
	}
	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException {
		super.init(resolver, json);
		this.board = Layouts.getGrid(JSONUtilities.findString(json,"layout","Basic(Small)")).clone();
		this.pieces=new int[this.numPlayers+1][];
		// catch the pieces as we go
		final int[] counts=new int[this.numPlayers+1];
		final int[][] temp=new int[this.numPlayers+1][MAX_PIECES_PER_SIDE];
		for(int cell=0;cell<board.length;cell++) {
			// At this point a layout cell holds owner<<7|type. A value of 0 or -1 is not a piece.
			if(this.board[cell]==0||this.board[cell]==-1) continue;
			// at this stage the board value is the owner and ptype;
			// when we know how many pieces there are, we can replace
			// it with an indexed value
			int owner=this.board[cell]>>OWNER_SHIFT;
			int pType=this.board[cell]&PIECE_MASK;
			temp[owner][counts[owner]]=cell;
			this.board[cell]=toBoardValue(counts[owner],owner,OWNER_DIRECTIONS[owner],pType); 
			counts[owner]++;
		}
		// Only players 1 and 2 get piece lists. The temp arrays allow at most MAX_PIECES_PER_SIDE
		// pieces each.
		for(int p=1;p<=2;p++) {
			this.pieces[p]=Arrays.copyOf(temp[p], counts[p]);
		}
		this.deadPieceWt=JSONUtilities.findInt(json,"",100);
		this.enemyLeaderDistanceWt=JSONUtilities.findInt(json,"",1);
		this.attackPotentialWt=JSONUtilities.findInt(json,"",1);
		this.defensePotentialWt=JSONUtilities.findInt(json,"",1);
		this.shotScoresWt=JSONUtilities.findInt(json,"",10);
		this.safetyWt=JSONUtilities.findInt(json,"",10);
		this.activeCell=-1;
		// determine which cells are too close to the given cell 
		this.tooClose=new boolean[this.board.length][this.board.length];
		// A cell counts as too close to itself and to each of its neighbours.
		for(int cell=0;cell<this.board.length;cell++) {
			this.tooClose[cell][cell]=true;
			for(int ncell:this.topology.neighbours()[cell]) {
				this.tooClose[cell][ncell]=true;			
			}
		}
	}
	/**
	 * Packs a piece into one int as index<<10 | owner<<7 | facing<<4 | type. For example, piece 2
	 * of player 1 facing 5 with type 3 gives 2048+128+80+3 = 2259. The type must fit in 4 bits,
	 * and owner and facing in 3 bits each.
	 */
	private static final int toBoardValue(int pieceIndex,int owner,int direction,int pieceType) {
		return (pieceIndex<<PIDX_SHIFT) | (owner<<OWNER_SHIFT) | (direction<<DIRN_SHIFT) | pieceType;
	}
	static final int valueToOwner(int value) {
		return (value>>OWNER_SHIFT)&OWNER_MASK;
	}
	static final int valueToPidx(int value) {
		return (value>>PIDX_SHIFT);
	}
	static final int valueToDirection(int value) {
		return (value>>DIRN_SHIFT)&OWNER_MASK;
	}
	static final int valueToPType(int value) {
		return value&PIECE_MASK;
	}
	@Override
	public final List<ActionInstance> generateActions() {
		// Actions are cached until they are cleared, and priorityMoves indexes into this same
		// list.
		if(!this.actions.isEmpty())
			return this.actions;
		this.priorityMoveCount=0;
		// A piece that has just moved then gets a chance to shoot, or it passes.
		if(this.activeCell>=0) {
			// only shooting, or passing
			int value = this.board[this.activeCell];
			final int pType=valueToPType(value);
			final int dirn=valueToDirection(value);
			final int[] dirs=Units.VALUES[pType].diagonalShots?ALL[dirn]:FWD[dirn];
			for(int d:dirs) {
				final int[] ray=this.topology.radials()[activeCell][d];
				if(ray.length<Units.VALUES[pType].minShotDist) {
					continue;
				}
				if(Units.VALUES[pType].los) {
					// if line of sight required, no copses of trees etc.
					boolean interference=false;
					for(int i=0;i<Units.VALUES[pType].minShotDist;i++) {
						if(this.board[ray[i]]!=0) {
							interference=true;
							break;
						}
					}
					if(interference) {
						continue;
					}
				}
				for(int i=Units.VALUES[pType].minShotDist;i<ray.length&&i<=Units.VALUES[pType].maxShotDist;i++) {
					int targetValue = this.board[ray[i]];
					if(targetValue!=0) {
						// i.e. interesting (not a barrier or dead)
						if(targetValue!=BARRIER_VAL&&targetValue!=DEAD_VAL) {
							int owner=valueToOwner(targetValue);
							if(owner!=this.mover) {
								int targetPType=valueToPType(targetValue);
								int targetDirn=valueToDirection(targetValue);
								int shieldValue=Units.VALUES[targetPType].sideArmour;
								// A shot along the target's own facing hits it from behind, and
								// one along the opposite facing hits its front. The gun must be
								// strictly greater than the armour it meets.
								if(targetDirn==d) {
									shieldValue=Units.VALUES[targetPType].rearArmour;
									
								}
								else if(targetDirn==O[d]) {
									shieldValue=Units.VALUES[targetPType].frontArmour;
								}
								if(Units.VALUES[pType].gun>shieldValue) {
									this.actions.add(new Shoot(this.activeCell,ray[i]));
								}
							}
						}
						// even if not interesting, if a los unit, we can't go further
						if(Units.VALUES[pType].los) {
							break;
						}
					}
				}
			}
			// The pass is always the last action. recommendedMoveOrder relies on this to leave it
			// out.
			this.actions.add(new VoluntaryPass());
			return this.actions;
		}
		if(priorityMoves==null) {
			priorityMoves=new int[MAX_MOVES_PER_TURN];
		}
		for(int cell:this.pieces[this.mover]) {
			if(cell<0) continue;
			generateMoves(cell);
		}
		// With no moves at all, a forced pass is the only action.
		if(this.actions.isEmpty()) {
			this.actions.add(new ForcedPass());
		}
		return this.actions;
	}
	// cell is occupied by piece we're moving
	private void generateMoves(int cell) {
		int value=this.board[cell];
		int pType=valueToPType(value);
		int dirn=valueToDirection(value);
		if(marray==null) {
			// buffer of reachable position/direction hashes
			marray=new int[244];
		}
		// the posHashes already reached
		BitSet mset=new BitSet(this.board.length<<3);
		// marray stores posHash, a hash of position and direction,
		// so we can iterate through it multiple times without having to re-generate
		// posHash each time
		boolean canLineOver=false;
		int count=0;
		// posHash = cell*8 + facing. For example, cell 10 facing 3 gives 83.
		marray[count++]=(cell<<3)|dirn;
		mset.set((cell<<3)|dirn);
		// each wave holds the positions reached with one more step
		int waveFront=0;
		// Breadth-first search in waves. Each wave is one step of speed, and a turn left or right
		// uses a step just as a move forward does.
		for(int i=0;i<Units.VALUES[pType].speed;i++) {
			int waveEnd=count;
			// generate moves. No point in doing any evaluation here - some moves
			// may not be possible and others may affect later possible moves
			for(int idx=waveFront;idx<waveEnd;idx++) {
				int d=marray[idx]&7;
				int c=marray[idx]>>3;
				// add rotate l/r positions
				if(this.addIfNotPresent(mset,c,L[d],count)) {
					count++;
				}
				if(this.addIfNotPresent(mset,c,R[d],count)) {
					count++;
				}
				final int next=this.topology.adjacencies()[c][d];
				if(next>=0&&this.board[next]==0) {
					// forward is free
					if(this.addIfNotPresent(mset,next,d,count)) {
						count++;
					}
				}
				else if(next==-1&&pType==0) {
					// check for line over
					// only the leader can line over
					if(this.isLineOver(c,d)) {
						canLineOver=true;
					}
				}
			}
			waveFront=waveEnd;
		}
		// When a line over is possible, the line over is the only priority move, so the search
		// tries it first.
		if(canLineOver) {
			this.priorityMoves[this.priorityMoveCount++]=this.actions.size(); 
			this.actions.add(new LineOver(cell));
		}
		// step backwards, keeping the current facing
		final int opp=this.topology.adjacencies()[cell][O[dirn]];
		if(opp>=0&&this.board[opp]==0) {
			if(!canLineOver&&notTooSucky(pType,cell,opp,dirn)) {
				this.priorityMoves[this.priorityMoveCount++]=this.actions.size();
				
			}
			this.actions.add(new UnitBack(cell,opp));
		}
		// Entry 0 is the piece's own square and facing, so it is not a move.
		for(int idx=1;idx<count;idx++) {
			// we skip #0, that was the starting position
			dirn=marray[idx]&7;
			int to=marray[idx]>>3;
			// promising moves are tried first
			if(!canLineOver&&notTooSucky(pType,cell,to,dirn)) {
				this.priorityMoves[this.priorityMoveCount++]=this.actions.size();
			}
			this.actions.add(new UnitMove(cell,to,dirn));
		}
	}
	// basic sanity checks that are worth doing now, rather than waste time searching for them later
	private final boolean notTooSucky(int pType, int from, int to, int d)
	{
		// must be able to see ahead from the new position
		int ncell=this.topology.adjacencies()[to][d];
		// A move that ends facing straight into the edge is never a priority.
		if(ncell<0) return false;
		// if line of sight required, no copses of trees etc.
		if(Units.VALUES[pType].los&&this.board[ncell]!=0) return false;
		int rows=this.topology.dimensions()[1];
		int[] coords=this.topology.getCell(to).gridPos;
		int row=coords[1];
		// "End of board" is the far quarter of the rows. With 8 rows, player 1 counts rows 6 and
		// up and player 2 rows below 2.
		boolean atEndOfBoard=(this.mover==1&&row>=(rows*3/4))||(this.mover==2&&row<(rows/4));
		// An advancing or end-zone move still needs to leave the immediate neighbourhood of the
		// start before it counts.
		if((atEndOfBoard||(GOOD_DIRECTIONS[this.mover]&(1<<d))!=0)&&!tooClose[from][to]) {
			return true;
		}
		// otherwise only worth it if there's something to shoot from there
		final int[] dirs=Units.VALUES[pType].diagonalShots?ALL[d]:FWD[d];
		for(int dirn:dirs) {
			final int[] ray=this.topology.radials()[to][dirn];
			if(ray.length<Units.VALUES[pType].minShotDist) {
				continue;
			}
			if(Units.VALUES[pType].los) {
				boolean interference=false;
				for(int i=0;i<Units.VALUES[pType].minShotDist;i++) {
					if(this.board[ray[i]]!=0) {
						interference=true;
						break;
					}
				}
				if(interference) {
					continue;
				}
			}
			for(int i=Units.VALUES[pType].minShotDist;i<ray.length&&i<=Units.VALUES[pType].maxShotDist;i++) {
				int targetValue = this.board[ray[i]];
				if(targetValue!=0) {
					if(targetValue!=BARRIER_VAL&&targetValue!=DEAD_VAL) {
						int owner=valueToOwner(targetValue);
						if(owner!=this.mover) {
							int targetPType=valueToPType(targetValue);
							int targetDirn=valueToDirection(targetValue);
							int shieldValue=Units.VALUES[targetPType].sideArmour;
							if(targetDirn==dirn) {
								shieldValue=Units.VALUES[targetPType].rearArmour;
							}
							else if(targetDirn==O[dirn]) {
								shieldValue=Units.VALUES[targetPType].frontArmour;
							}
							if(Units.VALUES[pType].gun>shieldValue) {
								return true;
							}
						}
					}
					// even if not interesting, if a los unit, we can't go further
					if(Units.VALUES[pType].los) {
						break;
					}
				}
			}
		}
		return false;
	}
	// translate (cell,d) to posHash and see if posHash is in marray,
	// return true and add to marray if not
	private final boolean addIfNotPresent(BitSet mset,int cell, int d, int count) {
		int posHash=(cell<<3)|d;
		if(!mset.get(posHash)) {
			mset.set(posHash);
			marray[count]=posHash;
			return true;
		}
		return false;
	}

	/**
	 * True only when the step would leave through a top or bottom edge in a direction allowed for
	 * the mover. Leaving through a side edge never counts.
	 */
	private boolean isLineOver(int cell, int dirn) {
		if(!LINE_OVER_DIRNS[this.mover][dirn]) return false;
		int[] coords=this.topology.getCell(cell).gridPos;
		int x=coords[0]+DIRN_DELTAS[dirn][0];
		int y=coords[1]+DIRN_DELTAS[dirn][1];
		if(x<0||x>=this.topology.dimensions()[0]) return false;
		if(y<0||y>=this.topology.dimensions()[1]) return true;
		return false;
	}
	
	@Override
	public final void applyAction(ActionInstance ai) {
		if(ai.isPass()) {
			// Passing when no piece has moved sets winner to -1. Passing after a move just ends
			// the turn.
			if(this.activeCell<0) {
				this.winner=-1;
				
			}
			this.advancePlayer();
			return;
		}
		int from=ai.fromCell(this);
		int to=ai.toCell(this);
		switch(ai.idx()) {
			case COMMAND_IDX:
				// move the piece keeping its value
			{
				final int fromVal=this.board[from];
				final int pidx=valueToPidx(fromVal);
				// The facing is unchanged, so the same hash row is XORed out at the old cell and
				// in at the new one.
				this.hash^=hashes[HASH_MASK&fromVal][from];
				this.hash^=hashes[HASH_MASK&fromVal][to];
				this.pieces[mover][pidx]=to;
				this.board[to]=fromVal;
				this.board[from]=0;
				this.activeCell=to;
				this.hash^=hashes[ACTIVE_HASH_IDX][to];
				break;
			}
			// The facing changes, so the hash row is taken from the old value for the origin and
			// from the new value for the destination.
			case UnitMove.IDX:
				// move with a new facing
			{
				final int fromVal=this.board[from];
				final int pidx=valueToPidx(fromVal);
				final int pType=valueToPType(fromVal);
				this.hash^=hashes[HASH_MASK&fromVal][from];
				this.board[from]=0;
				final int toVal=toBoardValue(pidx,mover,((UnitMove)ai).dirn,pType);
				this.pieces[mover][pidx]=to;
				this.board[to]=toVal;
				this.hash^=hashes[HASH_MASK&toVal][to];
				this.activeCell=to;
				this.hash^=hashes[ACTIVE_HASH_IDX][to];
				break;
			}
			case Shoot.IDX:
				// shoot
			{
				final int toVal=this.board[to];
				final int pidx=valueToPidx(toVal);
				final int owner=valueToOwner(toVal);
				final int pType=valueToPType(toVal);
				// A dead piece's slot becomes -1, and every loop over pieces skips it. Its cell
				// stays blocked with DEAD_VAL.
				this.pieces[owner][pidx]=-1;
				this.hash^=hashes[HASH_MASK&toVal][to];
				this.board[to]=DEAD_VAL;
				this.hash^=hashes[DEAD_HASH_IDX][to];
				// Shooting the leader (type 0) wins the game.
				if(pType==0) {
					// leader shot
					this.winner=this.mover;
					
				}
				// A shot always ends the turn.
				this.advancePlayer();
				break;
			} 
			case LineOver.IDX:
				// line over
				this.winner=this.mover;
				this.advancePlayer();
				break;
			default:
		}
	}

	@Override public void advancePlayer() {
		if(this.activeCell>=0) {
			this.hash^=hashes[ACTIVE_HASH_IDX][this.activeCell];
		}
		this.activeCell=-1;
		// The old mover's key is XORed out and the new mover's key XORed in, so the hash carries
		// whose turn it is.
		this.hash^=phashes[this.mover];
		super.advancePlayer();
		
		this.hash^=phashes[this.mover];
	}
	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new TankSkin());
		skins.add(new BarrierSkin());
		return skins;
	}
	@Override
	public final String stateDescription() {
		if(this.winner!=0) return super.stateDescription();
		return this.getOwnerName()+
				(this.activeCell>=0?" tank at "+this.topology.cellToDescription(this.activeCell)+" to shoot":" to move a tank.");
	}

	@Override
	public final List<DrawableItem> drawables(final Object arg) {
		List<DrawableItem> drawables=super.drawables(arg);
		
		for(int i=0;i<board.length;i++) {
			switch(board[i]) {
				case BARRIER_VAL:
					drawables.add(new DrawableItem(i,BarrierSkin.key()));
					break;
				case 0:
					break;
				case DEAD_VAL:
					drawables.add(new DrawableItem(i,BarrierSkin.key()));
					break;
				default:
					int val=board[i];
					int owner=valueToOwner(val);
					int ptype=valueToPType(val);
					int dirn=valueToDirection(val);
					drawables.add(new DrawableItem(i,TankSkin.key(owner,ptype,dirn)));
			}
		}
		return drawables;
	}

	@Override public Controller getController(final int wide, final int high) {
		return new GraphicResolutionGameController(this,wide,high);
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count=new int[this.numPlayers+1];
		for(int cell=0;cell<this.board.length;cell++) {
			switch(this.board[cell]) {
				case BARRIER_VAL:
				case DEAD_VAL:
					count[0]++;
					break;
				case 0: break;
				default:
					int val=this.board[cell];
					int owner=valueToOwner(val);
					// count[0] is board, count[1] is player 1 and so on
					count[owner]++;
				
			}
		}
		return count;
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) {
		final Random r=HashGenerator.classRng(getClass());
		// one row per owner/direction/type value
		this.hashes=HashGenerator.hashArray2D(r,(this.numPlayers+1)<<7,boardDim);
		this.phashes=HashGenerator.hashArray1D(r,playerDim);
		this.chashes=HashGenerator.hashArray1D(r,playerDim+2);
	}

	@Override public final int[] calcHeuristics() {
		final int[] scores=new int[this.numPlayers+1];
		// Each dead piece costs deadPieceWt. The leader is scored on defence and safety, and the
		// other pieces on distance to the enemy leader, reach and shots.
		for(int p=1;p<=this.numPlayers;p++) {
			for(int pidx=0;pidx<this.pieces[p].length;pidx++) {
				int cell=this.pieces[p][pidx];
				if(cell<0) {
					scores[p]-=this.deadPieceWt;
					continue;
				}
				int cellval=this.board[cell];
				int ptype=valueToPType(cellval);
				int dirn=valueToDirection(cellval);
				if(ptype==0) {
					scores[p]+=this.defensePotentialWt*this.defensePotential[cell];
					scores[p]+=this.safetyWt*this.safety[p][cell][ptype][dirn];
				}
				else {
					scores[p]+=this.enemyLeaderDistanceWt*this.leaderScores[p][cell];
					scores[p]+=this.attackPotentialWt*this.attackPotential[cell][ptype][dirn];
					scores[p]+=this.shotScoresWt*this.shotScores[p][cell][ptype][dirn];
				}
			}
		}
		return scores;
	}

	@Override public void nullMove() {
		// advance player, add to history, clear actions
		advancePlayer();
		this.histCount++;
		this.actions.clear();
		this.actionHashes=null;
	}
	@Override
	public boolean isStable() {
		// games where a sequence of moves may be available (e.g. checkers)
		// can only be stable when it's the new players turn
		if(this.activeCell<0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isHeuristic() {
		return true;
	}
	
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		final int numActions = this.numActions();
		// When priority moves exist, only those are searched, in a random order.
		if(this.priorityMoveCount>0) {
			final int[] best  = Arrays.copyOf(this.priorityMoves,this.priorityMoveCount); 
			FastMaths.scramble(ThreadLocalRandom.current(),best);
			return best;
		}
		else if(this.activeCell<0||numActions<=1) {
			// moving, or can't shoot so no point
			return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions);
		}
		else { // shooting: leave out the trailing pass
			
			// Shooting with more than one action: the permutation covers only the shots, so the
			// trailing pass is left out.
			return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions-1);
			
		}
	}

	@Override
	public void prepareForSearch() {
		// how far each cell is from the enemy leader
		this.leaderScores=new int[this.numPlayers+1][this.board.length];
		// Each player's distance table is measured from the other player's leader.
		fillFromCell(this.leaderScores[1],2);
		fillFromCell(this.leaderScores[2],1);
		this.attackPotential=new int[this.board.length][Units.VALUES.length][8];
		this.defensePotential=new int[this.board.length];
		this.shotScores=new int[this.numPlayers+1][this.board.length][Units.VALUES.length][8];
		this.safety=new int[this.numPlayers+1][this.board.length][Units.VALUES.length][8];
		// count the shots available from every cell, unit type and facing
		for(int p=1;p<=this.numPlayers;p++) {
			for(int cell=0;cell<this.board.length;cell++) {
				for(int uid=0;uid<Units.VALUES.length;uid++) {
					for(int dirn=0;dirn<8;dirn++) {
						// countShots also fills defensePotential, attackPotential and safety as
						// side effects, so those arrays must be freshly zeroed first.
						this.shotScores[p][cell][uid][dirn]+=countShots(p,cell,Units.VALUES[uid],dirn);
					}
				}
			}
		}
		this.isAttacked=new boolean[this.numPlayers+1][this.board.length][Units.VALUES.length][8];
		for(int p=1;p<=this.numPlayers;p++) {
			for(int cell:this.pieces[p]) {
				if(cell<0) continue;
				// mark everything this piece could shoot at
				buildSafetyMap(p,cell);
			}
		}
		// The tables are built before the base search setup runs.
		super.prepareForSearch();
	}
	
	private void buildSafetyMap(int p, int cell) {
		final int val=this.board[cell];
		final int pType=valueToPType(val);
		final int dirn=valueToDirection(val);
		final Units unit=Units.VALUES[pType];
		final int[] dirs=unit.diagonalShots?ALL[dirn]:FWD[dirn];		
		for(int d:dirs) {
			final int[] ray=this.topology.radials()[cell][d];
			if(ray.length<unit.minShotDist) continue;
			if(unit.los) {
				// if line of sight required, no copses of trees
				boolean interference=false;
				for(int i=0;i<unit.minShotDist;i++) {
					if(this.board[ray[i]]!=0) {
						interference=true;;
						break;
					}
				}
				if(interference) continue;
			}
			for(int i=unit.minShotDist;i<ray.length&&i<=unit.maxShotDist;i++) {
				for(int uid=0;uid<Units.VALUES.length;uid++) {
					for(int dn=0;dn<8;dn++) {
						int shieldValue=Units.VALUES[uid].sideArmour;
						if(dn==d) {
							shieldValue=Units.VALUES[uid].rearArmour;
						}
						else if(dn==O[d]) {
							shieldValue=Units.VALUES[uid].frontArmour;
						}
						if(unit.gun>shieldValue) {
							// p^3 swaps players 1 and 2, so the marks go to the opponent of the
							// shooter.
							this.isAttacked[p^3][ray[i]][uid][dn]=true;
						}
					}
				}
				// a los unit only reaches the first cell
				if(unit.los) {
					break;
				}
			}
		}
	}
	private final int countShots(int p, int cell, Units unit, int dirn) {
		int count=0;
		final int[] dirs=unit.diagonalShots?ALL[dirn]:FWD[dirn];
		
		for(int d:dirs) {
			final int[] ray=this.topology.radials()[cell][d];
			if(ray.length<unit.minShotDist) continue;
			if(unit.los) {
				// if line of sight required, no copses of trees etc.
				boolean interference=false;
				for(int i=0;i<unit.minShotDist;i++) {
					if(this.board[ray[i]]!=0) {
						interference=true;
						break;
					}
				}
				if(interference) continue;
			}
			for(int i=unit.minShotDist;i<ray.length&&i<=unit.maxShotDist;i++) {
				int targetValue = this.board[ray[i]];
				// Every cell within reach lowers defensePotential and raises attackPotential,
				// whether or not it is occupied.
				this.defensePotential[ray[i]]--;
				this.attackPotential[cell][unit.ordinal()][dirn]++;
				if(targetValue!=0) {
					// i.e. interesting (not a barrier or dead)
					if(targetValue!=BARRIER_VAL&&targetValue!=DEAD_VAL) {
						int owner=valueToOwner(targetValue);
						if(owner!=p) {
							int targetPType=valueToPType(targetValue);
							int targetDirn=valueToDirection(targetValue);
							int shieldValue=Units.VALUES[targetPType].sideArmour;
							if(targetDirn==d) {
								shieldValue=Units.VALUES[targetPType].rearArmour;
							}
							else if(targetDirn==O[d]) {
								shieldValue=Units.VALUES[targetPType].frontArmour;
							}
							if(unit.gun>shieldValue) {
								count++;
							}
						}
					}
					for(int uid=0;uid<Units.VALUES.length;uid++) {
						for(int dn=0;dn<8;dn++) {
							int shieldValue=Units.VALUES[uid].sideArmour;
							if(dn==d) {
								shieldValue=Units.VALUES[uid].rearArmour;
							}
							else if(dn==O[d]) {
								shieldValue=Units.VALUES[uid].frontArmour;
							}
							if(unit.gun>shieldValue) {
								// Each occupied cell in reach lowers the opponent's safety, stored
								// at the shooter's cell.
								this.safety[p^3][cell][uid][dn]--;
							}
						}
					}
					// even if not interesting, if a los unit, we can't go further
					if(unit.los) {
						break;
					}
				}
			}
		}
		return count;
	}
	
	private final void fillFromCell(int[] vals, int p) {
		// find the leader's cell
		int cell=-1;
		// Only a living piece of type 0 is taken as the leader.
		for(int i=0;i<this.pieces[p].length;i++) {
			if(this.pieces[p][i]>=0
					&&valueToPType(this.board[this.pieces[p][i]])==0) {
				cell=this.pieces[p][i];
			}
		}
		final boolean[] visited=new boolean[this.board.length];
		final int[] stack=new int[this.board.length];
		int top=0;
		stack[top++]=cell;
		visited[cell]=true;
		// Breadth-first fill: each step away from the leader is one lower. Occupied cells get a
		// distance but are not expanded further.
		for(int pos=0;pos<top;pos++) {
			final int test=stack[pos];
			final int val=vals[test];
			for(int ncell:this.topology.neighbours()[test]) {
				if(visited[ncell]) {
					continue;
				}
				// set dist
				visited[ncell]=true;
				vals[ncell]=val-1;
				// don't path through occupied cells
				if(this.board[ncell]==0) {
					stack[top++]=ncell;
				}
			}
		}
		// A distance d, stored as -d, becomes -d(d+1)/2. For example, d=3 gives -6. Unreached
		// cells stay 0.
		for(int cell0=0;cell0<vals.length;cell0++) {
			// turn the negative distance into a triangular penalty
			vals[cell0]=-vals[cell0]*(vals[cell0]-1)/2;
		}
	}
	int[] board() {
		return this.board;
	}
}
