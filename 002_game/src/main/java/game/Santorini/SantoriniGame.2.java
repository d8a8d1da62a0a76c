package game.Santorini;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;

import game.Santorini.actions.Build;
import game.Santorini.actions.BuildDome;
import game.Santorini.actions.DoubleBuild;
import game.Santorini.actions.MnemosyneOptions;
import game.Santorini.actions.MnemosyneToken;
import game.Santorini.actions.Pass;
import game.Santorini.actions.PhilotesOptions;
import game.Santorini.actions.PlaceBuilder;
import game.Santorini.actions.PlaceToken;
import game.Santorini.actions.RemoveTile;
import game.Santorini.actions.RemoveWorker;
import game.Santorini.actions.SelectWorker;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.List;

public final class SantoriniGame extends SantoriniBaseGame {

	protected int board[];
	// indexed by player and worker index; holds the worker's cell or -1
	int pieces[][];
	int last;
	int[] playerStateFlags;
	int[][] extendedPlayerState;
	SantoriniPowers[] powers;
	private static final boolean[] booleanValues;
	long[][] mhashes;
	long[][] shashes;
	long[][] thashes;
	long[][] fhashes;
	long[] lhashes;

	boolean odysseusBanishWorker(int player, boolean checkOnly) {
		int corners[] = new int[4];
		int i = 0, nc = 0;
		for (int c: SantoriniConstants.boardCorners) {
			int contents = board[c];
			if (owner(contents)==0 && height(contents)<4 && !protectedCell(player, c)) corners[nc++] = c;
		}
		// With no free corner (unoccupied, below height 4, not protected) there is nowhere to send
		// a worker.
		if (nc < 1) return false;
		final int mask = extendedPlayerState[player][0];
		int j = 0;
		// Room for up to five workers per opponent.
		int[] possible = new int[(numPlayers-1)*5];
		for (int m: pieces[player]) {
			if (m==-1) continue;
			for (int c: SantoriniConstants.onboardNeighbours[m]) {
				// j records cells already seen, so a cell next to both own workers yields one
				// option, not two.
				int b = 1<<c;
				if ((j & b)!=0) continue;
				j |= b;
				int v = board[c];
				int cowner = owner(v);
				if (cowner==0 || cowner==player) continue;
				if (protectedCell(player, c)) continue;
				// Bit (owner-1)*5+pieceIdx in the saved mask marks an opponent worker that is
				// skipped; five bits per opposing player.
				if ((mask & (1<<((cowner-1)*5+pieceIdx(v))))!=0) continue;
				if (checkOnly) return true;
				possible[i++] = c;
			}
		}
		// Every candidate worker is paired with every free corner.
		if (!checkOnly) while (i-- > 0) {
			int from = possible[i];
			for (int ci = 0; ci < nc; ci++) {
				addMoveAction(from, corners[ci], false, true, SantoriniState.MOVE_ODYSSEUS);
			}
		}
		// With checkOnly, false means nothing was found; otherwise actions were added and the
		// result is unused.
		return false;
	}

	boolean theseusRemoveWorker(int player, boolean checkOnly) {
		for (int man: pieces[player]) {
			if (man < 0) continue;
			// Only opponent workers standing exactly two levels above this worker count; a worker
			// at height 2 or more has none.
			int th = height(board[man]) + 2;
			if (th<4) for (int c: SantoriniConstants.onboardNeighbours[man]) {
				int contents = board[c];
				if (height(contents) != th) continue;
				int owner = owner(contents);
				if (owner==0 || owner==player) continue;
				if (!protectedCell(player, c)) {
					if (checkOnly) return true;
					long h = mhashes[owner][c] ^ playerChangeHash();
					actions.add(new RemoveWorker(h, c, SantoriniState.END_OF_TURN));
				}
			}
		}
		return false;
	}

	long playerChangeHash() {
		// XOR of both players' hashes plus lhashes[last+1] and lhashes[0] swaps mover and resets
		// the last-moved slot; applying it twice cancels.
		return phashes[mover] ^ phashes[peekNextPlayer()] ^ lhashes[last+1] ^ lhashes[0];
	}

	void addSelectWorker(int player, int man, boolean isPlayerChange, SantoriniState next) {
		int contents = board[man];
		long h = shashes[owner(contents)][pieceIdx(contents)];
		if (isPlayerChange) {
			h ^= playerChangeHash();
		}
		actions.add(new SelectWorker(h, man, next));
	}

	void maniaeSelectWorker(int player) {
		// In a three-player game a player may also craze their own workers; certain powers
		// anywhere in play enable that too.
		boolean selfCraze = (numPlayers == 3);
		for (int p = 1; p <= numPlayers; p++) {
			switch (powers[p]) {
			case DYNE: case POLYPHEMUS: case ATALANTA: selfCraze = true; break;
			default:
			}
		}

		if (powers[player] == SantoriniPowers.ADONIS) {
			// Adonis with no saved state picks one of its own workers and stays in CRAZE_WORKER
			// without a player change; once state exists, only opponents are offered.
			if (extendedPlayerState[player] == null) {
				addPassAction(player);
				for (int man: pieces[player]) {
					if (man == -1) continue;
					if (protectedCell(player, man)) continue;
					addSelectWorker(player, man, false, SantoriniState.CRAZE_WORKER);
				}
				return;
			} else {
				selfCraze = false;
			}
		} else addPassAction(player);

		for (int p = 1; p <= numPlayers; p++) {
			if (p == player) {
				if (!selfCraze) continue;
			}
			for (int man: pieces[p]) {
				if (man == -1) continue;
				if (protectedCell(player, man)) continue;
				addSelectWorker(player, man, true, SantoriniState.END_OF_TURN);
			}
		}
	}

	boolean phobosScareWorker(int player, boolean checkOnly) {
		// Only the worker that did not move last can scare.
		int other = otherWorker(player, last);
		if (other==-1) return false;
		for (int c: SantoriniConstants.onboardNeighbours[other]) {
			int dest = SantoriniConstants.nextCell[other][c];
			// -1 means pushing the neighbour straight away would leave the board.
			if (dest==-1) continue;
			int owner = owner(board[c]);
			if (owner == 0 || owner==player) continue;
			if (protectedCell(player, c)) continue;
			if (obstructedCell(player, dest)) continue;
			if (checkOnly) return true;
			addMoveAction(c, dest, true, true, SantoriniState.END_OF_TURN);
		}
		return false;
	}

	boolean medeaRemoveBlocks(int player, boolean checkOnly) {
		for (int m: pieces[player]) {
			if (m==-1) continue;
			for (int c: SantoriniConstants.onboardNeighbours[m]) {
				int contents = board[c];
				int owner = owner(contents);
				if (owner == 0) continue;
				int height = height(contents);
				// Only levels 1 to 3 can be removed, and not a cell whose token bits (flags&3)
				// belong to this player.
				if (height==0 || height >= 4 || (flags(contents)&3)==(player)) continue;
				if (protectedCell(player, c)) continue;
				if (checkOnly) return true;
				// Swaps the height hash back to level 0 for that cell.
				long h = hashes[height][c] ^ hashes[0][c] ^ playerChangeHash();
				actions.add(new RemoveTile(h, c, SantoriniState.END_OF_TURN));
			}
		}
		return false;
	}
	
	/**
	 * True when the two cells' flags differ in any bit of 0x4d0.
	 */
	private boolean differentWorkerFlags(int i, int j) {
		if (((flags(board[i]) ^ flags(board[j])) & 0x4d0)!=0) return true;
		return false;
	}

	boolean nemesisSwap(int player, boolean checkOnly) {
		// Needs both own workers on the board; -1 marks a worker that is off it.
		if (pieces[player][0] < 0 || pieces[player][1] < 0) return false;
		// Check if cannot swap
		int neighbours = 0;
		for (int m: pieces[player]) {
			for (int c: SantoriniConstants.onboardNeighbours[m]) {
				if (protectedCell(player, c)) continue;
				neighbours |= 1<<owner(board[c]);
			}
		}
		// When the two own workers differ in the 0x4d0 flag bits, or player flag bit 20 is set,
		// swapping A for B is not the same as B for A, so both orders are offered.
		boolean differentFlags = differentWorkerFlags(pieces[player][0], pieces[player][1]) || (playerStateFlags[player]&(1<<20))!=0;
		int choice = 0;
		for (int p = 1; p <= numPlayers; p++) {
			// Skips any player with a worker next to either of this player's workers; bit
			// owner(...) of neighbours is set per adjacent cell, so bit 0 marks empty cells.
			if (player==p || (neighbours & (1<<p))!=0) continue;
			int cout = 0;
			int cops[] = new int[pieces[p].length];
			for (int man: pieces[p]) {
				if (man<0) continue;
				if (protectedCell(player, man)) continue;
				cops[cout++] = man;
			}
			if (cout < 2) continue;
			if (checkOnly) return true;
			for (int oi = 0; oi < cout-1; oi++) {
				for (int oj = oi+1; oj < cout; oj++) {
					addNemesisSwap(player, p, choice++, cops[oi], cops[oj]);
					if (differentFlags || differentWorkerFlags(cops[oi], cops[oj])) {
						addNemesisSwap(player, p, choice++, cops[oj], cops[oi]);
					}
				}
			}
		}
		return false;
	}
	
	void oureaActionFilter(int player) {
		int oureaNeighbours = 0;
		for (int p = 1; p <= numPlayers; p++) {
			if (p == player) continue;
			if (powers[p]==SantoriniPowers.OUREA) {
				for (int m: pieces[p]) {
					if (m==-1) continue;
					oureaNeighbours |= SantoriniConstants.onboardNeighbourBits[m];
				}
			}
		}
		List<ActionInstance> keep = new ArrayList<ActionInstance>();
		boolean anyAdj = false;
		boolean allAdj = true;
		for (ActionInstance action: actions) {
			// Non-build actions are always kept.
			if ((action instanceof Build) || (action instanceof BuildDome) || (action instanceof DoubleBuild)) {
				boolean adj = (oureaNeighbours & (1<<((Add)action).cell())) != 0;
				anyAdj |= adj;
				allAdj &= adj;
				if (adj) keep.add(action);				
			} else {
				keep.add(action);
			}
		}
		// The filter applies only when some but not all builds touch an Ourea worker; if none or
		// all do, every build stays.
		if (anyAdj && !allAdj) {
			// Drop builds that are not next to an Ourea worker
			actions.clear();
			actions.addAll(keep);
		}
	}

	void gaeaAddWorker(int player) {
		int ot = extendedPlayerState[player][0];
		SantoriniState onext = SantoriniState.values()[extendedPlayerState[player][1]];
		int oc = extendedPlayerState[player][2];

		// No player-change hash when the stored next player is this player.
		long h = player==ot ? 0 : phashes[player] ^ phashes[ot] ^ lhashes[0] ^ lhashes[last+1];
		actions.add(new Pass(h, onext));
		if (powers[player]==SantoriniPowers.GAEA) {
			for (int c: SantoriniConstants.onboardNeighbours[oc]) {
				int contents = board[c];
				if (owner(contents)==0 && height(contents)==0 && !protectedCell(player, c, true, false)) {
					long hh = h ^ hashForPlaceBuilder(c, false);
					actions.add(new PlaceBuilder(hh, c, onext));
				}
			}
		} else {
			// hashes[7] marks the fixed cell used by a power other than Gaea.
			long hh = h ^ hashForPlaceBuilder(oc, false) ^ hashes[7][oc];
			actions.add(new PlaceBuilder(hh, oc, onext));
		}
	}

	void mnemosyneUndo(int player) {
		int[] saved = extendedPlayerState[player];
		int build = saved[2];
		int h = 0;
		boolean buildToken = build != -1;
		if (buildToken) {
			int contents = board[build];
			h = height(contents);
			// The build token counts only if the cell was raised and its flags still carry this
			// player with bit 8 set.
			buildToken = h>0 && (player | 8)==(flags(contents)&15);
		}
		// Undoing the build lowers the cell by one and clears its token.
		long hHash = buildToken ? hashes[h][build] ^ hashes[h-1][build] ^ thashes[player | 8][build] : 0;
		long mHash[] = new long[2];
		for (int i = 0; i < 2; i++) {
			int worker = saved[i];
			boolean moveToken = worker != -1 && pieces[player][i] != -1;
			if (moveToken) {
				int contents = board[worker];
				// A move token is undoable only if the saved cell is empty and still tagged with
				// this player and worker index (idx<<2).
				moveToken = owner(contents)==0 && (player | (i<<2))==(flags(contents)&15);
			}
			if (moveToken) {
				mHash[i] = mhashes[player][worker] ^ mhashes[player][pieces[player][i]] ^ thashes[player | (i<<2)][worker];
			}
		}
		// One option per combination of undoing each worker move and the build
		for (boolean i: booleanValues) {
			// Options whose part has no undo are skipped, so the all-false option is always
			// present.
			if (i && mHash[0]==0) continue;
			for (boolean j: booleanValues) {
				if (j && mHash[1]==0) continue;
				for (boolean b: booleanValues) {
					if (b && !buildToken) continue;
					long h1 = i ? mHash[0] : 0;
					long h2 = j ? mHash[1] : 0;
					long h3 = b ? hHash : 0;
					long hrel = h1 ^ h2 ^ h3;
					ActionInstance action = new MnemosyneOptions(hrel, new boolean[]{i, j}, b);
					actions.add(action);
				}
			}
		}
	}

	void mnemosyneWorkerToken(int player) {
		addPassAction(player, false, 0, SantoriniState.BUILD);
		int saved[] = extendedPlayerState[player];
		int idx = saved[3];
		int worker = saved[4];
		if ((flags(board[worker]) & 3)==0) {
			int oldWorker = saved[idx];
			// The old token is ignored if its cell no longer carries this player's matching tag.
			if (oldWorker != -1 && (player | (idx<<2))!=(flags(board[oldWorker])&15)) oldWorker=-1;
			long h = thashes[player | (idx<<2)][worker];
			actions.add(new MnemosyneToken(h, oldWorker, worker, idx, new int[]{idx==0 ? worker : saved[0], idx==1 ? worker : saved[1], saved[2]}, SantoriniState.BUILD));
		}
	}

	void mnemosyneBuildToken(int player) {
		addPassAction(player);
		int saved[] = extendedPlayerState[player];
		int build = saved[3];
		if ((flags(board[build]) & 3)==0) {
			int oldBuild = saved[2];
			if (oldBuild != -1 && (flags(board[oldBuild]) & 3)!=player) oldBuild=-1;
			long h = thashes[player | 8][build] ^ playerChangeHash();
			actions.add(new MnemosyneToken(h, oldBuild, build, 2, new int[]{saved[0], saved[1], build}, SantoriniState.END_OF_TURN));
		}
	}

	void philotesCards(int player) {
		int[] eps = extendedPlayerState[player];
		int cardMask = eps[0];
		long baseHash = fhashes[player][cardMask];
		// With no cards chosen, "Draw All" also flips the player's thashes[player][0] entry.
		long h = baseHash ^ (cardMask==0 ? thashes[player][0] : 0) ^ fhashes[player][0];
		actions.add(new PhilotesOptions(h, 0, "Draw All", SantoriniState.MOVE_BUILDER));
		for (int i = 1; i < eps.length; i++) {
			// Bit i of cardMask marks card i as taken; index 0 is reserved for "Draw All".
			if (((1<<i) & cardMask)==0) {
				SantoriniPowers p = SantoriniPowers.VALUES[eps[i]];
				long h2 = baseHash ^ fhashes[player][cardMask | (1<<i)];
				actions.add(new PhilotesOptions(h2, i, p.getDisplayName(), p.startState(this, player)));
			}
		}
	}

	/**
	 * Free Token positions: -1 if there are no positions, 0 for first, 1 for second
	 */
	int charybdisFreeToken(int player) {
		int[] saved = extendedPlayerState[player];
		// Equal saved cells mean the first slot is treated as used and the second is free.
		if (saved[0] == saved[1]) return 1;
		if ((flags(board[saved[0]]) & 3) != player) return 0;
		if ((flags(board[saved[1]]) & 3) != player) return 1;
		return -1;
	}

	void charybdisPlaceToken(int player) {
		addPassAction(player);
		if (charybdisFreeToken(player) == -1) return;
		long phc = playerChangeHash();
		for (int c: SantoriniConstants.allCells) {
			// Tokens go only on cells without a token that are not obstructed for this player.
			if ((flags(board[c]) & 3) == 0 && !isObstructed(player, c)) {
				long h = phc ^ thashes[mover][c];
				actions.add(new PlaceToken(h, c, SantoriniState.END_OF_TURN));
			}
		}
	}

}
