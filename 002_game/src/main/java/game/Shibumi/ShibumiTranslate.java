/*
 * A move of the mover's ball from one cell to another. Once the ball moves, any ball resting on
 * the vacated cell drops into it, then any ball resting on that one drops in turn, and so on until
 * nothing is left above.
 */
package game.Shibumi;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.utility.BitTwiddling;

public class ShibumiTranslate extends Translate implements ShibumiAction {

	public ShibumiTranslate(int from, int to) {
		super(from, to);
	}

	@Override
	public String notation(Domain resolver) {
		return Constants.CELL_NAMES[getFrom()]+"-"+Constants.CELL_NAMES[getTo()];
	}

	@Override
	public void apply(ShibumiGames game)
	{
		int all = game.board[1];
		for(int i=2;i<game.board.length;i++)
			all |= game.board[i];
		game.board[game.mover] |= Constants.BITS[getTo()];
		game.board[game.mover] &= ~Constants.BITS[getFrom()];
		// execute pins now
		{
			int last = getFrom();
			// all is taken before the move, so the pieces sitting on top of the vacated cell are
			// still seen here.
			int next = Constants.PINS[last] & all;
			while(next!=0)
			{
				next = BitTwiddling.lowBitPos(next);
				for(int p=1;p<game.board.length;p++)
					if ((Constants.BITS[next] & game.board[p])!=0)
					{
						game.board[p] |= Constants.BITS[last];
						game.board[p] &= ~Constants.BITS[next];
					}
				last = next;
				next = Constants.PINS[last] & all; // a pin pins another pin to the supporting wall
			}
		}
		
	}
	

}
