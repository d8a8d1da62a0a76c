package game.Santorini;
import game.Santorini.actions.DoubleBuild;
import game.Santorini.state.SantoriniState;

public final class SantoriniGame extends SantoriniBaseGame
{
	protected int board[];
	
	/// For each player (1-indexed), cell location of each piece (as array, 0-indexed). -1 if piece is off board.
	int[][] pieces;
	
	/// Cell of the most recently moved piece.
	int last;
	
	int completeTowerCount;
	
	int[] playerStateFlags;
	int[][] extendedPlayerState;
	SantoriniPowers[] powers;		///< Power of each player
	
	SantoriniState state;
	boolean stepNotDown, stepNotUp, stepAffectedByAphrodite, onlyUp, onlyUpHeroic, bellerophonStepPossible;
	
	// Used for Deimos and Hypnus
	boolean stepAffectedByHypnus;
	
	long[][] mhashes;
	long[][] fhashes;
	long[] lhashes;
	
	/**
	 * Move generators.
	 */
	
	private void buildMovesInternal(final int player, final int man, final boolean asPlayer, final int allBuildableCells, final SantoriniState defaultNext)
	{
		// All bits set below bit 26 (2^26 - 1), so every cell starts buildable; powers clear bits
		// to forbid cells.
		int buildability = 67108863;
		boolean buildTiles = true, enableLowerDomes = false, enableHigherDomes = true;
		// Tile and dome builds may lead to different next states, so each keeps its own target.
		SantoriniState tileNextState = defaultNext, domeNextState = defaultNext;
		int[] neighbours = SantoriniConstants.onboardNeighbours[man];
		int aresUnmoved = -1;
		boolean toggledHigherLower = false;
		boolean canBuildUnderWorkers = false;
		long hashMod = 0L;

		// Case labels are switch-table indices, not power ordinals; the table maps each power to
		// its label.
		switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[player].ordinal()])
			{
			case 3:
				enableLowerDomes = true;
				break;
			case 7:
				tileNextState = SantoriniState.KHIONE_PLACE;
				break;
			case 10:
				if (phobosScareWorker(player, true))
					{ tileNextState = domeNextState = SantoriniState.SCARE_WORKER; }
				break;
			case 11:
				tileNextState = domeNextState = SantoriniState.MOVE_BUILDER_EOT;
				// The hash carries the builder's cell swapped for the first piece's cell, so
				// positions reached through this state hash apart from a plain build.
				hashMod ^= lhashes[last + 1] ^ lhashes[pieces[player][1] + 1];
				break;
			case 16:
				tileNextState = domeNextState = SantoriniState.CHARYBDIS_PLACE;
				break;
			case 18:
				// The low five bits of the player flags hold a cell index here; the Caryatid move
				// is offered only when that cell holds the player's own worker.
				if (player == owner(board[playerStateFlags[player] & 0x1f]))
					{ tileNextState = domeNextState = SantoriniState.MOVE_CARYATIDS; }
				break;
			case 19:
				if (owner(board[playerStateFlags[player] & 0x1f]) == 0)
					{ tileNextState = domeNextState = SantoriniState.MOVE_CARYATIDS; }
				break;
			case 20:
				tileNextState = domeNextState = SantoriniState.MOVE_CARYATIDS;
				break;
			case 24:
				canBuildUnderWorkers = true;
				break;
			case 25:
				if ((playerStateFlags[player] & 1) != 0)
					{ tileNextState = domeNextState = SantoriniState.BUILD_DOME; }
				// In the dome phase any cell on the board may get a dome, and passing is allowed.
				if (state == SantoriniState.BUILD_DOME)
					{ addPassAction(player); neighbours = SantoriniConstants.allCells; buildTiles = false; enableLowerDomes = true;
					domeNextState = SantoriniState.END_OF_TURN; }
				break;
			case 29:
			case 30:
				tileNextState = domeNextState = SantoriniState.HYDRA_EOT;
				break;
			case 41:
				neighbours = SantoriniConstants.uraniaNeighbours[man];
				break;
			case 43:
				tileNextState = domeNextState = SantoriniState.MOVE_TALUS;
				break;
			case 48:
				tileNextState = domeNextState = SantoriniState.CADMUS_TOOTH;
				// Any Cadmus worker still on the board forces a removal step before a new tooth
				// can be placed.
				for (int p = SantoriniPowers.CADMUS_WORKER.deploy; p < SantoriniPowers.CADMUS_WORKER.count; ++p)
					if (pieces[player][p] != -1)
						{ tileNextState = domeNextState = SantoriniState.CADMUS_REMOVE; break; }
				break;
			case 50:
			case 51:
			case 52:
				tileNextState = domeNextState = SantoriniState.OCEANUS_PLACE;
				break;
			case 58:
				// The low five bits count builds already made; before the sixth build the turn
				// goes on to a draw.
				if ((playerStateFlags[player] & 0x1f) != 6)
					{ tileNextState = domeNextState = SantoriniState.TYCHE_DRAW; }
				break;
			case 59:
				tileNextState = domeNextState = SantoriniState.KHIONE_THROW;
				break;
			case 60:
				if ((playerStateFlags[player] & 0x1f) >= 3 && state == SantoriniState.BUILD && otherWorker(mover, last) != -1)
					{ tileNextState = domeNextState = SantoriniState.CHELONE_CHOICE; }
				break;
			case 61:
				if ((playerStateFlags[player] & 0x2000) == 0)
					 { tileNextState = domeNextState = SantoriniState.MOVE_BUILDER_NOT_UP; }
				break;
			case 69:
				tileNextState = SantoriniState.MNEMOSYNE_BUILD_TOKEN;
				break;
			case 70:
				tileNextState = domeNextState = SantoriniState.MOVE_BUILDER_NOT_UP;
				break;
			case 71:
			case 136:
			case 137:
				if ((playerStateFlags[player] & 0x2000) == 0)
					{ tileNextState = domeNextState = SantoriniState.CRAZE_WORKER; }
				break;
			case 72:
				if ((playerStateFlags[player] & 0x2000) == 0)
					{ tileNextState = domeNextState = SantoriniState.BUILD_DOME; }
				if (state == SantoriniState.BUILD_DOME)
					{ addPassAction(player); neighbours = SantoriniConstants.allCells; buildTiles = false; enableLowerDomes = true;
					if ((playerStateFlags[player] & 0x1f) != 0)
						{ domeNextState = SantoriniState.END_OF_TURN; } }
				break;
			case 73:
				if (state == SantoriniState.BUILD_DOME)
					{ buildTiles = false; enableLowerDomes = true; domeNextState = SantoriniState.BUILD_DOME; }
				break;
			case 74:
				if ((playerStateFlags[player] & 0x2000) == 0 && medeaRemoveBlocks(player, true))
					{ tileNextState = domeNextState = SantoriniState.MEDEA_REMOVE_BLOCK; }
				break;
			case 75:
				if ((playerStateFlags[player] & 0x2000) == 0 && theseusRemoveWorker(player, true))
					{ tileNextState = domeNextState = SantoriniState.REMOVE_WORKER; }
				break;
			case 76:
				// Fold the petrified workers into the hash of every build
				for (final int cell : medusaPetrifications(player))
				{
					final int contents = board[cell];
					final int p = owner(contents);
					final int h = height(contents);
					// Each petrified worker is hashed as moved to one level higher and its owner's
					// marker removed, so the build hash matches the board after petrification.
					hashMod ^= hashes[h][cell] ^ hashes[h + 1][cell] ^ mhashes[p][cell];
					if (powers[p] == SantoriniPowers.HYDRA)
						{ hashMod ^= fhashes[p][playerStateFlags[p]] ^ fhashes[p][playerStateFlags[p] | 1 << pieceIdx(contents)]; }
				}
				break;
			case 84:
				if ((playerStateFlags[player] & 1) != 0 && otherWorker(player, last) != -1)
					{ tileNextState = domeNextState = SantoriniState.EXTRA_TURN; }
				break;
			case 95:
				if (nemesisSwap(player, true))
					{ tileNextState = domeNextState = SantoriniState.NEMESIS_SWAP; }
				break;
			case 101:
				// Tiles may be built only by the worker that moved; the other worker may still
				// build domes if allowed.
				if (man != last)
					{ buildTiles = false; }
				break;
			case 102:
				if (man == pieces[player][0])
					{ enableLowerDomes = true;
					if (man != last)
						{ buildTiles = false; } }
				break;
			case 107:
				{
					final int type = (playerStateFlags[player] & 0x1f);
					// The value 31 in the low five bits means no type has been chosen yet, so the
					// build goes straight to a second BUILD.
					if (type == 31) 
						{ tileNextState = domeNextState = SantoriniState.BUILD; break; }
					addPassAction(player);
					// The chosen type indexes a cell bit that is then barred from building.
					buildability &= ~(1 << type);
				}
				break;
			case 108:
				{
					final int type = (playerStateFlags[player] & 0x1f);
					if (type == 31) 
						{ tileNextState = domeNextState = SantoriniState.BUILD; break; }
					addPassAction(player);
					buildability &= ~SantoriniConstants.BITS_PERIMETER;
				}
				break;
			case 109:
				{
					final int type = (playerStateFlags[player] & 0x1f);
					// For type 4 a second build is offered only while the other worker stands on
					// level 0; otherwise passing is offered.
					if (type == 4) {
						int other = otherWorker(player, man);
						if (other < 0 || height(board[other]) > 0)
							{ break; }
					}
					else
						{ addPassAction(player); }
					// Type 1 ends after this build; other types allow one more.
					if (type != 1) { tileNextState = domeNextState = SantoriniState.BUILD; }
				}
				break;
			case 110:
				{
					final int type = (playerStateFlags[player] & 0x1f);
					if (type == 3) {
						int other = otherWorker(player, man);
						if (other < 0 || height(board[other]) > 0)
							{ break; }
					}
					else
						{ addPassAction(player); }
					if (type != 1) { tileNextState = domeNextState = SantoriniState.BUILD; }
				}
				break;
			case 111:
				{
					final int coins = (playerStateFlags[player] & 0x1f);
					// With two or more coins a further build can be bought.
					if (coins > 1)
						{ tileNextState = domeNextState = SantoriniState.BUILD; }
					addPassAction(player);
				}
				break;
			case 112:
				// The unmoved worker's neighbours decide whether a block can be removed after
				// building.
				aresUnmoved = otherWorker(mover, man);
				if (aresUnmoved != -1)
				{
					int aresTargets = 0;
					boolean aresDome = false;
					for (final int cell : SantoriniConstants.onboardNeighbours[aresUnmoved])
					{
						final int cellValue = board[cell];
						final int h = height(cellValue);
						// Only level 1 to 3 blocks with no worker and no protection may be
						// removed.
						if (h <= 0 || h >= 4 || owner(cellValue) != 0 || protectedCell(player, cell))
							{ continue; }
						tileNextState = domeNextState = SantoriniState.ARES_REMOVE_BLOCK;
						// Two targets are enough to prove removal always stays possible, so the
						// scan stops.
						if (++aresTargets == 2)
							{ break; }
						if (h == 3)
							{ aresDome = true; }
					}
					// Building next to the unmoved worker decides whether a block can still be removed
					if (aresTargets == 0 || (aresTargets == 1 && aresDome))
						{ toggledHigherLower = true; }
				}
				break;
			case 113:
				if (asPlayer && (playerStateFlags[player] & 0x10) != 0)
					{ castorPolluxBuilds(player); return; }
				break;
			case 114:
				if (asPlayer && (playerStateFlags[player] & 0x1) == 0)
					{ for (final int m : pieces[player])
						if (m >= 0)
							{ buildMoves(player, m, false, SantoriniState.BUILD); }
					return; }
				break;
			case 115:
				domeNextState = SantoriniState.EXTRA_TURN;
				break;
			case 117:
				tileNextState = domeNextState = SantoriniState.MOVE_WIND;
				break;
			case 125:
				{
					final int type = (playerStateFlags[player] & 0x1f);
					if (type != 31)
						{ addPassAction(player); break; }
					// The extra build is given only when the mover stands on ground level.
					if (height(board[last]) == 0)
						{ tileNextState = domeNextState = SantoriniState.BUILD; }
				}
				break;
			case 126:
				if (height(board[last]) == 0)
					{ enableLowerDomes = true; }
				break;
			case 130:
				{
					final int other = otherWorker(player, last);
					if (other != -1)
					{
						// Flag hash entry 0 is toggled on every build; when the other worker is on
						// ground level the builder may also move it.
						if ((playerStateFlags[player] & 0x1f) != 0)
							{ hashMod ^= fhashes[player][0]; }
						else if (height(board[other]) == 0)
							{ hashMod ^= fhashes[player][0] ^ lhashes[last + 1] ^ lhashes[other + 1];
							tileNextState = domeNextState = SantoriniState.MOVE_BUILDER; }
					}
				}
				break;
			case 133:
				{
					final boolean noDouble = ((playerStateFlags[player] & 0x1) != 0);
					int buildFlags = 0;
					for (int p2 = 1; p2 <= numPlayers; ++p2)
						if (p2 != player)
							for (int pos : pieces[p2])
								if (pos != -1 && !protectedCell(player, pos))
									{ buildFlags |= SantoriniConstants.onboardNeighbourBits[pos]; }
					buildFlags &= (allBuildableCells & SantoriniConstants.onboardNeighbourBits[man]);
					// On the second move only cells next to opposing workers may be built on, and
					// domes on level 3 are forbidden.
					if (noDouble)	// second move
						{ buildability = buildFlags; enableHigherDomes = false; addPassAction(player); break; }
					for (int n : SantoriniConstants.onboardNeighbours[man])
						if ((buildFlags & (1 << n)) != 0)
							 if (height(board[n]) > 2 || isObstructed(player, n))
								{ buildFlags ^= (1 << n); }
					
					if (buildFlags != 0)
						{ tileNextState = domeNextState = SantoriniState.BUILD; }
					else if ((playerStateFlags[0] & 0x80) != 0)
						{ domeNextState = SantoriniState.BUILD; }
				}
				break;
			default:
				break;
		}
		
		// A henchman of -1 marks a build made by the player as a whole rather than by one worker.
		final int henchman = asPlayer ? -1 : man;
		final boolean endTurnTile = (tileNextState == SantoriniState.END_OF_TURN);
		boolean endTurnDome = (domeNextState == SantoriniState.END_OF_TURN);

		final int worker = owner(board[man]);
		// The Limus flag is read from the worker's owner, which may differ from the acting player.
		final boolean liminal = ((playerStateFlags[worker] & 0x100) != 0);
		
		// The plain dome state is kept so Gaea's placement can hand back to it afterwards.
		final SantoriniState domeNormalState = domeNextState;
		if ((playerStateFlags[0] & 0x80) != 0)
			{ // Disables any Ares special move action
			toggledHigherLower = false;
			domeNextState = SantoriniState.GAEA_ADD_BUILDER;
			// The turn ends after the dome unless the player is Gaea with placements still left,
			// when the flag count has not yet reached Gaea's worker count.
			endTurnDome = (powers[player] != SantoriniPowers.GAEA && powers[player] != SantoriniPowers.GAEA_REPLACE) || ((playerStateFlags[player] & 0x1f) == SantoriniPowers.GAEA.count);
			}
		int heightLimit = 3;
		if ((playerStateFlags[player] & 0x4000000) != 0)
			{ heightLimit = Math.min(heightLimit, height(board[man] + 1)); }
		
		for (final int pos : neighbours)
			if ((allBuildableCells & (1 << pos)) != 0)
			{
				final int buildTile = height(board[pos]);
				// A worker's cell is buildable only for powers that build under workers, and only
				// below level 3.
				if (buildTile > heightLimit || (owner(board[pos]) > 0 && (!canBuildUnderWorkers || buildTile >= 3)))
					{ continue; }	// can't build on workers
				if (protectedCell(player, pos))
					{ continue; }
				if ((buildability & (1 << pos)) == 0) { continue; }
				
			final boolean buildPermitted =
					(buildTiles && (!liminal || !limusCell(worker, pos)));
			
			switch (buildTile)
			{
			case 0:
			// Dome codes are the height plus 4, so a level 1 dome is built at code 5.
			case 1:
				if (buildPermitted)
					{ addBuildAction(henchman, pos, buildTile + 1, hashMod, endTurnTile, (toggledHigherLower && SantoriniConstants.isAdjacent[pos][aresUnmoved]) ? SantoriniState.ARES_REMOVE_BLOCK : tileNextState);
					// The double build places a second tile at once; Antaeus may do so only from
					// ground level.
					if (powers[player] == SantoriniPowers.HEPHAESTUS || (buildTile == 0 && powers[player] == SantoriniPowers.ANTAEUS_DOUBLE))
						{ final long hRel = hashForBuild(pos, buildTile + 2, henchman, 0L, endTurnTile);
						actions.add(new DoubleBuild(hRel, pos, tileNextState)); } }
				if (enableLowerDomes)
					{ addBuildDomeAction(henchman, pos, buildTile + 4, hashMod, domeNormalState, endTurnDome, domeNextState); }
				break;
			case 2:
				if (buildPermitted)
					{ addBuildAction(henchman, pos, 3, hashMod, endTurnTile, tileNextState); }
				if (enableLowerDomes)
					{ addBuildDomeAction(henchman, pos, 6, hashMod, domeNormalState, endTurnDome, domeNextState); }
				break;
			case 3:
				if (enableHigherDomes)
					{ addBuildDomeAction(henchman, pos, 7, hashMod, domeNormalState, endTurnDome, (toggledHigherLower && SantoriniConstants.isAdjacent[pos][aresUnmoved]) ?  SantoriniState.END_OF_TURN : domeNextState); }
				break;
			default:
				break;
			}
			}
	}
	
	void prepareForStep(int player)
	{
		prepareForStep(player, playerStateFlags[player], state);
	}
	
	void prepareForStep(final int player, int playerFlags, SantoriniState state)
	{
		stepNotDown = ((playerFlags & 0x40) != 0 || state == SantoriniState.MOVE_BUILDER_LEVEL 
				|| state == SantoriniState.MOVE_BUILDER_NOT_DOWN);
		
		// Hypnus and Deimos checks are set by either of two flag bits.
		stepAffectedByHypnus = (playerFlags & 0x80200) != 0;
		
		// The low two bits of the shared flags name the Athena player who blocks upward steps for
		// others; 0 means none.
		final int athena = (playerStateFlags[0] & 0x3);
		stepNotUp = (athena != 0 && athena != player) || state == SantoriniState.MOVE_BUILDER_NOT_UP || state == SantoriniState.MOVE_BUILDER_LEVEL;
		onlyUp = (state == SantoriniState.MOVE_BUILDER_UP || powers[player] == SantoriniPowers.WRAITH 
				|| (!stepNotUp && (playerFlags & 0x80) != 0 && canStepUp(player)));
		onlyUpHeroic = false;
		bellerophonStepPossible = (powers[player] == SantoriniPowers.BELLEROPHON && (playerFlags & 0x2000) == 0);
		stepAffectedByAphrodite = (playerFlags & 0x20) != 0;
	}
	
	private int bitmaskNextToAphrodite(int player)
	{
		int bits = 0;
		int b = 0;
		for (final int m : pieces[player])
			bits |= (m != -1 && nextToAphrodite(player, m) ? 1 : 0) << b++;
		return bits;
	}
	
	/**
	 * Find if a cell is blocked to worker.
	 */
	boolean obstructedCell(int player, int dest)
	{
		final int destPiece = board[dest];
		return (height(destPiece) >= 4 || owner(destPiece) != 0 || protectedCell(player, dest));
	}

	int charybdisDest(int dest, boolean ignoreOccupation)
	{
		// The shared flag shows whether Charybdis tokens are in play; the low two bits of a cell's
		// flags name the owning player.
		if ((playerStateFlags[0] & 0x100) != 0)
		{
			final int ch = (flags(board[dest]) & 0x3);
			if (ch!= 0 && powers[ch] == SantoriniPowers.CHARYBDIS && charybdisFreeToken(ch) == -1)
			{
				// The two token cells are XORed with the entry cell, so entering either token
				// leads to the other.
				final int ball = (extendedPlayerState[ch][0]) ^ extendedPlayerState[ch][1] ^ dest;
				if (ignoreOccupation) { return ball; }
				final int ballContents = board[ball];
				// An occupied exit cell blocks the jump unless occupation is ignored.
				if (owner(ballContents) == 0) { return ball; }
			}
		}
		return -1;
	}
	
	/**
	 * Check for Hypnus and sleep tokens.
	 */
	
	boolean workerSleepingDueToHypnus(final int player, final int workerID)
	{
		
		// Hypnus check
		for (int p = 1; p <= numPlayers; ++p)
			if (p != player && powers[p] == SantoriniPowers.HYPNUS && (playerStateFlags[p] & (1 << workerID)) != 0)
				{ return true; }
		
		// Deimos check
		for (int p = 1; p <= numPlayers; ++p)
			if (p != player && powers[p] == SantoriniPowers.DEIMOS && (playerStateFlags[p] & (1 << workerID + 1)) != 0
					&& (playerStateFlags[p] & (0x001f)) != 31)
				{ return true; }

		return false;
	}
	
	/**
	 * Check for worker capability to step to a given cell
	 * @param mustBeEmpty
	 *		Whether the destination must be unoccupied.
	 */
	boolean canStep(final int player, final int man, final int dest, final boolean mustBeEmpty, boolean anyHeight)
	{
		return (stepDest(player, man, dest, mustBeEmpty, anyHeight, true, false, 0) != -1);	
	}
	
	/**
	 * Get a worker's step destination.
	 * @return
	 * 		The destination, or -1 if stepping is not permitted.
	 */
	int stepDest(final int player, final int man, int dest, boolean mustBeEmpty, boolean anyHeight, boolean beHeroic, boolean multiStep, int multiStepOccupied)
	{
		if (dest < 0) { return -1; }
		int travelMode = SantoriniConstants.moveDirection[man][dest];
		if (travelMode == -1)
		{
			int mid = SantoriniConstants.middleCell[man][dest];
			// A jump two cells away takes its direction from the middle cell.
			if (mid != -1) { travelMode = SantoriniConstants.moveDirection[man][mid]; }
		}
		
		// Blocked direction of travel
		if ((playerStateFlags[0] & 0x078) == (travelMode << 3))
			{ return -1; }
		
		final int manPiece = board[man];
		int heightLimit = height(manPiece);
		
		final int destPiece = board[dest];
		final int destHeight = height(destPiece);
		final boolean hermesMulti = multiStep && powers[player] == SantoriniPowers.HERMES;
		boolean noUp = stepNotUp || hermesMulti;
		
		if (!noUp)
		{
			final int mover = owner(manPiece);
			// Off the perimeter, this flag forbids stepping up to level 2 or higher.
			if ((playerStateFlags[mover] & 0x800000) != 0 && destHeight > 1 && !SantoriniConstants.isPerimeter[man])
				{ noUp = true; }
			else if (completeTowerCount > 0 && (playerStateFlags[0] & 0x2000) != 0 && powers[mover] != SantoriniPowers.LOTOPHAGI)
				{ for (int p = 1; p <= numPlayers; ++p)
					if (powers[p] == SantoriniPowers.LOTOPHAGI)
					{ if (SantoriniConstants.isAdjacent[man][(playerStateFlags[p] & 0x1f)])
						{ noUp = true; } break; } }
		}
		
		boolean stepDownBlocked = stepNotDown || hermesMulti;
		
		// Bellerophon
		boolean bellerophon =  (bellerophonStepPossible && beHeroic);
		
		// Pegasus may step to any height
		if (powers[player] == SantoriniPowers.PEGASUS)
			{ anyHeight = true; }
		
		if (destHeight >= 4)
			{ if (!multiStep) { return -1; } else { heightLimit = destHeight; } }
		
		boolean ignoreAphrodite = ((powers[player].tricky & 0x20) != 0) || multiStep;

		if (owner(destPiece) != 0)
		{
			if (mustBeEmpty)
				{ return -1; }
			ignoreAphrodite = true;
		}
		
		if (protectedCell(player, dest, true, false))
			{ return -1; }
		// Bellerophon may climb exactly two levels once per turn.
		if (destHeight > heightLimit + 1 && !anyHeight && (!bellerophon || destHeight != heightLimit + 2))
			{ return -1; }
		
		if (onlyUp && !multiStep && destHeight <= heightLimit)
			{ switch ($SWITCH_TABLE$game$Santorini$SantoriniPowers()[powers[player].ordinal()]) {
			case 113:
			case 114:
				if ((playerStateFlags[player] & 0x1f) != 0) { return -1; } break;
			default: return -1; } }
		
		// The Athena player itself is never barred from stepping up.
		if (noUp && destHeight > heightLimit && (playerStateFlags[0] & 0x3) != player)
			{ return -1; }
		
		if (stepAffectedByAphrodite && !ignoreAphrodite)
			if (!legalLastPosition(player, dest, pieceIdx(manPiece)))
				{ return -1; }
		
		if (stepDownBlocked && destHeight < heightLimit)
		{
			// Pan may step down two or more levels even when steps down are blocked.
			if (destHeight >= heightLimit - 1 || powers[player] != SantoriniPowers.PAN)
			{
				// A blocked downward step is refused only when it would win the game.
				if (winningByMovingAllowed(player, dest, flags(manPiece))) { return -1; }
			}
		}
		
		if (!multiStep && stepAffectedByHypnus && workerSleepingDueToHypnus(player, pieceIdx(manPiece)))
			{ return -1; }
		
		return dest;
	}
}
