/*
 * Holds the fixed tables for a two-player, 8-by-8 game: directions, turn order, piece shapes, hash
 * keys, drop zones and wrap links. The static blocks run in textual order, so PIECES is filled
 * using PIECE_TYPES and the rotate/flip perturbations, and WRAPS is filled after that. Most
 * per-player tables use index 0 as an unused slot, so players are numbered 1 and 2.
 */
package game.ae.acnos;

import aiai.core.graphics.Colours;
import aiai.core.utility.HashGenerator;

import game.ae.acnos.piece.AcnosBlockade;
import game.ae.acnos.piece.AcnosPiece;
import game.ae.acnos.piece.AcnosSimplePiece;
import game.ae.acnos.piece.AcnosTreasure;

import java.awt.Color;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class AcnosConstants
{
	private AcnosConstants()
	{
		
	}

	/**
	 * MAX_DIRNS is 256 because a shape is an 8-bit mask with one bit per direction.
	 */
	public static final int MAX_BOARD_CELLS = 64, MAX_DIRNS = 256, MAX_LEVEL =  8, MAX_PLAYERS = 2;
	public static final int NW = 0, N = 1, NE = 2, E = 3, SE = 4, S = 5, SW = 6, W = 7;
	public static final String [] DIRN_NAMES = new String [] {"NW", "N", "NE", "E", "SE", "S", "SW", "W"};
	/**
	 * Indexed by player; the -1 at index 0 stands for the unused player slot.
	 */
	public static final int [] BACK_ROW = new int [] { -1, 7, 0};

	
	// Directions in which each player's pieces may wrap around the board
	public static final int [][] WRAP_DIRNS = new int [][] { { }, { NW, N, NE }, { SW, S, SE } };
	
	/**
	 * DROP_GOAL leads to DROP_DEFENDERS, which repeats. ADD_BLOCKADE and ADD_PIECE both lead to
	 * MOVE_1, then MOVE_2, then SPECIAL_TURN. MANAGE_QUEUE and SPECIAL_TURN map to themselves.
	 */
	public static final Map<AcnosTurnType, AcnosTurnType> TURN_PROGRESSION = 
			new EnumMap<>(AcnosTurnType.class);
	
	static {
		TURN_PROGRESSION.put(AcnosTurnType.DROP_GOAL, AcnosTurnType.DROP_DEFENDERS);
		TURN_PROGRESSION.put(AcnosTurnType.DROP_DEFENDERS, AcnosTurnType.DROP_DEFENDERS);
		TURN_PROGRESSION.put(AcnosTurnType.MANAGE_QUEUE, AcnosTurnType.MANAGE_QUEUE);
		TURN_PROGRESSION.put(AcnosTurnType.SPECIAL_TURN, AcnosTurnType.SPECIAL_TURN);
		TURN_PROGRESSION.put(AcnosTurnType.ADD_BLOCKADE, AcnosTurnType.MOVE_1);
		TURN_PROGRESSION.put(AcnosTurnType.ADD_PIECE, AcnosTurnType.MOVE_1);
		TURN_PROGRESSION.put(AcnosTurnType.MOVE_1, AcnosTurnType.MOVE_2);
		TURN_PROGRESSION.put(AcnosTurnType.MOVE_2, AcnosTurnType.SPECIAL_TURN);
	};
	
	// Basic piece shapes as 8-bit direction masks
	public static final int [] PIECE_TYPES = new int [] {
			1, 2, 128, 68, 136, 6, 18, 5, 130, 138, 11, 82, 69, 146, 7, 38, 131, 19, 22, 85, 39, 141, 170 };
	public static final long [][][][] LEVEL_HASHES;
	static {
		// The hashes are indexed by player slot (3), level, shape mask and cell. They are drawn
		// from a random source, so they differ on every run.
		LEVEL_HASHES = HashGenerator.hashArray4D(ThreadLocalRandom.current(), 3, MAX_LEVEL, MAX_DIRNS, MAX_BOARD_CELLS);
	}

	/**
	 * Indexed by player, then shape mask. Entries stay null for masks that are not a listed shape
	 * or one of its perturbations.
	 */
	public static final AcnosPiece [][] PIECES = new AcnosPiece [2 + 1][MAX_DIRNS];
	public static final AcnosBlockade WALL = new AcnosBlockade();
	public static final int NUM_DISTINCT_BASIC_PIECES;
	static 
	{
		int uid = 1;
		// Mark every shape and each of its rotations and flips
		final boolean [] isVisited = new boolean[MAX_DIRNS];
		for (int i : PIECE_TYPES)
		{
			// Marks each listed shape and all seven of its rotations and flips, so every
			// orientation gets its own piece.
			if(!isVisited[i]) isVisited[i] = true;
			for (AcnosRotateFlip pert : AcnosRotateFlip.R_PETURBATIONS)
			{
				final int newVal = pert.peturb(i);
				if(!isVisited[newVal])
					isVisited[newVal] = true;
			}
		}
		
		// Ids keep counting across both players, so player 2's ids follow player 1's. Mask 0 is
		// never marked, since no listed shape is 0 and rotating a non-zero mask keeps it non-zero,
		// so slot 0 is free for the treasure.
		for (int who = 1; who <= 2; who++)
		{
			for (int r = 0; r < isVisited.length; r++)
				if(isVisited[r]) PIECES[who][r] = new AcnosSimplePiece(who, uid++, r);
			PIECES[who][0] = new AcnosTreasure(who);
		}
		// This is one more than the last id assigned, and it covers both players' pieces.
		NUM_DISTINCT_BASIC_PIECES = uid;
	}
	
	public static final int [][] GOAL_DROP_ZONE 
									= new int [][] { {}, { 9, 10, 11, 12, 13, 14}, {49, 50, 51, 52, 53, 54} };
	/**
	 * Scores are indexed NW through W. Player 1 scores the northward directions highest (N is 3),
	 * and player 2 the southward ones.
	 */
	public static final int [][] PRONG_DIRN_SCORES 
									= new int [][] { {}, { 2, 3, 2, 1, 0, 0, 0, 1 }, { 0, 0, 0, 1, 2, 3, 2, 1} }; 
	
	/**
	 * Player 1 gets cells 0 to 23 and player 2 gets cells 40 to 63.
	 */
	public static int [][] PIECE_DROP_ZONE = 		new int [][] 
				{ {}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23}
					, {40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63}};
												
	public static final Color [] ARROW_COLOURS = 
			new Color []
					{null,
					Colours.IVORY.getColour(),
					Colours.SEPIA.getColour()};
	public static final int [][] WRAPS;
	
	// Links each cell of the top and bottom rows to the cells it wraps to on the opposite row
	static {
		// A value of -1 means there is no wrap in that direction.
		WRAPS = new int [MAX_BOARD_CELLS][8];
		for (int i = 0; i < WRAPS.length; i ++)
			Arrays.fill(WRAPS[i], -1);
				
		// Player 1 bottom row is 56 - 63
		// Player 2 bottom row is 0 - 7
		for (int c = 0; c < 8; c++)
		{
			// Column 0 gets no SW link and column 7 gets no SE link. For example, cell 3 links SW
			// to 58, S to 59 and SE to 60.
			if (c > 0) WRAPS[c][SW] = c + 56 - 1;
			 WRAPS[c][S] = c + 56;
			if (c + 56 + 1 < 64) WRAPS[c][SE] = c + 56 + 1;
		}
		for (int c = 56; c < 64; c++)
		{
			if (c - 56 - 1 >= 0) WRAPS[c][NW] = c - 56 - 1;
			 WRAPS[c][N] = c - 56;
			if (c - 56 + 1 < 8) WRAPS[c][NE] = c - 56 + 1;
		}
	}
	public static final int SPECIAL_ADD_PIECE = 0, SPECIAL_ADD_BLOCKADE = 1, SPECIAL_DECLARE_MERGE = 2;
	
	public static final int ADD_MODE_FREE = 0, ADD_MODE_RANDOM = 1, ADD_MODE_TOURNAMENT = 2;

	/**
	 * Equals the number of listed shapes, which is 23.
	 */
	public static final int OFFBOARD_TREASURE_LOCATION = PIECE_TYPES.length;

	public static final int NEXT_PIECE = -1;
}
