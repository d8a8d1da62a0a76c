/*
 * Plays a two-player stone-chain placement game on one shared BitSet of occupied cells. The first
 * stone may go on any cell; each later stone must go next to the previous one, on an empty cell
 * that touches at most one stone. generateActions builds and caches the legal Add actions, or a
 * ForcedPass if there are none. applyAction places the stone, records it as lastCell and updates
 * the xor hash. A pass gives the win to the other player.
 */
package game.dtroyka.bluenile;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

/**
 * Blue Nile
 */
public class BlueNile extends BaseGame {

	/**
	 * Occupied cells only; stones have no owner, so one bit per cell is enough.
	 */
	private BitSet board;
	/**
	 * Cell of the most recent stone, or -1 before any stone is down; it limits the next move and
	 * is folded into the hash.
	 */
	private int lastCell;
	
	/** ctor for serialization */
	public BlueNile() {}
	
	@Override
	public BlueNile deepCopy() {
		return new BlueNile(this);
	}
	
	/**
	 * ctor for creating deepCopy()s.
	 */
	public BlueNile(final BlueNile that) {
		super(that);
		// Cloned, so placements on the copy leave this game's board unchanged.
		this.board = (BitSet) that.board.clone();
		this.lastCell = that.lastCell;
	}


	@Override
	public void init(final Object liveAgentFactory, final Object json)
	throws FactoryException {
		super.init(liveAgentFactory, json);
		lastCell = -1;
		board = new BitSet(topology.cellCount());
	}

	@Override
	public List<ActionInstance> generateActions() {
		// The list is cached until it is cleared, so repeated calls reuse it.
		if (!actions.isEmpty())	return actions;

		if (lastCell >= 0) {
			// stones must be placed next to the last placed stone
			for (final int ncell : topology.neighbours()[lastCell])
				if (legalPlacement(ncell)) {
					actions.add(new Add(ncell));
				}
		} else
			// first stone may go on any cell
			for (final int cell : topology.liveCells())
				actions.add(new Add(cell));
		
		// With no legal neighbour the mover must pass, and applyAction scores that as a loss for
		// the mover.
		if (actions.isEmpty()) actions.add(new ForcedPass());
		return actions;
	}
	
	private boolean legalPlacement(final int cell) {
		if (board.get(cell)) return false; // one stone per cell
		// a stone may not be adjacent to more than one other stone
		int count = 0;
		for (final int ncell : topology.neighbours()[cell])
			if (board.get(ncell)) ++count;
		// Every candidate neighbours lastCell, which is occupied, so count is already 1 there; a
		// count of 2 means it would also touch another stone.
		return count <= 1;
	}


	@Override
	public void applyAction(final ActionInstance ai) {
		if (ai.isPass()) {
			// mover ^ 3 swaps players 1 and 2 (1^3=2, 2^3=1).
			winner = mover ^ 3;
			hash ^= phashes[0];
		} else {
			// Layer 1 of hashes marks which cell is lastCell, so the old marker is xored out
			// before the new one goes in; layer 0 marks stones.
			if (lastCell >= 0) hash ^= hashes[1][lastCell];
			lastCell = ai.toCell(this);
			hash ^= hashes[1][lastCell];
			board.set(lastCell);
			hash ^= hashes[0][lastCell];
			advancePlayer();
			// One key toggled every turn is enough to tell the two movers apart in the hash.
			hash ^= phashes[0];
		}
	}

	@Override
	public void nullMove() {
		advancePlayer();
		hash ^= phashes[0];
		// Passes the turn without touching the board, and drops the cached actions so they are
		// rebuilt for the new mover.
		histCount++;
		actions.clear();
		actionHashes = null;
	}


	/** duplicate and adorn with Skin specialised to this game */
	@Override
	public List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new BlueSkin());
		return skins;
	}


	/** string describing game state for debugging purposes */
	@Override
	public String stateDescription() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.stateDescription());
		return sb.toString();
	}

	
	// ----- Display optimized methods -----

	@Override
	public List<DrawableItem> drawables(final Object liveIntelligenceFactory) {
		final List<DrawableItem> drawables = super.drawables(liveIntelligenceFactory);
		for (final int cell : topology.liveCells())
			if (board.get(cell)) 
				drawables.add(new DrawableItem(cell,
						BlueSkin.key()));
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count = new int[1+numPlayers];
		for (final int cell : topology.liveCells())
			if (board.get(cell))
				count[0]++;
		return count;
	}


	/**
	 * Initialize hashes for this game.
	 */
	@Override
	public void initHashes(final int numPieceTypes, final int numBoardTypes, final int numToMoveTypes) {
		final Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, numPieceTypes, numBoardTypes);
		phashes = HashGenerator.hashArray1D(r, numToMoveTypes);
		chashes = HashGenerator.hashArray1D(r, 2+numToMoveTypes);
	}
	
	
}
