/*
 * Packs a stack into a long: the low 5 bits hold the height and each 2-bit group above holds one
 * piece colour, with the top piece in the lowest group and the bottom piece in the highest.
 * Pushing, popping and reading all shift the piece bits past the height field.
 */
package game.laurent_escoffier;

public class StackUtils
{
	public static String format(long stack)
	{
		String[] NAMES = {"G","W","B","R"};// Grey, White, Black, Red
		int height = (int)(stack & 31);
		long rest = (stack >> 5);
        StringBuilder sb = new StringBuilder();
        // Pieces print from top to bottom: a red base with white on top encodes as 418 and prints
        // 2:WR.
        sb.append(height).append(":");
        for (int i=0;i<height;++i)
        {
            int piece = (int)(rest & 3);
            sb.append(NAMES[piece]);
            rest >>= 2;
        }
		return sb.toString();
	}

    public static void add(long[] board, int cell, int colour)
    {
        int height = (int)(board[cell]&31);
        board[cell] >>= 5;
        board[cell] <<= 2;
        board[cell] |= colour;
        board[cell] <<= 5;
        board[cell] += height + 1;
    }

    public static void add(long[] board, int cell, int pheight, long pieces)
    {
        int height = (int)(board[cell]&31);
        board[cell] >>= 5;
        board[cell] <<= (2*pheight);
        board[cell] |= pieces;
        board[cell] <<= 5;
        board[cell] += height + pheight;
    }

    public static int height(long stack)
    {
        return (int)(stack&31);
    }

    public static int owner(long stack)
    {
        // Gives the colour of the top piece; an empty stack reads as 0.
        return (int)((stack>>5)&3);
    }

    public static long topN(long stack, int n)
    {
        long mask = ((long)1<<(2*n)) - 1;
        return (stack>>5) & mask;
    }

    public static int bottomPiece(long stack)
    {
        int height = height(stack);
        // Shifts down to the highest occupied group, which holds the first piece pushed.
        return (int)(stack>>(5+(height*2-2)));
    }

    public static void truncate(long[] board, int cell, int h)
    {
        int height = (int)(board[cell]&31);
        board[cell] >>= 5;
        board[cell] >>= (2*h);
        board[cell] <<= 5;
        board[cell] += height - h;
    }
}
