/*
 * Decides after each move whether someone has a complete side-to-side line in their colour,
 * returning a player id, 0 for no winner, or -1 for a draw. The tie rule settles the case where a
 * single move completes lines for more than one player. FLAT_LINE_RED_WILD counts red balls as
 * part of every player's colour.
 */
package game.Shibumi;

public enum ShibumiGoals {
	FLAT_LINE()
	{
		public int checkGoal(ShibumiGames game)
		{
			switch(game.tieResolution)
			{
			// The mover is checked first, so if one move completes lines for both sides, the mover
			// wins.
			case MOVER_WINS:
				for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
					if ((game.board[game.mover] & line)==line)
						return game.mover;
				for(int p=1;p<game.board.length;p++)
					if (p!=game.mover)
						for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
							if ((game.board[p] & line)==line)
									return p;
				break;
			// Opponents are checked first, so a move that completes lines for both sides hands the
			// game to an opponent.
			case MOVER_LOSES:
				for(int p=1;p<game.board.length;p++)
					if (p!=game.mover)
						for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
							if ((game.board[p] & line)==line)
									return p;
				for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
					if ((game.board[game.mover] & line)==line)
						return game.mover;
				break;
			case DRAW:
				{
					// Keeps the first player with a line; finding a line for a different player
					// returns -1.
					int winner = 0;
					for(int p=1;p<game.board.length;p++)
					{
						for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
						{
							if ((game.board[p] & line)==line)
								if (winner==0)
									winner = p;
								else if (winner != p)
									return -1; // draw
						}
					}
					return winner;
				}
			}
			return 0;	
		}
	},
	FLAT_LINE_RED_WILD()
	{
		@Override
		public int checkGoal(ShibumiGames game) {
			switch(game.tieResolution)
			{
			case MOVER_WINS:
				for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
				{
					// Red is ORed into each candidate's bitboard, so a line made of the mover's
					// balls and red balls counts as the mover's.
					int test = game.board[game.mover] | game.board[Constants.RED];
					if ((test & line)==line)
						return game.mover;
				}
				for(int p=1;p<game.board.length;p++)
					if (p!=game.mover)
						for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
						{
							int test = game.board[p] | game.board[Constants.RED];
							
							if ((test & line)==line)
									return p;
						}
				break;
			case MOVER_LOSES:
				for(int p=1;p<game.board.length;p++)
					if (p!=game.mover)
						for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
						{
							int test = game.board[p] | game.board[Constants.RED];
							
							if ((test & line)==line)
									return p;
						}
				for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
				{
					int test = game.board[game.mover] | game.board[Constants.RED];
					if ((test & line)==line)
						return game.mover;
				}
				break;
			case DRAW:
				{
					int winner = 0;
					for(int p=1;p<game.board.length;p++)
					{
						for(int line:Constants.LINES_2D_SIDE_TO_SIDE)
						{
							int test = game.board[p] | game.board[Constants.RED];
							
							if ((test & line)==line)
								if (winner==0)
									winner = p;
								else if (winner != p)
									return -1; // draw
						}
					}
					return winner;
				}
			}
			return 0;
		}
	};

	
	public abstract int checkGoal(ShibumiGames game);
}
