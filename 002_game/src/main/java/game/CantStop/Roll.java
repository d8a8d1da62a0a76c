/*
 * Describes one four-dice outcome regardless of order: the sorted dice, how often it occurs, a
 * numeric id and the distinct pairings of the dice into two sums. The constructor sorts the dice,
 * builds the three possible pairings, and keeps only those whose pair of sums has not been seen
 * yet.
 */
package game.CantStop;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Roll {
	// The four dice values, sorted ascending
	public final int[] dice;
	// How many dice outcomes produce this roll
	public int frequency = 1;
	public final Integer uid;
	// Distinct ways of pairing the dice into two sums
	public final int[][] permutations;

	public Roll(int faces, int... d) {
		dice = d;
		// Sorts the caller's array in place, because dice refers to that same array.
		Arrays.sort(dice);
		int[][] tempPerms = new int[3][];
		Set<Integer> perms = new HashSet<>();
		tempPerms[0] = new int[]{
				dice[0], dice[1],
				dice[2], dice[3],
		};
		perms.add(uniquePermId(faces, tempPerms[0]));
		int count = 1;
		tempPerms[count] = new int[]{
				dice[0], dice[2],
				dice[1], dice[3],
		};
		// A rejected pairing stays at tempPerms[count] and the next one overwrites it. For
		// {2,2,3,3}, the sums are 4+6, 5+5 and 5+5, which leaves count at 2.
		Integer pid = uniquePermId(faces, tempPerms[count]);
		if (!perms.contains(pid)) {
			perms.add(pid);
			count++;
		}
		tempPerms[count] = new int[]{
				dice[0], dice[3],
				dice[1], dice[2],
		};
		pid = uniquePermId(faces, tempPerms[count]);
		if (!perms.contains(pid)) {
			perms.add(pid);
			count++;
		}
		// Trims the array to the distinct pairings, between one and three of them.
		permutations = Arrays.copyOf(tempPerms, count);
		uid = uniqueId(faces, dice);
	}

	/**
	 * Reads the dice as digits in base faces. With faces 6, {1,2,3,4} gives ((1*6+2)*6+3)*6+4 =
	 * 310.
	 */
	private static Integer uniqueId(int faces, int... dice) {
		int sum = 0;
		for (int d : dice) {
			sum *= faces;
			sum += d;
		}
		return sum;
	}

	/**
	 * Puts the two sums in order so that swapped pairs get one id, then computes 2*faces*low +
	 * high. With faces 6, sums 9 and 3 give 12*3 + 9 = 45.
	 */
	public static Integer uniquePermId(int faces, int... dice) {
		int sum1 = dice[0] + dice[1];
		int sum2 = dice[2] + dice[3];
		if (sum1 > sum2)
			return 2 * faces * sum2 + sum1;
		return 2 * faces * sum1 + sum2;
	}

}
