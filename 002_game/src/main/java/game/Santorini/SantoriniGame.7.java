package game.Santorini;

import aiai.core.action.ActionInstance;
import game.Santorini.actions.PlaceBuilder;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public final class SantoriniGame extends SantoriniBaseGame {
	protected int[] board;
	int[][] pieces;
	int last;
	int completeTowerCount;
	int[] playerStateFlags;
	int[][] extendedPlayerState;
	SantoriniPowers[] powers;
	SantoriniState state;
	int workerOutOfPosition;
	public int turnNotes; // |= 1 for moved, |= 2 for moved up. 
	public String positionAnnotation;
	
	/**
	 * Offers a PlaceBuilder action on each empty cell allowed by the mover's power. Flag 2 or 4
	 * limits placement to perimeter cells, and flag 4 also requires the cell to lie on the edge
	 * opposite the player's first worker.
	 */
	void placeBuilder(int playerToMove, SantoriniState nextState) {
		if ((powers[playerToMove].powerFlags & 6) != 0) {
			int oppositeToPos = (powers[playerToMove].powerFlags & 4) == 0 ? -1 : pieces[playerToMove][0];
			for (int cell = 0; cell < board.length; cell++) {
				if (owner(board[cell]) == 0 && SantoriniConstants.isPerimeter[cell]
						&& (oppositeToPos == -1 || SantoriniConstants.isOppositeEdge[oppositeToPos][cell])) {
					long hrel = hashForPlaceBuilder(cell, true);
					actions.add(new PlaceBuilder(hrel, cell, nextState));
				}
			}
		} else {
			// Every case here runs through a switch table keyed on power ordinal, so the numbers
			// in the case labels are table slots, not ordinals. Reordering the power list changes
			// which branch runs.
			switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[playerToMove].ordinal()]) {
			case 86:
				// Finds the first free worker slot. With fewer than two workers placed, normal
				// placement applies. After that, a worker goes next to worker i%2, so the
				// placements alternate between the first two workers.
				for (int i = 0; ; i++) {
					if (pieces[playerToMove][i] == -1) {
						if (i < 2) break;
						// extra workers go next to one of the first two
						for (int cell : SantoriniConstants.onboardNeighbours[pieces[playerToMove][i%2]]) {
							if (owner(board[cell]) == 0) {
								long hrel = hashForPlaceBuilder(cell, true);
								actions.add(new PlaceBuilder(hrel, cell, nextState));					
							}
						}
						return;
					}
				}
				break;
			}
			for (int cell = 0; cell < board.length; cell++) {
				if (owner(board[cell]) == 0) {
					long hrel = hashForPlaceBuilder(cell, true);
					actions.add(new PlaceBuilder(hrel, cell, nextState));					
				}
			}
		}
	}

	/**
	 * A move counts as forced when the piece belongs to someone other than the mover.
	 */
	public void occupy(int from, int oldcellValue, int newCell) {
		occupy(from, oldcellValue, newCell, owner(oldcellValue) != mover);
	}
	
	public void occupy(int from, int oldcellValue, int newCell, boolean isForced) {
		occupy(from, oldcellValue, newCell, newCell, SantoriniConstants.moveDirection[from][newCell], isForced);
	}

	/**
	 * Moves the piece onto newCell. The piece's own flag bits (mask 0x4d0) go with it, and the
	 * flags already on the target cell stay. pieces[owner][idx] is updated before any power logic
	 * reads positions.
	 */
	public void occupy(int from, int oldcellValue, int newCell, int origTo, int direction, boolean isPassive) {
		int tValue = board[newCell];
		int newHeight = height(tValue);
		int idx = pieceIdx(oldcellValue);
		int oldHeight = height(oldcellValue);
		int owner = owner(oldcellValue);
		int flags = flags(tValue) | (flags(oldcellValue) & 0x4d0);
		board[newCell] = value(flags, idx, owner, newHeight);
		pieces[owner][idx] = newCell;

		// do supporting info updates
		boolean win = false;
		// Passive moves, where one worker is pushed or swapped by another, only record power
		// bookkeeping. They return early unless they caused a win.
		if (isPassive) {
			if (mover != owner) {
				switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
				case 77:
					playerStateFlags[mover] |= 0x2000;
					// Marks the moved opponent worker as a bit at (owner-1)*5+idx. For example,
					// owner 2 with idx 1 sets bit 6.
					extendedPlayerState[mover] = new int[] {extendedPlayerState[mover][0] | (1 << ((owner - 1) * 5 + idx))};
					last = -1;
					break;
				case 82:
				case 83: playerStateFlags[mover] |= 1; last = SantoriniConstants.middleCell[from][newCell]; break;
				case 89: {
					// The array is copied before writing, so any earlier reference to
					// extendedPlayerState[mover] keeps its old contents.
					int[] eps = Arrays.copyOf(extendedPlayerState[mover], numPlayers);
					eps[owner-1] |= 1 << idx;
					extendedPlayerState[mover] = eps; 
					break;
				}
				case 138: playerStateFlags[mover] |= 0x2000; last = -1; break;
				}
			} else {
				switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
				case 114: { 
					int other = pieces[owner][idx ^1];
					if (other >= 0) last = other;
					break;
				}
				}
				// removing someone from a charybdis!
				if (from == charybdisDest(newCell, false)) {
					winner = 0;
					if (newHeight == 3) {
						win = true;
						positionAnnotation = "Whirlpool victory";
					}
					else if (powers[mover] == SantoriniPowers.EROS) {
						int other = pieces[owner][idx ^ 1];
						if (other != -1 && height(board[other]) == newHeight && (newHeight == 1 || numPlayers == 3) && SantoriniConstants.isAdjacent[newCell][other]) {
							win = true;
							positionAnnotation = "Eros victory";							
						}
					}
				}				
			}
			if (!win) 
				return;
		}
		else {
			turnNotes |= 1;
			if (newHeight > oldHeight) {
				turnNotes |= 2;
			}

			// Flag 0x1000 on player 0 is a global flag. When it is set, any move resets every
			// ORACLE holder's entry for the mover to -1.
			if ((playerStateFlags[0] & 0x1000) != 0) {
				for (int p = 1; p <= numPlayers; p++) {
					switch(powers[p]) {
					case ORACLE: {
						int[] eps = Arrays.copyOf(extendedPlayerState[p], 2);
						eps[mover - 1] = -1;
						extendedPlayerState[p] = eps;
						break;
					}
					}
				}
			}

			switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
			case 25:
			// Clears the low 5 bits used as a counter, then records 1 if the worker moved down.
			case 84: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= (oldHeight > newHeight ? 1 : 0); break;
			case 61: if (state == SantoriniState.MOVE_BUILDER_NOT_UP) playerStateFlags[mover] |= 0x2000; break;
			case 69: {
					int[] data = extendedPlayerState[mover];
					extendedPlayerState[mover] = new int[] {data[0], data[1],  data[2], idx, from};
					break;
				}
			case 81: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= from; break;
			case 120: playerStateFlags[mover] |= (playerStateFlags[mover] & 1) == 0 ? 1 : 0x2000; break;
			case 124: { 
					int c = (playerStateFlags[mover] & 0x1f);
					if (newHeight == oldHeight && c != 3) playerStateFlags[mover]++; 
				}
				break;
			case 131: {
					playerStateFlags[mover] |= (playerStateFlags[mover] & 1) == 0 ? 1 : 2; 
				}
				break;
			}
			// A worker left on a cell that is not a legal final position loses the game unless the
			// power allows another move. Otherwise its bit in workerOutOfPosition blocks the win
			// until it is cleared.
			if (!legalLastPosition(owner, newCell)) {
				if (!powers[mover].canMoveAgain(this, mover, newCell)) {
					lose(mover);
					return;
				}
				workerOutOfPosition |= 1 << idx;
			}
			else { 
				workerOutOfPosition &= ~(1 << idx);
			}
			if ((playerStateFlags[mover] & 0x100000) != 0 && mover == owner) {
				for (int p = 1; p <= numPlayers; p++) {
					if ((powers[p].flags & 0x100000) != 0) {
						int[] old = extendedPlayerState[p];
						if (old[mover - 1] != idx) {
							int[] eps = Arrays.copyOf(old, old.length);
							eps[mover - 1] = idx;
							extendedPlayerState[p] = eps;
						}
					}
				}
			}
			
			// The base win is a worker stepping from below level 3 up to level 3 by its own
			// owner's move. The power switch below can add to or cancel this.
			win = newHeight == 3 && oldHeight < 3 && owner == mover;
			switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
			case 2: if (oldHeight - newHeight >= 2) { win = true; positionAnnotation = "Pan victory"; } break;
			case 4:
				athenaUnlock(mover);
				if (newHeight > oldHeight) playerStateFlags[0] |= mover;
				break;
			case 13: 
				if (win) { 
					int count = 0;
					for (int pos : pieces[mover]) {
						if (pos != -1 && height(board[pos]) == 3) count++; 
					}
					// This power needs at least two of its workers on level 3 to win.
					if (count < 2) win = false;
				}
				break;
			case 22: if (height(board[origTo]) == oldHeight + 2) playerStateFlags[mover] |= 0x2000; break;
			case 23: if (height(board[origTo]) != oldHeight + 1) win = false; break;
			case 27:
			case 28: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= idx; break;
			case 36: {
				int other = pieces[mover][idx ^ 1];
				if (other != -1 && height(board[other]) == newHeight && (newHeight == 1 || numPlayers == 3) 
						&& SantoriniConstants.isAdjacent[newCell][other]) {
					win = true;
					positionAnnotation = "Eros victory";
				}
				break;
			}
			case 42: {
				// Only the cell directly beyond the landing cell, in the move direction, is
				// affected. -1 means the move ran off the board.
				int deathZone = SantoriniConstants.nextCellInDirection[direction][newCell];
				if (deathZone == -1) break;
				int dzValue = board[deathZone];
				int victim = owner(dzValue);
				if (victim > 0 && victim != mover && !protectedCell(owner, deathZone)) {
					vacate(deathZone);
					int vidx = pieceIdx(dzValue);
					pieces[victim][vidx] = -1;
					if (powers[victim] == SantoriniPowers.HYDRA) playerStateFlags[victim] |= 1 << vidx;
				}
			} break;
			case 47: {
				int fromContents = board[from];
				int fromFlags = flags(fromContents);
				// Marks the vacated cell with the mover's id, but only when neither low flag bit
				// (mask 3) is already set.
				if ((fromFlags & 3) == 0)
					board[from] = value(fromFlags | mover, 0, 0, height(fromContents));
				break;
			}
			case 113: playerStateFlags[mover] |= 1 << idx; break;
			case 114: {
				playerStateFlags[mover] ^= 1; 
				int other = pieces[mover][idx ^ 1];
				if (other >= 0) last = other; 
				break;
			}
			case 131: if (win && (playerStateFlags[mover] & 0x1f) == 1) win = false; break;
			}
		}
		// A win can still be blocked by board constraints. If any worker is out of position or
		// Adonis failed, the mover loses instead of winning.
		if (win && winningByMovingAllowed(owner, newCell, flags)) {
			if (workerOutOfPosition == 0 && !failedAdonis(mover)) {
				winner = owner;
				if (positionAnnotation == null) positionAnnotation = "Standard win";
			}
			else {
				lose(mover);
				playerStateFlags[mover] &= ~0x200000;
				positionAnnotation = "Constraint failure";
			}
		}
	}

	/**
	 * A false result means the move-up victory is blocked by an opposing power's condition, such
	 * as an adjacent Erinyes worker, a perimeter rule, Hera, or a Dionysus extra turn.
	 */
	private boolean winningByMovingAllowed(int owner, int newCell, int flags) {
		if ((playerStateFlags[owner] & 0x400000) != 0) {
			for (int p = 1; p <= numPlayers; p++) {
				if (p != owner && powers[p] == SantoriniPowers.ERINYES) {
					// Player p's tracked worker index is stored in the low 5 bits of its flags.
					int man = pieces[p][playerStateFlags[p] & 0x1f];
					if (man != -1 && SantoriniConstants.isAdjacent[newCell][man]) return false;					
				}
			}
		}
		return !((playerStateFlags[owner] & 0x800) != 0 && !nextToPower(owner, newCell, SantoriniPowers.OLDHERA)) 
				&& !((playerStateFlags[owner] & 0x400) != 0 && SantoriniConstants.isPerimeter[newCell]) 
				&& !((playerStateFlags[owner] & 0x1000000) != 0 && !SantoriniConstants.isPerimeter[newCell])
				&& !gerasNeedPass(owner)
				&& state != SantoriniState.DIONYSUS_EXTRA_TURN 
				&& !((flags & 0x80) != 0 && (playerStateFlags[0] & 0x400) != 0);
	}

	/**
	 * Assumes exactly two players, because the opponent is found as 3 - player. Packed value v
	 * holds the other player's worker in bits 0-2, the Adonis worker in bits 3-5, and a pending
	 * bit at 0x80. The check fails unless those two workers are adjacent.
	 */
	boolean failedAdonis(int player) {
		if ((playerStateFlags[player] & 0x200000) != 0) {
			int adonis = 3 - player;
			int v = extendedPlayerState[adonis][0];
			if ((playerStateFlags[player] & 0x2000) != 0 || (v & 0x80) == 0) {
				int adonisMan = pieces[adonis][(v >> 3) & 7];
				int otherMan = pieces[player][v & 7];
				if (adonisMan != -1 && otherMan != -1 && SantoriniConstants.isAdjacent[otherMan][adonisMan]) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	public void vacate(int cell) {
		int fValue = board[cell];
		int oldHeight = height(fValue);		
		// Clears the piece and the same 0x4d0 worker flags that occupy carries, but keeps the
		// height.
		board[cell] = value(flags(fValue) & ~0x4d0, 0, 0, oldHeight);
	}

	private void buildUpdateState(int worker, int cell, SantoriniState nextState) {
		if (worker != -1) {
			if (powers[mover] == SantoriniPowers.ACHILLES) playerStateFlags[mover] |= 0x2000;
			last = worker;
		}
		state = nextState;
		switch($SWITCH_TABLE$game$Santorini$state$SantoriniState()[state.ordinal()]) {
		case 11:
			switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
			case 107: case 108: case 125: playerStateFlags[mover] &= ~0x1f; playerStateFlags[mover] |= cell; break;
			// count ^ (count-1) flipped into the field makes the 5-bit counter count-1. For
			// example, 4 becomes 3. The worker switches when the count is 4.
			case 109: int count = playerStateFlags[mover] & 0x1f; if (count == 4) last = otherWorker(mover, last); playerStateFlags[mover] ^= count ^ (count-1); break;
			case 110: int count3 = playerStateFlags[mover] & 0x1f; if (count3 == 3) last = otherWorker(mover, last); playerStateFlags[mover] ^= count3 ^ (count3-1); break;
			case 113: playerStateFlags[mover] |= (1 << pieceIdx(board[worker])) | 0x10; break;
			case 114: last = otherWorker(mover, last); playerStateFlags[mover] ^= 1; if (last == -1) state = SantoriniState.END_OF_TURN; break;
			case 133: playerStateFlags[mover] |= 1; break;
			}
			break;
		case 15:
			if (powers[mover] == SantoriniPowers.SIREN) {
				extendedPlayerState[mover] = new int[numPlayers];
			}
			break;
		}
		switch($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[mover].ordinal()]) {
		case 11: last = pieces[mover][1]; break;
		case 69: 
			if (state == SantoriniState.MNEMOSYNE_BUILD_TOKEN) {
				int[] data = extendedPlayerState[mover];
				extendedPlayerState[mover] = new int[] {data[0], data[1], data[2], cell};
			}
			break;
		case 111: int coins = playerStateFlags[mover] & 0x1f; playerStateFlags[mover] ^= coins ^ (coins-1); break;
		case 130: if (nextState == SantoriniState.MOVE_BUILDER) last = otherWorker(mover, last); playerStateFlags[mover] |= 1; break;
		}		
	}

	/**
	 * Needs at least 5 complete towers and global flag 0x40. The first Chronus holder found wins
	 * unless Geras requires a pass.
	 */
	boolean chronusVictory() {
		if (completeTowerCount >= 5 && (playerStateFlags[0] & 0x40) != 0) {
			for (int p = 1; p <= numPlayers; p++) {
				if (powers[p] == SantoriniPowers.CHRONUS) { 
					if (gerasNeedPass(p)) return false;
					winner = p;
					state = SantoriniState.END_OF_TURN;
					positionAnnotation = "Chronus victory";
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gaea keeps the player whose turn was suspended. Restoring it clears that stored value so it
	 * is used only once.
	 */
	void gaeaUpdateState() {
		if ((powers[mover] == SantoriniPowers.GAEA || powers[mover] == SantoriniPowers.GAEA_REPLACE) && extendedPlayerState[mover] != null) {
			int nextMover = extendedPlayerState[mover][0];
			extendedPlayerState[mover] = null;
			mover = nextMover;
		}
	}

	String generatePrompt(boolean ignorePass) {
		generateActions();
		TreeSet<String> possible = new TreeSet<String>();
		boolean canPass = false;
		for (ActionInstance ai :actions) {
			// Any action kind not listed here makes the prompt null, so new action ids must be
			// added here.
			switch(ai.idx()) {
			case 1000: case 1009: case 1024: 
				if (ai.notation(this).contains("->")) possible.add("move a worker");
				else if (ai.notation(this).contains("=>")) possible.add("force a worker");
				break;
			case 1001: case 1002: case 1015: possible.add("build"); break;
			case 1003: possible.add("place a worker"); break;
			case 1005: canPass = true; break;
			case 1008: possible.add("choose a worker"); break;
			case 1016: possible.add("remove a block"); break;
			case 1017: possible.add("remove a worker"); break;
			case 1025: possible.add("resign"); break;
			default: return null;
			}
		}
		List<String> thingsToDo = new ArrayList<String>(possible);
		if (!ignorePass && canPass) thingsToDo.add("pass");
		if (thingsToDo.size() == 0) return null;
		StringBuilder sb = new StringBuilder();
		sb.append(this.getOwnerName()).append(" to ");		
		if (thingsToDo.size() > 1) {
			// Joins the items as "a, b or c". The TreeSet gives alphabetical order, and "pass"
			// always comes last.
			for (int i = 0; i < thingsToDo.size()-2; i++) sb.append(thingsToDo.get(i)).append(", ");					
			sb.append(thingsToDo.get(thingsToDo.size()-2)).append(" or ");
		}
		sb.append(thingsToDo.get(thingsToDo.size()-1));
		return sb.toString();
	}
}
