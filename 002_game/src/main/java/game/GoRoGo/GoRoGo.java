package game.GoRoGo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.List;

/**
 * GoRoGo: a capture game on a 5x5 board, stored as bitboards.
 * <p>
 * Each turn the mover places either one of his own pieces or a neutral Henge piece on an empty cell.
 * Groups with no path to an empty cell are captured (Henge pieces are never removed) and each
 * captured stone scores a point. An own piece may not be placed where it would itself be captured.
 * After 24 placements the player with more points wins.
 */
public class GoRoGo extends BaseGame {

	/**
	 * Board slots: ALL is the union, 1 and 2 hold each player's stones, and NEUTRAL holds the
	 * Henge pieces. Since NEUTRAL is 3, player^NEUTRAL gives the opponent (1^3=2, 2^3=1).
	 */
	static final int		ALL		= 0, NEUTRAL= 3;
	/**
	 * Second index into counts[player]: own pieces left, then Henge pieces left.
	 */
	static final int		T_MOVER	= 0, T_NEUTRAL = 1;

	/**
	 * One bit per cell of the 5x5 board, cell = row*5 + column, so a shift by 5 moves one row.
	 */
	static final int FULL_BOARD = 0X1FFFFFF;
	// excludes the last column of each row, so a shift left does not wrap into the next row
	static final int LMASK = 0XF7BDEF;
	// excludes the first column of each row, so a shift right does not wrap into the previous row
	static final int RMASK = 0X1EF7BDE;

	int[]	board;
	int[][]	counts;
	int[]	captures;

    @SuppressWarnings("unused")
	public GoRoGo() { }

	public GoRoGo(final GoRoGo that) { super(that);
		this.board = that.board.clone();
        this.captures = that.captures.clone();
		this.counts = new int[3][];
        this.counts[1] = that.counts[1].clone();
        this.counts[2] = that.counts[2].clone();
	}

	@Override
	public GoRoGo deepCopy() { return new GoRoGo(this); }

	@Override
	public void init(Object resolver, final Object json) throws FactoryException {
		super.init(resolver, json);
		this.board = new int[4];
		this.captures = new int[numPlayers + 1];
		// Stock per player as {own, Henge}: player 1 starts with 10 and 3, player 2 with 10 and 2.
		// Slot 0 belongs to no player.
		this.counts = new int[][] { new int[0],{10,3} ,{10,2} };
	}

	@Override
	public void initHashes() {
		super.initHashes();
	}

	@Override
	public List<ActionInstance> generateActions() {
		// Actions already generated for this state are returned unchanged.
		if (actions.size() > 0) return actions;

		for (int cell = 0; cell < topology.cellCount(); cell++) {
			int bit = 1 << cell;
			if ((board[ALL] & bit) != 0)continue;

			// own piece, unless it would be captured right after placement
			if (counts[mover][T_MOVER]>0 && histCount>0)
            {
                // Own pieces are offered only from the second placement on. First find the
                // opponent stones this placement would capture. Then test the mover's stones and
                // Henges against the opponent stones that remain. A capturing placement gains the
                // freed liberties first, and it is refused only if the new stone itself stays
                // enclosed.
                int changes1=predictCaptures(board[mover^NEUTRAL],board[mover]|board[NEUTRAL]|bit);
                int changes2=predictCaptures(board[mover]|board[NEUTRAL]|bit,board[mover^NEUTRAL] & ~changes1);
                if ((changes2&bit) == 0) actions.add(new AddWithType(cell, T_MOVER));
            }

			// neutral Henge piece
			if (counts[mover][T_NEUTRAL]>0)
				actions.add(new AddWithType(cell, T_NEUTRAL));
		}
		// With nothing placeable the mover gets a forced pass, and applyAction turns a pass into a
		// win for the opponent.
		if (actions.size()==0) actions.add(new ForcedPass());
		return actions;
	}

	@Override
	public void applyAction(final ActionInstance ai) {
		if (ai.isPass()) winner = mover ^NEUTRAL;
		else {
			final int cell = ai.toCell(this);
			int type=((AddWithType)ai).type;
			this.counts[this.mover][type]--;

			this.board[type==T_MOVER?this.mover:NEUTRAL] |= (1 << cell);
			// ALL is rebuilt from the three piece boards rather than patched, so it stays their
			// exact union.
			this.board[ALL] = this.board[1] | this.board[2]| this.board[3];
			// Opponent stones are captured first, so the space they free counts as liberties when
			// the mover's side is checked. Henge pieces act as friends for whichever side is being
			// tested.
			doCaptures(this.mover,this.board[this.mover^NEUTRAL],this.board[NEUTRAL]|this.board[this.mover]);
			doCaptures(this.mover^NEUTRAL,this.board[this.mover]|this.board[3],this.board[this.mover^NEUTRAL]);
			// Placing a Henge while no own pieces remain gives the win to the opponent.
			if (type==T_NEUTRAL && counts[mover][T_MOVER]==0) winner=mover^NEUTRAL;
            // When histCount reaches 24 with no winner, more captured points wins and equal points
            // give winner -1.
            if (histCount==24 && winner==0)
                {
                    if (captures[1]>captures[2]) winner=1;
                    else if (captures[2]>captures[1]) winner=2;
                    else winner=-1;
                }
		}
		advancePlayer();
	}

	// Returns the stones of friends that have no path to an empty cell, given the blocking enemies.
	private static int predictCaptures (final int friends, final int enemies)
		{
       	boolean changes=true;
		int last = friends;
		int current = friends;
		// Friends touching an empty cell are dropped, and dropped stones then count as empty, so
		// liberty spreads through connected friends until nothing changes. Example: one friend at
		// cell 0 with enemies at cells 1 and 5 has no empty neighbour and is returned.
		while (changes) {
			final int empties = FULL_BOARD & ~(current|enemies);
			final int lempties = ((empties & LMASK) << 1);
			final int rempties = ((empties & RMASK) >> 1);
			final int tempties = empties >> 5;
			// Bits shifted past the 25th cell lie outside friends, so they clear nothing.
			final int bempties = empties << 5;
			current &= ~lempties;
			current &= ~rempties;
			current &= ~tempties;
			current &= ~bempties;
            changes = (current != last);
			last = current;
		}
		return current;
	}

	// Removes the captured stones (Henge pieces stay) and credits each one to the captor.
    private void doCaptures(final int captor, final int friends, final int enemies)
		{
        int current = predictCaptures(friends,enemies);
		if (current==0) return;
		for (int i = 0; i < topology.cellCount(); i++)
			{
				int bit = 1 << i;
				// Henge cells may be enclosed too, but they are never removed or scored.
				if ((current & bit) == 0 || (board[NEUTRAL] & bit) != 0) continue;
                // Each removed stone is one point for captor and is cleared from ALL and from both
                // player boards.
                captures[captor]++;
				board[ALL] &= ~bit;
                board[2] &= ~bit;
				board[1] &= ~bit;
				}
		}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GRGPieceSkin());
		return skins;
		}

	@Override
	public List<DrawableItem> drawables(final Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		for (int cell : topology.liveCells()) {
			// Player stones are tested before Henge pieces, and a Henge cell is drawn with the
			// silver key(0) disc.
			if ((board[1] & (1 << cell)) != 0) results.add(new DrawableItem(cell, GRGPieceSkin.key(1)));
			else if ((board[2] & (1 << cell)) != 0) results.add(new DrawableItem(cell, GRGPieceSkin.key(2)));
			else if ((board[NEUTRAL] & (1 << cell)) != 0) results.add(new DrawableItem(cell, GRGPieceSkin.key(0)));
			}
		return results;
		}

	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count = new int[numPlayers + 1];
		for (final int cell : topology.liveCells()) {
			// count[0] collects the Henge pieces, which belong to no player.
			if ((board[1] & (1 << cell)) != 0) count[1]++;
			else if ((board[2] & (1 << cell)) != 0) count[2]++;
			else if ((board[3] & (1 << cell)) != 0) count[0]++;
			}
		return count;
		}

	@Override
	public String stateDescription() {
		// Before the first placement only a Henge can be placed, because own pieces need histCount
		// above 0.
		if (histCount==0) return "White to place a Henge piece";
        return super.stateDescription()+" \n"
                                  +getPlayerName(1)+": "
                                  +"points="+captures[1]
                                  +", own="+counts[1][0]
                                  +", henges="+counts[1][1]+" \n"
                                  +getPlayerName(2)+": "
                                  +"points="+captures[2]
                                  +", own="+counts[2][0]
                                  +", henges="+counts[2][1];
        }

	@Override
	public void nullMove() {	defaultNullMove(); }
	}
