package game.Jotunheim;

import game.Jotunheim.actions.KhioneFreeze;
import game.Jotunheim.actions.MoveCaryatids;
import game.Jotunheim.actions.MoveTalus;
import game.Jotunheim.actions.MoveWind;
import game.Jotunheim.actions.PlaceToken;
import game.Jotunheim.actions.RemoveTile;
import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;
import java.util.List;

public final class JotunheimGame extends JotunheimBaseGame {
	protected int[] board;
	int[][] pieces;	//!< position of each player's pieces
	int last;	//!< last man moved; last space worked upon
	int[] playerStateFlags; //!< bit flags associated with each player. Bits depend on player's power
	int[][] extendedPlayerState; //!< extra state information associated with some player's power
	JotunheimPowers[] powers; //!< power of the players

	public void aresRemoveBlockMoves(int player, int worker) {
		addPassAction(player);
		
		if (worker == -1)
			return;		
		
		for (int cell : JotunheimConstants.onboardNeighbours[worker]) {
			int cellValue = board[cell];
			int h = height(cellValue);
			if (h <= 0 || h >= 4 || owner(cellValue) != 0 || protectedCell(player, cell))
				continue;
			long relhash = this.hashForRemove(cell, true);

			actions.add(new RemoveTile(relhash, cell, -1, JotunheimState.END_OF_TURN));		
		}
	}
	
    /**
     * Mark a legal action to move Talus to a square adjacent to the worker:
     * One legal move per adjacent empty square.
     * 
     * @param player
     * @param worker
     */
	public void talusMoves(int player, int worker) {
		addPassAction(player);
		// The low five bits hold Talus's cell; 31 marks him off the board.
		int talusEncoded = playerStateFlags[player]&0x1f;
		int talus = talusEncoded;
		
		long baseHash = phashes[player] ^ phashes[peekNextPlayer()];
		// 31 means Talus is not on the board
		if (talusEncoded == 31) {
			talus = -1;
		} else {
			baseHash ^= thashes[player][talus];
			// If the cell's flag bits no longer show this player's token, Talus is treated as not
			// on the board for the move, though his old hash term is already removed.
			if ((flags(board[talus])&3) != player)
				talus = -1;
		}
		for (int cell : JotunheimConstants.onboardNeighbours[worker]) {
			int cellValue = board[cell];
			int h = height(cellValue);
			// A target must be below height 4, have no worker and carry no token flags.
			if (h >= 4 || owner(cellValue) != 0 || (flags(cellValue)&3) != 0)
				continue;
			long relhash = baseHash ^ thashes[player][cell];
			
			actions.add(new MoveTalus(relhash, talus,cell, JotunheimState.END_OF_TURN));		
		}
	}
	
	/**
     * Mark a legal action to move the Caryatids to a square adjacent to them:
     * One legal move per adjacent empty square.
     * 
     * @param player
     * @param worker
     */
	public void caryatidsMoves(int player, int worker) {
		addPassAction(player);
		int caryatids = playerStateFlags[player]&0x1f;
		int contents = board[caryatids];
		int visitor = owner(contents);
		// The Caryatids may move onto cells no higher than their current cell, and never above
		// height 2.
		int maxHeight = Math.min(2, height(contents));
		
		// A visiting worker on the Caryatids' cell moves with them, so its hash term is removed
		// here and added back at each target.
		long baseHash = phashes[player] ^ phashes[peekNextPlayer()] ^ thashes[player][caryatids] ^ (visitor == 0 ? 0 : mhashes[visitor][caryatids]);
		
		// The CARYATIDS power moves only orthogonally; other powers using this routine move in all
		// eight directions.
		for (int cell : (powers[player] == JotunheimPowers.CARYATIDS ? JotunheimConstants.onboardOrthogonalNeighbours : JotunheimConstants.onboardNeighbours)[caryatids]) {
			int cellValue = board[cell];
			if (height(cellValue) > maxHeight || owner(cellValue) != 0 || (flags(cellValue)&3) != 0)
				continue;
			long relhash = baseHash ^ thashes[player][cell] ^ (visitor == 0 ? 0 : mhashes[visitor][cell]);

			actions.add(new MoveCaryatids(relhash, caryatids, cell, JotunheimState.END_OF_TURN));	
		}
	}


	/// Odds for an enemy worker to be frozen by Khione, indexed by the number
	/// of Khione's workers adjacent to it.
	private final static double[] freezeOdds = {
			1.0,
			1.0,
			1.0,
			0.24,
			0.34,
			0.44,
			0.55,
			0.66,
			0.76,
			0.86,
			0.95,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0
	};
	
	/**
	 * Khione freezes a random number of men.
	 */
	public void khioneRandomFreezes(int player) {
		// first scan to find out which squares might get frozen
		int[] workers = new int[5*(numPlayers-1)];
		// Sized for at most five pieces per opponent; n counts only opponent workers with at least
		// one adjacent Khione worker, so n never exceeds this length.
		double[] odds = new double[workers.length];
		
		int n = 0;
		for (int p = 1; p <= numPlayers; ++p) {
			if (p == player)
				continue;
			for (int man: pieces[p]) {
				if (man == -1)
					continue;
				// count Khione's workers adjacent to this enemy worker
				int c = 0;
				for (int m : pieces[player])
					if (m != -1 && JotunheimConstants.isAdjacent[man][m])
						++c;
				// Workers with no adjacent Khione worker are left out entirely, so they add no
				// branches to the subset enumeration.
				if (c > 0) {
					workers[n] = man;
					odds[n++] = freezeOdds[c];
				}
			}
		}
		// at this point, we have valid squares that could get frozen.
		// we enumerate all the options for Khione
		long baseHash = phashes[player] ^ phashes[peekNextPlayer()];
		// Saved state holds pairs, and the even entries are cells already hashed in; XORing them
		// here removes the previous freeze from the hash before the new one is added.
		int[] savedState = extendedPlayerState[player];
		for (int i = 0; i < savedState.length; i+=2)
			baseHash ^= thashes[player][savedState[i]];

		// Enumerates every subset of the n candidate workers: bit i set means workers[i] is
		// frozen. With n candidates there are 2^n outcomes, each its own action carrying its
		// probability.
		for (int bm = 0; bm < (1<<n); ++bm) {
			double p = 1.0;
			long myHash = baseHash;
			int[] cells = new int[Integer.bitCount(bm)];
			int j = 0;

			// The probability of a subset is the product over candidates of odds[i] if frozen and
			// (1 - odds[i]) if not. For example, two candidates at 0.24 and 0.34 give the outcome
			// "only the first frozen" 0.24 * 0.66 = 0.1584.
			for (int i = 0; i < n; ++i) {
				if ((bm & (1<<i)) == 0)
					p *= (1.0-odds[i]);
				else {
					p *= odds[i];
					cells[j++] = workers[i];
					myHash ^= thashes[player][workers[i]];
				}
			}
			this.actions.add(new KhioneFreeze(myHash, cells, p, JotunheimState.END_OF_TURN));
		}
	}
	
	private final static int BF_KHIONE_FREEZE_SHIFTED = 0x1<<28;

	private void khioneUnfreeze(int player) {
		int[] oldInfo = extendedPlayerState[player];
		// unfreeze the previous turn
		for (int i = 1; i < oldInfo.length; i+=2) {
			int oldContents = oldInfo[i];
			int man = pieces[owner(oldContents)][pieceIdx(oldContents)];
			// A man who has left the board (-1) has no cell to clear.
			if (man != -1)
				this.board[man] &= ~BF_KHIONE_FREEZE_SHIFTED;
		}
	}

	public void oceanusPlace(int player) {
		int[][] spaces = new int[4][25];
		int[] count = new int[4];
		// scan the board to find valid spaces for Oceanus
		for (int cell = 0; cell < 25; ++cell) {
			int cellValue = board[cell];
			int h = height(cellValue);
			if (h >= 4 || owner(cellValue) != 0  || (flags(cellValue)&3) != 0)
				continue;
			// Spaces are bucketed by height; only the lowest non-empty bucket is offered below.
			spaces[h][count[h]++] = cell;
		}
		// find the lowest spaces to place a token on 
		for (int i = 0; i < count.length; ++i) {
			if (count[i] > 0) {
				long baseHash = phashes[mover] ^ phashes[peekNextPlayer()];
				for (int j = 0; j < count[i]; ++j) {					
					long relhash = baseHash ^ thashes[mover][spaces[i][j]];
					actions.add(new PlaceToken(relhash, spaces[i][j], JotunheimState.END_OF_TURN));
				}
				break;
			}
		}
	}

	public void khionePlace(int player) {
		// scan the spaces adjacent to the builder
		// for each free space, permit khione to place a token
		addPassAction(player);
		// Token info packs the player into the low two bits and the piece index of the man on the
		// last cell above them; it selects the hash row.
		int tokenInfo = (player|(pieceIdx(board[last])<<2));
		long baseHash = phashes[mover] ^ phashes[peekNextPlayer()];
		for (int cell : JotunheimConstants.onboardNeighbours[last]) {
			if (isObstructed(player, cell) || (flags(board[cell])&3) != 0)
				continue;
			long relhash = baseHash ^ thashes[tokenInfo][cell];
			actions.add(new PlaceToken(relhash, cell, JotunheimState.END_OF_TURN));
		}
	}

	/**
	 * Mark the actions for where to to move a wind token
	 * @param player
	 */
	public void aeolusWind(int player) {
		// Bits 3 to 6 of player 0's flags hold the current wind direction: 0 to 7 are directions,
		// 8 means no wind.
		int windDir = (playerStateFlags[0]&0x78) >> 3;
		long baseHash = phashes[mover] ^ phashes[peekNextPlayer()] ^ thashes[mover][windDir];
		switch (powers[player]) {
		case AEOLUS:
			for (int d = 0; d < 8; ++d) {
				long relhash = baseHash ^ thashes[player][d];
				actions.add(new MoveWind(relhash, d, JotunheimState.END_OF_TURN));
			}
			break;
		case NOTOS: {
			addPassAction(player);
			// Notos may shift the wind only to the directions listed as next to the current one,
			// or pass.
			for (int windNext : JotunheimConstants.windNext[windDir]) {
				long relhash = baseHash ^ thashes[player][windNext];
				actions.add(new MoveWind(relhash, windNext, JotunheimState.END_OF_TURN));
			}
			break;
		}
		case ZEPHYR:
			addPassAction(player);
			// direction 8 is the null square (no wind)
			if (windDir == 8) {
				for (int d = 0; d < 8; ++d) {
					long relhash = baseHash ^ thashes[player][d];
					actions.add(new MoveWind(relhash, d, JotunheimState.END_OF_TURN));
				}
			} else {
				long relhash = baseHash ^ thashes[player][8];
				actions.add(new MoveWind(relhash, 8, JotunheimState.END_OF_TURN));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Find another player with this power.
	 * 
	 * @param player
	 * @param power
	 * @return Player, or -1 if none found
	 */
	public int findOpposingPower(int player, JotunheimPowers power) {
		for (int p = 1; p <= this.numPlayers; ++p)
			if (player != p && powers[p] == power)
				return p;
		return -1;
	}

	private void gerasModifyPasses(int player, int delta) {
		int inCount = (playerStateFlags[player]&0x1f);
		int outCount = inCount+delta;
		// XOR swaps the low five bits from inCount to the new count without touching higher bits.
		// Values above 31 are capped at 31; a negative result is not clamped.
		playerStateFlags[player] ^= inCount ^ (outCount > 31 ? 31 : outCount);
	}
	public void gerasDecrement(int player) {
		gerasModifyPasses(findOpposingPower(player, JotunheimPowers.GERAS), -1);
	}
	public void gerasIncrement(int player) {
		gerasModifyPasses(player, 1);
	}

	private void gerasAnyIncrement() {
		for (int p = 1; p <= this.numPlayers; ++p)
			if (powers[p] == JotunheimPowers.GERAS) {
				gerasModifyPasses(p, 1);
				return;
			}
	}
	/**
	 * Determine whether a player needs to pass, based on the number of passes 
	 * available for Geras.
	 * @param player
	 * @return true if the player needs to pass
	 */
	public boolean gerasNeedPass(int player) {
		// Bit 0x8000 marks the player; a pass is forced only while the Geras player still has a
		// positive pass count.
		if ((playerStateFlags[player]&0x8000) != 0 &&
				(playerStateFlags[this.findOpposingPower(player, JotunheimPowers.GERAS)]&0x1f) > 0)
			return true;
		return false;
	}
	boolean onlyUp;
	int dionysusPlayerToMove;

	int dionysusFlags(final int dionysus, final int other) {
		return (playerStateFlags[dionysus]&0x80)|playerStateFlags[other]|0x2000;
	}

	
	long[][] mhashes, thashes;
		
	/**
	 * Run the extra turn for Dionysus, who moves the enemy builders.
	 */
	public void dionysusExtraTurn(int player) {
		{
			if (gerasNeedPass(player))
				addGerasPass(player);
			else
				addPassAction(player);
		}
		// step 1: find out whether enemy builders must move up or not up
		int p = 1;
		JotunheimState myState = JotunheimState.MOVE_BUILDER;
		// Bit 0x80 means enemy builders are forced either all up or all not up. The first loop
		// stops at the first enemy able to move up; if one is found, the build loop starts from
		// that enemy, otherwise p is reset to start from the first player.
		if ((playerStateFlags[player]&0x80) != 0) {
			for (; p <= this.numPlayers; ++p) {
				if (player == p)
					continue;
				this.dionysusPlayerToMove = p;
				this.prepareForStep(p, dionysusFlags(player, p), false, myState);			
				if (!onlyUp)
					continue;				
				else
					break;
			}
			// Restored so that later moves are attributed to Dionysus rather than the enemy just
			// examined.
			this.dionysusPlayerToMove = player;
			
			if (this.onlyUp) {
				myState = JotunheimState.MOVE_BUILDER_UP;
			} else {
				myState = JotunheimState.MOVE_BUILDER_NOT_UP;
				p = 1;
			}
		}
		// step two:  run the build turn for enemy players
		for (; p <= numPlayers; ++p) {
			if (player == p)
				continue; // skip Dionysus himself
			int dionysusFlags = dionysusFlags(player, p);
			this.prepareForStep(p, dionysusFlags, false, myState);			
			// Index 0 is skipped; only builder pieces from index 1 on are moved.
			for (int i = 1; i < pieces[p].length; ++i) {
				int man = pieces[p][i];
				if (man < 0 || protectedCell(player, man))
					continue;
				this.stepWorker(player, man, false, JotunheimState.BUILD_OR_REMOVE);
			}			
		}
	}

	/**
	 * Determine whether a heimdall alarm is set.  
	 * 
	 * @param player
	 * @param prizeFrom
	 * @return True if and only if the prize is on the same board half as the
	 * opponent's first piece, and both of the player's builders are on the board.
	 */
	public boolean heimdallAlarm(int player, int prizeFrom) {
		// Compares board-half membership of the prize cell with the opponent's first piece. Pieces
		// of -1 OR to all ones, so the last test is true only when both builders are on the board.
		if (((JotunheimConstants.boardHalfBits[0]&(1<<prizeFrom)) == 0) == 
			((JotunheimConstants.boardHalfBits[0]&(1<<pieces[3-player][0])) == 0) &&
			(pieces[player][1]|pieces[player][2]) != (~0))
			return true;
		else
			return false;
	}

	/**
	 * Determine whether a builder may legally remain on worker.
	 * True unless FreyaAphrodite loves that idx.
	 * @param player
	 * @param worker
	 */
	public boolean legalLastPosition(int player, int worker) {
		return legalLastPosition(player, worker, pieceIdx(board[worker]));
	}
	
	/**
	 * Determine whether a builder may legally remain on worker.
	 * True unless FreyaAphrodite loves that idx.
	 * @param player
	 * @param worker
	 * @param idx Piece index
	 */
	public boolean legalLastPosition(int player, int worker, int idx) {
		// Piece 0, a player without bit 0x20, or a worker next to the Freya prize is always legal;
		// otherwise any opposing Freya Aphrodite whose flag bit for this index is set forbids it.
		if (idx == 0 || (playerStateFlags[player]&0x20) == 0 || nextToFreyaPrize(worker, player))
			return true;
		for (int p = 1; p <= this.numPlayers; ++p)
			if (p != player && powers[p] == JotunheimPowers.FREYA_APHRODITE && (playerStateFlags[p]&(1 << idx)) != 0)
				return false;
		return true;
	}
	/**
	 * Create the build and remove actions for Castor and Pollux,
	 * for each worker not yet marked in the player's flags.
	 * 
	 * @param player
	 */
	void castorPolluxBuilds(int player) {
		List<Integer> men = new ArrayList<Integer>();
		for (int i = 1; i < pieces[player].length; ++i) {
			// A set bit marks a builder that has already acted this turn.
			if ((playerStateFlags[player]&(1<<i)) != 0)
				continue;
			int man = pieces[player][i];
			if (man > -1)
				men.add(man);
		}
		// With a single builder left, building ends the turn; with more, the turn continues so the
		// other builder can act.
		boolean justOne = men.size() == 1;
		for (int man: men) {
			this.buildMoves(player, man, false, justOne ? JotunheimState.END_OF_TURN : JotunheimState.BUILD_OR_REMOVE);
			this.removeBlockMoves(player, man, justOne, justOne ? JotunheimState.END_OF_TURN : JotunheimState.BUILD_OR_REMOVE);
		}
	}
	
	void buildMoves(int player, int worker, boolean implicitWorker, JotunheimState defaultNext) {
		buildMoves(player, worker, implicitWorker, -1, defaultNext);
	}
	/**
	 * Build a block on a square according to the rules of the player's power.
	 * Add one move for each unoccupied neighbour with no builder on it.
	 * 
	 * Note that some actions with this power may have an interactive
	 * element addressed through the next state mechanism.
	 * 
	 * @param player
	 * @param worker
	 */
	void buildMoves(int player, int worker, boolean implicitWorker, int mask, JotunheimState defaultNext) {		
		// A negative worker means any builder may build; some powers below also widen a single
		// worker to all.
		boolean tryAllWorkers = worker < 0;
		if (!tryAllWorkers)
			switch (powers[player]) {
		case NORNS: {
			// Norns let every builder whose flag bit is clear build, and always continue to BUILD
			// regardless of defaultNext.
			for (int i = 1; i < JotunheimPowers.NORNS.count; ++i) {
				if ((playerStateFlags[player]&(1<<i)) == 0) {
					int p = pieces[player][i];
					if (p != -1)
						buildMovesInternal(player, p, false, mask, JotunheimState.BUILD);
				}
			}
			return;
		}
		case ERINYES:
			// Erinyes may name a cell not owned by the player; then all of the player's builders
			// are tried instead.
			if (owner(board[worker]) != player) {
				tryAllWorkers = true;
			}
			break;
		case FREYA_APHRODITE:
			if ((this.playerStateFlags[player]&0x1f) != 0)
				tryAllWorkers = true;
			break;
		default:
			;
		}
		if (tryAllWorkers) {
			for (int p : pieces[player]) {
				// Skips whichever piece sits on the same cell as piece 0, and off-board pieces.
				if (p != pieces[player][0] && p != -1)
					buildMovesInternal(player, p, false, mask, defaultNext);
			}
			return;
		} else {
			buildMovesInternal(player, worker, implicitWorker, mask, defaultNext);
		}
	}

}
