package game.Jotunheim;

import game.Jotunheim.actions.PlaceBuilder;
import game.Jotunheim.state.JotunheimState;
import java.util.Arrays;

public final class JotunheimGame extends JotunheimBaseGame {

	protected int[] board;
	int [][] pieces;
	// Most of the generic state variables are bit-fields.
	
	int last;  // Worker or cell remembered from a previous action
	int completeTowerCount;
	int[] playerStateFlags;   // temporary state that a player has during their turn; index 0 holds shared flags
	
	int[][] extendedPlayerState; // State variables that need more than ints to store
	
	JotunheimPowers[] powers;
	
	JotunheimState state;
	
	int workerOutOfPosition; // bitmask of worker indexes that are out of position
	
	public String positionAnnotation;

	void placeBuilder(int player, JotunheimState next) {
		
		// A player change is due when the slot at deploy-2 is already filled, meaning this is the
		// player's last piece to place.
		boolean isPlayerChange = pieces[player][powers[player].deploy-2] != -1;

		// Placement is limited to the player's half of the board by default
		int bitmask = JotunheimConstants.boardHalfBits[player-1];

		// Flags 2 and 4 replace all placement rules, including the half-board mask and the
		// power-specific cases below.
		if ((powers[player].powerFlags & 6) != 0) {
			// Builders go on a free perimeter cell - with flag 4, opposite to the first piece.
			int first = (powers[player].powerFlags & 4) == 0? -1 : pieces[player][0];
			for (int cell = 0; cell < board.length; cell++) {
				if (owner(board[cell]) == 0	// Cell is unoccupied
						&& JotunheimConstants.isPerimeter[cell]
						&& (first == -1 || JotunheimConstants.isOppositeEdge[first][cell])) {
					long relhash = hashForPlaceBuilder(cell, true);
					actions.add(new PlaceBuilder(relhash, cell, next));
				}
			}
			return;
		}
		
		// Case labels are switch-table indices of the player's power
		switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[player].ordinal()]) {
			
			case 35:
				if (extendedPlayerState[player] != null) {
					bitmask = JotunheimConstants.onboardNeighbourBits[pieces[player][0]];
					isPlayerChange = false;
				}
				break;

			case 81:
				// From the 3rd placement on, a piece must go next to the piece placed two placements earlier
				for (int i = 0; ; i++) {
					if (pieces[player][i] == -1) {
						if (i < 3) {
							break; // No point checking neighbours if not reached 3rd placement yet
						}
						// Candidates go next to the piece placed two slots before the first empty
						// slot, and only inside the player's half.
						for (int cell : JotunheimConstants.onboardNeighbours[pieces[player][i-2]]) {
							if ((bitmask & (1 << cell)) != 0 && owner(board[cell]) == 0) {
								long relhash = hashForPlaceBuilder(cell, true);
								actions.add(new PlaceBuilder(relhash, cell, next));
							}
						}
						return;
					}
				}
				break;

			case 105:
				// The first piece is limited to the big end of the board
				if (pieces[player][0] == -1) {
					// The first piece may go only where the player's half and the big end overlap.
					bitmask &= JotunheimConstants.BITS_BIG_END;
				}
				break;

			default:
				break;
		} 
		
		for (int cell = 0; cell < board.length; cell++) {			
			if ((bitmask & (1 << cell)) == 0) {
				continue;
			}
			if (isObstructed(player, cell)) {
				continue;
			}
			long relhash = hashForPlaceBuilder(cell, isPlayerChange);
			actions.add(new PlaceBuilder(relhash, cell, next));
		}
	}
	
	
	// A piece of another player counts as moved passively
	public void occupy(int from, int oldcellValue, int newCell) {
		occupy(from, oldcellValue, newCell, owner(oldcellValue) != mover);
	}
	
	public void occupy(int from, int oldcellValue, int newCell, boolean isForced) {
		occupy(from, oldcellValue, newCell, newCell, JotunheimConstants.moveDirection[from][newCell], isForced);
	}
	
	/** Moves the piece held in oldcellValue to newCell and applies the mover's power effects and win checks.
	 * 
	 * @param from cell the piece left
	 * @param oldcellValue board value of the piece before the move
	 * @param newCell cell the piece arrives on
	 * @param origTo originally targeted cell
	 * @param direction direction of the move
	 * @param isPassive whether the piece was moved by another player's power
	 */
	public void occupy(int from, int oldcellValue, int newCell, int origTo, int direction, boolean isPassive) {

		int tValue = board[newCell];
		int newHeight = height(tValue);
		int idx = pieceIdx(oldcellValue);
		int oldHeight = height(oldcellValue);
		int owner = owner(oldcellValue);
		// The destination keeps its own cell flags, and only the bits in 0x4d0 travel with the
		// piece; vacate clears those same bits on the cell that was left.
		int flags = flags(tValue) | (flags(oldcellValue) & 0x4d0);
		boolean isPrize = idx == 0;
		
		// The board cell is written before the pieces index, so both show the piece on newCell
		// before any power logic reads them.
		board[newCell] = value(flags, idx, owner, newHeight);
		pieces[owner][idx] = newCell;
		
		// Passive moves only update the state of the player using the action
		if (isPassive) {
			if (mover != owner) {
				switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
				case 68: {
					// The low five bits of a player's flag word hold a small counter or a cell
					// index, depending on the power; higher bits are separate flags.
					int count = playerStateFlags[mover] & 0x1f;
					playerStateFlags[mover] |= 0x2000;
					// Flips the trailing-ones run of the low count field, which adds one to it:
					// with count 2 the mask is 2^3 = 1, which turns 2 into 3. It relies on ^
					// binding more loosely than +.
					playerStateFlags[mover] ^= count ^ count + 1;
					last = -1;
					break;
				}
				case 77:
					playerStateFlags[mover] |= 1;
					last = JotunheimConstants.middleCell[from][newCell];
					break;
				case 78:
					playerStateFlags[mover] |= 1;
					break;
				case 85:
					// Only reacts when the piece came from ten cells past the remembered cell, and
					// then moves the remembered cell on by five.
					if ((from-10) == last) { last += 5; }
					break;
				default:
					break;
				}
			}
			// A passive move returns early, so it never triggers the owner's position checks, the
			// 0x100000 tracking or any win.
			return;
		}

		switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
			
			case 35:
				playerStateFlags[mover] &= ~1;
				break;
			case 37:
				if (isPrize && heimdallAlarm(mover, from)) {
					playerStateFlags[mover] |= 1;
				}
				break;
			case 38: {
				// Step 1 hands over to the other rescuer when one exists. Step 3, or step 1 with
				// no rescuer, clears the counter and the remembered worker.
				int step = playerStateFlags[mover] & 0x1f;
				if (step == 1) {
					last = otherRescuer(mover, last);
					if (last != -1) {
						playerStateFlags[mover] |= 2;
						break;
					}
				} else if (step != 3) {
					break;
				}
				playerStateFlags[mover] &= ~0x1f;
				last = -1;
				break;
			}
			case 42:
				playerStateFlags[mover] |= isPrize ? 1 : 2;
				break;
			case 61: {
				int[] data = extendedPlayerState[mover];
				extendedPlayerState[mover] = new int[]{data[0], data[1], data[2], idx, from};
				break;
			}
			case 76:
				playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|from;
				break;
			case 93:
				if (!isPrize) {
					// A third distinct non-prize worker resets the set of used workers instead of
					// adding another bit.
					if (Integer.bitCount(playerStateFlags[mover] & 0x1f) == 2) {
						playerStateFlags[mover] &= ~0x1f;
						break;
					}
					playerStateFlags[mover] |= 1 << idx;
				}
				break;
			case 124:
				if (!isPrize) {
					playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|from;
				}
				break;
			case 127:
				if (isPrize) {
					playerStateFlags[mover] |= (playerStateFlags[mover] & 1) == 0 ? 1 : 8192;
				}
				break;
			case 130: {
				int c = playerStateFlags[mover] & 0x1f;
				if (newHeight == oldHeight && c != 3) {
					playerStateFlags[mover]++;
				}
				break;
			}
			default:
				break;
		}

		// A worker that ends outside a legal position only survives if the power allows another
		// move. It is then recorded in workerOutOfPosition, and any win this turn becomes a loss.
		if (!legalLastPosition(owner, newCell)) {
			if (!powers[mover].canMoveAgain(this, mover, newCell)) {
				lose(mover);
				return;
			}
			workerOutOfPosition |= 1<<idx;
		} else {
			workerOutOfPosition &= ~(1<<idx);
		}

		// Each power flagged with 0x100000 keeps, per opponent, the index of that opponent's last
		// moved worker. A changed array is copied before writing, so an array held elsewhere never
		// changes underneath its holder.
		if ((playerStateFlags[mover] & 0x100000) != 0 && mover == owner) {
			for (int p = 1; p <= numPlayers; p++) {
				if ((powers[p].flags & 0x100000) != 0) {
					int[] old = extendedPlayerState[p];
					if (old[mover-1] != idx) {
						int[] eps = Arrays.copyOf(old, old.length);
						eps[mover-1] = idx;
						extendedPlayerState[p] = eps;
					}
				}
			}
		}
		
		boolean isWin = false;
		switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
			case 2:
				if (oldHeight - newHeight >= 2) {
					isWin = true;
					positionAnnotation = "Pan victory";
				}
				break;
			case 4:
				athenaUnlock(owner);
				if (newHeight > oldHeight) {
					playerStateFlags[0] |= owner;
				}
				break;
			case 12:
				// isWin is still false at this point, so this branch never runs in the shown code.
				if (isWin) {
					int count = 0;
					for (int v : pieces[owner]) {
						if (v != -1 && height(board[v]) == 3) {
							count++;
						}
					}
					if (count < 2) {
						isWin = false;
					}
				}
				break;
			case 19:
				if (height(board[origTo]) == oldHeight + 2) {
					playerStateFlags[owner] |= 0x2000;
				}
				break;
			case 25: {
				// idx^1 pairs worker 0 with 1 and 2 with 3. The check other > 0 also rejects cell
				// 0, not just -1.
				int other = pieces[owner][idx^1];
				if (other > 0 && height(board[other]) == newHeight
						&& (newHeight == 1 || numPlayers == 3)
						&& JotunheimConstants.isAdjacent[newCell][other]) {
					isWin = true;
					positionAnnotation = "Eros victory";
				}
				break;
			}
			case 33:
				// 3 - owner gives the opponent only in a two-player game: 1 maps to 2 and 2 maps
				// to 1.
				if (isPrize && newCell == pieces[3 - owner][0]) {
					winner = owner;
					positionAnnotation = "Prize killed by Tyr";
				}
				break;
			case 36: {
				if (!isPrize) {
					break;
				}
				// The cell beyond the prize in the direction of travel
				int deathZone = JotunheimConstants.nextCellInDirection[direction][newCell];
				if (deathZone == -1) { // moved off the board
					break;
				}
				int dzValue = board[deathZone];
				int victim = owner(dzValue);
				int victimIdx = pieceIdx(dzValue);
				if (victim > 0 && victim != owner && !protectedCell(owner, deathZone)) {
					// The victim is removed from both the board and the pieces index; killing a
					// prize, index 0, ends the game.
					vacate(deathZone, false);
					pieces[victim][victimIdx] = -1;
					if (victimIdx == 0) {
						winner = owner;
						positionAnnotation = "Prize killed by Fenrir";
					}
				}
				break;
			}
			case 47: {
				int fromContents = board[from];
				int fromFlags = flags(fromContents);
				// Mark the vacated cell with the mover, unless it is already marked
				if ((fromFlags & 3) == 0) {
					// The low two flag bits of an empty cell record which player marked it; a mark
					// already there is never overwritten.
					board[from] = value(fromFlags | mover, 0, 0, height(fromContents));
				}
				break;
			}
			case 105:
				if (isPrize && (JotunheimConstants.BITS_BIG_END & JotunheimConstants.boardHalfBits[2 - mover] & 1<<newCell) != 0) {
					isWin = true;
					positionAnnotation = "Bifrost traversal";
				}
				break;	
			case 111:
				playerStateFlags[mover] |= 1<<idx;
				break;
			case 112: {
				playerStateFlags[mover] ^= 1;
				int other = pieces[owner][3 - idx];
				if (other >= 0) {
					last = other;
				}
				break;
			}
		default:
			break;
		}
		
		if (isWin && winningByMovingAllowed(owner, newCell, flags)) {
			// A win is turned into a loss when any worker is still out of position or the Adonis
			// requirement fails. failedAdonis also clears its pending flag.
			if (workerOutOfPosition != 0 || failedAdonis(mover)) {
				lose(mover);
				positionAnnotation = "Constraint failure";
			} else {
				winner = owner;
				if (positionAnnotation == null) {
					positionAnnotation = "Standard win";
				}
			}
		}
	}
	
	private boolean winningByMovingAllowed(int player, int dest, int workerFlags) {
		if (((playerStateFlags[player] & 0x800)!=0 &&
			!nextToPower(dest, player, JotunheimPowers.OLDHERA))
			|| ((playerStateFlags[player] & 0x400)!=0 && JotunheimConstants.isPerimeter[dest])
			|| gerasNeedPass(player) || state == JotunheimState.DIONYSUS_EXTRA_TURN
			|| ((workerFlags & 0x80)!=0 && ((playerStateFlags[0] & 0x400)!=0))
			) {
			return false;
		}
		return true;
	}

	/**
	 * Checks, once, the pending Adonis position requirement of the player.
	 * 
	 * @param player the player whose move is checked
	 * @return true if the required worker is not next to Adonis
	 */
	private boolean failedAdonis(int player) {
		if ((playerStateFlags[player] & 0x200000) != 0) {
			playerStateFlags[player] ^= 0x200000;
			// The opponent's low bits hold the required worker index in bits 0 to 3, and bit 4
			// waives the check unless flag 0x2000 is set.
			int idx = playerStateFlags[3-player] & 0x1f;
			if ((playerStateFlags[player] & 0x2000) == 0
					&& (idx & 0x10) != 0) {
				return false;
			}
			idx &= 0xf;
			if (!nextToPower(pieces[player][idx], player, JotunheimPowers.ADONIS)) {
				return true;
			}
		}
		return false;
	}
	
	public static int heightAfterBuild(int origHeight) {
		int result = origHeight + 1;
		// Building on height 3 jumps to 7 rather than 4, so a completed tower gets its own height
		// value.
		return result == 4 ? 7 : result;
	}
	
	public void vacate(int cell, boolean isPrizeMove) {
		int fValue = board[cell];
		int oldHeight = height(fValue);
		board[cell] = value(flags(fValue) & ~0x4d0, 0, 0, isPrizeMove? heightAfterBuild(oldHeight) : oldHeight);
	}
	
	private void buildUpdateState(int worker, int cell, JotunheimState next) {
		if (worker != -1) {
			if (powers[mover] == JotunheimPowers.ACHILLES) {
				playerStateFlags[mover] |= 0x2000;
			}
			last = worker;
		}
		state = next;
		
		if (state == JotunheimState.BUILD_OR_REMOVE) {
			switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
				case 103:
				case 107:
				case 131:
					playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|cell;
					break;
				case 108: {
					int count = playerStateFlags[mover] & 0x1f;
					if (count == 4) {
						last = otherRescuer(mover, last);
					}
					// Decrements the low five-bit count in place: with count 4 the mask is 4^3 =
					// 7, which turns 4 into 3. A count of 0 gives a mask of -1 and flips every
					// bit, so this needs count to be at least 1.
					playerStateFlags[mover] ^= count^count-1; 
					break;
				}
				case 111:
					playerStateFlags[mover] |= 1 << pieceIdx(board[worker]) | 0x10;
					break;
				case 112:
					last = otherRescuer(mover, last);
					playerStateFlags[mover] ^= 1;
					if (last == -1) {
						state = JotunheimState.END_OF_TURN;
					}
					break;
				default:
					break;
			}
		}
		switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[mover].ordinal()]) {
			case 37:
				playerStateFlags[mover] &= ~1;
				last = otherRescuer(mover, last);
				break;
			case 42:
				playerStateFlags[mover] |= 4;
				break;
			case 61:
				if (state == JotunheimState.MNEMOSYNE_BUILD_TOKEN) {
					int[] data = extendedPlayerState[mover];
					extendedPlayerState[mover] = new int[]{data[0], data[1], data[2], cell};
				}
				break;
			case 93:
				if (state == JotunheimState.END_OF_TURN) {
					playerStateFlags[mover] &= ~0x1f;
					break;
				}
				playerStateFlags[mover] |= 1 << pieceIdx(board[worker]);
				break;
			case 103:
				if (state == JotunheimState.BUILD) {
					playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|cell;
				}
				break;
			case 106:
				if (last == pieces[mover][0]) {
					last = -1;
				}
				break;
			case 109: {
				int coins = playerStateFlags[mover] & 0x1f;
				// Spends one coin with the same decrement trick; with no coins left the mask
				// becomes -1 and every flag bit is inverted.
				playerStateFlags[mover] ^= coins^coins-1;
				break;
			}
			default:
				break;
		}
	}
	

	boolean chronusVictory() {
		// Needs at least eight completed towers and shared flag 0x40; only the first Chronus
		// player found is checked.
		if (completeTowerCount >= 8 && (playerStateFlags[0] & 0x40) != 0) {
			for(int p=1; p <= numPlayers; p++) {
				if(powers[p] == JotunheimPowers.CHRONUS) {
					if(gerasNeedPass(p)){
						return false;
					}
					winner = p;
					state = JotunheimState.END_OF_TURN;
					positionAnnotation = "Chronus victory";
					return true;
				}
			}
		}
		return false;
	}
	
	void gaeaUpdateState() {
		if (powers[mover] == JotunheimPowers.GAEA) {
			if (extendedPlayerState[mover] != null) {
				// Element 0 of Gaea's extended state names the player who moves next, and the
				// state is dropped once that player is set.
				int nextMover = extendedPlayerState[mover][0];
				extendedPlayerState[mover] = null;
				mover = nextMover;
			}
		}
	}
	
}
