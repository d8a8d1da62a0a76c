/*
 * Runs a two-player game on a grid of trees, with YUKI as player 1 and MINA as player 2. The first
 * two turns place each piece with Add, and Mina may only be placed where a tree hides her from
 * Yuki. Later turns use Translate: Yuki moves to an adjacent tree in Mina's sight and eats the
 * tree she leaves, while Mina moves along any radial to a cell hidden from Yuki. Every sight test
 * goes through hiddenFrom and the VECTORS table over board. A player with no move gets a
 * ForcedPass, and applying it gives the win to the opponent.
 */
package game.nestor.frozen;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.ForcedPass;
import aiai.core.action.standard.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

public class FrozenForest extends BaseGame {

	private static final int YUKI = 1;
	private static final int MINA = 2;
	private static final int TREE = 0;
	private static final int EATEN = 3;
	/**
	 * One entry per cell, either TREE (0, the default) or EATEN; the pieces are tracked in
	 * yukiCell and minaCell instead, which stay -1 until placed.
	 */
	int[] board;
	int yukiCell;
	int minaCell;

	public FrozenForest() {
	}

	@Override
	public FrozenForest deepCopy() {
		return new FrozenForest(this);
	}

	public FrozenForest(FrozenForest that) {
		super(that);
		// The board array is cloned so moves on the copy leave this game's board untouched.
		this.board = that.board.clone();
		this.yukiCell = that.yukiCell;
		this.minaCell = that.minaCell;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException    {
		super.init(resolver, json);
		// A new int array is all zeros, so every cell starts as TREE.
		board = new int[topology.cellCount()];
		yukiCell = -1;
		minaCell = -1;
	}

	@Override
	public List<ActionInstance> generateActions() {

		// Actions already generated for this position are returned as they are.
		if (!actions.isEmpty()) {
			return actions;
		}

		// histCount 0 and 1 are the two placement turns.
		if (histCount <= 1) {
			if (isYuki()) {
				for (int cell = 0; cell < board.length; cell++) {
					long relHash = phashes[0] ^ hashes[mover][cell];
					actions.add(new Add(relHash, cell));
				}
			} else {
				for (int cell = 0; cell < board.length; cell++) {
					// Mina may only be placed on a cell whose line to Yuki's cell is blocked by a
					// tree.
					if (hiddenFrom(cell, yukiCell)) {
						long relHash = phashes[0] ^ hashes[mover][cell];
						actions.add(new Add(relHash, cell));
					}
				}
			}
		} else {
			if (isYuki()) {
				for (int cell : topology.neighbours()[yukiCell]) {
					if (board[cell] == TREE)
						if (!hiddenFrom(minaCell, cell)) {
							// XORs the hash terms for Yuki's old cell, the TREE at that cell and
							// Yuki's new cell, matching the three changes applyAction makes for
							// this move.
							long relHash = phashes[0] ^ hashes[mover][yukiCell] ^ hashes[TREE][yukiCell] ^ hashes[mover][cell];
							actions.add(new Translate(relHash, yukiCell, cell));
						}
				}
			} else {
				// Mina may stop on any cell of any ray, trees included, as long as that cell is
				// hidden from Yuki; rays are not cut short here.
				for (int[] ray : topology.radials()[minaCell]) {
					for (int cell : ray) {
						if (hiddenFrom(cell, yukiCell)) {
							long relHash = phashes[0] ^ hashes[mover][minaCell] ^ hashes[mover][cell];
							actions.add(new Translate(relHash, minaCell, cell));
						}
					}
				}
			}
		}
		/* best to force pass */
		if (actions.isEmpty()) {
			// With no legal move the only action is a pass, which applyAction turns into a loss
			// for the mover.
			actions.add(new ForcedPass(phashes[0]));
		}

		return actions;
	}

	// Step { x, y } along the line between two cells, indexed by [|dx|][|dy|];
	// NOPE where no cell lies exactly on the line between them
	private static final int[] NOPE = new int[] {};
	/**
	 * Each entry is the smallest whole step along the line, e.g. [4][2] is {2,1}. An entry is NOPE
	 * where dx and dy share no factor above 1, so no cell lies between. Only differences 0 to 11
	 * are covered.
	 */
	private static final int VECTORS[][][] = new int[][][] {
		{ NOPE, NOPE, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } },
		{ NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE },
		{ { 1, 0 }, NOPE, { 1, 1 }, NOPE, { 1, 2 }, NOPE, { 1, 3 }, NOPE, { 1, 4 }, NOPE, { 1, 5 }, NOPE },
		{ { 1, 0 }, NOPE, NOPE, { 1, 1 }, NOPE, NOPE, { 1, 2 }, NOPE, NOPE, { 1, 3 }, NOPE, NOPE },
		{ { 1, 0 }, NOPE, { 2, 1 }, NOPE, { 1, 1 }, NOPE, { 2, 3 }, NOPE, { 1, 2 }, NOPE, { 2, 5 }, NOPE },
		{ { 1, 0 }, NOPE, NOPE, NOPE, NOPE, { 1, 1 }, NOPE, NOPE, NOPE, NOPE, { 1, 2 }, NOPE },
		{ { 1, 0 }, NOPE, { 3, 1 }, { 2, 1 }, { 3, 2 }, NOPE, { 1, 1 }, NOPE, { 3, 4 }, { 2, 3 }, { 3, 5 }, NOPE },
		{ { 1, 0 }, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, { 1, 1 }, NOPE, NOPE, NOPE, NOPE },
		{ { 1, 0 }, NOPE, { 4, 1 }, NOPE, { 2, 1 }, NOPE, { 4, 3 }, NOPE, { 1, 1 }, NOPE, { 4, 5 }, NOPE },
		{ { 1, 0 }, NOPE, NOPE, { 3, 1 }, NOPE, NOPE, { 3, 2 }, NOPE, NOPE, { 1, 1 }, NOPE, NOPE },
		{ { 1, 0 }, NOPE, { 5, 1 }, NOPE, { 5, 2 }, { 2, 1 }, { 5, 3 }, NOPE, { 5, 4 }, NOPE, { 1, 1 }, NOPE },
		{ { 1, 0 }, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE, NOPE }, };

	/**
	 * between points : (x0,y0) and (x1,y1)
	 * return true if a tree between them blocks the view from mina to yuki
	 */
	private boolean hiddenFrom(int mina, int yuki) {
		int[] m = topology.getCell(mina).gridPos;
		int[] y = topology.getCell(yuki).gridPos;

		int dx = Math.abs(m[0] - y[0]);
		int dy = Math.abs(m[1] - y[1]);
		// The absolute differences index the table; the direction signs are applied afterwards.
		int[] v = VECTORS[dx][dy];

		// no cell lies exactly between them
		if (v.length == 0) {
			// This covers equal cells and lines with no interior grid point, e.g. dx 1 and dy 2.
			return false;
		}

		int[] vector = { (int) Math.signum(m[0] - y[0]) * v[0], (int) Math.signum(m[1] - y[1]) * v[1] };
		// Walks from yuki toward mina over interior cells only, stopping before the endpoint.
		// Example: dx 4, dy 2 and step {2,1}: k 1 checks the cell 2 across and 1 along; at k 2
		// both 4 < 4 and 2 < 2 are false, so the loop ends.
		for (int k = 1; ((k * v[0] < dx) || (k * v[1] < dy)); k++) {
			int cell = topology.calcCellId(y[0] + k * vector[0], y[1] + k * vector[1]);
			// Only TREE blocks sight; EATEN cells and the two endpoints never do.
			if (board[cell] == TREE)
				return true;
		}
		return false;
	}

	private boolean isYuki() {
		if (mover == YUKI)
			return true;
		return false;
	}

	@Override
	public void applyAction(final ActionInstance ai) {
		switch (ai.idx()) {
		case ForcedPass.IDX:
			// mover ^ 3 swaps 1 and 2, so the passing player loses.
			winner = mover ^ 3;
			break;
		case Add.IDX:
			int add = ai.toCell(this);
			if (isYuki()) {
				yukiCell = add;
			} else {
				minaCell = add;
			}
			break;
		case Translate.IDX:
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			if (isYuki()) {
				// The cell Yuki leaves becomes EATEN, so it no longer blocks sight and is no
				// longer a TREE she can step onto.
				board[from] = EATEN;
				yukiCell = to;
			} else {
				minaCell = to;
			}
			break;
		default:
			break;
		}
		// Every action, a pass included, hands the turn on.
		advancePlayer();
	}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new PieceSkin());
		return skins;
	}

	@Override
	public String getPlayerName(final int playerId) {
		return (playerId == YUKI) ? "Yuki" : "Mina";
	}

	@Override
	public String stateDescription() {
		// Before the third turn, the description asks the owner to place a piece.
		if (histCount < 2)
			return getOwnerName() + " to place a piece";
		return super.stateDescription();
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] == TREE) {
				// Trees in Yuki's sight are drawn with the EATEN image; cells already EATEN get no
				// drawable at all.
				if (yukiCell >= 0 && !hiddenFrom(cell, yukiCell))
					drawables.add(new DrawableItem(cell, PieceSkin.key(EATEN)));
				else
					drawables.add(new DrawableItem(cell, PieceSkin.key(TREE)));
			}
		if (minaCell >= 0)
			drawables.add(new DrawableItem(minaCell, PieceSkin.key(MINA)));
		if (yukiCell >= 0)
			drawables.add(new DrawableItem(yukiCell, PieceSkin.key(YUKI)));
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Index 0 counts trees, and indices YUKI and MINA each hold 1 once that piece is placed;
		// this needs numPlayers to be at least 2.
		int count[] = new int[numPlayers + 1];
		for (int cell = 0; cell < board.length; cell++) {
			if (board[cell] == TREE)
				count[TREE]++;
		}
		if (minaCell >= 0)
			count[MINA]++;
		if (yukiCell >= 0)
			count[YUKI]++;

		return count;
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}

}
