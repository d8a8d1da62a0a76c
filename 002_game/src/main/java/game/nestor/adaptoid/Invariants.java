/*
 * Holds evaluation weights read from JSON, each as LIST_LEN values from which one is chosen at
 * call time. The constructor fills every array, with each missing key copying the previous entry,
 * and squares the capture weights. Every public accessor passes its array to mungeValue, which
 * picks or interpolates a value by mode, history count and the capture counts at indexes 1 and 2.
 */
package game.nestor.adaptoid;

import aiai.core.utility.json.JSONUtilities;

import java.util.Arrays;

public class Invariants {
	/**
	 * Mixed mode reads entries 0 to 2, interpolated mode 0 and 1, and max or min mode up to 4.
	 */
	private static final int LIST_LEN = 5;
	private static final int MAX_LIMBS = 6;
	/**
	 * Interpolation stops at this history count.
	 */
	private static final int MAX_INT_LIMIT = 60;
	private final static int MODE_MIXED = 0;
	private final static int MODE_INTERPOLATED = 1;
	private final static int MODE_MAX = 2;
	private final static int MODE_MIN = 3;
	
	private final int[] captureWt = new int[LIST_LEN];
	private final int[] spareLibertyWt = new int[LIST_LEN];
	private final int[] safetyWt = new int[LIST_LEN];
	private final int[] reachableEmptySpacesWt = new int[LIST_LEN];
	private final int[] breedableEmptySpacesWt = new int[LIST_LEN];
	private final int[] attackWt = new int[LIST_LEN];
	private final int[] absLibertyWt = new int[LIST_LEN];
	private final int[] locationWt = new int[LIST_LEN];
	/**
	 * Indexed [0..6][0..6][entry]; the constructor fills the first dimension from the leg count in
	 * the JSON key.
	 */
	private final int[][][] shapeWt = new int[MAX_LIMBS + 1][MAX_LIMBS + 1][LIST_LEN];
	public final int mode;
	
	private final static int histThreshhold = 30;
	private final static int capThreshhold = 3;
	
	public Invariants(Object json) {
		// Squared after reading, so the default of 100 becomes 10000.
		fromJsonSq(json, captureWt, "captureWt", 100);
		fromJson(json, spareLibertyWt, "spareLibertyWt", 52);
		fromJson(json, safetyWt, "safetyWt", 72);
		fromJson(json, reachableEmptySpacesWt, "reachableEmptySpacesWt", 174);
		fromJson(json, breedableEmptySpacesWt, "breedableEmptySpacesWt", 241);
		fromJson(json, attackWt, "attackWt", 83);
		fromJson(json, locationWt, "locationWt", 232);
		fromJson(json, absLibertyWt, "absLibertyWt", 123);
		mode = JSONUtilities.findInt(json, "mode", MODE_MIXED);
		
		for (int i = 0; i <= MAX_LIMBS; ++i) {
			for (int j = 0; j <= MAX_LIMBS; ++j) {
				// Keys look like "shapeWt.l=2.p=3"; the default is 0.
				fromJson(json, shapeWt[i][j], "shapeWt.l=" + i + ".p=" + j, 0);
			}
		}
	}
	
	private static void fromJson(Object json, int [] vals, String n, int def) {
		// Entry i > 0 reads key n + "." + i and falls back to entry i - 1, e.g. "safetyWt" = 80
		// and "safetyWt.2" = 90 with no other keys give [80, 80, 90, 90, 90].
		vals[0] = JSONUtilities.findInt(json, n, def);
		for (int i = 1; i < vals.length; ++i) {
			vals[i] = JSONUtilities.findInt(json, n + "." + i, vals[i - 1]);
		}
	}
	
	private static void fromJsonSq(Object json, int [] vals, String n, int def) {
		fromJson(json, vals, n, def);
		for (int i = 0; i < vals.length; ++i) {
			vals[i] *= vals[i];
		}
		System.out.println(n + ": " + Arrays.toString(vals));
	}
	
	private int mungeValue(int who, int histCount, int [] captures, int [] values) {
		switch (mode) {
		case MODE_INTERPOLATED:
			int h = Math.min(histCount, MAX_INT_LIMIT);
			// For example values 100 and 160 at histCount 30 give 100 + 60 * 30 / 60 = 130; from
			// 60 onward the result is 160.
			return values[0] + (values[1] - values[0]) * h / MAX_INT_LIMIT;
		case MODE_MAX:
			// The larger capture count, clamped to the last entry, selects the value.
			return values[Math.min(values.length -1, Math.max(captures[2], captures[1]))];
		case MODE_MIN:
			return values[Math.min(values.length - 1, Math.min(captures[2], captures[1]))];
		default: // MODE_MIXED
			int stage = 0;
			if (histCount >= histThreshhold) {
                stage = 1;
            }
			// The capture test comes after the history test, so for example histCount 10 with
			// captures[1] = 3 still gives stage 2.
			if (captures[2] >= capThreshhold || captures[1] >= capThreshhold) {
                stage = 2;
            }
			return values[stage];
		}
	}
	
	public int captureWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, captureWt);
	}
	
	public int spareLibertyWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, spareLibertyWt);
	}
	
	public int safetyWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, safetyWt);
	}
	
	public int reachableEmptySpacesWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, reachableEmptySpacesWt);
	}
	
	public int breedableEmptySpacesWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, breedableEmptySpacesWt);
	}
	
	public int attackWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, attackWt);
	}
	
	public int absLibertyWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, absLibertyWt);
	}
	
	public int locationWt(int who, int histCount, int [] captures) {
		return mungeValue(who, histCount, captures, locationWt);
	}
	
	/**
	 * arms and pincers must each lie in 0 to 6, or the array lookup throws.
	 */
	public int shapeWt(int who, int histCount, int [] captures, int arms, int pincers) {
		return mungeValue(who, histCount, captures, shapeWt[arms][pincers]);
	}
}
