package game.Shibumi;

import aiai.core.utility.BitTwiddling;

import java.util.List;

public enum ShibumiGenerators {
	ADD_SUPPORTED()
	{
		@Override
		public void generate(List<ShibumiAction> actions, ShibumiGames game)
		{
			int all = game.board[1];
			for(int i=2;i<game.board.length;i++)
				all |= game.board[i];
			for(int i=0;i<Constants.CELL_COUNT;i++)
			{
				if ((all & Constants.BITS[i])!=0)
					continue; // already occupied
				// A cell is playable only when empty and either on the base level (no struts) or
				// with every cell in its strut mask filled.
				if (Constants.STRUTS[i]==0 || (all & Constants.STRUTS[i]) == Constants.STRUTS[i])
				{
					long flag = Constants.BITS[i];
					// The flag goes in the high 30-bit field for player 1, matching the layout in
					// hash.
					if (game.mover==1)
						flag <<= 30;
					ShibumiAction ai = new ShibumiAdd(flag,i);
					actions.add(ai);
				}
			}
		}
	},
	ADD_BASE_OR_RED()
	{
		// for variants using wild red
		@Override
		public void generate(List<ShibumiAction> actions, ShibumiGames game)
		{
			int all = game.board[1];
			for(int i=2;i<game.board.length;i++)
				all |= game.board[i];
			for(int i=0;i<Constants.CELL_COUNT;i++)
			{
				if ((all & Constants.BITS[i])!=0)
					continue; // already occupied
				if (Constants.STRUTS[i]==0 || (all & Constants.STRUTS[i]) == Constants.STRUTS[i])
				{
					// the mover's own colour only on the base or on a support containing red
					if (Constants.STRUTS[i]==0 || ((Constants.STRUTS[i] & game.board[Constants.RED])!=0))
					{
						long flag = Constants.BITS[i];
						if (game.mover==1)
							flag <<= 30;
						actions.add(new ShibumiAddColour(flag,i,game.mover));
					}
					// red may always be placed
					long flag = Constants.BITS[i];
					flag = flag | (flag<<30);
					actions.add(new ShibumiAddColour(flag,i,Constants.RED));
				}
			}
		}
	},
	MOVE_SUPPORTING()
	{
		@Override
		public void generate(List<ShibumiAction> actions, ShibumiGames game)
		{
			int all = game.board[1];
			for(int i=2;i<game.board.length;i++)
				all |= game.board[i];
			
			int from = game.board[game.mover];
			// The mask covers the 30 low bits, so it marks every empty cell.
			int to = 0x3fffffff ^ all;
			// cannot pick up a piece with another above it
			// cannot place a piece over another piece or a pin
			for(int fromCell=0;fromCell<Constants.CELL_COUNT;fromCell++)
			{
				if ((from & Constants.BITS[fromCell])==0)
					continue;
				
				// check nothing else on top
				{
					// A ball can be lifted only if at most one ball rests on it. A single resting
					// ball is carried down by the pin chain below.
					int pins = Constants.PINS[fromCell] & all;
					if (!BitTwiddling.leOneBitSet(pins))
						continue;
				}

				for(int toCell=0;toCell<Constants.CELL_COUNT;toCell++)
				{
					if ((to & Constants.BITS[toCell])==0)
						continue;
					if ((Constants.STRUTS[toCell] & all) != Constants.STRUTS[toCell])
						continue; // supports not there
					// Skips destinations that would sit on top of the moving ball's own
					// dependants.
					if ((Constants.ALL_PINS[fromCell] & Constants.BITS[toCell])!=0) // moving onto an item we would pin
						continue;
					{
						// follow the chain of single pins resting on the moved piece
						int test = all & Constants.PINS[fromCell];
						if (test!=0)
						{
							if (!BitTwiddling.leOneBitSet(test))
								continue;
							test = BitTwiddling.lowBitPos(test);
							test = all & Constants.PINS[test];
						}
						if (test!=0)
						{
							if (!BitTwiddling.leOneBitSet(test))
								continue;
							test = BitTwiddling.lowBitPos(test);
							test = all & Constants.PINS[test];
						}
						if (test!=0)
							if (!BitTwiddling.leOneBitSet(test))
								continue;
					}
					actions.add(new ShibumiTranslate(fromCell,toCell));
				}
			}
		}
	}
	;
	public abstract void generate(List<ShibumiAction> actions, ShibumiGames game);
}
