/*
 * Goes through every ordered throw of four dice with the given number of faces. Throws that sort
 * to the same dice are merged, and the kept Roll counts how many throws it covers.
 */
package game.CantStop;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RollTable {
	public final Roll[] rolls;

	public RollTable(int faces) {
		Map<Integer, Roll> rollMap = new HashMap<>();
		for (int d1 = 1; d1 <= faces; d1++)
			for (int d2 = 1; d2 <= faces; d2++)
				for (int d3 = 1; d3 <= faces; d3++)
					for (int d4 = 1; d4 <= faces; d4++){
						Roll roll = new Roll(faces, d1, d2, d3, d4);
						// With faces 6, the 1296 throws collapse to 126 rolls: {1,1,1,1} keeps
						// frequency 1, while {1,2,3,4} reaches 24.
						if (rollMap.containsKey(roll.uid)){
							rollMap.get(roll.uid).frequency++;
						} else {
							rollMap.put(roll.uid, roll);
						}
					}

		rolls = rollMap.values().toArray(new Roll[0]);
		// Most frequent first. The stable sort leaves ties in the HashMap's iteration order.
		Arrays.sort(rolls, (a,b) -> b.frequency - a.frequency);
	}
}
