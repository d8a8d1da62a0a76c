/*
 * Integer codes shared across the game for piece types, colours and sizes, with name tables
 * indexed by those codes.
 */
package game.cooperj.homeworlds;

public final class Constants
{
	final static int STAR = 0;
	final static int SHIP = 1;

	final static int RED = 0;
	final static int YELLOW = 1;
	final static int GREEN = 2;
	final static int BLUE = 3;
	
	/**
	 * One bit per colour, so 1|2|4|8 gives 15.
	 */
	final static int ALL_COL_FLAGS = (1 << RED) | (1 << YELLOW) | (1 << GREEN) | (1 << BLUE);
	
	/**
	 * Sizes start at 1, so SIZES[0] is SMALL and a size needs 1 subtracted to index SIZES.
	 */
	final static int SMALL = 1;
	final static int MEDIUM = 2;
	final static int LARGE = 3;
	
	final static int [] SIZES = new int[] {1,MEDIUM,LARGE};
	
	final static int [] TYPES = new int[] {0,1 };
	final static int [] COLOURS = new int[] {RED,YELLOW,GREEN,BLUE };
	
	final static String [] COLOURNAMES = new String [] {"Red","Yellow","Green","Blue"};
	final static String [] TYPENAMES = new String [] {"Star","Ship"};
	
	/**
	 * Fifteen column and row offset pairs, the first being the origin.
	 */
	final static int [][] SYSTEM_OFFSETS = new int[][]
		{ 	
			new int[] {  0, 0 },
			new int[] { -1, 0 },new int[] { 1, 0 },
			new int[] { -3,-3 },new int[] {  3,  3 },new int[] {  1, -3 },
			new int[] { -1, 3 },new int[] {  3, -1 },new int[] { -3,  1 },
			new int[] { -1,-3 },new int[] {  1,  3 },new int[] {  3,  1 },
			new int[] { -3,-1 },new int[] {  3, -3 },new int[] { -3,  3 } 
		};
	
}
