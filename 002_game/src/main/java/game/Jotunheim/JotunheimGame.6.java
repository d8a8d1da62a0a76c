package game.Jotunheim;

import aiai.core.action.ActionInstance;

import game.Jotunheim.actions.CustomStep;
import game.Jotunheim.actions.JotunheimCompositeAction;
import game.Jotunheim.actions.RemoveWorker;
import game.Jotunheim.actions.Step;
import game.Jotunheim.actions.TunnelStep;
import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class JotunheimGame extends JotunheimBaseGame {
	
	// Helper objects:
	protected int board[]; // cell contents
	int pieces[][]; // locations of all pieces
	int last; // last piece used this turn
	int playerStateFlags[]; // player state flags
	JotunheimPowers powers[]; // player powers
	JotunheimState state;
	boolean onlyUp;
	boolean onlyUpHeroic;
	
	boolean stepAffectedByHypnus; // whether sleeping workers must be checked when stepping
	private static final int topologies[][][];
	private static final int M_WORKER_BITS;
	long mhashes[][];
	long fhashes[][];
	
	void stepMoves(int player, JotunheimState next) {
		switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[player].ordinal()]) {
		// For this power the prize-less step phase is skipped once a worker has already moved this
		// turn.
		case 85: if (last >= 0) return; break;
		default: break;
		}
		prepareForStep(player, false);
		if (last < 0) {
			/* Every placed worker except the prize can move. */
			for (int man : pieces[player]) if (man != pieces[player][0] && man != -1) stepWorker(player, man, false, next);
		} else switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[player].ordinal()]) {
		case 62:
			stepWorker(player, last, false, JotunheimState.END_OF_TURN);
			break;
		case 88:
			if (state == JotunheimState.MOVE_BUILDER) addPassAction(player, false, 0L, JotunheimState.BUILD_OR_REMOVE);
			stepWorker(player, last, false, next);
			break;
		case 93: /* Any worker whose flag bit is clear can move. */
			for (int i = 1; i < JotunheimPowers.NORNS.count; i++) if ((playerStateFlags[player]&(1<<i)) == 0) {
				int man = pieces[player][i];
				if (man != pieces[player][0] && man != -1) stepWorker(player, man, false, next);
			}
			break;
		case 111:
			// When none of the low five flag bits is set, the worker that moved last steps again
			// and must go up.
			if ((playerStateFlags[player]&0x1f) == 0) {
				stepWorker(player, last, false, JotunheimState.MOVE_BUILDER_UP);
			} else {
				List<Integer> men = new ArrayList<>();
				for (int i = 1; i < pieces[player].length; i++) if ((playerStateFlags[player]&(1<<i)) == 0) {
					int man = pieces[player][i];
					if (man > -1) men.add(man);
				}
				// With one eligible worker left the turn ends after its step; otherwise another
				// move follows.
				for (int man : men) stepWorker(player, man, false, men.size() == 1 ? JotunheimState.END_OF_TURN : JotunheimState.MOVE_BUILDER);
			}
			break;
		case 119:
		case 122:
		case 130: {
			// The other rescuer moves
			int man = otherRescuer(player, last);
			if (man != -1) stepWorker(player, man, false, next);
			break;
		}
		default:
			// Only the worker who moved last can move
			stepWorker(player, last, false, next);
			break;
		}
	}
	
	void stepPrize(int player, JotunheimState next) {
		prepareForStep(player, true);
		int prize = pieces[player][0];
		if (prize == -1) return;
		switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[player].ordinal()]) {
		case 72: {
			// Opposing workers next to both rescuers are removed
			if (pieces[player][1] == -1 || pieces[player][2] == -1) break;
			int killZone = JotunheimConstants.onboardNeighbourBits[pieces[player][1]]&JotunheimConstants.onboardNeighbourBits[pieces[player][2]];
			if (killZone == 0) break;
			// With two players, 3 - player gives the opponent.
			int other = 3 - player; long h = 0;
			ActionInstance ai = null;
			for (int i = 1; i < powers[other].count; i++) {
				int man = pieces[other][i];
				if (man != -1 && ((killZone&(1<<man)) != 0)) {
					// The hash is accumulated so each composite's key covers all removals made so
					// far.
					h ^= mhashes[other][man];
					ActionInstance kill = new RemoveWorker(h, man, JotunheimState.MOVE_PRIZE);
					if (ai != null) {
						JotunheimCompositeAction.Builder b = new JotunheimCompositeAction.Builder();
						b.addAction(ai);
						b.addAction(kill);
						// Each removal wraps the previous action, so all adjacent opposing workers
						// are removed in one action.
						ai = b.Build(h, man, -1, JotunheimState.MOVE_PRIZE);
					} else ai = kill;
				}
			}
			if (ai != null) {
				actions.add(ai);
				// When removals are possible they replace the prize's normal step.
				return;
			}
			break;
		}
		case 106:
			stepWorker(player, prize, false, JotunheimState.BUILD);
			return;
		default:
			break;
		}
		stepWorker(player, prize, true, next);
	}
	
	public final int[][] moveTopologyType(int player, int man, boolean knownToBeMad, int playerFlags) {
		// When flag 0x400 of the shared flags is set, every worker moves to any on-board neighbour
		// and all other limits are skipped.
		if ((playerStateFlags[0]&0x400) != 0) return JotunheimConstants.onboardNeighbours;
		int wrapOK = 0;
		int orthoOK = 2;
		int diagOK = 1;
		int boardFlags = flags(board[man])|(knownToBeMad ? 64 : 0);
		if ((boardFlags&0x740) != 0) {
			if ((boardFlags&0x400) != 0) {
				diagOK = orthoOK = 0;
			} else {
				if ((boardFlags&0x40) != 0) orthoOK = 0;
				if ((playerFlags&0x40000) != 0) {
					if ((boardFlags&0x100) != 0) diagOK = 0;
					else orthoOK = 0;
				}
			}
		}
		int tokenOwner = boardFlags&3;
		// Token owners are 1 or 2 in the low two bits, and only tokens of the other player
		// restrict movement.
		if (tokenOwner != 0 && tokenOwner != player) switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[tokenOwner].ordinal()]) { // some opposing tokens limit movement
		case 9: if ((boardFlags&0xc) == 0) orthoOK = 0; else diagOK = 0; break;
		case 15: case 16: case 43: diagOK = orthoOK = 0; break;
		default: break;
		}
		if ((playerStateFlags[0]&0x1000000) != 0) for (int player2 = 1; player2 <= numPlayers; player2++) if (powers[player2] == JotunheimPowers.VOLUR) {
			int f = playerStateFlags[player2]&0x1f;
			// The low five bits hold a player number in bits 3-4 and a piece index in bits 0-2;
			// e.g. 0x0a is player 1, piece 2.
			if (man == pieces[f>>3][f&7]) diagOK = orthoOK = 0;
		}
		if (powers[player] == JotunheimPowers.JORMUNGAND && pieceIdx(board[man]) == 0) wrapOK = 4;
		// The index is a bit set: 1 allows diagonal, 2 orthogonal and 4 wrapping, so 0 means the
		// worker cannot move.
		return topologies[wrapOK|orthoOK|diagOK];
	}
	
	public final int[] moveTopology(int player, int man) {
		return moveTopologyType(player, man, false, playerStateFlags[player])[man];
	}
	
	private ActionInstance BuildMove(int man, boolean isPrize, int start, int dest, int charybdisDest, int harpiesDest, int tunnelBits, ActionInstance prev, long hashMod, JotunheimState next) {
		// Only the first step of the prize's move is marked as such; chained steps pass prev and
		// are not.
		boolean isPrizeFirstMove = isPrize && prev == null;
		long hv = hashForStep(man, harpiesDest, isPrizeFirstMove, false, next == JotunheimState.END_OF_TURN)^hashMod;
		ActionInstance ai;
		// When the landing cell differs from the entered cell a custom step records both and the
		// direction taken.
		if (charybdisDest == dest) ai = tunnelBits == 0 ? new Step(hv, start, charybdisDest, isPrizeFirstMove, false, next) : new TunnelStep(hv, start, charybdisDest, isPrizeFirstMove, false, tunnelBits, next);
		else ai = new CustomStep(hv, start, charybdisDest, isPrizeFirstMove, false, dest, JotunheimConstants.moveDirection[start][dest], next);
		// A plain step stays a single action; a chained path or a slide past the landed cell is
		// wrapped in a composite with joined notation.
		if (prev != null || harpiesDest != charybdisDest) {
			StringBuilder notation = new StringBuilder();
			JotunheimCompositeAction.Builder b = new JotunheimCompositeAction.Builder();
			if (prev != null) {
				b.addAction(prev);
				notation.append(prev.notation(this));
				notation.append(tunnelBits == 0 ? "->" : "->>");
				notation.append(topology().cellToDescription(charybdisDest));
			} else notation.append(ai.notation(this));
			b.addAction(ai);
			if (harpiesDest != charybdisDest) {
				if (tunnelBits == 0) {
					b.addAction(new Step(-1, charybdisDest, harpiesDest, false, true, next));
					notation.append("=>");
				} else {
					b.addAction(new TunnelStep(-1, charybdisDest, harpiesDest, isPrizeFirstMove, true, tunnelBits, next));
					notation.append("=>>");
				}
				notation.append(topology().cellToDescription(harpiesDest));
			}
			b.setNotation(notation.toString());
			ai = b.Build(hv, man, harpiesDest, next);
		}
		return ai;
	}
	
	/*
	 * Adds the step actions available to the given worker.
	 */
	void stepWorker(int player, int man, boolean isPrize, JotunheimState next) {
		// One step uses the direct neighbour loop; more steps need the breadth-first search.
		int maxSteps = isPrize ? powers[player].numPrizeMoves(this, player) : powers[player].numRescuerMoves(this, player);
		if (maxSteps <= 1) {
			for (int cell : moveTopology(player, man)) {
				if (canStep(player, man, cell, true, false)) {
					addMoveAction(man, cell, isPrize, false, false, powers[player].stepNextState(this, player, man, cell, next));
				}
			}
		} else {
			multiStepWorker(player, man, isPrize, maxSteps, false, next);
		}
	}
	
	/*
	 * Breadth-first search over up to maxDepth steps. Returns the bitset of destinations,
	 * or with justCheckUp the depth of the first upward path (0 if none).
	 */
	int multiStepWorker(int player, int man, boolean isPrize, int maxDepth, boolean justCheckUp, JotunheimState next) {
		int manContents = board[man];
		int idx = pieceIdx(manContents);
		// A sleeping worker has no steps, so the empty bitset (and 0 for justCheckUp) is returned.
		if (stepAffectedByHypnus && workerSleepingDueToHypnus(player, idx)) return 0;
		int
			visited = 0,
			exited = 0,
			destinations = 0,
			winners = 0,
			wentUp = 0,
			wentUpNext = 0;
		boolean needUp = onlyUp || justCheckUp;
		int
			forceEnterable = JotunheimConstants.BITS_ALL_SPACES,
			moveExitable = JotunheimConstants.BITS_ALL_SPACES,
			finalExitable = JotunheimConstants.BITS_ALL_SPACES;
		JotunheimPowers power = powers[player];
		int playerFlags = playerStateFlags[player];
		// The 0x20 flag bit is ignored where the power's tricky mask covers it, and HERMES never
		// checks it.
		boolean checkFreya = (playerFlags&~power.tricky&0x20) != 0 && power != JotunheimPowers.HERMES;
		boolean harpies = (playerFlags&0x10000) != 0;
		int
			manFlags = flags(manContents),
			workerBits = manContents&M_WORKER_BITS;
		boolean isMad = (manFlags&0x40) != 0;
		// Blocked cells are computed once, before the search; the moving worker's own cell never
		// counts as blocked.
		for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (c != man && isObstructedForMovement(player, c)) forceEnterable &= ~(1<<c);
		int charybdisOccupied = ~forceEnterable;
		int moveEnterable = forceEnterable;
		switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[power.ordinal()]) {
		case 11:
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if ((flags(board[c])&0x300) == 0) finalExitable &= ~(1<<c);
			else moveEnterable |= 1<<c;
			break;
		case 36: {
			// Only neighbours, plus jumps over a neighbour when an opposing worker lies beyond the landing cell
			moveEnterable &= JotunheimConstants.onboardNeighbourBits[man];
			for (int once : JotunheimConstants.onboardNeighbours[man]) if ((moveEnterable&(1<<once)) != 0) {
				int twice = JotunheimConstants.nextCell[man][once];
				if (twice != -1 && owner(board[twice]) != player && !isDomed(player, twice)) {
					int killZone = JotunheimConstants.nextCell[once][twice];
					// A jump lands two cells away only when the cell beyond the landing holds an
					// opponent's worker that is not protected and the jumped cell is not domed.
					if (killZone != -1 && owner(board[killZone]) == 3 - player && !isDomed(player, once) && !protectedCell(player, killZone)) moveEnterable |= 1<<twice;
				}
			}
			break;
		}
		case 71:
			if (idx != 2) maxDepth = 1;
			break;
		case 119:
		case 122:
			if (last == -1 && next != null) next = JotunheimState.MOVE_BUILDER;
			break;
		case 120:
			if (!JotunheimConstants.isAdjacent[man][pieces[player][0]]) maxDepth = 1;
			break;
		case 125:
		case 126:
			moveExitable &= JotunheimConstants.BITS_PERIMETER;
			break;
		case 128:
			// Unprotected opposing workers can be passed through; own pieces, domed cells and
			// empty cells cannot be moved on from.
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (c != man && owner(board[c]) != 0 && !isDomed(player, c)) {
				if (owner(board[c]) != player) moveEnterable |= 1<<c;
			} else {
				finalExitable &= ~(1<<c);
			}
			break;
		case 131:
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (height(board[c]) > 0) finalExitable &= ~(1<<c);
			break;
		case 133: {
			int other = otherRescuer(player, man);
			moveExitable &= other == -1 ? 0 : JotunheimConstants.onboardNeighbourBits[other];
			break;
		}
		default: break;
		}
		if ((playerFlags&0x80000) != 0) {
			// A trapped mover has no steps; other trapped cells can be entered but not left.
			if (workerTrappedByPaulArachne(player, man)) return 0;
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (c != man && workerTrappedByPaulArachne(player, c)) moveExitable &= ~(1<<c);
		}
		// A second path row is kept only when a cell can be queued again in the same round (an
		// upward path reaching an already exited cell), so builds never overwrite the paths the
		// current depth is still reading.
		int nextPath = next != null && (needUp || moveExitable != JotunheimConstants.BITS_ALL_SPACES && harpies) ? 1 : 0;
		ActionInstance paths[][] = next == null ? null : new ActionInstance[nextPath+1][JotunheimConstants.BOARD_SIZE];
		int actionIndex[] = new int[JotunheimConstants.BOARD_SIZE];
		int toVisit = 1<<man, toVisitNext = 0;
		int depth = 1;
		while (true) {
			switch (depth) {
			case 2:
			// Adjustments in this switch take effect from the second step onward.
			switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[power.ordinal()]) {
			case 11: playerFlags |= 0x40000; break;
			case 122: if (next != null) next = JotunheimState.BUILD_OR_REMOVE; break;
			default: if (onlyUpHeroic) needUp = true; break;
			}
			break;
			default: break;
			}
			for (int s = 0; s < JotunheimConstants.BOARD_SIZE; s++) if ((toVisit&(1<<s)) != 0) {
				int
					s_bit = 1<<s,
					sHeight = height(board[s]),
					d, d2, d2_bit, next_bit;
				boolean upPathIn = (wentUp&s_bit) != 0;
				// The cell being left counts as occupied for stepDest along with the cells blocked
				// at the start.
				int virtuallyOccupied = charybdisOccupied|s_bit;
				for (int e : moveTopologyType(player, s, isMad, playerFlags)[s])
				if ((moveEnterable&(1<<e)) != 0) {
					if ((d = stepDest(player, s, e, false, false, false, true, virtuallyOccupied)) == -1) continue;
					int curHeight = height(board[d]);
					boolean
						upPath = upPathIn|curHeight > sHeight,
						terminal = true,
						tunneling = false,
						winning = false;
					long hashMod = 0;
					switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[power.ordinal()]) {
					case 36:
						if (man != s && JotunheimConstants.nextCell[man][s] != e) continue;
						break;
					case 54: case 71: case 120: case 123: case 128: case 131: // may not pass through the starting cell
						if (e == man || d == man) continue;
						break;
					case 83: // later steps must keep the same direction
						if (man != s && JotunheimConstants.multimoveDirection[man][s] != JotunheimConstants.multimoveDirection[s][e]) continue;
						break;
					case 127:
						if (e == man || d == man) continue;
						if (depth > 1) hashMod ^= fhashes[player][1];
						break;
					case 130: {
						int c = playerFlags&0x1f;
						if (c != 3) hashMod ^= fhashes[player][c]^fhashes[player][c+1];
						break;
					}
					case 132:
						if (e == man || d == man) continue;
						break;
					default:
						break;
					}
					// A step that fails the up requirement or the last-position check can still be
					// passed through; it is just not a final destination.
					if ((needUp && !upPath) || (checkFreya && !legalLastPosition(player, d, idx))) {
						terminal = false;
					}
					/* Harpie traveling. Written like this to speed up the common case. */
					d2 = d;
					if (harpies) {
						int[] nextCells = JotunheimConstants.nextCellInDirection[JotunheimConstants.moveDirection[s][e]];
						int nextCell = nextCells[d2];
						// When the entered cell is not freely enterable, sliding starts from the
						// height of the cell beyond it.
						if ((forceEnterable&(1<<d)) == 0 && nextCell != -1) curHeight = height(board[nextCell]);
						while (nextCell != -1) {
							int nch = height(board[nextCell]);
							// Sliding stops before a higher cell or one blocked for movement, so
							// height never increases along the slide.
							if (nch > curHeight || (forceEnterable&(1<<nextCell)) == 0) break;
							d2 = nextCell;
							curHeight = nch;
							nextCell = nextCells[d2];
						}
					}
					d2_bit = 1<<d2;
					switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[power.ordinal()]) {
					case 11:
					case 128:
						if ((forceEnterable&(1<<s)) == 0 || (forceEnterable&(1<<d)) == 0) tunneling = true;
						if ((forceEnterable&d2_bit) == 0) terminal = false;
						break;
					case 53:
						if (depth != maxDepth && !needUp) terminal = false;
						hashMod = fhashes[player][1]^fhashes[player][playerFlags&0x1f];
						break;
					case 54: hashMod = fhashes[player][2]^fhashes[player][playerFlags&0x1f]; break;
					case 130:
						if (d2 == man) continue;
						break;
					default: break;
					}
					/* Queue d2 for the next round unless already exited from there (an up path may queue it again): */
					next_bit = ((moveExitable&(1<<d)) != 0 ? finalExitable : 0)&d2_bit;
					// A cell already exited from is queued again only when an upward path now
					// reaches it for the first time, so upward-only searches are not cut off by an
					// earlier level path.
					if (next_bit != 0 && (
						(exited&d2_bit) == 0 || (
							needUp && upPath && (wentUpNext&d2_bit) == 0
						)
					)) {
						toVisitNext |= d2_bit;
						exited |= d2_bit;
						if (upPath) wentUpNext |= d2_bit;
						// Once a cell is queued for going on, its earlier destination entry stands
						// and this path adds no second action.
						if ((destinations&d2_bit) != 0) terminal = false; // already reached as a destination
					} else if ((visited&d2_bit) != 0) {
						continue;
					}
					visited |= d2_bit;
					ActionInstance ai = null;
					if (next != null) {
						// At depth 1 there is no prefix; later steps chain onto the path that
						// reached s, so a multi-step move is one composite action.
						ai = BuildMove(man, isPrize, s, e, d, d2, tunneling ? workerBits : 0, depth > 1 ? paths[0][s] : null, hashMod, next);
						paths[nextPath][d2] = ai;
					}
					if (terminal) {
						// With justCheckUp the search stops at the first upward terminal step and
						// reports its depth, so 0 means no upward path exists.
						if (justCheckUp && upPath) return depth;
						if (ai != null) {
							actionIndex[d2] = actions.size();
							actions.add(ai);
						}
						destinations |= d2_bit;
					}
				}
			}
			// The returned bitset holds one bit per board cell; e.g. destinations 1 and 6 give
			// 0x42.
			if (depth == maxDepth || toVisitNext == 0) return justCheckUp ? 0 : destinations;
			depth++;
			toVisit = toVisitNext;
			toVisitNext = 0;
			wentUp = wentUpNext;
			// The previous-depth row becomes the current one and the new row starts as a copy, so
			// cells not reached again this round keep their earlier path as a prefix.
			if (nextPath != 0) {
				paths[0] = paths[1];
				paths[1] = Arrays.copyOf(paths[0], JotunheimConstants.BOARD_SIZE);
			}
		}
	}
	
	boolean nextToPower(int man, int player, JotunheimPowers power) {
		for (int p = 1; p <= numPlayers; p++) if (p != player && powers[p] == power) {
			for (int i : pieces[p]) if (i >= 0 && JotunheimConstants.isAdjacent[man][i]) return true;
		}
		return false;
	}
	
	boolean nextToFreyaPrize(int man, int player) {
		// Assumes two players, so the opponent's prize is in slot 0 of player 3 - player.
		int freyaPrize = pieces[3 - player][0];
		if (freyaPrize != -1 && man != -1 && JotunheimConstants.isAdjacent[freyaPrize][man]) return true;
		return false;
	}
	
	// Clears the lock if it is held by this player.
	void athenaUnlock(int player) {
		// XOR with player clears the low two bits only because the guard has just shown they equal
		// player; with any other holder the flags stay unchanged.
		if ((playerStateFlags[0]&3) == player) playerStateFlags[0] ^= player;
	}
}
